package model;

import app.model2.User;

/** A message of a chat as a search result: who wrote it, when, and its text. */
public class BinderComment {
    private final User creator;
    private final long timestamp;
    private final String text;

    public BinderComment(User creator, long timestamp, String text) {
        this.creator = creator;
        this.timestamp = timestamp;
        this.text = text;
    }

    public User getCreator() {
        return creator;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }
}
