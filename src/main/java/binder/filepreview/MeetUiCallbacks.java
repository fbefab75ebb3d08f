/*
 * Callbacks that a meeting screen implements so meeting code can drive it. They include operations
 * that show, hide, size, enable, pin, focus or animate a given View, and notices of session events
 * such as participants joining, leaving or changing, connection loss and reconnects, video, screen
 * sharing and recording. The rest are queries the caller reads back, such as speaker mode, mute,
 * microphone and host state. Every method is abstract, so an implementer must provide all of them.
 */
package binder.filepreview;

import android.view.View;

import com.belrazo.meetsdk.MeetSession;

public interface MeetUiCallbacks {
    void showView(View view);
    void hideView(View view);
    void setViewHeight(View view, int height);
    void setViewEnabled(View view, boolean enabled);
    void onVideoStart();
    void onScreenShareStart();
    void onStopSharing();
    void setRecording(boolean recording);
    void onLeave();
    void onParticipantUpdated(MeetSession.Participant participant);
    void onMuteAll();
    void onParticipantLeft(MeetSession.Participant participant);
    void onParticipantJoined(MeetSession.Participant participant);
    void onReconnect();
    void onDisconnect();
    void resetLayout();
    void setOffset(int x, int y);
    void setPageIndex(int index);
    void highlightView(View view);
    void showLoading();
    void onPageGroupOpen();
    void setVideoEnabled(boolean enabled);
    boolean isSpeakerMode();
    boolean isMuted();
    boolean isMicEnabled();
    void setMode(int mode);
    void setBrightness(int brightness);
    void focusView(View view);
    void pauseVideo();
    void showMenu();
    void bringToFront(View view);
    void pinView(View view);
    void unpinView(View view);
    void dismissView(View view);
    void setFocusView(View view);
    void enableView(View view);
    void disableView(View view);
    void animateIn(View view);
    void removeView(View view);
    boolean isHost();
    void showChatPanel();
    void hideChatPanel();
    void showOverlay(View view);
    void onConnected();
}
