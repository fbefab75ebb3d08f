package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 10 job 4 (decline): the org lets assignees decline; the requester allows it on the approval's
 * additional options screen; the assignee declines the approval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DeclineActionTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @After
    public void cleanUp() {
        server().setOrgSetting("is_premium", null);
        server().setOrgSetting("enable_decline", null);
    }

    @Test
    public void assigneeDeclinesAnApprovalThatAllowsIt() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        server().setOrgSetting("is_premium", true); // the plan that offers additional options
        server().setOrgSetting("enable_decline", true);
        UserBinder chat = ActionFlows.workspace("Budget", bob);
        ActionFlows.create(chat, 10, "Approve the budget", a -> {
            ActionFlows.current(a).getView().findViewById(mep.R.id.action_additional_options).performClick();
            ActionJobs.idle();
            ActionFlows.current(a).getView().findViewById(app.res.ViewIds2.allow_decline_option_switch).performClick();
            a.getSupportFragmentManager().popBackStackImmediate();
        }, bob);

        ChatTestUtil.signIn(bob);
        Transaction approval = ActionFlows.chatTransaction(chat);
        assertNull(approval.getSelectedActionId());
        Activity details = ActionFlows.openFromChat(chat, "Approve the budget");
        shown.add(details);
        ChatTestUtil.layout(details);
        android.view.View decline = ActionFlows.button(details.getWindow().getDecorView(), "Decline");
        assertNotNull("no Decline button", decline);
        decline.performClick();
        ActionJobs.idle();

        assertEquals("Button1", approval.getSelectedActionId()); // ApprovalViewModel's decline action
    }

    private static LocalSdkClient server() {
        return (LocalSdkClient) SdkClient.getInstance();
    }
}
