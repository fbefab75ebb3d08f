package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSdkCallback;
import com.belrazo.meetsdk.MeetSdkError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;
import com.belrazo.util.Log;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.client.SdkClient;
import app.call3.CallManager;
import app.core.InteractorFactory;
import app.interactor.Callback2;
import app.interactor.LiveSessionInteractor;
import app.interactor.ResultCallback;
import app.lifecycle.StartMeetConfig;
import com.belrazo.binder.ui.common.Navigator;
import app.meet.MeetInfo;
import app.model2.Board;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.session.CallSession;
import audio.AudioCall;
import call.CallConnection;
import core.AppContext;
import invite.InviteRequest;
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
    private final AudioController audioController = new AudioController();
    private String cameraId;
    private boolean inBackground;
    private boolean audioPermissionDenied;
    private boolean cameraPermissionDenied;
    /**
     * Set by the meeting screen when it joins the audio once the meeting's settings are read.
     */
    public boolean pendingAutoJoinAudio;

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

    /**
     * This user hosts the running meeting with that session key.
     */
    public static boolean isMeetHost(String meetKey) {
        return isInMeet(meetKey) && INSTANCE.liveSession != null && INSTANCE.liveSession.isHost();
    }

    /**
     * A usage event of the meeting screens.
     */
    public static void trackEvent(String category, String action) {
        Analytics.getInstance().trackEvent(category, action);
    }

    public static void logUserAction(String action) {
        trackEvent("User Action", action);
    }

    public static boolean hasMeet() {
        return isInMeeting();
    }

    /**
     * Starts or joins the call of a call-flag meet (a one-to-one call) and opens the call screen.
     */
    public static void startCall(final Context context, UserBinder meet, Bundle args) {
        final MeetInfo info = new MeetInfo(meet);
        final Bundle callArgs = args != null ? args : new Bundle();
        INSTANCE.joinAudioCall(info, new Callback2<AudioCall>() {
            @Override
            public void onSuccess(AudioCall call) {
                CallManager.getInstance().setCall(call);
                Navigator.navigateToAudioCall(context, info, callArgs);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startCall: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public static boolean isMeetStarted() {
        return isInMeeting();
    }

    public static boolean hasActiveMeet() {
        return isInMeeting();
    }

    public static boolean isCurrentMeet(String meetKey) {
        return isInMeet(meetKey);
    }

    /**
     * The live session of the running meeting; null outside one.
     */
    public static LiveSessionInteractor getCurrentMeeting() {
        return INSTANCE.liveSession;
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

    /**
     * This user's roster entry in the running meeting; null outside one.
     */
    public SessionRoster getMyRoster() {
        // The live session's getHostParticipant reads the meet's "myself_roster".
        return liveSession != null ? (SessionRoster) liveSession.getHostParticipant() : null;
    }

    public static boolean isHost() {
        return INSTANCE.liveSession != null && INSTANCE.liveSession.isHost();
    }

    /**
     * In the meeting (joined or started).
     */
    public boolean isJoined() {
        return isInMeeting();
    }

    /**
     * The board of the running meeting; null outside one.
     */
    public Board getBinder() {
        // The live session's getSettings is the meet board it keeps.
        return liveSession != null ? liveSession.getSettings() : null;
    }

    public Board getBoard() {
        return getBinder();
    }

    /**
     * The board id of the running meeting; null outside one.
     */
    public String getBoardId() {
        Board board = getBinder();
        return board != null ? board.getBoardId() : null;
    }

    /**
     * In the meeting's audio over the internet.
     */
    public boolean isVoipMode() {
        return audioJoined;
    }

    /**
     * No phone bridge serves the meetings here, so nobody dials in.
     */
    public boolean isDialInSupported() {
        return false;
    }

    /**
     * This user enters the meeting's audio muted.
     */
    public boolean isMuteOnJoin() {
        return audioMuted;
    }

    /**
     * Joins the meeting's audio, muted or not. There is no media here: the user's roster entry and
     * the audio state show it.
     */
    public void joinAudio(boolean mute, boolean auto, AudioJoinCallback callback) {
        pendingAutoJoinAudio = false;
        updateAudioState(true, mute);
        SessionRoster me = getMyRoster();
        if (me != null) {
            me.setAudioComponentStatus(mute ? ComposerView.MuteState.Mute : ComposerView.MuteState.Unmute);
        }
        if (callback != null) {
            callback.onAudioAutoJoined();
        }
    }

    /**
     * Reads the meet with that session key from the server (fetchLatest: not from the cache).
     */
    public void queryMeet(String meetKey, boolean fetchLatest, ResultCallback<UserBinder> callback) {
        InteractorFactory.getInstance().createTeamInteractor().queryMeet(meetKey, null, null, fetchLatest, callback);
    }

    /**
     * The running meeting's info, read fresh from the server.
     */
    public void getMeetObj(final ResultCallback<CallConnection> callback) {
        queryMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                callback.onSuccess(new MeetInfo(meet));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * The camera this user shares; there is no video here, only the choice is kept.
     */
    public void switchCamera(String cameraId, ResultCallback<Void> callback) {
        this.cameraId = cameraId;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void startVideo() {
        videoOn = true;
    }

    /**
     * The permissions a meeting needs (microphone, camera) that are not granted yet.
     */
    public List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}) {
            if (ContextCompat.checkSelfPermission(AppContext.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setAudioPermissionDenied(boolean denied) {
        this.audioPermissionDenied = denied;
    }

    public void setCameraPermissionDenied(boolean denied) {
        this.cameraPermissionDenied = denied;
    }

    /**
     * The media session of the running meeting; null outside one.
     */
    public MeetSession getSession() {
        return meetSession;
    }

    /**
     * Makes that participant the meeting's host.
     */
    public void assignHost(SessionRoster roster) {
        if (liveSession != null) {
            liveSession.setHostTo(roster, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean done) {
                    Log.i(TAG, "assignHost: done");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "assignHost: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Withdraws the call of an invited participant who has not joined: the roster entry goes.
     */
    public void cancelParticipantRequest(SessionRoster roster) {
        if (liveSession != null) {
            liveSession.expelUser(roster, null);
        }
    }

    /**
     * This user's voice in the meeting, once the audio is joined; null before.
     */
    public AudioController getAudioController() {
        return liveSession != null && audioJoined ? audioController : null;
    }

    /**
     * Removes that participant from the meeting.
     */
    public void removeParticipant(SessionRoster roster, ResultCallback<Void> callback) {
        if (liveSession != null) {
            liveSession.expelUser(roster, callback);
        }
    }

    /**
     * Invites more people into the running meeting by phone number, email, user id, unique id or
     * team.
     */
    public void invite(List<String> phoneNumbers, List<String> emails, List<String> userIds, List<String> uniqueIds,
                       List<String> teamIds, Map<String, List<String>> crossOrgUniqueIds, String orgId, ApiCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(404, "not in a meeting");
            }
            return;
        }
        liveSession.updateSettings(phoneNumbers, emails, userIds, uniqueIds, teamIds, crossOrgUniqueIds, orgId, callback);
    }

    /**
     * Locks the running meeting: nobody else can join.
     */
    public void lockMeet(ResultCallback<Void> callback) {
        if (liveSession != null) {
            // fetchHostStatus is the live session's MEET_LOCK request.
            liveSession.fetchHostStatus(callback);
        }
    }

    public void unlockMeet(ResultCallback<Void> callback) {
        if (liveSession != null) {
            // endMeeting is the live session's MEET_UNLOCK request.
            liveSession.endMeeting(callback);
        }
    }

    /**
     * Mutes these participants' voices. There is no media here: the roster entries show them
     * muted.
     */
    public void muteParticipants(List<Participant> participants, ApiCallback<Void> callback) {
        setMuted(participants, ComposerView.MuteState.Mute);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void muteParticipants(List<Participant> participants, MeetCallback<Void> callback) {
        setMuted(participants, ComposerView.MuteState.Mute);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void unmuteParticipants(List<Participant> participants, ApiCallback<Void> callback) {
        setMuted(participants, ComposerView.MuteState.Unmute);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void unmuteParticipants(List<Participant> participants, MeetCallback<Void> callback) {
        setMuted(participants, ComposerView.MuteState.Unmute);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Mutes everyone in the meeting but this user.
     */
    public void muteAll(ApiCallback<Void> callback) {
        muteParticipants(othersInMeeting(), callback);
    }

    public void muteAll(MeetCallback<Void> callback) {
        muteParticipants(othersInMeeting(), callback);
    }

    public void unmuteAll(ApiCallback<Void> callback) {
        unmuteParticipants(othersInMeeting(), callback);
    }

    private List<Participant> othersInMeeting() {
        List<Participant> others = new ArrayList<>();
        for (Participant p : getParticipants()) {
            if (!p.isMyself()) {
                others.add(p);
            }
        }
        return others;
    }

    private void setMuted(List<Participant> participants, ComposerView.MuteState state) {
        if (participants == null) {
            return;
        }
        for (Participant p : participants) {
            if (p instanceof SessionRoster) {
                ((SessionRoster) p).setAudioComponentStatus(state);
            }
        }
    }

    public boolean isAudioConnected() {
        return audioJoined;
    }

    /**
     * Readies a new join: the running meeting, if any, is left first.
     */
    public void prepare(final ApiCallback<Void> callback) {
        leaveMeet(new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailed(SDKException error) {
                callback.onError(new MeetSdkError(error.getErrorCode(), error.getMessage()));
            }
        });
    }

    /**
     * Whether the next join starts the audio and this user's camera by themselves.
     */
    public void setJoinOptions(boolean audio, boolean video) {
        updateCallState(audio, video);
    }

    /**
     * Readies the next join: whether its audio and this user's camera start by themselves.
     */
    public void prepareMeet(boolean audio, boolean video) {
        updateCallState(audio, video);
    }

    /**
     * Whether the meeting's audio and this user's camera start by themselves once in the meeting.
     */
    public void setAutoStartMedia(boolean audio, boolean video) {
        updateCallState(audio, video);
    }

    private LiveSessionInteractor newLiveSession() {
        LiveSessionInteractor session = new LiveSessionInteractor();
        session.join(SdkClient.getInstance(), MepClientInternal.getMeetCallbacks(), null);
        return session;
    }

    /**
     * Joins the meet with that session key (and password, for a protected meet). Fails with 11021
     * while another meeting is running. No join option changes how the join goes yet.
     */
    public void joinMeet(String meetKey, String password, final JoinCallback callback, JoinOptions options) {
        join(meetKey, null, password, callback);
    }

    /**
     * rosterName, when set, is the name this user shows in the meeting.
     */
    private void join(final String meetKey, String rosterName, String password, final JoinCallback callback) {
        Log.i(TAG, "joinMeet: meetKey={}", meetKey);
        if (isInMeeting()) {
            if (callback != null) {
                callback.onJoinFailed(11021, "Meeting is in progress");
            }
            return;
        }
        final LiveSessionInteractor session = newLiveSession();
        session.scheduleMeet(meetKey, rosterName, null, password, new ResultCallback<String>() {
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
     * Joins the meet with that session key under displayName (a guest's name). The access token
     * of a meeting link was checked before (MeetJoinAction); the join itself goes by key and password.
     */
    public void joinMeet(String meetKey, String displayName, String password, String accessToken, JoinCallback callback) {
        join(meetKey, displayName, password, callback);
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
            join(jid, userName, pin, callback);
            return;
        }
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.topic = topic;
        startMeet((UserBinder) null, options, new StartCallback() {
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
     * Starts a new meet with that topic.
     */
    public void startMeet(String topic, StartMeetConfig.Options options, StartCallback callback) {
        if (options == null) {
            options = new StartMeetConfig.Options();
        }
        options.topic = topic;
        startMeet((UserBinder) null, options, callback);
    }

    /**
     * Starts a scheduled meet as it was scheduled.
     */
    public void startScheduledMeet(UserBinder meet, StartMeetConfig.Options options, StartCallback callback) {
        startMeet(meet, options, callback);
    }

    /**
     * Invites more people into the running meeting (its users, emails and phone numbers).
     */
    public void inviteMembers(InviteRequest request, String orgId, final MeetSdkCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onFailure(new MeetSdkError(404, "not in a meeting"));
            }
            return;
        }
        liveSession.updateSettings(request.getPhoneNumbers(), request.getEmails(), request.getUserIds(), request.getUniqueIds(),
                request.getTeamIds(), request.getCrossOrgUniqueIds(), orgId, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callback != null) {
                            callback.onFailure(new MeetSdkError(errorCode, message));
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
     * Mutes and unmutes this user's voice. There is no media here: the user's roster entry and the
     * audio state show it.
     */
    public class AudioController {
        public void mute(ApiCallback<Void> callback) {
            setMine(ComposerView.MuteState.Mute, callback);
        }

        public void unmute(ApiCallback<Void> callback) {
            setMine(ComposerView.MuteState.Unmute, callback);
        }

        private void setMine(ComposerView.MuteState state, ApiCallback<Void> callback) {
            SessionRoster me = getMyRoster();
            if (me != null) {
                me.setAudioComponentStatus(state);
            }
            audioMuted = state == ComposerView.MuteState.Mute;
            if (callback != null) {
                callback.onSuccess(null);
            }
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
            onSuccess(meetId);
        }

        default void onSuccess(String meetId) {
            onMeetJoined(meetId);
        }

        default void onMeetJoined(String meetId) {
        }

        default void onFailed(int errorCode, String message) {
            onError(errorCode, message);
        }

        default void onError(int errorCode, String message) {
        }
    }

    /**
     * A join callback that also hears the join's events.
     */
    public interface JoinListener extends JoinCallback {
        default void onMeetEvent(MeetEvent event) {
        }
    }

    public interface JoinMeetCallback extends JoinCallback {
        default void onEvent(MeetEvent event) {
        }
    }

    /**
     * An event while joining a meeting.
     */
    public static class MeetEvent {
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
            onSuccess(meetId);
        }

        default void onSuccess(String meetId) {
        }

        default void onFailed(int errorCode, String message) {
            onError(errorCode, message);
        }

        default void onError(int errorCode, String message) {
        }
    }

    public interface MeetStartCallback extends StartCallback {
    }

    /**
     * The outcome of joinAudio.
     */
    public interface AudioJoinCallback {
        void onAudioAutoJoined();

        void onAudioAutoJoinFailed(MeetError error);
    }

    public interface StartMeetCallback extends StartCallback {
    }
}
