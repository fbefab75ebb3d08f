package app.binder.presenter;

import app.model2.Board;
import app.model2.UserBinder;

import app.mvp.BaseView;

/**
 * Conversation screen view. isSearching lets the caller query the search state.
 */
public interface ConversationView extends BaseView {

    boolean isSearching();

    void showConversation(UserBinder userBinder);

    void showBinderDetail(Board binderInfo);

    /** Opens a to-do or flow entity of the chat (its details page). */
    boolean openTodoOrFlow(app.model2.TaskEntity entity, boolean anchor);
}
