package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.Board;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.step.ActionStep;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import model.ActionData;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 10 job 2: the assignee of an integration action taps its button; the integration app (local integration server)
 * asks for a form, which IntegrationAppFormActivity shows; the filled-in page reports success and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class IntegrationAppFormTest {
    @Rule
    public final LocalIntegration integration = new LocalIntegration();

    @Test
    public void assigneeFillsTheIntegrationAppForm() throws Exception {
        Intent form = tapTheActionButton(true);

        String url = form.getStringExtra("extra_url");
        assertTrue(url, url.contains("/web/form/?boardId=") && url.contains("&buttonId=Button1&requestType=FILL_FORM"));
        Activity page = Robolectric.buildActivity(IntegrationAppFormActivity.class, form).setup().get();
        WebView web = page.findViewById(app.res.ViewIds2.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        // the form page, once filled in and sent, tells the app through its bridge
        Object bridge = shadowOf(web).getJavascriptInterface("moxo");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.invoke(bridge, "success");
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutTheAppConnectedNoFormOpens() throws Exception {
        assertNull(tapTheActionButton(false));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the error alert
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Tina gives Bob an integration action of the CRM app in a chat; Bob (having connected the app on its sign-in page,
     * outside the app, when connect) opens it from the chat row and taps its button. Returns the form screen started, or null.
     */
    private Intent tapTheActionButton(boolean connect) throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        String bobToken = SdkClient.getInstance().getAccessToken();
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("CRM", bob);
        integrationAction(chat, bob);
        if (connect) {
            HttpURLConnection signIn = (HttpURLConnection) new URL(integration.server().baseUrl()
                    + "integration/integration_app/authorize?app_id=crm&access_token=" + bobToken).openConnection();
            signIn.setInstanceFollowRedirects(false);
            assertEquals(302, signIn.getResponseCode());
        }

        ChatTestUtil.signIn(bob);
        Activity chatScreen = ChatTestUtil.openChat(chat);
        ActionFlows.row(chatScreen, "Update the contact").findViewById(app.res.ViewIds2.rootView).performClick();
        ActionJobs.idle();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        chatScreen.finish();
        ChatTestUtil.layout(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Fill details").performClick();
        Intent form = null;
        for (int i = 0; i < (connect ? 400 : 100) && form == null; i++) {
            ActionJobs.idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && IntegrationAppFormActivity.class.getName().equals(next.getComponent().getClassName())) {
                form = next;
            }
            Thread.sleep(20);
        }
        details.finish();
        return form;
    }

    /** Tina's integration action (type 78) of the CRM app for Bob, with one button whose input is a form, as the integration's screens save it. */
    private static void integrationAction(UserBinder chat, String assignee) throws Exception {
        ActionData data = new ActionData();
        data.type = 78;
        data.title = "Update the contact";
        data.subTitle = "";
        data.customData = new JSONObject().put("app_id", "crm").toString();
        ActionStep step = new ActionStep();
        step.assignee = ActionJobs.member(chat.getBoardId(), assignee);
        step.orderNumber = 1;
        String input = new JSONObject().put("form", new JSONObject().put("name", "contact")).toString();
        step.actions.add(new Transaction.Action("Button1", "branding", "Fill details", input, "Fill details", true, false, false,
                "ACTION_TYPE_INTEGRATION"));
        data.getSteps().add(step);
        TransactionListInteractor actions = new TransactionListInteractor();
        actions.setBinder(new Board(chat.getBoardId()));
        Transaction[] made = new Transaction[1];
        actions.createTransaction(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        ActionJobs.idle();
        assertTrue(made[0] != null);
    }
}
