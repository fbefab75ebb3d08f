/*
 * Checks the chats tab's filter screen. Each test sets up accounts and chats through
 * ChatsetTestUtil and server requests, signs one account in to the main window and switches its
 * bottom tabs. Each filter pass taps the filter icon, builds the filter screen from the recorded
 * intent, taps check boxes and Apply, then hands the filter screen's result back to the main
 * window with receiveResult, since Robolectric does not pass activity results between these built
 * activities on its own. The assertions look for chat titles on screen before and after each
 * filter.
 */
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The chats tab's filter; "Unread" keeps only the chat another account wrote in.
 * "Internal chats" keeps the chats of the org's members only, "Client chats" the chat with a client.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineFilterFragmentTest {

    @Before
    public void signOut() {
        // Runs before each test so the signups start with no account left signed in by an earlier
        // test.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void unreadFilterKeepsChatsWithNewMessages() {
        String other = ChatsetTestUtil.signUp("Uma", "Writer");
        String me = ChatsetTestUtil.signUp("Ivo", "Reader");
        // The nanoTime suffix keeps each title unique, so the on-screen lookups match only this
        // test's chats.
        String theirs = "News desk " + System.nanoTime();
        String mine = "Quiet room " + System.nanoTime();
        // Ivo makes a chat alone, so no one else writes in it; Uma then makes a chat with Ivo and
        // writes in that one.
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
        // The filter opens as an MXStackActivity, and its class is checked before it is built.
        assertEquals(MXStackActivity.class.getName(), open.getComponent().getClassName());
        Activity filter = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ChatsetTestUtil.idle();
        HomeTestUtil.tapAround(filter.findViewById(ViewIds2.unreadFilter));
        filter.findViewById(ViewIds2.applyButton).performClick();
        ChatsetTestUtil.idle();
        ShadowActivity shown = shadowOf(filter);
        // Apply must end the filter screen with RESULT_OK. That code and its intent are then
        // passed to the main window as if the system had returned them.
        assertEquals(Activity.RESULT_OK, shown.getResultCode());
        shadowOf(window).receiveResult(open, shown.getResultCode(), shown.getResultIntent());
        ChatsetTestUtil.idle();

        assertNotNull("chat with a new message stays", HomeTestUtil.shown(window, theirs));
        assertNull("read chat filtered out", HomeTestUtil.shown(window, mine));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void internalAndClientFiltersKeepTheirOwnChats() {
        String client = ChatsetTestUtil.signUp("Cleo", "Client");
        String colleague = ChatsetTestUtil.signUp("Ina", "Inside");
        ChatsetTestUtil.makeInternal();
        String me = ChatsetTestUtil.signUp("Ivo", "Staff");
        ChatsetTestUtil.makeInternal();
        String staff = "Staff room " + System.nanoTime();
        ChatTestUtil.createChat(staff, colleague);
        // the 1:1 chat with the client: the relation the client accepts
        app.protocol.Request relation = new app.protocol.Request("CREATE_RELATION");
        relation.addParam("email", client);
        // The relation id is read from the server's answer data and fed straight into the confirm
        // request.
        String relationId = SdkClient.getInstance().sendRequest(relation, null).getData().getString("relation_id");
        app.protocol.Request confirm = new app.protocol.Request("CONFIRM_RELATION");
        confirm.addParam("relation_id", relationId);
        SdkClient.getInstance().sendRequest(confirm, null);
        // Signs out so this test's account signs in again through the launcher.
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatsetTestUtil.idle();
        assertNotNull(HomeTestUtil.onScreen(window, staff));
        assertNotNull(HomeTestUtil.onScreen(window, "Cleo Client"));

        filter(window, ViewIds2.internalFilter);
        SignInSteps.screenshot(window, "i69_filter_internal");
        assertNotNull("the members' chat stays", HomeTestUtil.onScreen(window, staff));
        assertNull("the client's chat filtered out", HomeTestUtil.onScreen(window, "Cleo Client"));

        // On this second pass the internal check is tapped again together with the client check,
        // and only the client's chat is then expected.
        filter(window, ViewIds2.internalFilter, ViewIds2.clientFilter);
        SignInSteps.screenshot(window, "i69_filter_client");
        assertNotNull("the client's chat stays", HomeTestUtil.onScreen(window, "Cleo Client"));
        assertNull("the members' chat filtered out", HomeTestUtil.onScreen(window, staff));
    }

    /** The chats tab's filter (icon or button); taps the checks of those ids on the filter screen, then Apply. */
    private static void filter(MainActivity window, int... checks) {
        android.view.View icon = window.findViewById(ViewIds2.timeline_search_filter_icon);
        // with a filter on, the button with its count shows in the icon's place
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(icon.isShown() ? icon : window.findViewById(ViewIds2.timeline_search_filter_button));
        ChatsetTestUtil.idle();
        Intent open = ChatsetTestUtil.nextStarted();
        Activity filter = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ChatsetTestUtil.idle();
        // Each given id is tapped once, in the order passed.
        for (int check : checks) {
            HomeTestUtil.tapAround(filter.findViewById(check));
        }
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(filter.findViewById(ViewIds2.applyButton));
        ChatsetTestUtil.idle();
        // The filter's result code and intent are handed back by hand, as in the unread test.
        shadowOf(window).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ChatsetTestUtil.idle();
    }
}
