/*
 * Signs up two users, creates a workspace from a template, invites the first of them, opens the
 * workspace's Members screen from its menu and checks that the texts rendered in the member list
 * include both names. The list's texts are gathered into one string by collect so that each name
 * can be searched for.
 */
package com.belrazo.binder.ui.freemium.memberlist;

import android.app.Activity;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The workspace's members screen lists who is in it. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceMembersActivityTest {

    @Before
    public void signOut() {
        // Clears any signed-in session before each test, so each test starts signed out.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void membersScreenListsMeAndInvitee() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Wendy");
        UserBinder workspace = com.belrazo.binder.ui.flowlibrary.FlowJobs.newFlowFromTemplate("Renovation");
        WorkspaceJobs.invite(workspace, bob);
        // from the launcher: the workspace's row in Chats, then its menu's Members
        Activity a = FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_members);
        // The list is measured and laid out by hand at a fixed 1080 by 4000 pixel size so the
        // RecyclerView creates and attaches its row views; without a layout pass it has no child
        // views, and collect would find no text.
        RecyclerView list = a.findViewById(ViewIds2.rv_members);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        StringBuilder shown = new StringBuilder();
        collect(list, shown);
        assertTrue("shown: " + shown, shown.toString().contains("Wendy"));
        assertTrue("shown: " + shown, shown.toString().contains("Bob"));
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a '|'
     * separator, so the assertions can search one string and the failure message shows everything
     * that was on screen.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
