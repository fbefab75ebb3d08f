package mention;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 6, job 4: another account @mentions me in a chat; the mention is listed and I dismiss it. */
@RunWith(RobolectricTestRunner.class)
public class MentionsListFragmentTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void mentionIsListedAndDismissed() throws Exception {
        String other = ChatsetTestUtil.signUp("Mara", "Poster");
        String me = ChatsetTestUtil.signUp("Ivo", "Mentioned");
        String chat = "Draft review " + System.nanoTime();
        ChatsetTestUtil.signIn(other);
        UserBinder theirs = ChatTestUtil.createChat(chat, me);
        // The chat's send, as ChatPresenterImpl sends a message naming a member (the composer's
        // member list stays empty: MemberListUtils.reloadBinderMembers2 skips enabled members).
        app.interactor.FeedLoaderImpl comments = new app.interactor.FeedLoaderImpl();
        comments.markRead(new app.model2.Board(theirs.getBoardId()), null);
        comments.createComment("@Ivo Mentioned see the draft", null, java.util.Collections.singletonList("Ivo Mentioned"),
                null, null);
        ChatsetTestUtil.idle();
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        FragmentNavigator.showFragment(window, Navigator.getStackActivityClass(8), MentionsListFragment.class.getName(),
                null, "MentionsListFragment");
        Intent open = ChatsetTestUtil.nextStarted();
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        ChatsetTestUtil.idle();
        View title = HomeTestUtil.shown(list, "Mention in: " + chat);
        assertNotNull("the mention is listed", title);

        // Its context menu's Dismiss removes it.
        View row = title;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((RecyclerView) row.getParent()).showContextMenuForChild(row);
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(list);
        row.createContextMenu(menu);
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        ChatsetTestUtil.idle();
        assertNull("dismissed", HomeTestUtil.shown(list, "Mention in: " + chat));
    }
}
