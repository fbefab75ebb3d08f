/*
 * View contract for the action items list, fed UserBinder lists by status, a new-versus-old list
 * change, or an empty state.
 */
package app.actionitems;

import app.mvp.BaseView;

import app.model2.UserBinder;

import java.util.List;

public interface ActionItemsListView extends BaseView {

    void showCompletedItems(List<UserBinder> items);
    void showPendingItems(List<UserBinder> items);
    void showOverdueItems(List<UserBinder> items);
    void showAllItems(List<UserBinder> items);
    void showItemChanges(List<UserBinder> items, List<UserBinder> oldItems);
    void showEmptyState();

}
