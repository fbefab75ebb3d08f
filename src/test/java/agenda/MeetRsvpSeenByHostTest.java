/*
 * Checks across two accounts that an invitee's acceptance shows in the host's participant list.
 * The host signs in and schedules a meeting with the guest invited. The guest then accepts from
 * the details page, and the test waits until the server reports status 10. Last, the host signs
 * back in, opens the participants row and looks for the accepted label near the guest's name.
 * After each test the SDK session is cleared, so the next test starts signed out.
 */
package agenda;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.client.SdkClient;
import com.belrazo.mepwl.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host opens the meeting's participants from its details page and sees the invitee's answer. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetRsvpSeenByHostTest {
    private final String last = "Inv" + System.nanoTime(); // the picker lists every account the store holds
    private String guest;
    private String host;

    @Before
    public void signIn() {
        guest = MeetTestUtil.signUp("Gus", last);
        host = MeetTestUtil.signUp("Hal");
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void hostSeesTheInviteeAccepted() {
        String topic = "Review " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(MeetTestUtil.signInAs(host), topic, "Gus " + last);

        Activity details = MeetTestUtil.openFromCalendar(MeetTestUtil.signInAs(guest), topic);
        details.findViewById(R.id.primary_button).performClick();
        // Polls the server's listing, running the main thread between polls, until the answer is
        // stored and before the host looks.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.meet(topic).getRsvpStatus() == 10);

        details = MeetTestUtil.openFromCalendar(MeetTestUtil.signInAs(host), topic);
        details.findViewById(R.id.click_row).performClick();
        // The participants are read from the details activity's window after the click, and a
        // final copy is needed for the lambdas.
        Activity list = details;
        MeetTestUtil.awaitMain(() -> texts(list.getWindow().getDecorView()).contains("Gus " + last));
        com.belrazo.mepwl.SignInSteps.screenshot(list, "meet-rsvp-seen-by-host");
        List<String> shown = texts(list.getWindow().getDecorView());
        String accepted = RuntimeEnvironment.getApplication().getString(R.string.rsvp_accepted);
        // texts walks views in order, so the accepted label must be among the three texts starting
        // at the name; capping at size keeps a name near the end from throwing, e.g. index 5 of 7
        // gives subList(5, 7).
        int row = shown.indexOf("Gus " + last);
        assertTrue(shown.toString(), row >= 0 && shown.subList(row, Math.min(row + 3, shown.size())).contains(accepted));
    }

    /**
     * Collects visible, non-empty TextView texts depth-first in child order; a hidden group's
     * children are still walked, because only each TextView's own visibility is checked.
     */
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
