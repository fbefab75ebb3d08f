/*
 * Before each test, Mia and Ann sign up, and Ann makes a uniquely named chat with Mia and sends
 * "one", "two" and "three", then signs out. The tests sign in as Mia and open the chat in one of
 * two ways: by tapping its row on the Chats tab, or by calling MepClientInternal.openChat with its
 * board id. They check the unread count, the order of the messages, and that a host's own
 * controller and its hidden tabs are kept. row reads the texts of the chat's row in the list.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import app.chat.ChatController;
import app.chat.ChatImpl;
import app.client.SdkClient;
import app.core.ObjectCache;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import listener.ChatListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Open a chat from the chat list and through MepClientInternal.openChat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OpenChatFromListTest {
    private String me;
    private String name;
    private UserBinder chat;

    /** Ann makes a chat with me and posts three messages into it, which I have not read. */
    @Before
    public void annPostsToMe() {
        SdkClient.getInstance().clearSession();
        // Mia signs up first and Ann last, so Ann is signed in when the chat is made and the
        // messages are sent.
        me = ChatTestUtil.signUp("Mia");
        ChatTestUtil.signUp("Ann");
        // The nanoTime suffix keeps the chat name unique, so lookups of a row by name find only
        // this chat.
        name = "Ann's plans " + System.nanoTime();
        chat = ChatTestUtil.createChat(name, me);
        Activity annsView = ChatTestUtil.openChat(chat);
        for (String text : Arrays.asList("one", "two", "three")) {
            ChatTestUtil.send(annsView, text);
        }
        annsView.finish();
        // Ann signs out so each test signs in as Mia.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void chatListOpensTheChatOldestFirstAndClearsItsUnreadBadge() {
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatTestUtil.idle();
        // The row shows the name and then "3", the count of Ann's three unread messages.
        assertEquals(Arrays.asList(name, "3"), row(window));

        HomeTestUtil.tapRow(window, name);
        Activity screen = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
        assertTrue("opens at the newest", ChatTestUtil.texts(screen.getWindow().getDecorView()).contains("three"));
        // The messages are read in layout order, so the indexes must rise. A missing text gives
        // -1, so for example a missing "two" fails one < two.
        List<String> texts = ChatTestUtil.texts(HomeTestUtil.layOut(screen));
        int one = texts.indexOf("one");
        int two = texts.indexOf("two");
        int three = texts.indexOf("three");
        assertTrue("shown: " + texts, one >= 0 && one < two && two < three);

        screen.finish();
        // Advances the main looper by one second so tasks posted with a delay up to then run
        // before the row is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the chat read, the row holds only its name and the count is gone.
        assertEquals(Arrays.asList(name), row(window));
    }

    @Test
    public void clientCallOpensTheChat() {
        SignInSteps.signInToMainWindow(me, "Secret123!");
        MepClientInternal.openChat(chat.getBoardId(), 0, null, null);
        ChatTestUtil.idle();
        Activity screen = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
        assertTrue(ChatTestUtil.texts(screen.getWindow().getDecorView()).contains("three"));
    }

    /** A host makes its own controller (its listener hides the tabs) for each of two chats, then opens it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clientCallKeepsTheHostsControllerAndItsHiddenTabs() {
        SignInSteps.signInToMainWindow(me, "Secret123!");
        UserBinder notes = ChatTestUtil.createChat("Mia's notes " + System.nanoTime());
        for (UserBinder binder : Arrays.asList(chat, notes)) {
            // Each pass makes a new controller for that chat, and its listener reports that the
            // tabs are hidden.
            ChatController host = new ChatController(new ChatImpl(binder));
            host.setMemberList(new ChatListener() {
                @Override
                public boolean isTabsVisible() {
                    return false;
                }
            });
            // Opens by board id only, so the screen must find the host's controller, which the
            // test never hands to it.
            MepClientInternal.openChat(binder.getBoardId(), 0, null, null);
            ChatTestUtil.idle();
            Activity screen = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
            // Lays the decor view out again at this test's phone-size screen before the
            // screenshot.
            screen.getWindow().getDecorView().requestLayout(); // laid out again at the screen's size
            SignInSteps.screenshot(screen, "host-controller-" + (binder == chat ? "ann" : "notes"));
            // The cache entry under the board id and "ChatController" must be the very controller
            // the host made.
            assertSame(host, ObjectCache.getInstance().get(binder.getBoardId(), "ChatController"));
            assertEquals(View.GONE, screen.findViewById(app.res.R.id.tabs).getVisibility());
            screen.finish();
            // Lets the finish settle before the next chat is opened and the next started intent is
            // read.
            ChatTestUtil.idle();
        }
    }

    /** The texts of the chat list's row of the chat: its name, and the unread count if any. */
    private List<String> row(Activity window) {
        // The row is the parent of the view that shows the chat's name, and its texts include the
        // count when there is one.
        View title = HomeTestUtil.shown(window, name);
        return ChatTestUtil.texts((View) title.getParent());
    }
}
