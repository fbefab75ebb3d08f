/*
 * A link handler that reports success to an optional listener once its link is handled inline. It
 * ignores the resolved binder, and it does nothing when no listener is given.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import com.belrazo.util.Log;

import app.link.LinkHandler;
import app.model2.Group2;

class HomeLinkHandler extends LinkHandler {

    private static final String TAG = "g";
    private final HomeLinkListener listener;

    public HomeLinkHandler(Uri link, HomeLinkListener listener) {
        super(link);
        Log.d(TAG, "HomeLinkHandler: ");
        this.listener = listener;
    }

    @Override
    public void onLinkHandled(Group2 binder) {
        Log.d(TAG, "handleLink: ");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public boolean isInlineHandled() {
        return true;
    }

    public interface HomeLinkListener extends LinkListener {
        void onSuccess();
    }

}
