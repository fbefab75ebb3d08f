package app.workflow;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.vo.BinderWorkflowVO;
import com.belrazo.binder.ui.vo.WorkflowStepVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.feed.decision.ActionTypeFactory;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Workflow;
import app.model2.WorkflowMilestone;
import app.model2.WorkflowMilestoneConversionsKt;
import app.model2.WorkflowStep;
import app.util2.BinderActionUtil;
import app.workspace.MepCoreManager;
import base.BaseFragment;
import parcel.ParcelUtil;

/**
 * The step types a flow can take as a new step (AddNewStepActivity, "arg_add_step_mode"). Picking
 * one opens that type's editor through BinderActionUtil.openStepByType, after the step handed on (WorkflowStepVO)
 * or else the flow's last step.
 */
public class AddStepFragment extends BaseFragment {
    private static final String TAG = "AddStepFragment";

    // the step types openStepByType opens (form 20 and e-sign 50 only through the content library), then a milestone (1000)
    private static final int[] STEP_TYPES = {40, 41, 30, 31, 20, 50, 60, 74, 73, 70, 1000};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        boolean library = MepCoreManager.getInstance().getAclManager().isContentLibraryEnabled()
                && MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser();
        for (int type : STEP_TYPES) {
            if ((type == 20 || type == 50) && !library) {
                continue;
            }
            TextView item = new TextView(requireContext());
            item.setText(label(type));
            Drawable icon = ContextCompat.getDrawable(requireContext(), BinderActionUtil.getStepDrawableRes(type, null));
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            item.setCompoundDrawablePadding(padding);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> onStepTypeClick(type));
            list.addView(item);
        }
        return list;
    }

    /** The row's name: the step type's label; a new to-do (74) and a Jumio check (73) by their new-item names. */
    private String label(int type) {
        if (type == 1000) {
            return getString(app.R.string.Milestone);
        }
        if (type == 73 || type == 74) {
            return ActionTypeFactory.instance.forType(type == 73 ? 78 : 79).createDisplayInfo(requireContext(), "Jumio").getTemplate()
                    .getNewItemLabel();
        }
        return BinderActionUtil.getStepTypeLabel(type);
    }

    private void onStepTypeClick(int type) {
        Log.d(TAG, "onStepTypeClick: type={}", type);
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        // the content library (when on) picks a template of this step type (ContentLibraryListFragment2's action id)
        args.putInt("arg_action_type", type);
        args.putString("arg_action_subtype", type == 73 ? "Jumio" : null);
        Workflow workflow = readWorkflow(args);
        if (workflow == null) {
            Log.w(TAG, "onStepTypeClick: no workflow!");
            return;
        }
        // the flow's last step or milestone as its workflow pane lists them (every shown one, by order number)
        List<WorkflowStep> steps = new ArrayList<>(workflow.getFilteredSteps());
        for (WorkflowMilestone milestone : workflow.getMilestones()) {
            steps.add(WorkflowMilestoneConversionsKt.toStep(milestone));
        }
        WorkflowStep current = null;
        for (WorkflowStep step : steps) {
            if (current == null || step.getOrderNumber() >= current.getOrderNumber()) {
                current = step;
            }
        }
        // the step handed on (a step's details, "Add step": AbsFlowDetailsFragment.addStep) goes before the new one
        WorkflowStepVO handed = ParcelUtil.unwrap(args.getParcelable(WorkflowStepVO.NAME));
        if (handed != null) {
            current = handed.toWorkflowStep();
        }
        if (current == null) {
            current = new WorkflowStep();
            current.setObjectId(workflow.getObjectId());
        }
        int newPosition = args.getInt("new_step_position", 100);
        BinderActionUtil.openStepByType(requireContext(), args, current, type, newPosition);
    }

    private static Workflow readWorkflow(Bundle args) {
        Parcelable parcelable = args.getParcelable(BinderWorkflowVO.NAME);
        if (parcelable == null) {
            return null;
        }
        BinderWorkflowVO vo = ParcelUtil.unwrap(parcelable);
        Workflow workflow = new Workflow();
        workflow.setObjectId(vo.getObjectId());
        workflow.setId(vo.getItemId());
        return workflow;
    }
}
