package com.belrazo.binder.ui.meet;

import android.text.TextUtils;

import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.client.SdkClient;
import app.core.InteractorFactory;
import app.interactor.Callback2;
import app.interactor.LiveSessionInteractor;
import app.interactor.ResultCallback;
import app.lifecycle.StartMeetConfig;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.session.CallSession;
import audio.AudioCall;
import call.CallConnection;
import meetoptions.JoinOptions;
import meetsettings.MeetOptions;
import meetservice.ServiceCallSessionImpl;
import meetservice.ServiceMeetInfoImpl;

/**
 * The one meeting this client is in: starts or joins it through a LiveSessionInteractor, keeps its
 * meet id and the meeting session while it runs, and leaves or ends it. Outside a meeting the
 * meet id is null.
 */
public class MeetManager {
    public static final String TAG = "MeetManager";
    private static final MeetManager INSTANCE = new MeetManager();

    private LiveSessionInteractor liveSession;
    private MeetSession meetSession;
    private String meetId;
    private AudioCall audioCall;
    private boolean audioJoined;
    private boolean audioMuted;
    private boolean videoOn;

    private MeetManager() {
    }

    public static MeetManager getInstance() {
        return INSTANCE;
    }

    public static boolean isInMeeting() {
        return INSTANCE.meetId != null;
    }

    public static boolean isInMeet() {
        return isInMeeting();
    }

    /**
     * In the meeting with that session key.
     */
    public static boolean isInMeet(String meetKey) {
        return meetKey != null && meetKey.equals(INSTANCE.meetId);
    }

    public static boolean isMeetInProgress() {
        return isInMeeting();
    }

    /**
     * In a meeting that was joined as an audio call.
     */
    public static boolean isInCall() {
        return INSTANCE.audioCall != null;
    }

    public static boolean hasActiveSession() {
        return INSTANCE.meetSession != null && !INSTANCE.meetSession.isEnded();
    }

    public static MeetSession getMeetSession() {
        return INSTANCE.meetSession;
    }

    public String getMeetId() {
        return meetId;
    }

    public List<Participant> getParticipants() {
        return liveSession != null ? liveSession.getParticipants() : new ArrayList<>();
    }

    /**
     * The roster entries of the meeting's participants.
     */
    public List<ComposerView> getRosters() {
        List<ComposerView> rosters = new ArrayList<>();
        for (Participant p : getParticipants()) {
            if (p instanceof ComposerView) {
                rosters.add((ComposerView) p);
            }
        }
        return rosters;
    }

    public boolean isAudioJoined() {
        return audioJoined;
    }

    public boolean isMuted() {
        return audioMuted;
    }

    /**
     * Records whether this user is in the meeting's audio and muted, as the meeting screen shows it.
     */
    public void updateAudioState(boolean joined, boolean muted) {
        this.audioJoined = joined;
        this.audioMuted = muted;
    }

