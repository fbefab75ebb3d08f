package app.todo2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.ActionJobs;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** Issue 28 job 6: a new to-do shows as a row of its chat, for the maker and the assignee; Bob taps it and completes it. */
    @Test
    public void todoRowInTheChatOpensItsDetails() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Groceries", bob);
        ActionFlows.create(chat, 200, null, "Buy milk", bob);

        for (String who : new String[]{tina, bob}) {
            ChatTestUtil.signIn(who);
            Activity chatScreen = ChatTestUtil.openChat(chat);
            ActionJobs.shot(chatScreen, "i28-todo-row-" + who.substring(0, 3));
            View row = ChatsetTestUtil.findText(chatScreen.getWindow().getDecorView(), "Buy milk");
            while (row.getId() != ViewIds2.rootView) {
                row = (View) row.getParent();
            }
            row.performClick();
            ChatTestUtil.idle();
            Activity details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
            ChatTestUtil.layout(details);
            assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("Buy milk"));
            if (who.equals(bob)) {
                details.findViewById(ViewIds2.btn_start).performClick(); // Complete
                ChatTestUtil.idle();
                ActionJobs.shot(details, "i28-todo-row-details-bob");
                assertTrue(ChatTestUtil.todos(chat.getBoardId()).get(0).isCompleted());
            }
            details.finish();
            chatScreen.finish();
        }
    }
}
