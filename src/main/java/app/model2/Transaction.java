package app.model2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * A transaction (an action: approval, form, file request, e-sign, integration...) of a board:
 * object = the board, id = the transaction item. Its steps are items of the same board.
 */
public class Transaction extends BaseObject implements Parcelable {
    private String highlight;

    private Map<String, TransactionStep> stepsById = new HashMap<>();

    public Transaction() {
    }

    public Transaction(String objectId, String id) {
        super(objectId, id);
    }

    public static Transaction newInstance(String objectId, String id) {
        return new Transaction(objectId, id);
    }

    public static Transaction create(String objectId, String id) {
        return new Transaction(objectId, id);
    }

    public static Transaction fromIds(String objectId, String id) {
        return new Transaction(objectId, id);
    }

    public String getTransactionId() {
        return getId();
    }

    public String getBinder() {
        return getObjectId();
    }

    public void setBinder(String binder) {
        setObjectId(binder);
    }

    /** The board that holds this transaction. */
    public void setInnerBoardId(String innerBoardId) {
        setObjectId(innerBoardId);
    }

    public int getType() {
        return super.getInt("type");
    }

    /** The integration kind of the transaction ("Jumio", ...); "" for a plain one. */
    public String getSubType() {
        return super.getString("sub_type");
    }

