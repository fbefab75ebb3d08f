/*
 * Checks sending from the chat screen in two ways. The first test sends a message and checks it
 * shows, then signs in as the other member and checks it shows there too. The second test checks
 * that blank input leaves the shown texts unchanged. Each test starts after the SDK client's
 * session is cleared. The chat and the view-tree reading come from ChatTestUtil.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.client.SdkClient;
import app.model2.UserBinder;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Send a text message; it shows in the chat and in a second account's view; an empty one is not sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SendMessageTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void sentMessageShowsHereAndForTheOtherMember() {
        // The ids that signUp returns are kept, so the same accounts can be added to a chat and
        // signed in to later.
        String bea = ChatTestUtil.signUp("Bea");
        String ann = ChatTestUtil.signUp("Ann");
        // Bea's id is passed as a member, which is what lets her open the chat once she is signed
        // in.
        UserBinder chat = ChatTestUtil.createChat("Ann and Bea", bea);
        Activity screen = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(screen, "hello Bea");
        assertTrue(ChatTestUtil.texts(screen.getWindow().getDecorView()).contains("hello Bea"));
        // The sender's screen is finished before switching accounts, so the second check reads
        // only Bea's newly opened screen.
        screen.finish();

        ChatTestUtil.signIn(bea);
        Activity beasView = ChatTestUtil.openChat(chat);
        assertTrue(ChatTestUtil.texts(beasView.getWindow().getDecorView()).contains("hello Bea"));
    }

    @Test
    public void emptyMessageIsNotSent() {
        ChatTestUtil.signUp("Cid");
        UserBinder chat = ChatTestUtil.createChat("Quiet chat");
        Activity screen = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(screen, "only words");
        // The snapshot is taken after one real message, so it is not empty and the comparison has
        // content to check.
        List<String> before = ChatTestUtil.texts(screen.getWindow().getDecorView());
        ChatTestUtil.send(screen, "   ");
        ChatTestUtil.send(screen, "");
        // Both the whitespace-only send and the empty send must leave the list equal, in content
        // and order, to the snapshot.
        assertEquals(before, ChatTestUtil.texts(screen.getWindow().getDecorView()));
    }
}
