/*
 * Models one to-do of a board on top of the inherited key-value store, reading each field by key
 * through the inherited getters; many methods are aliases that return another getter's value under
 * the name a caller expects. The object id is the board id, and getBinder, getRecord,
 * getTodoBinder and getReferences all build on it. innerBoardId is the one field held here rather
 * than in the store, and only getInnerBoardId reads it. Assignee-based answers (isMine, getTeam)
 * and attachments derive objects on each call instead of caching them.
 */
package app.model2;

import android.text.TextUtils;

/**
 * A to-do of a board: object = the board, id = the todo item.
 */
public class TodoItem extends TaskEntity implements TodoMeta {

    /**
     * Kept only in this object; setInnerBoardId stores it and getInnerBoardId falls back to the
     * object id when it is null or empty.
     */
    private String innerBoardId;

    public TodoItem() {
    }

    public TodoItem(String objectId, String id) {
        setObjectId(objectId);
        setId(id);
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public String getBinder() {
        return getObjectId();
    }

    public String getTitle() {
        return getName();
    }

    public String getDescription() {
        return getNote();
    }

    public int getType() {
        return super.getInt("todo_type");
    }

    @Override
    public long getDueDate() {
        return super.getLong("due_date");
    }

    public int getDueInTimeframe() {
        return super.getInt("due_in_timeframe");
    }

    public boolean getExcludeWeekends() {
        return super.getBoolean("exclude_weekends");
    }

    public int getEditableEditorType() {
        return super.getInt("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return super.getInt("completable_editor_type");
    }

    public long getDueTime() {
        return getDueDate();
    }

    public boolean hasDueTime() {
        // Only a positive due_date counts, so a stored 0 (no due date) gives false.
        return getDueDate() > 0;
    }

    public long getStartTime() {
        return super.getLong("start_time");
    }

    public long getEndTime() {
        return super.getLong("end_time");
    }

    public long getEnabledTime() {
        return super.getLong("enabled_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getReminderTime() {
        // Comes from the inherited per-user reminder, not from a stored key of this class;
        // getRemindDate reaches the same value through this method.
        return getMyReminderTime();
    }

    public int getCommentsCount() {
        return super.getInt("total_comments");
    }

    public boolean isDone() {
        return isCompleted();
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isBookmarked() {
        return isMarked();
    }

    /** Assigned to the current user. */
    public boolean isMine() {
        BoardUser assignee = getAssignee();
        // A to-do with no assignee is never counted as the current user's, rather than failing on
        // null.
        return assignee != null && assignee.isMyself();
    }

    @Override
    public Board getTodoBinder() {
        String boardId = getObjectId();
        return TextUtils.isEmpty(boardId) ? null : new Board(boardId);
    }

    public String getInnerBoardId() {
        // For example, innerBoardId "" with object id "B1" returns "B1", while "B2" returns "B2".
        return TextUtils.isEmpty(innerBoardId) ? getObjectId() : innerBoardId;
    }

    public void setInnerBoardId(String innerBoardId) {
        this.innerBoardId = innerBoardId;
    }

    /** The to-do's attachments (references), deleted ones left out. */
    public java.util.List<BinderReference> getReferences() {
        java.util.List<BinderReference> result = new java.util.ArrayList<>();
        for (String referenceId : super.getStringList("references")) {
            // Each reference id is wrapped with this to-do's board id, so the references are
            // looked up in the same board.
            BinderReference reference = new BinderReference(objectId, referenceId);
            // Each reference's own deleted flag decides; the result is a new list on each call,
            // and getAttachments returns the same.
            if (!reference.isDeleted()) {
                result.add(reference);
            }
        }
        return result;
    }

    public java.util.List<BinderReference> getAttachments() {
        return getReferences();
    }

    /** The team the to-do is assigned to (through its assignee), or null. */
    public UserTeam getTeam() {
        BoardUser assignee = getAssignee();
        // The team comes only through the assignee, so an unassigned to-do has none.
        return assignee == null ? null : assignee.getTeam();
    }

    public int getAssigneeType() {
        return super.getInt("assignee_type");
    }

    public int getAssignMode() {
        return super.getInt("assign_mode");
    }

    /** The id of the board that holds the to-do. */
    public String getRecord() {
        return getBinder();
    }

    public String getTemplateName() {
        return super.getString("template_name");
    }

    public String getTemplateDescription() {
        return super.getString("template_description");
    }

    public String getSubtitle() {
        return super.getString("sub_title");
    }

    /** The workflow step this to-do is the base object of, or null. */
    public WorkflowStep getFlowStep() {
        return getWorkflowStep();
    }

    public long getRemindDate() {
        return getReminderTime();
    }

    /** The to-do's share link; "" when it has none yet. */
    public String getShareLink() {
        return super.getString("share_link");
    }

    public int getTodoType() {
        return getType();
    }

    /** Waiting for its turn (its flow step has not started): not yet workable. */
    public boolean isPending() {
        return super.getBoolean("is_pending");
    }
}
