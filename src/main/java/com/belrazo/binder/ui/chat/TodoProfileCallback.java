/*
 * Logs the outcome of an operation with a Void result under the ChatPresenterImpl tag, and resets
 * the held interactor on both success and error, so each finished run leaves it reset.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.util.Log;

import app.interactor.BinderInteractor2;
import app.interactor.ResultCallback;

class TodoProfileCallback implements ResultCallback<Void> {
    final ChatPresenterImpl presenter;
    final BinderInteractor2 interactor;

    TodoProfileCallback(ChatPresenterImpl presenter, BinderInteractor2 interactor) {
        this.presenter = presenter;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess(Void result) {
        Log.i("ChatPresenterImpl", "todoProfileInteractorFunc: completed");
        interactor.reset();
    }
    @Override
    public void onError(int errorCode, String message) {
        Log.e("ChatPresenterImpl", "todoProfileInteractorFunc: errorCode={}, message={}", errorCode, message);
        interactor.reset();
    }
}
