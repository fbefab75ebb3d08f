package app.contentlibrary;

import static org.junit.Assert.assertEquals;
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
 * counted on the dashboard's card and listed when it is tapped, for each member of the org.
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
            // one board besides the default one, and the default one's two files
            assertTrue(FilesTestUtil.onScreen(window.getWindow().getDecorView(), "3 Client resources count"));

            window.findViewById(ViewIds2.client_resources_card).performClick();
            ChatTestUtil.idle();
            Activity library = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View shown = library.getWindow().getDecorView();
            FilesTestUtil.shot(library, "content-library");
            for (String item : new String[]{"Tax Forms", "Welcome guide.pdf", "Fee schedule.pdf"}) {
                assertTrue(item, FilesTestUtil.onScreen(shown, item));
            }
            assertEquals("each listed once", 1, ChatTestUtil.texts(shown).stream().filter("Welcome guide.pdf"::equals).count());
        }
    }
}
