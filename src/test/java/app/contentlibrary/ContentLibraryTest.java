package app.contentlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 33 job 4: the org's content library (made by an admin on the web: src/main/assets/server/content_library.json)
 * counted on the dashboard's card and listed when it is tapped, for each member of the org; issue 45 job 2: a board of the
 * library opens to its own files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentLibraryTest {
    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void eachMemberSeesTheOrgsLibraryFromTheDashboard() throws Exception {
        List<String> members = List.of(ChatsetTestUtil.signUp("Cora", "Lib"), ChatsetTestUtil.signUp("Dev", "Lib"));
        for (String member : members) {
            SdkClient.getInstance().clearSession();
            MainActivity window = SignInSteps.signInToMainWindow(member, "Secret123!");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the card order is applied a moment later
            FilesTestUtil.shot(window, "content-library-card");
            // two boards besides the default one, and the default one's two files
            assertTrue(FilesTestUtil.onScreen(window.getWindow().getDecorView(), "4 Client resources count"));

            Activity library = openLibrary(window);
            View shown = library.getWindow().getDecorView();
            FilesTestUtil.shot(library, "content-library");
            for (String item : new String[]{"Tax Forms", "Lease Forms", "Welcome guide.pdf", "Fee schedule.pdf"}) {
                assertTrue(item, FilesTestUtil.onScreen(shown, item));
            }
            assertEquals("each listed once", 1, ChatTestUtil.texts(shown).stream().filter("Welcome guide.pdf"::equals).count());
        }
    }

    @Test
    public void aLibraryBoardOpensToItsOwnFiles() throws Exception {
        String member = ChatsetTestUtil.signUp("Eve", "Lib");
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(member, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity library = openLibrary(window);
        String[][] boards = {{"Tax Forms", "Tax checklist.pdf"}, {"Lease Forms", "Lease application.pdf", "Move-in checklist.pdf"}};
        for (String[] board : boards) {
            // The board's row is tapped: its page lists the board's files, not the library's top level again.
            HomeTestUtil.tapOnScreen(library, board[0]);
            Activity page = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View shown = page.getWindow().getDecorView();
            FilesTestUtil.shot(page, "content-library-" + board[0].replace(' ', '-').toLowerCase());
            for (int i = 1; i < board.length; i++) {
                assertTrue(board[i], FilesTestUtil.onScreen(shown, board[i]));
            }
            assertFalse("not the library's top level", ChatTestUtil.texts(shown).contains("Welcome guide.pdf"));
        }
    }

    /** The dashboard's library card tapped: the library's screen. */
    private static Activity openLibrary(MainActivity window) {
        window.findViewById(ViewIds2.client_resources_card).performClick();
        ChatTestUtil.idle();
        Activity library = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return library;
    }
}
