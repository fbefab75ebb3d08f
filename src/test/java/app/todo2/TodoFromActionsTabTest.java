package app.todo2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.ActionJobs;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 28 job 6: a to-do assigned to Bob; each of them opens the chat's Actions tab and taps it: its details show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodoFromActionsTabTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void todoOpensFromTheActionsTab() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Groceries", bob);
        ActionFlows.create(chat, 200, null, "Buy milk", bob);

        for (String who : new String[]{tina, bob}) {
            ChatTestUtil.signIn(who);
            FragmentActivity chatScreen = (FragmentActivity) ChatTestUtil.openChat(chat);
            Activity details = ActionFlows.openFromActionsTab(chatScreen, "Buy milk");
            ActionJobs.shot(details, "i28-todo-details-" + who.substring(0, 3));
            assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("Buy milk"));
            details.finish();
            chatScreen.finish();
        }
    }
}
