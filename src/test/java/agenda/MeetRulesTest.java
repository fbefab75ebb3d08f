/*
 * Checks the scheduler's rules when it is reached through a new workspace's meetings page. An
 * empty topic falls back to the workspace's name. A start two hours in the past raises an alert
 * and schedules nothing. An end before the start is not scheduled, while the same meeting with a
 * later end is. @Before signs up a fresh account and opens the scheduler, so page is a new
 * SchedulerFragment in each test, and every outcome is read from the server's list of the user's
 * meeting topics.
 */
package agenda;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the scheduler opened from a workspace's meetings page (add -> Schedule). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetRulesTest {
    private SchedulerFragment page;

    @Before
    public void openScheduler() {
        page = MeetTestUtil.openScheduler(MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat")));
    }

    @Test
    public void untitledMeetingTakesTheDefaultTopic() {
        // openScheduler names the workspace "Team " plus nanoTime, and the topic field starts out
        // with that name, which an empty topic must fall back to.
        EditText name = page.requireView().findViewById(R.id.et_meet_name);
        String workspace = name.getText().toString();
        assertTrue("the workspace's name: " + workspace, workspace.startsWith("Team "));
        name.setText("");
        MeetTestUtil.tapSchedule(page);
        // Waits until the server lists a meeting under the workspace's name, since the save may
        // finish after one idle.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(workspace));
        assertTrue(MeetTestUtil.myMeetTopics().contains(workspace));
    }

    @Test
    public void startInThePastIsRefused() {
        String topic = "Late " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        Calendar past = Calendar.getInstance();
        // Two hours back from now, so the start is in the past whatever the current minute.
        past.add(Calendar.HOUR_OF_DAY, -2);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, past);
        MeetTestUtil.tapSchedule(page);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a start in the past is refused", refused != null && refused.isShowing());
        SignInSteps.screenshot(refused.getWindow().getDecorView(), "schedule-past-start-refused");
        // Closes the refusal with its negative button; the meeting must then be missing from the
        // list.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MeetTestUtil.idle();
        assertFalse(MeetTestUtil.myMeetTopics().contains(topic));
    }

    @Test
    public void endBeforeStartIsNotScheduled() {
        String topic = "Too short " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);

        Calendar start = Calendar.getInstance();
        // Tomorrow at 10:00 keeps the start in the future, and a 9:00 end on the same day falls
        // before it.
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, start);
        // Cloned so that changing the end's hour leaves start at 10:00.
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 9);
        MeetTestUtil.pickDateTime(page, R.id.end_date_layout, end);
        String endShown = ((TextView) page.requireView().findViewById(R.id.end_time_text)).getText().toString();
        // Confirms the picked end reached the page, so a refusal below cannot come from an unset
        // end.
        assertTrue("end shown as picked: " + endShown, endShown.contains("9:00"));

        MeetTestUtil.tapSchedule(page);

        assertFalse("not scheduled", MeetTestUtil.myMeetTopics().contains(topic));
        // The screen staying open shows the attempt was refused, rather than closed without
        // saving.
        assertFalse("scheduling screen stays open", page.requireActivity().isFinishing());

        // the same meeting with its end after the start is scheduled
        end.set(Calendar.HOUR_OF_DAY, 11);
        // 11:00 follows the 10:00 start; the same page is reused, so the topic typed earlier still
        // applies.
        MeetTestUtil.pickDateTime(page, R.id.end_date_layout, end);
        MeetTestUtil.tapSchedule(page);
        assertTrue("scheduled once the end follows the start", MeetTestUtil.myMeetTopics().contains(topic));
    }
}
