/*
 * Exercises search end to end: one user posts a message holding a unique word in a chat with
 * another user, then signs in again to the main window. The chat list's search finds that chat by
 * the other member's last name, and the global search screen, opened through the fragment
 * GlobalSearchController creates, finds the message and its chat, shows a result count, and no
 * longer lists the message for an unmatched word. The session is cleared before and after each
 * test, and the controller, once created, is cleared afterward.
 */
package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import app.chat.GlobalSearchController;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A word I posted in a chat is found by the global search (the message and its
 * chat), its header counting them; a member's name finds the chat in the chat search; a stray word
 * finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class GlobalSearchFragmentTest {
    /**
     * Kept in a field so cleanUp can clear it; it stays null if the test fails before creating it,
     * which cleanUp checks.
     */
    private GlobalSearchController controller;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void cleanUp() {
        if (controller != null) {
            controller.clear();
        }
        SdkClient.getInstance().clearSession();
    }

    /**
     * Finds the first SearchView in a view tree by type, depth-first, because the global search
     * screen's field is located this way rather than by id; returns null when the tree has none.
     */
    private static SearchView searchViewIn(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds and sets up the activity class the intent names, with that intent as its launch
     * intent, then idles so the screen's loading settles before it is read.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        ChatsetTestUtil.idle();
        return screen;
    }

    @Test
    public void postedWordFindsMessageAndMemberFindsChat() throws Exception {
        // A base-36 form of the nanosecond clock makes the member's last name, the chat name and
        // the posted word unique to this run, so results left by other tests cannot match.
        String tag = Long.toString(System.nanoTime(), 36);
        String other = ChatsetTestUtil.signUp("Nora", "Zed" + tag);
        String me = ChatsetTestUtil.signUp("Sam", "Poster");
        String chat = "Budget " + tag;
        String word = "Quince" + tag;
        UserBinder binder = ChatTestUtil.createChat(chat, other);
        Activity chatScreen = ChatTestUtil.openChat(binder);
        ChatTestUtil.send(chatScreen, "bring the " + word + " list");
        // Clearing the session here means the searches run after a fresh sign-in, which must load
        // the chat and the message again.
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // Two seconds of main-looper time let the main window finish loading before its
        // dashboard's "see all" is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The chat search (dashboard chats "see all") finds the chat by a member's name.
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.group_see_all));
        Activity chats = open(ChatsetTestUtil.nextStarted());
        MenuItem item = shadowOf(chats).getOptionsMenu().findItem(ViewIds2.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("Zed" + tag, true);
        // One second of looper time lets the chat search's results arrive before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("the member's chat", HomeTestUtil.shown(chats, chat));

        // The host app shows the global search through its controller.
        controller = new GlobalSearchController();
        // Only the class name of the fragment the controller creates is passed; the navigator
        // starts the stack activity that hosts it, and open builds that activity from the next
        // started intent.
        FragmentNavigator.showFragment(window, Navigator.getStackActivityClass(8), controller.createFragment().getClass().getName(),
                null, "GlobalSearchFragment");
        Activity search = open(ChatsetTestUtil.nextStarted());
        SearchView field = searchViewIn(search.getWindow().getDecorView());
        // The query is the lower-cased word, so a hit needs the search to match the posted word
        // regardless of case.
        field.setQuery(word.toLowerCase(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("the posted message is found", HomeTestUtil.shown(search, "bring the " + word + " list"));
        assertNotNull("in its chat", HomeTestUtil.shown(search, chat));
        // The header counts the results with a number
        com.belrazo.binder.ui.pageview.FilesTestUtil.shot(search, "global_search_results");
        TextView count = search.findViewById(ViewIds2.result_count);
        // The header must be visible and match digits, an optional plus and "result" with an
        // optional s, as in "1 result", "3 results" or "20+ results".
        assertTrue(count.getText().toString(), count.isShown() && count.getText().toString().matches("\\d+\\+? results?"));

        field.setQuery("Kiwi" + tag, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the posted message's absence is checked, since the Kiwi word with this run's tag
        // occurs in no message.
        assertNull("a stray word finds nothing", HomeTestUtil.shown(search, "bring the " + word + " list"));
    }
}
