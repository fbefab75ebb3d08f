/*
 * Tests for the lists of work waiting on a user, reached from the dashboard cards after signing in
 * through the app. The first adds two transaction boards for Bob on the server, opens My
 * approvals, checks both rows, opens one in a pager and swipes to the other, then approves one
 * from the list's edit mode and waits for the list to shrink. The second creates two actions in a
 * workspace and checks that each row of My actions opens the workspace and then the action's page
 * without an error dialog. Every screen is built from the intent the previous one started, by
 * show(), which hands it to the shown rule.
 */
package com.belrazo.mepsdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import java.util.Arrays;
import java.util.List;
import com.belrazo.binder.ui.action.LocalIntegration;
import com.belrazo.binder.ui.action.ShownActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The approvals waiting on me (transaction boards a back-office system posts) are
 * listed (TransactionListActivity, opened by a tap on the dashboard's approvals card after signing in); one opens in the pager, its page shows it, and a
 * swipe shows the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MyTransactionsTest {
    /**
     * Each screen built here is added to this rule.
     */
    @Rule
    public final ShownActivities shown = new ShownActivities();
    /**
     * Supplies the server whose base URL is the answer address given to each transaction board.
     */
    @Rule
    public final LocalIntegration backOffice = new LocalIntegration();

    @Test
    public void myApprovalsAreListedAndSwipedThrough() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        // The cast requires the SdkClient instance to be a LocalSdkClient, whose
        // addTransactionBoard is used below.
        LocalSdkClient server = (LocalSdkClient) SdkClient.getInstance();
        String answers = backOffice.server().baseUrl() + "back-office/actions";
        // Both boards hold one step with the id BE1; the labels differ, and the list shows them.
        server.addTransactionBoard(bob, "Travel expense", "[{\"id\":\"BE1\",\"label\":\"Flight to Oslo\"}]", answers);
        server.addTransactionBoard(bob, "Hotel expense", "[{\"id\":\"BE1\",\"label\":\"Hotel in Oslo\"}]", answers);
        server.clearSession();

        // from the launcher: the dashboard's approvals card opens My approvals
        Activity window = SignInSteps.signInToMainWindow(bob, "Secret123!");
        SignInSteps.screenshot(window, "i28-dashboard-approvals");
        View card = window.findViewById(ViewIds2.transaction_container);
        // The card must be visible and show 2, one for each board added above.
        assertTrue("the approvals card shows", card.isShown() && ChatTestUtil.texts(card).contains("2"));
        HomeTestUtil.tapAround(card);
        Activity list = show(ChatTestUtil.nextStarted());
        SignInSteps.screenshot(list, "i28-my-approvals");
        List<String> texts = ChatTestUtil.texts(list.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Flight to Oslo") && texts.contains("Hotel in Oslo"));
        RecyclerView items = list.findViewById(ViewIds2.itemList);
        assertEquals(2, items.getAdapter().getItemCount());
        // Which board is first is not fixed, so the titles are compared below without order.
        items.getChildAt(0).performClick();
        ChatTestUtil.idle();

        Activity pager = show(ChatTestUtil.nextStarted());
        Toolbar toolbar = pager.findViewById(ViewIds2.toolbar);
        String first = String.valueOf(toolbar.getTitle());
        SignInSteps.screenshot(pager, "i28-approval-page");
        List<String> page = ChatTestUtil.texts(pager.findViewById(ViewIds2.view_pager));
        // The page must show the title of the open approval and the name on its step.
        assertTrue(page.toString(), page.contains(first) && page.contains("Bob Tester")); // the page shows its approval and its step
        ViewPager pages = pager.findViewById(ViewIds2.view_pager);
        // With two pages, 1 - current moves from 0 to 1 or from 1 to 0, so it always changes page.
        pages.setCurrentItem(1 - pages.getCurrentItem()); // a swipe to the other one
        ChatTestUtil.idle();
        String second = String.valueOf(toolbar.getTitle());
        assertNotEquals(first, second);
        // Sorting makes the check hold whichever board opened first: together the two titles must
        // be exactly the two boards.
        assertEquals(Arrays.asList("Hotel expense", "Travel expense"), Arrays.asList(first, second).stream().sorted().toList());
        pager.finish();

        // back on the list: Edit, tick one, Approve; the approved one leaves the list
        shadowOf(list).clickMenuItem(ViewIds2.menuEdit);
        SignInSteps.idle();
        items.getChildAt(0).performClick();
        SignInSteps.screenshot(list, "i28-my-approvals-selected");
        list.findViewById(ViewIds2.confirmButton).performClick();
        // Polls up to 6000 times with 20 ms sleeps (about 2 minutes) until one item is left; the
        // assertion after it fails if that never happens.
        for (int i = 0; i < 6000 && items.getAdapter().getItemCount() != 1; i++) {
            SignInSteps.idle();
            Thread.sleep(20);
        }
        SignInSteps.screenshot(list, "i28-my-approvals-approved");
        assertEquals(1, items.getAdapter().getItemCount());
    }

    /**
     * Two actions of a workspace wait for Bob; from the launcher, the dashboard's actions card opens My actions;
     * each row opens the workspace and the action's page (no "Object not found").
     */
    @Test
    public void myActionsRowsOpenTheirActions() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        app.model2.UserBinder flow = com.belrazo.binder.ui.action.ActionFlows.workspace("Errands", bob);
        com.belrazo.binder.ui.action.ActionFlows.create(flow, 10, null, "Approve the trip", bob);
        com.belrazo.binder.ui.action.ActionFlows.create(flow, 20, null, "Read the travel policy", bob);
        SdkClient.getInstance().clearSession();

        Activity window = SignInSteps.signInToMainWindow(bob, "Secret123!");
        // The main window is not built by show(), so it is handed to the rule here.
        shown.add(window);
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.summary_card));
        Activity mine = show(ChatTestUtil.nextStarted());
        SignInSteps.screenshot(mine, "i44-my-actions");
        // Each row dated the day it became Bob's (today), its checkmark shown
        String today = app.util2.DateFormatter.formatDate(System.currentTimeMillis()) + " checked";
        assertEquals(today, HomeTestUtil.myActionTime(mine, "Approve the trip"));
        for (String title : new String[]{"Approve the trip", "Read the travel policy"}) {
            HomeTestUtil.tapRow(mine, title);
            // A row starts two screens in turn, the workspace and then the action's page, each
            // built here from its intent.
            Activity workspace = show(ChatTestUtil.nextStarted()); // the action's workspace, then its page
            // Moves the main looper on by one second, so delayed work such as an error dialog has
            // run before the check.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // Passes if no dialog was shown or the latest one is no longer showing.
            assertTrue("no \"Object not found\"", org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                    || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            Activity page = show(ChatTestUtil.nextStarted());
            SignInSteps.screenshot(page, "i44-my-action-" + title.substring(0, 4));
            List<String> texts = ChatTestUtil.texts(page.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(title) && texts.contains("Bob Tester"));
            // Both screens are finished before the next row, so each row starts from the list.
            page.finish();
            workspace.finish();
        }
    }

    @SuppressWarnings("unchecked")
    private Activity show(Intent intent) throws ClassNotFoundException {
        // The target class comes from the intent's component name; the cast is unchecked because
        // forName returns a raw class.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before it is idled and
        // returned.
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shown.add(a);
        SignInSteps.idle();
        return a;
    }
}
