/*
 * One test: two invitees are signed up with a shared, run-unique surname, then a host is signed
 * in, schedules a meeting inviting both and waits for it on the server. The host's calendar row is
 * checked, then each invitee is signed in in turn and must find the same topic in their own
 * calendar, on a row that names the host.
 */
package agenda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From a workspace's meetings page (add -> Schedule) the host types the topic, invites two people on
 * the scheduler (its invite row, the picker) and schedules; the host and each invitee find the meeting in the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleWithInviteesTest {

    @Test
    public void hostInvitesTwoWhoEachSeeTheMeeting() {
        // Because the surname is unique to the run, "Ann <last>" and "Bo <last>" each match only
        // this run's accounts.
        String last = "Inv" + System.nanoTime(); // the picker lists every account the store holds
        String ann = MeetTestUtil.signUp("Ann", last);
        String bo = MeetTestUtil.signUp("Bo", last);
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Hal"));
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        String topic = "Roadmap " + System.nanoTime();
        ((android.widget.EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.pickInvitees(page, "Ann " + last, "Bo " + last);
        // The picked names must already appear on the scheduler page before anything is scheduled.
        assertTrue(ChatTestUtil.texts(page.requireView()).containsAll(Arrays.asList("Ann " + last, "Bo " + last)));
        SignInSteps.screenshot(page.requireActivity(), "schedule-two-invitees");
        MeetTestUtil.tapSchedule(page);
        // Waits for the server to report the new meeting before the calendars are read.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        assertNotNull("host's calendar", MeetTestUtil.calendarRow(main, topic));
        SignInSteps.screenshot(main, "schedule-host-calendar");

        for (String invitee : new String[]{ann, bo}) {
            // Each invitee gets a main window of their own, whose calendar is searched for the
            // topic.
            FragmentActivity theirs = MeetTestUtil.signInAs(invitee);
            View row = MeetTestUtil.calendarRow(theirs, topic);
            assertNotNull("invitee's calendar", row);
            // The row's texts are put in the failure message so a mismatch shows what the row
            // held.
            assertTrue(ChatTestUtil.texts(row).toString(), ChatTestUtil.texts(row).contains("Hosted by: Hal Host"));
            SignInSteps.screenshot(theirs, "schedule-invitee-calendar-" + (invitee.equals(ann) ? "ann" : "bo"));
        }
    }
}
