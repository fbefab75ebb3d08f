/*
 * Runs a one-to-one call on top of a meet connection and its binder, mapping binder and session
 * events onto a single shared callState that is reported to the inherited callListener. The
 * constructor picks the peer, registers binder callbacks, starts loading binder details and then
 * either connects or marks the call CONNECTING. After that, state changes come from binder
 * callbacks (RSVP, member add or remove, routing), from event-bus roster events, from a 30-second
 * timeout, and from end and onSessionEnded. invite sends a binder invitation followed by a meet
 * invitation, but only for a binder whose revision is 0. The binder controller is released when
 * the call switches to meet, on reset and on cleanup; cleanup also clears the state and
 * unregisters from the event bus.
 */
package app.call;

import app.interactor.Callback2;
import peer.Peer;
import call.CallConnection;
import app.api.CallParticipant;
import app.session.CallSession;
import app.call.base.BaseCall;
import call.CallState;
import app.core.UserModel;
import event.UiEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.res.FeatureFlags;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.meet.MeetInfo;
import app.meet.MeetParticipant;
import app.model2.BoardUser;
import app.model2.SessionRoster;
import app.model2.User;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Uses the inherited callSession, callListener, getJoinedCount, getRosterCount, isCallActive,
 * connect, handleEvent and end to turn binder and roster activity into CallState changes.
 */
public class PeerCall extends BaseCall {
    private static final String TAG = "b";

    /**
     * The constructor casts this connection to MeetInfo to reach its binder, so a connection that
     * does not implement MeetInfo makes construction throw ClassCastException.
     */
    private final CallConnection session;

    /**
     * releaseConference sets this to null after a successful switch to meet, on reset and on
     * cleanup; switchToMeet and releaseConference check it for null first.
     */
    private BinderRepository conference;
    /**
     * Can be replaced after a binder invitation when the invited peer had no user id, and
     * callListener.onPeerChanged is then fired.
     */
    private Peer peer;
    /**
     * Null until a state is set here and again after cleanup; onSessionEnded treats null the same
     * as CONNECTING and CONNECTED and turns it into ENDED.
     */
    private CallState callState;

    private final UserBinder binder;
    /**
     * Pairs the registration in the constructor with the unregistration in cleanup, so that
     * cleanup unregisters only once however often it runs.
     */
    private boolean subscribed;

    /**
     * A Handler built without arguments is bound to the looper of the thread that constructs the
     * call; cleanup removes its pending timeout.
     */
    private Handler handler = new Handler();

