package app.actionitems;

import app.model2.BinderInfo;
import app.model2.UserBinder;

/**
 * Mutable pair of a chat and its BinderInfo. Both fields start as null.
 */
public class SearchResultItem {

    private BinderInfo status;
    private UserBinder chat;

    public BinderInfo getStatus() {
        return status;
    }

    public UserBinder getChat() {
        return chat;
    }

    /** The contact of the result (its relation). */
    public BinderInfo getUser() {
        return status;
    }

    public UserBinder getUserBinder() {
        return chat;
    }

    public void setStatus(BinderInfo status) {
        this.status = status;
    }

    public void setChat(UserBinder chat) {
        this.chat = chat;
    }
}
