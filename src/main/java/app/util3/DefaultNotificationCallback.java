/*
 * Lets a pending step go on after a default-notification request finishes. Success and error are
 * both logged, and then both run the same Runnable, so the chain continues whatever the outcome.
 */
package app.util3;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;

class DefaultNotificationCallback implements ResultCallback<Void> {
    final QueryBinderCallback owner;
    final Runnable runnable;

    DefaultNotificationCallback(QueryBinderCallback owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("LocalBoardUtils", "applyDefaultNotificationSettings: success");
        this.runnable.run();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("LocalBoardUtils", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
        this.runnable.run();
    }
}
