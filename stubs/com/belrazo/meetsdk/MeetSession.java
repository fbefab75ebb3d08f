// Stand-in for the meeting media SDK's live session (the SDK is a device/media service that can't be
// had here). No audio, video or screen media flows: the session is the meeting board kept by the
// server stand-in. start() makes it ready (the roster and pages are then read from the server by the
// caller); release() stops it and endSession() ends it, telling the session listener.
package com.belrazo.meetsdk;

import android.os.Handler;
import android.os.Looper;

import app.client.SdkClient;

public class MeetSession {
    private final SdkClient sdk;
    private final String binderId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private AudioListener audioListener;
    private VideoListener videoListener;
    private ScreenShareListener screenShareListener;
    private PageSharingListener pageSharingListener;
    private RecordStateListener recordStateListener;
    private boolean ended;

    public MeetSession(SdkClient sdk, String binderId) {
        this.sdk = sdk;
        this.binderId = binderId;
    }

    public String getBinderId() {
        return binderId;
    }

    /**
     * Ready at once: there is no media to connect. The caller then reads the roster and pages from
     * the server.
     */
    public void start() {
        ended = false;
        handler.post(() -> {
            if (!ended && sessionListener != null) {
                sessionListener.onSessionReady();
            }
        });
    }

    public void release() {
        ended = true;
    }

    /**
     * Ends the session here: the listeners hear onSessionEnded and nothing after it.
     */
    public void endSession(MeetCallback<Void> callback) {
        if (!ended) {
            ended = true;
            if (sessionListener != null) {
                sessionListener.onSessionEnded();
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public boolean isEnded() {
        return ended;
    }

    public void setSessionListener(SessionListener l) {
        sessionListener = l;
    }

    public void setConnectionListener(ConnectionListener l) {
        connectionListener = l;
    }

    public void setAudioListener(AudioListener l) {
        audioListener = l;
    }

    public void setVideoListener(VideoListener l) {
        videoListener = l;
    }

    public void setScreenShareListener(ScreenShareListener l) {
        screenShareListener = l;
    }

    public void setPageSharingListener(PageSharingListener l) {
        pageSharingListener = l;
    }

    public void setRecordStateListener(RecordStateListener l) {
        recordStateListener = l;
    }

    public interface SessionListener {
        void onSessionReady();

        void onSessionEnded();

        void onSessionLockStateChanged();

        void onSessionExpired();

        void onSessionUpdated();

        void onSessionTimeElapsed(long timeInSeconds);

        void onHostChanged();

        void onPresenterChanged();
    }

    public interface ConnectionListener {
        void onDisconnected();

        void onReconnectingTimeout();

        void onReconnected();
    }

    public interface AudioListener {
        void onAudioConfStarted();

        void onAudioConfEnded();

        void onAudioConfUpdated();

        void onAudioMutedByHost();

        void onAudioUnmutedByHost();
    }

    public interface VideoListener {
        void onVideoConfStarted();
    }

    public interface ScreenShareListener {
        void onScreenShareStarted(String pageItemId);

        void onScreenShareStopped(String pageItemId);

        void onScreenSharePaused();

        void onScreenShareResumed();

        void onScreenShareConfStarted();

        void onScreenShareConfUpdated();

        void onScreenShareConfEnded();
    }

    public interface PageSharingListener {
        void onSharingPageChanged(String pageItemId);

        void onPageUploadProgress(String pageId, long progress, long total);

        void onPageSharingSwitched();

        void onPageSharingStopped();

        void onPageStateChanged(String pageItemId, int state, long timestamp);
    }

    public interface RecordStateListener {
        void onRecordStateChanged(int state);
    }

    /**
     * A camera a participant shares into the meeting, known by the device camera's id.
     */
    public interface Participant {
        int getId();

        /**
         * The same device camera id, for a full-screen camera.
         */
        int getCameraId();
    }
}
