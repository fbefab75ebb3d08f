package agenda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;
import invite.InviteRequest;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, jobs 2-3: an invitee accepts, then declines a meeting from its details page; the server holds the answer. */
@RunWith(RobolectricTestRunner.class)
public class MeetRsvpTest {
    private String guest;

    @Before
    public void signIn() {
        guest = MeetTestUtil.signUp("Gus");
        MeetTestUtil.signUp("Hal");
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void inviteeAcceptsThenDeclines() {
        String topic = "Sync " + System.nanoTime();
        UserBinder hosted = MeetTestUtil.scheduleMeet(MeetTestUtil.openMainWindow(), topic);
        InviteRequest invite = new InviteRequest();
        invite.setEmails(Collections.singletonList(guest));
        new app.interactor.UserMeetsInteractor().addAttendees(hosted, topic, invite, null);
        MeetTestUtil.idle();

        SdkClient.getInstance().clearSession();
        SdkClient.getInstance().login(guest, null, "Secret123!", null, null);
        MeetTestUtil.idle();
        FragmentActivity main = MeetTestUtil.openMainWindow();
        Activity details = MeetTestUtil.openDetails(main, mine(topic));

        assertEquals("invitation pending", 0, mine(topic).getRsvpStatus());
        View accept = details.findViewById(R.id.primary_button);
        assertEquals("accept shown", View.VISIBLE, accept.getVisibility());
        accept.performClick();
        MeetTestUtil.awaitMain(() -> mine(topic).getRsvpStatus() == 10);
        assertEquals("accepted", 10, mine(topic).getRsvpStatus());

        // the page redraws with her answer; the answer's menu (its status) changes it
        details.findViewById(R.id.status).performClick();
        MeetTestUtil.idle();
        View popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView answers = popup instanceof android.widget.ListView ? (android.widget.ListView) popup
                : (android.widget.ListView) ((android.view.ViewGroup) popup).getChildAt(0);
        answers.performItemClick(null, 1, answers.getAdapter().getItemId(1));
        MeetTestUtil.idle();
        MeetTestUtil.awaitMain(() -> mine(topic).getRsvpStatus() == 20);
        assertEquals("declined", 20, mine(topic).getRsvpStatus());
    }

    private static UserBinder mine(String topic) {
        for (UserBinder meet : MeetTestUtil.myMeets()) {
            if (topic.equals(meet.getTopic())) {
                return meet;
            }
        }
        throw new AssertionError("not in the invitee's meetings: " + topic);
    }
}
