/*
 * Checks, under Robolectric, that joining a scheduled meeting while another meeting is live raises
 * an alert with the meeting-status text, and that the alert's positive button closes it. The test
 * schedules one meeting, starts a second through Call now, then opens the first from the calendar
 * and taps its primary button. Both hooks call leaveMeet on the shared MeetManager singleton,
 * because a meeting left live would change what the details page and the main window do in the
 * next test.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialog (MXAlertDialog): while a meeting runs, joining another meeting from its details page
 * tells the user so in an alert; the alert's OK button closes it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetBusyDialogTest {

    @Before
    public void signIn() {
        MeetManager.getInstance().leaveMeet(); // no meeting left running by an earlier test

    }

    @After
    public void leaveMeeting() {
        // Leaves the meeting this test started, then idles so the work the leave posts to the main
        // thread finishes before the next test.
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    @Test
    public void joiningAnotherMeetingWhileInOneShowsAlert() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Bea"));
        // nanoTime makes the topic unique, so the calendar row and the server lookup find this
        // test's meeting and not one from another run.
        String other = "Review " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, other);
        // a meeting started now from a workspace's meetings page (as StartMeetNowTest)
        MXStackActivity stack = MeetTestUtil.tapCallNow(MeetTestUtil.openWorkspaceMeetings(main, "Standup " + System.nanoTime()));
        // btn_create on the meet-now screen starts the call; liveStarted then waits for the live
        // meeting screen's intent, which start builds.
        stack.findViewById(R.id.btn_create).performClick();
        MeetTestUtil.start(MeetTestUtil.liveStarted());
        assertTrue("in a meeting", MeetManager.isInMeeting());

        // The scheduled meeting is opened while the other still runs, so its primary button is the
        // join that must be refused.
        android.app.Activity details = MeetTestUtil.openFromCalendar(main, other);
        View primary = details.findViewById(R.id.primary_button);
        assertEquals("primary shown: " + primary.getTag(), View.VISIBLE, primary.getVisibility());
        primary.performClick();
        MeetTestUtil.idle();

        // getLatestDialog returns the last dialog created, so null means the click raised no
        // dialog at all.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("alert shown (button tag " + primary.getTag() + ")", dialog);
        assertTrue(dialog.isShowing());
        assertTrue(ChatTestUtil.texts(dialog.getWindow().getDecorView()).toString(),
                ChatTestUtil.texts(dialog.getWindow().getDecorView()).contains(details.getString(R.string.meet_status_message_off)));
        com.belrazo.mepwl.SignInSteps.screenshot(dialog.getWindow().getDecorView(), "meet-busy-alert");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetTestUtil.idle();
        assertFalse("OK closes the alert", dialog.isShowing());
    }
}
