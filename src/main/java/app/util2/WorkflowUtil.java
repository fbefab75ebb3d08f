package app.util2;

import app.chat.transaction.TransactionStepHelper;
import files.FileUtil;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Submission;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowMilestone;
import app.model2.WorkflowMilestoneConversionsKt;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;
import parcel.ParcelUtil;
import app.res.StringRes;
import app.evreza.StepViews;
import app.util.array.ListenerSet;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.belrazo.mepsdk.chat.AddNewStepActivity;
import com.belrazo.binder.ui.vo.BinderWorkflowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Flow Utility
 */
public class WorkflowUtil {

    private static final String TAG = "WorkflowUtil";

    /**
     * Checks if the flow has reached the step limit.
     *
     * @param flow WorkFlow
     * @return true if the flow has 200 or more steps
     */
    public static boolean isCompleted(Workflow flow) {
        // The limit is 200 steps, the same number that openAddStepScreen passes to the limit
        // alert; 199 steps gives false and 200 gives true.
        int totalSteps = flow.getTotalStepsForLimitCheck();
        return (totalSteps >= 200);
    }

    /**
     * Checks if the given step is client's turn
     */
    public static boolean isStepYourTurn(Workflow flow, WorkflowStep step) {
        // The step argument must be non-null, since it is dereferenced after the flow checks; both
        // the flow and the step must be in status 10 before any kind-specific check runs.
        if (flow == null) {
            Log.w(TAG, "isStepYourTurn: invalid workflow!");
            return false;
        }

        if (flow.getStatus() != 10) {
            return false;
        }

        if (step.getStatus() != 10) {
            return false;
        }

        // 启用了准备状态且步骤还未开始时，只检查编辑者
        if (step.isPreparationEnabled() && !isStepStarted(step)) {
            return StepViews.isAssigneeActive(step.getEditor());
        }
        // The check depends on the step kind: an assignable step defers to its transaction's
        // sequence, type 50 to the sign file's current signee, and type 60 to the to-do's
        // assignee. A missing object, a to-do with no assignee, or any other type falls through to
        // false.
        BaseObject obj = step.getBaseObject();
        if (BinderActionUtil.isAssignableStep(step)) {
            return obj != null && TransactionStepHelper.isSequenceComplete((Transaction) obj);
        } else if (step.getType() == 50) {
            if (obj == null) return false;
            Submission signee = ((Binder2) obj).getSignee();
            return signee != null && FileUtil.isMyTurnToSign(signee);
        } else if (step.getType() == 60) {
            if(obj == null) return false;
            TaskEntity task = (TodoItem)obj;
            if(task.getAssignee() != null) {
                return StepViews.isCurrentUser(task.getAssignee());
            }
        }

        return false;
    }

