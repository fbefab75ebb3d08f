/*
 * Describes an entry in a board's flow. It reads counts, flags and dates from server properties
 * and turns its base object id and numeric type into a typed model object. getBaseObject, and
 * getCommentOrPageCount through it, build a fresh object on each call. The base object type and
 * the base-object feed are kept in fields between calls.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;

/**
 * A FlowItem entity aggregates below object as its attributes:
 * <p>
 * 1. A task entity for all kinds objects
 * <p>
 * 2. base object which may be a media item, page, comment, todo, signature, user binder, file, transaction or workflow.
 */

public class FlowItem extends TaskEntity {

    /**
     * 0 means not yet read; getBaseObjectType reads the property again for as long as the cached
     * value stays 0.
     */
    private int objectType = 0;

    public FlowItem() {
        super();
    }

    public int getTotalComments() {
        return getIntProperty("total_comments");
    }

    public boolean isFlowTodo() {
        return getBooleanProperty("flow_is_todo");
    }

    /** The row of the item shows its sender's name and time (a flow to-do row does not). */
    public boolean showsNameAndTime() {
        return !isFlowTodo();
    }

    public boolean isBookmarked() {
        return getBooleanProperty("is_bookmarked");
    }

    @Override
    public long getCreatedTime() {
        return getLongProperty("created_time");
    }

    @Override
    public long getDueDate() {
        return getLongProperty("due_date");
    }

    @Override
    public String getBinder() {
        return getStringProperty("board_id");
    }

    public BaseObject getBaseObject() {
        String baseObjectId = getStringProperty("base_object");
        BaseObject obj = null;
        if (!TextUtils.isEmpty(baseObjectId)) {
            int type = getBaseObjectType();
            if (type == 10) {
                obj = new MediaItem();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 20) {
                obj = new BinderPage();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 30) {
                obj = new PositionComment();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 40) {
                obj = new TodoItem();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 50) {
                obj = new Binder2();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 60) {
                obj = new UserBinder();
                obj.setId(baseObjectId);
                obj.setObjectId(client.getUserObjectId());
            } else if (type == 70) {
                obj = new Document2();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            } else if (type == 80) {
                obj = Transaction.create(objectId, baseObjectId);
            } else if (type == 90) {
                obj = new Workflow();
                obj.setId(baseObjectId);
                obj.setObjectId(objectId);
            }
        }
        return obj;
    }

    public int getBaseObjectType() {
        if (objectType == 0) {
            objectType = getIntProperty("base_object_type");
        }
        return objectType;
    }

    /**
     * A page base object answers with its own comment count. Every other type, and a null base
     * object, uses total_comments.
     */
    public int getCommentOrPageCount() {
        BaseObject object = getBaseObject();
        if (object instanceof BinderPage) {
            return ((BinderPage) object).getCommentsCount();
        } else {
            return getTotalComments();
        }
    }

    /**
     * Keeps the feed in the inherited feed field. It is rebuilt when base_object_feed changes and
     * cleared to null when that id is empty.
     */
    public Feed getBaseObjectFeed() {
        String feedId = getStringProperty("base_object_feed");
        if (!TextUtils.isEmpty(feedId)) {
            if (feed == null || !Objects.equals(feedId, feed.getId())) {
                feed = new Feed();
                feed.setId(feedId);
                feed.setObjectId(objectId);
            }
        } else {
            feed = null;
        }

        return feed;
    }

    /** The feed that created the flow's base object. */
    public Feed getFeed() {
        return getBaseObjectFeed();
    }
}
