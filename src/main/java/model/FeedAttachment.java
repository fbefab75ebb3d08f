package model;

import app.model2.BaseObject;

/**
 * The item a feed carries as its attachment, read from the store: a link (url) or, without one,
 * a text, with the status and due time of the action it stands for.
 */
public class FeedAttachment extends BaseObject {

    public FeedAttachment(String objectId, String id) {
        super(objectId, id);
    }

    /** The link to preview; "" when the attachment is a text. */
    public String getUrl() {
        return getString("url");
    }

    public String getText() {
        return getString("text");
    }

    /** Below 30 the action is still open (its due date is shown). */
    public int getStatus() {
        return getInt("status");
    }

    /** The due time (ms); 0 when none is set. */
    public long getDueTime() {
        return getLong("due_time");
    }
}
