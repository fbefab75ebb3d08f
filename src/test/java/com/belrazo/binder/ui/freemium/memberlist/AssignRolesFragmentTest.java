/*
 * Tests the members screen of a flow made from a template: giving the template's unassigned role
 * to a member, switching the share link's kind and sharing the link, reassigning step assignees,
 * removing members who have steps, and renaming a role. Each test reaches WorkspaceMembersActivity
 * from an opened flow's members menu item. Each checks what the list shows, read as '|'-joined
 * text, and most also check what a new Board for the same id holds afterwards. The helpers at the
 * end build a flow with members and steps, find a member's row by its shown name, and raise the
 * signed-in account to org admin with a raw request.
 */
package com.belrazo.binder.ui.freemium.memberlist;

import com.belrazo.binder.ui.workflow.FlowStepJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.RadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import android.widget.TextView;
import android.view.View;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.mepwl.SignInSteps;
import java.util.List;
import app.model2.Board;
import app.model2.User;
import app.model2.WorkflowRole;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepwl.SignedOut;
import contact.ContactInfo;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import parcel.ParcelUtil;

/** On the workspace's members screen, a member is given the workflow's unassigned role. */
@RunWith(RobolectricTestRunner.class)
public class AssignRolesFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void memberIsAssignedTheUnassignedRole() {
        // The first sign-up only makes the account to invite; the second leaves its own account
        // signed in, so that account makes the flow.
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Wendy");
        // Done before the flow is made, so the flow is created by an admin account.
        makeMeOrgAdmin();
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Smith onboarding");
        WorkspaceJobs.invite(workspace, bob);
        // tapMenu returns the activity that the members menu item starts, cast here to
        // WorkspaceMembersActivity.
        WorkspaceMembersActivity a = (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        RecyclerView list = a.findViewById(ViewIds2.rv_members);
        FlowJobs.layOut(list);
        String shown = FlowJobs.shown(list);
        // the template's role "Client" is listed as unassigned, then the "add role" row
        assertTrue(shown, shown.startsWith("Share|Menu update share link|Unassigned|Client|Add role|"));
        // Child 3 is the Add role row, counting the share row as 0, Unassigned as 1 and Client as
        // 2; the click swaps AssignRolesFragment into the container.
        list.getChildAt(3).performClick(); // rows: share, Unassigned, Client, Add role
        WorkspaceJobs.idle();
        Fragment assign = a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container);
        assertTrue(String.valueOf(assign), assign instanceof AssignRolesFragment);
        RecyclerView roles = assign.requireView().findViewById(ViewIds2.recycler_view);
        FlowJobs.layOut(roles);
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).startsWith("Client|"));
        // The role row's select area starts the member picker, which is recorded on the activity's
        // shadow instead of being shown.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(ViewIds2.cl_select));
        // the picker offers the workspace's members: Bob is chosen
        Intent picker = shadowOf(a).getNextStartedActivity();
        ArrayList<Parcelable> offered = picker.getParcelableArrayListExtra("initial_members");
        User chosen = null;
        // Each offered member is unwrapped from its parcel, and the one with the right first name
        // becomes the picker's faked result instead of the picker screen being driven.
        for (Parcelable p : offered) {
            User u = ParcelUtil.<UserObjectVO>unwrap(p).toUserObject();
            if (u.getFirstName().equals("Bob")) {
                chosen = u;
            }
        }
        // A copy of the request intent carries the contact under arg_contact_info, the same extra
        // FlowJobs puts in a picked result.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent(picker).putExtra("arg_contact_info", ContactInfo.fromUserObject(chosen)));
        WorkspaceJobs.idle();
        // Laid out again so the rebound row is measured before its text is read.
        FlowJobs.layOut(roles);
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).contains("Bob"));
        Toolbar bar = assign.requireView().findViewById(ViewIds2.toolbar);
        // The Assign button sits inside the menu item's action view, so it is found and clicked
        // there.
        Button assignButton = bar.getMenu().findItem(ViewIds2.menu_action).getActionView().findViewById(ViewIds2.btn_action);
        assignButton.performClick();
        WorkspaceJobs.idle();
        // back on the members list; the server holds Bob as the workflow's Client
        assertTrue(a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container) instanceof MemberListFragment);
        // A new Board for the flow's id reads the workflow after the assignment; role 0 must be
        // Client and must hold the chosen user's id as its string value.
        WorkflowRole client = new Board(workspace.getBoardId()).getWorkflow().getRoles().get(0);
        assertEquals("Client", client.getRoleName());
        assertEquals(chosen.getUserId(), client.getRoleStringValue());
    }

    /** The admin changes the link's kind (members only, then anyone) and shares the workspace's link. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void shareLinkKindIsChangedAndTheLinkShared() {
        WorkspaceJobs.signUp("Wendy");
        makeMeOrgAdmin();
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Smith onboarding");
        WorkspaceMembersActivity a = (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        RecyclerView list = a.findViewById(ViewIds2.rv_members);
        // The share row's subtitle opens the link options, while its title, tapped further down,
        // shares the link.
        FlowJobs.tap(list.getChildAt(0).findViewById(ViewIds2.member_subtitle)); // the share row's link options
        WorkspaceJobs.idle();
        RecyclerView kinds = a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container)
                .requireView().findViewById(ViewIds2.rv_options);
        // Choosing 1 and then 0 moves the selection each way; 1 - kind is the other of the two
        // rows, which must then be unchecked.
        for (int kind : new int[]{1, 0}) { // members only, then anyone with the link
            FlowJobs.tap(kinds.getChildAt(kind));
            WorkspaceJobs.idle();
            com.belrazo.mepwl.SignInSteps.screenshot(a, "i49_share_link_kind_" + kind);
            assertTrue(((RadioButton) kinds.getChildAt(kind).findViewById(ViewIds2.rb_select)).isChecked());
            assertFalse(((RadioButton) kinds.getChildAt(1 - kind).findViewById(ViewIds2.rb_select)).isChecked());
        }
        a.onBackPressed();
        WorkspaceJobs.idle();
        // Looked up again after going back rather than reusing the earlier reference.
        list = a.findViewById(ViewIds2.rv_members); // the members page again
        TextView share = list.getChildAt(0).findViewById(ViewIds2.member_title);
        assertEquals("Share", share.getText().toString());
        FlowJobs.tap(share);
        WorkspaceJobs.idle();
        // the share sheet is offered the workspace's link
        String link = new Board(workspace.getBoardId()).getShareLinkId();
        assertTrue(String.valueOf(link), link != null && !link.isEmpty());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/w?id=" + link));
    }

    /** The assignee of a to-do and of an approval is handed to another member (the row, the picker, Reassign). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void stepAssigneesAreReassigned() {
        String dan = SignInSteps.account("Dan", "Secret123!");
        String eve = SignInSteps.account("Eve", "Secret123!");
        WorkspaceMembersActivity a = membersWithSteps(new String[]{SignInSteps.account("Bob", "Secret123!"),
                SignInSteps.account("Cy", "Secret123!")}, dan, eve);
        // Each swap holds the row's current shown name, the email to pick and the shown name
        // expected afterwards; the first moves the first assigned account's step to dan.
        String[][] swaps = {{"Pat Bob", dan, "Pat Dan"}, {"Pat Cy", eve, "Pat Eve"}};
        for (String[] swap : swaps) {
            FlowJobs.tap(memberRow(a, swap[0]));
            Intent picker = shadowOf(a).getNextStartedActivity();
            // The picker intent is started as a real ReassignMemberActivity, so its rows and
            // Reassign button are tapped as a user would.
            ReassignMemberActivity chooser = com.belrazo.mepsdk.ChatsetTestUtil.start(ReassignMemberActivity.class, picker);
            com.belrazo.mepsdk.timeline.HomeTestUtil.tapOnScreen(chooser, swap[1]); // the member's row: name over address
            SignInSteps.screenshot(chooser, "i67_reassign_picker_" + swap[2].replace(' ', '_'));
            com.belrazo.mepsdk.timeline.HomeTestUtil.tapOnScreen(chooser, chooser.getString(app.res.StringRes.Reassign));
            // The picker's own result code and intent are passed on, so the members page gets
            // exactly what Reassign set.
            shadowOf(a).receiveResult(picker, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            WorkspaceJobs.idle();
            SignInSteps.screenshot(a, "i67_reassigned_to_" + swap[2].replace(' ', '_'));
            // the new assignee's row is an assignee's (Remove offered); the one before is a viewer now
            assertEquals(View.VISIBLE, memberRow(a, swap[2]).findViewById(ViewIds2.btn_remove).getVisibility());
            assertEquals(View.GONE, memberRow(a, swap[0]).findViewById(ViewIds2.btn_remove).getVisibility());
        }
        List<String> assignees = new ArrayList<>();
        // Steps are read from a new Board for the activity's binder_id, and assignees are
        // collected in step order, so the list must be exactly dan then eve.
        for (app.model2.WorkflowStep step : new Board(a.getIntent().getStringExtra("binder_id")).getWorkflow().getFilteredSteps()) {
            for (app.model2.BoardUser assignee : step.getAssignees()) {
                assignees.add(assignee.getEmail());
            }
        }
        assertEquals(java.util.Arrays.asList(dan, eve), assignees);
    }

    /** Two members who have steps are taken out of the workspace (Remove on their rows). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void membersAreRemoved() {
        String bob = SignInSteps.account("Bob", "Secret123!");
        String cy = SignInSteps.account("Cy", "Secret123!");
        // No others are passed, so the two assigned accounts are the only members besides the
        // owner.
        WorkspaceMembersActivity a = membersWithSteps(new String[]{bob, cy});
        for (String name : new String[]{"Pat Bob", "Pat Cy"}) {
            FlowJobs.tap(memberRow(a, name).findViewById(ViewIds2.btn_remove));
            WorkspaceJobs.idle();
            SignInSteps.screenshot(a, "i67_removed_" + name.replace(' ', '_'));
            // After idling, the removed name must not be found anywhere in the list.
            assertEquals(null, com.belrazo.mepsdk.ChatsetTestUtil.findText(a.findViewById(ViewIds2.rv_members), name));
        }
        List<String> left = new ArrayList<>();
        for (app.model2.BoardUser member : new Board(a.getIntent().getStringExtra("binder_id")).getMembers()) {
            left.add(member.getEmail());
        }
        // Read again from the board, so a removal that shows on the screen but does not reach the
        // board still fails.
        assertFalse(left.toString(), left.contains(bob) || left.contains(cy));
    }

    /** Rename on the unassigned role opens on the role's own name, once renamed on its new name. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void roleIsRenamedFromItsOwnName() {
        WorkspaceJobs.signUp("Wendy");
        makeMeOrgAdmin();
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Smith onboarding");
        WorkspaceMembersActivity a = (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        // The second rename starts from the first one's new name, so the dialog must open on the
        // renamed text rather than the template's.
        String[][] renames = {{"Client", "Buyer"}, {"Buyer", "Tenant"}};
        for (String[] rename : renames) {
            com.belrazo.mepsdk.timeline.HomeTestUtil.tapOnScreen(a, rename[0]);
            // Tapping the role's shown name opens a dialog, taken here as the latest one shown.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.EditText label = dialog.findViewById(ViewIds2.et_label);
            SignInSteps.screenshot(dialog.getWindow().getDecorView(), "i67_rename_role_" + rename[0]);
            assertEquals(a.getString(app.res.StringRes.rename), shadowOf(dialog).getTitle().toString());
            assertEquals(rename[0], label.getText().toString());
            label.setText(rename[1]);
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            WorkspaceJobs.idle();
            SignInSteps.screenshot(a, "i67_role_renamed_" + rename[1]);
            // The row after Unassigned must show the new name directly before Add role.
            assertTrue(FlowJobs.shown(a.findViewById(ViewIds2.rv_members)),
                    FlowJobs.shown(a.findViewById(ViewIds2.rv_members)).contains("Unassigned|" + rename[1] + "|Add role|"));
        }
    }

    /**
     * Wendy's flow with these members, a to-do of hers (made from the launcher; every second one an approval) assigned to
     * each of the assigned, then its members page opened from her Chats.
     */
    private static WorkspaceMembersActivity membersWithSteps(String[] assigned, String... others) {
        String me = SignInSteps.account("Wendy", "Secret123!");
        com.belrazo.mepsdk.ChatsetTestUtil.signIn(me);
        // The nanoTime suffix makes this flow's name differ between calls, so openFromChats finds
        // the row of the flow just made.
        String name = "Smith onboarding " + System.nanoTime();
        List<String> members = new ArrayList<>(java.util.Arrays.asList(assigned));
        members.addAll(java.util.Arrays.asList(others));
        // Every email, assigned and others, is a member from the start, so others can later be
        // picked in the reassign picker.
        UserBinder flow = com.belrazo.binder.ui.action.ActionFlows.workspace(name, members.toArray(new String[0]));
        for (int i = 0; i < assigned.length; i++) {
            // Even indexes pass 200 and odd ones 10; titles count from 1, so index 0 makes "Task
            // part 1" assigned to assigned[0].
            com.belrazo.binder.ui.action.ActionFlows.create(flow, i % 2 == 0 ? 200 : 10, null, "Task part " + (i + 1), assigned[i]);
        }
        // Signed out and in again through the main window, so the members page is reached from
        // Chats as a user reaches it.
        SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        return (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.openFromChats(window, name), ViewIds2.menu_members);
    }

    /** The members page's row of the member shown by this name. */
    private static View memberRow(Activity a, String name) {
        // The view showing the name must be a member_title; a match in any other view fails here
        // with the list's text in the message.
        View shown = com.belrazo.mepsdk.timeline.HomeTestUtil.onScreen(a, name);
        assertTrue("no row " + name + " in " + FlowJobs.shown(a.findViewById(ViewIds2.rv_members)),
                shown != null && shown.getId() == ViewIds2.member_title);
        // The row is taken to be two parents above the title, which is where btn_remove is looked
        // up.
        return (View) shown.getParent().getParent();
    }

    /** The org's admin console makes Wendy an internal admin of the org (no screen of the app does). */
    private static void makeMeOrgAdmin() {
        // Sent for the user id of the signed-in account's organization with no callback; the idle
        // that follows lets the request be handled before the caller goes on.
        Request admin = new Request("UPDATE_GROUP_MEMBER");
        admin.put("user_id", MyProfileInteractorImpl.getInstance().getOrganization().getUserId());
        admin.put("is_admin", Boolean.TRUE);
        admin.put("role", 100);
        SdkClient.getInstance().sendRequest(admin, null);
        WorkspaceJobs.idle();
    }
}
