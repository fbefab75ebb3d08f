/*
 * Mutable holder for one mention entry: the media item, the user, the text, feed and entry ids, a
 * sort key and several long time values. The mentions list fills it through setters and reads it
 * through getters.
 */
package mention;

import app.model2.BoardUser;
import app.model2.MediaItem;

public class MentionFeedItem {
    private MediaItem binder;
    private BoardUser user;
    private long sortKey;
    private String text;
    private String feedId;
    private String entryId;
    /**
     * Passed together with the text to open the chat when the user taps a mention in
     * MentionsListFragment.
     */
    private long timestamp;
    private long lastReadTime;
    private long updatedTime;

    public BoardUser getUser() {
        return user;
    }

    public MediaItem getBinder() {
        return binder;
    }

    public long getSortKey() {
        return sortKey;
    }

    public String getText() {
        return text;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getEntryId() {
        return entryId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getUpdatedTime() { return updatedTime; }

    public void setUser(BoardUser user) {
        this.user = user;
    }

    public void setBinder(MediaItem binder) {
        this.binder = binder;
    }

    public void setSortKey(long sortKey) {
        this.sortKey = sortKey;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Stores into updatedTime even though the parameter is named updateTime.
     */
    public void setUpdatedTime(long updateTime) {
        this.updatedTime = updateTime;
    }
    /**
     * Prints only entryId, so two items with the same entry id log identically whatever their
     * other fields hold.
     */
    @Override
    public String toString() {
        return "BinderFeedWrapper{" +
                "id='" + entryId + '\'' +
                '}';
    }
}
