package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 9 job 8: a step added to a flow from its conversation's Edit menu (add-step screen, a To-Do), then edited: a tap on its
 * row in the workflow pane opens its to-do for edit.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStepEditTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void todoStepIsAddedAfterTheLastAndRenamed() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Stella");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Stella onboarding");
        WorkspaceJobs.invite(flow, bob);
        InternalProjectActivity project = FlowStepJobs.open(flow);
        RecyclerView list = (RecyclerView) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();

        // a to-do step added after the last (the Edit menu's add-step screen); a to-do needs its assignee (not the flow's owner): Bob
        NewActionActivity todo = FlowStepJobs.newTodoStep(project);
        FlowStepJobs.fillAndSend(todo, "Sign contract", flow, bob);
        assertTrue(todo.isFinishing());
        assertEquals(Arrays.asList("Collect documents", "Review documents", "Kick-off call", "Sign contract"),
                FlowStepJobs.stepNames(flow));
        FlowJobs.layOut(list);
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).endsWith("Kick-off call||Sign contract|Bob Tester|"));

        // a tap on the to-do step's row (StepActionHandler) opens its to-do on the to-do screens, its name filled in
        list.getChildAt(3).performClick();
        NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class,
                shadowOf(project).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        EditText name = FlowStepJobs.current(edit).requireView().findViewById(mep.R.id.action_name);
        assertEquals("Sign contract", name.getText().toString());
        FlowStepJobs.fillAndSend(edit, "Sign the contract", flow, bob);

        assertTrue(edit.isFinishing());
        WorkflowStep step = FlowStepJobs.steps(flow).get(3);
        assertEquals("Sign the contract", step.getBaseObjectTitle());
    }
}
