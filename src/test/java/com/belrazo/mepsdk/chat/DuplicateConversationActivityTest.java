/*
 * Robolectric tests, on a 360x640dp xhdpi screen with native graphics, of duplicating a group chat
 * from its settings page. Each test signs up an owner, creates a group chat with a
 * nanoTime-suffixed name, opens the chat's settings through the chat list and taps the duplicate
 * button. It then starts DuplicateConversationActivity from the captured intent, types the copy's
 * name and clicks the Duplicate action. The first test also picks a member on InviteActivity and
 * hands that result back, then checks the copy's name, member count, to-dos and each member's chat
 * list. The second test checks the owner's row in two copies' settings, and the third recreates
 * the screen before duplicating.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.client.SdkClient;
import app.interactor.FeedLoaderImpl;
import app.model2.Board;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Duplicate a group chat, from its settings, under a new name, with a member picked for it and the chat's to-dos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuplicateConversationActivityTest {

    /**
     * Clears the session before each test, because a test can end signed in as another account
     * through rowsOf.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void duplicatesTheChatWithAMember() {
        // a last name of its own: the store keeps earlier tests' accounts, the picker lists them all
        String last = "Guest" + System.nanoTime();
        // Bea is signed up before the chat exists, so her account is there for the invite picker
        // to list.
        String bea = signUp("Bea", last);
        String al = signUp("Al", "Owner");
        String name = "Plans " + System.nanoTime();
        UserBinder original = createGroupChat(name);
        // The two to-dos are made in the original chat before duplicating, so the copy's to-dos
        // below can only have come from the original.
        todo(original, "Book the venue");
        todo(original, "Send the invites");
        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(al, name);

        settings.findViewById(ViewIds2.duplicateButton).performClick();
        idle();
        Intent next = nextStarted();
        assertEquals(DuplicateConversationActivity.class.getName(), next.getComponent().getClassName());
        DuplicateConversationActivity duplicate = start(DuplicateConversationActivity.class, next);
        HomeTestUtil.layOut(duplicate);
        ((EditText) duplicate.findViewById(ViewIds2.searchInput)).setText(name + " copy");

        // Add members: the invite screen, pick Bea, confirm.
        HomeTestUtil.tapAround(duplicate.findViewById(ViewIds2.inviteButton));
        Intent pick = nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        InviteActivity invite = start(InviteActivity.class, pick);
        // The row is matched by full name, which is why Bea's last name is unique: a plain name
        // could also match accounts left by earlier tests.
        HomeTestUtil.tapRow(invite, "Bea " + last);
        invite.findViewById(ViewIds2.btn_invite_confirm).performClick();
        idle();
        // Robolectric does not hand an activity's result back to its caller, so the result code
        // and intent are read from the invite screen's shadow and passed to the duplicate screen
        // through receiveResult.
        ShadowActivity picked = shadowOf(invite);
        shadowOf(duplicate).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        idle();
        // The picked member must be listed on the duplicate screen before the copy is made.
        assertNotNull("Bea listed", ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(duplicate, "i32_duplicate"), "Bea " + last));

        // The toolbar builds its menu on the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ChatsetTestUtil.click(duplicate, "Duplicate action");

        Intent opened = nextStarted();
        // The copy's id is read from the intent that opens it, then the copy is looked up in the
        // conversation manager by that id.
        String copyId = ChatsetTestUtil.chatIdOf(opened);
        UserBinder copy = MepCoreManager.getInstance().getConversationManager().getBinderById(copyId);
        assertEquals(name + " copy", copy.getName());
        // Two members are expected: the owner, Al, and the picked member, Bea.
        assertEquals(2, copy.getMemberCount());
        // the copy holds the original's to-dos (the original keeps its own), each assigned to its owner
        List<TodoItem> todos = ChatTestUtil.todos(copyId);
        // Names are sorted before comparing, so the order in which the copy stores its to-dos does
        // not matter; the assignee check that follows reads only the first stored to-do.
        assertEquals("[Book the venue, Send the invites]",
                todos.stream().map(TodoItem::getName).sorted().collect(Collectors.toList()).toString());
        assertEquals(al, todos.get(0).getAssignee().getEmail());
        assertEquals(2, ChatTestUtil.todos(original.getBoardId()).size());
        android.app.Activity chat = ChatTestUtil.showStarted(opened);
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(chat, "i42_duplicate_chat"), "Book the venue"));
        android.widget.ListView feeds = HomeTestUtil.listIn(chat.getWindow().getDecorView());
        // Scrolling by half the list's height brings the second to-do's feed row into view for the
        // next screenshot.
        feeds.scrollListBy(feeds.getHeight() / 2); // the next one, further down
        idle();
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(chat, "i42_duplicate_chat_next"), "Send the invites"));
        // each of the two has the copy in the chat list, once
        assertEquals(1, rowsOf(al, name + " copy", "i32_duplicate_al"));
        assertEquals(1, rowsOf(bea, name + " copy", "i32_duplicate_bea"));
    }

    /** Two chats with a to-do duplicated; in each copy's settings its owner, who has the to-do, reads Owner with the pending badge. */
    @Test
    public void theCopysOwnerReadsOwnerWithThePendingBadge() {
        // The loop runs the whole duplicate flow twice, once for each chat name, all under the one
        // signUp of Al.
        String al = signUp("Al", "Owner");
        for (String name : new String[]{"Trip " + System.nanoTime(), "Fair " + System.nanoTime()}) {
            todo(createGroupChat(name), "Book the venue");
            OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(al, name);
            FlowJobs.tap(settings.findViewById(ViewIds2.duplicateButton));
            idle();
            DuplicateConversationActivity duplicate = start(DuplicateConversationActivity.class, nextStarted());
            ((EditText) duplicate.findViewById(ViewIds2.searchInput)).setText(name + " copy");
            // One second of main-looper time lets the toolbar build its menu before the action is
            // clicked, as in the first test.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            ChatsetTestUtil.click(duplicate, "Duplicate action");
            // Takes the copy chat's intent off the started list, so the settings opened next are
            // not confused with it.
            nextStarted(); // the copy's chat

            // The screenshot name uses the first word of the chat name, so "Trip 123" gives
            // i73_copy_owner_Trip.
            View root = ChatsetTestUtil.shot(ChatsetTestUtil.settingsFromList(al, name + " copy"), "i73_copy_owner_" + name.split(" ")[0]);
            // Goes up two parents from the name's text view to the member row that holds the
            // subtitle and badge views.
            View row = (View) ChatsetTestUtil.onScreen(root, "Al Owner").getParent().getParent();
            assertEquals("Owner", ((TextView) row.findViewById(ViewIds2.member_subtitle)).getText().toString());
            // getGlobalVisibleRect returns true only when some part of the badge is visible on
            // screen.
            assertTrue(row.findViewById(ViewIds2.member_badge).getGlobalVisibleRect(new android.graphics.Rect()));
        }
    }

    /** The screen made again (a rotation), its member list restored; Duplicate still makes and opens the copy. */
    @Test
    public void duplicatesAfterTheScreenIsMadeAgain() {
        String al = signUp("Al", "Owner");
        String name = "Rota " + System.nanoTime();
        createGroupChat(name);
        FlowJobs.tap(ChatsetTestUtil.settingsFromList(al, name).findViewById(ViewIds2.duplicateButton));
        idle();
        // recreate() destroys and rebuilds the activity after setup, as a rotation does, and get()
        // returns the rebuilt instance, which is the one the rest of the test uses.
        DuplicateConversationActivity duplicate = org.robolectric.Robolectric.buildActivity(DuplicateConversationActivity.class, nextStarted())
                .setup().recreate().get();
        idle();
        ((EditText) duplicate.findViewById(ViewIds2.searchInput)).setText(name + " copy");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ChatsetTestUtil.shot(duplicate, "i93_duplicate_made_again");
        ChatsetTestUtil.click(duplicate, "Duplicate action");
        Intent opened = nextStarted();
        assertNotNull("the copy opens", opened);
        assertEquals(name + " copy", MepCoreManager.getInstance().getConversationManager().getBinderById(ChatsetTestUtil.chatIdOf(opened)).getName());
    }

    /** A to-do made in the chat, as its composer makes one. */
    private static void todo(UserBinder chat, String name) {
        // createTodoItem takes no chat argument, so markRead on a Board with the chat's id must
        // come first on the same loader to point it at that chat.
        FeedLoaderImpl feeds = new FeedLoaderImpl();
        feeds.markRead(new Board(chat.getBoardId()), null);
        feeds.createTodoItem(name, null, null, null);
        idle();
    }

    /** How many rows of the account's chat list (signed in from the app's start) show the title. */
    private static int rowsOf(String email, String title, String shot) {
        // Signs out first, so each call sees only the given account's chat list; navigation item
        // id 1 is then selected to show that list.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(email, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        ChatsetTestUtil.shot(window, shot);
        // Collections.frequency counts only exact text matches, so a longer title that contains
        // the copy's name is not counted.
        return Collections.frequency(ChatTestUtil.texts(HomeTestUtil.layOut(window)), title);
    }
}
