/*
 * Drives a peer call on top of the meet run by MeetManager. It writes call-log status changes
 * through the contact interactor. It listens on the event bus for audio and roster events, and
 * moves the call into a full meet when more members arrive. The constructor registers for events
 * and opens a BinderController for the meet's board; endMeetSession closes that controller once
 * the call connects, switches or is released, so invitePeerToMeet must run before it. A 30-second
 * handler timer turns an unanswered ring into a NO_ANSWER or FAILED log entry, and release cancels
 * the timer, drops the listener and leaves the bus.
 */
package app.call;

import app.core.InteractorFactory;
import app.core.UserModel;

import app.model2.CallLog;
import app.model2.SessionRoster;
import app.model2.UserBinder;

import app.interactor.BinderController;
import app.interactor.BinderTransactionService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;

import call.CallLogUtil;
import call.CallRecord;
import call.CallState;

import app.interactor.Callback2;

import peer.Peer;

import call.CallConnection;
import app.session.CallSession;

import app.call.base.BaseCall;
import callapi.Call;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import invite.InviteRequest;

public class PeerCallSession extends BaseCall {
    private static final String TAG = "d";

    /**
     * Record of the call; the state, remote address and peer are all read from it, and the null
     * checks in this class guard it.
     */
    private CallRecord call;

    /**
     * Set by setListener and cleared in release, so callbacks that run after release reach no one.
     */
    private Call.CallListener listener;

    private final CallLog meetSession;
    /**
     * Controller for the meet's board; endMeetSession sets it to null, which is why each method
     * that uses it checks it first.
     */
    private BinderController meet;

    /**
     * The no-argument constructor binds this handler to the constructing thread's looper; it
     * carries the ring timeout, and release removes every pending post.
     */
    private Handler handler = new Handler();

    /**
     * Keeps release from unregistering from the event bus a second time.
     */
    private boolean registered;

    /**
     * Looks up an existing chat binder with the peer, optionally creating one, and reports it
     * through callback, which may be null. Keys are tried in order: the peer's user id, then its
     * unique id grouped under its org id, then its email; a peer that is not a UserModel adds no
     * key. A null peer fails at once with error code 404.
     */
    public static void findPrivateChat(Peer peer, boolean createIfMissing, ResultCallback<UserBinder> callback) {
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }

        // One interactor serves both the list query and the create-on-miss query, so both send the
        // same request.
        final BinderTransactionService interactor = new UserBinderInteractorImpl();

        String myUserId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        final InviteRequest request = new InviteRequest();
        List<String> userIds = new ArrayList<>();
        // The caller's own id goes into the list, but the list is put on the request only in the
        // peer-user-id branch below.
        if (!TextUtils.isEmpty(myUserId)) {
            //add myself
            userIds.add(myUserId);
        }

