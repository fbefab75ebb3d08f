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
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepsdk.chat.AddNewStepActivity;
import com.belrazo.mepwl.SignedOut;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Reorder: a milestone added from a step's details ("Add step") goes right after that step, and the
 * later steps move down behind it (MilestoneViewModel renumbers them, BATCH_UPDATE_WORKFLOW_STEP).
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStepReorderTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void milestoneAfterAStepMovesTheLaterStepsDown() {
        String bob = com.belrazo.binder.ui.chat.ChatTestUtil.signUp("Bob");
        com.belrazo.binder.ui.chat.ChatTestUtil.signUp("Rita");
        UserBinder flow = ActionFlows.workspace("Rita onboarding", bob);
        // after the template's three steps, made from the launcher: an approval, then a to-do, both for Bob
        ActionFlows.create(flow, 10, null, "Approve budget", bob);
        ActionFlows.create(flow, 200, null, "Sign contract", bob);

        // the approval's row opens its details; their menu's Add step -> the add-step screen -> Milestone -> name -> Create
        Activity details = ActionFlows.openFromChat(flow, "Approve budget");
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
        RecyclerView list = (RecyclerView) ((androidx.fragment.app.FragmentActivity) com.belrazo.binder.ui.chat.ChatTestUtil.openChat(flow))
                .getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();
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
