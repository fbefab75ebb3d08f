package com.belrazo.mepsdk.internal.landing;

import android.app.Activity;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.MepClientInternal;

/**
 * The landing part of a chat list page: its floating "new chat" button. In the app's own main
 * window (called from the app) the button is shown and starts a new chat, unless a listener takes
 * the tap.
 */
public class LandingView {

    /** Takes the new-chat tap instead of the default. */
    public interface LandingListener {
        void onNewChatClicked(View view);
    }

    private final Activity activity;
    private final View root;
    private LandingListener listener;

    public LandingView(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    public void init() {
    }

    public void setListener(LandingListener listener) {
        this.listener = listener;
    }

    public boolean isCalledFromApp() {
        return activity instanceof MainActivity && MepClientInternal.canCreateConversation();
    }

    public void bindFab(FloatingActionButton fab) {
        if (fab == null) {
            return;
        }
        fab.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNewChatClicked(v);
            } else {
                MepClientInternal.createNewConversation(activity, v);
            }
        });
    }
}
