/*
 * Drives flows made from the org's template library as users reach them from the main window: each
 * kind the add-step screen offers creates a step, steps are edited and deleted from the steps
 * pane, a branch step's details open, another member's approval of the last step completes a flow
 * and a new milestone reopens it, the meet tab starts and schedules meetings, and milestones are
 * ordered and deleted. Each test signs in, creates its flows with nanoTime-based names and opens
 * them from Chats; pick opens a fresh add-step screen for every step it adds. Tests that turn on
 * the flow template library setting turn it off again at their end.
 */
package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepsdk.chat.AddNewStepActivity;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import integration.api.JumioApi;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A flow made from an org template and opened from Chats; its steps pane: a step of each kind the add-step screen
 * offers (the Edit menu), one edited, one deleted; a conditional branch's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkspaceStepsTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void eachOfferedKindIsAddedOneEditedOneDeleted() {
        // Bob's account is made before the flow so he can be invited as an assignee; Rita, signed
        // in next, owns the flow.
        String bob = SignInSteps.account("Bob", "Secret123!");
        String me = SignInSteps.account("Rita", "Secret123!");
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        String name = "Rita onboarding " + System.nanoTime();
        // Library template 0 is the one whose steps are Collect documents, Review documents and
        // Kick-off call, as the step list asserted below shows.
        UserBinder flow = FlowJobs.createFromLibrary(window, 0, name);
        WorkspaceJobs.invite(flow, bob); // an assignee besides the flow's owner
        Activity project = FlowStepJobs.openFromChats(window, name);

        // Edit -> the add-step screen offers what BinderActionUtil.openStepByType opens (no form or e-sign without the content library)
        LinearLayout types = addStep(project);
        assertEquals("Approval|Acknowledgement|File request|Meeting request|To do|New todo|Jumio identity verification|Docu sign|Milestone|",
                FlowJobs.shown(types));
        SignInSteps.screenshot((Activity) types.getContext(), "w2_add_step_types");
        // Rows 0 to 3 are each completed by ActionFlows.createFrom with the intent the row starts;
        // the File request call passes Bob a second time.
        ActionFlows.createFrom(pick(project, 0), flow, 10, "Approve budget", bob);
        ActionFlows.createFrom(pick(project, 1), flow, 20, "Read the terms", bob);
        ActionFlows.createFrom(pick(project, 2), flow, 30, "Send your ID", bob, bob);
        ActionFlows.createFrom(pick(project, 3), flow, 40, "Pick a meeting time", bob);
        // The To do row (4) goes through the to-do screens built here and filled by fillAndSend
        // rather than through createFrom.
        NewActionActivity todo = Robolectric.buildActivity(NewActionActivity.class, pick(project, 4)).setup().get();
        FlowJobs.idle();
        FlowStepJobs.fillAndSend(todo, "Sign contract", flow, bob);
        ActionFlows.createFrom(pick(project, 5), flow, 79, "Sign the lease", bob);
        ActionFlows.createFrom(pick(project, 6), flow, 78, "Verify identity", bob);
        // Docu sign (row 7) is only checked to start the DocuSign activity; no step is made from
        // it, so none joins the list below.
        Intent docuSign = pick(project, 7);
        assertEquals(com.talmelor.service.docusign.DSActivity.class.getName(), docuSign.getComponent().getClassName());
        // The Milestone row (8) starts a stack activity whose first fragment is the title editor;
        // its Save is the toolbar item's action view.
        MXStackActivity milestone = Robolectric.buildActivity(MXStackActivity.class, pick(project, 8)).setup().get();
        FlowJobs.idle();
        Fragment page = milestone.getSupportFragmentManager().getFragments().get(0);
        ((EditText) page.requireView().findViewById(ViewIds2.et_title)).setText("Kickoff");
        ((Toolbar) page.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.action_save).getActionView().performClick();
        FlowJobs.idle();
        // The milestone Kickoff is absent because stepNames lists only the filtered steps, not
        // milestones; the template's three steps come first, then the new ones in the order added.
        assertEquals(Arrays.asList("Collect documents", "Review documents", "Kick-off call", "Approve budget", "Read the terms",
                "Send your ID", "Pick a meeting time", "Sign contract", "Sign the lease", "Verify identity"), FlowStepJobs.stepNames(flow));

        // a tap on the to-do's row opens it for edit: renamed
        RecyclerView list = (RecyclerView) ((androidx.fragment.app.FragmentActivity) project).getSupportFragmentManager()
                .findFragmentById(ViewIds2.ws_container).requireView();
        // row scrolls back to the top and swipes until the to-do's row is fully on screen, and the
        // tap then opens the step for edit in NewActionActivity.
        FlowStepJobs.row(list, "Sign contract").performClick();
        NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, shadowOf(project).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        // The same to-do screens rename the step; Bob is picked as assignee again.
        FlowStepJobs.fillAndSend(edit, "Sign the contract", flow, bob);

        // a long press on the kick-off call's row, then confirm: deleted
        FlowStepJobs.row(list, "Kick-off call").performLongClick();
        // The long press raises a confirmation dialog whose positive button deletes the step.
        FlowJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FlowJobs.idle();
        // With Kick-off call gone, index 6 of the order-sorted steps is the edited to-do: Collect,
        // Review, Approve, Read, Send and Pick come before it, so its own title must now be the
        // new name.
        assertEquals("Sign the contract", FlowStepJobs.steps(flow).get(6).getBaseObjectTitle());
        // Finding the milestone's row scrolls the pane to its end, so the screenshot and texts
        // below include the last rows.
        FlowStepJobs.row(list, "Kickoff");
        String shown = showPane(project, list, "w2_steps_pane");
        // Each step's name is followed by its assignee's shown name, Kickoff follows Verify
        // identity, and the deleted call appears nowhere in the pane.
        assertTrue(shown, shown.contains("Sign the contract|Pat Bob|Sign the lease|Pat Bob|Verify identity|Pat Bob|Kickoff|") && !shown.contains("Kick-off call"));
    }

    @Test
    public void branchStepOfTheTemplateShowsItsDetails() {
        // Template 1 is the one whose steps are Site visit and then the branch Permit needed?, as
        // asserted below.
        String me = SignInSteps.account("Dora", "Secret123!");
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        String name = "Dora kitchen " + System.nanoTime();
        FlowJobs.createFromLibrary(window, 1, name);
        Activity project = FlowStepJobs.openFromChats(window, name);
        RecyclerView list = (RecyclerView) ((androidx.fragment.app.FragmentActivity) project).getSupportFragmentManager()
                .findFragmentById(ViewIds2.ws_container).requireView();
        // the template's conditional branch (type 4) is a step of the flow, listed in its pane
        assertEquals("Site visit|Permit needed?|", showPane(project, list, "w2_branch_pane").replace("||", "|"));
        // Tapping the branch's row starts its details screen, which showStarted builds from the
        // intent the project started.
        FlowStepJobs.row(list, "Permit needed?").performClick();
        Activity details = FlowStepJobs.showStarted(shadowOf(project).getNextStartedActivity());
        // The details are read as every text on the screen joined by '|', so the branch's name and
        // description must be adjacent.
        String shown = FlowJobs.shown(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Permit needed?|Go on to the permit steps when the site needs one"));
        SignInSteps.screenshot(details, "w2_branch_details");
    }

    @Test
    public void lastStepDoneCompletesTheFlowAndANewStepReopensIt() {
        String bob = SignInSteps.account("Bob", "Secret123!");
        String me = SignInSteps.account("Rita", "Secret123!");
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        String name = "Rita kitchen " + System.nanoTime();
        // After template 1's two steps, the approval added next becomes the flow's last step.
        UserBinder flow = FlowJobs.createFromLibrary(window, 1, name);
        WorkspaceJobs.invite(flow, bob);
        Activity project = FlowStepJobs.openFromChats(window, name);
        ActionFlows.createFrom(pick(project, 0), flow, 10, "Approve budget", bob); // the flow's last step
        // Rita's screens are finished before the session moves to Bob.
        project.finish();
        window.finish();

        // Bob opens the flow from his Chats and approves the step from its pane
        app.client.SdkClient.getInstance().clearSession();
        Activity bobs = SignInSteps.signInToMainWindow(bob, "Secret123!");
        Activity bobsProject = FlowStepJobs.openFromChats(bobs, name);
        FlowStepJobs.row(pane(bobsProject), "Approve budget").performClick();
        // The row's tap starts one screen, which in turn starts the approval's details; each is
        // built from the intent the one before it started.
        Activity opener = FlowStepJobs.showStarted(shadowOf(bobsProject).getNextStartedActivity()); // TransactionDetailActivity
        Activity details = FlowStepJobs.showStarted(shadowOf(opener).getNextStartedActivity());
        SignInSteps.screenshot(details, "w2_bob_step");
        // Bob's approval settles the flow's last open step, which is what marks the flow
        // completed.
        HomeTestUtil.tapOnScreen(details, "Approve");
        bobsProject.finish();
        bobs.finish();
        // the org's admin (outside the app) turns on the flow template library, which lists chats by status
        com.belrazo.mepsdk.ChatsetTestUtil.orgSettings("{\"enable_flow_template_library\":true}");

        // Rita's Chats by status: the flow is completed; a step added reopens it
        app.client.SdkClient.getInstance().clearSession();
        // Rita signs in again so her Chats load with the org setting now on.
        window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // The by-status listing must show the flow under Completed.
        showsInSection(window, "Completed", name, "w2_flow_completed");
        project = FlowStepJobs.openFromChats(window, name);
        // Adding a milestone (row 8) to the completed flow is what moves it back to In progress.
        MXStackActivity milestone = Robolectric.buildActivity(MXStackActivity.class, pick(project, 8)).setup().get();
        FlowJobs.idle();
        Fragment page = milestone.getSupportFragmentManager().getFragments().get(0);
        ((EditText) page.requireView().findViewById(ViewIds2.et_title)).setText("Handover");
        ((Toolbar) page.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.action_save).getActionView().performClick();
        FlowJobs.idle();
        // The project is finished so the main window underneath is what showsInSection reads.
        project.finish();
        showsInSection(window, "In progress", name, "w2_flow_reopened");
        com.belrazo.mepsdk.ChatsetTestUtil.orgSettings("{\"enable_flow_template_library\":false}"); // off again for the other tests
    }

    @Test
    public void meetTabShowsTheWorkspacesMeetings() {
        // Tab index 2 of the workspace's tab row is the meet tab, as the asserted label "Tab meet"
        // shows.
        Activity window = SignInSteps.signInToMainWindow(SignInSteps.account("Rita", "Secret123!"), "Secret123!");
        String name = "Rita kitchen " + System.nanoTime();
        FlowJobs.createFromLibrary(window, 1, name);
        Activity project = FlowStepJobs.openFromChats(window, name);
        com.google.android.material.tabs.TabLayout tabs = project.findViewById(ViewIds2.tabs);
        tabs.getTabAt(2).view.performClick(); // Tab meet: the sheet opens on the workspace's meetings (MeetsFragment)
        FlowJobs.idle();
        SignInSteps.screenshot(project, "w2_meet_tab");
        String shown = FlowJobs.shown(project.getWindow().getDecorView());
        // The joined texts must hold the meet tab's label, the flow's name and the three tab
        // labels in exactly this order.
        assertTrue(shown, shown.contains("|Tab meet|" + name + "|MEP chat|Mep files tab|MEP meets tab|"));
    }

    @Test
    public void meetingStartedAndScheduledFromTheWorkspaceShowOnItsMeetingsPage() {
        Activity window = SignInSteps.signInToMainWindow(SignInSteps.account("Rita", "Secret123!"), "Secret123!");
        String name = "Rita kitchen " + System.nanoTime();
        FlowJobs.createFromLibrary(window, 1, name);
        Activity project = FlowStepJobs.openFromChats(window, name);
        com.google.android.material.tabs.TabLayout tabs = project.findViewById(ViewIds2.tabs);
        tabs.getTabAt(2).view.performClick(); // Tab meet: the workspace's meetings page
        FlowJobs.idle();

        // its first meeting: add -> Meet now -> the call-now screen: a typed topic, started, ended
        View add = project.findViewById(com.belrazo.mepwl.R.id.btn_add_meet);
        // The add button must be visible on the empty meetings page before it is tapped.
        assertTrue("add shown", add.isShown());
        SignInSteps.screenshot(project, "w4_workspace_meetings_empty");
        add.performClick();
        // Item 1 of the add popup is Meet now, which starts the call-now screen.
        HomeTestUtil.choosePopupItem(1);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // a running meeting pulses frames endlessly
        Activity callNow = FlowStepJobs.showStarted(shadowOf(project).getNextStartedActivity());
        ((EditText) callNow.findViewById(com.belrazo.mepwl.R.id.et_topic)).setText("Site walk");
        SignInSteps.screenshot(callNow, "w4_workspace_meet_now"); // its frames (the toolbar's Start) drawn
        callNow.findViewById(com.belrazo.mepwl.R.id.btn_create).performClick();
        FlowJobs.idle();
        // The live screen starts only after the meeting's start is answered, so liveMeetingStarted
        // polls for its intent instead of taking the next started one.
        Activity live = FlowStepJobs.showStarted(liveMeetingStarted());
        SignInSteps.screenshot(live, "w4_workspace_meeting_live");
        // Ending the meeting asks for confirmation, and the dialog's positive button ends it.
        live.findViewById(ViewIds2.meet_end_button).performClick();
        FlowJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FlowJobs.idle();
        // Frames are let run again once the meeting has ended and its end has been confirmed.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);

        // the same page: add -> Schedule -> the scheduler, a typed topic, Schedule; both meetings on the page
        add.performClick();
        // Item 0 of the same popup is Schedule, which starts the scheduler.
        HomeTestUtil.choosePopupItem(0);
        // The scheduler is a stack activity whose first fragment holds the meeting name field.
        MXStackActivity scheduler = (MXStackActivity) FlowStepJobs.showStarted(shadowOf(project).getNextStartedActivity());
        Fragment page = scheduler.getSupportFragmentManager().getFragments().get(0);
        ((EditText) page.requireView().findViewById(ViewIds2.et_meet_name)).setText("Kitchen plan review");
        // After the screenshot, Schedule is clicked as the button inside the menu item's action
        // view, not as the action view itself.
        SignInSteps.screenshot(scheduler, "w4_workspace_scheduler");
        ((Toolbar) page.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.menu_schedule).getActionView()
                .findViewById(ViewIds2.btn_action).performClick();
        FlowJobs.idle();
        SignInSteps.screenshot(project, "w4_workspace_meeting_scheduled");
        String shown = FlowJobs.shown(project.getWindow().getDecorView());
        // Both meetings, the one started and ended and the one scheduled, must be listed on the
        // workspace's page.
        assertTrue(shown, shown.contains("Kitchen plan review") && shown.contains("Site walk"));
    }

    /** The live meeting screen the app starts once the server has answered the meeting's start (within 5 s). */
    private static Intent liveMeetingStarted() {
        // Polls up to 250 rounds, each idling and then sleeping 20 ms, about 5 s in all; each
        // round drains every intent started so far and drops those that are not the live meeting
        // screen.
        for (int wait = 0; wait < 250; wait++) {
            SignInSteps.idle();
            for (Intent next = SignInSteps.nextStarted(); next != null; next = SignInSteps.nextStarted()) {
                if (next.getComponent().getClassName().endsWith("LiveMeetActivity")) {
                    return next;
                }
            }
            android.os.SystemClock.sleep(20);
        }
        // Reached only when no round saw the live meeting screen start.
        throw new AssertionError("no live meeting screen");
    }

    /** Two flows go from Completed back to In progress; Chats by status lists each once, also signed in again. */
    @Test
    public void flowsMovedBetweenStatusesAreListedOnce() {
        String bob = SignInSteps.account("Bob", "Secret123!");
        String me = SignInSteps.account("Rita", "Secret123!");
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // Each name takes its own nanoTime value, so the two differ from each other and from names
        // left by earlier tests.
        String[] names = {"Rita porch " + System.nanoTime(), "Rita shed " + System.nanoTime()};
        for (String name : names) { // each flow's last step: an approval of Bob's
            UserBinder flow = FlowJobs.createFromLibrary(window, 1, name);
            WorkspaceJobs.invite(flow, bob);
            Activity project = FlowStepJobs.openFromChats(window, name);
            ActionFlows.createFrom(pick(project, 0), flow, 10, "Approve " + name, bob);
            project.finish();
        }
        window.finish();
        app.client.SdkClient.getInstance().clearSession();
        // Bob signs in once and approves the last step of both flows in turn.
        Activity bobs = SignInSteps.signInToMainWindow(bob, "Secret123!");
        for (String name : names) { // Bob approves both: each flow is completed
            Activity bobsProject = FlowStepJobs.openFromChats(bobs, name);
            FlowStepJobs.row(pane(bobsProject), "Approve " + name).performClick();
            Activity opener = FlowStepJobs.showStarted(shadowOf(bobsProject).getNextStartedActivity());
            // As in the completion test, the row starts a screen that starts the approval's
            // details, where Approve is tapped.
            HomeTestUtil.tapOnScreen(FlowStepJobs.showStarted(shadowOf(opener).getNextStartedActivity()), "Approve");
            bobsProject.finish();
        }
        bobs.finish();
        com.belrazo.mepsdk.ChatsetTestUtil.orgSettings("{\"enable_flow_template_library\":true}");
        // The finally block turns the setting off again even when an assertion inside fails.
        try {
            app.client.SdkClient.getInstance().clearSession();
            window = SignInSteps.signInToMainWindow(me, "Secret123!");
            // Only the first flow is checked under Completed before both are reopened.
            showsInSection(window, "Completed", names[0], "i67_flows_completed");
            for (String name : names) { // a milestone added to each: in progress again
                Activity project = FlowStepJobs.openFromChats(window, name);
                addMilestone(project, "Handover");
                project.finish();
            }
            // Round 0 checks the list just after the milestones were added; round 1 signs in
            // again, reselects the Chats tab and checks the list as loaded afresh.
            for (int signIn = 0; signIn < 2; signIn++) { // the list as it changed, then signed in again (by status, as left)
                if (signIn == 1) {
                    window.finish();
                    app.client.SdkClient.getInstance().clearSession();
                    window = SignInSteps.signInToMainWindow(me, "Secret123!");
                    ((com.google.android.material.bottomnavigation.BottomNavigationView) window.findViewById(
                            com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
                    FlowJobs.idle();
                }
                // Opens the In progress section before its rows are read.
                HomeTestUtil.tapOnScreen(window, "In progress"); // the section opened
                SignInSteps.screenshot(window, "i67_flows_in_progress_" + signIn);
                String shown = FlowJobs.shown(window.getWindow().getDecorView());
                for (String name : names) {
                    // Counts how often the name followed by '|' occurs: split with limit -1 keeps
                    // trailing empty parts, so "a|X|b|X|" split on "X|" gives three parts, two
                    // occurrences, and exactly one is required.
                    assertEquals(shown, 1, shown.split(java.util.regex.Pattern.quote(name + "|"), -1).length - 1);
                    // The section header with its count of two must come before each flow's name
                    // in the joined texts.
                    assertTrue(shown, shown.indexOf("In progress|(2)|") < shown.indexOf(name));
                }
            }
        } finally {
            com.belrazo.mepsdk.ChatsetTestUtil.orgSettings("{\"enable_flow_template_library\":false}"); // off again for the other tests
        }
    }

    /** Three milestones and an approval go after the steps in the order added; two are deleted by name. */
    @Test
    public void milestonesAndAnApprovalGoInOrderAndTwoAreDeletedByName() {
        String me = SignInSteps.account("Rita", "Secret123!");
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        String name = "Rita fence " + System.nanoTime();
        // Template 0 again, so the three template steps come first.
        UserBinder flow = FlowJobs.createFromLibrary(window, 0, name);
        Activity project = FlowStepJobs.openFromChats(window, name);
        // Each milestone is added through its own add-step screen, in this order.
        for (String milestone : new String[]{"Design", "Build", "Handover"}) {
            addMilestone(project, milestone);
        }
        // The approval is assigned to Rita herself, so no second account is needed.
        ActionFlows.createFrom(pick(project, 0), flow, 10, "Approve fence stain", me);
        RecyclerView list = pane(project);
        // Scrolling to the approval's row puts the pane's end on screen for the screenshot.
        FlowStepJobs.row(list, "Approve fence stain");
        showPane(project, list, "i67_milestones_in_order");
        // byOrder merges milestones with steps by order number, so they are expected after the
        // template's steps and before the approval added last.
        assertEquals(Arrays.asList("Collect documents", "Review documents", "Kick-off call", "Design", "Build", "Handover",
                "Approve fence stain"), byOrder(flow));

        // a long press on a template step's row and on a milestone's: the prompt names each; confirmed, each goes
        for (String deleted : new String[]{"Kick-off call", "Build"}) {
            // A template step and a milestone are deleted the same way, by a long press on the row
            // that row finds on screen.
            FlowStepJobs.row(list, deleted).performLongClick();
            FlowJobs.idle();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            SignInSteps.screenshot(confirm.getWindow().getDecorView(), "i67_delete_" + deleted.replace(' ', '_'));
            // The prompt must be the confirmation string formatted with the row's name, so it
            // names what is about to be deleted.
            assertEquals(project.getString(app.res.R.string.confirm_action_message, deleted),
                    ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            FlowJobs.idle();
        }
        FlowStepJobs.row(list, "Handover");
        String shown = showPane(project, list, "i67_two_deleted");
        // Neither deleted name followed by '|' may remain in the pane.
        assertTrue(shown, !shown.contains("Kick-off call|") && !shown.contains("Build|"));
        assertEquals(Arrays.asList("Collect documents", "Review documents", "Design", "Handover", "Approve fence stain"), byOrder(flow));
    }

    /** The names of the flow's steps and milestones as the server holds them, by order number. */
    private static java.util.List<String> byOrder(UserBinder flow) {
        // Milestones are held apart from the steps, so each is converted to a step and both are
        // sorted together ascending by order number; the sort is stable, so equal numbers keep
        // steps before milestones.
        app.model2.Workflow workflow = FlowStepJobs.load(flow).getWorkflow();
        java.util.List<app.model2.WorkflowStep> all = new java.util.ArrayList<>(workflow.getFilteredSteps());
        for (app.model2.WorkflowMilestone milestone : workflow.getMilestones()) {
            all.add(app.model2.WorkflowMilestoneConversionsKt.toStep(milestone));
        }
        all.sort((a, b) -> Float.compare(a.getOrderNumber(), b.getOrderNumber()));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (app.model2.WorkflowStep step : all) {
            names.add(step.getName());
        }
        return names;
    }

    /** Edit -> Milestone -> its title -> Save. */
    private static void addMilestone(Activity project, String title) {
        // Row 8 of the add-step screen is Milestone.
        MXStackActivity milestone = Robolectric.buildActivity(MXStackActivity.class, pick(project, 8)).setup().get();
        FlowJobs.idle();
        Fragment page = milestone.getSupportFragmentManager().getFragments().get(0);
        ((EditText) page.requireView().findViewById(ViewIds2.et_title)).setText(title);
        ((Toolbar) page.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.action_save).getActionView().performClick();
        FlowJobs.idle();
    }

    /** The main window's Chats, listed by status (the mode menu on the title): the section tapped open shows the flow's row. */
    private static void showsInSection(Activity window, String section, String name, String shot) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) window.findViewById(
                com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        // Chats is selected first, since the mode title and the sections are read from that tab.
        FlowJobs.idle();
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.mode_title));
        // The popup item chosen here is the by-status listing named in this method's comment.
        HomeTestUtil.choosePopupItem(5);
        HomeTestUtil.tapOnScreen(window, section);
        View row = HomeTestUtil.onScreen(window, name);
        SignInSteps.screenshot(window, shot);
        String shown = FlowJobs.shown(window.getWindow().getDecorView());
        // The flow's row must be on screen, and the section's label must come before the flow's
        // name in the joined texts.
        assertTrue(shown, row != null && shown.indexOf(section + "|") < shown.indexOf(name));
    }

    /**
     * The workflow pane fragment's root view is itself the RecyclerView of steps.
     */
    private static RecyclerView pane(Activity project) {
        return (RecyclerView) ((androidx.fragment.app.FragmentActivity) project).getSupportFragmentManager()
                .findFragmentById(ViewIds2.ws_container).requireView();
    }

    /** The Edit menu of the workspace: the add-step screen's rows. */
    private static LinearLayout addStep(Activity project) {
        // Every call taps Edit anew, so each pick gets a freshly started add-step screen.
        AddNewStepActivity add = (AddNewStepActivity) FlowStepJobs.tapMenu(project, ViewIds2.menu_edit);
        return (LinearLayout) add.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container).requireView();
    }

    /** Edit -> the add-step screen -> the row: what it starts. */
    private static Intent pick(Activity project, int row) {
        LinearLayout types = addStep(project);
        types.getChildAt(row).performClick();
        FlowJobs.idle();
        // The started intent is read from the add-step screen, since that screen, not the project,
        // starts it.
        return shadowOf((Activity) types.getContext()).getNextStartedActivity();
    }

    /** The steps pane as the phone shows it: its texts; saved as a screenshot. */
    private static String showPane(Activity project, RecyclerView list, String shot) {
        // The screenshot is taken before the texts are read; both see the pane as it is currently
        // scrolled.
        SignInSteps.screenshot(project, shot);
        return FlowJobs.shown(list);
    }
}