    /**
     * Records whether this user starts in the meeting's audio and with the camera on.
     */
    public void updateCallState(boolean joined, boolean videoOn) {
        this.audioJoined = joined;
        this.videoOn = videoOn;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    private LiveSessionInteractor newLiveSession() {
        LiveSessionInteractor session = new LiveSessionInteractor();
        session.join(SdkClient.getInstance(), MepClientInternal.getMeetCallbacks(), null);
        return session;
    }

    /**
     * Joins the meet with that session key (and password, for a protected meet). Fails with 11021
     * while another meeting is running.
     */
    public void joinMeet(String meetKey, String password, final JoinCallback callback, JoinOptions options) {
        Log.i(TAG, "joinMeet: meetKey={}", meetKey);
        if (isInMeeting()) {
            if (callback != null) {
                callback.onJoinFailed(11021, "Meeting is in progress");
            }
            return;
        }
        final LiveSessionInteractor session = newLiveSession();
        session.scheduleMeet(meetKey, null, null, password, new ResultCallback<String>() {
            @Override
            public void onSuccess(String key) {
                onMeetOpened(session, TextUtils.isEmpty(key) ? meetKey : key);
                if (callback != null) {
                    callback.onJoinCompleted(meetId);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "joinMeet failed: errorCode={}, message={}", errorCode, message);
                session.disconnect();
                if (callback != null) {
                    callback.onJoinFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * Joins the meet with that session key (no password).
     */
    public void joinMeet(String meetKey, JoinCallback callback, JoinOptions options) {
        joinMeet(meetKey, null, callback, options);
    }

    /**
     * Joins the meet with session key jid (and pin, for a protected meet) under userName; without
     * a key a new meet with that topic is started.
     */
    public void startMeet(String jid, String pin, String topic, String userName, final JoinCallback callback) {
        if (!TextUtils.isEmpty(jid)) {
            joinMeet(jid, pin, callback, null);
            return;
        }
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.topic = topic;
        startMeet(null, options, new StartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                if (callback != null) {
                    callback.onJoinCompleted(meetId);
                }
            }

            @Override
            public void onMeetStartFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onJoinFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * Tells whether the meet with that session key can be joined: 0 once it has started (and not
     * ended), 1 before.
     */
    public void checkMeetStatus(String meetKey, final ResultCallback<Integer> callback) {
        InteractorFactory.getInstance().createTeamInteractor().queryMeet(meetKey, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                callback.onSuccess(meet != null && meet.isMeetStarted() && !meet.isMeetEnded() ? 0 : 1);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * The running meeting was scheduled (it has a scheduled start).
     */
    public boolean isBinderScheduled() {
        UserBinder meet = liveSession != null ? liveSession.getBinder() : null;
        return meet != null && meet.getScheduledStartTime() > 0;
    }

    /**
     * How this user enters the meeting: with audio, and with the camera when the options say so.
     */
    public void setMeetOptions(MeetOptions.Builder options) {
        updateCallState(options.joinWithAudio, options.hasJoinWithVideo && options.joinWithVideo);
    }

    /**
     * Starts the meet (a scheduled one, or a new one with the options' topic). Null options start
     * the given meet as it is.
     */
    public void startMeet(UserBinder meet, StartMeetConfig.Options options, final StartCallback callback) {
        if (isInMeeting()) {
            if (callback != null) {
                callback.onMeetStartFailed(11021, "Meeting is in progress");
            }
            return;
        }
        if (options == null) {
            options = new StartMeetConfig.Options();
            if (meet != null) {
                options.topic = meet.getMeetTopic();
                options.meetBinderId = meet.getBoardId();
                options.userBinder = meet;
            }
        }
        final LiveSessionInteractor session = newLiveSession();
        session.sendMessage(options, new ResultCallback<String>() {
            @Override
            public void onSuccess(String key) {
                onMeetOpened(session, key);
                if (callback != null) {
                    callback.onMeetStarted(key);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startMeet failed: errorCode={}, message={}", errorCode, message);
                session.disconnect();
                if (callback != null) {
                    callback.onMeetStartFailed(errorCode, message);
                }
            }
        });
    }

    /**
     * Starts a scheduled meet; recordEnabled turns on its recording from the start.
     */
    public void startScheduled(UserBinder meet, StartMeetConfig.Options options, boolean recordEnabled, StartCallback callback) {
        if (options == null) {
            options = new StartMeetConfig.Options();
            options.topic = meet.getMeetTopic();
            options.meetBinderId = meet.getBoardId();
            options.userBinder = meet;
        }
        options.autoRecording = recordEnabled;
        startMeet(meet, options, callback);
    }

    /**
     * Joins a meet as an audio call; the call's session is the joined meet.
     */
    public void joinAudioCall(final CallConnection meetInfo, final Callback2<AudioCall> callback) {
        joinMeet(meetInfo.getMeetId(), null, new JoinCallback() {
            @Override
            public void onJoinCompleted(String id) {
                audioCall = new MeetAudioCall(meetInfo);
                if (callback != null) {
                    callback.onSuccess(audioCall);
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        }, null);
    }

    private void onMeetOpened(LiveSessionInteractor session, String key) {
        liveSession = session;
        meetId = key;
        meetSession = new MeetSession(SdkClient.getInstance(), session.getPasscode());
        meetSession.setSessionListener(new SessionEndListener(meetSession));
        meetSession.start();
    }

    /**
     * Leaves the meeting (the others stay in it).
     */
    public void leaveMeet(final SdkCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        liveSession.leave(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean left) {
                closeMeet();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(new SDKException(errorCode, message));
                }
            }
        });
    }

    /**
     * Ends the meeting for everyone in it.
     */
    public void endMeet(final SdkCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        // requestMuteAll is the live session's END_MEET request.
        liveSession.requestMuteAll(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ended) {
                closeMeet();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(new SDKException(errorCode, message));
                }
            }
        });
    }

    private void closeMeet() {
        MeetSession session = meetSession;
        meetSession = null;
        if (session != null) {
            session.endSession(null);
        }
        if (liveSession != null) {
            liveSession.disconnect();
            liveSession = null;
        }
        meetId = null;
        audioCall = null;
        audioJoined = false;
        audioMuted = false;
        videoOn = false;
    }

    /**
     * A session ended from outside (ChatClientInternal before signing out) leaves the meeting.
     */
    private class SessionEndListener implements MeetSession.SessionListener {
        private final MeetSession session;

        SessionEndListener(MeetSession session) {
            this.session = session;
        }

        @Override
        public void onSessionEnded() {
            if (session == meetSession) {
                leaveMeet(null);
            }
        }

        @Override
        public void onSessionReady() {
        }

        @Override
        public void onSessionLockStateChanged() {
        }

        @Override
        public void onSessionExpired() {
        }

        @Override
        public void onSessionUpdated() {
        }

        @Override
        public void onSessionTimeElapsed(long timeInSeconds) {
        }

        @Override
        public void onHostChanged() {
        }

        @Override
        public void onPresenterChanged() {
        }
    }

    /**
     * A meeting joined as an audio call.
     */
    private static class MeetAudioCall implements AudioCall {
        private final CallConnection meetInfo;
        private CallListener listener;

        MeetAudioCall(CallConnection meetInfo) {
            this.meetInfo = meetInfo;
        }

        @Override
        public CallSession getSession() {
            if (meetInfo instanceof ServiceMeetInfoImpl) {
                return new ServiceCallSessionImpl(((ServiceMeetInfoImpl) meetInfo).getMeet());
            }
            return null;
        }

        @Override
        public void setListener(CallListener listener) {
            this.listener = listener;
        }
    }

    /**
     * The outcome of joinMeet. The join reports onJoinCompleted / onJoinFailed; callers override
     * those or the short names onCompleted / onFailed.
     */
    public interface JoinCallback {
        default void onJoinProgress(JoinInfo joinInfo) {
        }

        default void onStateChanged(MeetResult result) {
        }

        default void onJoinCompleted(String meetId) {
            onCompleted(meetId);
        }

        default void onJoinFailed(int errorCode, String message) {
            onFailed(errorCode, message);
        }

        default void onCompleted(String meetId) {
        }

        default void onFailed(int errorCode, String message) {
        }
    }

    /**
     * Progress of a join.
     */
    public static class JoinInfo {
    }

    /**
     * A change of a join's state.
     */
    public static class MeetResult {
    }

    /**
     * The outcome of startMeet. The start reports onMeetStarted / onMeetStartFailed; callers
     * override those or the short names onStarted / onFailed.
     */
    public interface StartCallback {
        default void onMeetStarted(String meetId) {
            onStarted(meetId);
        }

        default void onMeetStartFailed(int errorCode, String message) {
            onFailed(errorCode, message);
        }

        default void onStarted(String meetId) {
        }

        default void onFailed(int errorCode, String message) {
        }
    }

    public interface MeetStartCallback extends StartCallback {
    }
}
