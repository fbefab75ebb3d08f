package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.view.View;

import app.model2.Board;

/**
 * The banner of a live-chat (ACD) conversation under the chat: shown while the chat is attached
 * in ACD mode, and while its board is an ACD board. The composer (the chat screen) is told
 * through ComposerListener.
 */
public class PageListener {

    /** The chat screen that the banner belongs to. */
    public interface ComposerListener {
    }

    private boolean acdMode;
    private Activity activity;
    private View bannerView;
    private ComposerListener listener;
    private boolean locked;

    public void setAcdMode(boolean acdMode) {
        this.acdMode = acdMode;
    }

    public void attach(Activity activity, View bannerView, ComposerListener listener) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.listener = listener;
        updateOfficeStatus();
    }

    /** A board that is not an ACD board hides the banner. */
    public void setLocked(Board board, boolean reload) {
        locked = board == null || !board.isAcd();
        updateOfficeStatus();
    }

    public void updateOfficeStatus() {
        if (bannerView != null) {
            bannerView.setVisibility(acdMode && !locked ? View.VISIBLE : View.GONE);
        }
    }

    public void detach() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
        bannerView = null;
        listener = null;
    }

    public void destroy() {
        detach();
        activity = null;
    }
}