    public PeerCall(Peer peer, CallConnection session, CallSession callSession) {
        super(callSession);
        this.session = session;
        EventBusUtils.register(this);
        subscribed = true;
        binder = ((MeetInfo) session).getMeet();
        // Without a given peer, the first board user who is not the signed-in user becomes the
        // peer; if there is no such user, peer stays null and both invitation methods report error
        // code 2.
        if (peer == null) {
            List<BoardUser> users = binder.getInnerBoard().getUsers();
            for (BoardUser user : users) {
                if (!user.isSignedInUser()) {
                    peer = new UserModel(user);
                    break;
                }
            }
        }
        this.peer = peer;
        conference = new BinderController();
        // Most callbacks here only log. The RSVP, routing, up-to-date and member add or remove
        // callbacks are the ones that change call state.
        conference.registerCallbacks(new BinderRepository.BinderEventListener() {
            @Override
            public void onMembersUpdated(List members) {
                BinderCallbackLogger.logMembersCreated(this, members);
            }

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }

            @Override
            public void onRsvpUpdated() {
                // Looks up the peer's own RSVP by user id; the cast assumes the peer is a
                // UserModel.
                if (MeetManager.getInstance().isMeetEnabled() && PeerCall.this.peer != null) {
                    final String userId = ((UserModel) PeerCall.this.peer).getUserData().getUserId();
                    Log.d(TAG, "onBinderRSVPUpdated: userId={}", userId);
                    conference.checkMembersExist(binder, Arrays.asList(userId), false, new ResultCallback<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> result) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                            // When the result has no entry for this user, nothing changes;
                            // otherwise checkRsvpStatus decides whether the value counts as a
                            // decline.
                            Integer rsvp = result.get(userId);
                            if (rsvp != null) {
                                checkRsvpStatus(rsvp);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onRoutingUpdated() {
                // A routing change may mean the peer has entered VoIP or telephony, so presence is
                // checked again before recent binders are refreshed.
                checkPeerJoined();

                conference.fetchRecentBinders(null);
            }

            @Override
            public void onRoutingStatusUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            @Override
            public void onUpToDateChanged(boolean unread) {
                // Presence is always re-checked here, but recent binders are fetched only when
                // unread is true.
                checkPeerJoined();

                if (unread) {
                    conference.fetchRecentBinders(null);
                }
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember member) {
                BinderCallbackLogger.logUserEnterBinder(this, member);
            }

            @Override
            public void onMembersAdded(List<BoardUser> users) {
                if (MeetManager.getInstance().isMeetEnabled()) {
                    // With meet enabled and fewer than two joined users on an active call, the
                    // addition is treated as a decline. For example, if only the local user has
                    // joined, the count is 1, which is below 2, so the call is declined.
                    int joinedUserCount = getJoinedCount();
                    if (joinedUserCount < 2) {
                        if (isCallActive()) {
                            handleUserDeclined();
                        }
                    }
                }
            }

            @Override
            public void onMembersRemoved(List<BoardUser> users) {
                if (MeetManager.getInstance().isMeetEnabled()) {
                    int joinedUserCount = getJoinedCount();
                    if (joinedUserCount < 2) {
                        if (isCallActive()) {
                            // Only the first user in the list who is not signed in is examined;
                            // the loop breaks after that user whether or not their status was
                            // declined.
                            for (BoardUser boardUser : users) {
                                if (!boardUser.isSignedInUser()) {
                                    // 20: declined
                                    if (boardUser.getAosm() == 20) {
                                        Log.d(TAG, "Peer AOSM updated to DECLINED");
                                        handleUserDeclined();
                                    }
                                    break;
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onUpdated() {
                BinderCallbackLogger.logUpdated(this);
            }

            @Override
            public void onTyping(BoardUser user, long timestamp) {
                BinderCallbackLogger.logMemberTyping(this, user, timestamp);
            }

            @Override
            public void onErrorReceived(int event, String errorMessage) {
                BinderCallbackLogger.logLoadError(this, event, errorMessage);
            }

            @Override
            public void onFailed(int event, String errorMessage) {
                BinderCallbackLogger.logLoadFailed(this, event, errorMessage);
            }

            @Override
            public void onUpdateFailed(int event, String errorMessage) {
                BinderCallbackLogger.logUpdateFailed(this, event, errorMessage);
            }

        }, null);
        // Loading is started here and its results come back through the listener registered above.
        conference.loadBinderDetails(binder, null);

        // Without meet the state is set directly to CONNECTING, and the listener is not notified
        // here.
        if (MeetManager.getInstance().isMeetEnabled()) {
            connect();
        } else {
            callState = CallState.CONNECTING;
        }
    }

    /**
     * Inspects only the first participant whose roster is non-null and not the local user's. If
     * that participant is in VoIP or telephony, the state becomes CONNECTED and the listener is
     * notified. The method returns after that participant either way, so later participants are
     * never examined. Nothing happens when there is no session or no participant list.
     */
    private void checkPeerJoined() {
        if (callSession == null) {
            Log.w(TAG, "checkPeerJoined: no meet session");
            return;
        }

        List<CallParticipant> participants = callSession.getParticipants();
        if (participants != null) {
            for (CallParticipant participant : participants) {
                SessionRoster roster = ((MeetParticipant) participant).getInfo();
                if (roster == null || roster.isMyRoster()) {
                    continue;
                }
                boolean isVoipJoined = roster.isInVoipChannel();
                boolean isTelJoined = roster.isInTelephonySession();
                Log.i(TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
                if (isVoipJoined || isTelJoined) {
                    callState = CallState.CONNECTED;
                    if (callListener != null) {
                        callListener.onCallStateChanged(callState);
                    }
                }
                return;
            }
        }
    }

    private void checkRsvpStatus(int rsvpStatus) {
        Log.d(TAG, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);
        // 20: declined
        if (rsvpStatus == 20) {
            handleUserDeclined();
        }
    }

    /**
     * Sets DECLINED and notifies the listener. When meet is enabled and ready and the feature flag
     * is on, it posts UI event 5001 and does not end the call here. Otherwise it calls super.end
     * directly, which skips this class's end override, so DECLINED is not overwritten with
     * CANCELED when fewer than two users have joined.
     */
    private void handleUserDeclined() {
        Log.d(TAG, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (callListener != null) {
            callListener.onCallStateChanged(callState);
        }

        Log.i(TAG, "onBinderMembersDeleted: declined by peer");
        if (MeetManager.getInstance().isMeetEnabled() && MeetManager.getInstance().isMeetReady() && FeatureFlags.isPeerCallEnabled()) {
            UiEvent event = UiEvent.create(5001);
            EventBus.getDefault().post(event);
        } else {
            super.end(null);
        }
    }

    /**
     * Runs from the delayed task set up by scheduleTimeout. It acts only while the call is active
     * and fewer than two users have joined, then sets NO_ANSWER and ends the call the same two
     * ways as handleUserDeclined. onSessionEnded later skips notifying NO_ANSWER a second time.
     */
    private void handleTimeout() {
        int joinedUserCount = getJoinedCount();
        if (joinedUserCount < 2) {
            if (isCallActive()) {
                Log.i(TAG, "onTimeOut: no answer");
                callState = CallState.NO_ANSWER;
                if (callListener != null) {
                    callListener.onCallStateChanged(callState);
                }

                if (MeetManager.getInstance().isMeetEnabled() && MeetManager.getInstance().isMeetReady() && FeatureFlags.isPeerCallEnabled()) {
                    UiEvent event = UiEvent.create(5001);
                    EventBus.getDefault().post(event);
                } else {
                    super.end(null);
                }
            }
        }
    }

    /**
     * Chooses one identifier for the peer in this order: user id, then email, then unique id. A
     * unique id goes to externalUserIds when the peer's org matches the signed-in org; otherwise
     * it goes into a per-org entry. For example, a peer in org B with no user id and no email,
     * seen from org A, gives externalCompanies [{org_id: B, unique_ids: [its unique id]}].
     */
    private void sendBinderInvitation(Peer peer, final Callback2<Void> callback) {
        Log.d(TAG, "sendBinderInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User crmUser = ((UserModel) peer).getUserData();
        List<Map<String, Object>> externalCompanies = new ArrayList<>();
        List<String> externalUserIds = new ArrayList<>();
        List<String> userIds = null;
        List<String> emails = null;
        if (!TextUtils.isEmpty(crmUser.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(crmUser.getUserId());
        } else if (!TextUtils.isEmpty(crmUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(crmUser.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getOrganization().getOrgId(), peer.getOrgId())) {
                externalUserIds.add(peer.getUniqueId());
            } else {
                Map<String, Object> externalCompanyMap = new HashMap<>();
                externalCompanyMap.put("org_id", peer.getOrgId());
                List<String> externalUserIDList = new ArrayList<>();
                externalUserIDList.add(peer.getUniqueId());
                externalCompanyMap.put("unique_ids", externalUserIDList);
                externalCompanies.add(externalCompanyMap);
            }
        }

        // The binder call succeeding or failing both lead on to sendMeetInvitation, so the
        // caller's callback reports only the meet invitation's result.
        conference.createBinder(emails, userIds, externalUserIds, null,
                externalCompanies,
                200,
                null,
                true,
                false,
                true,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "sendBinderInvitation: onCompleted");
                        // Runs alongside the meet invitation, which still uses the original peer
                        // parameter. Errors from this fetch are ignored.
                        conference.fetchUnreadBinders(new ResultCallback<List<BoardUser>>() {
                            @Override
                            public void onSuccess(List<BoardUser> users) {
                                // Reads the current peer field rather than the parameter. The peer
                                // is replaced only when it had no user id, and then by the first
                                // returned user who is not signed in.
                                User crmUser = ((UserModel) PeerCall.this.peer).getUserData();
                                if (users != null && TextUtils.isEmpty(crmUser.getUserId())) {
                                    for (BoardUser user : users) {
                                        if (!user.isSignedInUser()) {
                                            PeerCall.this.peer = new UserModel(user);
                                            if (callListener != null) {
                                                callListener.onPeerChanged();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                        sendMeetInvitation(peer, callback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, message);
                        sendMeetInvitation(peer, callback);
                    }
                });
    }

    /**
     * Uses the same order as the binder invitation: user id, then email, then unique id. Here a
     * same-org unique id goes into sharedUserIds, and another org's unique id is mapped by org id
     * in endpointUserIds. The MeetError code and message are passed on to the callback unchanged.
     */
    private void sendMeetInvitation(Peer peer, final Callback2<Void> callback) {
        Log.d(TAG, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User crmUser = ((UserModel) peer).getUserData();
        List<String> emails = null;
        List<String> userIds = null;
        List<String> sharedUserIds = new ArrayList<>();
        Map<String, List<String>> endpointUserIds = new HashMap<>();
        if (!TextUtils.isEmpty(crmUser.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(crmUser.getUserId());
        } else if (!TextUtils.isEmpty(crmUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(crmUser.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getOrganization().getOrgId(), peer.getOrgId())) {
                sharedUserIds.add(peer.getUniqueId());
            } else {
                List<String> externalUserIDList = new ArrayList<>();
                externalUserIDList.add(peer.getUniqueId());
                endpointUserIds.put(peer.getOrgId(), externalUserIDList);
            }
        }

        MeetManager.getInstance().invite(null, emails, userIds, sharedUserIds, null, endpointUserIds, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void info) {
                Log.i(TAG, "sendMeetInvitation: completed");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "sendMeetInvitation: error={}", error);
                if (callback != null) {
                    callback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sets the binder property API_MXCallFlag to "false". The controller is released only when
     * this succeeds; on error it is kept and the failure is only logged.
     */
    private void switchToMeet() {
        if (conference != null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("API_MXCallFlag", Boolean.FALSE.toString());
            conference.updateProperties(properties, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseConference();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    private void releaseConference() {
        if (conference != null) {
            conference.release();
            conference = null;
        }
    }

    /**
     * DTMF is not available for this call type, so this always throws.
     */
    @Override
    public void sendDtmf(char digit) {
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    /**
     * Prefers the peer held by the base class and falls back to the one resolved here.
     */
    @Override
    public Peer getPeer() {
        Peer peer = super.getPeer();
        return peer == null ? this.peer : peer;
    }

    @Override
    public void invite(Callback2<Void> callback) {
        if (MeetManager.getInstance().isMeetEnabled()) {
            // A binder invitation is sent only for a revision-0 binder with meet enabled; in every
            // other case the callback succeeds immediately and nothing is sent.
            if (binder != null && binder.getRevision() == 0) {
                sendBinderInvitation(peer, callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    @Override
    public CallConnection getConnection() {
        return session;
    }

    /**
     * After the base handling, answering moves the call over to meet, which releases the binder
     * controller once the property update succeeds.
     */
    @Override
    public void onAnswered() {
        super.onAnswered();
        switchToMeet();
    }

    /**
     * With meet enabled and fewer than two joined users, the state becomes CANCELED before the
     * base end runs. For example, a caller who hangs up before the peer joins has a joined count
     * of 1, so the call is CANCELED.
     */
    @Override
    public void end(Callback2<String> callback) {
        if (MeetManager.getInstance().isMeetEnabled()) {
            int joinedUserCount = getJoinedCount();
            if (joinedUserCount < 2) {
                callState = CallState.CANCELED;
                if (callListener != null) {
                    callListener.onCallStateChanged(callState);
                }
            }
        }

        super.end(callback);
    }

    /**
     * Clears the state, releases the controller, drops any pending timeout and unregisters from
     * the event bus, guarded by subscribed.
     */
    @Override
    protected void cleanup() {
        super.cleanup();
        callState = null;

        releaseConference();
        handler.removeCallbacksAndMessages(null);

        if (subscribed) {
            EventBusUtils.unregister(this);
            subscribed = false;
        }
    }

    /**
     * Roster codes other than 1025, 1026 and 1027 are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(EventBusUtils.SessionEvent event) {
        switch (event.getEventCode()) {
            // user roster entered
            case 1025: {
                // CONNECTING is reported when another user's roster arrives as JOINED, the joined
                // count is exactly 2 and that user id differs from the signed-in one. Separately,
                // once more than two users have joined, or an awaiting roster arrives while more
                // than two rosters exist, the call switches to meet and resets. For example, a
                // joined count of 3 triggers both steps.
                int joinedUserCount = getJoinedCount();
                Log.d(TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", joinedUserCount, event.session);
                if (callListener != null) {
                    if (!event.session.isMyRoster() && event.session.getInviteState() == SessionRoster.InviteResponse.JOINED) {
                        if (joinedUserCount == 2) {
                            if (!TextUtils.equals(event.session.getUserId(), MyProfileInteractorImpl.getInstance().getOrganization().getUserId())) {
                                callState = CallState.CONNECTING;
                                callListener.onCallStateChanged(callState);
                            }
                        }
                    }
                }

                boolean isWaitingForResponse = !event.session.isMyRoster() && event.session.getInviteState() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
                if (joinedUserCount > 2 || (isWaitingForResponse && getRosterCount() > 2)) {
                    switchToMeet();
                    reset();
                }
                break;
            }
            // user roster updated
            case 1026: {
                // Only a CONNECTING call is moved to CONNECTED, and only by another user's roster
                // that is in VoIP or telephony. Nothing changes while there is no listener.
                SessionRoster roster = event.session;
                boolean isVoipJoined = roster.isInVoipChannel();
                boolean isTelJoined = roster.isInTelephonySession();
                if (callListener != null) {
                    if (!roster.isMyRoster() && callState == CallState.CONNECTING) {
                        if (isVoipJoined || isTelJoined) {
                            if (!TextUtils.equals(roster.getUserId(), MyProfileInteractorImpl.getInstance().getOrganization().getUserId())) {
                                Log.d(TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                                        isVoipJoined, isTelJoined, callState, roster);
                                callState = CallState.CONNECTED;
                                callListener.onCallStateChanged(callState);
                            }
                        }
                    }
                }
                break;
            }
            // meet session closed
            case 1027: {
                // Closing the session is handled entirely by the base class.
                onSessionClosed();
                break;
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.TwoValueEvent event) {
        // Two-value events are passed straight to the base class's handler.
        handleEvent(event);
    }

    @Override
    protected void reset() {
        super.reset();
        // Resetting also drops the binder controller, so later binder callbacks are no longer
        // delivered.
        releaseConference();
    }

    @Override
    public void onReconnectStateChanged(CallSession.ReconnectState state) {
        super.onReconnectStateChanged(state);
        if (state == CallSession.ReconnectState.RECONNECTED) {
            // After a reconnect, roster presence may have changed, so the peer's join state is
            // evaluated again.
            checkPeerJoined();
        }
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded: mCallState={}", callState);
        // DECLINED, CANCELED and NO_ANSWER are kept as they are. NO_ANSWER is not re-sent because
        // handleTimeout already reported it. The listener then learns the call was destroyed, and
        // cleanup runs last.
        if (callState == null
                || callState == CallState.CONNECTED
                || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }
        if (callListener != null) {
            if (callState != CallState.NO_ANSWER) {
                callListener.onCallStateChanged(callState);
            }
            callListener.onCallDestroyed(this);
        }
        cleanup();
    }

    @Override
    protected void scheduleTimeout() {
        // The Handler was created with no arguments in the constructor, so handleTimeout runs on
        // that thread's looper once the peer has had 30 seconds to answer (as long as the ring
        // screen stays up on the peer's side).
        handler.postDelayed(()->{
            // handleTimeout checks the joined count and the active state itself, so a timeout that
            // fires after the peer has joined changes nothing.
            handleTimeout();
        }, 30000);
    }
}
