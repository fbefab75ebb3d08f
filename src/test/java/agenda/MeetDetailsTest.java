/*
 * Two Robolectric flows over a meeting's details page, each using a fresh account. The first
 * schedules a meeting, checks that the page shows its name and a link ending in its key, and
 * checks that the copy icon puts that same link on the clipboard. The second starts a scheduled
 * meeting, returns to the main window, and taps the primary button on that meeting's details; the
 * test then expects the app to still be in the meeting and to start the live screen again. The
 * @After hook leaves any meeting so the shared MeetManager is idle for the next test.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** View a meeting's details and share its link; join on the running meeting's details returns to it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetDetailsTest {

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    @Test
    public void detailsShowTheMeetingAndItsLinkIsCopied() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        String topic = "Review " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        UserBinder meet = MeetTestUtil.meet(topic);
        Activity details = MeetTestUtil.openFromCalendar(main, topic);

        assertEquals(topic, ((TextView) details.findViewById(R.id.meet_name)).getText().toString());
        String link = ((TextView) details.findViewById(R.id.tv_meet_link)).getText().toString();
        // The isEmpty check stops an empty key from passing, because endsWith("/") alone would
        // match any link that ends in a slash.
        assertTrue("link names the meeting's key: " + link, link.endsWith("/" + meet.getMeetKey()) && !meet.getMeetKey().isEmpty());

        details.findViewById(R.id.iv_copy_link).performClick();
        // Lets the click's work reach the clipboard before the clipboard is read.
        MeetTestUtil.idle();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        com.belrazo.mepwl.SignInSteps.screenshot(details, "meet-details");
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void joinOnTheRunningMeetingsDetailsReturnsToIt() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Hal"));
        String topic = "Standup " + System.nanoTime();
        // Security option 0 means none is picked; the live screen that startScheduled returns is
        // not needed here.
        MeetTestUtil.startScheduled(main, topic, 0);
        // The session key is read while the meeting runs, so isInMeet can check the same session
        // after the tap.
        String key = MeetTestUtil.meet(topic).getMeetSessionKey();
        // Pauses and resumes the main window, so the calendar is opened from a resumed activity.
        MeetTestUtil.backTo(main);

        Activity details = MeetTestUtil.openFromCalendar(main, topic);
        com.belrazo.mepwl.SignInSteps.screenshot(details, "meet-details-running");
        details.findViewById(R.id.primary_button).performClick();
        MeetTestUtil.idle();
        assertTrue("still in the meeting", MeetManager.isInMeet(key));
        // nextStarted pops the next queued start intent; null means the tap started nothing, and
        // the ternary turns that into a failed comparison instead of a NullPointerException.
        android.content.Intent live = MeetTestUtil.nextStarted();
        assertEquals("back to the meeting", LiveMeetActivity.class.getName(), live == null ? null : live.getComponent().getClassName());
        com.belrazo.mepwl.SignInSteps.screenshot(MeetTestUtil.start(live), "meet-details-returned");
    }
}
