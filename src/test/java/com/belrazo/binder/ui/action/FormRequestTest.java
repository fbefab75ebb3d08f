/*
 * Makes two form requests from library templates, then checks them three ways: the stored
 * transactions, each user's workspace list after a real sign-in, and Bob's form-filling page. A
 * signed-out state is set before the test, and each user's sign-in clears the session again. The
 * sign-in loop ends with Bob signed in, and the last loop relies on this for the page's URL and
 * cookies. Each request is found again by its template name, which is also the title it was
 * created with.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import app.account.AccountProvider;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepwl.SignInSteps;
import core.AppContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Form requests made from the org's content library (on for an internal member): the workspace's Edit,
 * Form, a form template, its preview's Next, then the new-action screens; each shows in the workspace for the requester and the
 * assignee.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormRequestTest {
    @Before
    public void signOut() {
        // Clears any session a former test left, so the sign-ups start with no one signed in.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void formRequestsFromTheLibrarysTemplatesShowForBoth() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        com.belrazo.mepsdk.ChatsetTestUtil.makeInternal(); // the org's admin makes Tina an internal member
        UserBinder flow = ActionFlows.workspace("Intake", bob);
        String[] templates = {"Client intake form", "Tax questionnaire"};
        for (String template : templates) {
            // Each template is picked from the library and created as a request titled with its
            // name and assigned to Bob.
            ActionFlows.createFrom(ActionFlows.fromLibrary(flow, 20, template), flow, 50, template, bob);
        }

        // Bob's user id within this workspace, to compare with the first step's assignee of each
        // request.
        String bobId = ActionJobs.member(flow.getBoardId(), bob).getUserId();
        for (String template : templates) {
            Transaction form = ActionFlows.transaction(flow, template);
            assertEquals(50, form.getType());
            // Each request must have a due date set, so its expiration is positive.
            assertTrue(form.getExpirationDate() > 0);
            assertEquals(bobId, form.getSteps().get(0).getAssigneeId());
        }
        for (String who : new String[]{tina, bob}) { // the requester and the assignee open the app: the workspace lists both
            // Clears the session first so that signInToMainWindow starts signed out; Bob, the last
            // in the array, stays signed in for the checks below.
            SdkClient.getInstance().clearSession();
            Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
            Activity screen = ActionFlows.pastWelcome(FlowStepJobs.openFromChats(window, "Intake"));
            for (String template : templates) {
                // Each row must show Bob Tester, the assignee, for both users.
                assertTrue(template, ChatTestUtil.texts(ActionFlows.row(screen, template)).toString().contains("Bob Tester"));
            }
            ActionJobs.shot(screen, "i28-form-" + who.substring(0, 3));
            screen.finish();
            window.finish();
        }
        String host = Uri.parse(AppContext.getServerUrl()).getHost(); // the server the app talks to
        for (int i = 0; i < templates.length; i++) { // Bob, the assignee, fills each form: on the server's host
            Activity details = ActionFlows.openFromChat(flow, templates[i]); // Bob's, from his row
            // The first shot has no suffix and later ones get "-1" and so on, so each name is
            // different.
            ActionJobs.shot(details, "i28-form-details-bob" + (i == 0 ? "" : "-" + i));
            assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).toString(),
                    ChatTestUtil.texts(details.getWindow().getDecorView()).contains(templates[i]));
            FlowJobs.tap(ActionFlows.button(details.getWindow().getDecorView(), "Fill form"));
            ActionJobs.idle();
            Activity page = FlowStepJobs.showStarted(ChatTestUtil.nextStarted()); // FormActivity, its page filling the form
            // The last URL loaded into the form page's WebView, parsed for its host and query
            // parameters.
            Uri loaded = Uri.parse(shadowOf((WebView) page.findViewById(app.res.ViewIds2.webView)).getLastLoadedUrl());
            assertEquals(loaded.toString(), host, loaded.getHost());
            assertEquals("FILL_FORM", loaded.getQueryParameter("requestType"));
            // The transactionSeq parameter must match the request's own sequence, tying the page
            // to the request that was tapped.
            assertEquals(ActionFlows.transaction(flow, templates[i]).getSequence(), Long.parseLong(loaded.getQueryParameter("transactionSeq")));
            // Cookies for the form path on the server's host must carry the org's user id and
            // access token, so the web form is reached as Bob.
            String cookies = CookieManager.getInstance().getCookie("https://" + host + "/web/form/");
            assertTrue(cookies, cookies.contains("c_user=" + MyProfileInteractorImpl.getInstance().getOrganization().getUserId())
                    && cookies.contains("token=" + MyProfileInteractorImpl.getInstance().getOrganization().getAccessToken()));
            assertNull(CookieManager.getInstance().getCookie("https://" + AccountProvider.getInstance().getUserId() + "/")); // none named after him
            // Both activities are closed so that the next template opens fresh screens.
            page.finish();
            details.finish();
        }
    }
}
