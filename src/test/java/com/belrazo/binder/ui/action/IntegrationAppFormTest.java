package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.Board;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.step.ActionStep;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import core.AppContext;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import model.ActionData;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tina, her CRM app connected, makes integration actions for Bob from the CRM app's
 * template on the new-action screens; Bob opens one from the chat (the app shows connected: its button shows) and taps its
 * button; the integration app asks for a form, which IntegrationAppFormActivity shows; the filled-in page reports success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntegrationAppFormTest {
    @Rule
    public final LocalIntegration integration = new LocalIntegration();

    @Test
    public void assigneeFillsTheIntegrationAppForm() throws Exception {
        Intent form = tapTheActionButton(true, null);

        String url = form.getStringExtra("extra_url");
        assertTrue(url, url.contains("/web/form/?boardId=") && url.contains("&buttonId=Button1&requestType=FILL_FORM"));
        Activity page = Robolectric.buildActivity(IntegrationAppFormActivity.class, form).setup().get();
        WebView web = page.findViewById(app.res.ViewIds2.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(Uri.parse(AppContext.getServerUrl()).getHost(), Uri.parse(url).getHost()); // the server's host, its cookies
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("c_user=" + MyProfileInteractorImpl.getInstance().getOrganization().getUserId())
                && cookies.contains("token=" + MyProfileInteractorImpl.getInstance().getOrganization().getToken()));
        assertFalse(page.isFinishing());
        // the form page, once filled in and sent, tells the app through its bridge
        Object bridge = shadowOf(web).getJavascriptInterface("moxo");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.invoke(bridge, "success");
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutTheAppConnectedNoFormOpens() throws Exception {
        assertNull(tapTheActionButton(false, null));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the error alert
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void theRequestersAccountGoneTellsWhose() throws Exception {
        assertNull(tapTheActionButton(false, "auth-gone"));
    }

    /**
     * Tina connects the CRM app (on its sign-in page, outside the app) and makes two actions for Bob from its template (the
     * one the details use is the first); Bob (having connected the app too, when connect) opens it from the chat row and
     * taps its button. With goneAuth, the template names a connected account that is gone: Bob is told whose app is
     * disconnected and has no button. Returns the form screen started, or null.
     */
    private Intent tapTheActionButton(boolean connect, String goneAuth) throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        String bobToken = SdkClient.getInstance().getUserObjectId();
        ChatTestUtil.signUp("Tina");
        String tinaAuth = goneAuth != null ? goneAuth : authorize(integration, SdkClient.getInstance().getUserObjectId());
        Transaction template = crmTemplate(ChatTestUtil.createChat("CRM apps"), tinaAuth);
        UserBinder chat = ChatTestUtil.createChat("CRM", bob);
        for (String title : new String[]{"Update the contact", "Log the call"}) {
            // no tap makes one: the content library lists a 78 template only for vendor Jumio (ContentLibraryPresenter's type
            // table), so the test starts what a pick of the app's template would (createTransactionTemplateIntent)
            ActionFlows.createFrom(NewActionActivity.Companion.createTransactionTemplateIntent(RuntimeEnvironment.getApplication(),
                    chat.getBoardId(), 78, new WorkflowStep(chat.getBoardId(), ""), template, 0), chat, 78, title, bob);
        }
        if (connect) {
            authorize(integration, bobToken);
        }

        ChatTestUtil.signIn(bob);
        Activity details = ActionFlows.openFromChat(chat, "Update the contact");
        ActionJobs.await(() -> goneAuth == null ? ActionFlows.button(details.getWindow().getDecorView(), "Fill details") != null
                : ChatTestUtil.texts(details.getWindow().getDecorView()).toString().contains("disconnected")); // the app's check answers
        ActionJobs.shot(details, "i28-integration-" + (goneAuth != null ? "gone" : "connected"));
        if (goneAuth != null) {
            List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("Integration disconnected for member: CRM, Tina Tester, CRM, tina@crm"));
            assertNull(ActionFlows.button(details.getWindow().getDecorView(), "Fill details"));
            details.finish();
            return null;
        }
        ActionFlows.button(details.getWindow().getDecorView(), "Fill details").performClick();
        Intent form = null;
        for (int i = 0; i < (connect ? 6000 : 100) && form == null; i++) {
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

    /** Connects the CRM app for the token's user on the app's sign-in page; returns the connection's auth id. */
    static String authorize(LocalIntegration integration, String token) throws Exception {
        HttpURLConnection signIn = (HttpURLConnection) new URL(integration.server().baseUrl()
                + "integration/integration_app/authorize?app_id=crm&access_token=" + token).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        String location = signIn.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5);
    }

    /**
     * The CRM app's template as the integration's web screens save it (setup): its custom data names the app, Tina's
     * connected account and Tina; its step has one button whose input is a form.
     */
    static Transaction crmTemplate(UserBinder library, String authId) throws Exception {
        ActionData data = new ActionData();
        data.type = 78;
        data.title = "CRM update";
        data.subTitle = "";
        data.customData = new JSONObject().put("app_id", "crm").put("app_name", "CRM").put("auth_id", authId)
                .put("creator_user_id", MyProfileInteractorImpl.getInstance().getOrganization().getUserId())
                .put("creator_user_name", "Tina Tester").put("display_id", "tina@crm").toString();
        ActionStep step = new ActionStep();
        step.orderNumber = 1;
        String input = new JSONObject().put("form", new JSONObject().put("name", "contact")).toString();
        step.actions.add(new Transaction.Action("Button1", "branding", "Fill details", input, "Fill details", true, false, false,
                "ACTION_TYPE_INTEGRATION"));
        data.getSteps().add(step);
        TransactionListInteractor templates = new TransactionListInteractor();
        templates.setBinder(new Board(library.getBoardId()));
        Transaction[] made = new Transaction[1];
        templates.createTemplateOrTransaction(data, true, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        ActionJobs.idle();
        assertTrue(made[0] != null);
        return made[0];
    }
}
