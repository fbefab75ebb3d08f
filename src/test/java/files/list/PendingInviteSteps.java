package files.list;

import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.ResponseData;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A signed-in member who has invited a client, and the pending-invites screen. */
public final class PendingInviteSteps {
    private PendingInviteSteps() {
    }

    /** From the app's start: signs in a new member and shows the main window. */
    public static MainActivity signIn() {
        String email = SignInSteps.account("inviter", "secret12");
        return SignInSteps.signInToMainWindow(email, "secret12");
    }

    /** The client-invite form (as "invite clients" opens it), filled with the name and email, then Invite. */
    public static SendInvitationActivity inviteClient(Activity from, String name, String email) {
        return inviteClient(from, name, email, "");
    }

    /** The same with the client's phone number (an empty email: invited by phone only). Returns the form. */
    public static SendInvitationActivity inviteClient(Activity from, String name, String email, String phone) {
        MepClientInternal.inviteClient(from, false, false);
        idle();
        Intent started = nextStarted();
        assertEquals(SendInvitationActivity.class.getName(), started.getComponent().getClassName());
        SendInvitationActivity form = start(SendInvitationActivity.class, started);
        List<EditText> inputs = fields(form.findViewById(ViewIds2.view_pager), new ArrayList<>());
        inputs.get(0).setText(name);
        inputs.get(1).setText(email);
        inputs.get(2).setText(phone);
        idle();
        Toolbar toolbar = form.findViewById(ViewIds2.toolbar);
        View invite = toolbar.getMenu().findItem(ViewIds2.menu_invite).getActionView();
        assertTrue("the toolbar shows Invite", invite.isShown());
        assertTrue(invite.isEnabled());
        invite.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (nextStarted() != null) {
            // what the form opens after the invitation (the client's profile) is not this job's
        }
        return form;
    }

    /** Profile tab > Pending invites: the screen it opens. */
    public static MXStackActivity openPendingInvites(MainActivity window) {
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(3);
        idle();
        window.findViewById(ViewIds2.invitesItem).performClick();
        idle();
        MXStackActivity invites = start(MXStackActivity.class, nextStarted());
        assertEquals(PendingInvitesFragment.class.getName(),
                invites.getIntent().getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        return invites;
    }

    /** My relations (the signed-in user's list) as the stand-in server holds them. */
    public static List<ResponseData> myRelations() {
        Request read = new Request("RETRIEVE_LIST");
        read.setRequestId("read-relations");
        read.put("property", "relations");
        List<ResponseData> relations = new ArrayList<>();
        SdkClient.getInstance().sendRequest(read, (response, message) -> relations.addAll(response.getData().getList("relations")));
        idle();
        return relations;
    }

    private static List<EditText> fields(View root, List<EditText> found) {
        if (root instanceof EditText) {
            found.add((EditText) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                fields(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }
}
