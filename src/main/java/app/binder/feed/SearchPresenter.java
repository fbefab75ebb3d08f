/*
 * Keeps service requests from a BoardSyncAdapter sorted into an open list and a closed list, and
 * pushes the list for the current tab, with both totals, to the attached view. loadItems creates
 * the repository and subscribes to its create, update and delete callbacks. attachView then
 * rebuilds both lists from the repository's items. Changes that arrive while no view is attached
 * still update the lists.
 */
package app.binder.feed;

import app.workspace.BoardSyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import core.AppContext;

import app.model2.UserBinder;

import app.workspace.ChangeListener;

public class SearchPresenter implements SearchPresenterContract, ChangeListener<UserBinder> {

    private BoardSyncAdapter repository;
    private SearchResultsView view;
    /**
     * Both lists hold only items with one of the four statuses that classifyItem accepts.
     */
    private List<UserBinder> openItems = new ArrayList<>();
    private List<UserBinder> closedItems = new ArrayList<>();
    /**
     * Tag of the tab being shown. It must match the tags SearchFragment gives its tabs, and any
     * other value selects the closed list.
     */
    private String currentTab = "sr_status_open_tag";

    /**
     * Statuses 10 and 20 go to the open list, and 30 and 40 go to the closed list. Any other
     * status is left out of both lists, so the item is not shown.
     */
    private void classifyItem(UserBinder item) {
        if (item.getAcdSrStatus() == 10L || item.getAcdSrStatus() == 20L) {
            openItems.add(item);
        }  else if (item.getAcdSrStatus() == 30L || item.getAcdSrStatus() == 40L) {
            closedItems.add(item);
        }
    }

    /**
     * Does nothing until loadItems has created the repository. After that, both lists are emptied
     * and refilled, and a null result is treated as empty.
     */
    private void refresh() {
        if (repository != null) {
            List<UserBinder> results = repository.getItems();

            openItems.clear();
            closedItems.clear();
            if (results != null) {
                for (UserBinder result : results) {
                    classifyItem(result);
                }
            }
            if (view != null) {
                view.showItems(currentTab.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
            }
        }
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            classifyItem(item);
        }

        if (view != null) {
            view.showItems(currentTab.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    /**
     * An updated item is first taken out of whichever list holds it, matched by equals, and then
     * classified again. A status change from 20 to 30 therefore moves it from the open list to the
     * closed list.
     */
    @Override
    public void onItemsUpdated(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
            classifyItem(item);
        }

        if (view != null) {
            view.showItems(currentTab.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    /**
     * Stores the tag so that later callbacks show the same list.
     */
    @Override
    public void selectTab(String tag) {
        currentTab = tag;
        if (view != null) {
            view.showItems(tag.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onViewDetached() {

    }

    /**
     * Only drops the view; the repository listener stays registered.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Creates a new repository on each call and registers this presenter as its listener.
     */
    @Override
    public void loadItems(Void aVoid) {
        this.repository = new BoardSyncAdapter(AppContext.getSdkClient());
        this.repository.addListener(this);
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
        }

        if (view != null) {
            view.showItems(currentTab.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }

    @Override
    public void attachView(SearchResultsView view) {
        this.view = view;
        refresh();
    }
}
