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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import contacts2.ContactsFragment;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Issue 8 job 3, issue 42: create a group chat from the new-chat screen (the chat list's button), named and with a member picked for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        String al = signUp("Al", "Owner");
        CreateChatActivity screen = ChatsetTestUtil.newChatFromList(al);
        // the new-chat screen's rows have their words
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(screen, "i42_new_chat"), "New social channel"));

        ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(screen, "i42_new_chat"), "Title group").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the group page covers the contact list under it
        View page = ((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag(ContactsFragment.TAG).requireView()).getChildAt(0);
        assertNotNull(page.getBackground());
        ChatsetTestUtil.shot(screen, "i42_group_page");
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

        ChatsetTestUtil.shot(screen, "i42_group_page_member");
        click(screen, "Action done");

        Intent opened = nextStarted();
        UserBinder chat = MepCoreManager.getInstance().getSyncManager().getBinderById(chatIdOf(opened));
        assertEquals("Launch team", chat.getName());
        assertEquals(2, chat.getMemberCount());
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(ChatTestUtil.showStarted(opened), "i42_group_made"), "Launch team"));
    }
}
