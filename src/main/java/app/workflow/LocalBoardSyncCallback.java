/*
 * Second step of the local board sync that ChatPresenter starts before a call. It keeps the
 * presenter and the action to resume, and when the sync returns the new board id it queries that
 * binder through a team interactor, passing itself to BinderQueryCallback.
 */
package app.workflow;

import app.core.InteractorFactory;
import app.event.ActionItem;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;

class LocalBoardSyncCallback implements ResultCallback<String> {

    final ChatPresenter presenter;
    final ActionItem.ActionType action;

    LocalBoardSyncCallback(ChatPresenter presenter, ActionItem.ActionType action) {
        this.presenter = presenter;
        this.action = action;
    }

    @Override
    public void onCompleted(String boardId) {
        Log.i(ChatPresenter.TAG, "syncLocalBoard: response={}", boardId);
        InteractorFactory.getInstance()
                .createTeamInteractor()
                .queryBinder(boardId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(ChatPresenter.TAG, "syncLocalBoard: errorCode={}, message={}",
                errorCode, message);
        // Without an attached view the failure is only logged.
        if (presenter.view != null) {
            presenter.view.showError();
        }
    }
}
