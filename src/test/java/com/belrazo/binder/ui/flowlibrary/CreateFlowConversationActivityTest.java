/*
 * Creates flow conversations through the app's screens and checks the results on the server and in
 * the chat list. One test goes from the template library through preview and role assignment, one
 * picks a different person for the role each time, and one starts blank. Each screen is built by
 * hand from the intent the previous one started, and FlowJobs.idle lets queued work finish between
 * steps. createWithName fills in the details page and returns the board id from the activity's
 * view model. stepNames loads that board and lists its steps in order, and assertListed opens a
 * fresh main window and looks for the name on tab 1.
 */
package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import contact.ContactInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import res.ViewIds;

/** A flow conversation made from a template, and from blank, and its roles. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateFlowConversationActivityTest {

    /**
     * The SignedOut rule wraps every test in this class.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void flowFromTemplateIsListedWithItsSteps() {
        String me = SignInSteps.account("Flo", "Secret123!");
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // new flow conversation -> the library -> the template -> Use
        MepClientInternal.createFlowConversation(window, null);
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        RecyclerView templates = library.findViewById(ViewIds.rv_templates);
        // The list must be laid out before getChildAt(0) can return a row.
        FlowJobs.layOut(templates);
        templates.getChildAt(0).performClick();
        UseFlowTemplateActivity preview = Robolectric.buildActivity(UseFlowTemplateActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        Toolbar previewBar = preview.findViewById(ViewIds2.toolbar);
        // Menu item 1001 is the preview's Use action, and createWithName clicks the same id as
        // Create on the details page. The action is clicked through its action view, not through
        // the menu item itself.
        previewBar.getMenu().findItem(1001).getActionView().performClick();
        CreateFlowConversationActivity create = Robolectric.buildActivity(CreateFlowConversationActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        FlowJobs.idle();

        // the roles page: the template's role, unassigned; Next waits for it
        RecyclerView roles = create.findViewById(ViewIds2.recycler_view);
        FlowJobs.layOut(roles);
        // The shown text is also the failure message. The role row is expected to begin with
        // "Client|", which is the template's role with no person assigned yet.
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).startsWith("Client|"));
        Button next = create.findViewById(ViewIds2.btn_action);
        // Next stays disabled while any role is unassigned.
        assertFalse(next.isEnabled());
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(ViewIds2.cl_select));
        // The picker is not run. Its intent is copied and answered directly through receiveResult
        // below.
        Intent picker = shadowOf(create).getNextStartedActivity();
        // the picker (which offers myself) answers with the contact chosen: me
        Intent picked = new Intent(picker).putExtra("arg_contact_info",
                ContactInfo.fromUserObject(MyProfileInteractorImpl.getInstance().getOrganization()));
        // RESULT_OK with the "arg_contact_info" extra is what the create screen reads as the
        // chosen contact.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, picked);
        FlowJobs.idle();
        // The list is laid out again so the rows show the data rebound after the result.
        FlowJobs.layOut(roles);
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).contains("Flo"));
        roles.requestLayout(); // laid out again at the screen's width
        SignInSteps.screenshot(create, "i49_flow_role_picked");
        // With the role filled, Next is now enabled.
        assertTrue(next.isEnabled());
        next.performClick();
        FlowJobs.idle();

        // Adding nanoTime makes the name unique, so the list check cannot match a conversation
        // left by an earlier run.
        String name = "Smith onboarding " + System.nanoTime();
        String boardId = createWithName(create, name);
        // The names are compared in the order getSortedSteps gives, so the template's step order
        // is checked as well.
        assertEquals(java.util.Arrays.asList("Collect documents", "Review documents", "Kick-off call"), stepNames(boardId));
        assertListed(name);
    }

    /** The person picked for a flow's role is invited to it and sees it in their chats. */
    @Test
    public void rolePickedPersonSeesTheFlow() {
        String ned = SignInSteps.account("Ned", "Secret123!");
        String nora = SignInSteps.account("Nora", "Secret123!");
        MainActivity window = SignInSteps.signInToMainWindow(SignInSteps.account("Flo", "Secret123!"), "Secret123!");
        // Each row holds the account id, a label used only in the screenshot name (with spaces
        // turned into underscores), and a unique conversation name.
        String[][] flows = {{ned, "Pat Ned", "Ned onboarding " + System.nanoTime()}, {nora, "Pat Nora", "Nora onboarding " + System.nanoTime()}};
        for (String[] flow : flows) {
            UserBinder made = FlowJobs.createFromLibrary(window, 0, flow[2], flow[0], flow[1]);
            // Two members are expected: the creator and the person picked for the role.
            assertEquals(2, made.getBoard().getMembers().size());
        }
        for (String[] flow : flows) {
            // The session is cleared before each sign-in, so each picked person sees the list as
            // themselves.
            app.client.SdkClient.getInstance().clearSession();
            MainActivity theirs = SignInSteps.signInToMainWindow(flow[0], "Secret123!");
            ((BottomNavigationView) theirs.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
            FlowJobs.idle();
            SignInSteps.screenshot(theirs, "i53_flow_seen_by_" + flow[1].replace(' ', '_'));
            assertNotNull("listed: " + flow[2], HomeTestUtil.onScreen(theirs, flow[2]));
        }
    }

    @Test
    public void blankFlowIsListed() {
        String me = SignInSteps.account("Bea", "Secret123!");
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        CreateFlowConversationActivity create = Robolectric.buildActivity(CreateFlowConversationActivity.class,
                CreateFlowConversationActivity.Companion.createIntent(window, null, null)).setup().get();
        FlowJobs.idle();
        // no template: no roles to assign
        Button next = create.findViewById(ViewIds2.btn_action);
        // With no roles, Next is enabled straight away.
        assertTrue(next.isEnabled());
        next.performClick();
        FlowJobs.idle();
        String name = "Blank flow " + System.nanoTime();
        String boardId = createWithName(create, name);
        // A blank flow has no workflow steps.
        assertTrue(stepNames(boardId).isEmpty());
        assertListed(name);
    }

    /** On the details page: the name, then Create; gives the new conversation's board id (the chat it opens). */
    private static String createWithName(CreateFlowConversationActivity create, String name) {
        // The details page is expected to be AddDetailsFragment in the fragment container. Its
        // root is a LinearLayout whose first child is the topic field.
        Fragment details = create.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
        assertTrue(String.valueOf(details), details instanceof AddDetailsFragment);
        EditText topic = (EditText) ((LinearLayout) details.requireView()).getChildAt(0);
        topic.setText(name);
        Toolbar bar = create.findViewById(ViewIds2.toolbar);
        bar.getMenu().findItem(1001).getActionView().performClick();
        FlowJobs.idle();
        // Create ends the activity, so isFinishing is checked before the view model is read.
        assertTrue(create.isFinishing());
        // A ViewModelProvider on the same activity returns that activity's existing
        // CreateFlowViewModel, so its title LiveData holds the board id that the create step set.
        flow.ui.CreateFlowViewModel vm = new androidx.lifecycle.ViewModelProvider(create)
                .get(flow.ui.CreateFlowViewModel.class);
        String boardId = vm.getTitleLiveData().getValue();
        assertNotNull(boardId);
        return boardId;
    }

    private static List<String> stepNames(String boardId) {
        // A one-element array lets the anonymous callback store its result in a local.
        final UserBinder[] found = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(boardId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                found[0] = binder;
            }
        });
        // The query's callback runs only after idling. Only onSuccess is overridden, so if the
        // query fails, found[0] stays null and the next assertion fails.
        FlowJobs.idle();
        assertNotNull(found[0]);
        assertTrue(found[0].isBoardType100());
        List<String> names = new ArrayList<>();
        for (WorkflowStep step : found[0].getWorkflow().getSortedSteps()) {
            names.add(step.getName());
        }
        return names;
    }

    /** The chat list of the main window shows the conversation. */
    private static void assertListed(String name) {
        // A new MainActivity loads the chat list again, so the check does not depend on the
        // earlier window's state.
        MainActivity window = Robolectric.buildActivity(MainActivity.class, new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        FlowJobs.idle();
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        // Tab 1 is the chats list.
        tabs.setSelectedItemId(1);
        FlowJobs.idle();
        assertNotNull("listed: " + name, HomeTestUtil.shown(window, name));
    }
}
