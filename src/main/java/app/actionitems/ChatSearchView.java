package app.actionitems;

import app.model2.BinderInfo;
import app.model2.UserBinder;

import java.util.List;

import app.mvp.Presenter;

/**
 * Presenter contract that feeds search results and chat events to a ChatListView2.
 */
public interface ChatSearchView extends Presenter<ChatListView2, Void> {

    void showResults(List<SearchResultItem> results);

    void onChatEvent(UserBinder chat, BinderInfo status);

    void setLoading(boolean loading);
}
