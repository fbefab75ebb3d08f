/*
 * Abstract holder for the callbacks and the timestamp emitter a chat-related controller is given.
 * Each setter only stores its argument, and clear() nulls all six by calling the setters, so a
 * subclass that overrides a setter also sees the null. Getters expose four of the six; chats and
 * timestamp are only written here.
 */
package app.chat;

import controller.ChatHolder;

import api.ActionResult;
import app.model2.Feed;
import api.Todo;

import app.sdk.Callback;
import callback.Emitter;

import app.model2.Document2;
import app.model2.UserBinder;

public abstract class BaseController implements ChatHolder {
    private Callback<Document2> binders;
    private Callback<ActionResult> chats;
    private Callback<UserBinder> userBinders;
    private Callback<Feed> feeds;
    private Emitter<Long> timestamp;
    private Callback<Todo> todos;

    /**
     * Goes through the setters rather than the fields, so nothing stored here stays reachable
     * through this object afterwards.
     */
    @Override
    public void clear() {
        setFeeds(null);
        setChats(null);
        setTimestamp(null);
        setTodos(null);
        setUserBinders(null);
        setBinders(null);
    }

    @Override
    public void setTodos(Callback<Todo> todos) {
        this.todos = todos;
    }

    @Override
    public void setUserBinders(Callback<UserBinder> userBinders) {
        this.userBinders = userBinders;
    }

    @Override
    public void setBinders(Callback<Document2> binders) {
        this.binders = binders;
    }

    @Override
    public void setChats(Callback<ActionResult> chats) {
        this.chats = chats;
    }

    @Override
    public void setFeeds(Callback<Feed> feeds) {
        this.feeds = feeds;
    }

    @Override
    public void setTimestamp(Emitter<Long> timestamp) {
        this.timestamp = timestamp;
    }

    public Callback<Document2> getBinders() {
        return binders;
    }

    public Callback<Feed> getFeeds() {
        return feeds;
    }

    public Callback<UserBinder> getUserBinders() {
        return userBinders;
    }

    public Callback<Todo> getTodos() {
        return todos;
    }
}
