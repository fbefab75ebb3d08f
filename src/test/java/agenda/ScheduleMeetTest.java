package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 1: a password meeting scheduled from a workspace's meetings page; its details show the password. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScheduleMeetTest {

    @Test
    public void passwordPickedInSecurityOptionsIsScheduled() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        MeetTestUtil.pickSecurity(page, R.id.security_password);
        assertEquals("Password required",
                ((android.widget.TextView) page.requireView().findViewById(R.id.tv_security_status)).getText().toString());

        String topic = "Locked " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.tapSchedule(page);
        while (MeetTestUtil.nextStarted() != null) { }
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        UserBinder meet = MeetTestUtil.meet(topic);
        assertTrue("password meeting", meet.isPasswordProtected());
        android.app.Activity details = MeetTestUtil.openFromCalendar(main, topic);
        com.belrazo.mepwl.SignInSteps.screenshot(details, "meet-password-details");
        assertEquals("Meet password: " + meet.getPassword(),
                ((android.widget.TextView) details.findViewById(R.id.host_text)).getText().toString());
    }

    @Test
    public void recordMeetingSwitchedOnIsKeptForEachMeeting() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        for (int i = 1; i <= 2; i++) {
            String topic = "Recorded " + i + " " + System.nanoTime();
            SchedulerFragment page = MeetTestUtil.openScheduler(main);
            android.widget.CompoundButton record = page.requireView().findViewById(R.id.switch_record);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(record);
            assertTrue("switched on", record.isChecked());
            ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            assertTrue("the server keeps it recorded", MeetTestUtil.meet(topic).isRecordingEnabled());

            android.app.Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
            android.widget.CompoundButton shown = editor.findViewById(R.id.switch_record);
            assertTrue("Record meeting shown", shown.isShown());
            assertTrue("the editor shows it on", shown.isChecked());
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-recorded-editor-" + i);
            MeetTestUtil.backTo(main);
        }
    }
}
