/*
 * Robolectric tests of starting a one-to-one chat from the new-chat screen, run at a fixed screen
 * size with native graphics so views can be rendered for shot. Before each test the session is
 * cleared and every activity still in ActivityStack is finished. startChatWith opens the new-chat
 * screen from the chat list, taps the contact's row and returns the intent for
 * OpenChat.ChatActivity. One test checks that picking the same contact twice gives the same chat
 * id. The other checks that tapping one's own row starts nothing.
 */
package com.belrazo.mepsdk.internal.landing;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import app.client.SdkClient;
import com.belrazo.mepsdk.ChatsetTestUtil;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Start a 1:1 chat with a contact from the new-chat screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateChatActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
        // screens left open by earlier tests in this process (the stack is a singleton)
        for (android.app.Activity open : app.activity.ActivityStack.getInstance().getActivities()) {
            open.finish();
        }
    }

    /** From the chat list's new-chat button, taps the contact; returns the chat screen it opens. */
    private Intent startChatWith(String me, String name) {
        // The row is scrolled into view before it is tapped, because it may lie below the visible
        // part of the list.
        CreateChatActivity activity = ChatsetTestUtil.newChatFromList(me);
        HomeTestUtil.tapAround(ChatsetTestUtil.scrollTo(activity, null, name, "i32_new_chat"));
        idle();
        Intent chat = nextStarted();
        // Failing here with a message separates "nothing started" from "the wrong screen started",
        // which the next assertion covers.
        assertNotNull("no chat opened", chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    @Test
    public void startsOneChatWithAContactAndReopensIt() {
        signUp("Bea", "Contact");
        String al = signUp("Al", "Owner");

        String chatId = chatIdOf(startChatWith(al, "Bea Contact"));
        assertNotNull(MepCoreManager.getInstance().getConversationManager().getBinderById(chatId));
        // the chats tab behind: the new chat in its list, the new-chat button with its image and words
        android.app.Activity window = null;
        // Keeps the last MainActivity found on the stack, the chats tab that stayed behind the new
        // chat.
        for (android.app.Activity open : app.activity.ActivityStack.getInstance().getActivities()) {
            if (open instanceof MainActivity) {
                window = open;
            }
        }
        android.view.View root = ChatsetTestUtil.shot(window, "chats-tab-new-chat-button");
        assertNotNull("new chat listed", ChatsetTestUtil.onScreen(root, "Bea Contact"));
        com.google.android.material.floatingactionbutton.FloatingActionButton fab = window.findViewById(app.res.ViewIds2.fab);
        assertNotNull("button image", fab.getDrawable());
        assertEquals("New chat", fab.getContentDescription().toString());

        // Opening a chat with the same contact again returns the first chat's id, so no second
        // one-to-one chat is made.
        assertEquals(chatId, chatIdOf(startChatWith(al, "Bea Contact")));
    }

    @Test
    public void noChatStartsWithMyself() {
        signUp("Bea", "Contact");
        // A nanoTime last name gives the signed-in user a row that no earlier account shares.
        String last = "Owner" + System.nanoTime();
        String al = signUp("Al", last);
        startChatWith(al, "Bea Contact"); // a chat of mine with someone else
        CreateChatActivity activity = ChatsetTestUtil.newChatFromList(al);
        HomeTestUtil.tapAround(ChatsetTestUtil.scrollTo(activity, null, "Al " + last,
                "i32_new_chat_me"));
        // Tapping one's own row starts no activity, and the new-chat screen stays open.
        assertNull("no chat opens", nextStarted());
        assertFalse(activity.isFinishing());
    }
}
