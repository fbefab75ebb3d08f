package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.actionitems.HomeFragment;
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
import com.belrazo.mepwl.SignedOut;
import files.list.PendingInviteSteps;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 job 1: the dashboard's actions card (actions waiting for me) and team card (the people I am related to). */
@RunWith(RobolectricTestRunner.class)
public class DashboardActionsTeamCardsTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    private static MainActivity openDashboard(String account, String password) {
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(account, password);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.layOut(window);
        return window;
    }

    @Test
    public void actionsCardShowsAnActionAssignedToMe() {
        String me = ChatTestUtil.signUp("Ada");
        String ben = ChatTestUtil.signUp("Ben");
        UserBinder chat = ChatTestUtil.createChat("Deals " + System.nanoTime(), me);
        DashboardCardSteps.assignApproval(chat, "Approve budget", me);

        MainActivity window = openDashboard(me, "Secret123!");
        assertTrue("actions card shown", window.findViewById(ViewIds2.summary_card).isShown());
        assertEquals(window.getResources().getQuantityString(R.plurals.summary_count, 1, 1),
                ((TextView) window.findViewById(ViewIds2.summary_count)).getText().toString());

        window.findViewById(ViewIds2.summary_card).performClick();
        ChatsetTestUtil.idle();
        Intent opened = ChatsetTestUtil.nextStarted();
        assertEquals(HomeFragment.class.getName(), opened.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        MXStackActivity list = ChatsetTestUtil.start(MXStackActivity.class, opened);
        assertNotNull("lists the action", HomeTestUtil.shown(list, "Approve budget"));

        // the action waits for Ada only: Ben, who sent it, has no actions card
        window = openDashboard(ben, "Secret123!");
        assertFalse("no actions card for the sender", window.findViewById(ViewIds2.summary_card).isShown());
    }

    @Test
    public void teamCardListsMyClient() {
        String me = SignInSteps.account("Teamer", "secret12");
        MainActivity window = SignInSteps.signInToMainWindow(me, "secret12");
        String client = "Dee Client" + System.nanoTime();
        PendingInviteSteps.inviteClient(window, client, "dee." + System.nanoTime() + "@example.com");

        window = openDashboard(me, "secret12");
        assertTrue("team card shown", window.findViewById(ViewIds2.team_section).isShown());
        assertNotNull("lists the client", ChatsetTestUtil.findText(window.findViewById(ViewIds2.team_list), client));
    }
}
