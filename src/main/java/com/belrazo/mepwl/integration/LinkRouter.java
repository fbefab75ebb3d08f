package com.belrazo.mepwl.integration;

import com.belrazo.mepwl.login.LoginData;

import app.link.LinkHandler;

/**
 * What the sign-in and registration link handler (IntegrationLinkHandler) reports to the one that
 * opened the link.
 */
public interface LinkRouter {

    interface LoginCallback extends LinkHandler.LinkListener {
        default void showLoading() {
            showProgress();
        }

        default void hideLoading() {
            hideProgress();
        }

        /** The link was dealt with; nothing more to show. */
        default void finish() {
            onLinkHandled();
        }

        default void onFailed() {
            onLinkFailed();
        }

        /** A sign-in link: sign in with data. */
        void onLoginData(LoginData data);
    }
}
