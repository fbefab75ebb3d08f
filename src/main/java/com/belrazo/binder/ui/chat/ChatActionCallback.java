package com.belrazo.binder.ui.chat;

import app.model2.BinderPage;

/**
 * Receives a chosen action with its icon, message and thread type, or a result code.
 */
public interface ChatActionCallback {
    void onActionSelected(BinderPage action, String icon, String message, String threadType);
    void onResult(int resultCode, String message);

    /** The share links of a page or file are ready (view, picture, download url). */
    default void onShareUrlsReady(BinderPage page, String viewUrl, String pictureUrl, String downloadUrl) {
        onActionSelected(page, viewUrl, pictureUrl, downloadUrl);
    }

    default void onShareUrlsError(int errorCode, String message) {
        onResult(errorCode, message);
    }
}
