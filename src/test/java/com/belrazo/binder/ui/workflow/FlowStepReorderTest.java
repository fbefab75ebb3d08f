package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepsdk.chat.AddNewStepActivity;
import com.belrazo.mepwl.SignedOut;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 9 job 8, reorder: a milestone added from a step's details ("Add step") goes right after that step, and the
 * later steps move down behind it (MilestoneViewModel renumbers them, BATCH_UPDATE_WORKFLOW_STEP).
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStepReorderTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void milestoneAfterAStepMovesTheLaterStepsDown() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Rita");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Rita onboarding");
        WorkspaceJobs.invite(flow, bob);
        InternalProjectActivity project = FlowStepJobs.open(flow);
        // after the template's three steps: an approval (the add-step screen's first kind), then a to-do, both for Bob
        FlowStepJobs.fillAndSend(FlowStepJobs.newStep(project, 0), "Approve budget", flow, bob);
        FlowStepJobs.fillAndSend(FlowStepJobs.newTodoStep(project), "Sign contract", flow, bob);
        RecyclerView list = (RecyclerView) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();
        FlowJobs.layOut(list);

        // the approval's row opens its details; their menu's Add step -> the add-step screen -> Milestone -> name -> Create
        list.getChildAt(3).performClick();
        Activity opener = Robolectric.buildActivity(TransactionDetailActivity.class, shadowOf(project).getNextStartedActivity()).setup().get();
        MXStackActivity details = Robolectric.buildActivity(MXStackActivity.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        shadowOf(details).clickMenuItem(1035);
        AddNewStepActivity add = Robolectric.buildActivity(AddNewStepActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        LinearLayout types = (LinearLayout) add.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container).requireView();
        types.getChildAt(types.getChildCount() - 1).performClick();
        MXStackActivity editor = Robolectric.buildActivity(MXStackActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        Fragment page = editor.getSupportFragmentManager().getFragments().get(0);
        ((EditText) page.requireView().findViewById(ViewIds2.et_title)).setText("Budget approved");
        ((Toolbar) page.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.action_save).getActionView().performClick();
        FlowJobs.idle();
        assertTrue(editor.isFinishing());

        // the pane lists the milestone right after the approval, before the to-do
        FlowJobs.layOut(list);
        String shown = FlowJobs.shown(list);
        assertTrue(shown, shown.endsWith("|Kick-off call||Approve budget|Bob Tester|Budget approved||Sign contract|Bob Tester|"));
        // the server holds strictly increasing order numbers: approval < milestone < to-do (moved down)
        Workflow workflow = FlowStepJobs.load(flow).getWorkflow();
        List<WorkflowStep> steps = FlowStepJobs.steps(flow);
        float approval = steps.get(3).getOrderNumber();
        float milestone = workflow.getMilestones().get(0).getOrderNumber();
        float todo = steps.get(4).getOrderNumber();
        assertEquals("Sign contract", steps.get(4).getName());
        assertTrue(approval + " < " + milestone + " < " + todo, steps.get(2).getOrderNumber() < approval && approval < milestone && milestone < todo);
    }
}
