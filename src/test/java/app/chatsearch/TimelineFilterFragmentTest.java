package app.chatsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 6, job 2: the chats tab's filter; "Unread" keeps only the chat another account wrote in. */
@RunWith(RobolectricTestRunner.class)
public class TimelineFilterFragmentTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void unreadFilterKeepsChatsWithNewMessages() {
        String other = ChatsetTestUtil.signUp("Uma", "Writer");
        String me = ChatsetTestUtil.signUp("Ivo", "Reader");
        String theirs = "News desk " + System.nanoTime();
        String mine = "Quiet room " + System.nanoTime();
        ChatsetTestUtil.signIn(me);
        ChatsetTestUtil.createGroupChat(mine);
        ChatsetTestUtil.signIn(other);
        UserBinder chat = ChatTestUtil.createChat(theirs, me);
        ChatTestUtil.send(ChatTestUtil.openChat(chat), "Fresh news");
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(1);
        ChatsetTestUtil.idle();
        assertNotNull(HomeTestUtil.shown(window, mine));

        HomeTestUtil.layOut(window);
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.timeline_search_filter_icon));
        Intent open = ChatsetTestUtil.nextStarted();
        assertEquals(MXStackActivity.class.getName(), open.getComponent().getClassName());
        Activity filter = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ChatsetTestUtil.idle();
        HomeTestUtil.tapAround(filter.findViewById(ViewIds2.unreadFilter));
        filter.findViewById(ViewIds2.applyButton).performClick();
        ChatsetTestUtil.idle();
        ShadowActivity shown = shadowOf(filter);
        assertEquals(Activity.RESULT_OK, shown.getResultCode());
        shadowOf(window).receiveResult(open, shown.getResultCode(), shown.getResultIntent());
        ChatsetTestUtil.idle();

        assertNotNull("chat with a new message stays", HomeTestUtil.shown(window, theirs));
        assertNull("read chat filtered out", HomeTestUtil.shown(window, mine));
    }
}
