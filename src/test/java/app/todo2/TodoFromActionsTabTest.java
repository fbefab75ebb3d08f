package app.todo2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.view.View;
import app.binder.presenter.BinderFragment;
import com.belrazo.mepsdk.actions.ActionsFragment;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.ActionJobs;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.FragmentActivity;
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
            TabLayout tabs = chatScreen.findViewById(ViewIds2.tabs);
            tabs.getTabAt(tabs.getTabCount() - 1).select();
            ChatTestUtil.idle();
            ListView actions = (ListView) chatScreen.getSupportFragmentManager().findFragmentByTag(BinderFragment.class.getName())
                    .getChildFragmentManager().findFragmentByTag(ActionsFragment.class.getName()).requireView();
            ActionJobs.shot(chatScreen, "i28-actions-tab-" + who.substring(0, 3));
            View row = ChatsetTestUtil.findText(actions, "Buy milk"); // the to-do's row, shown in the tab
            actions.performItemClick(row, actions.getPositionForView(row), 0);
            ChatTestUtil.idle();
            Activity details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
            ChatTestUtil.idle();
            ActionJobs.shot(details, "i28-todo-details-" + who.substring(0, 3));
            assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("Buy milk"));
            details.finish();
            chatScreen.finish();
        }
    }
}
