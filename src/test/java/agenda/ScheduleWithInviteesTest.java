package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 35 jobs 1-2: on the scheduling screen the host invites two people (its invite row), is refused a start in the
 * past, and schedules; a second meeting left untitled takes the default topic. The host and each invitee find their
 * meetings in the calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleWithInviteesTest {

    @Test
    public void hostInvitesTwoWhoEachSeeTheMeeting() {
        String last = "Inv" + System.nanoTime(); // the picker lists every account the store holds
        String ann = MeetTestUtil.signUp("Ann", last);
        String bo = MeetTestUtil.signUp("Bo", last);
        MeetTestUtil.signUp("Hal");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        EditText name = page.requireView().findViewById(R.id.et_meet_name);
        assertEquals("Default meet topic: Hal Host", name.getText().toString());

        page.requireView().findViewById(R.id.btn_invite).performClick();
        MeetTestUtil.idle();
        Intent pick = MeetTestUtil.nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = MeetTestUtil.start(pick);
        HomeTestUtil.tapRow(picker, "Ann " + last);
        HomeTestUtil.tapRow(picker, "Bo " + last);
        picker.findViewById(R.id.btn_invite_confirm).performClick();
        MeetTestUtil.idle();
        shadowOf(page.requireActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeetTestUtil.idle();
        assertTrue(ChatTestUtil.texts(page.requireView()).containsAll(java.util.Arrays.asList("Ann " + last, "Bo " + last)));

        String topic = "Roadmap " + System.nanoTime();
        name.setText(topic);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, past);
        MeetTestUtil.tapSchedule(page);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a start in the past is refused", refused != null && refused.isShowing());
        SignInSteps.screenshot(refused.getWindow().getDecorView(), "schedule-past-start-refused");
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MeetTestUtil.idle();
        assertFalse(MeetTestUtil.myMeetTopics().contains(topic));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 20);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, soon);
        SignInSteps.screenshot(page.requireActivity(), "schedule-two-invitees");
        MeetTestUtil.tapSchedule(page);
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));

        SchedulerFragment second = MeetTestUtil.openScheduler(main);
        ((EditText) second.requireView().findViewById(R.id.et_meet_name)).setText("");
        MeetTestUtil.tapSchedule(second);
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains("Default meet topic: Hal Host"));
        assertNotNull("host's calendar", MeetTestUtil.calendarRow(main, topic));
        SignInSteps.screenshot(main, "schedule-host-calendar");

        for (String invitee : new String[]{ann, bo}) {
            MeetTestUtil.signInAs(invitee);
            FragmentActivity theirs = MeetTestUtil.openMainWindow();
            View row = MeetTestUtil.calendarRow(theirs, topic);
            assertNotNull("invitee's calendar", row);
            assertTrue(ChatTestUtil.texts(row).toString(), ChatTestUtil.texts(row).contains("Hosted by: Hal Host"));
            SignInSteps.screenshot(theirs, "schedule-invitee-calendar-" + (invitee.equals(ann) ? "ann" : "bo"));
        }
    }
}
