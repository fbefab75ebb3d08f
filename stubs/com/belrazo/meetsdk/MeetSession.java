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

    /** This user hosts the session (the server's host credential for the meeting board). */
    public boolean isHost() {
        return sdk != null && sdk.getBooleanProperty(binderId, null, "is_host");
    }

    /** What this device shares into the session now; null while nothing is shared. */
    private Session.ComponentType sharing;
    private String sharedContent;
    private boolean sharePaused;
    private int layout;

    /**
     * Starts sharing: a screen, a co-browse, or a page (a file, a whiteboard, a link) presented. No
     * content flows: the session keeps what is shared and tells its share listeners.
     */
    public void startShare(Session.ComponentType type, String content, MeetCallback<Void> callback) {
        if (ended) {
            if (callback != null) {
                callback.onError(new MeetError(404, "session ended"));
            }
            return;
        }
        sharing = type;
        sharedContent = content;
        sharePaused = false;
        if (type == Session.ComponentType.ScreenShare) {
            if (screenShareListener != null) {
                screenShareListener.onScreenShareStarted(content);
            }
        } else if (pageSharingListener != null) {
            pageSharingListener.onSharingPageChanged(content);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Stops sharing of that kind (any kind for null); nothing shared of that kind is a failure.
     */
    public void stopShare(Session.ComponentType type, MeetCallback<Void> callback) {
        if (sharing == null || (type != null && type != sharing)) {
            if (callback != null) {
                callback.onError(new MeetError(519, "nothing shared"));
            }
            return;
        }
        Session.ComponentType stopped = sharing;
        String content = sharedContent;
        sharing = null;
        sharedContent = null;
        sharePaused = false;
        if (stopped == Session.ComponentType.ScreenShare) {
            if (screenShareListener != null) {
                screenShareListener.onScreenShareStopped(content);
            }
        } else if (pageSharingListener != null) {
            pageSharingListener.onPageSharingStopped();
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void pauseShare(boolean paused) {
        if (sharing == Session.ComponentType.ScreenShare && sharePaused != paused) {
            sharePaused = paused;
            if (screenShareListener != null) {
                if (paused) {
                    screenShareListener.onScreenSharePaused();
                } else {
                    screenShareListener.onScreenShareResumed();
                }
            }
        }
    }

    public Session.ComponentType getSharing() {
        return sharing;
    }

    public String getSharedContent() {
        return sharedContent;
    }

    private String presenterId;

    /** The participant who presents (kept by the server: the rosters show it); the session listener hears the change. */
    public void setPresenter(String participantId) {
        presenterId = participantId;
        if (sdk != null && participantId != null) {
            app.protocol.Request request = new app.protocol.Request("SET_PRESENTER");
            request.setRequestId(java.util.UUID.randomUUID().toString());
            request.setBinderId(binderId);
            request.addParam("roster_id", participantId);
            sdk.sendRequest(request, (response, requestId) -> { });
        }
        if (sessionListener != null) {
            sessionListener.onPresenterChanged();
        }
    }

    public String getPresenter() {
        return presenterId;
    }

    /** How the videos are laid out next to what is shared. */
    public void setLayout(int layout, MeetCallback<Void> callback) {
        this.layout = layout;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public int getLayout() {
        return layout;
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

    /** Whether the meeting is being recorded. */
    public enum RecordingState {
        None,
        Recording,
        Paused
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
