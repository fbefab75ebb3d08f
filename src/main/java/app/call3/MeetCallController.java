/*
 * Implements CallController by building Call objects on top of MeetManager meets. startCall
 * settles the board, either params.binder or a private-chat lookup. startMeet then starts or
 * reuses a meet there, and queryMeet loads the meet's UserBinder into a PeerCall. The caller's
 * callback gets that call only after prepare succeeds. joinCall joins an existing meet by id and
 * wraps the connection in a PeerCall. At each async step, a callback marked in canceledCallbacks
 * stops the chain; most error paths clear MeetManager's call listener.
 */
package app.call3;

import android.util.SparseBooleanArray;

import callapi.Call;
import app.interactor.Callback2;
import call.CallConnection;
import controller.CallController;
import core.AppContext;
import app.core.InteractorFactory;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.meet.MeetInfo;
import app.meet.MeetSession;
import app.model2.UserBinder;
import peer.Peer;
import app.call.PeerCall;
import app.call.PeerCallSession;
import app.res.StringRes;
import app.util2.DisplayNameUtils;
import app.util2.StringUtils;
import workflow.WorkflowAttachment;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

public class MeetCallController implements CallController {

    private static final String TAG = "b";
    // Keyed by the hash code of callbacks whose calls were canceled
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    private boolean isCanceled(Callback2<Call> apiCallback) {
        // Matches by hashCode, so distinct callbacks with equal hash codes share one entry; a null
        // callback never counts as canceled.
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    private void queryMeet(final Peer peer, final String meetId, final Callback2<Call> callback) {
        InteractorFactory.getInstance().createTeamInteractor().queryMeet(meetId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(final UserBinder binder) {
                Log.d(TAG, "queryMeet: success.");
                // Checked after the query returns but before any call is built or prepared.
                if (tryCancelCall(callback)) {
                    return;
                }
                MeetInfo meetInfo = new MeetInfo(binder);
                MeetSession meetSession = new MeetSession(binder);
                // The same binder supplies both the meet info and the session of the new call.
                final Call call = new PeerCall(peer, meetInfo, meetSession);
                // On prepare failure the error goes to the callback and the call listener is
                // cleared; the prepared call is never handed out.
                call.prepare(new Callback2<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null) {
                            callback.onSuccess(call);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                        MeetManager.getInstance().setCallListener(null);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                MeetManager.getInstance().setCallListener(null);
            }
        });
    }

    private void removeCanceledCallback(Callback2<Call> apiCallback) {
        if (apiCallback == null) {
            return;
        }
        Log.d(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
        // Removing the mark makes a cancellation apply once, so a later start with the same
        // callback proceeds.
        canceledCallbacks.delete(apiCallback.hashCode());
    }

    private void startMeet(final StartParams params, final WorkflowAttachment.Builder builder,
                           final Peer peer, UserBinder binder, final Callback2<Call> callback) {
        // One listener serves both the new-meet and the in-binder start paths.
        MeetManager.StartListener startListener = new MeetManager.StartListener() {
            @Override
            public void onSuccess(String boardId) {
                Log.d(TAG, "onMeetStarted: completed");
                if (tryCancelCall(callback)) {
                    return;
                }
                if (params != null) {
                    // Binds params.meetId and params.type first; the query then uses the manager's
                    // current meet id, not the boardId passed to onSuccess.
                    MeetManager.getInstance().bindMeet(params.meetId, params.type);
                }

                queryMeet(peer, MeetManager.getInstance().getCurrentMeetId(), callback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                // Error code 258 keeps the call listener; every other code clears it.
                if (errCode != 258) {
                    MeetManager.getInstance().setCallListener(null);
                }
            }
        };

        // Flags are copied only when params is present; startCall always passes a builder.
        if (builder != null && params != null) {
            builder.flags = params.flags;
        }
        // With no binder a new meet starts; otherwise the meet starts inside the given binder.
        if (binder == null) {
            MeetManager.getInstance().startNewMeet(builder, null, true, startListener);
        } else {
            MeetManager.getInstance().startMeetInBinder(binder, builder, startListener);
        }
    }

    /**
     * When canceled, clears the call listener and the mark and returns true; callers must then
     * return without notifying the callback.
     */
    private boolean tryCancelCall(Callback2<Call> callback) {
        if (isCanceled(callback)) {
            MeetManager.getInstance().setCallListener(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", callback);
            removeCanceledCallback(callback);
            return true;
        }
        return false;
    }

    @Override
    public void startCall(final UserBinder binder, final Peer peer, String topic, final StartParams params, final Callback2<Call> callback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", peer, callback);

        final WorkflowAttachment.Builder builder = new WorkflowAttachment.Builder();
        if (StringUtils.isBlank(topic)) {
            // A blank topic becomes the call_topic string, filled with the first name of the
            // profile's organization.
            topic = AppContext.getString(StringRes.call_topic,
                    DisplayNameUtils.getFirstName(MyProfileInteractorImpl.getInstance().getOrganization()));
        }
        builder.title = topic;
        builder.visible = true;
        // params is dereferenced here, so startCall needs a non-null params even though startMeet
        // checks it for null.
        builder.type = params.type;

        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", peer);
        UserBinder specBinder = params.binder;
        // An explicit binder skips the private-chat lookup and supplies the board id directly.
        if (specBinder != null) {
            builder.boardId = specBinder.getBoardId();
            startMeet(params, builder, peer, binder, callback);
        } else {
            PeerCallSession.findPrivateChat(peer, params.privateChat, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder newBinder) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");
                    // This cancellation path removes the mark but, unlike tryCancelCall, leaves
                    // MeetManager's call listener set.
                    if (isCanceled(callback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(callback);
                        return;
                    }
                    // A null result leaves boardId unset, so the meet starts without a board id.
                    if (newBinder != null) {
                        builder.boardId = newBinder.getBoardId();
                    }
                    startMeet(params, builder, peer, binder, callback);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errCode, errMsg);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    @Override
    public void joinCall(final CallConnection connection, final Callback2<Call> callback) {
        MeetManager.JoinListener meetListener = new MeetManager.JoinListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                MeetManager.getInstance().setCallListener(null);
            }

            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "joinCall() success.");
                if (tryCancelCall(callback)) {
                    return;
                }
                // Requires the connection to be a MeetInfo; any other CallConnection type throws
                // ClassCastException here.
                MeetInfo meetInfo = (MeetInfo) connection;
                MeetSession meetSession = new MeetSession(meetInfo.getMeet());
                // A joined call carries no peer. callback may be null and is checked before use.
                Call call = new PeerCall(null, connection, meetSession);
                if (callback != null) {
                    callback.onSuccess(call);
                }
            }

            @Override
            public void onJoinData(MeetManager.JoinData joinData) {

            }
        };

        // The meet is joined by the connection's meet id; every outcome arrives through
        // meetListener.
        MeetManager.getInstance().joinMeet(connection.getMeetId(), true, meetListener, null);
    }
}