    /**
     * Checks if any step of flow is your turn
     */
    public static boolean hasStepYourTurn(Workflow flow) {
        // Returns at the first step whose turn belongs to the caller; an empty filtered list gives
        // false.
        if (flow.getStatus() != 10) {
            return false;
        }

        // Iterate steps
        List<WorkflowStep> steps = flow.getFilteredSteps();
        for (WorkflowStep step : steps) {
            if (isStepYourTurn(flow, step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ascending by order number through Float.compare; used by getFirstStep.
     */
    private static int compareStepsByPosition(WorkflowStep lhs, WorkflowStep rhs) {
        int pivot = Float.compare(lhs.getOrderNumber(), rhs.getOrderNumber());
        return pivot;
    }

    /**
     * Ascending by order number with plain comparisons; used by getStepNumber.
     */
    private static int compareStepsByPositionSafe(WorkflowStep lhs, WorkflowStep rhs) {
        if (lhs.getOrderNumber() == rhs.getOrderNumber()) {
            return 0;
        } else if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Same ordering as compareStepsByPosition; used by getStepIndex, where milestones converted to
     * steps are mixed into the list.
     */
    private static int compareStepsAndTemplates(WorkflowStep a, WorkflowStep b) {
        return Float.compare(a.getOrderNumber(), b.getOrderNumber());
    }

    /**
     * Ascending by order number with plain comparisons; used by getNextStep.
     */
    private static int compareStepsByOrder(WorkflowStep lhs, WorkflowStep rhs) {
        // Number compare
        if (lhs.getOrderNumber() == rhs.getOrderNumber()) {
            return 0;
        } else if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Gets the next step by a given step
     *
     * @param workflow current flow
     * @param step the base step
     * @return the next step. Or null if no next step
     */
    public static WorkflowStep getNextStep(Workflow workflow, WorkflowStep step) {
        List<WorkflowStep> filteredSteps = workflow.getFilteredSteps();
        // Sorting first makes list position follow order number, so the step after pos has the
        // next higher order number. A step not in the list (indexOf uses equals) or the last step
        // gives null. Example: for orders 1, 2.5 and 4, the step at 2.5 sits at pos 1 and the call
        // returns the step at 4.
        Collections.sort(filteredSteps, (a, b) -> compareStepsByOrder(a,b));
        int pos = filteredSteps.indexOf(step);
        if(pos == -1 || pos >= filteredSteps.size()-1) {
            return null;
        } else {
            return filteredSteps.get(pos+1);
        }
    }

    /**
     * Opens AddStepScreen
     *
     * @param ctx Context
     */
    public static void openAddStepScreen(Context ctx, UserBinder binder, Bundle args) {
        if (binder == null) {
            return;
        }

        // 如果flow已经超过200步，弹出提示不显示add step页面
        Board board = new Board(binder.getBoardId());
        // Only the board's latest workflow is checked against the 200-step limit; when it is over
        // the limit, an alert reports the current count and no screen opens.
        Workflow workflow = board.getLatestWorkflow();
        if (workflow != null && isCompleted(workflow)) {
            int totalSteps = workflow.getTotalStepsForLimitCheck();
            BinderActionUtil.showStepLimitAlert(ctx, totalSteps, 200, null);
            return;
        }

        // Copying into a fresh Bundle leaves the caller's args untouched, and a "UserBinderVO" the
        // caller already supplied is kept rather than rebuilt from the binder.
        Bundle newArgs = new Bundle();
        if (args != null) {
            newArgs.putAll(args);
        }

        if (!newArgs.containsKey("UserBinderVO")) {
            UserBinderVO uvo = UserBinderVO.fromUserBinder(binder);
            Parcelable userBinderParcelable = ParcelUtil.wrap(uvo);
            newArgs.putParcelable("UserBinderVO", userBinderParcelable);
        }

        // Add-step mode is forced on even if args carried another value for this key.
        newArgs.putBoolean("arg_add_step_mode", true);

        // The workflow snapshot is wrapped as a Parcelable so the activity receives it through the
        // intent extras along with the binder.
        BinderWorkflowVO flowVo = new BinderWorkflowVO();
        flowVo.copyFrom(workflow);
        Parcelable binderWorkflowParcelable = ParcelUtil.wrap(flowVo);
        newArgs.putParcelable("BinderWorkflowVO", binderWorkflowParcelable);
        ctx.startActivity(AddNewStepActivity.Companion.createIntent(ctx, newArgs));
    }

    /**
     * Edits the project's flow (ProjectActivity's edit menu, shown when canEdit): the flow is
     * edited by adding steps to it, on the add-step screen.
     */
    public static void openEdit(Context ctx, UserBinder binder, Bundle args) {
        openAddStepScreen(ctx, binder, args);
    }

    public static boolean canEditFlow(Workflow flow) {
        // Editing a flow depends only on the permissions of the flow's board, not on the flow's
        // status.
        if (flow == null) {
            Log.w(TAG, "allowUserToEdit: invalid flow!!");
            return false;
        }

        Board board = new Board(flow.getBoardId());
        return hasEditPermission(board);
    }

    public static boolean canEdit(Workflow flow) {
        return canEditFlow(flow);
    }

    public static boolean canUpdateFlow(WorkflowStep step) {
        return canEditStep(step);
    }

    /** The step a transaction stands for may be edited (the "Edit Content" entry of the action page). */
    public static boolean isActionEditable(BaseObject baseObject) {
        return canEditStep(baseObject);
    }

    /** A transaction's step may be removed from its flow. */
    public static boolean isRemovable(Transaction transaction) {
        // Delegates to canRemoveStep on the transaction's own step, so the transaction must be
        // non-null, and a transaction without a step gives false.
        return canRemoveStep(transaction.getWorkflowStep());
    }

    /** A step may be added to the flow this step belongs to. */
    public static boolean canAddStep(WorkflowStep step) {
        // A Workflow is rebuilt from the step's board id and workflow reference, and it must then
        // pass both the permission and the status test of canAddStepAfter.
        return step != null && canAddStepAfter(new Workflow(step.getBoardId(), step.getWorkflow()));
    }

    /** Reassigning is off for an action whose assignee or text comes from dynamic data (as the to-do page hides its reassign entry). */
    public static boolean isReassignDisabled(BaseObject baseObject) {
        return BinderActionUtil.matchesSearchFilter(baseObject);
    }

    public static int getStepPosition(Board board, BaseObject baseObject) {
        // Same result as getStepNumber: 0 for a parallel flow, -1 when the object is not found,
        // and otherwise a 1-based number.
        return getStepNumber(board, baseObject);
    }

    /** The step an object (a to-do, a transaction) stands for may be edited. */
    public static boolean canEditStep(BaseObject baseObject) {
        // A null object and an object without a step both reach the null-step branch and give
        // false.
        return canEditStep(baseObject == null ? null : baseObject.getWorkflowStep());
    }

    /** An object of a step may be copied to another binder where its step may be edited. */
    public static boolean canCopyStep(BaseObject baseObject) {
        return canEditStep(baseObject);
    }

    public static boolean canEditStep(WorkflowStep step) {
        if (step == null) {
            Log.w(TAG, "allowUserToEdit: invalid step!!");
            return false;
        }

        // As in canEditFlow, only board permissions decide; the step's status plays no part here.
        Board board = new Board(step.getBoardId());
        return hasEditPermission(board);
    }

    private static boolean hasEditPermission(Board board) {
        // Operator precedence makes this internal owner OR manage-users right OR (read-only board
        // AND the organization allows member editing); the read-only flag alone grants nothing.
        boolean isInternal = board.getOwner().isSignedInUser();
        boolean isCollaborationFlows = BinderActionUtil.canManageInternalUsers();
        return isInternal || isCollaborationFlows
                || board.isReadOnly() && MyProfileInteractorImpl.getInstance().getOrganization().isMemberEditEnabled();
    }

    public static boolean canAddStepAfter(Workflow flow) {
        if (flow == null) {
            Log.w(TAG, "canAddStepAfter: invalid flow!");
            return false;
        }

        // Statuses up to 20 pass, so steps can still be added to a flow in status 20, whereas
        // canEditContent requires exactly 10.
        int flowStatus = flow.getStatus();
        Log.d(TAG, "canAddStepAfter: flowStatus={}", flowStatus);
        return canEditFlow(flow) && flowStatus <= 20;
    }

    public static boolean canEditContent(BaseObject content) {
        if (content == null) {
            return false;
        }

        WorkflowStep step = null;
        boolean isDone = false;
        boolean actionBtnClicked = false;
        // Each supported object type supplies its step and completion flag; for any other type the
        // step stays null and isDone stays false.
        if (content instanceof Transaction) {
            Transaction tr = (Transaction) content;
            step = tr.getWorkflowStep();
            int btnType = tr.getButtonType();
            // Button types 77 and 90 block editing outright, before any step or board check.
            if (btnType == 77 || btnType == 90) {
                return false;
            }

            // Only a transaction can have a pending first step; for to-dos and sign files this
            // flag stays false.
            actionBtnClicked =  TransactionStepHelper.isFirstStepPending(tr);
            isDone = tr.isCompleted();

        } else if (content instanceof TodoItem) {
            TodoItem task = (TodoItem) content;
            step = task.getWorkflowStep();
            isDone = task.isCompleted();
        } else if (content instanceof Binder2) {
            Binder2 ad = (Binder2) content;
            step = ad.getWorkflowStep();
            isDone = ad.isCompleted();
        }

        Log.d(TAG, "canEditContent: actionBtnClicked={}", actionBtnClicked);

        Board board = new Board(content.getBoardId());
        boolean isInternal = board.getOwner().isSignedInUser();
        // With a step, four conditions decide: edit permission, flow status exactly 10, no pending
        // first step, and a step status of 10 or below. isDone is not consulted on this path.
        if (step != null) {
            Workflow flow = new Workflow(step.getBoardId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(TAG, "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

            return canEditStep(step)
                    && flowStatus == 10
                    && !actionBtnClicked
                    && stepStatus <= 10;
        }

        // Without a step, entity-level permission is checked first, and then the object must be
        // neither completed nor pending.
        if (!BinderActionUtil.canEditEntity(isInternal, content)) {
            return false;
        }

        return !isDone && !actionBtnClicked;
    }

    public static boolean canEditStepContent(WorkflowStep step) {
        // Applies the same step rule as canEditContent, minus the object's pending check; step
        // must be non-null.
        Workflow flow = new Workflow(step.getBoardId(), step.getWorkflow());
        int flowStatus = flow.getStatus();
        int stepStatus = step.getStatus();
        Log.d(TAG, "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

        return canEditStep(step)
                && flowStatus == 10
                && stepStatus <= 10;
    }

    public static boolean canCompleteContent(BaseObject content) {
        // Placeholders are never completable, and only the signed-in owner of a type-one board may
        // complete anything.
        if (content == null || content.isPlaceholder()) {
            return false;
        }

        Board board = new Board(content.getBoardId());
        BoardUser owner = board.getOwner();
        if (!board.isTypeOne() || owner == null || !owner.isSignedInUser()) {
            return false;
        }

        boolean result = false;
        int transactionStatus;
        if (content instanceof Transaction) {
            Transaction tr = (Transaction) content;
            transactionStatus = tr.getStatus();
            // in flow
            result = isStepStarted(tr.getWorkflowStep())
                    && (transactionStatus == 10 || transactionStatus == 40);

        } else if (content instanceof Binder2) {
            Binder2 ad = (Binder2) content;
            int adStatus = ad.getStatus();
            // in flow
            result = isStepStarted(ad.getWorkflowStep()) &&
                    (adStatus == 20 || adStatus == 40);
        }
        return result;
    }

    public static boolean canRemoveStep(WorkflowStep step) {
        if (step == null) {
            Log.w(TAG, "canRemoveStep: invalid step!");
            return false;
        }
        if (!canEditStep(step)) {
            return false;
        }
        Workflow flow = new Workflow(step.getBoardId(), step.getWorkflow());
        int flowStatus = flow.getStatus();
        int stepStatus = step.getStatus();
        // Only a type-76 step in status 10 is held back; any other type or status passes this
        // test.
        boolean stepRemovable = step.getType() != 76
                || stepStatus != 10;

        Log.d(TAG, "canRemoveStep: flowStatus={}, stepStatus={}, canRemove={}", flowStatus, stepStatus, stepRemovable);
        // The flow must also be below status 30, so a flow at 30 or above blocks every removal.
        return flowStatus < 30
                && stepRemovable;
    }

    public static boolean canReopenContent(BaseObject content) {
        if (content == null) {
            return false;
        }

        WorkflowStep step = null;
        boolean isDone = false;
        // Resuming is allowed by default, and only a transaction's button type can turn it off.
        boolean supportResume = true;
        if (content instanceof Transaction) {
            Transaction tr = (Transaction) content;
            step = tr.getWorkflowStep();
            isDone = tr.getStatus() == 30;

            // Button types 78, 77, 75, 0, 80 and 90 rule out reopening a transaction.
            supportResume = tr.getButtonType() != 78
                    && tr.getButtonType() != 77
                    && tr.getButtonType() != 75
                    && tr.getButtonType() != 0
                    && tr.getButtonType() != 80
                    && tr.getButtonType() != 90;

        } else if (content instanceof TodoItem) {
            TodoItem ti = (TodoItem) content;
            step = ti.getWorkflowStep();
            isDone = ti.isCompleted();

        } else if (content instanceof Binder2) {
            Binder2 adf = (Binder2) content;
            step = adf.getWorkflowStep();
            isDone = adf.isClosed();
        }

        Board board = new Board(content.getBoardId());
        boolean isInternal = board.getOwner().isSignedInUser();
        // With a step, reopening needs entity permission and a step status of exactly 20; isDone
        // counts only for objects without a step.
        if (step != null) {
            Workflow flow = new Workflow(step.getBoardId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(TAG, "canReopenContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            return BinderActionUtil.canEditEntity(isInternal, content) && stepStatus == 20 && supportResume;
        }

        // Without a step, the object must be done (transaction status 30, a completed to-do or a
        // closed sign file), and board.isAcd() must be false.
        return isDone && BinderActionUtil.canEditEntity(isInternal, content) && supportResume && !board.isAcd();
    }

    /**
     * 检查一个分支步骤是否应该在流程中编辑
     */
    public static boolean isStepEditableInFlow(Workflow flow, WorkflowStep step) {
        // The flow must be at status 10 or below, and the step must satisfy isAbMainBranch while
        // isParentAbStepCompleted is still false; a null flow or step gives false.
        if (flow != null && flow.getStatus() <= 10) {
            if (step != null && step.isAbMainBranch() && !step.isParentAbStepCompleted()) {
                return true;
            }
        }
        return false;
    }

    public static Set<String> getMemberNames(Workflow flow) {

        // Names are collected into a set, so a person assigned to several steps appears once;
        // steps come from getSteps rather than the filtered list the other helpers use.
        Set<String> assigeeNames = new ListenerSet<>();

        List<WorkflowStep> steps = flow.getSteps();
        for (WorkflowStep step : steps) {
            List<BoardUser> assignees = step.getVisibleAssignees();
            for (BoardUser a : assignees) {
                assigeeNames.add(a.getDisplayName());
            }
        }

        return assigeeNames;
    }

    public static WorkflowStep getFirstStep(Workflow workflow) {
        List<WorkflowStep> wfSteps = workflow.getFilteredSteps();
        // After sorting, index 0 holds the lowest order number; an empty list gives null.
        Collections.sort(wfSteps, (a, b) -> compareStepsByPosition(a,b));
        if (wfSteps.isEmpty()) {
            return null;
        }

        return wfSteps.get(0);
    }

    public static int getStepNumber(Board board, BaseObject baseObject) {
        int stepNumber = -1;
        if (board == null) return stepNumber;

        if (board.isTypeOne()) {
            Workflow workflow = board.getLatestWorkflow();
            if (workflow != null) {
                // A parallel flow gives 0 for every object, which sets it apart from -1 for not
                // found.
                if (workflow.isProcessInParallel()) {
                    return 0;
                }

                List<WorkflowStep> wfSteps = workflow.getFilteredSteps();
                Collections.sort(wfSteps, (a, b) -> compareStepsByPositionSafe(a, b));

                int size = wfSteps.size();
                for(int i = 0; i < size; i++) {
                    WorkflowStep ws = wfSteps.get(i);
                    // Numbering is 1-based in ascending order-number order. It stays -1 when the
                    // board is null or not type one, there is no workflow, or no step holds the
                    // object. A step of a kind with no action (no base object) holds none.
                    if (ws.getBaseObject() != null && ws.getBaseObject().equals(baseObject)) {
                        return i+1;
                    }
                }
            }
        }

        return stepNumber;
    }

    public static WorkflowRole findVariable(Workflow flow, String varRef) {
        if (flow == null) {
            return null;
        }

        // The first role whose variable reference equals varRef wins; varRef must be non-null
        // because equals is called on it, and a null flow or no match gives null.
        List<WorkflowRole> roles = flow.getRoles();
        for (WorkflowRole r : roles) {
            if (varRef.equals(r.getVariableReference())) {
                return r;
            }
        }

        return null;
    }

    public static String getVariableValue(Context ctx, Workflow flow, final String varRef) {
        WorkflowRole role = null;
        // Does the same lookup as findVariable, but on a miss or a null flow it returns the
        // localized default role label instead of null.
        if (flow != null) {
            List<WorkflowRole> roles = flow.getRoles();
            for (WorkflowRole r : roles) {
                if (varRef.equals(r.getVariableReference())) {
                    role = r;
                    break;
                }
            }
        }

        String varName;
        if (role != null) {
            varName = role.getLabelText();
        } else {
            varName = ctx.getString(StringRes.default_role_label);
        }

        return varName;
    }

    public static long getStepDueDate(Workflow workflow, WorkflowStep step) {
        if (workflow == null) {
            Log.w(TAG, "getStepDueDate: invalid workflow!");
            return 0;
        }

        // Only a running flow and step (status 10) report a due date; every other case gives 0,
        // including a missing object or another step type.
        if (workflow.getStatus() != 10 || step.getStatus() != 10) {
            return 0;
        }

        long dueDate = 0;
        // Uses the same dispatch as isStepYourTurn: the transaction's due date for an assignable
        // step, the sign file's for type 50, and the to-do's for type 60.
        if (BinderActionUtil.isAssignableStep(step)) {
            if (step.getBaseObject() != null) {
                Transaction tr = (Transaction) step.getBaseObject();
                dueDate = tr.getDueDate();
            }
        } else if (step.getType() == 50) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((Binder2) step.getBaseObject()).getDueDate();
            }
        } else if (step.getType() == 60) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((TodoItem) step.getBaseObject()).getDueDate();
            }
        }
        return dueDate;
    }

    public static int getStepIndex(Workflow flow, WorkflowStep targetStep) {
        // Milestones are added to a copy, so the flow's own list stays unchanged, and steps and
        // milestones are then sorted together by order number. The index therefore counts
        // milestones ahead of the target and is -1 when the target is absent. Example: steps at 1
        // and 3 with a milestone at 2 give index 2 for the step at 3.
        List<WorkflowStep> list = new ArrayList<>(flow.getFilteredSteps());
        List<WorkflowMilestone> templates = flow.getMilestones();
        for (WorkflowMilestone m : templates) {
            list.add(WorkflowMilestoneConversionsKt.toStep(m));
        }

        Collections.sort(list, (a, b) -> compareStepsAndTemplates(a, b));
        return list.indexOf(targetStep);
    }

    public static WorkflowMilestone findStepTemplate(WorkflowStep targetStep, List<WorkflowMilestone> milestones) {
        WorkflowMilestone ret = null;

        float targetOrder = targetStep.getOrderNumber();
        // The milestones must be sorted ascending by order number, because the loop stops at the
        // first one past the target. Example: milestones at 1, 5 and 9 with a target at 6 return
        // the one at 5; a target below 1 or an empty list returns null.
        for (WorkflowMilestone m : milestones) {
            float milestoneOrder = m.getOrderNumber();
            if (milestoneOrder <= targetOrder) {
                ret = m;
            } else {
                break;
            }
        }

        return ret;
    }

    public static long getFlowDueDate(Workflow workflow) {
        long dueDate = 0;
        // A flow not in status 10 reports no due date.
        if (workflow.getStatus() != 10) {
            return dueDate;
        }

        for (WorkflowStep step : workflow.getFilteredSteps()) {
            // Because && binds before ||, a zero result so far always takes the next value.
            // Example: step dates 0, 300 and 200 move the result to 0, then 300, then 200; the
            // result stays 0 only if no step has a date.
            long stepDueDate = getStepDueDate(workflow, step);
            // 取非0的最早due时间
            if(dueDate == 0 || dueDate > stepDueDate && stepDueDate != 0) {
                dueDate = stepDueDate;
            }
        }

        return dueDate;
    }

    public static boolean isTaskFinished(Transaction tr) {
        // Button types 78, 75 and 77 mark a finished task; all three are also among the types that
        // canReopenContent refuses.
        int buttonType = tr.getButtonType();
        return buttonType == 78
                || buttonType == 75
                || buttonType == 77;
    }

    public static boolean isStepStarted(WorkflowStep step) {
        if (step == null)
            return false;

        // No step, or a step without an object, counts as not started.
        BaseObject bo = step.getBaseObject();
        if (bo == null)
            return false;

        // For a placeholder, the step's status is used instead of the object's, with threshold 6.
        if (bo.isPlaceholder()) {
            return step.getStatus() >= 6;
        }

        if (bo instanceof Transaction) {
            Transaction tr = (Transaction) bo;
            int stepStatus = tr.getStatus();
            if (stepStatus >= 10) {
                return true;
            }
        } else if (bo instanceof Binder2) {
            Binder2 ad = (Binder2) bo;
            int stepStatus = ad.getStatus();
            if (stepStatus >= 20) {
                return true;
            }
        }

        return false;
    }

    public static boolean isVariableReference(String ref) {
        // Example: "${role}" gives true and "role" gives false; ref must be non-null.
        return ref.startsWith("${") && ref.endsWith("}");
    }


    /**
     * The status line of a feed's referenced to-do, sign file or transaction: "completed" once the
     * object is; "" otherwise (the row keeps its own text).
     */
    public static String getTitleText(app.model2.BinderReference reference) {
        // Only the first referenced object is examined; a null reference or a null or empty list
        // gives the empty string.
        java.util.List<BaseObject> objects = reference == null ? null : reference.getReferences();
        BaseObject object = objects == null || objects.isEmpty() ? null : objects.get(0);
        return object != null && object.isCompleted() ? core.AppContext.getString(StringRes.completed) : "";
    }
}
