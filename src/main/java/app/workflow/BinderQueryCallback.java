/*
 * Finishes a local board sync. On success it posts an ActionItem on the default EventBus holding
 * the pending action, the presenter's board id and the queried binder. On failure it logs the
 * error and shows it on the attached view.
 */
package app.workflow;

import com.belrazo.util.Log;

import app.event.ActionItem;

import org.greenrobot.eventbus.EventBus;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

class BinderQueryCallback implements ResultCallback<UserBinder> {

    final LocalBoardSyncCallback syncCallback;

    BinderQueryCallback(LocalBoardSyncCallback syncCallback) {
        this.syncCallback = syncCallback;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(ChatPresenter.TAG, "queryBinder: success");
        // The id comes from the presenter's binderObject, not from the binder just returned.
        ActionItem item = new ActionItem(syncCallback.action, syncCallback.presenter.binderObject.getId(), binder);
        EventBus.getDefault().post(item);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ChatPresenter.TAG, "queryBinder: errorCode={}, message={}",
                errorCode, message);
        if (syncCallback.presenter.view != null) {
            syncCallback.presenter.view.showError();
        }
    }
}
