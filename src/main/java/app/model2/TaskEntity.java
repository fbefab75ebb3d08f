/*
 * Reads a task's fields from its property store and wraps the creator and assignee ids as
 * BoardUser objects under the same binder, reusing each while its id stays the same. The binder is
 * the task's object id, which setBinder overwrites.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Base for tasks. Subclasses supply due date, binder and created time.
 */
public abstract class TaskEntity extends BaseObject {
    /**
     * Not read or written in this class.
     */
    protected Feed feed;
    private BoardUser creator;
    private BoardUser assignee;

    /**
     * Same caching rule as getCreator: an empty assignee clears the cached user, and a changed id
     * builds a new one.
     */
    public BoardUser getAssignee() {
        String p = this.getString("assignee");
        if (!TextUtils.isEmpty(p)) {
            if (assignee == null || !Objects.equals(assignee.getId(), p)) {
                this.assignee = new BoardUser();
                assignee.setId(p);
                assignee.setObjectId(this.objectId);
            }
        } else {
            assignee = null;
        }
        return assignee;
    }

    public BoardUser getCreator() {
        String p = super.getString("creator");
        if (!TextUtils.isEmpty(p)) {
            if (creator == null || !Objects.equals(p, creator.getId())) {
                creator = new BoardUser();
                creator.setId(p);
                creator.setObjectId(objectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getName() {
        return this.getString("name");
    }

    public String getNote() {
        return this.getString("note");
    }

    public long getMyReminderTime() {
        return this.getLong("my_reminder_time");
    }

    public abstract long getDueDate();

    public long getSequence() {
        return this.getLong("sequence");
    }

    public boolean isCompleted() {
        return this.getBoolean("is_completed");
    }

    public boolean isMarked() {
        return this.getBoolean("is_marked");
    }

    public abstract String getBinder();

    /** The binder (board) that holds this item. */
    public void setBinder(String binder) {
        // getBinder is abstract, so whether it returns this value depends on the subclass.
        setObjectId(binder);
    }

    public abstract long getCreatedTime();

    public String getTitle() {
        return getString("title");
    }

    public int getStatus() {
        return getInt("status");
    }
}
