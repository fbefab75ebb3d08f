/*
 * Checks that a chat's messages keep their send order after the chat is closed and opened again.
 * Before each test the SDK client's session is cleared; the test then signs up, creates a chat,
 * sends two texts, finishes that screen and reads every text in the reopened screen's view tree.
 * The order is checked by list position, and the later message must appear exactly once.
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

/** Open a chat; its messages show oldest to newest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OpenChatTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void reopenedChatShowsMessagesOldestToNewest() {
        ChatTestUtil.signUp("Olga");
        UserBinder chat = ChatTestUtil.createChat("Order chat");
        Activity first = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(first, "first words");
        ChatTestUtil.send(first, "second words");
        first.finish();

        // The same chat object is reopened, so the messages must come back from the stored chat
        // and not from the finished screen.
        Activity again = ChatTestUtil.openChat(chat);
        List<String> texts = ChatTestUtil.texts(again.getWindow().getDecorView());
        int a = texts.indexOf("first words");
        int b = texts.indexOf("second words");
        // If either text is missing, indexOf gives -1 and the check fails. The failure message
        // prints the whole list so the actual order is visible.
        assertTrue("shown: " + texts, a >= 0 && a < b);
        // Example: texts ["first words", "second words"] gives a=0 and b=1, and lastIndexOf is
        // also 1, so the later text is not shown a second time.
        assertEquals(b, texts.lastIndexOf("second words"));
    }
}
