package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.IRtcAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSdkCallback;
import com.belrazo.meetsdk.MeetSdkError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;
import com.belrazo.meetsdk.Session;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoService;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareViewProvider;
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
import meeting.MeetConfig;
import peer.Peer;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Agent;
import model.AgentFile;
import audio.AudioPlayer;
import meetstate.MeetState;
import share.ShareContent;
import android.net.Uri;
import app.workspace.MepCoreManager;
import app.model2.Reference;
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
    String meetId;
    private AudioCall audioCall;
    private boolean audioJoined;
    private boolean audioMuted;
    private boolean videoOn;
    private final AudioController audioController = new AudioController();
    private String cameraId;
    private boolean inBackground;
    private boolean audioPermissionDenied;
    private boolean cameraPermissionDenied;
    private List<Reference> references = new ArrayList<>();
    private boolean openedInMeet;
    private boolean audioPaused;
    private boolean videoPaused;
    private boolean recordingEnabled;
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

    /** Brings the meeting in progress back over the screen; nothing without one. */
    public void showOverlay() {
        if (isInMeet()) {
            com.belrazo.binder.ui.util.FragmentNavigator.navigateToMeetActivity();
        }
    }

    /**
     * In the meeting with that session key.
     */
    public static boolean isInMeet(String meetKey) {
        return meetKey != null && meetKey.equals(INSTANCE.meetId);
    }

    /**
     * The running meeting is the one with that session key.
     */
    public static boolean isMeetSessionValid(String meetKey) {
        return isInMeet(meetKey);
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

    public static void logAction(String category, String action) {
        trackEvent(category, action);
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
        return liveSession != null ? (SessionRoster) liveSession.getMyRoster() : null;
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

    /** The running meeting (its meet binder); null outside one. */
    public static UserBinder getCurrentMeet() {
        Board board = INSTANCE.getBinder();
        return board != null ? board.getUserBoard() : null;
    }

    /** The board of the running meeting, as the details page calls it. */
    public Board getCurrentBoard() {
        return getBinder();
    }

    /** The running meeting's topic; null outside one. */
    public String getMeetName() {
        Board board = getBinder();
        return board != null ? board.getName() : null;
    }

    public String getToolbarTitle() {
        return getMeetName();
    }

    /** The meeting's links (title and URL) last fetched. */
    public List<Reference> getReferences() {
        return references;
    }

    /**
     * Reads the meeting board's links ("references": each "title url" or a bare URL) and keeps them
     * for getReferences.
     */
    public void fetchReferences(String meetId, ResultCallback<List<Reference>> callback) {
        Board board = getBinder();
        if (board == null || meetId == null || !meetId.equals(getMeetId())) {
            callback.onError(404, "meet not found");
            return;
        }
        List<Reference> list = new ArrayList<>();
        List<String> items = board.getStringList("references");
        if (items != null) {
            for (String item : items) {
                Reference ref = new Reference();
                int space = item.lastIndexOf(' ');
                ref.setTitle(space > 0 ? item.substring(0, space) : "");
                ref.setUrl(space > 0 ? item.substring(space + 1) : item);
                list.add(ref);
            }
        }
        if (!list.isEmpty()) {
            list.get(0).setSelected(true);
        }
        references = list;
        callback.onSuccess(list);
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

    /** Switches between the device's back ("0") and front ("1") cameras. */
    public void switchCamera() {
        switchCamera("1".equals(cameraId) ? "0" : "1", null);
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
            liveSession.lockMeet(callback);
        }
    }

    public void unlockMeet(ResultCallback<Void> callback) {
        if (liveSession != null) {
            liveSession.unlockMeet(callback);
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
        session.join(SdkClient.getInstance(), MepClientInternal.getMeetCallbacks(), ROSTER_EVENTS);
        return session;
    }

    /**
     * The live session's roster listener: each change goes on the event bus as the SessionEvent the meeting's screens
     * (ParticipantPresenterImpl, LiveMeetPresenter, PeerCall) wait for: 1025 a roster entered, 1026 one was updated,
     * 1027 one left, 1028 the host changed, 1034 the presenter changed. The session reports an entering roster as
     * onParticipantUpdated, an updated one as onParticipantJoined, a host change as onRecordingStopped and a presenter
     * change as onRecordingStarted.
     */
    private static final app.interactor.MeetSession2.ParticipantEventListener ROSTER_EVENTS =
            new app.interactor.MeetSession2.ParticipantEventListener() {
                @Override
                public void onRecordingStarted() {
                    post(1034, null);
                }

                @Override
                public void onRecordingStopped() {
                    post(1028, null);
                }

                @Override
                public void onParticipantJoined(Participant participant) {
                    post(1026, participant);
                }

                @Override
                public void onParticipantLeft(Participant participant) {
                    post(1027, participant);
                }

                @Override
                public void onParticipantUpdated(Participant participant) {
                    post(1025, participant);
                }

                private void post(int code, Participant participant) {
                    EventBusUtils.SessionEvent event = new EventBusUtils.SessionEvent(code);
                    event.session = (SessionRoster) participant;
                    EventBusUtils.post(event);
                }
            };

    /**
     * Joins the meet with that session key (and password, for a protected meet). Fails with 11021
     * while another meeting is running. No join option changes how the join goes yet.
     */
    public void joinMeet(String meetKey, String password, final JoinCallback callback, JoinOptions options) {
        joinOptions = options;
        join(meetKey, null, password, callback);
    }

    /**
     * rosterName, when set, is the name this user shows in the meeting.
     */
    private void join(final String meetKey, String rosterName, String password, final JoinCallback callback) {
        Log.i(TAG, "joinMeet: meetKey={}", meetKey);
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // a live session needs a thread with a looper (its Handler); MeetJoinAction joins from a background
            // executor (MepClientInternal.joinMeetAnonymously): the join goes on on the main thread
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> join(meetKey, rosterName, password, callback));
            return;
        }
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
                if (callback instanceof JoinListener) {
                    ((JoinListener) callback).onJoinData(new JoinData(meetId));
                }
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
     * Starts the meet of a binder from the helpers' params (ScheduledMeetListener): its name is
     * the topic, recording as asked.
     */
    public void startMeet(session.MeetOptions.StartParams params, StartMeetConfig.Options options, StartCallback callback) {
        if (options == null) {
            options = new StartMeetConfig.Options();
        }
        options.topic = params.displayName;
        options.meetBinderId = params.boardId;
        options.autoRecording = params.recordEnabled;
        startMeet((UserBinder) null, options, callback);
    }

    /**
     * The same for a meet started with audio or video (its binder has the call flag): it joins
     * with what the params ask for.
     */
    public void startMeetWithAudio(session.MeetOptions.StartParams params, StartMeetConfig.Options options, boolean restart, StartCallback callback) {
        if (options == null) {
            options = new StartMeetConfig.Options();
        }
        options.callEnabled = true;
        options.isRestart = restart;
        setJoinOptions(params.audioEnabled, params.videoEnabled);
        startMeet(params, options, callback);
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
    /**
     * Joins the meeting of meetInfo as an audio call; the call becomes CallManager's current call
     * (the call screen reads it) and the callback gets its session.
     */
    public void joinAudioCall(final CallConnection meetInfo, final ResultCallback<CallSession> callback) {
        joinAudioCall(meetInfo, new Callback2<AudioCall>() {
            @Override
            public void onSuccess(AudioCall call) {
                app.call3.CallManager.getInstance().setCall(call);
                callback.onSuccess(call.getSession());
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Joins the meeting of meetInfo as a call (see joinAudioCall), for callers holding any call type. */
    public void joinMeet(final CallConnection meetInfo, final Callback2<callapi.Call> callback) {
        joinAudioCall(meetInfo, new Callback2<AudioCall>() {
            @Override
            public void onSuccess(AudioCall call) {
                callback.onSuccess(call);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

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
        meetStartTime = System.currentTimeMillis();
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
        liveSession.leave(closingCallback(callback));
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
        liveSession.requestMuteAll(closingCallback(callback));
    }

    /** Closes the meeting here once the server agrees, then tells the caller. */
    private ResultCallback<Boolean> closingCallback(final SdkCallback<Void> callback) {
        return new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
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
        };
    }

    /**
     * Ends the meeting for everyone in it (the profile page's form).
     */
    public void endMeeting(final ApiCallback<Void> callback) {
        endMeet(new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(SDKException error) {
                if (callback != null) {
                    callback.onError(error.getErrorCode(), error.getMessage());
                }
            }
        });
    }

    public void endMeeting(final MeetCallback<Void> callback) {
        // its caller is the meet screen's leave (LiveMeetPresenter.leaveMeetInternal): LEAVE_MEET
        leaveMeet(new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(SDKException error) {
                if (callback != null) {
                    callback.onError(new MeetError(error.getErrorCode(), error.getMessage()));
                }
            }
        });
    }

    /** The org lets its members hold meetings. */
    public boolean isMeetEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEnabled();
    }

    /** The running meeting's media session is up. */
    public boolean isMeetReady() {
        return meetSession != null;
    }

    /**
     * Starts an instant meeting from the chat binderId (if any); the listener gets its session key.
     * The server's START_MEET has no ACD or external setting: isAcd and isExternal only describe
     * the invitees the caller adds next. autoRecording: recorded from its start.
     */
    public void createMeet(String topic, String agenda, String binderId, boolean isCall, boolean isAcd, boolean isExternal,
                           boolean autoRecording, final ResultListener listener) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.originalBinderId = binderId;
        options.isCall = isCall;
        options.autoRecording = autoRecording;
        startMeet(topic, options, new StartCallback() {
            @Override
            public void onSuccess(String meetKey) {
                listener.onSuccess(meetKey);
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.onFailure(errorCode, message);
            }
        });
    }

    /**
     * Calls one person: starts a call-flag meeting (in the chat options.binder, if any), invites
     * the peer and hands over the call once the peer is invited.
     */
    public void startCall(String topic, final Peer peer, MeetConfig.MeetStartOptions startOptions,
                          final Callback2<AudioCall> callback) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.isCall = true;
        if (startOptions != null) {
            options.autoRecording = startOptions.recordingEnabled;
            options.relationBinder = startOptions.binder;
            options.userBinder = startOptions.userBinder;
            options.hostVideoOn = startOptions.video;
        }
        startMeet(topic, options, new StartCallback() {
            @Override
            public void onSuccess(final String meetKey) {
                InviteRequest request = new InviteRequest();
                if (!TextUtils.isEmpty(peer.getUniqueId())) {
                    request.setUniqueIds(new ArrayList<>(java.util.Collections.singletonList(peer.getUniqueId())));
                } else {
                    request.setEmails(new ArrayList<>(java.util.Collections.singletonList(peer.getEmail())));
                }
                inviteMembers(request, peer.getOrgId(), new MeetSdkCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        queryMeet(meetKey, true, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder meet) {
                                audioCall = new MeetAudioCall(new MeetInfo(meet));
                                callback.onSuccess(audioCall);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                callback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onFailure(MeetSdkError error) {
                        callback.onError(error.getErrorCode(), error.getErrorMessage());
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Calls one person from a profile: startCall with the options' chat with that person
     * (relationBinder), its scheduled meet and recording.
     */
    public void startMeet(String topic, Peer peer, StartMeetConfig.Options options, final Callback2<? super AudioCall> callback) {
        MeetConfig.MeetStartOptions startOptions = new MeetConfig.MeetStartOptions();
        if (options != null) {
            startOptions.video = options.allVideoOn;
            startOptions.recordingEnabled = options.autoRecording;
            startOptions.binder = options.relationBinder;
            startOptions.userBinder = options.userBinder;
        }
        startCall(topic, peer, startOptions, new Callback2<AudioCall>() {
            @Override
            public void onSuccess(AudioCall call) {
                callback.onSuccess(call);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Calls one person from a chat (MeetActionUtils): startMeet with the args' media, the chat's
     * meet and recording.
     */
    public void startMeet(String topic, Peer peer, session.MeetOptions.Args args, final Callback2<? super AudioCall> callback) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        if (args != null) {
            options.callEnabled = args.audioOn;
            options.allVideoOn = args.videoOn;
            options.userBinder = args.userBinder;
            options.autoRecording = args.recording;
            setJoinOptions(args.audioOn, args.videoOn);
        }
        startMeet(topic, peer, options, callback);
    }

    /**
     * Who hears of the running call (a call started with contacts, MeetSchedulerHelper): callback
     * gets the call, listener follows it.
     */
    public void setListeners(Callback2<AudioCall> callback, callapi.Call.CallListener listener) {
        if (audioCall == null) {
            return;
        }
        if (listener != null) {
            audioCall.setListener(listener);
        }
        if (callback != null) {
            callback.onSuccess(audioCall);
        }
    }

    /** The running meeting's key (the same as getMeetId). */
    public String getCurrentMeetId() {
        return getMeetId();
    }

    /** The running call (a call with one person) tells listener of its progress; null stops that. */
    public void setCallListener(callapi.Call.CallListener listener) {
        if (audioCall != null) {
            audioCall.setListener(listener);
        }
    }

    /**
     * Starts a new meet on the board builder asks for (a call's meet, app.call3.MeetCallController):
     * its title is the topic, in the chat builder.boardId.
     */
    public void startNewMeet(workflow.WorkflowAttachment.Builder builder, String agenda, boolean isCall, StartListener listener) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.originalBinderId = builder.boardId;
        options.isCall = isCall;
        options.callEnabled = isCall;
        startMeet(builder.title, options, listener);
    }

    /**
     * Starts a call's meet inside the chat binder (the meet opens from that chat).
     */
    public void startMeetInBinder(UserBinder binder, workflow.WorkflowAttachment.Builder builder, StartListener listener) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.originalBinderId = binder.getBoardId();
        options.relationBinder = binder;
        options.isCall = true;
        options.callEnabled = true;
        startMeet(builder != null ? builder.title : binder.getDisplayName(), options, listener);
    }

    /**
     * The call just started belongs to the meet meetId (when given): that meet is the running one
     * from now on. type is the call's type.
     */
    public void bindMeet(String meetId, int type) {
        Log.d(TAG, "bindMeet: meetId={}, type={}", meetId, type);
        if (!TextUtils.isEmpty(meetId)) {
            this.meetId = meetId;
        }
    }

    /**
     * Joins the meet with that session key, with audio (or without) once in.
     */
    public void joinMeet(String meetKey, boolean withAudio, JoinCallback callback, JoinOptions options) {
        updateCallState(withAudio, videoOn);
        joinMeet(meetKey, (String) null, callback, options);
    }

    /** The meeting screen opens in a meeting (inMeet) with recording on or off. */
    public void updateMeetState(boolean inMeet, boolean recording) {
        this.openedInMeet = inMeet;
        this.recordingEnabled = recording;
    }

    /** Recording was asked for when the meeting was started. */
    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /** Brings the meeting screen back to the front (from a page shown in the meeting). */
    public void focus() {
        app.meet.MeetRunner.getInstance().bringToFront();
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: {}", event);
    }

    /** A phone call took over: this user's audio is muted until resumeAudio (if it was on). */
    public void pauseAudio() {
        if (audioJoined && !audioMuted) {
            audioPaused = true;
            audioController.mute(null);
        }
    }

    public void resumeAudio() {
        if (audioPaused) {
            audioPaused = false;
            audioController.unmute(null);
        }
    }

    /** A phone call took over: this user's video stops until resumeVideo (if it was on). */
    public void pauseVideo() {
        if (videoOn) {
            videoPaused = true;
            videoOn = false;
        }
    }

    public void resumeVideo() {
        if (videoPaused) {
            videoPaused = false;
            startVideo();
        }
    }

    /** The running session is a meeting, not a one-to-one call (CallManager holds calls). */
    public boolean isMeetSession() {
        return isInMeeting() && app.call3.CallManager.getInstance().getCall() == null;
    }

    /** The running meeting's media session (its host mark among others); null outside one. */
    public MeetSession getConfig() {
        return meetSession;
    }

    public static boolean isSameMeeting(String meetKey) {
        return isInMeet(meetKey);
    }

    /** Leaves the running meeting, with no one to tell. */
    public void leaveMeet() {
        leaveMeet(null);
    }

    public static boolean hasInProgressMeeting() {
        return isInMeeting();
    }

    /** The session with that key is the running meeting. */
    public static boolean isRunningMeet(String meetKey) {
        return isInMeet(meetKey);
    }

    public static boolean isJoinedMeet(String meetKey) {
        return isInMeet(meetKey);
    }

    /** This user presents in the running meeting. */
    public boolean isPresenting() {
        return liveSession != null && liveSession.isPresenter();
    }

    /** Invites people into the running meeting (see inviteMembers). */
    public void inviteParticipants(InviteRequest request, String orgId, MeetSdkCallback<Void> callback) {
        inviteMembers(request, orgId, callback);
    }

    /** Reads the meet with that session key (see queryMeet). */
    public void retrieveMeetBinder(String meetKey, boolean fetchLatest, ResultCallback<UserBinder> callback) {
        queryMeet(meetKey, fetchLatest, callback);
    }

    /**
     * Reads the meet with that session key through another account's client (a background account):
     * the meet board of that account, or null when it has none.
     */
    public void retrieveMeet(final SdkClient client, String meetKey, final ResultCallback<app.model2.Meet> callback) {
        app.protocol.Request req = new app.protocol.Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setBinderId(client.getUserObjectId());
        req.addParam("meet_key", meetKey);
        client.sendRequest(req, (response, message) -> {
            if (response.isSuccess()) {
                app.protocol.ResponseData data = response.getData();
                callback.onSuccess(data != null ? new app.model2.Meet(data.getString("id")) : null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /**
     * The dial-in (telephone conference) numbers of a meet board: none, there is no phone bridge
     * (isDialInSupported).
     */
    public void getTelConf(String binderId, ResultCallback<List<Reference>> callback) {
        callback.onSuccess(new ArrayList<>());
    }

    // The live meeting screen (LiveMeetPresenter).

    /** Set once the meeting screen has joined this user's audio muted the first time. */
    public boolean muteAtFirstTime;
    private boolean videoJoining;
    private boolean audioJoining;
    private boolean rosterLoaded;
    private int unreadCount;
    private MeetState.AppState appState;
    private AudioPlayer audioPlayer;
    private long meetStartTime;

    public static boolean isInProgress() {
        return isMeetInProgress();
    }

    /** When this client opened the running meeting (ms); 0 outside one. */
    public long getMeetStartTime() {
        return meetStartTime;
    }

    /** This user's roster entry in the running meeting; null outside one. */
    public SessionRoster getMeetUser() {
        return getMyRoster();
    }

    /** This user's audio while in the meeting's audio; null otherwise (the host is asked instead). */
    public IRtcAudio getAudioControl() {
        return audioJoined ? audioController : null;
    }

    public MeetSession.RecordingState getRecordingState() {
        return liveSession != null && liveSession.isRecording() ? MeetSession.RecordingState.Recording
                : MeetSession.RecordingState.None;
    }

    /** The meeting's audio player while this user is in the audio; null otherwise. */
    public AudioPlayer getAudioPlayer() {
        if (!audioJoined) {
            return null;
        }
        if (audioPlayer == null) {
            audioPlayer = AudioPlayer.create(AppContext.getContext());
        }
        return audioPlayer;
    }

    /** Leaves the meeting's audio (the meeting goes on). */
    public void leaveAudio() {
        SessionRoster me = getMyRoster();
        if (me != null) {
            me.setAudioComponentStatus(ComposerView.MuteState.None);
        }
        updateAudioState(false, false);
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /** Joins the meeting's audio (muted or not), telling the callback how it went. */
    public void joinAudioCall(boolean mute, boolean auto, final JoinCallback callback) {
        audioJoining = true;
        joinAudio(mute, auto, new AudioJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                audioJoining = false;
                if (callback != null) {
                    callback.onJoinCompleted(meetId);
                }
            }

            @Override
            public void onAudioAutoJoinFailed(MeetError error) {
                audioJoining = false;
                if (callback != null) {
                    callback.onJoinFailed(error.getErrorCode(), error.getMessage());
                }
            }
        });
    }

    /** A join of this user's audio is under way. */
    public boolean isAudioInProgress() {
        return audioJoining;
    }

    public boolean isAudioJoinedState() {
        return audioJoined;
    }

    /** In the meeting's audio over the internet. */
    public boolean isVoipJoined() {
        return isVoipMode();
    }

    /** In the audio and not muted. */
    public boolean isAudioOn() {
        return audioJoined && !audioMuted;
    }

    /** No audio flows here, so this user is never heard speaking. */
    public boolean isSpeaking() {
        return false;
    }

    public boolean isOtherVideoStarted() {
        return liveSession != null && liveSession.isOtherVideoStarted();
    }

    /** The meeting is live on the server. */
    public boolean isMeetActive() {
        return liveSession != null && liveSession.isLive();
    }

    /** Turns this user's camera on in the meeting. */
    public void joinVideo(final MeetCallback<Void> callback) {
        setVideo(true, callback);
    }

    /** Turns this user's camera off in the meeting. */
    public void stopVideoSharing(final MeetCallback<Void> callback) {
        setVideo(false, callback);
    }

    public void stopVideo() {
        stopVideoSharing(null);
    }

    private void setVideo(final boolean on, final MeetCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        videoJoining = on;
        liveSession.setPresenterToMe(on, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
                videoJoining = false;
                videoOn = on;
                SessionRoster me = getMyRoster();
                if (videoService != null && me != null) {
                    if (on) {
                        videoService.addTrack(me);
                    } else {
                        videoService.removeTrack(me.getRosterId());
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                videoJoining = false;
                if (callback != null) {
                    callback.onError(new MeetError(errorCode, message));
                }
            }
        });
    }

    public boolean isVideoJoined() {
        return videoOn;
    }

    public boolean isVideoJoining() {
        return videoJoining;
    }

    /** The name of the meeting's host; null outside a meeting. */
    public String getHostName() {
        for (SessionRoster roster : getRosterItems()) {
            if (roster.isHost()) {
                return roster.getName();
            }
        }
        return null;
    }

    public String getMeetTopic() {
        return getMeetName();
    }

    /** The files of the running meeting. */
    public List<Document2> getFiles() {
        return liveSession != null ? liveSession.getInvitedFiles() : null;
    }

    /** The running meeting's info, read fresh from the server (see getMeetObj). */
    public void fetchMeetObj(ResultCallback<CallConnection> callback) {
        getMeetObj(callback);
    }

    /** The roster once loadRoster has read it; null before. */
    public List<Participant> getRoster() {
        return rosterLoaded ? getParticipants() : null;
    }

    public boolean isRosterLoaded() {
        return rosterLoaded;
    }

    /** Reads the roster from the live session (it keeps the meeting's participants). */
    public void loadRoster(MeetCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        rosterLoaded = true;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** The roster entries of the meeting's participants. */
    public List<SessionRoster> getRosterItems() {
        List<SessionRoster> items = new ArrayList<>();
        for (Participant p : getParticipants()) {
            if (p instanceof SessionRoster) {
                items.add((SessionRoster) p);
            }
        }
        return items;
    }

    /** Chat messages of the meeting not read yet. */
    public int getUnreadCount() {
        return unreadCount;
    }

    /** Opens the meeting's chat: its messages count as read. */
    public void openChat(MeetCallback<Void> callback) {
        unreadCount = 0;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public MeetState.AppState getLifecycleState() {
        return appState;
    }

    /** The meeting screen started, went to the background or came back. */
    public void setAppState(MeetState.AppState state) {
        Log.i(TAG, "setAppState: {}", state);
        appState = state;
    }

    /** Invites people into the running meeting with an invitation message. */
    public void inviteUsers(InviteRequest request, String message, final MeetCallback<Void> callback) {
        Log.d(TAG, "inviteUsers: message={}", message);
        inviteMembers(request, null, new MeetSdkCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(MeetSdkError error) {
                if (callback != null) {
                    callback.onError(new MeetError(error.getErrorCode(), error.getErrorMessage()));
                }
            }
        });
    }

    /** Adds those files to the running meeting. */
    public void inviteMembers(String content, List<Document2> files, final MeetCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        liveSession.inviteMembers(files, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(new MeetError(errorCode, message));
                }
            }
        });
    }

    /** Renames the running meeting. */
    public void setMeetTitle(String title, final MeetCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        liveSession.switchToPage(title, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(new MeetError(errorCode, message));
                }
            }
        });
    }

    // Sharing into the meeting goes through the media session.

    private void share(Session.ComponentType type, String content, MeetCallback<Void> callback) {
        if (meetSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        meetSession.startShare(type, content, callback);
    }

    private void stopSharing(Session.ComponentType type, MeetCallback<Void> callback) {
        if (meetSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(404, "not in a meeting"));
            }
            return;
        }
        meetSession.stopShare(type, callback);
    }

    /** The file presented in the meeting now; null when none is. */
    public String getShareFile() {
        return meetSession != null && meetSession.getSharing() == Session.ComponentType.FilePresenting
                ? meetSession.getSharedContent() : null;
    }

    public void startFileShare(MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, getShareFile(), callback);
    }

    /** Follows the file presented in the meeting; fails when none is. */
    public void joinFileShare(MeetCallback<Void> callback) {
        if (getShareFile() == null) {
            if (callback != null) {
                callback.onError(new MeetError(519, "no file presented"));
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void shareDocument(Document2 file, MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, file.getId(), callback);
    }

    public void shareFile(Uri uri, MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, uri.toString(), callback);
    }

    public void shareFileInfo(ShareContent.UriItem item, MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, item.file.toString(), callback);
    }

    /** Presents a local file (its path) under a name. */
    public void sendFile(String path, String displayName, String title, String type, int source,
                         Map<String, String> extras, MeetCallback<Void> callback) {
        Log.d(TAG, "sendFile: path={}, name={}, title={}, type={}", path, displayName, title, type);
        share(Session.ComponentType.FilePresenting, path, callback);
    }

    public void shareAgentFiles(Agent agent, AgentFile file, MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, file.getName(), callback);
    }

    /** Presents a whiteboard with that name. */
    public void startWhiteBoard(String name, MeetCallback<Void> callback) {
        share(Session.ComponentType.FilePresenting, name, callback);
    }

    /** Browses a web page together (co-browse). */
    public void shareUrl(String url, String title, MeetCallback<Void> callback) {
        share(Session.ComponentType.CoBrowse, url, callback);
    }

    public void shareLink(String url, String title, MeetCallback<Void> callback) {
        share(Session.ComponentType.CoBrowse, url, callback);
    }

    /** Shares this device's screen. */
    public void startSharing(MeetCallback<Void> callback) {
        share(Session.ComponentType.ScreenShare, null, callback);
    }

    public void stopScreenShare(MeetCallback<Void> callback) {
        stopSharing(Session.ComponentType.ScreenShare, callback);
    }

    public void stopFileShare(MeetCallback<Void> callback) {
        stopSharing(Session.ComponentType.FilePresenting, callback);
    }

    public void stopCoBrowse(MeetCallback<Void> callback) {
        stopSharing(Session.ComponentType.CoBrowse, callback);
    }

    public void endCoBrowse(MeetCallback<Void> callback) {
        stopCoBrowse(callback);
    }

    /** Stops whatever this device shares. */
    public void stopShare(MeetCallback<Void> callback) {
        stopSharing(null, callback);
    }

    public void stopSession(MeetCallback<Void> callback) {
        stopShare(callback);
    }

    /** How the videos are laid out next to what is shared. */
    public void setLayout(int layout, MeetCallback<Void> callback) {
        if (meetSession == null) {
            if (callback != null) {
                callback.onError(new MeetError(1283, "not in a meeting"));
            }
            return;
        }
        meetSession.setLayout(layout, callback);
    }

    /**
     * Sends an app message to the meeting's devices. The media session here has no other device, so
     * it only checks that a meeting runs.
     */
    public void sendCustomMessage(Object message, MeetCallback<Void> callback) {
        if (meetSession == null || meetSession.isEnded()) {
            if (callback != null) {
                callback.onError(new MeetError(514, "not in a meeting"));
            }
            return;
        }
        Log.d(TAG, "sendCustomMessage: {}", message);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    // The participant list (ParticipantFragment).

    private boolean meetVisible;

    /** This user's roster entry (see getMyRoster). */
    public SessionRoster getMyself() {
        return getMyRoster();
    }

    /** The participant list is on screen. */
    public void setMeetVisible(boolean visible) {
        meetVisible = visible;
    }

    public boolean isMeetVisible() {
        return meetVisible;
    }

    /** The running meeting's live session (its session id, invite rights); null outside one. */
    public LiveSessionInteractor getCurrentSession() {
        return liveSession;
    }

    /**
     * This user is the meeting's host (ParticipantFragment's roster menu reads it so, as its unmute does with
     * isHost: make host, remove and host unmute are the host's).
     */
    public boolean isTelephonyActive() {
        SessionRoster me = getMyRoster();
        return me != null && me.isHost();
    }

    /** This user is the meeting's presenter (the roster menu's presenter actions, beside isTelephonyActive). */
    public boolean isVoipActive() {
        return isPresenter();
    }

    public boolean isDialInAvailable() {
        return isDialInSupported();
    }

    /** The running meeting lets people wait to be let in. */
    public boolean isWaitingRoomEnabled() {
        UserBinder meet = getCurrentMeet();
        return meet != null && meet.isWaitingRoomEnabled();
    }

    private String presenterId;

    /** Makes that participant the one who presents in the meeting; the media session hears it. */
    public void makePresenter(SessionRoster roster) {
        presenterId = roster != null ? roster.getParticipantId() : null;
        if (meetSession != null) {
            meetSession.setPresenter(presenterId);
        }
    }

    /** Someone was made the meeting's presenter, or this user presents. */
    public boolean isAnyPresenterMode() {
        return presenterId != null || isPresenting();
    }

    private static app.interactor.Callback<CallConnection> inviteListener;

    /** The host app's listener for invite clicks (it takes over the built-in invite screen); null when none. */
    public static app.interactor.Callback<CallConnection> getInviteListener() {
        return inviteListener;
    }

    public static void setInviteListener(app.interactor.Callback<CallConnection> listener) {
        inviteListener = listener;
    }

    /** The running meeting's info (see getMeetObj). */
    public void queryCallConnection(ResultCallback<CallConnection> callback) {
        getMeetObj(callback);
    }

    // Calls carried over the meeting (app.call.PeerCallSession).

    /** Turns the running one-to-one call into a meeting. */
    public void switchCallToMeet(ResultCallback<Void> callback) {
        if (liveSession == null) {
            callback.onError(404, "not in a meeting");
            return;
        }
        liveSession.switchToMeet(callback);
    }

    /** This device's voice in the meeting on or off (the audio joined or left). */
    public void setAudioEnabled(boolean enabled) {
        audioController.setEnabled(enabled);
    }

    /** The meeting's audio has no phone bridge (isDialInSupported), so there is nothing to send a tone to. */
    public void sendDtmf(char code) {
        Log.w(TAG, "sendDtmf: no phone bridge, code={}", code);
    }

    // The meeting's chat (meet.share.SharePresenter, LiveMeetPresenter's unread badge).

    private app.chat2.ChatProvider chatSession;

    /** The running meeting's chat once loadChatItems has joined it; null before and outside a meeting. */
    public app.chat2.ChatProvider getChatSession() {
        return chatSession;
    }

    /**
     * Joins the running meeting's chat (once). Chats added or deleted are posted as
     * EventBusUtils.ValueEvent 2058 / 2059 with the items as value; added ones count as unread.
     */
    public void loadChatItems() {
        if (chatSession != null || liveSession == null) {
            return;
        }
        chatSession = new app.chat2.ChatProvider(SdkClient.getInstance(), liveSession);
        chatSession.joinChat(new com.belrazo.meetsdk.SelectionListener.ChatEventListener() {
            @Override
            public void onChatsAdded(com.belrazo.meetsdk.SelectionListener component, List<com.belrazo.meetsdk.SessionItem> chats) {
                unreadCount += chats != null ? chats.size() : 0;
                EventBusUtils.ValueEvent event = new EventBusUtils.ValueEvent(2058);
                event.value = chats;
                EventBusUtils.post(event);
            }

            @Override
            public void onChatsDeleted(com.belrazo.meetsdk.SelectionListener component, List<com.belrazo.meetsdk.SessionItem> chats) {
                EventBusUtils.ValueEvent event = new EventBusUtils.ValueEvent(2059);
                event.value = chats;
                EventBusUtils.post(event);
            }
        }, null);
    }

    // The meeting's video (VideoMainView).

    /** Posted (SimpleEvent) when the meeting's video layout changed: the meeting screen lays the videos out again. */
    public static final int EVENT_VIDEO_LAYOUT_CHANGED = 4099;
    /** Posted (ObjectEvent, value = the SessionError) when the meeting's video failed. */
    public static final int EVENT_VIDEO_ERROR = 4100;

    private VideoService videoService;

    /** The running meeting's video; null outside a meeting. */
    public VideoService getVideoManager() {
        if (videoService == null && meetSession != null) {
            videoService = new VideoService();
            SessionRoster me = getMyRoster();
            if (videoOn && me != null) {
                videoService.addTrack(me);
            }
        }
        return videoService;
    }

    public void refreshVideoLayout() {
        EventBusUtils.post(new EventBusUtils.SimpleEvent(EVENT_VIDEO_LAYOUT_CHANGED));
    }

    public void reportVideoError(SessionError error) {
        Log.e(TAG, "video error: code={}, message={}", error.getErrorCode(), error.getMessage());
        EventBusUtils.ObjectEvent event = new EventBusUtils.ObjectEvent(EVENT_VIDEO_ERROR);
        event.value = error;
        EventBusUtils.post(event);
    }

    // The co-browse screen (CoBrowseFragment / CoBrowsePresenter).

    private CoBrowseProvider coBrowseProvider;

    public static MeetManager getInst() {
        return getInstance();
    }

    /** All participants of the running meeting (joined or not). */
    public List<Participant> getAllParticipants() {
        return getParticipants();
    }

    /** The meeting's presenter: the one made presenter, else one who presents, else this user. */
    public SessionRoster getPresenter() {
        SessionRoster presenting = null;
        for (Participant participant : getParticipants()) {
            SessionRoster roster = (SessionRoster) participant;
            if (presenterId != null && presenterId.equals(roster.getParticipantId())) {
                return roster;
            }
            if (presenting == null && roster.isPresenter()) {
                presenting = roster;
            }
        }
        return presenting != null ? presenting : getMyRoster();
    }

    /** This user may hand the shared browser's control to others: the presenter or the host. */
    public boolean isCoBrowseAllowed() {
        SessionRoster me = getMyRoster();
        return me != null && (me.isPresenter() || me.isHost());
    }

    /** The running meeting's shared browser; null outside a meeting. */
    public CoBrowseProvider getCoBrowseProvider() {
        if (coBrowseProvider == null && meetSession != null) {
            SessionRoster presenter = getPresenter();
            coBrowseProvider = new CoBrowseProvider(AppContext.getContext(), presenter != null ? presenter.getRosterId() : null);
        }
        return coBrowseProvider;
    }

    /** A screen is shared in the running meeting. */
    public boolean isScreenSharing() {
        return meetSession != null && meetSession.getSharing() == Session.ComponentType.ScreenShare;
    }

    /** Makes the views the shared screen is shown in; null while no screen is shared. */
    public ScreenShareViewProvider getScreenShareProvider() {
        return isScreenSharing() ? new ScreenShareViewProvider() : null;
    }

    /** This user's roster entry in the running meeting; null outside one. */
    public SessionRoster getCurrentUser() {
        return getMyRoster();
    }

    /** This user presents in the running meeting. */
    public boolean isPresenter() {
        SessionRoster me = getMyRoster();
        return me != null && me.isPresenter();
    }

    private void closeMeet() {
        MeetSession session = meetSession;
        meetSession = null;
        if (videoService != null) {
            videoService.close();
            videoService = null;
        }
        if (coBrowseProvider != null) {
            coBrowseProvider.end();
            coBrowseProvider = null;
        }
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
        videoJoining = false;
        rosterLoaded = false;
        unreadCount = 0;
        appState = null;
        meetStartTime = 0;
        presenterId = null;
        if (chatSession != null) {
            chatSession.release();
            chatSession = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * A session ended from outside (ChatClientInternal before signing out) leaves the meeting.
     */
    // ---- a meeting joined as a guest (JoinAnonymousSessionCallback / JoinAnonymousSessionResultCallback) ----

    /** The options of the last join. */
    JoinOptions joinOptions;

    /** The link the meeting was opened from, handed to the joined session. */
    String meetUrl;

    /** The session joined as a guest, run by this manager once bound (bindSession). */
    session.LiveSession session;

    /** Keeps the manager running the joined session: the session's end reaches it. */
    final SessionHolder sessionHolder = new SessionHolder();

    /** Hears the joined session: its end leaves the meeting (through sessionHolder). */
    final MeetSession.SessionListener sessionListener = new SessionEndListener(null) {
        @Override
        public void onSessionEnded() {
            sessionHolder.onSessionEnded();
        }
    };

    static final class SessionHolder {
        private MeetManager manager;

        void register(MeetManager manager) {
            this.manager = manager;
        }

        void onSessionEnded() {
            if (manager != null) {
                manager.leaveMeet(null);
            }
        }
    }

    /** The joined session (session) is this manager's meeting from now on. */
    void bindSession() {
        liveSession = session.getLiveSession();
        meetId = session.getSessionKey();
        meetSession = session;
        meetSession.start();
        meetStartTime = System.currentTimeMillis();
    }

    static void logInfo(String tag, String message, Object... args) {
        Log.i(tag, message, args);
    }

    static void logError(String tag, String message, Object... args) {
        Log.e(tag, message, args);
    }

    /** Where a join stands when it has not completed: WAITING for the host (a personal room). */
    public enum JoinStatus {
        WAITING
    }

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
    public class AudioController implements IRtcAudio {
        public void mute(ApiCallback<Void> callback) {
            setMine(ComposerView.MuteState.Mute, callback);
        }

        public void unmute(ApiCallback<Void> callback) {
            setMine(ComposerView.MuteState.Unmute, callback);
        }

        /** This device's voice on or off (a phone call took over, or it is given back). */
        @Override
        public void setEnabled(boolean enabled) {
            if (enabled) {
                resumeAudio();
            } else {
                pauseAudio();
            }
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

        @Override
        public call.CallState getCallState() {
            return isInMeeting() ? call.CallState.CONNECTED : call.CallState.ENDED;
        }

        @Override
        public CallConnection getConnection() {
            return meetInfo;
        }

        @Override
        public Peer getPeer() {
            return null;
        }

        @Override
        public void hangup(final Callback2<String> callback) {
            final String id = INSTANCE.getMeetId();
            INSTANCE.leaveMeet(new SdkCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (listener != null) {
                        listener.onCallEnded(MeetAudioCall.this);
                    }
                    if (callback != null) {
                        callback.onSuccess(id);
                    }
                }

                @Override
                public void onFailed(SDKException error) {
                    if (callback != null) {
                        callback.onFailure(error.getErrorCode(), error.getMessage());
                    }
                }
            });
        }

        /**
         * The meeting's audio has no phone bridge (isDialInSupported), so there is nothing to send
         * the tone to.
         */
        @Override
        public void sendDtmf(char code) {
            Log.w(TAG, "sendDtmfCode: no phone bridge, code={}", code);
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

        /** The join waits (JoinStatus.WAITING: for the host). */
        default void onStatusChanged(JoinStatus status) {
        }

        default void onJoined(String meetId) {
            onJoinCompleted(meetId);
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
            onSuccess();
        }

        default void onSuccess() {
        }

        default void onFailed(int errorCode, String message) {
            onError(errorCode, message);
        }

        default void onError(int errorCode, String message) {
            onError(new MeetError(errorCode, message));
        }

        default void onError(MeetError error) {
        }
    }

    /**
     * A join callback that also hears the join's events.
     */
    public interface JoinListener extends JoinCallback {
        default void onMeetEvent(MeetEvent event) {
        }

        /** What the join got, told before the join completes. */
        default void onJoinData(JoinData joinData) {
        }
    }

    /** What a join got: the joined meeting's key. */
    public static class JoinData {
        public final String meetId;

        public JoinData(String meetId) {
            this.meetId = meetId;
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
    /** The outcome of createMeet: the new meeting's session key, or the error. */
    public interface ResultListener {
        void onSuccess(String meetKey);

        void onFailure(int errorCode, String message);
    }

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

    /** How a call's meet start ends (startNewMeet, startMeetInBinder). */
    public interface StartListener extends StartCallback {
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

    /**
     * Audio of the meeting is connected (event 1794): the device routes it as a call, to the
     * speaker while the video is on.
     */
    public void handleAudioEvent(android.app.Activity activity) {
        android.media.AudioManager am = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(isVideoOn());
    }

    // The dial-in screen (app.location): the location and number this user picked to call in from.

    private static final String KEY_DIAL_LOCATION = "meet_dial_in_location";
    private static final String KEY_DIAL_NUMBER = "meet_dial_in_number";

    public static void saveLocation(Context context, String location, String number) {
        app.util2.Preferences.putString(context, KEY_DIAL_LOCATION, location);
        app.util2.Preferences.putString(context, KEY_DIAL_NUMBER, number);
    }

    /** The saved dial-in number and location ({number, location}), or null when none was picked. */
    public static String[] getLocationArgs(Context context) {
        String location = app.util2.Preferences.getString(context, KEY_DIAL_LOCATION, null);
        String number = app.util2.Preferences.getString(context, KEY_DIAL_NUMBER, null);
        if (location == null && number == null) {
            return null;
        }
        return new String[]{number, location};
    }

    /** The meeting's id, as one dials it in. */
    public String getMeetingId() {
        return getMeetId();
    }

    /** How many take part in the running meeting; null outside a meeting. */
    public ParticipantInfo getParticipantInfo() {
        return isInMeet() ? new ParticipantInfo(getParticipants().size()) : null;
    }

    /** The dial-in location this user picked (saveLocation); null when none was. */
    public LocationInfo getLocationInfo() {
        String location = app.util2.Preferences.getString(AppContext.getContext(), KEY_DIAL_LOCATION, null);
        return location != null ? new LocationInfo(location) : null;
    }

    public static class ParticipantInfo {
        private final int count;

        ParticipantInfo(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    public static class LocationInfo {
        private final String address;

        LocationInfo(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /** An unanswered call may be rung again while its host still holds the meeting. */
    public boolean canRetryMeet() {
        return isInMeet() && isHost();
    }
}
