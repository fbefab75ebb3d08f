package app.binder.presenter;

import app.model2.Board;
import app.model2.UserBinder;

import app.view.MvpView;

/**
 * Conversation screen view. isSearching lets the caller query the search state.
 */
public interface ConversationView extends MvpView {

    boolean isSearching();

    void showConversation(UserBinder userBinder);

    void showBinderDetail(Board binderInfo);
}
