package files.list;

import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.protocol.ResponseData;
import app.workflow.ContactFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 13 job 3 / issue 8 job 8: see my pending invitations and resend one. */
@RunWith(RobolectricTestRunner.class)
public class PendingInvitesFragmentTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void showsAPendingInvitationAndResendsIt() {
        MainActivity window = PendingInviteSteps.signIn();
        String client = "Cy Pending" + System.nanoTime();
        PendingInviteSteps.inviteClient(window, client, "cy." + System.nanoTime() + "@example.com");

        MXStackActivity invites = PendingInviteSteps.openPendingInvites(window);
        assertNotNull("the invitation is listed", findText(invites.getWindow().getDecorView(), client));

        // Resend invite: the invitation's screen, then Save sends it again
        click(invites, invites.getString(R.string.resend_invite));
        Intent started = nextStarted();
        assertEquals(ContactFragment.class.getName(), started.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        ActivityController<MXStackActivity> contact = Robolectric.buildActivity(MXStackActivity.class, started).setup();
        idle();
        shadowOf(contact.get()).clickMenuItem(R.id.save_action);
        idle();
        assertFinishedWith(contact.get(), invites, started);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView button = findText(invites.getWindow().getDecorView(), invites.getString(R.string.invite_sent));
        assertNotNull("the row says the invitation was sent", button);
        assertFalse(button.isEnabled());
        ResponseData relation = PendingInviteSteps.myRelations().get(0);
        assertEquals(0, relation.getInt("status"));
        assertEquals(1, relation.getInt("resent_count"));
    }

    /** The screen finished with its result, which goes back to the list that started it. */
    static void assertFinishedWith(Activity screen, Activity caller, Intent started) {
        assertEquals(true, screen.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }
}
