/*
 * Exercises the pending-invites screen and client invitations through the PendingInviteSteps
 * helpers, taking screenshots at a fixed screen size in native graphics mode. The first test
 * invites one client by email and opens the list from the main window. It checks the two worded
 * buttons and that no progress indicator remains, then resends through the contact screen and
 * checks the row and the relation's resent count. The second registers two client accounts and an
 * internal member and invites the clients, then the member; it finally signs in as each client to
 * find the inviter on their team list. Two view-tree helpers collect shown views and hand a
 * finished screen's result back to its caller.
 */
package files.list;

import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.protocol.ResponseData;
import app.res.ViewIds2;
import app.workflow.ContactFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** See my pending invitations (their controls worded) and resend one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingInvitesFragmentTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void showsAPendingInvitationAndResendsIt() {
        MainActivity window = PendingInviteSteps.signIn();
        // nanoTime makes both the client name and its email unique, so onScreen finds this test's
        // row.
        String client = "Cy Pending" + System.nanoTime();
        PendingInviteSteps.inviteClient(window, client, "cy." + System.nanoTime() + "@example.com");

        MXStackActivity invites = PendingInviteSteps.openPendingInvites(window);
        View screen = ChatsetTestUtil.shot(invites, "i42_pending_invites");
        assertNotNull("the invitation is listed", ChatsetTestUtil.onScreen(screen, client));
        // every button shown has its word (the row's Resend invite and More), and no spinner runs once listed
        List<MaterialButton> buttons = shown(screen, MaterialButton.class, new ArrayList<>());
        // Exactly two shown MaterialButtons are expected, the row's Resend invite and More.
        assertEquals(2, buttons.size());
        for (MaterialButton button : buttons) {
            assertFalse("a wordless button", button.getText().toString().trim().isEmpty());
        }
        // Buttons are collected depth-first, and the second one must read as More.
        assertEquals(invites.getString(R.string.chat_more), buttons.get(1).getText().toString());
        // An empty list of shown progress indicators means loading has ended once the row appears.
        assertTrue(shown(screen, CircularProgressIndicator.class, new ArrayList<>()).isEmpty());

        // Resend invite: the invitation's screen, then Save sends it again
        click(invites, invites.getString(R.string.resend_invite));
        Intent started = nextStarted();
        // The started intent names ContactFragment as the fragment the stack activity hosts.
        assertEquals(ContactFragment.class.getName(), started.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        ActivityController<MXStackActivity> contact = Robolectric.buildActivity(MXStackActivity.class, started).setup();
        idle();
        // Save on the contact screen is expected to send the invitation again and finish that
        // screen, as checked next.
        shadowOf(contact.get()).clickMenuItem(R.id.save_action);
        idle();
        // Hands the contact screen's result to the invites list, as a device would after the
        // screen closes.
        assertFinishedWith(contact.get(), invites, started);

        // 300 ms of main-looper time lets the row redraw in its sent state before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView button = findText(invites.getWindow().getDecorView(), invites.getString(R.string.invite_sent));
        assertNotNull("the row says the invitation was sent", button);
        // The row's sent label must be disabled.
        assertFalse(button.isEnabled());
        ResponseData relation = PendingInviteSteps.myRelations().get(0);
        assertEquals(0, relation.getInt("status"));
        // resent_count 1 counts the single resend done above, while status must still read 0.
        assertEquals(1, relation.getInt("resent_count"));
    }

    /** People with an account invited as clients (each form closes, the relation made, the client's Home lists the inviter); an internal member's email is refused. */
    @Test
    public void invitesPeopleWithAnAccountAsClients() {
        String[] names = {"Rae Client", "Rob Client"};
        String[] clients = new String[2];
        for (int i = 0; i < clients.length; i++) {
            // setRole runs right after each signUp inside the loop, so both client accounts get
            // it; the first name comes from the display name, e.g. Rae from Rae Client.
            clients[i] = ChatsetTestUtil.signUp(names[i].split(" ")[0], "Client");
            ChatsetTestUtil.setRole(0); // the org's client
        }
        String member = ChatsetTestUtil.signUp("Ivy", "Inside");
        // makeInternal follows the member's signUp, and signIn then creates the inviting account
        // that the remaining steps use.
        ChatsetTestUtil.makeInternal();
        MainActivity window = PendingInviteSteps.signIn();
        for (int i = 0; i < clients.length; i++) {
            // A finishing form means the invitation was accepted for that client's email.
            assertTrue("the form closes", PendingInviteSteps.inviteClient(window, names[i], clients[i]).isFinishing());
        }
        List<String> related = new ArrayList<>();
        for (ResponseData relation : PendingInviteSteps.myRelations()) {
            related.add(relation.getString("email"));
        }
        // containsAll allows other relations in the list, and the message prints every email
        // found.
        assertTrue(related.toString(), related.containsAll(java.util.Arrays.asList(clients)));

        SendInvitationActivity refused = PendingInviteSteps.inviteClient(window, "Ivy Inside", member);
        ChatsetTestUtil.shot(refused, "i76_internal_email_refused");
        // An internal member's email is refused: the form stays open and Invite is disabled.
        assertFalse("the form stays open", refused.isFinishing());
        assertFalse("Invite greyed", ((Toolbar) refused.findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.menu_invite).isEnabled());

        for (String client : clients) {
            // Each client signs in on its own, so the inviter's session is cleared first.
            app.client.SdkClient.getInstance().clearSession();
            MainActivity home = SignInSteps.signInToMainWindow(client, "Secret123!");
            // Each client's screenshot is named with the first three characters of its email.
            ChatsetTestUtil.shot(home, "i76_client_team_" + client.substring(0, 3));
            assertTrue(ChatTestUtil.texts(home.findViewById(ViewIds2.team_list)).contains("Pat inviter"));
        }
    }

    /** The views of that type under root that are shown. */
    private static <T extends View> List<T> shown(View root, Class<T> type, List<T> found) {
        // isShown also requires every ancestor to be visible, so hidden views are left out.
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        // Children are still searched after a match, so nested views of the same type are
        // collected too, in depth-first order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                shown(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The screen finished with its result, which goes back to the list that started it. */
    static void assertFinishedWith(Activity screen, Activity caller, Intent started) {
        assertEquals(true, screen.isFinishing());
        // receiveResult hands the finished screen's result code and data to the caller as the
        // answer to the started intent.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Idle lets the caller's work after the result run before the test goes on.
        idle();
    }
}
