/*
 * Drives a decline of an approval from start to end: two org settings are switched on through the
 * local SDK client, the requester makes the approval and turns on its allow-decline switch, then
 * Bob, the assignee, declines it with a reason typed on a separate screen. Robolectric only
 * records activities started for a result, so the test builds the reason screen itself and hands
 * its result back to the details page. It then checks the transaction's selected action and stored
 * reason, and checks that both users' pages show it declined.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Decline: the org lets assignees decline; the requester allows it on the approval's
 * additional options screen; the assignee declines the approval with a reason (the reason screen); both pages show it declined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeclineActionTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    /**
     * Runs after each test, even a failing one, so the two settings set on the client from
     * SdkClient.getInstance() do not carry into later tests.
     */
    @After
    public void cleanUp() {
        server().setOrgSetting("is_premium", null);
        server().setOrgSetting("enable_decline", null);
    }

    @Test
    public void assigneeDeclinesAnApprovalThatAllowsItWithAReason() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        server().setOrgSetting("is_premium", true); // the plan that offers additional options
        // Both settings are on before the workspace and the action are made, so the creation
        // screens below run with them.
        server().setOrgSetting("enable_decline", true);
        UserBinder chat = ActionFlows.workspace("Budget", bob);
        // The callback runs on the creation screen: it opens additional options, flips the
        // allow-decline switch, then goes back so the creation flow can go on.
        ActionFlows.create(chat, 10, "Approve the budget", a -> {
            ActionFlows.current(a).getView().findViewById(mep.R.id.action_additional_options).performClick();
            // Lets the options screen attach before its switch is looked up through
            // ActionFlows.current(a).
            ActionJobs.idle();
            ActionFlows.current(a).getView().findViewById(app.res.ViewIds2.allow_decline_option_switch).performClick();
            ActionJobs.shot(a, "i44-allow-decline");
            a.getOnBackPressedDispatcher().onBackPressed();
            ActionJobs.idle();
        }, bob);

        ChatTestUtil.signIn(bob);
        Transaction approval = ActionFlows.chatTransaction(chat);
        // A baseline: with no selected action before the decline, the later "Button1" check shows
        // that the decline set it.
        assertNull(approval.getSelectedActionId());
        Activity details = ActionFlows.openFromChat(chat, "Approve the budget");
        shown.add(details);
        View decline = ActionFlows.button(details.getWindow().getDecorView(), "Decline");
        // Fails with a readable message rather than a NullPointerException from the performClick
        // below.
        assertNotNull("no Decline button", decline);
        decline.performClick();
        ActionJobs.idle();

        // the reason screen: the reason typed, Done; its answer comes back to the page
        ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
        // The reason screen is built by hand from the recorded intent and brought through setup
        // before its input is used.
        Activity reason = Robolectric.buildActivity(MXStackActivity.class, asked.intent).setup().get();
        shown.add(reason);
        ActionJobs.idle();
        ((EditText) reason.findViewById(app.res.ViewIds2.reason_input)).setText("Over the quarter's limit");
        ActionJobs.shot(reason, "i44-decline-reason");
        // Done is an action view in the toolbar menu, so the click goes to that view and not
        // through a menu item; isShown checks that it is visible.
        View done = ((androidx.appcompat.widget.Toolbar) reason.findViewById(app.res.ViewIds2.toolbar)).getMenu()
                .findItem(app.res.ViewIds2.action_done).getActionView();
        assertTrue("Done shown", done.isShown());
        done.performClick();
        ActionJobs.idle();
        // Finishing after Done shows that the reason screen has set its result.
        assertTrue(reason.isFinishing());
        // Delivers the reason screen's result code and data to the details page as
        // onActivityResult would; the original request intent matches the result to its request.
        shadowOf(details).receiveResult(asked.intent, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        ActionJobs.idle();

        assertEquals("Button1", approval.getSelectedActionId()); // ApprovalViewModel's decline action
        assertEquals("Over the quarter's limit", approval.getFirstStep().getString("custom_action")); // the reason, with the decline
        ActionJobs.shot(details, "i44-declined-assignee");
        showsDeclined(details);
        // The same declined state must also show in Tina's own session as the requester.
        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(chat, "Approve the budget");
        shown.add(tinas);
        ActionJobs.shot(tinas, "i44-declined-requester");
        showsDeclined(tinas);
    }

    private static void showsDeclined(Activity page) {
        List<String> texts = ChatTestUtil.texts(page.getWindow().getDecorView());
        // The whole text list is the failure message, so a failure shows what the page did show.
        assertTrue(texts.toString(), texts.contains("Declined"));
        assertFalse(texts.toString(), texts.contains("Approved"));
    }

    private static LocalSdkClient server() {
        // The cast needs the local client to be the installed instance; only that type offers
        // setOrgSetting.
        return (LocalSdkClient) SdkClient.getInstance();
    }
}
