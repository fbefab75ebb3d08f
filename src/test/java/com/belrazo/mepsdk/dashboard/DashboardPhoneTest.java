/*
 * Exercises the dashboard in MainActivity at a 360 by 640 dp phone size with native graphics, so
 * screenshots and on-screen checks reflect a real layout. Each test first creates accounts and
 * content through client calls and helper steps: chats, an approval, flows, client relations and
 * meetings. It then signs in through openDashboard and asserts on text found on screen, following
 * each tap to the intent it started. openDashboard clears whatever session the setup steps used,
 * so every dashboard is shown for the account it names.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.actionitems.HomeFragment;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.BinderInfo;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The dashboard's cards on a phone's screen: the chats,
 * actions, flows and team cards show their rows under their titles, a swipe brings each row on screen, and a tap opens it
 * (a client with no chat yet gets one). The meetings card shows today's meetings side by side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardPhoneTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Signs in from the app's start and shows the dashboard once its card order is applied. */
    private static MainActivity openDashboard(String account, String password) {
        // Clears the session the setup steps ran under, so the sign-in below starts from a
        // signed-out client.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(account, password);
        // Advances the main looper's clock by two seconds, running tasks posted with delays up to
        // that long, not only those due right now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return window;
    }

    @Test
    public void chatsAndActionsCardsOpenTheirRows() {
        String me = ChatTestUtil.signUp("Ada");
        String ben = ChatTestUtil.signUp("Ben");
        ChatsetTestUtil.signIn(me);
        UserBinder hiring = ChatsetTestUtil.createGroupChat("Hiring plan");
        // The approval goes into a second chat, Deals, and is assigned to Ada herself. Her
        // dashboard then has two chats and one action.
        DashboardCardSteps.assignApproval(ChatTestUtil.createChat("Deals", me), "Approve budget", me);

        MainActivity window = openDashboard(me, "Secret123!");
        SignInSteps.screenshot(window, "dashboard_cards");
        assertNotNull(HomeTestUtil.onScreen(window, window.getString(R.string.home_chats_title)));
        assertNotNull("both chats on screen", HomeTestUtil.onScreen(window, "Deals"));
        HomeTestUtil.tapOnScreen(window, "Hiring plan");
        // Tapping the chat row starts the chat; the check compares the chat id carried by the
        // started intent with the group chat's board id.
        assertEquals(hiring.getBoardId(), ChatsetTestUtil.chatIdOf(ChatsetTestUtil.nextStarted()));

        // The actions card shows its count through the summary_count plural. With one action, the
        // quantity and the format argument are both 1, giving the singular text that is then
        // tapped.
        String count = window.getResources().getQuantityString(R.plurals.summary_count, 1, 1);
        HomeTestUtil.tapOnScreen(window, count);
        Intent opened = ChatsetTestUtil.nextStarted();
        // The count opens an MXStackActivity whose hosted fragment class is named by a string
        // extra; the test starts that activity from the intent to read its list.
        assertEquals(HomeFragment.class.getName(), opened.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        MXStackActivity list = ChatsetTestUtil.start(MXStackActivity.class, opened);
        assertNotNull("lists the action", HomeTestUtil.onScreen(list, "Approve budget"));

        // the action waits for Ada only: Ben, who has no chat or action, sees neither card
        window = openDashboard(ben, "Secret123!");
        SignInSteps.screenshot(window, "dashboard_empty");
        assertNotNull("greets by first name", HomeTestUtil.onScreen(window, "Ben"));
        // isShown is false when the view or any of its ancestors is not visible, so the cards may
        // be hidden directly or through an enclosing section.
        assertFalse(window.findViewById(ViewIds2.summary_card).isShown());
        assertFalse(window.findViewById(ViewIds2.group_section).isShown());
    }

    @Test
    public void flowsAndTeamCardsShowTheirRows() {
        // bob is the address of an existing account; below it becomes the client who has an
        // account.
        String bob = SignInSteps.account("Crew", "secret12");
        String me = ChatTestUtil.signUp("Fay");
        FlowJobs.newFlowFromTemplate("Onboard Acme");
        FlowJobs.newFlowFromTemplate("Onboard Beta");
        // Fay's clients: one with an account, one invited who has none yet (pending)
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.sendRequest(SdkClient.getInstance(), null);
        // The anonymous ResultCallback classes override nothing, so the results are not read;
        // ChatsetTestUtil.idle() afterwards lets the requests run before the dashboard opens.
        relations.createRelation("Pat Crew", "Pat", "Crew", null, bob, null, null, null, false, new ResultCallback<BinderInfo>() { });
        // A fresh, unique address, so this client matches no account and stays pending.
        String cy = "cy" + System.nanoTime() + "@example.com";
        relations.createRelation("Cy Pend", "Cy", "Pend", null, cy, null, null, null,
                false, new ResultCallback<BinderInfo>() { });
        ChatsetTestUtil.idle();

        MainActivity window = openDashboard(me, "Secret123!");
        assertNotNull(HomeTestUtil.onScreen(window, window.getString(R.string.your_team_title)));
        assertNotNull(HomeTestUtil.onScreen(window, "Pat Crew"));
        assertNotNull("the pending client too", HomeTestUtil.onScreen(window, "Cy Pend"));
        // Each row's subtitle is the client's address, not the name again
        assertNotNull(HomeTestUtil.onScreen(window, bob));
        assertNotNull(HomeTestUtil.onScreen(window, cy));
        SignInSteps.screenshot(window, "dashboard_team");
        // neither client has a chat yet: a tap makes the 1:1 chat (as the new-chat screen does) and opens it
        for (String client : new String[]{"Cy Pend", "Pat Crew"}) {
            HomeTestUtil.tapOnScreen(window, client);
            android.app.Activity chat = ChatTestUtil.showStarted(ChatsetTestUtil.nextStarted());
            // substring(0, 2) gives "Cy" and "Pa", keeping the two screenshot names apart.
            SignInSteps.screenshot(chat, "dashboard_client_chat_" + client.substring(0, 2));
            assertNotNull("the chat with " + client, HomeTestUtil.onScreen(chat, client));
        }
        assertNotNull(HomeTestUtil.onScreen(window, window.getString(R.string.flows_title)));
        assertNotNull(HomeTestUtil.onScreen(window, "Onboard Acme"));
        SignInSteps.screenshot(window, "dashboard_flows");
        HomeTestUtil.tapOnScreen(window, "Onboard Beta");
        // Only checks that the tap started some activity, not which one.
        assertNotNull("the flow opens", ChatsetTestUtil.nextStarted());
    }

    @Test
    public void meetingsCardShowsTodaysMeetingsSideBySide() {
        String me = ChatTestUtil.signUp("Mia");
        // soon is now plus 30 × 60 × 1000 = 1,800,000 ms, thirty minutes ahead; the second meeting
        // starts 60,000 ms, one minute, after it.
        long soon = System.currentTimeMillis() + 30 * 60 * 1000L;
        com.belrazo.mepwl.integration.MeetLinkSteps.scheduledMeeting("Budget sync", soon, false, false);
        com.belrazo.mepwl.integration.MeetLinkSteps.scheduledMeeting("Hiring chat", soon + 60 * 1000L, false, false);

        MainActivity window = openDashboard(me, "Secret123!");
        android.widget.TextView first = HomeTestUtil.onScreen(window, "Budget sync");
        assertNotNull("first meeting on the card", first);
        // the second shows beside it, with no swipe
        android.widget.TextView second = ChatsetTestUtil.findText(window.getWindow().getDecorView(), "Hiring chat");
        android.graphics.Rect shown = new android.graphics.Rect();
        // A visible rect whose width equals the view's full width means the second meeting is
        // wholly on screen across, not clipped at the card's edge.
        assertTrue("both on screen at once", second.getGlobalVisibleRect(shown) && shown.width() == second.getWidth());
        // Equal tops place the two meetings side by side in one row rather than stacked.
        assertEquals(HomeTestUtil.top(first), HomeTestUtil.top(second));
        assertNull("no section title", HomeTestUtil.onScreen(window, window.getString(R.string.home_favorites_title)));
        SignInSteps.screenshot(window, "i69_dashboard_meetings");
        for (String topic : new String[]{"Budget sync", "Hiring chat"}) {
            HomeTestUtil.tapOnScreen(window, topic);
            // Each meeting tap starts an MXStackActivity, which is built from the started intent
            // to show that meeting's details.
            MXStackActivity details = ChatsetTestUtil.start(MXStackActivity.class, ChatsetTestUtil.nextStarted());
            SignInSteps.screenshot(details, "i69_meeting_details_" + topic.substring(0, 6));
            assertNotNull("its details", HomeTestUtil.onScreen(details, topic));
        }
    }
}
