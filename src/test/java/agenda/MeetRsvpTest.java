/*
 * Checks that an invitee can accept and then decline a meeting from its details page, with each
 * answer confirmed in the server's meeting list: 0 before answering, 10 after accepting and 20
 * after declining. The guest is registered in @Before with a nanoTime last name, so the name
 * picked by the host belongs to this test's account. The host schedules the meeting, then the
 * guest signs in and answers.
 */
package agenda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import app.client.SdkClient;
import com.belrazo.mepwl.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An invitee accepts, then declines a meeting from its details page; the server holds the answer. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetRsvpTest {
    private final String last = "Inv" + System.nanoTime(); // the picker lists every account the store holds
    private String guest;

    @Before
    public void signIn() {
        guest = MeetTestUtil.signUp("Gus", last);
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void inviteeAcceptsThenDeclines() {
        String topic = "Sync " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(MeetTestUtil.signInAs(MeetTestUtil.signUp("Hal")), topic, "Gus " + last);

        Activity details = MeetTestUtil.openFromCalendar(MeetTestUtil.signInAs(guest), topic);

        assertEquals("invitation pending", 0, MeetTestUtil.meet(topic).getRsvpStatus());
        View accept = details.findViewById(R.id.primary_button);
        assertEquals("accept shown", View.VISIBLE, accept.getVisibility());
        accept.performClick();
        // Waits for the server's list to show the acceptance, since a single idle may run before
        // the answer is stored.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.meet(topic).getRsvpStatus() == 10);
        assertEquals("accepted", 10, MeetTestUtil.meet(topic).getRsvpStatus());

        // the page redraws with her answer; the answer's menu (its status) changes it
        details.findViewById(R.id.status).performClick();
        MeetTestUtil.idle();
        // The status tap opens a popup; the answer list is either the popup's content view itself
        // or its first child, so both layouts are handled.
        View popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView answers = popup instanceof android.widget.ListView ? (android.widget.ListView) popup
                : (android.widget.ListView) ((android.view.ViewGroup) popup).getChildAt(0);
        // Taps position 1 of the answers list; the wait below expects status 20, so this item must
        // be the decline.
        answers.performItemClick(null, 1, answers.getAdapter().getItemId(1));
        MeetTestUtil.idle();
        // Polls the server's list, for at most two minutes, until the decline is stored.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.meet(topic).getRsvpStatus() == 20);
        assertEquals("declined", 20, MeetTestUtil.meet(topic).getRsvpStatus());
        com.belrazo.mepwl.SignInSteps.screenshot(details, "meet-rsvp-declined");
    }
}
