/*
 * Covers creating workspace actions from the new-action screen. One test creates several numbered
 * kinds, each assigned to one user, then checks their due dates and assignees on the server side.
 * After that the requester and the assignee each sign in and find every row showing the assignee's
 * name. Further tests preview actions before sending, check that the Next menu item stays disabled
 * for a blank title, and check that the additional-options and assignees pages survive an activity
 * recreate.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepwl.SignInSteps;
import integration.api.JumioApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each kind the workspace's add-step screen offers, made from the launcher with an assignee and a due
 * date, shows in the workspace for the requester and the assignee; the preview page shows before Send; a missing
 * title is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewActionTest {
    /**
     * Each test starts signed out.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void eachKindWithAssigneeAndDueDateShowsInTheChat() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Deals", bob, cleo);
        ActionFlows.create(chat, 10, null, "Approve budget", bob);
        ActionFlows.create(chat, 20, null, "Read the terms", bob);
        // This action takes two users, while the others each take one.
        ActionFlows.create(chat, 30, null, "Send your ID", bob, cleo); // an uploader and a reviewer
        ActionFlows.create(chat, 40, null, "Pick a meeting time", bob);
        ActionFlows.create(chat, 78, JumioApi.class, "Verify identity", bob);
        ActionFlows.create(chat, 79, null, "Sign the lease", bob);

        String bobId = ActionJobs.member(chat.getBoardId(), bob).getUserId();
        String[] titles = {"Approve budget", "Read the terms", "Send your ID", "Pick a meeting time", "Verify identity", "Sign the lease"};
        for (String title : titles) {
            Transaction t = ActionFlows.transaction(chat, title);
            // A positive expiration date shows that the due date was kept; the first step must
            // belong to the assignee's member id.
            assertTrue(title, t.getExpirationDate() > 0);
            assertEquals(title, bobId, t.getSteps().get(0).getAssigneeId());
        }
        for (String who : new String[]{tina, bob}) { // the requester and the assignee open the app: the workspace shows them
            // The session is cleared before each user signs in, so the second user does not
            // inherit the first one's session.
            SdkClient.getInstance().clearSession();
            Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
            Activity screen = FlowStepJobs.openFromChats(window, "Deals");
            SignInSteps.screenshot(window, "i28-chats-" + who.substring(0, 3));
            for (String title : titles) {
                // Each row must name the assignee by the display name sign-up produced.
                assertTrue(title, ChatTestUtil.texts(ActionFlows.row(screen, title)).toString().contains("Bob Tester"));
            }
            SignInSteps.screenshot(screen, "i28-workspace-" + who.substring(0, 3));
            screen.finish();
            window.finish();
        }
    }

    @Test
    public void actionsArePreviewedBeforeSend() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Offers", bob, cleo);
        // Each entry is a numeric kind as text, a title, the assignee's sign-up result and the
        // display name expected on the preview.
        String[][] actions = {{"10", "Approve the offer", bob, "Bob Tester"}, {"20", "Read the offer terms", cleo, "Cleo Tester"}};
        for (String[] action : actions) { // the preview page shows the action's name and assignee before Send
            org.robolectric.android.controller.ActivityController<NewActionActivity> screen = ActionFlows.preview(
                    ActionFlows.newAction(chat, Integer.parseInt(action[0])), chat, action[1], true, null, action[2]);
            SignInSteps.screenshot(screen.get(), "i44-preview-" + action[0]);
            java.util.List<String> shown = ChatTestUtil.texts(ActionFlows.current(screen.get()).requireView());
            // The title must match an exact text on the page, but the display name only has to
            // appear somewhere within the joined texts.
            assertTrue(shown.toString(), shown.contains(action[1]) && shown.toString().contains(action[3]));
            // Sends the previewed action, so the loop below can look for it in the workspace.
            ActionFlows.send(screen, Integer.parseInt(action[0]));
        }
        for (String who : new String[]{tina, bob}) { // sent: the requester and an assignee see both in the workspace
            SdkClient.getInstance().clearSession();
            Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
            Activity screen = FlowStepJobs.openFromChats(window, "Offers");
            SignInSteps.screenshot(screen, "i44-sent-" + who.substring(0, 3));
            assertTrue(ChatTestUtil.texts(ActionFlows.row(screen, "Approve the offer")).toString().contains("Bob Tester"));
            assertTrue(ChatTestUtil.texts(ActionFlows.row(screen, "Read the offer terms")).toString().contains("Cleo Tester"));
            screen.finish();
            window.finish();
        }
    }

    @Test
    public void missingTitleIsRefused() {
        ChatTestUtil.signUp("Una");
        UserBinder chat = ActionFlows.workspace("Plans");
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, ActionFlows.newAction(chat, 10)).setup().get();
        Fragment first = ActionFlows.current(a);
        MenuItem next = shadowOf(a).getOptionsMenu().findItem(mep.R.id.action_menu_next);
        // Next starts disabled on an empty title.
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("   ");
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("Approve it");
        assertTrue(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("");
        assertFalse(next.isEnabled());
        // The screen is still on its first page, since nothing advanced it.
        assertSame(first, ActionFlows.current(a));
    }

    /** An acknowledgement's additional options, open when the device turns: the screen comes back with them. */
    @Test
    public void additionalOptionsStayOpenWhenTheDeviceTurns() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Terms", bob);
        org.robolectric.android.controller.ActivityController<NewActionActivity> screen =
                Robolectric.buildActivity(NewActionActivity.class, ActionFlows.newAction(chat, 20)).setup();
        // Opens the acknowledgement's additional options; idle lets the page change finish before
        // the recreate.
        ActionFlows.current(screen.get()).requireView().findViewById(mep.R.id.action_additional_options).performClick();
        ActionJobs.idle();
        // Recreating the activity returns a new instance, which must come back with the options
        // page open and its switch shown.
        NewActionActivity turned = screen.recreate().get();
        Fragment options = ActionFlows.current(turned);
        SignInSteps.screenshot(turned, "new-action-options-turned");
        assertTrue(options instanceof app.acknowledgement.AdditionalOptionsFragment);
        assertTrue(options.requireView().findViewById(app.res.ViewIds2.require_attachment_review_switch).isShown());
        // Tears the controller's activity down, then idles so queued work finishes inside this
        // test.
        screen.pause().stop().destroy();
        ActionJobs.idle();
    }

    /** The assignees page, open when the device turns: the screen comes back with it. */
    @Test
    public void assigneesPageStaysOpenWhenTheDeviceTurns() {
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Budget");
        org.robolectric.android.controller.ActivityController<NewActionActivity> screen =
                Robolectric.buildActivity(NewActionActivity.class, ActionFlows.newAction(chat, 10)).setup();
        ((EditText) ActionFlows.current(screen.get()).requireView().findViewById(mep.R.id.action_name)).setText("Approve it");
        // A valid title enables Next, and clicking it moves to the assignees page before the
        // recreate.
        shadowOf(screen.get()).clickMenuItem(mep.R.id.action_menu_next);
        ActionJobs.idle();
        // The page is taken from the recreated activity, not from the first one.
        Fragment page = ActionFlows.current(screen.recreate().get());
        SignInSteps.screenshot(screen.get(), "new-action-assignees-turned");
        assertTrue(page instanceof ActionAssigneesFragment);
        assertTrue(page.requireView().findViewById(binder.R.id.action_assignees_role_list).isShown());
        screen.pause().stop().destroy();
        ActionJobs.idle();
    }
}
