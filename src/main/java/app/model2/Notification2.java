package app.model2;

import android.text.TextUtils;

import java.util.List;

/**
 * An entry of the current user's notification list (user_notifications): object = the user, id =
 * the notification item. Its texts, type codes and the ids of what it is about are properties.
 */
public class Notification2 extends BaseObject {

    public Notification2() {
    }

    public Notification2(String objectId, String id) {
        super(objectId, id);
    }

    public String getNotificationId() {
        return getId();
    }

    /** The notification's display texts; texts[1] is the title. */
    public List<String> getTexts() {
        return super.getStringList("texts");
    }

    public String getType() {
        return super.getString("type");
    }

    public String getSubtype() {
        return super.getString("sub_type");
    }

    public String getSubType() {
        return getSubtype();
    }

    public String getSubject() {
        return super.getString("subject");
    }

    @Override
    public String getBoardId() {
        return super.getString("board_id");
    }

    public String getBoardID() {
        return getBoardId();
    }

    public String getBoardType() {
        return super.getString("board_type");
    }

    public String getTeamID() {
        return super.getString("team_id");
    }

    public String getGroupId() {
        return getTeamID();
    }

    public String getTodoId() {
        return super.getString("todo_id");
    }

    public String getSignatureId() {
        return super.getString("signature_id");
    }

    public String getTransactionId() {
        return super.getString("transaction_id");
    }

    public String getRelationId() {
        return super.getString("relation_id");
    }

    /** The server's transaction type name, e.g. TRANSACTION_TYPE_TODO. */
    public String getTransactionType() {
        return super.getString("transaction_type");
    }

    /** The approval's kind by name, e.g. TRAM_APPROVAL or TRAM_APPROVAL_REVIEW. */
    public String getApprovalType() {
        return super.getString("approval_type");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public long getTodoSequence() {
        return super.getLong("todo_sequence");
    }

    public long getSignatureSequence() {
        return super.getLong("signature_sequence");
    }

    public long getTransactionSequence() {
        return super.getLong("transaction_sequence");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getTimestamp() {
        return getCreatedTime();
    }

    public long getDueDate() {
        return super.getLong("due_date");
    }

    public long getDueTime() {
        return getDueDate();
    }

    public long getSignedTime() {
        return super.getLong("signed_time");
    }

    public long getEventTime() {
        return super.getLong("event_time");
    }

    public boolean isSelf() {
        return super.getBoolean("is_self");
    }

    public boolean isSigned() {
        return super.getBoolean("is_signed");
    }

    public boolean isDismissed() {
        return super.getBoolean("is_dismissed");
    }

    public boolean isBoardDeleted() {
        return super.getBoolean("is_board_deleted");
    }

    public boolean isBoardArchived() {
        return super.getBoolean("is_board_archived");
    }

    /** The binder that holds the object with this id: the notification's board, "" when none. */
    public String findBinder(String id) {
        return TextUtils.isEmpty(id) ? "" : getBoardId();
    }

    /** The workflow step this notification is about, or null. */
    public WorkflowStep getWorkflowStep() {
        String stepId = super.getString("workflow_step");
        return TextUtils.isEmpty(stepId) ? null : new WorkflowStep(getBoardId(), stepId);
    }
}
