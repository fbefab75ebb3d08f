/*
 * Starts or joins an audio meet for a chat binder. handleStartAudioCall is the public entry point:
 * it cancels the listener's pending action first. If a binder exists it goes straight to
 * doStartAudioCall. Otherwise a channel is created through ItemInteractor, and
 * MeetChannelCreateCallback and then MeetQueryBinderCallback feed the queried binder back into
 * doStartAudioCall. A successful meet is stored in CallManager before anyone is notified, and each
 * callback path in this chain ends by hiding the view's progress.
 */
package app.chatsearch;

import app.interactor.Callback2;

import app.mvp.BaseView;

import app.call3.CallManager;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.List;

import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.UserBinder;

import app.interactor.ResultCallback;
import app.interactor.ItemInteractor;

import livechat.MepClientDelegate;

import app.res.AppRegistry;
import app.workspace.MepCoreManager;
import app.meet.MeetInfo;
import app.core.UserModel;
import app.call.util.AppHelper;
import app.actionitems.ChatActionListener;
import app.res.FeatureFlags;
import callapi.Call;
import session.MeetOptions;

public class MeetActionUtils {
    private static final String TAG = "MeetActionUtils";

    /**
     * Does not show progress itself. When it settles the request without starting a meet, it hides
     * progress here. The direct-start path leaves hiding to startAudioCall's callbacks.
     */
    static void doStartAudioCall(UserBinder userBinder, final BaseView baseView, final ChatActionListener chatActionListener) {
        Log.d(TAG, "doStartAudioCall()");
        final BoardUser host = userBinder.getHost();
        // A binder with no host cannot be called, so the listener is asked to refresh instead.
        if (host != null) {
            List<String> meetServiceTypes = FeatureFlags.getMeetServiceTypes();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceTypes);
            // Only the default meet service starts the call directly; others are handed to the listener
            if (meetServiceTypes.size() == 1 && "SERVICE_DEFAULT".equals(meetServiceTypes.get(0))) {
                // Only a list of exactly one entry qualifies. ["SERVICE_DEFAULT"] starts here,
                // while an empty list or ["SERVICE_DEFAULT", another] falls to onChatAction with
                // the host.
                startAudioCall(userBinder, host, baseView, chatActionListener);
                return;
            } else {
                chatActionListener.onChatAction(userBinder, host);
                baseView.hideProgress();
                return;
            }
        }
        Log.w(TAG, "Peer is null.");
        chatActionListener.onRefresh();
        baseView.hideProgress();
    }

    /**
     * Shows progress and joins a meet built from the binder. On success the call is registered
     * before progress is hidden and the binder is handed back. On error it only logs and hides
     * progress, and binderCallback is not called.
     */
    public static void handleJoinAudioCall(final UserBinder userBinder, final BaseView baseView, final ResultCallback<UserBinder> binderCallback) {
        baseView.showProgress();
        final MeetInfo meetInfo = new MeetInfo(userBinder);
        MeetManager.getInstance().joinMeet(meetInfo, new Callback2<Call>() {
            @Override
            public void onCompleted(Call call) {
                Log.i(MeetActionUtils.TAG, "handleJoinAudioCall: completed");
                // Registering first means code reached from onResult can already find the call
                // through CallManager.
                CallManager.getInstance().setCall(call);
                baseView.hideProgress();
                binderCallback.onResult(userBinder);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(MeetActionUtils.TAG, "handleJoinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                baseView.hideProgress();
            }
        });
    }

    /**
     * Builds audio-only, non-recording meet options using the current ACL session, then starts the
     * meet with the host as the invitee.
     */
    private static void startAudioCall(UserBinder userBinder, final BoardUser host, final BaseView baseView, final ChatActionListener listener) {
        MeetOptions.Args args = new MeetOptions.Args();
        args.audioOn = true;
        args.videoOn = false;
        args.session = MepCoreManager.getInstance().getAclManager().getSession();
        args.userBinder = userBinder;
        args.recording = false;
        MeetManager.getInstance().startMeet(null, new UserModel(host), args, new Callback2<Call>() {
            @Override
            public void onCompleted(Call call) {
                // The call is stored before listener.onAction, so the listener sees it already
                // registered.
                CallManager.getInstance().setCall(call);
                listener.onAction(host);
                baseView.hideProgress();
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.w(MeetActionUtils.TAG, "startAudioCall: onError, errorCode={}, message={}", errorCode, message);
                // Error code 258 only hides progress. Any other code also asks the listener to
                // refresh.
                if (errorCode != 258) {
                    listener.onRefresh();
                }
                baseView.hideProgress();
            }
        });
    }

    /**
     * Renames the item with the invitation message. MeetChannelCreateCallback then queries the
     * binder by its id and starts the call through doStartAudioCall.
     */
    private static void createMoxoChannelAndStartCall(BinderInfo binderInfo, BaseView baseView, ChatActionListener chatActionListener, ItemInteractor itemInteractor) {
        // Progress is not hidden here. The channel and query callbacks, or doStartAudioCall, hide
        // it later.
        itemInteractor.confirmRelation(binderInfo, AppHelper.getInvitationMessage(), false, new MeetChannelCreateCallback(baseView, chatActionListener));
    }

    /**
     * A null binder means the chat has no channel yet, so one is created before the call starts.
     */
    public static void handleStartAudioCall(final UserBinder userBinder, BinderInfo binderInfo, BaseView baseView, ChatActionListener chatActionListener, ItemInteractor itemInteractor) {
        Log.d(TAG, "handleStartAudioCall: ");
        AppRegistry.getDelegate().getMeetingListener();
        AppRegistry.getDelegate().getUserListener();
        // onCancel runs before branching, so it fires on both paths.
        chatActionListener.onCancel();
        if (userBinder == null) {
            Log.d(TAG, "handleStartAudioCall: ");
            createMoxoChannelAndStartCall(binderInfo, baseView, chatActionListener, itemInteractor);
            return;
        }
        doStartAudioCall(userBinder, baseView, chatActionListener);
    }
}
