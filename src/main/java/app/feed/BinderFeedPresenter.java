/*
 * Presenter behind the pinned-items screen. setBinderId creates a PinManager for the binder, and
 * attachView registers as its change listener and pushes the current items to the view. The
 * listener callbacks then forward later creations, updates and deletions. onFileAction unpins an
 * item and tells the view when that succeeds. detachView resets and drops the repository and
 * clears the view, so callbacks and unpin requests stop reaching the view.
 */
package app.feed;

import app.workspace.ChangeListener;
import app.workspace.PinManager;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import core.AppContext;

import app.model2.Activity2;

import app.interactor.ResultCallback;

class BinderFeedPresenter implements TimelinePresenter, ChangeListener<Activity2> {
    private final static String TAG = "m";

    /**
     * Null before attachView and after detachView; every callback checks it before forwarding.
     */
    private TimelineView view;
    private String binderId;
    private PinManager repository;

    @Override
    public void attachView(TimelineView view) {
        this.view = view;
        // The repository is used here without a check, so setBinderId must have run first. Loading
        // is shown before the synchronous getItems call and hidden right after onItemsLoaded.
        this.view.showLoading();
        repository.addListener(this);
        final List<Activity2> items = repository.getItems();

        if (this.view != null) {
            this.view.onItemsLoaded(items);
            this.view.hideLoading();
        }
    }

    @Override
    public void detachView() {
        // The null check makes a second detach harmless. After it, attachView needs a new
        // setBinderId call.
        if (this.repository != null) {
            repository.reset();
            repository = null;
        }

        this.view = null;
    }

    @Override
    public void onItemsCreated(final Collection<Activity2> items) {
        if (this.view != null) {
            this.view.onItemsCreated(items);
        }
    }

    @Override
    public void onItemsUpdated(final Collection<Activity2> items) {
        if (this.view != null) {
            this.view.onItemsUpdated(items);
        }
    }

    @Override
    public void onItemsDeleted(final Collection<Activity2> items) {
        if (this.view != null) {
            this.view.onItemsDeleted(items);
        }
    }

    @Override
    public void onFileAction(String type, String itemId) {
        if (this.repository != null) {
            // Sets pinned to false. On success the view, if still attached, shows its message; on
            // error only the code and message are logged.
            repository.setPinned(type, itemId, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.onEmpty();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    @Override
    public void setBinderId(String binderId) {
        this.binderId = binderId;
        // Each call replaces the repository with a new PinManager for this binder.
        this.repository = new PinManager(AppContext.getSdkClient(), this.binderId);
    }
}
