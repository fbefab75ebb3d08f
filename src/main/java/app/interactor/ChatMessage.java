package app.interactor;

import app.model2.BaseObject;

/**
 * One of the current user's tags (an item of the user's "tags" list): a key with its value.
 */
public class ChatMessage extends BaseObject {

    public ChatMessage() {
    }

    public String getKey() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }

    public long getTimestamp() {
        return getLong("updated_time");
    }

    /** The tag's key, also read as its type. */
    public String getType() {
        return getKey();
    }

    /** The tag's value, also read as its url. */
    public String getUrl() {
        return getValue();
    }
}
