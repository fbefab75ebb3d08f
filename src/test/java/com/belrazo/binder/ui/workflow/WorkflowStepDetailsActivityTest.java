package com.belrazo.binder.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.workflow.WorkflowFragment;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import app.placeholder.ProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A flow step's details, opened from its row in the flow's workflow pane; its Delete removes it. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowStepDetailsActivityTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void stepDetailsShowAndDeleteTheStep() {
        WorkspaceJobs.signUp("Dora");
        // the org's "Home Renovation" template: "Site visit", then a conditional branch "Permit needed?"
        UserBinder flow = FlowJobs.newFlowFromTemplate("Dora kitchen", 1);
        ProjectActivity project = FlowStepJobs.open(flow);
        WorkflowFragment pane = (WorkflowFragment) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container);
        RecyclerView list = (RecyclerView) pane.requireView();
        FlowJobs.layOut(list);

        // a tap on the conditional branch's row opens its details
        assertEquals("Site visit|Permit needed?|", FlowJobs.shown(list).replace("||", "|"));
        list.getChildAt(1).performClick();
        Intent details = shadowOf(project).getNextStartedActivity();
        assertEquals(WorkflowStepDetailsActivity.class.getName(), details.getComponent().getClassName());
        WorkflowStepDetailsActivity page = Robolectric.buildActivity(WorkflowStepDetailsActivity.class, details).setup().get();
        FlowJobs.idle();
        RecyclerView rows = page.findViewById(app.R.id.recyclerview);
        FlowJobs.layOut(rows);
        String shown = FlowJobs.shown(rows);
        assertTrue(shown, shown.contains("Conditional branch|Permit needed?|Go on to the permit steps when the site needs one"));

        // Delete, then confirm: the server holds only the site visit and the page closes
        shadowOf(page).clickMenuItem(1002);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FlowJobs.idle();
        assertEquals(Arrays.asList("Site visit"), FlowStepJobs.stepNames(flow));
        assertTrue(page.isFinishing());
    }
}
