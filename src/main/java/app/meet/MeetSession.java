/*
 * Presents the active meeting as a CallSession by turning event-bus events into calls on optional
 * Emitter listeners. Each listener is set through its own setter and left null when unused.
 * Sessions are cached per meet session key in ObjectCache: obtain reuses a cached one, and the
 * constructor stores itself and registers on the event bus. close reverses both steps. Once
 * closed, a session receives no more bus events and a later obtain builds a fresh one. End, leave
 * and roster queries go to the MeetManager singleton rather than to this session's own MeetInfo.
 */
package app.meet;

import android.os.Parcel;
import android.os.Parcelable;

import call.CallConnection;
import app.api.CallParticipant;
import app.session.CallSession;
import app.api.CallStatus;
import app.interactor.Callback2;
import callback.Emitter;
import app.core.ErrorMapper;
import app.core.ObjectCache;
import app.model2.UserBinder;
import app.model2.SessionRoster;
import peer.Peer;

import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MeetSession implements CallSession {
    private static final String TAG = "e";
    /**
     * Unparcelling calls obtain. It returns the live cached session when one matches the rebuilt
     * binder's session key, and otherwise constructs and registers a new one.
     */
    public static final Parcelable.Creator<CallSession> CREATOR = new Parcelable.Creator<CallSession>() {
        @Override
        public CallSession createFromParcel(Parcel in) {
            String meetPtr = in.readString();
            String tag = in.readString();
            UserBinder binder2 = new UserBinder();
            binder2.setId(meetPtr);
            binder2.setObjectId(tag);
            return obtain(binder2);
        }

        @Override
        public CallSession[] newArray(int size) {
            return new CallSession[size];
        }
    };
    /**
     * Always holds a MeetInfo, built in the constructor. writeToParcel relies on that when it
     * casts.
     */
    private final CallConnection meetInfo;
    private Emitter<Void> subscribeListener;
    private Emitter<String> meetIdListener;
    private Emitter<VideoState> rosterVideoListener;
    private Emitter<AudioState> audioListener;
    private Emitter<CallSession.ShareState> shareListener;
    private Emitter<List<Peer>> participantsListener;
    private Emitter<ReconnectState> reconnectListener;
    private Emitter<Integer> countListener;
    private Emitter<CallStatus> statusListener;
    private Emitter<CallParticipant> leaveListener;
    private Emitter<CallParticipant> joinListener;
    private Emitter<CallParticipant> muteListener;
    /**
     * The session is closed.
     */
    private boolean closed = false;

    /**
     * Calling the constructor directly skips the cache lookup done in obtain. It always registers
     * another subscriber and stores this instance under the meet id, which is the session key that
     * obtain looks up.
     */
    public MeetSession(UserBinder meetInfo) {
        this.meetInfo = new MeetInfo(meetInfo);
        ObjectCache.getInstance().put(this.meetInfo.getMeetId(), "MeetSession", this);
        EventBusUtils.register(this);
        closed = false;
    }

    /**
     * Returns null for a null roster list and an empty list for an empty one. Each ComposerView is
     * cast to SessionRoster, so any other implementation throws ClassCastException.
     */
    private List<CallParticipant> toParticipants(List<ComposerView> rosters) {
        List<CallParticipant> list = null;
        if (rosters != null) {
            list = new ArrayList<>();
            for (ComposerView roster : rosters) {
                SessionRoster sessionRoster = (SessionRoster) roster;
                list.add(new MeetParticipant(sessionRoster));
            }
        }
        return list;
    }

    /**
     * A null binder gives null instead of a session. Otherwise a cached session under the binder's
     * meet session key wins over creating a new one.
     */
    private static MeetSession obtain(UserBinder meetInfo) {
        if (meetInfo == null) {
            return null;
        }
        MeetSession session = (MeetSession) ObjectCache.getInstance().get(meetInfo.getMeetSessionKey(), "MeetSession");
        if (session != null) {
            return session;
        }
        return new MeetSession(meetInfo);
    }

    public void setLeaveListener(Emitter<CallParticipant> leaveListener) {
        this.leaveListener = leaveListener;
    }

    public void setReconnectListener(Emitter<ReconnectState> reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    public void setMeetIdListener(Emitter<String> meetIdListener) {
        this.meetIdListener = meetIdListener;
    }

    public void setShareListener(Emitter<CallSession.ShareState> shareListener) {
        this.shareListener = shareListener;
    }

    public void setParticipantsListener(Emitter<List<Peer>> participantsListener) {
        this.participantsListener = participantsListener;
    }

    public void setRosterVideoListener(Emitter<VideoState> rosterVideoListener) {
        this.rosterVideoListener = rosterVideoListener;
    }

    public void setAudioListener(Emitter<AudioState> audioListener) {
        this.audioListener = audioListener;
    }

    /**
     * Nulls every listener first. A bus event delivered before unregister completes then finds no
     * listener and emits nothing. Removing the cache entry afterwards means the next obtain for
     * this meet builds a new session.
     */
    @Override
    public void close() {
        this.setSubscribeListener(null);
        this.setCountListener(null);
        this.setStatusListener(null);
        this.setReconnectListener(null);
        this.setMeetIdListener(null);
        this.setShareListener(null);
        this.setRosterVideoListener(null);
        this.setAudioListener(null);
        this.setParticipantsListener(null);
        this.setLeaveListener(null);
        this.setJoinListener(null);
        this.setMuteListener(null);
        EventBusUtils.unregister(this);
        ObjectCache.getInstance().remove(this.meetInfo.getMeetId(), "MeetSession");
        closed = true;
    }

    @Override
    public void endMeet(Callback2<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        // The meet id is read before the asynchronous end call. The success callback therefore
        // reports the id as it was when endMeet started, even if MeetManager's current meet has
        // changed by then.
        String meetPtr = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().endMeet(new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetPtr);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetPtr);
                }
            }

            @Override
            public void onFailed(SDKException error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (apiCallback != null) {
                    // SDK errors are translated to the app's own error code and message before
                    // reaching the caller. A null apiCallback means both outcomes are only logged.
                    int errorCode = ErrorMapper.mapSdkErrorCode(error);
                    apiCallback.onError(errorCode, ErrorMapper.getErrorMessage(errorCode));
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CallConnection getMeetInfo() {
        return this.meetInfo;
    }

    public Emitter<Integer> getCountListener() {
        return countListener;
    }

    @Override
    public List<CallParticipant> getParticipants() {
        // Builds a new list on each call from MeetManager's current rosters. It does not filter by
        // this session's MeetInfo.
        return toParticipants(MeetManager.getInstance().getRosters());
    }

    @Override
    public void leaveMeet(Callback2<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        // Same capture-then-call pattern as endMeet. Neither method closes this session, so its
        // listeners stay attached after a successful leave.
        String meetPtr = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().leaveMeet(new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetPtr);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetPtr);
                }
            }

            @Override
            public void onFailed(SDKException error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (apiCallback != null) {
                    int errorCode = ErrorMapper.mapSdkErrorCode(error);
                    apiCallback.onError(errorCode, ErrorMapper.getErrorMessage(errorCode));
                }
            }
        });
    }

    public Emitter<CallStatus> getStatusListener() {
        return statusListener;
    }

    public Emitter<List<Peer>> getParticipantsListener() {
        return participantsListener;
    }

    public void setSubscribeListener(Emitter<Void> subscribeListener) {
        this.subscribeListener = subscribeListener;
    }

    @Subscribe
    public void onAudioEvent(EventBusUtils.ObjectEvent event) {
        // Only codes 1794 and 1795 produce an audio state, joined and left respectively. All other
        // codes are ignored.
        switch (event.getEventCode()) {
            case 1794:
                if (audioListener != null) {
                    audioListener.emit(AudioState.VoIP_JOINED);
                }
                break;
            case 1795:
                if (audioListener != null) {
                    audioListener.emit(AudioState.VoIP_LEFT);
                }
                break;
        }
    }

    /**
     * Listener for roster.
     */
    @Subscribe
    public void onRosterEvent(EventBusUtils.SessionEvent event) {
        switch (event.getEventCode()) {
            case 1026: {
                if (leaveListener != null) {
                    // A leave event always emits, whatever the roster's invite state. Join events,
                    // by contrast, are filtered below.
                    leaveListener.emit(new MeetParticipant(event.session));
                }
                break;
            }
            case 1025: {
                SessionRoster roster = event.session;
                // Code 1025 emits only for rosters whose invite state is JOINED. Other
                // invite-state changes under the same code are dropped.
                if (roster.getInviteState() == SessionRoster.InviteResponse.JOINED) {
                    if (joinListener != null) {
                        joinListener.emit(new MeetParticipant(roster));
                    }
                }
                break;
            }
            case 1027: {
                if (muteListener != null) {
                    muteListener.emit(new MeetParticipant(event.session));
                }
                break;
            }
            case 1033: {
                if (rosterVideoListener != null) {
                    // Only an extra that equals Boolean.TRUE counts as started. Null,
                    // Boolean.FALSE or any other object emits VIDEO_STOPPED.
                    rosterVideoListener.emit(Boolean.TRUE.equals(event.extra) ? VideoState.VIDEO_STARTED : VideoState.VIDEO_STOPPED);
                }
                break;
            }
        }
    }

    @Subscribe
    public void onShareEvent(EventBusUtils.QuadEvent event) {
        // Codes 519 and 520 map to screen share started and stopped. Any other QuadEvent code
        // emits nothing.
        switch (event.getEventCode()) {
            case 519: {
                if (shareListener != null) {
                    shareListener.emit(CallSession.ShareState.SCREEN_SHARE_STARTED);
                }
                break;
            }
            case 520: {
                if (shareListener != null) {
                    shareListener.emit(CallSession.ShareState.SCREEN_SHARE_STOPPED);
                }
                break;
            }
        }

    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.TwoValueEvent event) {
        switch (event.getEventCode()) {
            case 263:
                if (reconnectListener != null) {
                    reconnectListener.emit(ReconnectState.RECONNECT_FAILED);
                }
                break;
            case 265:
                if (reconnectListener != null) {
                    reconnectListener.emit(ReconnectState.RECONNECTING);
                }
                break;
            case 266:
                if (reconnectListener != null) {
                    reconnectListener.emit(ReconnectState.RECONNECT_TIMEOUT);
                }
                break;
            case 264:
                if (reconnectListener != null) {
                    reconnectListener.emit(ReconnectState.RECONNECTED);
                }
                break;
            case 257:
                // The subscribe listener must be notified before close(), because close nulls it.
                // Reversing the order would drop this final emission.
                if (subscribeListener != null) {
                    subscribeListener.emit(null);
                }
                // Code 257 ends this session's event handling by unregistering it and evicting it
                // from the cache.
                this.close();
                break;
        }
    }

    public void setCountListener(Emitter<Integer> countListener) {
        this.countListener = countListener;
    }

    public void setStatusListener(Emitter<CallStatus> statusListener) {
        this.statusListener = statusListener;
    }

    public void setJoinListener(Emitter<CallParticipant> joinListener) {
        this.joinListener = joinListener;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the wrapped binder's id and object id in the order CREATOR reads them back.
        dest.writeString(((MeetInfo) meetInfo).getMeet().getId());
        dest.writeString(((MeetInfo) meetInfo).getMeet().getObjectId());
    }

    public void setMuteListener(Emitter<CallParticipant> muteListener) {
        this.muteListener = muteListener;
    }
}
