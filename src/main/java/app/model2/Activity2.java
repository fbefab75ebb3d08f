/*
 * Wraps an activity record and reads its creation time, feed and base object (id and type) from
 * properties through the inherited property getters.
 */
package app.model2;

import android.text.TextUtils;

public class Activity2 extends BaseObject {
    private String feed;
    private String baseObject;
    private String baseObjectType;

    public Activity2() {
        super();
    }

    public Activity2(String id, String name) {
        super(id, name);
    }

    public long getCreatedTime() {
        return getLongProperty("created_time");
    }

    /**
     * The base object, its type and the feed are kept in fields after the first non-empty read. An
     * empty cached value is read again on every call, so a property that is still missing keeps
     * returning whatever the lookup gives.
     */
    public String getBaseObject() {
        if (TextUtils.isEmpty(baseObject)) {
            baseObject = getStringProperty("base_object");
        }
        return baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(baseObjectType)) {
            baseObjectType = getStringProperty("base_object_type");
        }
        return baseObjectType;
    }

    public String getFeed() {
        if (TextUtils.isEmpty(feed)) {
            feed = getStringProperty("feed");
        }
        return feed;
    }

    public String getFeedId() {
        return getFeed();
    }

    /** The kind of the activity's object ("file", "todo"...): its base object type. */
    public String getType() {
        return getBaseObjectType();
    }
}
