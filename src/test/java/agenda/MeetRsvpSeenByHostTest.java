package agenda;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;
import invite.InviteRequest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12, job 3: the host opens the meeting's participants from its details page and sees the invitee's answer. */
@RunWith(RobolectricTestRunner.class)
public class MeetRsvpSeenByHostTest {
    private String guest;
    private String host;

    @Before
    public void signIn() {
        guest = MeetTestUtil.signUp("Gus");
        host = MeetTestUtil.signUp("Hal");
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void hostSeesTheInviteeAccepted() {
        String topic = "Review " + System.nanoTime();
        UserBinder hosted = MeetTestUtil.scheduleMeet(MeetTestUtil.openMainWindow(), topic);
        InviteRequest invite = new InviteRequest();
        invite.setEmails(Collections.singletonList(guest));
        new app.interactor.UserMeetsInteractor().addAttendees(hosted, topic, invite, null);
        MeetTestUtil.idle();

        signInAs(guest);
        Activity details = MeetTestUtil.openDetails(MeetTestUtil.openMainWindow(), meet(topic));
        details.findViewById(R.id.primary_button).performClick();
        MeetTestUtil.awaitMain(() -> meet(topic).getRsvpStatus() == 10);

        signInAs(host);
        details = MeetTestUtil.openDetails(MeetTestUtil.openMainWindow(), meet(topic));
        details.findViewById(R.id.click_row).performClick();
        Activity list = details;
        MeetTestUtil.awaitMain(() -> texts(list.getWindow().getDecorView()).contains("Gus Host"));
        List<String> shown = texts(list.getWindow().getDecorView());
        String accepted = RuntimeEnvironment.getApplication().getString(R.string.rsvp_accepted);
        int row = shown.indexOf("Gus Host");
        assertTrue(shown.toString(), row >= 0 && shown.subList(row, Math.min(row + 3, shown.size())).contains(accepted));
    }

    private static void signInAs(String email) {
        SdkClient.getInstance().clearSession();
        SdkClient.getInstance().login(email, null, "Secret123!", null, null);
        MeetTestUtil.idle();
    }

    private static UserBinder meet(String topic) {
        for (UserBinder meet : MeetTestUtil.myMeets()) {
            if (topic.equals(meet.getTopic())) {
                return meet;
            }
        }
        throw new AssertionError("not in my meetings: " + topic);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
