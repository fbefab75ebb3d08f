/*
 * Al signs up, starts a chat with Bea from the new-chat screen and sends two messages, then Bea
 * signs in and opens the same chat from her Chats tab, and each side's title, message texts and
 * time lines are checked. The helpers chain together: shownInList finds a message inside the chat
 * list, timeOf climbs from it to its row's sender-and-time line, and shownIn holds the on-screen
 * checks both rely on. The test ends by closing the hint bar on Bea's screen.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a phone, a chat shows its title and each message's sender, text and time in its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreenTest {
    /**
     * Clears the session and finishes every activity the stack still holds, so a test starts
     * signed out with no screens left open by an earlier one.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
        for (Activity open : app.activity.ActivityStack.getInstance().getActivities()) {
            open.finish();
        }
    }

    @Test
    public void messagesShowWithTitleSenderTextAndTime() {
        // The nanoTime suffix makes Bea's last name unique, so scrolling to "Bea " + last matches
        // only this run's account.
        String last = "Reader" + System.nanoTime();
        String bea = ChatsetTestUtil.signUp("Bea", last);
        // Al signs up after Bea, and the new chat is made as him through newChatFromList(al).
        String al = ChatsetTestUtil.signUp("Al", "Writer");

        // Al starts a chat with Bea from the Chats tab's new-chat screen, and types two messages.
        CreateChatActivity create = ChatsetTestUtil.newChatFromList(al);
        HomeTestUtil.tapAround(ChatsetTestUtil.scrollTo(create, null, "Bea " + last, "i27_new_chat"));
        // Tapping Bea's row only records a start intent, so the chat screen is built here from
        // that intent.
        Activity chat = ChatsetTestUtil.start(OpenChat.ChatActivity.class, ChatsetTestUtil.nextStarted());
        type(chat, "Lunch at noon?");
        type(chat, "Bring the plans");
        ChatsetTestUtil.shot(chat, "i27_chat_sender");
        titleShows(chat, "Bea");
        for (String text : new String[] {"Lunch at noon?", "Bring the plans"}) {
            // shownInList fails unless the text lies inside the chat list, and timeOf then reads
            // that message's row.
            String time = timeOf(chat, shownInList(chat, text));
            // Accepts any time with a digit, a colon and two digits, such as "12:05 PM" or "9:30",
            // but rejects "930".
            assertTrue("time: " + time, time.matches(".*\\d:\\d\\d.*"));
        }
        // Al's screen is closed before his session is cleared and Bea signs in.
        chat.finish();

        // Bea opens it from her Chats tab: Al's name, the texts and their times show.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(bea, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        // Lets the Chats tab load its rows before tapRow looks for "Al Writer".
        ChatsetTestUtil.idle();
        HomeTestUtil.tapRow(window, "Al Writer");
        Activity beas = ChatsetTestUtil.start(OpenChat.ChatActivity.class, ChatsetTestUtil.nextStarted());
        ChatsetTestUtil.shot(beas, "i27_chat_other");
        titleShows(beas, "Al");
        View first = shownInList(beas, "Lunch at noon?");
        shownInList(beas, "Bring the plans");
        String line = timeOf(beas, first);
        // The line must begin with the sender's full name and " - ", for example "Al Writer -
        // 12:05 PM".
        assertTrue("sender and time: " + line, line.matches("Al Writer - .*\\d:\\d\\d.*"));

        // The hint bar's close (an X) closes it
        View close = beas.findViewById(ViewIds2.hint_close);
        // The close control must be shown and have a width, not just exist in the layout.
        assertTrue("the close shows", close.isShown() && close.getWidth() > 0);
        close.performClick();
        ChatsetTestUtil.idle();
        ChatsetTestUtil.shot(beas, "i41_hint_closed");
        assertFalse(beas.findViewById(ViewIds2.hint_layout).isShown());
    }

    /**
     * Idles after setting the text so anything that reacts to the composer runs before Send is
     * clicked, and idles again so the sent message reaches the list.
     */
    private static void type(Activity chat, String text) {
        ((TextView) chat.findViewById(ViewIds2.et_message)).setText(text);
        ChatsetTestUtil.idle();
        chat.findViewById(ViewIds2.btn_send).performClick();
        ChatsetTestUtil.idle();
    }

    /** The text view showing text lies on the screen with a size, inside area (if given). */
    private static TextView shownIn(View root, View area, String text) {
        TextView view = ChatsetTestUtil.onScreen(root, text);
        assertNotNull("not on the screen: " + text, view);
        Rect at = new Rect();
        view.getGlobalVisibleRect(at);
        // The visible rect must be as tall as the view itself, so a 48-pixel view clipped to 30
        // visible pixels fails.
        assertTrue(text + " has no size: " + at, at.width() > 0 && at.height() >= view.getHeight());
        if (area != null) {
            Rect inside = new Rect();
            area.getGlobalVisibleRect(inside);
            // Both rects are in screen coordinates, so this checks that the whole visible text
            // lies within the area's visible bounds.
            assertTrue(text + " at " + at + " outside the list " + inside, inside.contains(at));
        }
        return view;
    }

    /** The chat's title names the other member, on the screen above the list. */
    private static void titleShows(Activity chat, String name) {
        TextView title = chat.findViewById(com.belrazo.mepwl.R.id.binder_title);
        assertTrue("title: " + title.getText(), title.getText().toString().startsWith(name));
        shownIn(chat.getWindow().getDecorView(), null, title.getText().toString());
    }

    private static View shownInList(Activity chat, String text) {
        View root = chat.getWindow().getDecorView();
        return shownIn(root, chat.findViewById(ViewIds2.chat_list), text);
    }

    /** The sender-and-time line of the message's row, checked to be on the screen inside the list. */
    private static String timeOf(Activity chat, View message) {
        View row = message;
        // Climbs until the direct parent is a ListView, and that view is the message's row; the
        // message must sit in a ListView.
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        TextView time = row.findViewById(com.belrazo.mepwl.R.id.name_and_time);
        String text = time.getText().toString();
        shownIn(chat.getWindow().getDecorView(), chat.findViewById(ViewIds2.chat_list), text);
        return text;
    }
}
