package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.mepsdk.util.UriUtil;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;

/**
 * An IO task that copies the pending shared URIs to scratch space and puts the copies into the
 * shared intent. Success hides progress and resumes handleSendAction. Failure hides progress and
 * finishes the activity.
 */
class StreamLoader extends ThreadHelper.Task<Boolean> {

    final PermissionResultHandler handler;

    StreamLoader(PermissionResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public Boolean doInBackground() {
        // Copy the shared streams into scratch space and hand over the copies.
        ArrayList<Uri> copies = (ArrayList<Uri>) UriUtil.persistAllToScratchSpace(handler.pendingUris);
        // The cast expects the copy helper to return an ArrayList. The stream extra becomes a list
        // of copies even when the intent was ACTION_SEND with one Uri.
        handler.intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, copies);
        return true;
    }

    @Override
    public void onSuccess(Boolean result) {
        ProgressHelper.hide();
        handler.activity.handleSendAction(handler.intent);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFail(Throwable e) {
        ProgressHelper.hide();
        handler.activity.finish();
    }
}
