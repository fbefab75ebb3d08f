/*
 * Two tests start a meeting that is already scheduled, not a new one. tapRow opens a calendar
 * row's details screen and keeps the intent it started in pending; that intent is needed later,
 * because the details screen's result is handed to the main window by hand through receiveResult.
 * inMeeting checks that the next started screen is LiveMeetActivity and that MeetManager is in the
 * meeting's session. The @After method leaves any meeting so the next test starts outside one.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host starts a scheduled meeting from the calendar (that meeting, no new one) and its invitee
 * joins it from the meeting's details; a meeting more than half an hour ahead is started from its details once the
 * host confirms the early start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScheduledMeetTest {

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    @Test
    public void hostStartsItFromTheCalendarAndTheInviteeJoins() {
        String last = "Inv" + System.nanoTime();
        String ann = MeetTestUtil.signUp("Ann", last);
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Hal"));
        String topic = "Standup " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, topic, "Ann " + last);
        UserBinder meet = MeetTestUtil.meet(topic);
        // The count taken before starting is compared afterwards to show that the row's action
        // started the existing meeting.
        int meetings = MeetTestUtil.myMeets().size();

        // The host starts from the row's action button, with no details screen in between.
        MeetTestUtil.calendarRow(main, topic).findViewById(R.id.actionButton).performClick();
        MeetTestUtil.idle();
        inMeeting(meet, "start-scheduled-host");
        assertEquals("no second meeting", meetings, MeetTestUtil.myMeets().size());

        MeetManager.getInstance().leaveMeet(); // the host steps out; Ann opens the app on this phone
        MeetTestUtil.idle();
        FragmentActivity theirs = MeetTestUtil.signInAs(ann);
        Activity first = tapRow(theirs, topic);
        // The first primary action is the accept; tapping it records her answer on the server.
        assertEquals("accept first", "Action start", primary(first).getText().toString());
        primary(first).performClick();
        // Waits until the server reports RSVP status 10 for this topic before the page is read
        // again.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeets().stream().anyMatch(m -> m.getRsvpStatus() == 10 && topic.equals(m.getTopic())));
        Activity details = first; // the page redraws with her answer
        assertEquals("Action rejoin", primary(details).getText().toString());
        SignInSteps.screenshot(details, "start-scheduled-invitee-details");
        // The second tap, now the rejoin action, ends the details screen with a result for the
        // main window.
        primary(details).performClick();
        MeetTestUtil.idle();
        // pending is the intent tapRow used to open the details screen, passed back as the request
        // the result answers.
        shadowOf(theirs).receiveResult(pending, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        MeetTestUtil.idle();
        inMeeting(meet, "start-scheduled-invitee-joined");
    }

    @Test
    public void earlyStartFromTheDetailsIsConfirmedFirst() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Hal"));
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        String topic = "Planning " + System.nanoTime();
        ((android.widget.EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        java.util.Calendar later = java.util.Calendar.getInstance();
        // Two hours ahead places the start beyond the early-start limit, so starting now has to be
        // confirmed.
        later.add(java.util.Calendar.HOUR_OF_DAY, 2);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, later);
        MeetTestUtil.tapSchedule(page);
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        UserBinder meet = MeetTestUtil.meet(topic);

        Activity details = tapRow(main, topic);
        details.findViewById(R.id.primary_button).performClick();
        MeetTestUtil.idle();
        // The most recently shown dialog is the early-start question.
        AlertDialog early = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the early start is asked about", early != null && early.isShowing());
        SignInSteps.screenshot(early.getWindow().getDecorView(), "start-scheduled-early-confirm");
        // The positive button confirms, and only then does the meeting start.
        early.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetTestUtil.idle();
        shadowOf(main).receiveResult(pending, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        MeetTestUtil.idle();
        inMeeting(meet, "start-scheduled-early");
    }

    /**
     * Set by tapRow and read when results are handed back; JUnit makes a new instance for each
     * test, so no value is carried between tests.
     */
    private Intent pending;

    private static TextView primary(Activity details) {
        return details.findViewById(R.id.primary_button);
    }

    /** Taps the meeting's row in the calendar tab: its details page. */
    private Activity tapRow(FragmentActivity main, String topic) {
        MeetTestUtil.calendarRow(main, topic).performClick();
        MeetTestUtil.idle();
        // The next started intent is the details screen, kept for the later receiveResult.
        pending = MeetTestUtil.nextStarted();
        assertNotNull("details opened", pending);
        return MeetTestUtil.start(pending);
    }

    /** The meeting screen opens, on that meeting. */
    private static void inMeeting(UserBinder meet, String shot) {
        Intent live = MeetTestUtil.nextStarted();
        assertNotNull("a screen opened", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        Activity meeting = MeetTestUtil.start(live);
        // Checked against the scheduled meeting's own session key.
        assertTrue("in the scheduled meeting", MeetManager.isInMeet(meet.getMeetSessionKey()));
        SignInSteps.screenshot(meeting, shot);
    }
}
