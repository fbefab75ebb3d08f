package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.interactor.UserMeetsInteractor;
import app.model2.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepwl.R;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 1: schedule a meeting through the scheduling screen (also a password meeting); it is listed in my meets. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMeetTest {

    @Before
    public void signIn() {
        MeetTestUtil.signUp("Pat");
    }

    @Test
    public void scheduledMeetingIsListedInMyMeets() {
        FragmentActivity main = MeetTestUtil.openMainWindow();
        Navigator.navigateToMeetScheduler(main, 0);
        Intent scheduler = MeetTestUtil.nextStarted();
        assertEquals(MXStackActivity.class.getName(), scheduler.getComponent().getClassName());
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, scheduler).setup().get();
        MeetTestUtil.idle();

        Fragment page = MeetTestUtil.shown(stack, SchedulerFragment.class);
        assertNotNull("scheduling screen shown", page);
        String topic = "Budget review " + System.nanoTime();
        EditText name = page.requireView().findViewById(R.id.et_meet_name);
        name.setText(topic);
        androidx.appcompat.widget.Toolbar toolbar = page.requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_schedule).getActionView().findViewById(R.id.btn_action).performClick();
        MeetTestUtil.idle();

        List<String> topics = new ArrayList<>();
        new UserMeetsInteractor().fetchMeetingList(new app.interactor.ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> result) {
                for (UserBinder b : result) {
                    topics.add(b.getTopic());
                }
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        MeetTestUtil.idle();
        assertTrue("listed: " + topics, topics.contains(topic));
    }

    @Test
    public void passwordPickedInSecurityOptionsIsScheduled() {
        FragmentActivity main = MeetTestUtil.openMainWindow();
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        page.requireView().findViewById(R.id.security_layout).performClick();
        MeetTestUtil.idle();
        Intent options = MeetTestUtil.nextStarted();
        assertNotNull("security options started", options);
        android.app.Activity screen = MeetTestUtil.start(options);
        screen.findViewById(R.id.security_password).performClick();
        MeetTestUtil.idle();
        shadowOf(page.requireActivity()).receiveResult(options, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        MeetTestUtil.idle();
        assertEquals("Password required",
                ((android.widget.TextView) page.requireView().findViewById(R.id.tv_security_status)).getText().toString());

        String topic = "Locked " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.tapSchedule(page);
        while (MeetTestUtil.nextStarted() != null) { }
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        for (UserBinder meet : MeetTestUtil.myMeets()) {
            if (topic.equals(meet.getTopic())) {
                assertTrue("password meeting", meet.isPasswordProtected());
                android.app.Activity details = MeetTestUtil.openDetails(main, meet);
                assertEquals("Meet password: " + meet.getPassword(),
                        ((android.widget.TextView) details.findViewById(R.id.host_text)).getText().toString());
                return;
            }
        }
        throw new AssertionError("not scheduled: " + topic);
    }
}
