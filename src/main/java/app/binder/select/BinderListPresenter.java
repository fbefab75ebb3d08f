/*
 * Defines what the binder picker's presenter must do: load, page and search binders, restore the
 * list after search, and forward a chosen binder. It reports results to a BinderListView.
 */
package app.binder.select;

import app.mvp.Presenter;

import android.os.Bundle;

import java.util.List;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

public interface BinderListPresenter extends Presenter<BinderListView, Void> {

    void fetchBinders(ResultCallback<List<UserBinder>> callback);

    void loadBinders(boolean showCurrent, String filterOwnerId, boolean showFlow, int action);

    void forwardBinder(final UserBinder selectedBinder, final Bundle args);

    void loadMore();

    void search(String query, boolean loadMore);

    void onSearchCollapsed();
}
