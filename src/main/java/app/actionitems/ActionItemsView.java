/*
 * Presenter contract bound to ActionItemsListView, adding message, title and progress calls.
 */
package app.actionitems;

import app.mvp.Presenter;

public interface ActionItemsView extends Presenter<ActionItemsListView,Void> {

    void showMessage(String message, Boolean fat);

    void showTitle(String title);

    void showProgress(boolean visible);
}
