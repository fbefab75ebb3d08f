/*
 * Carries the arguments of one clipboard check and, when the delayed message runs it, queues a
 * ClipboardReadTask on the same handler.
 */
package app.call.util;

import android.app.Activity;

class ClipboardCheckTask implements Runnable {
    final MeetUriHandler uriHandler;
    final Activity activity;
    final boolean showDialog;
    final MeetUriHandler.UriCallback callback;

    ClipboardCheckTask(MeetUriHandler uriHandler, Activity activity, boolean showDialog, MeetUriHandler.UriCallback callback) {
        this.uriHandler = uriHandler;
        this.activity = activity;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Posting again puts the read behind whatever the handler queue already holds, instead of
        // reading inside this message.
        uriHandler.handler.post(new ClipboardReadTask(this));
    }
}
