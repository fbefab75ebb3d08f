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

/** Issue 9 job 2: on the workspace's members screen, a member is given the workflow's unassigned role. */
@RunWith(RobolectricTestRunner.class)
public class AssignRolesFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void memberIsAssignedTheUnassignedRole() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Wendy");
        makeMeOrgAdmin();
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Smith onboarding");
        WorkspaceJobs.invite(workspace, bob);
        WorkspaceMembersActivity a = (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        RecyclerView list = a.findViewById(ViewIds2.rv_members);
        FlowJobs.layOut(list);
        String shown = FlowJobs.shown(list);
        // the template's role "Client" is listed as unassigned, then the "add role" row
        assertTrue(shown, shown.startsWith("Share|Menu update share link|Unassigned|Client|Add role|"));
        list.getChildAt(3).performClick(); // rows: share, Unassigned, Client, Add role
        WorkspaceJobs.idle();
        Fragment assign = a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container);
        assertTrue(String.valueOf(assign), assign instanceof AssignRolesFragment);
        RecyclerView roles = assign.requireView().findViewById(ViewIds2.recycler_view);
        FlowJobs.layOut(roles);
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).startsWith("Client|"));
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(ViewIds2.cl_select));
        // the picker offers the workspace's members: Bob is chosen
        Intent picker = shadowOf(a).getNextStartedActivity();
        ArrayList<Parcelable> offered = picker.getParcelableArrayListExtra("initial_members");
        User chosen = null;
        for (Parcelable p : offered) {
            User u = ParcelUtil.<UserObjectVO>unwrap(p).toUserObject();
            if (u.getFirstName().equals("Bob")) {
                chosen = u;
            }
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent(picker).putExtra("arg_contact_info", ContactInfo.fromUserObject(chosen)));
        WorkspaceJobs.idle();
        FlowJobs.layOut(roles);
        assertTrue(FlowJobs.shown(roles), FlowJobs.shown(roles).contains("Bob"));
        Toolbar bar = assign.requireView().findViewById(ViewIds2.toolbar);
        Button assignButton = bar.getMenu().findItem(ViewIds2.menu_action).getActionView().findViewById(ViewIds2.btn_action);
        assignButton.performClick();
        WorkspaceJobs.idle();
        // back on the members list; the server holds Bob as the workflow's Client
        assertTrue(a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container) instanceof MemberListFragment);
        WorkflowRole client = new Board(workspace.getBoardId()).getWorkflow().getRoles().get(0);
        assertEquals("Client", client.getRoleName());
        assertEquals(chosen.getUserId(), client.getRoleStringValue());
    }

    /** Issue 49: the admin changes the link's kind (members only, then anyone) and shares the workspace's link. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void shareLinkKindIsChangedAndTheLinkShared() {
        WorkspaceJobs.signUp("Wendy");
        makeMeOrgAdmin();
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Smith onboarding");
        WorkspaceMembersActivity a = (WorkspaceMembersActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        RecyclerView list = a.findViewById(ViewIds2.rv_members);
        FlowJobs.tap(list.getChildAt(0).findViewById(ViewIds2.member_subtitle)); // the share row's link options
        WorkspaceJobs.idle();
        RecyclerView kinds = a.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container)
                .requireView().findViewById(ViewIds2.rv_options);
        for (int kind : new int[]{1, 0}) { // members only, then anyone with the link
            FlowJobs.tap(kinds.getChildAt(kind));
            WorkspaceJobs.idle();
            com.belrazo.mepwl.SignInSteps.screenshot(a, "i49_share_link_kind_" + kind);
            assertTrue(((RadioButton) kinds.getChildAt(kind).findViewById(ViewIds2.rb_select)).isChecked());
            assertFalse(((RadioButton) kinds.getChildAt(1 - kind).findViewById(ViewIds2.rb_select)).isChecked());
        }
        a.onBackPressed();
        WorkspaceJobs.idle();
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
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/w?id=" + link));
    }

    /** The org's admin console makes Wendy an internal admin of the org (no screen of the app does). */
    private static void makeMeOrgAdmin() {
        Request admin = new Request("UPDATE_GROUP_MEMBER");
        admin.put("user_id", MyProfileInteractorImpl.getInstance().getOrganization().getUserId());
        admin.put("is_admin", Boolean.TRUE);
        admin.put("role", 100);
        SdkClient.getInstance().sendRequest(admin, null);
        WorkspaceJobs.idle();
    }
}
