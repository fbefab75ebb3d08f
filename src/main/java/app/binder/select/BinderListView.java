package app.binder.select;

import app.mvp.BaseView;

import app.model2.UserBinder;

import java.util.List;

/**
 * View for the binder picker: shows the empty state and the item list.
 */
public interface BinderListView extends BaseView {
    void setEmptyVisible(boolean visible);
    void setListItems(List<UserBinder> items);

    /** The list shows no chats (before a new search or load fills it). */
    default void clearItems() {
        setListItems(new java.util.ArrayList<>());
    }
}
