/*
 * Shows the active speaker's video in a frame sized to keep the video's aspect ratio, together
 * with a name row and a status control. setActiveRoster changes which roster is marked active,
 * binds it to the surface container and reports any new video size; that size drives both the
 * layout in onLayout and the name color. Three flags share the status text: activeLocked shows an
 * unlock prompt unless the view is in 1-on-1 mode, and switchBackEnabled shows the
 * switch-to-active-speaker text for a host or the switch button for others. Tapping the status
 * text unlocks or switches back through SwitchBackListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import videomodel.VideoRoster;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

public class MXVideoActiveView extends ConstraintLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
    private final static String TAG = "MXVideoActiveView";

    private MXVideoFrameView frameView;
    private MXRosterNameView rosterNameView;
    private TextView statusText;
    private ImageButton switchButton;
    private VideoRoster activeRoster;
    /**
     * Size of the active roster's video. A value of 0 means unknown, and onLayout then fills the
     * whole view.
     */
    private int videoWidth, videoHeight;

    private boolean activeLocked = false;
    private boolean switchBackEnabled = false;
    private boolean is1On1;

    /**
     * Both default methods forward to onSwitchBackToActiveSpeaker, so a listener only has to
     * implement that one method to hear both unlocks and switch-backs.
     */
    public interface SwitchBackListener {
        void onSwitchBackToActiveSpeaker();

        default void onSwitchBack() {
            onSwitchBackToActiveSpeaker();
        }

        default void onUnlockActive() {
            onSwitchBackToActiveSpeaker();
        }
    }

    private SwitchBackListener switchBackListener = null;

    public MXVideoActiveView(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    /**
     * Unlocking takes priority over switching back, and a switch-back is only sent when the local
     * user is host.
     */
    private void onStatusClicked() {
        if (activeLocked) {
            unlockActiveVideo();
            if (switchBackListener != null) {
                switchBackListener.onUnlockActive();
            }
        } else if (switchBackEnabled) {
            MeetManager manager = MeetManager.getInstance();
            if (manager.getConfig().isHost() && switchBackListener != null) {
                switchBackListener.onSwitchBack();
            }
        }
    }

    /**
     * Calls onVideoSizeChanged only when the new roster has a size and either it differs from the
     * old one or the old one had none. A new roster with no size keeps the previous dimensions.
     */
    private void updateVideoSize(VideoRoster oldActiveUser, VideoRoster activeUser) {

        if (activeUser.getSize() == null) {
            return;
        }

        if (oldActiveUser == null || oldActiveUser.getSize() == null) {
            onVideoSizeChanged(activeUser.getSize().width, activeUser.getSize().height);
            return;
        }

        //check if update video size
        if (oldActiveUser.getSize().width != activeUser.getSize().width ||
                oldActiveUser.getSize().height != activeUser.getSize().height) {
            onVideoSizeChanged(activeUser.getSize().width, activeUser.getSize().height);
        }

    }

    /**
     * Re-applies the host or non-host control, for example after the host role changes. It does
     * nothing while switch-back is disabled.
     */
    public void refreshStatus() {
        if (switchBackEnabled) {
            if (MeetManager.getInstance().getConfig().isHost()) {
                statusText.setText(StringRes.switch_to_active_speaker);
                statusText.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.GONE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
            }
        }
    }

    protected void initView(Context context) {
        // Turns off force dark on API 29 and above, so the system's automatic dark mode does not
        // recolor this view.
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }

        LayoutInflater.from(context).inflate(LayoutRes.mx_video_active_view, this);
        frameView = super.findViewById(ViewIds2.video_frame_view);
        frameView.setOnSurfaceContainerViewListener(this);
        frameView.setSurfaceFrameColor(Color.DKGRAY);

        rosterNameView = super.findViewById(ViewIds2.roster_name_view);
        // The name row, status text and switch button all start hidden; setActiveRoster,
        // lockActiveVideo and enableSwitchBack reveal them.
        rosterNameView.setVisibility(View.GONE);
        statusText = super.findViewById(ViewIds2.status_text);
        statusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onStatusClicked();
            }
        });
        statusText.setVisibility(View.GONE);
        switchButton = super.findViewById(ViewIds2.switch_button);
        switchButton.setVisibility(View.GONE);
    }

    /**
     * Two nulls count as a match. Otherwise the current roster's equals decides, so a null
     * argument against an active roster yields false.
     */
    public boolean isActiveRoster(VideoRoster roster) {

        if (activeRoster == null && roster == null) {
            return true;
        }

        if (activeRoster == null) {
            return false;
        }

        return activeRoster.equals(roster);

    }

    public boolean isSwitchBackEnabled() {
        return switchBackEnabled;
    }


    /**
     * Only the first call after switch-back is disabled changes the views; repeat calls are
     * ignored until disableSwitchBack runs.
     */
    public void enableSwitchBack() {
        if (!switchBackEnabled) {
            switchBackEnabled = true;
            if (MeetManager.getInstance().getConfig().isHost()) {
                statusText.setText(StringRes.switch_to_active_speaker);
                statusText.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.GONE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The lock is recorded even in 1-on-1 mode, where the prompt stays hidden; set1On1Mode(false)
     * shows it later if the video is still locked.
     */
    public void lockActiveVideo() {
        Log.d(TAG, "lockActiveVideo");
        activeLocked = true;
        if (!is1On1) {
            statusText.setText(StringRes.unlock_active_video);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both dimensions must be under a limit to drop a level. For example, 480x360 gives medium (1)
     * and 240x180 gives small (0), while 640x360 stays large (2) because its width is not under
     * 640. requestLayout makes onLayout refit the frame to the new size.
     */
    public void onVideoSizeChanged(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        Log.w(TAG, "onVideoSizeChanged width=" + width + " height=" + height);
        if (rosterNameView != null) {
            // 2 = large, 1 = medium, 0 = small
            int videoSize = 2;
            if (videoWidth < 640 && videoHeight < 600) {
                videoSize = 1;
                if (videoWidth < 320 && videoHeight < 300) {
                    videoSize = 0;
                }
            }
            rosterNameView.updateNameColor(videoSize);
        }
        requestLayout();
    }

    public void setSurfaceMirror(boolean mirrored) {
        if (frameView != null && frameView.getSurfaceContainer() != null) {
            frameView.getSurfaceContainer().setMirror(mirrored);
        }
    }

    @Override
    public void onRenderViewAttached(ViewGroup renderView) {
        Log.d(TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    @Override
    public void onRenderViewDetached() {
        Log.d(TAG, "onRenderViewDeattched");
    }


    public VideoRoster getActiveRoster() {
        return activeRoster;
    }


    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }


    /**
     * Fits the video inside the view using the smaller of the two scale factors, then centers it.
     * For a 1000x500 view and a 640x480 video, the factors are 1.5625 and about 1.0417, so the
     * frame is about 666x500 at an x offset of 167.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        int width = getWidth();
        int height = getHeight();

        //no video
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            videoWidth = width;
            videoHeight = height;
        }

        float ratioW = width * 1.0f / videoWidth;
        float ratioH = height * 1.0f / videoHeight;
        if (ratioW > ratioH) {
            ratioW = ratioH;
        }

        int width1 = (int) (videoWidth * ratioW);
        int height1 = (int) (videoHeight * ratioW);

        int offsetX = (width - width1) / 2;
        int offsetY = (height - height1) / 2;

        //always layout
        frameView.layout(offsetX, offsetY, offsetX + width1, offsetY + height1);
        // The status text and switch button are pinned to the top-left corner at their measured
        // sizes.
        statusText.layout(0, 0, statusText.getMeasuredWidth(), statusText.getMeasuredHeight());
        switchButton.layout(0, 0, switchButton.getMeasuredWidth(), switchButton.getMeasuredHeight());
    }

    public void disableSwitchBack() {
        if (switchBackEnabled) {
            switchBackEnabled = false;
            statusText.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entering 1-on-1 mode hides the status text, including a switch-back prompt. Leaving it
     * re-shows only the unlock prompt, and only while the video is still locked.
     */
    public void set1On1Mode(boolean mode) {
        this.is1On1 = mode;
        if (is1On1) {
            statusText.setVisibility(View.GONE);
        } else if (activeLocked) {
            statusText.setText(StringRes.unlock_active_video);
            statusText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the status text even when switch-back is enabled; calling refreshStatus restores that
     * text for a host.
     */
    public void unlockActiveVideo() {
        Log.d(TAG, "unlockActiveVideo");
        activeLocked = false;
        statusText.setVisibility(View.GONE);
    }

    /**
     * Expects a non-null roster, since its size, flags and name are read. The previous roster
     * loses its active mark, and its size is compared with the new one before the field is
     * replaced.
     */
    public void setActiveRoster(VideoRoster activeRoster) {

        if (this.activeRoster != null) {
            this.activeRoster.setActive(false);
        }

        // if need update size
        updateVideoSize(this.activeRoster, activeRoster);

        this.activeRoster = activeRoster;
        this.activeRoster.setActive(true);

        if (frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);
            frameView.getSurfaceContainer().bindRoster(activeRoster, true);
        }

        if (rosterNameView != null) {
            if (activeRoster.isNameVisible()) {
                rosterNameView.setVisibility(View.VISIBLE);
                rosterNameView.setName(activeRoster.getName(), activeRoster.isHost());
            } else {
                rosterNameView.setVisibility(View.GONE);
            }
        }

    }


    public void setSwitchBackToActiveSpeakerListener(SwitchBackListener switchBackListener) {
        this.switchBackListener = switchBackListener;
    }
}
