/*
 * Callbacks through which the presenter reports pin updates, finished uploads and files rejected
 * before import.
 */
package com.belrazo.mepsdk.quicklink;

import app.mvp.BaseView;

import app.model2.Board;

/**
 * The contract quick link view.
 */

public interface QuickLinkView extends BaseView {
    void onPinStatusUpdated(boolean isPin);

    void showPermissionDenied();

    void onImageUploaded(Board dstBinder);

    void showSignInRequired();
}
