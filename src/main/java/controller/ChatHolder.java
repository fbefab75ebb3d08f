package controller;

import api.ActionResult;
import app.model2.Feed;
import api.Todo;
import app.sdk.Callback;
import app.model2.Document2;
import app.model2.UserBinder;
import callback.Emitter;

/**
 * What the host app hands a controller: the callbacks it hears chats, feeds, to-dos, binders and
 * times through, and clear() to drop them.
 */
public interface ChatHolder {
    void clear();

    void setTodos(Callback<Todo> todos);

    void setUserBinders(Callback<UserBinder> userBinders);

    void setBinders(Callback<Document2> binders);

    void setChats(Callback<ActionResult> chats);

    void setFeeds(Callback<Feed> feeds);

    void setTimestamp(Emitter<Long> timestamp);
}