        if (peer instanceof UserModel) {
            String peerUserId = ((UserModel) peer).getUserData().getUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                userIds.add(peerUserId);
                request.setUserIds(userIds);
            } else if (!TextUtils.isEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgUserIds = new HashMap<>();
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                orgUserIds.put(peer.getOrgId(), uniqueIds);
                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgUserIds);
                request.setCrossOrgUniqueIds(orgUserIds);
            } else if (!TextUtils.isEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                request.setEmails(emails);
            }
        }

        // The first binder of a non-empty list is returned; a null or empty list falls through to
        // creation or to success with null.
        interactor.listByQuery(request, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> binders) {
                if (binders != null && !binders.isEmpty()) {
                    UserBinder theOne = binders.get(0);
                    if (callback != null) {
                        callback.onSuccess(theOne);
                    }
                } else {
                    if (createIfMissing) {
                        // A failure here is logged and reported to the caller as success with
                        // null, the same outcome as not found without creation, not as an error.
                        interactor.getByQuery(request, false, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder binder) {
                                if (callback != null) {
                                    callback.onSuccess(binder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            // Only the list query passes its error code and message on to the caller.
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);

                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Invites the call's remote address as a user through meet; nothing happens when the record,
     * the address or meet is missing, and the outcome is only logged.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (call != null) {
            String peerUserId = call.getRemoteAddress();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!TextUtils.isEmpty(peerUserId)) {
                if (meet != null) {
                    meet.inviteMembers(null, Arrays.asList(peerUserId), null, null, null, 200,
                            null, false, false, true, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    Log.d(TAG, "invitePeerToMeet: onCompleted");
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
                                }
                            });
                }
            }
        }
    }

    /**
     * Registration is flagged so release can undo it exactly once; if a meet is already running
     * when the session is built, onMeetJoined runs at once.
     */
    public PeerCallSession(CallRecord call, CallSession session) {
        super(session);
        this.call = call;

        this.meetSession = CallLogUtil.getCallLog(call);
        EventBusUtils.register(this);
        registered = true;

        meet = new BinderController();
        meet.initialize(null, null);
        meet.fetchBinderSummary(MeetManager.getInstance().getBoardId(), null);

        if (MeetManager.getInstance().isInMeet()) {
            onMeetJoined();
        }
    }

    /**
     * Does nothing and never invokes listener.
     */
    @Override
    public void prepare(Callback2<Void> listener) {

    }

    /**
     * Writes the code of newStatus to the call log of call. With a null call, a null status or no
     * call log it only logs, and callback is never invoked, so callers must not wait on it.
     */
    public static void updateCallLogStatus(CallRecord call, CallState newStatus, final ResultCallback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        final CallLog callLog = call != null ? CallLogUtil.getCallLog(call) : null;
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().getContactInteractor().updateCallLogStatus(callLog, newStatus.getCode(), callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Runs from the scheduleTimeout timer: a call still RINGING is logged as NO_ANSWER, one still
     * INITIALIZED as FAILED, and any later state is left alone. It only updates the call log.
     */
    private void onCallTimeout() {
        if (session != null && call != null) {
            Log.w(TAG, "startTimer: timeout, the call will be auto ended");
            CallState state = call.getState();
            if (state == CallState.RINGING) {
                updateCallLogStatus(call, CallState.NO_ANSWER, null);
            } else if (state == CallState.INITIALIZED) {
                updateCallLogStatus(call, CallState.FAILED, null);
            } else {
                Log.w(TAG, "startTimer: {} is ignoring", state);
            }
        }
    }

    /**
     * Same guard and silent skip as updateCallLogStatus, but it also sends the video page URL and
     * server.
     */
    public static void updateCallLogDetails(CallRecord call, CallState newStatus, String videoPageUrl, String videoServer, final ResultCallback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        final CallLog callLog = call != null ? CallLogUtil.getCallLog(call) : null;
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().getContactInteractor().updateCallLogDetails(callLog, newStatus.getCode(), videoPageUrl, videoServer, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public CallRecord getCall() {
        return call;
    }

    /**
     * Marks the hangup and writes the call log. Inside a meet it logs ENDED from CONNECTED and
     * CANCELED from INITIALIZED, RINGING or CONNECTING, and does not call super.hangup; outside a
     * meet it logs ENDED only when canEndCall allows, then calls super.hangup.
     */
    @Override
    public void hangup(Callback2<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        hangupRequested = true;

        // update the call log
        CallState oldState = call.getState();
        Log.i(TAG, "hangup: old state={}", oldState);
        if (MeetManager.getInstance().isInMeet()) {
            if (oldState == CallState.CONNECTED) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }

            if (oldState == CallState.INITIALIZED || oldState == CallState.RINGING
                    || oldState == CallState.CONNECTING) {
                updateCallLogStatus(call, CallState.CANCELED, null);
            }
        } else {
            if (oldState == CallState.CONNECTED && canEndCall()) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
            super.hangup(listener);
        }
    }

    /**
     * Sends API_MXCallFlag as the string "false" to the meet and closes the controller on success;
     * on error the controller stays open.
     */
    private void switchToMeet() {
        if (meet != null) {
            Map<String, String> params = new HashMap<>();
            params.put("API_MXCallFlag", Boolean.FALSE.toString());
            meet.updateMeetParams(params, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "switchToMeet: completed");
                    endMeetSession();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Asks MeetManager to turn the call into a meet; on success it updates the meet flag, invites
     * the peer if a meet is now running, and closes the controller. The invite has to come before
     * endMeetSession because it needs meet, and whichever of the two closes runs second finds meet
     * null and does nothing.
     */
    private void switchCall() {
        Log.i(TAG, "switchCall: switching");
        MeetManager.getInstance().switchCallToMeet(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "switchCallToMeet: completed");
                switchToMeet();

                if (MeetManager.getInstance().isInMeet()) {
                    // invite my peer into the Meet
                    invitePeerToMeet();
                }

                endMeetSession();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * A second call is a no-op because of the null check.
     */
    private void endMeetSession() {
        if (meet != null) {
            meet.close();
            meet = null;
        }
    }

    /**
     * Order: base release first, then drop the listener, close the controller, cancel the pending
     * timeout, and leave the event bus once.
     */
    @Override
    protected void release() {
        super.release();
        listener = null;
        endMeetSession();
        handler.removeCallbacksAndMessages(null);

        if (registered) {
            EventBusUtils.unregister(PeerCallSession.this);
            registered = false;
        }
    }

    /**
     * Code 1794 turns meet audio on and 1795 turns it off; any other code is ignored.
     */
    @Subscribe
    public void onAudioEvent(EventBusUtils.ObjectEvent event) {
        switch (event.getEventCode()) {
            case 1794:
                MeetManager.getInstance().setAudioEnabled(true);
                break;
            case 1795:
                MeetManager.getInstance().setAudioEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs the event code.
     */
    @Subscribe
    public void onSubscribeEvent(EventBusUtils.SimpleEvent event) {
        int id = event.getEventCode();
        Log.d(TAG, "onSubscribeEvent: id = {}", id);
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.TwoValueEvent event) {
        handleTwoValueEvent(event);
    }

    /**
     * On 1025 the call moves to a meet when more than two rosters have joined, or when the event's
     * roster is someone else's, is still waiting for a reply and more than two are invited; a
     * third joined roster, for example, gives 3 > 2. onConnected then invites the peer and closes
     * the controller. Code 1027 runs the roster-left handling.
     */
    @Subscribe
    public void onSubscribeEvent(EventBusUtils.SessionEvent session) {
        int id = session.getEventCode();
        switch (id) {
            case 1025:
                // switch call to meeting as multiple people joined in meet
                int rostersInMeet = getJoinedCount();
                boolean waitpeer = !session.session.isMyRoster() &&  session.session.getInviteState() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;

                if (rostersInMeet > 2 || (waitpeer && getInvitedCount() > 2)) {
                    switchToMeet();
                    onConnected();
                }
                break;
            case 1027:
                onRosterLeft();
                break;
        }
    }

    /**
     * Null when there is no record.
     */
    @Override
    public CallState getCallState() {
        if (call != null) {
            return call.getState();
        }
        return null;
    }

    @Override
    protected void scheduleTimeout() {
        // onCallTimeout() runs on the handler's thread once the peer has had 30 seconds to answer
        // (as long as the ring screen stays up on the peer's side).
        handler.postDelayed(() -> onCallTimeout(), 30000);
    }

    /**
     * Invites the peer while meet still exists, then closes it.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        if (MeetManager.getInstance().isInMeet()) {
            invitePeerToMeet();
        }
        endMeetSession();
    }

    /**
     * RECONNECT_TIMEOUT and RECONNECT_FAILED both reach onReconnectFailed; nothing is sent while
     * no listener is set.
     */
    @Override
    public void onReconnectState(CallSession.ReconnectState state) {
        super.onReconnectState(state);
        switch (state) {
            case RECONNECT_TIMEOUT:
            case RECONNECT_FAILED:
                if (listener != null) {
                    listener.onReconnectFailed(this);
                }
                break;
            case RECONNECTING:
                if (listener != null) {
                    listener.onReconnecting(this);
                }
                break;
            case RECONNECTED:
                if (listener != null) {
                    listener.onReconnected(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * ENDED is written only when the base class handled the departure and the call was CONNECTED;
     * the base result is returned unchanged.
     */
    @Override
    protected boolean onRosterLeft() {
        boolean handled = super.onRosterLeft();
        if (handled && call != null) {
            // update the call log
            CallState oldState = call.getState();
            Log.i(TAG, "onRosterLeft: old state={}", oldState);
            if (oldState == CallState.CONNECTED) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
        }

        return handled;
    }

    /**
     * Passed straight to MeetManager with no state check.
     */
    @Override
    public void sendDtmf(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        MeetManager.getInstance().sendDtmf(code);
    }

    /**
     * The listener is told first because release clears it.
     */
    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        if (listener != null) {
            listener.onCallEnded(null);
        }
        release();
    }

    @Override
    public void setListener(Call.CallListener listener) {
        this.listener = listener;
    }

    /**
     * Peer resolved from the record, falling back to the base class when there is none.
     */
    @Override
    public Peer getPeer() {
        if (call != null) {
            return call.resolvePeer();
        }
        return super.getPeer();
    }

    /**
     * Meet info from the session, or null when there is no session.
     */
    @Override
    public CallConnection getConnection() {
        if (session != null) {
            return session.getMeetInfo();
        }
        return null;
    }

    /**
     * Base switch handling runs before the call is moved to a meet.
     */
    @Override
    public void onSwitch() {
        super.onSwitch();
        switchCall();
    }
}
