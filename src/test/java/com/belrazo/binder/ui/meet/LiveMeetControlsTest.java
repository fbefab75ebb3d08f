/*
 * Drives a host's live meeting screen through its lock, end and leave buttons and checks both the
 * screen and the meeting flags read back from the SDK client. Each test signs in, starts a meeting
 * with LiveMeetTest.startMeetNow and reads the meeting's board id from MeetManager. The shared
 * rule clears the session before each test and leaves the meeting afterwards. A button tap opens
 * an AlertDialog, idle lets it show, and only then can confirm press its positive button.
 */
package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The host of a live meeting locks it and ends it from the meeting's controls; or leaves it. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetControlsTest {

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    @Test
    public void hostLocksThenEndsTheMeeting() {
        Activity meeting = LiveMeetTest.startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1"));
        // The board's object id is the key under which the server-side flags are read below with
        // getBooleanProperty and getProperty.
        String board = MeetManager.getInstance().getBinder().getObjectId();
        TextView lock = meeting.findViewById(R.id.meet_lock_button);
        assertEquals(View.VISIBLE, lock.getVisibility());

        lock.performClick();
        idle();
        assertTrue("the server holds it locked", SdkClient.getInstance().getBooleanProperty(board, "", "is_locked"));
        // The same button toggles the lock, so once the meeting is locked its label reads Unlock.
        assertEquals("Unlock", lock.getText().toString());

        meeting.findViewById(R.id.meet_end_button).performClick();
        idle();
        confirm();
        assertTrue("ended on the server", SdkClient.getInstance().getBooleanProperty(board, "", "is_meet_ended"));
        assertFalse("no meeting here", MeetManager.isInMeeting());
        assertTrue("screen closed", meeting.isFinishing());
    }

    @Test
    public void participantLeavesTheMeetingThatGoesOn() {
        Activity meeting = LiveMeetTest.startMeetNow(SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1"));
        String board = MeetManager.getInstance().getBinder().getObjectId();
        assertFalse("in the roster", SdkClient.getInstance().getProperty(board, "", "myself_roster").isEmpty());

        stepOut(meeting);
        assertTrue("no longer in the roster", SdkClient.getInstance().getProperty(board, "", "myself_roster").isEmpty());
        assertFalse("the meeting goes on", SdkClient.getInstance().getBooleanProperty(board, "", "is_meet_ended"));
        assertTrue("screen closed", meeting.isFinishing());
    }

    /** Taps the meeting's Leave and confirms it. */
    static void stepOut(Activity meeting) {
        meeting.findViewById(R.id.meet_leave_button).performClick();
        idle();
        confirm();
    }

    /** Taps the open AlertDialog's positive button. */
    private static void confirm() {
        AlertDialog dialog = null;
        // Keeps the last dialog in shown order that is an AlertDialog and still showing, so an
        // earlier dismissed dialog or a later non-alert dialog is never picked.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) { // the one that asks (a progress dialog may come later)
            dialog = shown instanceof AlertDialog && shown.isShowing() ? (AlertDialog) shown : dialog;
        }
        // Reports a missing confirm dialog as a failed assertion with a message, instead of
        // failing on the button lookup below.
        assertTrue("a dialog asks", dialog != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
