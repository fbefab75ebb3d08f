package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9 job 8: a step added to a flow from its conversation's Edit menu (add-step screen, a To-Do). */
@RunWith(RobolectricTestRunner.class)
public class FlowStepAddTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOutAfter() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void todoStepIsAddedAfterTheLast() {
        String bob = WorkspaceJobs.signUp("Bob");
        WorkspaceJobs.signUp("Stella");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Stella onboarding");
        WorkspaceJobs.invite(flow, bob);
        InternalProjectActivity project = FlowStepJobs.open(flow);
        RecyclerView list = (RecyclerView) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();

        // a to-do needs its assignee (not the flow's owner): Bob
        NewActionActivity todo = FlowStepJobs.newTodoStep(project);
        FlowStepJobs.fillAndSend(todo, "Sign contract", flow, bob);

        assertTrue(todo.isFinishing());
        assertEquals(Arrays.asList("Collect documents", "Review documents", "Kick-off call", "Sign contract"),
                FlowStepJobs.stepNames(flow));
        FlowJobs.layOut(list);
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).endsWith("Kick-off call||Sign contract||"));
    }
}
