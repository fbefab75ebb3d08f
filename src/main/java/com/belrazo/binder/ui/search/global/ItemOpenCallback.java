/*
 * Receives the binder fetched when a non-session search row is clicked, hides the progress
 * indicator, and opens the row by calling the GlobalSearchAdapter method for its type. A null
 * binder or an error shows the adapter's error dialog.
 */
package com.belrazo.binder.ui.search.global;

import common.Logger;

import app.res.MepClientInternal;

import com.belrazo.binder.ui.common.ProgressHelper;

import app.model2.UserBinder;

import app.interactor.ListItems;
import app.interactor.ResultCallback;

class ItemOpenCallback implements ResultCallback<UserBinder> {
    final GlobalSearchAdapter adapter;
    final String type;
    final ListItems.ListItem listItem;

    ItemOpenCallback(GlobalSearchAdapter adapter, String type, ListItems.ListItem listItem) {
        this.adapter = adapter;
        this.type = type;
        this.listItem = listItem;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        // Progress is hidden on both success and error.
        ProgressHelper.hideProgress();
        if (userBinder == null) {
            this.adapter.showErrorDialog();
            return;
        }
        // Types outside these branches, such as folder, do nothing after the fetch.
        if (GlobalSearchAdapter.isCommentType(this.type)) {
            this.adapter.openComment(userBinder, this.listItem);
        } else if ("file".equals(this.type) || "signature".equals(this.type)) {
            this.adapter.openItem(userBinder, this.listItem, this.type);
        } else if ("todo".equals(this.type)) {
            this.adapter.openTodo(userBinder, this.listItem);
        } else if ("transaction".equals(this.type)) {
            this.adapter.openTransaction(userBinder, this.listItem);
        } else if ("user_board".equals(this.type)) {
            // User binder rows skip the adapter and open the chat directly by row id.
            MepClientInternal.openChat(this.listItem.getId(), 0L, null, null);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // Errors are logged and, as for a null result, an error dialog is shown.
        ProgressHelper.hideProgress();
        Logger.d(GlobalSearchAdapter.TAG, "errorCode==" + errorCode + " ,message==" + message);
        this.adapter.showErrorDialog();
    }
}