    public int getTransactionType() {
        return getType();
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getState() {
        return getStatus();
    }

    public int getDetailStatus() {
        return super.getInt("detail_status");
    }

    /** The status label the transaction's creator set in place of the standard one; null without one. */
    public CustomStatus getCustomStatus() {
        String text = super.getString("custom_status");
        return TextUtils.isEmpty(text) ? null : new CustomStatus(text);
    }

    /** A creator-defined status label of a transaction (its "custom_status"). */
    public static class CustomStatus {
        private final String text;

        public CustomStatus(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getName() {
        return getTitle();
    }

    /** The vendor of an integration action (type 78). */
    public String getVendorId() {
        return super.getString("vendor_id");
    }

    /** The text a search matched in this action. */
    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getSubTitle() {
        return super.getString("sub_title");
    }

    public String getSubtitle() {
        return getSubTitle();
    }

    public String getDescription() {
        return super.getString("description");
    }

    public String getCallbackUrl() {
        return super.getString("callback_url");
    }

    public String getCustomData() {
        return super.getString("custom_data");
    }

    /** The integration account data (DocuSign/Jumio/app credentials) an integration action runs with: its JSON. */
    public String getIntegrationCredentials() {
        return getJson();
    }

    public String getJson() {
        return getCustomData();
    }

    /** The integration app of the action, as its custom data names it (app_id); "" without one. */
    public String getAppId() {
        JSONObject data = getParameters();
        return data == null ? "" : data.optString("app_id", "");
    }

    public String getReferenceId() {
        return super.getString("reference_id");
    }

    public String getTemplateID() {
        return super.getStringOrNull("template_id");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    /** 0: no expiration. */
    public long getExpirationDate() {
        return super.getLong("expiration_date");
    }

    public int getDueInTimeframe() {
        return super.getInt("due_in_timeframe");
    }

    public boolean getExcludeWeekends() {
        return super.getBoolean("exclude_weekends");
    }

    public boolean getHasCustomFolder() {
        return super.getBoolean("has_custom_folder");
    }

    public String getCustomFolderName() {
        return super.getString("custom_folder_name");
    }

    public boolean getEnableDecline() {
        return super.getBoolean("enable_decline");
    }

    /** The short id the transaction is shown with (meet request texts name it). */
    public String getShortId() {
        return super.getString("short_id");
    }

    /** The PDF a form transaction was saved as (its "pdf_file"), or null. */
    public Document3 getPdfFile() {
        String fileId = getString("pdf_file");
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        Document3 file = new Document3();
        file.setObjectId(objectId);
        file.setId(fileId);
        return file;
    }

    /** A form filled in a temporary board: its workflow step names that board and its view token. */
    public boolean hasTmpBoard() {
        WorkflowStep step = getTmpBoard();
        return step != null && !TextUtils.isEmpty(step.getTmpBoardId());
    }

    public WorkflowStep getTmpBoard() {
        return getWorkflowStep();
    }

    public long getTransactionSeq() {
        return getSequence();
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getDueTime() {
        return super.getLong("expiration_date");
    }

    public long getExpiryDate() {
        return getDueTime();
    }

    public long getDueDate() {
        return getDueTime();
    }

    public long getReminderTime() {
        return super.getLong("reminder_time");
    }

    /** Its start time (if it has one) has come. */
    public boolean isStarted() {
        return getStartTime() <= System.currentTimeMillis();
    }

    public long getStartTime() {
        return super.getLong("start_time");
    }

    public int getTimeout() {
        return super.getInt("timeout");
    }

    public boolean isCompleted() {
        return getStatus() == 30;
    }

    /** Completed (30), canceled (40) or expired (50): no step is current any more. */
    public boolean isClosed() {
        int status = getStatus();
        return status == 30 || status == 40 || status == 50;
    }

    /** Sent and not yet closed: status 10, as the app creates it and BinderTransactionUtil reads a started one. */
    public boolean isActive() {
        return getStatus() == 10;
    }

    /** It runs in a workflow whose status is active (20). */
    public boolean isWorkflowActive() {
        Workflow workflow = getWorkflow();
        return workflow != null && workflow.getStatus() == 20;
    }

    /** Its steps may be acted on now: not a draft, not closed, not deleted, and started. */
    public boolean canOperate() {
        return !isDraft() && !isClosed() && !isDeleted() && isStarted();
    }

    /** Saved but not yet sent to its assignees. */
    public boolean isDraft() {
        return super.getBoolean("is_draft");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isSignByOrder() {
        return super.getBoolean("sign_by_order");
    }

    /** The id of the action last chosen on the first step (its latest action log), or null. */
    public String getSelectedActionId() {
        TransactionStep first = getFirstStep();
        List<TransactionStepLog> logs = first == null ? null : first.getActionLogs();
        return logs == null || logs.isEmpty() ? null : logs.get(logs.size() - 1).getActionId();
    }

    /** The signed-in user created the transaction. */
    public boolean isOwner() {
        BoardUser creator = getCreator();
        return creator != null && creator.isMyself();
    }

    /** The signed-in user requested it (created it): isOwner. */
    public boolean isRequester() {
        return isOwner();
    }

    /** The id of the folder its files go to (its "custom_folder"), or null without one. */
    public String getCustomFolder() {
        String folder = super.getString("custom_folder");
        return TextUtils.isEmpty(folder) ? null : folder;
    }

    public BoardUser getCreator() {
        String creator = super.getString("creator");
        return TextUtils.isEmpty(creator) ? null : new BoardUser(objectId, creator);
    }

    public BoardUser getOwnerUser() {
        return getCreator();
    }

    public BoardUser getInitiator() {
        return getCreator();
    }

    /** The editor who prepares the transaction; a workflow step's editor overrides the property. */
    public BoardUser getEditor() {
        if (isInWorkflow() && getWorkflowStep() != null) {
            return getWorkflowStep().getEditor();
        }
        String editor = super.getString("editor");
        return TextUtils.isEmpty(editor) ? null : new BoardUser(objectId, editor);
    }

    public boolean isPreparationEnabled() {
        if (isInWorkflow() && getWorkflowStep() != null) {
            return getWorkflowStep().isPreparationEnabled();
        }
        return super.getBoolean("enable_preparation");
    }

    /** The kind of the transaction (its type). */
    public int getKind() {
        return getType();
    }

    public int getButtonType() {
        return super.getInt("button_type");
    }

    /** The kind of action (10 approval, 20 acknowledgement...): its type, as CREATE_TRANSACTION sends it. */
    public int getActionType() {
        return getType();
    }

    public int getCategory() {
        return super.getInt("category");
    }

    public String getProviderName() {
        return super.getString("provider_name");
    }

    public String getProvider() {
        return getProviderName();
    }

    public long getLastModifiedTime() {
        return getUpdatedTime();
    }

    /** The references (files and pages attached to it) not deleted, that pass the filter (null: all). */
    public List<BinderReference> getReferences(Function1<? super BinderReference, Boolean> filter) {
        List<BinderReference> result = new ArrayList<>();
        for (BinderReference reference : getAllReferencesOf(filter)) {
            if (!reference.isDeleted()) {
                result.add(reference);
            }
        }
        return result;
    }

    public List<BinderReference> getReferencesOf(Function1<? super BinderReference, Boolean> filter) {
        return getReferences(filter);
    }

    /** All references, deleted ones included, that pass the filter (null: all). */
    public List<BinderReference> getAllReferencesOf(Function1<? super BinderReference, Boolean> filter) {
        List<BinderReference> result = new ArrayList<>();
        for (String referenceId : super.getStringList("transaction_references")) {
            BinderReference reference = new BinderReference(objectId, referenceId);
            if (filter == null || Boolean.TRUE.equals(filter.invoke(reference))) {
                result.add(reference);
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(id);
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in.readString(), in.readString());
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /** The transaction's step list has been read (it names at least one step). */
    public boolean isStepListLoaded() {
        return !super.getStringList("steps").isEmpty();
    }

    /**
     * The steps, in the board's order (a new list each call, the caller's to sort). A step keeps
     * its view object while its id stays, so actions added to it are kept.
     */
    public List<TransactionStep> getSteps() {
        List<TransactionStep> steps = new ArrayList<>();
        Map<String, TransactionStep> known = new HashMap<>();
        for (String stepId : super.getStringList("steps")) {
            TransactionStep step = stepsById.get(stepId);
            if (step == null) {
                step = new TransactionStep(objectId, stepId);
            }
            known.put(stepId, step);
            steps.add(step);
        }
        stepsById = known;
        return steps;
    }

    /**
     * Whether the steps end with the closing step (type 200, the Edit/Complete step a template
     * approval gets after its assignees' steps).
     */
    public boolean isLastStep() {
        List<TransactionStep> steps = getSteps();
        return !steps.isEmpty() && steps.get(steps.size() - 1).getType() == 200;
    }

    /** A step still pending is the signed-in user's: the action waits on them. */
    public boolean isYourTurn() {
        for (TransactionStep step : getSteps()) {
            BoardUser assignee = step.getAssignee();
            if (step.isPending() && assignee != null && assignee.isMyself()) {
                return true;
            }
        }
        return false;
    }

    /** The step groups of the transaction: one per step_group id its steps carry (0 is none). */
    public List<TransactionGroup> getStepGroups() {
        List<TransactionGroup> groups = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (TransactionStep step : getSteps()) {
            int id = step.getGroupId();
            if (id != 0 && !ids.contains(id)) {
                ids.add(id);
                groups.add(new TransactionGroup(getObjectId(), String.valueOf(id)));
            }
        }
        return groups;
    }

    /** The transaction's workflow runs its steps in parallel (false outside a workflow). */
    public boolean isProcessInParallel() {
        Workflow workflow = getWorkflow();
        return workflow != null && workflow.isProcessInParallel();
    }

    /** The first of the steps; null when there is none. */
    public TransactionStep getFirstStep() {
        List<TransactionStep> steps = getSteps();
        return steps.isEmpty() ? null : steps.get(0);
    }

    public List<BoardUser> getAssignees() {
        List<BoardUser> users = new ArrayList<>();
        for (TransactionStep step : getSteps()) {
            BoardUser assignee = step.getAssignee();
            if (assignee != null && !users.contains(assignee)) {
                users.add(assignee);
            }
        }
        return users;
    }

    /** A step of a transaction: object = the board, id = the step item. */
    public static class TransactionStep extends BaseObject {

        private List<Action> actions;

        public TransactionStep() {
        }

        public TransactionStep(String objectId, String id) {
            super(objectId, id);
        }

        public int getType() {
            return super.getInt("type");
        }

        public int getStepType() {
            return getType();
        }

        public int getStatus() {
            return super.getInt("status");
        }

        public long getSequence() {
            return super.getLong("sequence");
        }

        public int getOrderNumber() {
            return super.getInt("order_number");
        }

        public int getGroupId() {
            return super.getInt("step_group");
        }

        public String getTransactionId() {
            return super.getString("transaction");
        }

        public String getCustomData() {
            return super.getString("custom_data");
        }

        public boolean isCompleted() {
            return getStatus() == 30;
        }

        /** The step still waits for its assignee (not started or in progress), as for transactions. */
        public boolean isPending() {
            int status = getStatus();
            return status == 10 || status == 20;
        }

        /** The step's assignee approves (an approval's deciding step). */
        public boolean isApprover() {
            return super.getBoolean("is_approver");
        }

        public boolean getCanCompleteManually() {
            return super.getBoolean("can_complete_manually");
        }

        public boolean isOptional() {
            return super.getBoolean("is_optional");
        }

        /** The step no longer takes part (e.g. its assignee left): never the current step. */
        public boolean isInactive() {
            return super.getBoolean("is_inactive");
        }

        public int getTransactionStepType() {
            return getType();
        }

        public boolean isSkipped() {
            return getStatus() == 40;
        }

        public boolean isViewed() {
            return super.getBoolean("is_viewed");
        }

        public BoardUser getAssignee() {
            String assignee = super.getString("assignee");
            return TextUtils.isEmpty(assignee) ? null : new BoardUser(objectId, assignee);
        }

        /** The id of the assigned member ("" without one). */
        public String getAssigneeId() {
            return super.getString("assignee");
        }

        public String getStepId() {
            return getId();
        }

        public BoardUser getUser() {
            return getAssignee();
        }

        public boolean isMine() {
            BoardUser assignee = getAssignee();
            return assignee != null && assignee.isMyself();
        }

        /**
         * The step's buttons, parsed once from its "actions" JSON; the list is kept, so buttons
         * a screen adds stay with the step until it is submitted.
         */
        public List<Action> getActions() {
            if (actions == null) {
                actions = new ArrayList<>();
                String json = super.getString("actions");
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            if (o != null) {
                                actions.add(StepAction.fromJson(o));
                            }
                        }
                    } catch (JSONException e) {
                        actions.clear();
                    }
                }
            }
            return actions;
        }

        public long getSequenceNumber() {
            return getSequence();
        }

        /** The step's place in the transaction. */
        public int getIndex() {
            return getOrderNumber();
        }

        public int getResultCode() {
            return super.getInt("result_code");
        }

        public List<TransactionStepLog> getLogs() {
            return getActionLogs();
        }

        public List<TransactionStepLog> getActionLogs() {
            List<TransactionStepLog> logs = new ArrayList<>();
            for (String logId : super.getStringList("action_logs")) {
                logs.add(new TransactionStepLog(objectId, logId));
            }
            return logs;
        }
    }

    /** A step as a feed refers to it. */
    public static class Step extends TransactionStep {

        public Step() {
        }

        public Step(String objectId, String id) {
            super(objectId, id);
        }

        public String getName() {
            return super.getString("name");
        }
    }

    /** A button of a step. */
    public static class Action {
        public String id;
        public String mId;
        public String style;
        public String label;
        public String mLabel;
        public String payload;
        public String feedMsg;
        public boolean primary;
        public boolean requireComment;
        public boolean disabled;
        public String type;
        public String mType;
        public String userId;
        public String message;
        public String fallback;
        /** Acknowledging needs a signature ("require_sign"). */
        public boolean mRequireSign;

        public Action(String id, String style, String label, String payload, String feedMsg,
                      boolean primary, boolean requireComment, boolean disabled, String type) {
            this.id = id;
            this.mId = id;
            this.style = style;
            this.label = label;
            this.mLabel = label;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.primary = primary;
            this.requireComment = requireComment;
            this.disabled = disabled;
            this.type = type;
            this.mType = type;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getStyle() {
            return style;
        }

        public String getPayload() {
            return payload;
        }

        public String getFeedMsg() {
            return feedMsg;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("style", style);
                o.put("label", label);
                o.put("payload", payload);
                o.put("feed_msg", feedMsg);
                o.put("primary", primary);
                o.put("require_comment", requireComment);
                o.put("disabled", disabled);
                o.put("type", type);
                if (userId != null) o.put("user_id", userId);
                if (message != null) o.put("message", message);
                if (fallback != null) o.put("fallback", fallback);
                if (mRequireSign) o.put("require_sign", true);
            } catch (JSONException e) {
                // the keys are literals; put fails only on NaN numbers, which are not used
            }
            return o;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** The action type the step screens build and submit. */
    public static class StepAction extends Action {

        public StepAction(String id, String style, String label, String payload, String feedMsg,
                          boolean primary, boolean requireComment, boolean disabled, String type) {
            super(id, style, label, payload, feedMsg, primary, requireComment, disabled, type);
        }

        static StepAction fromJson(JSONObject o) {
            StepAction a = new StepAction(o.optString("id", null), o.optString("style", null),
                    o.optString("label", null), o.optString("payload", null),
                    o.optString("feed_msg", null), o.optBoolean("primary"),
                    o.optBoolean("require_comment"), o.optBoolean("disabled"),
                    o.optString("type", null));
            a.userId = o.optString("user_id", null);
            a.message = o.optString("message", null);
            a.fallback = o.optString("fallback", null);
            a.mRequireSign = o.optBoolean("require_sign");
            return a;
        }
    }

    /** One entry of a step's action log: who did what. */
    public static class TransactionStepLog extends BaseObject {

        public TransactionStepLog() {
        }

        public TransactionStepLog(String objectId, String id) {
            super(objectId, id);
        }

        public String getUserId() {
            return super.getString("user_id");
        }

        public String getActionType() {
            return super.getString("action_type");
        }

        public long getSequence() {
            return super.getLong("sequence");
        }

        /** The id of the step action (button) this entry records. */
        public String getActionId() {
            return super.getString("action_id");
        }

        public long getCreatedTime() {
            return super.getLong("created_time");
        }
    }

    /** A group of steps that run together. */
    public static class TransactionGroup extends BaseObject {

        public TransactionGroup() {
        }

        public TransactionGroup(String objectId, String id) {
            super(objectId, id);
        }

        /** The step_group id its steps carry. */
        public String getGroupId() {
            return getId();
        }

        public int getType() {
            return super.getInt("type");
        }

        /** How the group completes (the completion_type it was created with). */
        public int getCompletionType() {
            return super.getInt("completion_type");
        }

        public int getStatus() {
            return super.getInt("status");
        }
    }

    /** The transaction may be reopened by its assignees after it is completed. */
    public boolean isReopenable() {
        return super.getBoolean("is_reopenable");
    }

    /** Started and not finished: status 10, as FeedInfo.isTransactionInProgress reads it. */
    public boolean isInProgress() {
        return getStatus() == 10;
    }

    /** The board (binder) that holds the transaction. */
    public Board getBoard() {
        return new Board(getBinder());
    }

    /** The id of the board that holds the transaction. */
    public String getRecord() {
        return getBinder();
    }

    public long getTotalSteps() {
        return getSteps().size();
    }

    public int getStatusCode() {
        return getStatus();
    }

    public String getTemplateName() {
        return super.getString("template_name");
    }

    public String getTemplateDescription() {
        return super.getString("template_description");
    }

    /**
     * The integration data the transaction carries (its custom data, JSON: for an e-signature
     * envelope the EnvelopeParams fields, envelope_id, template_id, documents); null without it.
     */
    public String getExtraInfo() {
        String info = getCustomData();
        return info == null || info.isEmpty() ? null : info;
    }

    public String getTemplateId() {
        return getTemplateID();
    }

    /** The workflow of the step this transaction belongs to; null outside a workflow. */
    public Workflow getWorkflow() {
        WorkflowStep step = getWorkflowStep();
        return step == null ? null : new Workflow(objectId, step.getWorkflow());
    }

    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    /** The integration the transaction runs, e.g. "Jumio": its sub type (what the new-action screens send as sub_type). */
    public String getIntegrationName() {
        return getSubType();
    }

    /** Whole days since the expiration date passed; 0 without one or before it. */
    public long getExpiredDays() {
        long expiration = getExpirationDate();
        if (expiration <= 0) {
            return 0;
        }
        long days = (System.currentTimeMillis() - expiration) / android.text.format.DateUtils.DAY_IN_MILLIS;
        return Math.max(days, 0);
    }

    /** Past its due date and not completed. */
    public boolean isOverdue() {
        long due = getDueDate();
        return due > 0 && due < System.currentTimeMillis() && !isCompleted();
    }

    /**
     * The transaction's custom data read as JSON (an envelope transaction keeps its envelope_id,
     * template_id and documents there); null without it or when it is not JSON.
     */
    public JSONObject getParameters() {
        String data = getCustomData();
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The member who completed it; null while nobody has. */
    public BoardUser getCompletedBy() {
        String user = super.getString("completed_by");
        return TextUtils.isEmpty(user) ? null : new BoardUser(objectId, user);
    }

    /** Its assignees may still change: it is neither closed nor deleted. */
    public boolean isReassignable() {
        return !isClosed() && !isDeleted();
    }

    /** It may be deleted on its own: a flow's step goes with its flow. */
    public boolean canDelete() {
        return !(isInWorkflow() && getWorkflowStep() != null);
    }

    public boolean isDeletable() {
        return canDelete();
    }

    /** The version of the transaction's form (200: handled by the newer flow). */
    public int getVersion() {
        return super.getInt("version");
    }
}
