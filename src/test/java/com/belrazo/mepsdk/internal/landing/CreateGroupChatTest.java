/*
 * Robolectric tests that create group chats from the new-chat screen. They open its group page and
 * type the name into the field with id searchInput. They pick members on InviteActivity and tap
 * Done. Robolectric does not pass one activity's result to another, so each test hands
 * InviteActivity's result code and intent to the new-chat screen itself through receiveResult. The
 * chat id in the intent that Done starts is then looked up in the conversation manager to check
 * the name and member count. shot returns a view tree whose texts onScreen searches.
 */
package com.belrazo.mepsdk.internal.landing;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.click;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.google.android.material.textfield.TextInputLayout;
import contacts2.ContactsFragment;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Create a group chat from the new-chat screen (the chat list's button), named and with a member picked for it. */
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
        // Advances the main looper's clock by a second so posted and delayed work after the tap
        // runs before the group page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the group page covers the contact list under it
        View page = ((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag(ContactsFragment.TAG).requireView()).getChildAt(0);
        assertNotNull(page.getBackground());
        ChatsetTestUtil.shot(screen, "i42_group_page");
        ((EditText) screen.findViewById(ViewIds2.searchInput)).setText("Launch team");

        // Tapping the invite row starts InviteActivity, and start launches it from that same
        // intent.
        HomeTestUtil.tapAround(screen.findViewById(ViewIds2.inviteButton));
        Intent pick = nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        InviteActivity invite = start(InviteActivity.class, pick);
        HomeTestUtil.tapRow(invite, "Bea " + last);
        invite.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();
        ShadowActivity picked = shadowOf(invite);
        // The invite screen's result is passed on by hand, because no result reaches the new-chat
        // screen on its own in Robolectric.
        shadowOf(screen).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        idle();
        assertNotNull("Bea listed", HomeTestUtil.shown(screen, "Bea " + last));

        ChatsetTestUtil.shot(screen, "i42_group_page_member");
        click(screen, "Action done");

        Intent opened = nextStarted();
        UserBinder chat = MepCoreManager.getInstance().getConversationManager().getBinderById(chatIdOf(opened));
        assertEquals("Launch team", chat.getName());
        // Two members: Al, who created the chat, and Bea, who was picked.
        assertEquals(2, chat.getMemberCount());
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(ChatTestUtil.showStarted(opened), "i42_group_made"), "Launch team"));
    }

    /** The row under the field says what it opens, the field shows its hint; two chats of two members picked there; with no name Done waits. */
    @Test
    public void twoGroupChatsWithTwoMembersPickedThroughTheInviteRow() {
        String last = "Pick" + System.nanoTime();
        signUp("Bea", last);
        signUp("Cal", last);
        String al = signUp("Al", "Owner");
        // Each pass opens a fresh new-chat screen and picks the same two people, so two separate
        // chats are made.
        for (String name : new String[]{"Launch team", "Budget team"}) {
            CreateChatActivity screen = ChatsetTestUtil.newChatFromList(al);
            ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(screen, "i62_new_chat"), "Title group").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View page = ChatsetTestUtil.shot(screen, "i62_group_page");
            TextInputLayout field = screen.findViewById(ViewIds2.searchInputLayout);
            assertEquals("the field's hint", "Search", String.valueOf(field.getHint()));
            // The input sits two levels below its TextInputLayout, with an inner frame between
            // them, hence the two getParent calls.
            assertSame("the field inside it", field, screen.findViewById(ViewIds2.searchInput).getParent().getParent());
            assertNotNull("the row says what it opens", ChatsetTestUtil.onScreen(page, "Invite members"));

            FlowJobs.tap(screen.findViewById(ViewIds2.inviteButton));
            Intent pick = nextStarted();
            InviteActivity invite = start(InviteActivity.class, pick);
            HomeTestUtil.tapRow(invite, "Bea " + last);
            HomeTestUtil.tapRow(invite, "Cal " + last);
            invite.findViewById(ViewIds2.btn_invite_confirm).performClick();
            idle();
            shadowOf(screen).receiveResult(pick, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
            idle();
            View done = ChatsetTestUtil.findText(screen.getWindow().getDecorView(), "Action done");
            // Done stays disabled while the name field is empty, even with members picked.
            assertFalse("no name yet: Done can't be tapped", done.isEnabled());
            ((EditText) screen.findViewById(ViewIds2.searchInput)).setText(name);
            // Setting the text alone enables Done, with no idle in between.
            assertTrue("named: Done can be tapped", done.isEnabled());
            ChatsetTestUtil.shot(screen, "i62_group_page_members_" + name.replace(' ', '_'));
            assertNotNull("Bea listed", HomeTestUtil.shown(screen, "Bea " + last));
            assertNotNull("Cal listed", HomeTestUtil.shown(screen, "Cal " + last));
            click(screen, "Action done");

            Intent opened = nextStarted();
            UserBinder chat = MepCoreManager.getInstance().getConversationManager().getBinderById(chatIdOf(opened));
            assertEquals(name, chat.getName());
            // Three members: Al, Bea and Cal.
            assertEquals(3, chat.getMemberCount());
            assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(ChatTestUtil.showStarted(opened),
                    "i62_group_made_" + name.replace(' ', '_')), name));
        }
    }
}
