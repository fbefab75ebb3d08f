package app.todo2;

import com.belrazo.util.Log;

import app.model2.TodoItem;
import app.model2.UserBinder;

import app.util2.DownloadTracker;

import app.interactor.Callback;

import app.mvp.BaseView;

/**
 * Final step of a move, run after deleteTodo on the source finishes. It records the move from the
 * source user board to the target. Progress is cleared on success and on error; errors show the
 * message.
 */
class DeleteOriginalCallback implements Callback<Void> {

    private final CopyTodoCallback copyCallback;

    DeleteOriginalCallback(CopyTodoCallback copyCallback) {
        this.copyCallback = copyCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(TodoPresenter.TAG, "onCompleted called with: response = {}", response);
        UserBinder sourceBinder = copyCallback.presenter.binderObject.getUserBoard();
        DownloadTracker.onTodoMoved(sourceBinder, copyCallback.targetBinder, (TodoItem) copyCallback.presenter.baseObject);
        copyCallback.presenter.hideProgress();
        BaseView baseView = copyCallback.presenter.view;
        if (baseView != null) {
            ((TodoView) baseView).onDataUpdated();
            copyCallback.presenter.view.onMoveCompleted();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(TodoPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
        copyCallback.presenter.hideProgress();
        copyCallback.presenter.showError(errorMessage);
    }
}
