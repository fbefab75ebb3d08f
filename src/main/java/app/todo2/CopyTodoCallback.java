package app.todo2;

import com.belrazo.util.Log;

import app.model2.TodoItem;
import app.model2.UserBinder;

import app.util2.DownloadTracker;

import app.interactor.Callback;

import app.mvp.BaseView;

/**
 * Handles the result of copyTodo into the target binder. On a move, deleteTodo on the
 * source continues in DeleteOriginalCallback. On a copy, the copy is recorded and progress hidden
 * here. Errors hide progress and show the message.
 */
class CopyTodoCallback implements Callback<TodoItem> {
    final TodoPresenter presenter;
    final UserBinder targetBinder;

    CopyTodoCallback(TodoPresenter presenter, UserBinder targetBinder) {
        this.presenter = presenter;
        this.targetBinder = targetBinder;
    }

    @Override
    public void onCompleted(TodoItem response) {
        Log.i(TodoPresenter.TAG, "copyTodo: success");
        if (presenter.isMove) {
            presenter.todoInteractor.deleteTodo(new DeleteOriginalCallback(this));
        } else {
            DownloadTracker.onTodoCopied(presenter.binderObject.getUserBoard(), targetBinder, (TodoItem) presenter.baseObject);
            presenter.hideProgress();
            BaseView baseView = presenter.view;
            if (baseView != null) {
                ((TodoView) baseView).onCopyCompleted();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(TodoPresenter.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMessage);
        presenter.hideProgress();
        presenter.showError(errorMessage);
    }
}
