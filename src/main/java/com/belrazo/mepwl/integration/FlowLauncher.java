/*
 * Turns a link's object sequence into a number and opens the flow's chat through
 * MepClientInternal.openChat. The callback's loading indicator stays up while the call runs, and
 * the result becomes finish() or onFailed(). objectType is only logged.
 */
package com.belrazo.mepwl.integration;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.interactor.Callback2;
import app.res.MepClientInternal;

/**
 * Opens the flow a link names (its workspace, at the object of object_seq when given), then tells
 * the link's callback.
 */
class FlowLauncher {
    private static final String TAG = "FlowLauncher";
    private final LinkRouter.LoginCallback callback;

    FlowLauncher(LinkRouter.LoginCallback callback) {
        this.callback = callback;
    }

    void launch(String flow, String objectSeq, String objectType) {
        // seq stays 0 unless objectSeq is non-empty and all digits: "12" gives 12, while "" or
        // "1a" give 0, which opens the chat without a target object.
        long seq = 0;
        if (!TextUtils.isEmpty(objectSeq) && TextUtils.isDigitsOnly(objectSeq)) {
            seq = Long.parseLong(objectSeq);
        }
        Log.d(TAG, "launch: flow={}, seq={}, type={}", flow, seq, objectType);
        callback.showLoading();
        MepClientInternal.openChat(flow, seq, null, new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.hideLoading();
                callback.finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.hideLoading();
                callback.onFailed();
            }
        });
    }
}
