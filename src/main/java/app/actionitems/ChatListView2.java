/*
 * View contract for a chat list: data-change refresh and search-result display.
 */
package app.actionitems;

import app.mvp.BaseView;

import java.util.List;

public interface ChatListView2 extends BaseView, ChatActionListener {

    void onDataChanged();

    void showSearchResults(List<SearchResultItem> results);
}
