/*
 * Turns the end of a background wait into an error for the anonymous join. Cancellation reports
 * MEPUnknownError (108). An unsuccessful result reports MEPNetworkError (104). A start or a
 * successful result reports nothing.
 */
package app.res;

import com.belrazo.util.Log;

import app.interactor.Callback2;

import executor.BackgroundExecutor;

/**
 * 监听 BackgroundExecutor 等待时的取消/超时事件
 */
final class JoinAnonymouslyListener implements BackgroundExecutor.Listener {
    final Callback2 callback;

    JoinAnonymouslyListener(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onCancelled() {
        if (callback != null) {
            Log.i("MEPClientInternal", "joinMeetAnonymously: cancelled");
            MepError err = MepError.MEPUnknownError;
            callback.onError(err.getErrorCode(), err.getErrorMessage());
        }
    }

    @Override
    public void onResult(boolean isSuccess) {
        // Only failure is reported here. Without a callback nothing happens, and the log line is
        // skipped too.
        if (!isSuccess && callback != null) {
            Log.i("MEPClientInternal", "joinMeetAnonymously: timeout");
            MepError err = MepError.MEPNetworkError;
            callback.onError(err.getErrorCode(), err.getErrorMessage());
        }
    }
}
