package com.belrazo.mepsdk.internal.landing;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Issue 8 job 3: create a group chat from the new-chat screen, named and with a member picked for it. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupChatTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
        // screens left open by earlier tests in this process (the stack is a singleton)
        for (android.app.Activity open : app.activity.ActivityStack.getInstance().getActivities()) {
            open.finish();
        }
    }

    @Test
    public void createsAGroupChatWithAMember() {
        // a last name of its own: the store keeps earlier tests' accounts, the picker lists them all
        String last = "Guest" + System.nanoTime();
        signUp("Bea", last);
        signUp("Al", "Owner");
        MepClientInternal.createNewConversation(RuntimeEnvironment.getApplication(), null);
        CreateChatActivity screen = start(CreateChatActivity.class, nextStarted());

        click(screen, "Title group");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeTestUtil.layOut(screen);
        ((EditText) screen.findViewById(ViewIds2.searchInput)).setText("Launch team");

        HomeTestUtil.tapAround(screen.findViewById(ViewIds2.inviteButton));
        Intent pick = nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        InviteActivity invite = start(InviteActivity.class, pick);
        HomeTestUtil.tapRow(invite, "Bea " + last);
        invite.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();
        ShadowActivity picked = shadowOf(invite);
        shadowOf(screen).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        idle();
        assertNotNull("Bea listed", HomeTestUtil.shown(screen, "Bea " + last));

        click(screen, "Action done");

        UserBinder chat = MepCoreManager.getInstance().getSyncManager().getBinderById(chatIdOf(nextStarted()));
        assertEquals("Launch team", chat.getName());
        assertEquals(2, chat.getMemberCount());
    }
}
