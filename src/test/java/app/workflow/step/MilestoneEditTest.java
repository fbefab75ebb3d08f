package app.workflow.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.interactor.WorkflowInteractor;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowMilestone;
import app.res.ViewIds2;
import app.workflow.WorkflowFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import app.placeholder.ProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.chat.AddNewStepActivity;
import com.belrazo.mepwl.SignedOut;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A milestone added to a completed flow reopens it (status 20 -> 10); the milestone renamed, then deleted, from the flow's pane. */
@RunWith(RobolectricTestRunner.class)
public class MilestoneEditTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void milestoneReopensTheCompletedFlowIsRenamedAndDeleted() {
        WorkspaceJobs.signUp("Mila");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Mila onboarding");
        complete(flow);
        assertEquals(20, FlowStepJobs.load(flow).getWorkflow().getStatus());
        ProjectActivity project = FlowStepJobs.open(flow);

        // Edit -> the add-step screen -> Milestone -> its name -> Create
        AddNewStepActivity add = (AddNewStepActivity) FlowStepJobs.tapMenu(project, ViewIds2.menu_edit);
        LinearLayout types = (LinearLayout) add.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container).requireView();
        assertTrue(FlowJobs.shown(types), FlowJobs.shown(types).endsWith("Milestone|"));
        types.getChildAt(types.getChildCount() - 1).performClick();
        MXStackActivity editor = save(shadowOf(add).getNextStartedActivity(), null, "Kickoff");
        assertTrue(editor.isFinishing());
        assertEquals(Collections.singletonList("Kickoff"), milestoneNames(flow));
        assertEquals(10, FlowStepJobs.load(flow).getWorkflow().getStatus());

        // the milestone is listed in the flow's pane; a tap opens it for editing
        WorkflowFragment pane = (WorkflowFragment) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container);
        RecyclerView list = (RecyclerView) pane.requireView();
        FlowJobs.layOut(list);
        assertEquals(4, list.getChildCount());
        assertEquals("Kickoff||", FlowJobs.shown(list.getChildAt(3)));
        list.getChildAt(3).performClick();
        editor = save(shadowOf(project).getNextStartedActivity(), "Kickoff", "Kickoff meeting");
        assertTrue(editor.isFinishing());
        assertEquals(Collections.singletonList("Kickoff meeting"), milestoneNames(flow));
        FlowJobs.layOut(list);
        assertEquals("Kickoff meeting||", FlowJobs.shown(list.getChildAt(3)));

        // a long press on it, then confirm: the milestone is deleted
        list.getChildAt(3).performLongClick();
        FlowJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FlowJobs.idle();
        assertEquals(Collections.<String>emptyList(), milestoneNames(flow));
        FlowJobs.layOut(list);
        assertEquals(3, list.getChildCount());
    }

    /** The milestone editor the intent opens: checks the name it shows, types a new one and saves. */
    private static MXStackActivity save(Intent intent, String shown, String name) {
        MXStackActivity editor = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        FlowJobs.idle();
        Fragment page = editor.getSupportFragmentManager().getFragments().get(0);
        EditText title = page.requireView().findViewById(ViewIds2.et_title);
        if (shown != null) {
            assertEquals(shown, title.getText().toString());
        }
        title.setText(name);
        Toolbar bar = page.requireView().findViewById(ViewIds2.toolbar);
        bar.getMenu().findItem(ViewIds2.action_save).getActionView().performClick();
        FlowJobs.idle();
        return editor;
    }

    /**
     * The server marks a flow completed when its last step is done (the stand-in does not follow
     * step completion): the flow is given status 20 through the app's own flow-status request.
     */
    private static void complete(UserBinder flow) {
        WorkflowInteractor interactor = new WorkflowInteractor();
        interactor.attach(FlowStepJobs.load(flow).getWorkflow(), null, null);
        interactor.updateFlowStatus(20, null, null);
        FlowJobs.idle();
    }


    /** The milestones the server stand-in holds for the flow, in order. */
    private static List<String> milestoneNames(UserBinder flow) {
        List<String> names = new ArrayList<>();
        Workflow workflow = FlowStepJobs.load(flow).getWorkflow();
        for (WorkflowMilestone m : workflow.getMilestones()) {
            names.add(m.getName());
        }
        return names;
    }
}
