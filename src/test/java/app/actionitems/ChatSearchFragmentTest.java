/*
 * One test signs up, creates two group chats named with a run-unique tag, signs out, then signs in
 * through the real screens and opens the chat search from the dashboard's see-all control. Queries
 * are submitted through the options menu's SearchView, and each result is checked by which chat
 * names are shown. The @Before method clears any session so the test starts signed out.
 */
package app.actionitems;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import androidx.appcompat.widget.SearchView;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's chats "see all" opens the chat search; a word finds its chat, a stray word nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchFragmentTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /**
     * search expands the menu item, submits the query (true means submit), then runs a second of
     * main-looper time so the results it triggers are shown.
     */
    private static void search(Activity screen, String query) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(ViewIds2.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchFindsChatByWord() {
        String me = ChatsetTestUtil.signUp("Sara", "Seeker");
        // A base-36 tag from nanoTime makes both chat names unique, so chats left by earlier runs
        // cannot match.
        String tag = Long.toString(System.nanoTime(), 36);
        String apple = "Apple" + tag + " plan";
        String pear = "Pear" + tag + " notes";
        ChatsetTestUtil.createGroupChat(apple);
        ChatsetTestUtil.createGroupChat(pear);
        // Signing out after creating the chats makes the sign-in below go through the full sign-in
        // path.
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.group_see_all));
        Intent open = ChatsetTestUtil.nextStarted();
        // The started intent is launched as an MXStackActivity, which hosts the search screen.
        Activity screen = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class, open).setup().get();
        ChatsetTestUtil.idle();

        // With no query, both chats are listed.
        assertNotNull("all chats listed before a search", HomeTestUtil.shown(screen, pear));

        search(screen, "Apple" + tag);
        assertNotNull("the chat named with the word", HomeTestUtil.shown(screen, apple));
        // The pear chat must be gone once the query names only the apple chat's word.
        assertNull(HomeTestUtil.shown(screen, pear));

        // "Kiwi" plus the tag matches neither chat name, so the list must be empty.
        search(screen, "Kiwi" + tag);
        assertNull("no results", HomeTestUtil.shown(screen, apple));
        assertNull(HomeTestUtil.shown(screen, pear));
    }
}
