/*
 * Opens the workflow step a link points to, reporting to UriHandler's callback. It parses the step
 * sequence, passes the object type to the chat in a Bundle, shows progress while openChat runs,
 * and reports the link handled or failed.
 */
package com.belrazo.mepwl.integration;

import android.os.Bundle;
import android.text.TextUtils;

import app.interactor.Callback2;
import app.res.MepClientInternal;

/**
 * Opens the workflow step a link names: its workspace, at the step's sequence (object_seq), the
 * object type going along to the chat.
 */
class WorkflowStepHandler {
    private final UriHandler.LoginCallback callback;

    WorkflowStepHandler(UriHandler.LoginCallback callback) {
        this.callback = callback;
    }

    void open(String binderId, String objSequence, String objType) {
        // The parsing matches FlowLauncher: "7" gives 7, while an empty string or "x7" gives 0.
        long seq = !TextUtils.isEmpty(objSequence) && TextUtils.isDigitsOnly(objSequence) ? Long.parseLong(objSequence) : 0;
        Bundle args = new Bundle();
        // Stored even when objType is null, under the "object_type" key the chat reads.
        args.putString("object_type", objType);
        callback.showProgress();
        MepClientInternal.openChat(binderId, seq, args, new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.hideProgress();
                callback.onLinkHandled();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.hideProgress();
                callback.onLinkFailed();
            }
        });
    }
}
