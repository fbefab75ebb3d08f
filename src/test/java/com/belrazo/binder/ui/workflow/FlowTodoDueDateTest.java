package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.TodoItem;
import app.res.ViewIds2;
import app.util2.TimeFormatter;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.ActionJobs;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 28 job 2: to-do steps added to a flow with a due date picked keep it: the server holds it, and the owner and the assignee see it on the step's to-do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTodoDueDateTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void todoStepsKeepTheirDueDates() {
        String bob = WorkspaceJobs.signUp("Bob");
        String stella = WorkspaceJobs.signUp("Stella");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Stella onboarding");
        WorkspaceJobs.invite(flow, bob);
        InternalProjectActivity project = FlowStepJobs.open(flow);

        for (String name : new String[]{"Sign contract", "Send invoice"}) {
            NewActionActivity todo = FlowStepJobs.newTodoStep(project);
            ActionFlows.pickDueDate(todo, FlowStepJobs.current(todo).requireView()); // today, at the time offered
            FlowStepJobs.fillAndSend(todo, name, flow, bob);
            assertTrue(todo.isFinishing());
        }
        List<WorkflowStep> steps = FlowStepJobs.steps(flow);
        for (WorkflowStep step : steps.subList(steps.size() - 2, steps.size())) {
            TodoItem todo = (TodoItem) step.getBaseObject();
            assertTrue(step.getName(), todo.getDueDate() > 0);
        }
        // each of them opens the flow and taps the last step's row: its to-do shows the due date kept
        for (String who : new String[]{bob, stella}) {
            ChatTestUtil.signIn(who);
            InternalProjectActivity opened = FlowStepJobs.open(flow);
            RecyclerView list = (RecyclerView) opened.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();
            FlowJobs.layOut(list);
            list.getChildAt(list.getChildCount() - 1).performClick();
            NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, shadowOf(opened).getNextStartedActivity()).setup().get();
            FlowJobs.idle();
            ActionJobs.shot(edit, "i28-flow-todo-due-date");
            TextView due = FlowStepJobs.current(edit).requireView().findViewById(mep.R.id.action_due_date);
            assertEquals(TimeFormatter.formatDate(((TodoItem) steps.get(steps.size() - 1).getBaseObject()).getDueDate()), due.getText().toString());
            edit.finish();
            opened.finish();
        }
    }
}
