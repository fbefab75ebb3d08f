package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.res.ViewIds2;
import app.workflow.WorkflowFragment;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import app.placeholder.ProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A flow's steps, as its conversation lists them: a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void stepIsDeleted() {
        WorkspaceJobs.signUp("Stella");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Stella onboarding");
        // the flow conversation, as AndroidUtils.createChatIntent opens it: its steps in the workflow pane
        ProjectActivity project = FlowStepJobs.open(flow);
        WorkflowFragment pane = (WorkflowFragment) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container);
        RecyclerView list = (RecyclerView) pane.requireView();
        FlowJobs.layOut(list);
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).startsWith("Collect documents|"));

        // delete the last step: a long press on its row, then confirm
        FlowJobs.layOut(list);
        list.getChildAt(2).performLongClick();
        FlowJobs.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FlowJobs.idle();
        assertEquals(Arrays.asList("Collect documents", "Review documents"), stepNames(flow));
        FlowJobs.layOut(list);
        assertEquals(2, list.getChildCount());
    }

    /** The steps the server stand-in holds for the flow, in order. */
    private static List<String> stepNames(UserBinder flow) {
        List<String> names = new ArrayList<>();
        for (WorkflowStep step : FlowStepJobs.load(flow).getWorkflow().getSortedSteps()) {
            names.add(step.getName());
        }
        return names;
    }
}
