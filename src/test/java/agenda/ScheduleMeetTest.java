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
}
