package com.belrazo.binder.ui.chat;

import com.belrazo.util.Log;

import app.interactor.Callback2;

/**
 * The answer of the host app's second-factor check before the chat's file options open: passed
 * opens them, anything else leaves them closed.
 */
class TwoFactorCallback implements Callback2<Boolean> {
    private final ChatFragment fragment;

    TwoFactorCallback(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(Boolean passed) {
        Log.i("ChatFragment", "ChatFragment add file 2FA: passed={}", passed);
        if (Boolean.TRUE.equals(passed) && fragment.isAdded()) {
            fragment.toggleOption();
            fragment.updateControlBarState();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("ChatFragment", "ChatFragment add file 2FA: errorCode={}, message={}", errorCode, message);
    }
}
