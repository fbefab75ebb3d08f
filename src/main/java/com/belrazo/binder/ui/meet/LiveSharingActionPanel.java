/*
 * Adapts a page action panel for live sharing. It installs its own MeetUiCallbacks as the base
 * panel's event listener and relays a subset of those callbacks to one ActionEventListener set by
 * the owner. The relay pairs each base callback with a fixed listener method, for example
 * setPageIndex with onPageChanged and showOverlay with onLeaveClicked, while the other callbacks
 * do nothing. It also wires a top and a bottom image button from the layout, whose clicks go back
 * through the base panel's listener, and updatePanelState sets the video and cloud-record
 * controls.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.ViewIds2;

import app.color.ThemeColors;

import binder.filepreview.MeetUiCallbacks;
import com.belrazo.binder.ui.pageview.PageActionPanel;
import com.belrazo.meetsdk.MeetSession;

public class LiveSharingActionPanel extends PageActionPanel {

    private ImageView topButton;
    private ImageView bottomButton;
    private ActionEventListener actionEventListener;
    /**
     * Every relay checks for a null actionEventListener, so callbacks before
     * setOnActionEventListener are dropped and boolean queries answer false.
     */
    private MeetUiCallbacks internalListener = new MeetUiCallbacks() {
        @Override
        public void showChatPanel() {
        }

        @Override
        public void hideChatPanel() {
        }

        @Override
        public void onMuteAll() {
        }

        // Relays the view and its enabled state as onOptionToggled.
        @Override
        public void setViewEnabled(View view, boolean enabled) {
            if (actionEventListener != null) {
                actionEventListener.onOptionToggled(view, enabled);
            }
        }

        @Override
        public void setViewHeight(View view, int height) {
        }

        @Override
        public void hideView(View view) {
        }

        @Override
        public boolean isSpeakerMode() {
            return false;
        }

        @Override
        public void onScreenShareStart() {
        }

        // Passes offset and max unchanged to onZoomChanged.
        @Override
        public void setOffset(int offset, int max) {
            if (actionEventListener != null) {
                actionEventListener.onZoomChanged(offset, max);
            }
        }

        // Answers from the owner's isActive; isMicEnabled below gives the same answer.
        @Override
        public boolean isMuted() {
            if (actionEventListener != null) {
                return actionEventListener.isActive();
            }
            return false;
        }

        // Relayed as onMuteChanged with the same boolean.
        @Override
        public void setVideoEnabled(boolean enabled) {
            if (actionEventListener != null) {
                actionEventListener.onMuteChanged(enabled);
            }
        }

        // Relayed as onCameraToggled, which takes no view.
        @Override
        public void showMenu() {
            if (actionEventListener != null) {
                actionEventListener.onCameraToggled();
            }
        }

        @Override
        public void showView(View view) {
            if (actionEventListener != null) {
                actionEventListener.onAudioClicked(view);
            }
        }

        @Override
        public void animateIn(View view) {
            if (actionEventListener != null) {
                actionEventListener.onVideoClicked(view);
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void bringToFront(View view) {
            if (actionEventListener != null) {
                actionEventListener.onNoteClicked(view);
            }
        }

        @Override
        public void removeView(View view) {
            if (actionEventListener != null) {
                actionEventListener.onChatClicked(view);
            }
        }

        @Override
        public void onLeave() {
        }

        @Override
        public void dismissView(View view) {
        }

        @Override
        public void setRecording(boolean recording) {
        }

        @Override
        public void setFocusView(View view) {
            if (actionEventListener != null) {
                actionEventListener.onRecordClicked(view);
            }
        }

        // Relayed as onPanelHidden; showLoading below relays onPanelShown.
        @Override
        public void onDisconnect() {
            if (actionEventListener != null) {
                actionEventListener.onPanelHidden();
            }
        }

        @Override
        public void highlightView(View view) {
        }

        @Override
        public void enableView(View view) {
        }

        @Override
        public void disableView(View view) {
        }

        @Override
        public void onParticipantJoined(MeetSession.Participant participant) {
        }

        @Override
        public void resetLayout() {
        }

        @Override
        public void pinView(View view) {
            if (actionEventListener != null) {
                actionEventListener.onMoreClicked(view);
            }
        }

        @Override
        public void unpinView(View view) {
        }

        @Override
        public void showLoading() {
            if (actionEventListener != null) {
                actionEventListener.onPanelShown();
            }
        }

        @Override
        public void onPageGroupOpen() {
        }

        @Override
        public void setPageIndex(int index) {
            if (actionEventListener != null) {
                actionEventListener.onPageChanged(index);
            }
        }

        @Override
        public void setMode(int mode) {
            if (actionEventListener != null) {
                actionEventListener.onLayoutModeChanged(mode);
            }
        }

        @Override
        public void onVideoStart() {
        }

        // This panel always reports false here.
        @Override
        public boolean isHost() {
            return false;
        }

        // Relayed as onStopSharing; the base callback of that name below does nothing.
        @Override
        public void onReconnect() {
            if (actionEventListener != null) {
                actionEventListener.onStopSharing();
            }
        }

        @Override
        public void onStopSharing() {
        }

        @Override
        public void pauseVideo() {
        }

        @Override
        public void focusView(View view) {
            if (actionEventListener != null) {
                actionEventListener.onShareClicked(view);
            }
        }

        // The int is passed on unchanged to onScrollChanged.
        @Override
        public void setBrightness(int brightness) {
            if (actionEventListener != null) {
                actionEventListener.onScrollChanged(brightness);
            }
        }

        @Override
        public void onParticipantLeft(MeetSession.Participant participant) {
        }

        @Override
        public boolean isMicEnabled() {
            if (actionEventListener != null) {
                return actionEventListener.isActive();
            }
            return false;
        }

        @Override
        public void showOverlay(View view) {
            if (actionEventListener != null) {
                actionEventListener.onLeaveClicked(view);
            }
        }

        @Override
        public void onParticipantUpdated(MeetSession.Participant participant) {
        }
    };

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards the click as pinView on the base panel's listener, and is skipped when there is
     * none.
     */
    private void onTopButtonClick(View view) {
        if (panelEventListener != null) {
            panelEventListener.pinView(view);
        }
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    /**
     * Forwards the click as removeView on the base panel's listener.
     */
    private void onBottomButtonClick(View view) {
        panelEventListener.removeView(view);
    }

    @Override
    protected void onLayoutChanged() {
        super.onLayoutChanged();
    }

    /**
     * True only while the cloud-record popup is visible and checked; updatePanelState hides it and
     * unchecks it when cloud recording is off.
     */
    boolean isOptionChecked() {
        return popupWindow.getVisibility() == VISIBLE && popupWindow.isChecked();
    }

    /**
     * Does nothing before onFinishInflate has found the button. The active state uses the theme's
     * active color resolved for the button; the inactive state uses a fixed color resource.
     */
    public void setBottomState(boolean visible, boolean active) {
        if (bottomButton != null) {
            bottomButton.setVisibility(visible ? VISIBLE : GONE);
            bottomButton.setColorFilter(active ?
                    ThemeColors.resolveColor(bottomButton, ColorRes.active_color) :
                    getResources().getColor(ColorRes2.inactive_color));
        }
    }

    public void setTopVisible(boolean visible) {
        if (topButton != null) {
            topButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * The video button shows only when video is enabled, and an open bottom bar is hidden first.
     * The popup shows only with cloud recording on and the panel not minimized. For example,
     * enabled but minimized leaves it GONE and keeps its checked state, while disabled also
     * unchecks it.
     */
    @Override
    public void updatePanelState(boolean enableVideo, boolean enableCloudRecord) {
        if (videoButton != null) {
            if (panelEventListener != null) {
                videoButton.setImageResource(DrawableIds.video_button_icon);
            }
            if (isBottomVisible()) {
                hideBottomBar();
            }
            videoButton.setVisibility(enableVideo ? View.VISIBLE : View.GONE);
        }
        if (popupWindow != null) {
            popupWindow.setVisibility((enableCloudRecord && !isMinimized()) ?
                    View.VISIBLE : View.GONE);
            if (!enableCloudRecord) {
                popupWindow.setChecked(false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        setOnActionPanelEventListener(internalListener);
        super.onFinishInflate();

        // Both buttons must exist in the inflated layout; their click handlers are attached once,
        // here.
        topButton = super.findViewById(ViewIds2.top_button);
        topButton.setOnClickListener(this::onTopButtonClick);

        bottomButton = super.findViewById(ViewIds2.bottom_button);
        bottomButton.setOnClickListener(this::onBottomButtonClick);
    }

    /**
     * Sets the single owner of relayed events; a later call replaces the earlier listener, and
     * null stops relaying.
     */
    public void setOnActionEventListener(ActionEventListener listener) {
        actionEventListener = listener;
    }

    /**
     * Callbacks the owner implements; isActive answers both the isMuted and the isMicEnabled
     * queries.
     */
    public interface ActionEventListener {
        void onShareClicked(View view);

        void onNoteClicked(View view);

        void onChatClicked(View view);

        void onOptionToggled(View view, boolean checked);

        void onLayoutModeChanged(int layout);

        void onZoomChanged(int offset, int max);

        void onScrollChanged(int brightness);

        void onMuteChanged(boolean muted);

        void onAudioClicked(View view);

        void onVideoClicked(View view);

        void onCameraToggled();

        void onLeaveClicked(View view);

        void onStopSharing();

        void onPageChanged(int index);

        void onPanelHidden();

        void onPanelShown();

        void onMoreClicked(View view);

        void onRecordClicked(View view);

        boolean isActive();
    }
}
