/*
 * Checks that a portal view link carrying a chat's board id, opened while a user is signed in,
 * starts the chat screen with that chat's history. A chat is created and given one message first.
 * The earlier chat screen is then finished, so the screen checked afterwards can only have come
 * from the link.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open a link: a portal's link to a chat, opened from outside while signed in, opens that chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void chatLinkOpensTheChat() {
        signInToMainWindow(account("link", "secret12"), "secret12");
        UserBinder chat = ChatTestUtil.createChat("Linked chat");
        Activity earlier = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(earlier, "agenda is ready");
        earlier.finish();

        // the portal SignInSteps signs in to
        LinkSteps.open("https://acme.example.com/?action=view&id=" + chat.getBoardId());

        Intent opened = LinkSteps.nextScreen();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent is built into its own activity, and the sent text is looked for among
        // every text under its decor view, so a match shows the linked chat was loaded and not an
        // empty one.
        Activity chatScreen = ChatTestUtil.showStarted(opened);
        assertTrue(ChatTestUtil.texts(chatScreen.getWindow().getDecorView()).contains("agenda is ready"));
    }
}
