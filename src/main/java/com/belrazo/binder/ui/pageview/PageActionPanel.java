package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.res.ViewIds2;

import binder.filepreview.MeetUiCallbacks;

/**
 * The action panel over a page shared in a meeting: its action bar (header), the video button, the
 * cloud-recording option and a bottom bar. What happens on the panel goes to the MeetUiCallbacks
 * set with setOnActionPanelEventListener.
 */
public class PageActionPanel extends LinearLayout {

    protected MeetUiCallbacks panelEventListener;
    protected ImageView videoButton;
    /** The cloud-recording option. */
    protected CompoundButton popupWindow;
    private View actionBar;
    private View bottomBar;

    public PageActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionPanelEventListener(MeetUiCallbacks listener) {
        panelEventListener = listener;
    }

    /** Whether the panel shows its action bar. */
    protected boolean shouldShowActionBar() {
        return true;
    }

    /** The panel was laid out anew: the listener hears its height. */
    protected void onLayoutChanged() {
        if (panelEventListener != null) {
            panelEventListener.setViewHeight(this, getHeight());
        }
    }

    /** Shows the video button and the recording option as the meeting allows. */
    public void updatePanelState(boolean enableVideo, boolean enableCloudRecord) {
        if (videoButton != null) {
            videoButton.setVisibility(enableVideo ? VISIBLE : GONE);
        }
        if (popupWindow != null) {
            popupWindow.setVisibility(enableCloudRecord && !isMinimized() ? VISIBLE : GONE);
        }
    }

    /** The panel is minimized while it is not shown. */
    public boolean isMinimized() {
        return getVisibility() != VISIBLE;
    }

    public boolean isBottomVisible() {
        return bottomBar != null && bottomBar.getVisibility() == VISIBLE;
    }

    public void hideBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(GONE);
            if (panelEventListener != null) {
                panelEventListener.hideView(bottomBar);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            onLayoutChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionBar = findViewById(ViewIds2.header);
        bottomBar = findViewById(ViewIds2.bottomLayout);
        videoButton = findViewById(ViewIds2.videoPlayButton);
        popupWindow = findViewById(ViewIds2.switch_record);
        if (actionBar != null) {
            actionBar.setVisibility(shouldShowActionBar() ? VISIBLE : GONE);
        }
        if (videoButton != null) {
            videoButton.setOnClickListener(v -> {
                if (panelEventListener != null) {
                    panelEventListener.onVideoStart();
                }
            });
        }
        if (popupWindow != null) {
            popupWindow.setOnCheckedChangeListener((button, checked) -> {
                if (panelEventListener != null) {
                    panelEventListener.setRecording(checked);
                }
            });
        }
    }
}
