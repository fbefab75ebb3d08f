package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 9 job 8: a flow's to-do step edited: a tap on its row in the workflow pane opens its to-do for edit. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepEditTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOutAfter() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void todoStepIsRenamed() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Stella");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Stella onboarding");
        WorkspaceJobs.invite(flow, bob);
        InternalProjectActivity project = FlowStepJobs.open(flow);
        FlowStepJobs.fillAndSend(FlowStepJobs.newTodoStep(project), "Sign contract", flow, bob);
        RecyclerView list = (RecyclerView) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();

        // a tap on the to-do step's row (StepActionHandler) opens its to-do on the to-do screens, its name filled in
        FlowJobs.layOut(list);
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
