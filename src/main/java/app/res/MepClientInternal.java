/*
 * Static entry points the host app uses to sign in and link accounts, open chats and live chats,
 * join or start meetings, register push notifications, and show main windows, invite menus and
 * session-expired dialogs. Most operations are asynchronous. A public method checks login state,
 * calls an interactor from InteractorFactory or a manager singleton, and forwards the result to a
 * Callback2 or ResultCallback. Server codes are often first mapped to MepError values or to UI
 * error codes. Shared static state holds the host's hooks (meet, quick link, URI, session, error
 * and permission-change listeners) and observable config fields. initialize() registers the local
 * broadcast receivers and the meet event listener, so it must run before those broadcasts and
 * events are handled.
 */
package app.res;

import app.workspace.AclManager;
import app.workspace.MepCoreManager;

import app.meet.MeetRunner;

import core.AppContext;
import core.BinderEvents;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.MeetSdkError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import app.call.util.AppHelper;
import helpers.MeetExitDialogs;
import app.call.util.MeetUtil;
import app.call.util.QuickLinksUtil;
import app.call.util.SsoHelper;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.json.JSONException;
import org.json.JSONObject;

import app.actionitems.WebAppLink;

import app.client.SdkClient;

import app.model2.AccountEntity;
import app.model2.Folder;
import app.model2.Group2;
import model.LiveChannel;
import app.model2.OrgConfig;
import app.model2.UserBinder;

import app.util2.Preferences;
import app.util2.ToastUtil;
import app.util2.AppManager;
import appkit.OrgNavigator;

import app.interactor.BinderRepository;
import app.interactor.BinderTransactionService;
import app.interactor.ResultCallback;
import app.interactor.OrgMemberApi;
import app.interactor.ChatMessage;
import app.interactor.AccountLookup;
import app.interactor.MyProfileInteractorImpl;

import app.util3.LocalBoardUtils;

import function.Factory;

import app.interactor.Callback;
import app.interactor.Callback2;

import call.CallConnection;
import app.session.CallSession;

import parcel.ParcelUtil;

import app.interactor.MeetSession2.MeetCallbacks;
import sdkapi.MeetCallbacksImpl;
import sdkapi.MeetListener;

import meetservice.ServiceCallSessionImpl;
import meetservice.ServiceMeetInfoImpl;

import meetstate.FeatureFlags;
import meetstate.MeetEventListener;
import meetstate.MeetEventMonitor;

import audio.AudioCall;

import app.call3.CallManager;

import auth.TokenStore;

import app.account.AccountProvider;

import app.core.ErrorMapper;
import app.core.InteractorFactory;

import app.result.ResultFactory;


import response.ServerResponse;

import modules.ModuleInstaller;

import moduleapi.Module;

import modulespi.ModuleFactory;

import listener.ChatListener;

import invite.InviteFragment;

import app.members.MeetDetailsFragment;

import meeting.JoinMeetingData;

import livechat.MepClientDelegate;

import executor.BackgroundExecutor;

import app.chat3.MeetJoinAction;

import accounts.AccountMode;
import meet.PendingTask;

import receivers.SystemEventReceiver;

import handlers.DefaultActionHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dialog.AlertDialogBuilder;

public class MepClientInternal {
    private static final String TAG = "MEPClientInternal";

    /**
     * Host-set session timeout in seconds. readSessionTimeoutMillis uses it only when the org
     * group gives neither a client timeout nor a general timeout; 0 means unset.
     */
    public static long sessionTimeoutConfig = 0;

    /**
     * Host hook stored by setMeetListener and returned by getMeetListener; it stays null until the
     * host sets it.
     */
    private static MeetListener meetListener;

    /**
     * Receives quick-link clicks from getQuickLinksData entries; while it is null, those clicks do
     * nothing.
     */
    private static QuickLinkListener quickLinkHandler;

    /**
     * Host hook for opening URIs, stored and returned as is; this class never calls it.
     */
    private static UriOpener uriOpener;

    /**
     * Host hook returned by getSessionListener; it stays null until setSessionListener runs.
     */
    private static SessionListener sessionListener;

    /**
     * Host error hook returned by getErrorHandler; it stays null until setErrorHandler runs.
     */
    private static ErrorHandler errorHandler;

    /**
     * Adapts a Callback2 into a ResultCallback by delegating to createCallbackAdapter, which wraps
     * it in QueryMeetCallback.
     */
    static Factory<Callback2<CallConnection>, ResultCallback<UserBinder>> callbackFactory = b_ -> createCallbackAdapter(b_);

    /**
     * Bound to the main looper when the class loads, so any code holding it posts work to the UI
     * thread whatever thread it calls from.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Records user activity whenever the app reports it.
    private static BroadcastReceiver activeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BinderEvents.ACTION_USER_ACTIVE.equals(action)) {
                // saveLastActiveTime decides where the timestamp goes: a per-user entry in
                // site-name mode, or the single app-wide preference otherwise.
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    // Opens the chat window for the binder and folder carried by the broadcast.
    private static BroadcastReceiver openChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BinderEvents.ACTION_OPEN_CHAT.equals(action)) {
                // Both extras are optional. A missing or non-matching extra unwraps to null and is
                // passed on as null instead of being converted.
                UserBinderVO binderVO = (UserBinderVO) ParcelUtil.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO folderVO = (BinderFolderVO) ParcelUtil.unwrap(intent.getParcelableExtra("BinderFolderVO"));
                Intent chatIntent = OpenChat.ChatActivity.createIntent(context, binderVO != null ? binderVO.toUserBinder() : null,
                        folderVO != null ? folderVO.toBinderFolder() : null);
                // Set on every chat intent started from this broadcast, whichever binder and
                // folder it carries.
                chatIntent.putExtra("remove_conversation_fragment", true);
                context.startActivity(chatIntent);
            }
        }
    };

    /**
     * One shared instance, created when the class loads and returned by getMeetCallbacks.
     */
    private static MeetCallbacks meetCallbacks = new MeetCallbacksImpl();

    /**
     * Uses raw types, so the adapter's value type is not checked; the caller must pair it with a
     * matching callback.
     */
    private static ResultCallback createCallbackAdapter(Callback2 callback) {
        return new QueryMeetCallback(callback);
    }

    /**
     * Fetches the shared items of the meet's inner board. FetchWaitingUsersCallback receives the
     * meet, the repository, the context and the callback for the follow-up steps. meet and its
     * inner board must be non-null, because the board id is read before any call.
     */
    static void enterWaitingRoom(Context context, UserBinder meet, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "handleWaitingRoom()");

        BinderRepository binderRepository = InteractorFactory.getInstance().createBinderInteractor();
        binderRepository.fetchSharedItemsByBinder(meet.getInnerBoard().getId(), new FetchWaitingUsersCallback(meet, binderRepository, context, callback));
    }

    /**
     * Success path of joinMeet. session must be non-null, and its meet info is cast to
     * ServiceMeetInfoImpl. A locked meet opens the audio-call screen with the owner as the peer.
     * Any other meet turns audio on, with the mute state from FeatureFlags, and opens the live
     * meet screen. The callback gets success after navigation whichever branch ran.
     */
    static void onJoinMeetSuccess(Context context, CallSession session, ResultCallback<Void> callback) {
        Log.d(TAG, "handleJoinMeetSuccess()");
        ServiceMeetInfoImpl meetInfo = (ServiceMeetInfoImpl) session.getMeetInfo();
        if (meetInfo != null && meetInfo.isLocked()) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", meetInfo.getOwner());

            if (context == null) {
                context = AppRegistry.application;
            }

            Navigator.navigateToAudioCall(context, meetInfo, args);
        } else {
            boolean isMuted = FeatureFlags.isJoinMuted();
            com.belrazo.binder.ui.meet.MeetManager.getInstance().updateAudioState(true, isMuted);
            if (context == null) {
                context = AppRegistry.application;
            }
            Navigator.navigateToLiveMeet(context, null);
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Login is checked synchronously. The chat query then waits until the profile interactor
     * reports ready. queryChatAndOpen receives the ready flag but queries the chat whatever its
     * value.
     */
    public static void openChat(String chatId, long feedSequence, Bundle bundle, Callback2<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, Long.valueOf(feedSequence));
        if (!checkLoggedIn(callback)) {
            return;
        }
        MyProfileInteractorImpl.getInstance().whenReady(ready -> queryChatAndOpen(chatId, callback, feedSequence, bundle, ready));
    }

    /**
     * Login is checked here and again inside openChat. The new bundle carries only the no-feed
     * warning flag.
     */
    public static void openChatShowingWarning(String chatId, long feedSequence, boolean showNoFeedWarning, Callback2<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, Long.valueOf(feedSequence));
        if (!checkLoggedIn(callback)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_no_feed_found_warning", showNoFeedWarning);
        openChat(chatId, feedSequence, bundle, callback);
    }

    /**
     * Alias for openChat with the same arguments.
     */
    public static void openChatWithArgs(String chatId, long feedSequence, Bundle bundle, Callback2<Void> callback) {
        openChat(chatId, feedSequence, bundle, callback);
    }

    /**
     * Adapts the public ApiCallback to the internal Callback2 by forwarding both success and
     * error. A null callback stays null, so openChatShowingWarning still reports nothing.
     */
    public static void openChatWithWarning(String chatId, long feedSequence, boolean showNoFeedWarning, final com.belrazo.meetsdk.ApiCallback<Void> callback) {
        openChatShowingWarning(chatId, feedSequence, showNoFeedWarning, callback == null ? null : new Callback2<Void>() {
            public void onSuccess(Void result) {
                callback.onSuccess(result);
            }

            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /** Running inside another app (the client library build), not as the app itself. */
    public static boolean isEmbeddedMode() {
        return AppRegistry.isSdkMode();
    }

    /** The signed-in user is a client (external) user of the org. */
    public static boolean isClientMode() {
        return AppRegistry.isLoggedIn() && !MyProfileInteractorImpl.getInstance().getOrganization().isInternalUser();
    }

    /**
     * Returns null in place of Kotlin's Unit because whenReady takes a Kotlin function.
     * OpenChatCallback receives the caller's callback, the feed sequence and the bundle.
     */
    private static Unit queryChatAndOpen(String chatId, Callback2 callback, long feedSequence, Bundle bundle, Boolean ready) {
        InteractorFactory.getInstance().createTeamInteractor().queryChat(chatId, new OpenChatCallback(callback, feedSequence, bundle));
        return null;
    }

    /**
     * Queries the meeting with the given password and createTrxIfExists set to true.
     * QueryMeetingCallback receives the context, password and meet id for the next steps.
     */
    static void checkMeetingSecurity(Context context, String meetId, String password, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "handleMeetingSecurity()");
        queryMeetingSession(meetId, password, true, new QueryMeetingCallback(callback, context, password, meetId));
    }

    /**
     * Order: a null channel fails with the not-found error. checkLiveChatPermission returns true
     * when live chat is blocked and has already reported why, so true here means stop. A channel
     * with a board id goes straight to the office-hour refresh. Otherwise a board is created for
     * the channel first and its id is used.
     */
    public static void openLiveChat(LiveChannel channel, Callback2<Void> callback) {
        if (channel == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (callback != null) {
                callback.onError(MepError.MEPObjectNotFoundError.getErrorCode(), "invalid channel");
            }
            return;
        }
        if (checkLiveChatPermission(callback)) {
            return;
        }
        if (!TextUtils.isEmpty(channel.getBoardId())) {
            refreshOfficeHourStatus(channel.getBoardId(), callback);
        } else {
            // The arguments after the callback are an empty string and the channel id. The new
            // board id arrives in onSuccess and feeds the same office-hour refresh used for
            // existing boards.
            LocalBoardUtils.createAcdBoard(new ResultCallback<String>() {
                @Override
                public void onSuccess(String boardId) {
                    MepClientInternal.refreshOfficeHourStatus(boardId, callback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + errorMessage);
                    if (callback != null) {
                        // Two-step mapping: ErrorMapper converts the raw code, then mapToUiError
                        // turns that into the UI code set. For example, a mapped 12 becomes 112.
                        callback.onError(MepClientInternal.mapToUiError(ErrorMapper.mapErrorCode(errorCode)), errorMessage);
                    }
                }
            }, "", channel.getChannelId());
        }
    }

    /**
     * On success the steps run in order: clear the token store, save the account and the email,
     * record activity, notify AccountManager of the login, then subscribe to the org before
     * calling back. Errors pass through with their raw codes.
     */
    static void linkEmailInternal(String account, String password, String userCode, String firstName, boolean isOptedInMoxo, String orgId, String orgDomain, Callback2<Void> callback) {
        OrgMemberApi orgApi = InteractorFactory.getInstance().getNotificationInteractor();
        orgApi.linkAccount(account, null, password, userCode, firstName, isOptedInMoxo, orgId, orgDomain, new ResultCallback<Void>() {
            public void onSuccess(Void aVoid) {
                TokenStore.getInstance().clear();
                Log.i(MepClientInternal.TAG, "linkWithEmail: success");
                AccountStore.saveAccount(AppContext.getContext(), AccountProvider.getInstance().getUserId(), AccountProvider.getInstance().getDomain(), AccountProvider.getInstance().getOrgName());
                AccountStore.saveEmail(AppContext.getContext(), account);
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                AccountManager.onUserLoggedIn(AccountProvider.getInstance().getUserId());
                MepClientInternal.subscribeCurrentOrgOrCall(callback);
            }

            public void onError(int errorCode, String errorMsg) {
                Log.w(MepClientInternal.TAG, "linkWithEmail: onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    static void linkPhoneInternal(String pinCode, String phone, String userCode, String firstName, boolean isOptedInMoxo, String orgId, String orgDomain, Callback2<Void> callback) {
        // pinCode goes in the second position and phone in the third, the position that holds the
        // password in the email variant. pinCode is also the value stored as the local phone
        // number, and linkWithPhoneNumber compares against it.
        InteractorFactory.getInstance().getNotificationInteractor().linkAccount(null, pinCode, phone, userCode, firstName, isOptedInMoxo, orgId, orgDomain, new ResultCallback<Void>() {
            public void onSuccess(Void aVoid) {
                TokenStore.getInstance().clear();
                Log.i(MepClientInternal.TAG, "linkWithPhoneNumber: success");
                AccountStore.saveAccount(AppContext.getContext(), AccountProvider.getInstance().getUserId(), AccountProvider.getInstance().getDomain(), AccountProvider.getInstance().getOrgName());
                AccountStore.savePhoneNumber(AppContext.getContext(), pinCode);
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                AccountManager.onUserLoggedIn(AccountProvider.getInstance().getUserId());
                MepClientInternal.subscribeCurrentOrgOrCall(callback);
            }

            public void onError(int errorCode, String errorMsg) {
                Log.w(MepClientInternal.TAG, "linkWithPhoneNumber: onError() called with: errorCode = {}, errorMsg = {}", Integer.valueOf(errorCode), errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * The first non-empty credential wins, in this priority: token, password, auth code, user
     * code, pin. For example, a call with both a token and a password makes only loginWithToken
     * run. If every credential is empty, no request is made and the callback is never invoked.
     */
    static void doLogin(String domain, String email, String password, String authCode, String userCode, String pin, final String token, ResultCallback<Void> callback) {
        OrgMemberApi orgApi = InteractorFactory.getInstance().getNotificationInteractor();
        ResultCallback<Void> subscribeOrgAndConfigCallback = new ResultCallback<Void>() {
            public void onSuccess(Void aVoid) {
                MepClientInternal.onLoginSucceeded(callback);
            }

            public void onError(int errorCode, String errorMsg) {
                Log.e(MepClientInternal.TAG, "doLogin() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        };
        if (!TextUtils.isEmpty(token)) {
            orgApi.loginWithToken(token, subscribeOrgAndConfigCallback);
        } else if (!TextUtils.isEmpty(password)) {
            orgApi.loginWithCredentials(domain, email, password, subscribeOrgAndConfigCallback);
        } else if (!TextUtils.isEmpty(authCode)) {
            orgApi.loginWithAuthCode(authCode, subscribeOrgAndConfigCallback);
        } else if (!TextUtils.isEmpty(userCode)) {
            orgApi.loginWithUserCode(userCode, subscribeOrgAndConfigCallback);
        } else if (!TextUtils.isEmpty(pin)) {
            orgApi.loginWithPin(pin, subscribeOrgAndConfigCallback);
        }
    }

    /**
     * The token store is cleared and the account saved before the last active time is recorded,
     * because in site-name mode that time is keyed by the now-current user id. The org
     * subscription runs only when getOrgId() is non-empty; that value is used as the org id.
     */
    private static void onLoginSucceeded(ResultCallback<Void> callback) {
        TokenStore.getInstance().clear();
        Log.i(TAG, "doLogin() success");
        AccountStore.saveAccount(AppContext.getContext(), AccountProvider.getInstance().getUserId(), AccountProvider.getInstance().getDomain(), AccountProvider.getInstance().getOrgName());
        saveLastActiveTime(System.currentTimeMillis());
        AccountManager.onUserLoggedIn(AccountProvider.getInstance().getUserId());
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            subscribeOrgAfterLogin(callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * First fetches an anonymous user. StringCallbackAdapter carries the transaction service,
     * session key, token and callback into the query that follows.
     */
    private static void runAfterLogin(BinderTransactionService trxService, String sessionKey, String accessToken, ResultCallback callback) {
        MyProfileInteractorImpl.getInstance().getAnonymousUser(new StringCallbackAdapter(trxService, sessionKey, accessToken, callback));
    }

    /**
     * Subscribes to the current org by building a Group2 for its id with a listener. The listener
     * clears itself on the first subscribe or error, so later updates reach no one. Both outcomes
     * report success, so a failed subscription does not fail the login.
     */
    private static void subscribeOrgAfterLogin(final ResultCallback<Void> callback) {
        final Group2 currentOrg = new Group2(SdkClient.getInstance(), MyProfileInteractorImpl.getInstance().getOrgId());
        currentOrg.addListener(new Group2.GroupListener() {
            public void onSubscribed() {
                currentOrg.clearListeners();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            public void onUpdated() {
            }

            public void onError(int errorCode, String errorMsg) {
                Log.e(MepClientInternal.TAG, "subscribe: errorCode={}, message={}");
                currentOrg.clearListeners();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Shared tail of both link flows. With an org id, it waits for the org subscription, and
     * either outcome reports success after the listeners are cleared. Without an org id, it
     * reports success at once. A null callback is allowed.
     */
    private static void subscribeCurrentOrgOrCall(final Callback2<Void> callback) {
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            final Group2 currentOrg = new Group2(SdkClient.getInstance(), MyProfileInteractorImpl.getInstance().getOrgId());
            currentOrg.addListener(new Group2.GroupListener() {
                public void onSubscribed() {
                    currentOrg.clearListeners();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                public void onUpdated() {
                }

                public void onError(int errorCode, String errorMsg) {
                    Log.i(MepClientInternal.TAG, "subscribe: errorCode={}, message={}");
                    currentOrg.clearListeners();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Public variant of the same subscription. Unlike the private helpers it calls the callback
     * without a null check, so callers must pass one.
     */
    public static void subscribeCurrentOrg(Callback2<Void> callback) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        Log.d(TAG, "subscribeCurrentOrg: orgId={}", orgId);
        if (TextUtils.isEmpty(orgId)) {
            callback.onSuccess(null);
        } else {
            final Callback2<Void> finalCallback = callback;
            final Group2 currentOrg = new Group2(SdkClient.getInstance(), orgId);
            currentOrg.addListener(new Group2.GroupListener() {
                public void onSubscribed() {
                    currentOrg.clearListeners();
                    finalCallback.onSuccess(null);
                }

                public void onUpdated() {
                }

                public void onError(int errorCode, String errorMsg) {
                    currentOrg.clearListeners();
                    finalCallback.onSuccess(null);
                }
            });
        }
    }

    /**
     * Returns true when live chat is blocked, after the reason has gone to the callback; false
     * means the caller may go on. The checks run in order: logged in, ACD enabled on the org
     * group, then the user's organization verified. The first check that fails decides the error.
     */
    static boolean checkLiveChatPermission(Callback2<Void> callback) {
        if (!AppRegistry.isLoggedIn()) {
            Log.w(TAG, "openLiveChat: not logged in!");
            if (callback != null) {
                MepError error = MepError.MEPNotLinkedError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            }
            return true;
        } else if (!MepCoreManager.getInstance().getGroupManager().getGroup().isAcdEnabled()) {
            Log.w(TAG, "openLiveChat: admin disabled live chat capability!");
            if (callback != null) {
                MepError error = MepError.MEPPermissionError;
                callback.onError(error.getErrorCode(), error.getErrorMessage());
            }
            return true;
        } else if (MyProfileInteractorImpl.getInstance().getOrganization().isVerified()) {
            return false;
        } else {
            Log.w(TAG, "openLiveChat: only customer can start live chat!");
            if (callback != null) {
                callback.onError(MepError.MEPPermissionError.getErrorCode(), "Current user not allowed, only customer can open live chat.");
            }
            return true;
        }
    }

    /**
     * The opposite of checkLiveChatPermission: true here means the caller may go on. On false, the
     * not-linked error has already been reported.
     */
    static boolean checkLoggedIn(Callback2<?> callback) {
        if (AppRegistry.isLoggedIn()) {
            return true;
        }
        Log.w(TAG, "MEPClient: not logged in!");
        if (callback != null) {
            MepError error = MepError.MEPNotLinkedError;
            callback.onError(error.getErrorCode(), error.getErrorMessage());
        }
        return false;
    }

    /**
     * Codes that toMeetError recognises (only 60050, which becomes the locked error) are reported
     * with that MepError's own code and message. Any other code goes through ErrorMapper and
     * mapToUiError but keeps the caller's original message. With no handler, nothing happens.
     */
    static void reportMeetError(int errorCode, String errorMsg, Callback2<CallConnection> errorHandler) {
        if (errorHandler != null) {
            MepError meepError = toMeetError(errorCode);
            if (meepError != MepError.MEPUnknownError) {
                errorHandler.onError(meepError.getErrorCode(), meepError.getErrorMessage());
                return;
            }
            errorHandler.onError(mapToUiError(ErrorMapper.mapErrorCode(errorCode)), errorMsg);
        }
    }

    /**
     * Call-flagged meets join as an audio call. The call is stored in CallManager before its
     * session is reported. Other meets join by session key and password, and the meet is then
     * queried again by id in joinMeetSession to build the session. Join progress events are
     * ignored.
     */
    private static void doJoinMeeting(UserBinder meet, String password, ResultCallback<CallSession> callback) {
        if (meet.isCallFlagOn()) {
            ServiceMeetInfoImpl meetInfo = new ServiceMeetInfoImpl(meet);
            com.belrazo.binder.ui.meet.MeetManager.getInstance().joinAudioCall(meetInfo, new Callback2<AudioCall>() {
                public void onSuccess(AudioCall audioCall) {
                    Log.d(MepClientInternal.TAG, "doJoinMeeting() joinAudioCall completed");
                    CallManager.getInstance().setCall(audioCall);
                    if (callback != null) {
                        callback.onSuccess(audioCall.getSession());
                    }
                }

                public void onError(int errorCode, String errorMsg) {
                    Log.e(MepClientInternal.TAG, "doJoinMeeting() joinAudioCall falied, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
            return;
        }
        com.belrazo.binder.ui.meet.MeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), password, new com.belrazo.binder.ui.meet.MeetManager.JoinCallback() {
            public void onJoinProgress(com.belrazo.binder.ui.meet.MeetManager.JoinInfo joinInfo) {
            }

            public void onJoinCompleted(String meetId) {
                Log.d(MepClientInternal.TAG, "doJoinMeeting() joinMeet completed");
                MepClientInternal.joinMeetSession(meetId, callback);
            }

            public void onJoinFailed(int errorCode, String errorMsg) {
                Log.e(MepClientInternal.TAG, "doJoinMeeting() joinMeet failed, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        }, null);
    }

    /**
     * Expects a code that ErrorMapper has already mapped. 12 becomes the incorrect-password error,
     * 7 becomes not found and 11 becomes meet ended, each with the error's own message. 3 and 6
     * become the permission code but keep the caller's message. Any other code passes through
     * unchanged.
     */
    static void reportJoinMeetFailure(int errorCode, String errorMessage, Callback2<Void> callback) {
        Log.d(TAG, "handleJoinMeetFailed: ");
        if (callback == null) {
            return;
        }
        if (errorCode == 12) {
            MepError error = MepError.MEPIncorrectMeetPasswordError;
            callback.onError(error.getErrorCode(), error.getErrorMessage());
        } else if (errorCode == 3 || errorCode == 6) {
            MepError error2 = MepError.MEPPermissionError;
            callback.onError(error2.getErrorCode(), errorMessage);
        } else if (errorCode == 7) {
            MepError error3 = MepError.MEPObjectNotFoundError;
            callback.onError(error3.getErrorCode(), error3.getErrorMessage());
        } else if (errorCode != 11) {
            callback.onError(errorCode, errorMessage);
        } else {
            MepError error4 = MepError.MEPMeetEndedError;
            callback.onError(error4.getErrorCode(), error4.getErrorMessage());
        }
    }

    /**
     * On success the session is built from the meet that was passed in, without a new query. The
     * callback is used on success without a null check, so callers must pass one.
     */
    private static void doStartMeeting(UserBinder meet, ResultCallback<CallSession> callback) {
        com.belrazo.binder.ui.meet.MeetManager.getInstance().startMeet(meet, null, new com.belrazo.binder.ui.meet.MeetManager.StartCallback() {
            public void onMeetStarted(String meetId) {
                Log.d(MepClientInternal.TAG, "doStartMeeting() onMeetStarted");
                callback.onSuccess(new ServiceCallSessionImpl(meet));
            }

            public void onMeetStartFailed(int errorCode, String errorMsg) {
                Log.e(MepClientInternal.TAG, "doStartMeeting() onMeetStartFailed, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * In site-name mode the time is kept per user id through AccountManager. Otherwise it goes to
     * one app-wide preference key. The user id is read at call time, so the account must already
     * be current.
     */
    public static void saveLastActiveTime(long lastActiveTime) {
        if (AndroidUtils.isSiteNameEnabled(AppRegistry.application)) {
            AccountManager.setLastActiveTime(AccountProvider.getInstance().getUserId(), lastActiveTime);
        } else {
            Preferences.putLong(AppRegistry.application, "last_active_timestamp", lastActiveTime);
        }
    }

    /**
     * Reads only the app-wide preference key and returns 0 when it was never written. It ignores
     * the per-user values kept in site-name mode.
     */
    static long getLastActiveTime() {
        return (Long) Preferences.getLong(AppRegistry.application, "last_active_timestamp", 0L);
    }

    public static boolean shouldSkipOfficeStatusCheck(int routingStatus) {
        Log.d(TAG, "ignoreToCheckOfficeStatus: routingStatus={}", Integer.valueOf(routingStatus));
        // True only for routing statuses 10, 12, 20 and 70. The three methods that follow are
        // aliases that return the same result.
        return routingStatus == 20 || routingStatus == 10 || routingStatus == 12 || routingStatus == 70;
    }

    public static boolean isExemptType(int routingStatus) {
        return shouldSkipOfficeStatusCheck(routingStatus);
    }

    public static boolean isAlwaysOpen(int routingStatus) {
        return shouldSkipOfficeStatusCheck(routingStatus);
    }

    public static boolean shouldSkipOfficeHourCheck(int routingStatus) {
        return shouldSkipOfficeStatusCheck(routingStatus);
    }

    /** The domain of the server this app signs in to (the portal of the system org). */
    public static String getDefaultDomain() {
        return AccountProvider.getInstance().getHost();
    }

    static void hideLoading() {
        ProgressHelper.hide();
    }

    /**
     * Fetches office hours, stores the status in the app's user state, then opens the binder. A
     * failed fetch still opens the binder, so the callback succeeds either way.
     */
    private static void refreshOfficeHourStatus(final String cid, final Callback2<Void> callback) {
        final Runnable finalizeTask = () -> markChatRead(cid, callback);
        MepCoreManager.getInstance().getGroupManager().fetchOfficeHour(new ResultCallback<Integer>() {
            public void onSuccess(Integer status) {
                Log.d(MepClientInternal.TAG, "readOfficeHourStatus: success");
                AppContext.getInstance().getUserState().setValue(status);
                finalizeTask.run();
            }

            public void onError(int errorCode, String errorMessage) {
                Log.e(MepClientInternal.TAG, "readOfficeHourStatus: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                finalizeTask.run();
            }
        });
    }

    /**
     * Opens the binder at feed sequence 0 with no bundle, then reports success.
     */
    private static void markChatRead(String cid, Callback2 callback) {
        AppRegistry.openBinder(cid, 0L, null);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * When logged in, it creates or fetches the transaction directly and forwards the result. When
     * not logged in, runAfterLogin runs through BackgroundExecutor with 10 as the last argument. A
     * false result reports code 3000, which mapErrorCode maps to the network error.
     */
    public static void queryMeetingSession(String sessionKey, String accessToken, boolean createTrxIfExists, final ResultCallback<UserBinder> callback) {
        BinderTransactionService trxService = InteractorFactory.getInstance().createTeamInteractor();
        if (AppRegistry.isLoggedIn()) {
            trxService.createTransaction(sessionKey, null, accessToken, createTrxIfExists, new ResultCallback<UserBinder>() {
                public void onSuccess(UserBinder meet) {
                    if (callback != null) {
                        callback.onSuccess(meet);
                    }
                }

                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        } else {
            BackgroundExecutor.execute(() -> runAfterLogin(trxService, sessionKey, accessToken, callback), new BackgroundExecutor.TaskCallback() {
                public void onStart() {
                }

                public void onResult(boolean connected) {
                    if (!connected) {
                        if (callback != null) {
                            callback.onError(3000, "Connection disconnected");
                        }
                    }
                }

                public void onEnd() {
                }
            }, 10);
        }
    }

    /**
     * Builds the push extras. For example, package "com.example", channel "c1", no transaction
     * channel and click action "OPEN" give
     * {"restricted_package_name":"com.example","notification":{"click_action":"OPEN","android_channel_id":"c1"}}.
     * Empty ids and a null context leave their keys out.
     */
    static JSONObject createFcmNotificationInfo(Context context, String channelId, String transactionChannelId, String clickAction) {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}, clickAction={}", channelId, transactionChannelId, clickAction);
        String appPackageName = context == null ? null : context.getPackageName();
        JSONObject jsonNotificationInfo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(appPackageName)) {
                jsonNotificationInfo.put("restricted_package_name", appPackageName);
            }
            JSONObject jsonNotification = new JSONObject();
            // org.json drops a key whose value is null, so a null click action leaves click_action
            // out.
            jsonNotification.put("click_action", clickAction);
            if (!TextUtils.isEmpty(channelId)) {
                jsonNotification.put("android_channel_id", channelId);
            }
            if (!TextUtils.isEmpty(transactionChannelId)) {
                jsonNotification.put("android_transaction_channel_id", transactionChannelId);
            }
            jsonNotificationInfo.put("notification", jsonNotification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonNotificationInfo;
    }

    /**
     * Registers the push token. In site-name mode with no account id, it registers every stored
     * account and reports success only when at least one exists; with none, it falls through to
     * the app-wide registration. With an account id in site-name mode, it registers that account
     * and reports success without waiting. Outside site-name mode, the app-wide registration runs
     * only when the account id is empty. Otherwise nothing is sent and the callback is never
     * invoked.
     */
    public static void register(String accountId, String fcmToken, String notificationChannelId, String transactionChannelId, String clickAction, Callback2<Void> callback) {
        Context ctx = AppRegistry.application;
        String packageName = ctx == null ? null : ctx.getPackageName();
        JSONObject fcmNotificationInfo = createFcmNotificationInfo(AppRegistry.application, notificationChannelId, transactionChannelId, clickAction);
        Log.i(TAG, "registerNotification: extra={}", fcmNotificationInfo);
        boolean hasMultiAccounts;
        if (AndroidUtils.isSiteNameEnabled(AppRegistry.application)) {
            if (TextUtils.isEmpty(accountId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                List<AccountEntity> allAccounts = new AccountLookup().getAllAccounts();
                hasMultiAccounts = !allAccounts.isEmpty();
                Iterator<AccountEntity> it = allAccounts.iterator();
                while (it.hasNext()) {
                    AccountEntity account = it.next();
                    // The per-account replies are only logged, so a failed registration never
                    // reaches the callback.
                    SdkClient.getInstance().registerForAccount(account.getId(), fcmToken, null, fcmNotificationInfo, packageName, (response, errorMsg) -> onUpdateDtResponseAll(response, errorMsg));
                }
                if (hasMultiAccounts && callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.d(TAG, "registerNotification: accountId={}", accountId);
                SdkClient.getInstance().registerForAccount(accountId, fcmToken, null, fcmNotificationInfo, packageName, (response, errorMsg) -> onUpdateDtResponse(response, errorMsg));
                if (callback != null) {
                    callback.onSuccess(null);
                }
                hasMultiAccounts = false;
            }
        } else {
            hasMultiAccounts = false;
        }
        Log.d(TAG, "registerNotification: hasMultiAccts={}", Boolean.valueOf(hasMultiAccounts));
        // Only this path reports the server's reply to the callback, through onInvitationResponse.
        if (!hasMultiAccounts && TextUtils.isEmpty(accountId)) {
            SdkClient.getInstance().register(fcmToken, null, fcmNotificationInfo, packageName, (response, errorMsg) -> onInvitationResponse(callback, response, errorMsg));
        }
    }

    private static void onUpdateDtResponse(ServerResponse response, String errorMsg) {
        Log.d(TAG, "updateDTWithAccount: response={}", response);
    }

    private static void onUpdateDtResponseAll(ServerResponse response, String errorMsg) {
        Log.d(TAG, "updateDTWithAccount: response={}", response);
    }

    /**
     * response must be non-null. Non-success replies are mapped through ErrorMapper and then
     * mapToUiError, and the server message is kept.
     */
    private static void onInvitationResponse(Callback2 callback, ServerResponse response, String errorMsg) {
        if (response.getStatus() == ServerResponse.Status.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(mapToUiError(ErrorMapper.mapErrorCode(response.getCode())), response.getMessage());
        }
    }

    public static MeetCallbacks getMeetCallbacks() {
        return meetCallbacks;
    }

    /**
     * Opens the main window without refresh and finishes every other activity.
     */
    public static void showMainWindow(Context context) {
        showMainWindowWithRefresh(context, false);
    }

    public static void showMainWindowWithRefresh(Context context, boolean refresh) {
        showMainWindowInternal(context, refresh, true);
    }

    /**
     * Registers with no transaction channel and no callback, so the outcome is never reported.
     */
    public static void registerNotificationSimple(String accountId, String fcmToken, String notificationChannelId, String clickAction) {
        register(accountId, fcmToken, notificationChannelId, null, clickAction, null);
    }

    /**
     * A null context falls back to the app context. Users allowed to add contacts get the
     * dashboard, with its class resolved through Navigator.resolveActivityClass. Everyone else
     * gets MainActivity.
     */
    public static void showMainWindowInternal(Context context, boolean refresh, boolean finishAll) {
        if (context == null) {
            context = AppContext.getContext();
        }
        if (MepCoreManager.getInstance().getAclManager().canAddContacts()) {
            showMepWindow(context, Navigator.resolveActivityClass(DashboardActivity.class), refresh, DashboardActivity.createIntent(context), finishAll);
        } else {
            showMepWindow(context, MainActivity.class, refresh, MainActivity.createIntent(context), finishAll);
        }
    }

    /**
     * Three cases. If the context already is the target, it redraws in place. If no instance is
     * open or refresh is off, it finishes any open instance and starts a new one. If an instance
     * is open and refresh is on, then on API 28+ it finishes that instance and restarts it with
     * FLAG_ACTIVITY_NO_ANIMATION; older versions recreate it. With finishAll set, every activity
     * but the target is then finished.
     */
    private static <T extends Activity> void showMepWindow(Context context, Class<T> tClass, boolean refresh, Intent intent, boolean finishAll) {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}", context, tClass, Boolean.valueOf(refresh), Boolean.valueOf(finishAll));
        if (tClass.isInstance(context)) {
            showWindowInPlace(context, intent);
            return;
        }
        Activity activity = AppManager.getInstance().findActivity(tClass);
        Log.d(TAG, "internalShowMEPWindow: activity={}", activity);
        if (activity == null || !refresh) {
            if (activity != null) {
                AppManager.getInstance().finishActivity(activity);
            }
            context.startActivity(intent);
            if (finishAll) {
                AppManager.getInstance().finishAllExcept(tClass);
                return;
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            AppManager.getInstance().finishActivity(activity);
            activity.overridePendingTransition(0, 0);
            intent.addFlags(65536);
            context.startActivity(intent);
        } else {
            activity.recreate();
        }
        if (finishAll) {
            AppManager.getInstance().finishAllExcept(tClass);
        }
    }

    /**
     * The caller has checked that context is an instance of the target class, so the Activity
     * casts hold. On API 28+ the intent relaunches with no animation, clearing the task and the
     * top; transitions are turned off before and after startActivity. Older versions recreate the
     * activity.
     */
    private static void showWindowInPlace(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 28) {
            ((Activity) context).overridePendingTransition(0, 0);
            intent.addFlags(65536);
            intent.addFlags(32768);
            intent.addFlags(67108864);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(0, 0);
            return;
        }
        ((Activity) context).recreate();
    }

    /**
     * Queries the meet again by id, with no password and createTrxIfExists false. Success uses the
     * callback without a null check.
     */
    private static void joinMeetSession(String meetId, final ResultCallback<CallSession> callback) {
        queryMeetingSession(meetId, null, false, new ResultCallback<UserBinder>() {
            public void onSuccess(UserBinder meet) {
                Log.d(MepClientInternal.TAG, "makeMeetSession success with meetId = {}", meet.getMeetSessionKey());
                callback.onSuccess(new ServiceCallSessionImpl(meet));
            }

            public void onError(int errorCode, String errorMessage) {
                Log.d(MepClientInternal.TAG, "makeMeetSession failed, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The first user tag with key invitation_message decides the result: a non-blank value is
     * returned as is, and a blank one gives the default string. For example, a value of "  "
     * returns the default. With no such tag, or null tags, the default is also returned.
     */
    public static String getInvitationMessage() {
        List<ChatMessage> items = MyProfileInteractorImpl.getInstance().getUserTags();
        String msg = null;
        if (items != null) {
            Iterator<ChatMessage> it = items.iterator();
            while (it.hasNext()) {
                ChatMessage item = it.next();
                if ("invitation_message".equals(item.getKey())) {
                    msg = item.getValue();
                    if (msg != null && !TextUtils.isEmpty(msg.trim())) {
                        return msg;
                    }
                    return getApplication().getString(StringRes.default_invitation_message);
                }
            }
        }
        if (msg == null || TextUtils.isEmpty(msg.trim())) {
            return getApplication().getString(StringRes.default_invitation_message);
        }
        return msg;
    }

    /**
     * which == -1 is DialogInterface.BUTTON_POSITIVE. It dismisses progress and leaves the meet,
     * and MeetStartCallback continues the switch to the account. Any other button cancels the
     * switch.
     */
    private static void onSwitchDialogResult(Context context, AccountSwitchListener switchListener, AccountEntity account, DialogInterface dialog, int which) {
        if (which == -1) {
            ProgressHelper.dismiss(context);
            com.belrazo.binder.ui.meet.MeetManager.getInstance().leaveMeet(new MeetStartCallback(switchListener, account));
        } else if (switchListener != null) {
            Log.d(TAG, "checkSwitchConditions: cancel switching");
            switchListener.onCancel();
        }
    }

    /**
     * Resets the registry first. If already logged in with a different stored email, it refreshes
     * the session, clears the store and calls itself again. If logged in with the same or no
     * stored email, it succeeds at once. If not logged in but a linked account exists,
     * LinkEmailCallback decides after the lookup by the current user id. Otherwise it links
     * directly.
     */
    public static void linkWithEmail(final String account, final String password, final String userCode, final String firstName, final boolean isOptedInMoxo, final String orgId, final String orgDomain, final Callback2<Void> callback) {
        Log.i(TAG, "linkWithEmail() called");
        AppRegistry.reset();
        String accountInLocal = AccountStore.getEmail(AppContext.getContext());
        if (AppRegistry.isLoggedIn()) {
            if (!TextUtils.isEmpty(accountInLocal) && !TextUtils.equals(accountInLocal, account)) {
                AppRegistry.refreshSession(new Callback2<Void>() {
                    public void onSuccess(Void aVoid) {
                        AccountStore.clear(AppContext.getContext());
                        MepClientInternal.linkWithEmail(account, password, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback);
                    }

                    public void onError(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (AccountMode.hasLinkedAccount(AppContext.getContext())) {
            String cid = AccountProvider.getInstance().getUserId();
            AccountManager.getInstance().findAccountByUserId(cid, new LinkEmailCallback(account, password, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback));
        } else {
            linkEmailInternal(account, password, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback);
        }
    }

    /**
     * Same flow as linkWithEmail, but pinCode is the value compared with the stored phone number
     * and later saved as it.
     */
    public static void linkWithPhoneNumber(final String pinCode, final String phone, final String userCode, final String firstName, final boolean isOptedInMoxo, final String orgId, final String orgDomain, final Callback2<Void> callback) {
        Log.i(TAG, "linkWithPhoneNumber() called");
        AppRegistry.reset();
        String phoneInLocal = AccountStore.getPhoneNumber(AppContext.getContext());
        if (AppRegistry.isLoggedIn()) {
            if (!TextUtils.isEmpty(phoneInLocal) && !TextUtils.equals(phoneInLocal, pinCode)) {
                AppRegistry.refreshSession(new Callback2<Void>() {
                    public void onSuccess(Void aVoid) {
                        AccountStore.clear(AppContext.getContext());
                        MepClientInternal.linkWithPhoneNumber(pinCode, phone, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback);
                    }

                    public void onError(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (AccountMode.hasLinkedAccount(AppContext.getContext())) {
            String cid = AccountProvider.getInstance().getUserId();
            AccountManager.getInstance().findAccountByUserId(cid, new LinkPhoneCallback(pinCode, phone, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback));
        } else {
            linkPhoneInternal(pinCode, phone, userCode, firstName, isOptedInMoxo, orgId, orgDomain, callback);
        }
    }

    /**
     * True when cid is non-empty and differs from the current user id. It is also true when
     * pinCode and orgName are both non-empty and either differs from the current domain or org
     * name. For example, an empty cid with pinCode "b.example" while the current domain is
     * "a.example" returns true. If either of the two is empty, only the cid check counts.
     */
    public static boolean isAccountChanged(String cid, String pinCode, String orgName) {
        boolean isChanged = false;
        if (!TextUtils.isEmpty(cid) && !TextUtils.equals(cid, AccountProvider.getInstance().getUserId())) {
            isChanged = true;
        }
        return (TextUtils.isEmpty(pinCode) || TextUtils.isEmpty(orgName) || (TextUtils.equals(pinCode, AccountProvider.getInstance().getDomain()) && TextUtils.equals(orgName, AccountProvider.getInstance().getOrgName()))) ? isChanged : true;
    }

    /** Despite its name, the server's host: its callers (the form pages) take it as their URLs' host and cookie domain. */
    public static String getCurrentUserId() {
        return getDefaultDomain();
    }

    /**
     * Each login wrapper fills one credential and leaves the rest null. doLogin's priority
     * therefore never has to break a tie.
     */
    public static void loginWithCredentials(String domain, String email, String password, ResultCallback<Void> callback) {
        loginInternal(domain, email, password, null, null, null, null, callback);
    }

    public static void loginWithAuthCode(String authCode, ResultCallback<Void> callback) {
        loginInternal(null, null, null, authCode, null, null, null, callback);
    }

    public static void loginWithToken(String token, ResultCallback<Void> callback) {
        loginInternal(null, null, null, null, null, null, token, callback);
    }

    public static void loginWithUserCode(String userCode, ResultCallback<Void> callback) {
        loginInternal(null, null, null, null, userCode, null, null, callback);
    }

    public static void loginWithPin(String pin, ResultCallback<Void> callback) {
        loginInternal(null, null, null, null, null, pin, null, callback);
    }

    /**
     * Resets the registry. If a link is pending, it first looks up the current user's account, and
     * AccountCheckCallback receives every credential. Otherwise it logs in directly.
     */
    private static void loginInternal(String domain, String email, String password, String authCode, String userCode, String pin, String token, ResultCallback<Void> callback) {
        AppRegistry.reset();
        if (AccountMode.isPendingLink()) {
            String cid = AccountProvider.getInstance().getUserId();
            AccountManager.getInstance().findAccountByUserId(cid, new AccountCheckCallback(domain, email, password, authCode, userCode, pin, token, callback));
        } else {
            doLogin(domain, email, password, authCode, userCode, pin, token, callback);
        }
    }

    /**
     * On API 24+ it uses the first locale in the configuration's list. It falls back to the older
     * single locale field when the list is empty or the API is older. The result is the language
     * code only, such as "en" for English (United States).
     */
    public static String getDeviceLanguage() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = AppRegistry.application.getResources().getConfiguration().getLocales();
            if (!localeList.isEmpty()) {
                locale = localeList.get(0);
            }
        }
        if (locale == null) {
            locale = AppRegistry.application.getResources().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

    /**
     * Only intents for the current user can count as a timeout. In site-name mode the account's
     * domain is checked, and an intent with no matching linked account gives false. Otherwise the
     * current user id is checked.
     */
    public static boolean isSessionTimeoutIntent(Intent intent) {
        if (!isCurrentUserIntent(intent)) {
            return false;
        }
        boolean isTimeout = false;
        if (AndroidUtils.isSiteNameEnabled(AppRegistry.application)) {
            AccountEntity dms = getAccountFromIntent(intent);
            if (dms != null) {
                isTimeout = AccountManager.isTimedOut(dms.getDomain());
            }
        } else {
            isTimeout = AccountManager.isTimedOut(AccountProvider.getInstance().getUserId());
        }
        Log.d(TAG, "isCurrentSessionTimeout: timeout={}", Boolean.valueOf(isTimeout));
        return isTimeout;
    }

    public static boolean isCurrentUserIntent(Intent intent) {
        String userId = getUserIdFromIntent(intent);
        // An empty id never matches, even if the current user id is also empty.
        if (TextUtils.isEmpty(userId) || !TextUtils.equals(userId, AppContext.getCurrentUserId())) {
            return false;
        }
        return true;
    }

    /**
     * Reads "user_id" first and falls back to "userId". A null intent gives "", and an intent with
     * neither extra gives null.
     */
    public static String getUserIdFromIntent(Intent intent) {
        String userId;
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = intent.getStringExtra("userId");
            }
        } else {
            userId = "";
        }
        return userId;
    }

    /**
     * Returns null when no linked account exists. Otherwise it returns the account found for the
     * intent's user id, which may also be null.
     */
    public static AccountEntity getAccountFromIntent(Intent intent) {
        if (AccountMode.hasLinkedAccount(AppRegistry.application)) {
            return new AccountLookup().findAccount(getUserIdFromIntent(intent));
        }
        return null;
    }

    /**
     * account must be non-null, since its initials and domain are read. The dialog's buttons
     * either start the login with the pending task or log the account out. The dismiss listener is
     * called with a null dialog, after either action.
     */
    public static void showSessionExpiredActivityDialog(final Activity activity, final AccountEntity account, final OrgConfig orgConfig, final PendingTask taskWhenLoggedIn, final DialogInterface.OnDismissListener dismissListener) {
        Log.d(TAG, "showSessionExpiredActivityDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredActivityDialog: invalid context!");
            return;
        }
        MXAlertDialog.showConfirm(activity, AppContext.formatString(StringRes.session_expired_for_org, account.getInitials()), AppContext.getString(StringRes.session_expired_message), StringRes.log_in, StringRes.close, new MXAlertDialog.OnButtonClickListener() {
            public void onPositive() {
                AppHelper.startWithPendingTask(activity, account.getDomain(), orgConfig, taskWhenLoggedIn, true);
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }

            public void onNegative() {
                AccountManager.getInstance().logoutAccount(activity, account);
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });
    }

    public static void showErrorDialog(Context context, int errorCode) {
        // These permission codes match the permission group in mapErrorCode. 11020 shows the meet
        // confirm dialog, 60020 shows meet ended, and any other code shows the generic join
        // failure.
        if (errorCode == 100 || errorCode == 110 || errorCode == 120 || errorCode == 130 || errorCode == 150 || errorCode == 160 || errorCode == 170 || errorCode == 413) {
            MXAlertDialog.showAlert(context, AppContext.getString(StringRes.no_permission), StringRes.ok, null);
        } else if (errorCode == 11020) {
            MeetUtil.showConfirmDialog(context, null);
        } else if (errorCode != 60020) {
            MXAlertDialog.showAlert(context, AppContext.getString(StringRes.join_meet_failed), StringRes.ok, null);
        } else {
            MXAlertDialog.showAlert(context, AppContext.getString(StringRes.meet_ended), StringRes.ok, null);
        }
    }

    public static void checkSwitchConditions(Context context, AccountEntity account, AccountSwitchListener switchListener) {
        Log.d(TAG, "checkSwitchConditions: ");
        // During a meeting the user must first agree to leave it. Otherwise the switch goes ahead
        // at once, and nothing happens when the listener is null.
        if (com.belrazo.binder.ui.meet.MeetManager.isInMeeting()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            final Context context2 = context;
            final AccountSwitchListener accountSwitchListener = switchListener;
            final AccountEntity accountEntity = account;
            MeetExitDialogs.showLeaveMeetDialog(context, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MepClientInternal.onSwitchDialogResult(context2, accountSwitchListener, accountEntity, dialog, which);
                }
            });
        } else if (switchListener != null) {
            switchListener.onSwitchAccount(account);
        }
    }

    /**
     * Three button handlers, each routed to one helper below. Every path first removes the account
     * from AccountManager.
     */
    public static void showAccountSwitchDialog(final Activity activity, final AccountEntity account, final OrgConfig orgConfig, final PendingTask taskWhenLoggedIn, final DialogInterface.OnDismissListener dismissListener) {
        AccountManager.getInstance().showSwitchDialog(activity, account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.switchAndSignIn(account, activity, orgConfig, taskWhenLoggedIn, dialog, which);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.onAccountSwitchedOut(account, activity, dialog, which);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.switchAccountAndLogout(account, activity, dialog, which);
            }
        }, dismissListener);
    }

    /**
     * After removing the account, it restarts login for the same domain and email and carries the
     * pending task along.
     */
    private static void switchAndSignIn(AccountEntity account, Activity activity, OrgConfig orgConfig, PendingTask taskWhenLoggedIn, DialogInterface dialog, int which) {
        AccountManager.getInstance().removeAccount(account, null);
        AppHelper.startWithDomain(activity, account.getDomain(), orgConfig, account.getEmail(), null, taskWhenLoggedIn, true);
    }

    /**
     * After removing the account, it opens the org page by the account's display name.
     */
    private static void onAccountSwitchedOut(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().removeAccount(account, null);
        OrgNavigator.openOrgPage(activity, account.getOrgDisplayName(), null, null);
    }

    /**
     * Removes the account, then logs it out.
     */
    private static void switchAccountAndLogout(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().removeAccount(account, null);
        AccountManager.getInstance().logoutAccount(activity, account);
    }

    /**
     * Reads the org group's isClientDashboardHidden flag. inviteClient and isCustomerSession use
     * this value.
     */
    public static boolean isSessionTimeoutEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isClientDashboardHidden();
    }

    /**
     * Precedence: the client timeout (only for verified organizations), then the group's general
     * interval, then the host's sessionTimeoutConfig. All values are in seconds, and the result is
     * in milliseconds. For example, 900 becomes 900000. When all are 0, a fixed 3,000,000,000 ms
     * (about 34.7 days) is used, which is not multiplied.
     */
    private static long readSessionTimeoutMillis() {
        long sessionTimeoutSeconds = 0;
        if (MyProfileInteractorImpl.getInstance().getOrganization().isVerified()) {
            sessionTimeoutSeconds = MepCoreManager.getInstance().getGroupManager().getGroup().getSessionTimeoutClient();
        }
        if (sessionTimeoutSeconds == 0) {
            sessionTimeoutSeconds = MepCoreManager.getInstance().getGroupManager().getGroup().getSessionTimeoutInterval();
        }
        if (sessionTimeoutSeconds == 0) {
            Log.d(TAG, "readSessionExpiredConfig: use local config");
            sessionTimeoutSeconds = sessionTimeoutConfig;
        }
        if (sessionTimeoutSeconds == 0) {
            sessionTimeoutSeconds = 3000000000L;
        } else {
            sessionTimeoutSeconds *= 1000;
        }
        Log.v(TAG, "readSessionExpiredConfig() return {} seconds", String.valueOf(sessionTimeoutSeconds / 1000));
        return sessionTimeoutSeconds;
    }

    /**
     * A last-active time of 0 never counts as timed out. For example, with a 900-second timeout
     * and the last activity 901 seconds ago, the gap of 901000 ms is at least 900000, so this
     * returns true. The time comes from AppRegistry, not from this class's getLastActiveTime.
     */
    public static boolean isSessionTimedOut() {
        long lastActive = AppRegistry.getLastActiveTime();
        long timeout = readSessionTimeoutMillis();
        Log.d(TAG, "calcSessionTimedOut: lastActiveTime={}, timeout={}", Long.valueOf(lastActive), Long.valueOf(timeout));
        if (lastActive != 0 && System.currentTimeMillis() - lastActive >= timeout) {
            return true;
        }
        return false;
    }

    /**
     * Needs both isMeetFeatureEnabled, which reads the group's flow-template-library flag, and
     * hasActiveBinder.
     */
    public static boolean isLiveChatAvailable() {
        if (isMeetFeatureEnabled()) {
            return hasActiveBinder();
        }
        return false;
    }

    public static boolean isMeetFeatureEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isFlowTemplateLibraryEnabled();
    }

    /**
     * Needs the group's conversation-creation flag and hasActiveBinder.
     */
    public static boolean canCreateConversation() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isConversationCreationEnabled() && hasActiveBinder();
    }

    /**
     * True only for a verified organization with isSessionTimeoutEnabled also true.
     */
    public static boolean isCustomerSession() {
        return MyProfileInteractorImpl.getInstance().getOrganization().isVerified() && isSessionTimeoutEnabled();
    }

    /**
     * Bit test against the primary mask. For example, flag 4 with mask 6 gives 4 & 6 = 4, which is
     * not 0, so the result is true. A flag of 0 is always false.
     */
    public static boolean hasPrimaryFeatureFlag(int flag) {
        return (flag & FeatureConfig.primaryFlagMask()) != 0;
    }

    /**
     * Each of these four reads one resource-keyed toggle from FeatureToggles.
     */
    public static boolean isNewUi() {
        return feature.FeatureToggles.getInstance().isEnabled(R.bool.registry_new_ui);
    }

    public static boolean isMyTeamEnabled() {
        return feature.FeatureToggles.getInstance().isEnabled(R.bool.registry_my_team_enabled);
    }

    public static boolean isGroupSeeAllEnabled() {
        return feature.FeatureToggles.getInstance().isEnabled(R.bool.registry_group_see_all_enabled);
    }

    public static boolean isEmailInviteOff() {
        return feature.FeatureToggles.getInstance().isEnabled(R.bool.registry_email_invite_off);
    }

    /**
     * hasPermission and isFeatureEnabled are aliases for the primary flag test. The two invite
     * methods that follow are aliases too.
     */
    public static boolean hasPermission(int flag) {
        return hasPrimaryFeatureFlag(flag);
    }

    public static boolean isFeatureEnabled(int flag) {
        return hasPrimaryFeatureFlag(flag);
    }

    public static boolean isInviteClientEnabled() {
        return canInviteClient();
    }

    public static boolean isInviteInternalEnabled() {
        return isInviteEnabled();
    }

    /**
     * Alias for openChat.
     */
    public static void openBinder(String chatId, long feedSequence, Bundle bundle, Callback2<Void> callback) {
        openChat(chatId, feedSequence, bundle, callback);
    }

    public static boolean hasSecondaryFeatureFlag(int flag) {
        // Same bit test as the primary flag check, against the secondary mask.
        return (flag & FeatureConfig.secondaryFlagMask()) != 0;
    }

    public static boolean hasActiveBinder() {
        AclManager sessionManager = MepCoreManager.getInstance().getAclManager();
        // A missing ACL manager counts as no access.
        if (sessionManager == null || !sessionManager.canReadAll()) {
            return false;
        }
        return true;
    }

    public static MepError toMeetError(int errorCode) {
        // Recognises only 60050, as the locked error. Every other code gives the unknown error,
        // which reportMeetError treats as "use the generic mapping".
        if (errorCode != 60050) {
            return MepError.MEPUnknownError;
        }
        return MepError.MEPMeetLockedError;
    }

    /**
     * meetError must be non-null. 2, 260, 771 and 775 give not found. 3 and 4 give a network
     * error. 258, 514, 515, 516, 770, 1027 and 1283 give a permission error. Any other code gives
     * unknown.
     */
    public static MepError mapMeetError(MeetSdkError meetError) {
        int errorCode = meetError.getErrorCode();
        if (errorCode == 2) {
            return MepError.MEPObjectNotFoundError;
        }
        if (errorCode == 3 || errorCode == 4) {
            return MepError.MEPNetworkError;
        }
        if (errorCode != 258) {
            if (errorCode == 260 || errorCode == 775) {
                return MepError.MEPObjectNotFoundError;
            }
            if (errorCode == 1027 || errorCode == 1283) {
                return MepError.MEPPermissionError;
            }
            if (errorCode == 770) {
                return MepError.MEPPermissionError;
            }
            if (errorCode == 771) {
                return MepError.MEPObjectNotFoundError;
            }
            switch (errorCode) {
                case 514:
                case 515:
                    // 514 and 515 break out of the switch and reach the final permission return,
                    // the same one 258 takes.
                    break;
                case 516:
                    return MepError.MEPPermissionError;
                default:
                    return MepError.MEPUnknownError;
            }
        }
        return MepError.MEPPermissionError;
    }

    /**
     * Server codes listed here map directly. For example, 404 gives not found, 3000 gives a
     * network error and 10201 gives not linked. Any other code is converted by
     * ResultFactory.fromCode and then classified by mapMeetError.
     */
    public static MepError mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                return MepError.MEPPermissionError;
            case 400:
                return MepError.MEPObjectNotFoundError;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                return MepError.MEPPermissionError;
            case 403:
                return MepError.MEPPermissionError;
            case 404:
            case 406:
            case 409:
            case 60010:
                return MepError.MEPObjectNotFoundError;
            case 408:
                return MepError.MEPNetworkError;
            case 412:
                return MepError.MEPPermissionError;
            case 3000:
                return MepError.MEPNetworkError;
            case 10201:
                return MepError.MEPNotLinkedError;
            case 11020:
                return MepError.MEPPermissionError;
            case 11021:
                return MepError.MEPAnotherMeetInProgressError;
            case 60020:
                return MepError.MEPMeetEndedError;
            case 60030:
                return MepError.MEPIncorrectMeetPasswordError;
            case 60050:
                return MepError.MEPMeetLockedError;
            default:
                return mapMeetError(ResultFactory.fromCode(errorCode));
        }
    }

    /**
     * Takes an ErrorMapper code and returns the UI code. For example, 60050 gives 115, 3 gives
     * 107, 12 gives 112, and any code not listed gives 108.
     */
    public static int mapToUiError(int meetError) {
        if (meetError == 60050) {
            return 115;
        }
        switch (meetError) {
            case 1:
                return 103;
            case 2:
                return 104;
            case 3:
                return 107;
            case 4:
                return 107;
            case 5:
                return 104;
            case 6:
                return 102;
            case 7:
                return 105;
            case 8:
                return 107;
            case 9:
                return 105;
            case 10:
                return 107;
            case 11:
                return 106;
            case 12:
                return 112;
            default:
                return 108;
        }
    }

    public static String getUriScheme() {
        return new StringBuffer().append(getAppScheme()).append("://").toString();
    }

    /**
     * Falls back to a fixed built-in scheme when the application is not yet set or the scheme
     * resource is empty.
     */
    public static String getAppScheme() {
        Context app = AppRegistry.application;
        if (app == null) {
            return "moxo";
        }
        String scheme = app.getString(StringRes.app_scheme);
        if (!TextUtils.isEmpty(scheme)) {
            return scheme;
        }
        return "moxo";
    }

    public static Application getApplication() {
        return AppRegistry.application;
    }

    /**
     * Registers the receivers, installs the meet-details launcher and the default action handler,
     * then the meet event listener. Nothing here guards against a second call, which would
     * register the receivers again.
     */
    public static void initialize() {
        registerReceivers();
        AppContext.getInstance().setMeetDetailsLauncher((context, bundle) -> showMeetDetails(context, bundle));
        AppContext.getInstance().setActionHandler(new DefaultActionHandler());
        installMeetEventListener();
    }

    /**
     * All three receivers sit on the app-local LocalBroadcastManager bus, so only broadcasts sent
     * through it reach them. The application must already be set.
     */
    private static void registerReceivers() {
        SystemEventReceiver systemEventReceiver = new SystemEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BinderEvents.ACTION_SYSTEM_EVENT);
        LocalBroadcastManager.getInstance(AppRegistry.application).registerReceiver(systemEventReceiver, filter);
        IntentFilter activeFilter = new IntentFilter();
        activeFilter.addAction(BinderEvents.ACTION_USER_ACTIVE);
        LocalBroadcastManager.getInstance(AppRegistry.application).registerReceiver(activeReceiver, activeFilter);
        IntentFilter openChatFilter = new IntentFilter();
        openChatFilter.addAction(BinderEvents.ACTION_OPEN_CHAT);
        LocalBroadcastManager.getInstance(AppRegistry.application).registerReceiver(openChatReceiver, openChatFilter);
    }

    /**
     * Only three events have visible effects, all as dialogs: the participant limit, exceeding a
     * limit, and the duration limit. The rest are ignored.
     */
    private static void installMeetEventListener() {
        MeetEventMonitor.setListener(new MeetEventListener() {
            @Override
            public void onSessionUpdated(String id, long start, long end) {
            }

            @Override
            public void onSessionStarted() {
            }

            @Override
            public void onSessionJoined(String id, long time) {
            }

            @Override
            public void onSessionEnded() {
            }

            @Override
            public void onParticipantLimitReached(long limit, long count) {
                // Shows the count before the limit. For example, count 10 and limit 10 give
                // "Participants (10/10)" when the label string is "Participants".
                MXAlertDialog.showTitledAlert(AppContext.getContext(), AppContext.getString(StringRes.participant_limit_title),
                        String.format("%s (%d/%d)", AppContext.getString(StringRes.participants_label), Long.valueOf(count), Long.valueOf(limit)), StringRes.close, null);
            }

            @Override
            public void onSessionLeft(String id, long time) {
            }

            @Override
            public void onSessionTick(long time) {
            }

            @Override
            public void onLimitExceeded(String id, long limit) {
                MXAlertDialog.showTitledAlert(AppContext.getContext(), null, AppContext.formatString(StringRes.no_permission, limit), StringRes.close, null);
            }

            @Override
            public void onDurationLimitReached(long durationMillis) {
                // Whole hours, truncated. For example, 5400000 ms gives 1.
                MXAlertDialog.showMessage(AppContext.getContext(), AppContext.formatString(StringRes.meet_duration_limit, durationMillis / 3600000L), null);
            }
        });
    }

    /**
     * Runs the join on BackgroundExecutor with 100 as the last argument. JoinAnonymouslyListener
     * receives the callback to report the executor's outcome.
     */
    private static void joinMeetAnonymouslyInternal(String meetId, String displayName, String meetPassword, String accessToken, Callback2 callback) {
        BackgroundExecutor.execute(() -> scheduleTransactionInternal(meetId, displayName, meetPassword, accessToken, callback), new JoinAnonymouslyListener(callback), 100);
    }

    /**
     * Fields are filled by position, not by parameter name: the first argument becomes meetId, the
     * second displayName, the third password and the fourth accessToken.
     */
    private static void scheduleTransactionInternal(String sessionKey, String accessToken, String accessType, String joinLink, Callback2 callback) {
        MeetJoinAction.MeetJoinParams params = new MeetJoinAction.MeetJoinParams();
        params.meetId = sessionKey;
        params.displayName = accessToken;
        params.password = accessType;
        params.accessToken = joinLink;
        new MeetJoinAction(callback).execute(params);
    }

    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public static boolean canAcceptMeet(UserBinder meet) {
        // Refusal order: the meet has ended, a meeting is already running, the client is not
        // online, then a call-flagged meet while the phone is in use. Meets that are not
        // call-flagged skip the phone check.
        if (meet.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        } else if (com.belrazo.binder.ui.meet.MeetManager.isInMeeting()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        } else if (SdkClient.getInstance().getSyncState() != SdkClient.SyncState.ONLINE) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        } else if (!meet.isCallFlagOn() || !AndroidUtils.isPhoneInUse(AppContext.getContext())) {
            return true;
        } else {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }
    }

    public static SessionListener getSessionListener() {
        return sessionListener;
    }

    public static void setSessionListener(SessionListener l) {
        sessionListener = l;
    }

    public static void setMeetListener(MeetListener l) {
        meetListener = l;
    }

    public static MeetListener getMeetListener() {
        return meetListener;
    }

    /** The host's hook told when the user's permissions change; null when none is set. */
    public interface Callback {
        void notifyChanged();
    }

    private static Callback callback;

    public static Callback getCallback() {
        return callback;
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    public static void setQuickLinkHandler(QuickLinkListener h) {
        quickLinkHandler = h;
    }

    public static QuickLinkListener getQuickLinkListener() {
        return getQuickLinkHandler();
    }

    public static QuickLinkListener getQuickLinkHandler() {
        return quickLinkHandler;
    }

    /** The host's settings for the dashboard's team list and for its rows; the list redraws when either changes. */
    private static final ObservableField<Object> teamListConfig = new ObservableField<>();
    private static final ObservableField<Object> teamItemConfig = new ObservableField<>();

    public static ObservableField<Object> getTeamListConfig() {
        return teamListConfig;
    }

    public static ObservableField<Object> getTeamItemConfig() {
        return teamItemConfig;
    }

    /**
     * These three fields come from FeatureConfig and FeatureFlags, not from this class; the same
     * instances are returned on every call.
     */
    public static ObservableField<Boolean> getSessionFlagLiveData() {
        return FeatureConfig.sessionFlagLiveData;
    }

    public static ObservableField<Boolean> getMeetWaitingLiveData() {
        return FeatureFlags.meetWaiting;
    }

    public static ObservableField<Boolean> getMeetEnabledLiveData() {
        return FeatureFlags.meetEnabled;
    }

    public static boolean canInviteClient() {
        // Needs user creation allowed, the organization's recording-meetings flag, and an empty
        // org id in the group manager's account info.
        return !MepCoreManager.getInstance().getGroupManager().getGroup().isUserCreationDisabled() && MyProfileInteractorImpl.getInstance().getOrganization().isRecordingMeetingsEnabled() && TextUtils.isEmpty(MepCoreManager.getInstance().getGroupManager().getAccountInfo().getOrgId());
    }

    /** The invite menu: invite clients / invite internal users, each where the org allows it. */
    public static void showInviteMenu(Activity activity, View anchor, boolean isRelation) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, anchor);
        if (isInviteClientEnabled()) {
            menu.getMenu().add(Menu.NONE, 1, Menu.NONE, StringRes.invite_clients);
        }
        if (isInviteInternalEnabled()) {
            menu.getMenu().add(Menu.NONE, 2, Menu.NONE, StringRes.invite_internal_users);
        }
        // Id 1 invites clients with contact-only off. Any other id, in practice only 2, invites
        // internal users.
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                inviteClient(activity, isRelation, false);
            } else {
                inviteInternal(activity, isRelation);
            }
            return true;
        });
        menu.show();
    }

    public static boolean isInviteEnabled() {
        // Needs user creation allowed, a connected ACL manager, SSO off, and hasActiveBinder.
        return !MepCoreManager.getInstance().getGroupManager().getGroup().isUserCreationDisabled() && MepCoreManager.getInstance().getAclManager().isConnected() && !SsoHelper.isSsoEnabled() && hasActiveBinder();
    }

    public static void setUriOpener(UriOpener opener) {
        uriOpener = opener;
    }

    public static UriOpener getUriOpener() {
        return uriOpener;
    }

    /**
     * Returns the cached module when one exists. Otherwise it asks ServiceLoader for the first
     * ModuleFactory of the module's class, creates the module and caches it under the module name.
     * The result is false when no provider is found, and nothing is cached then.
     */
    public static final boolean loadModule(String module) {
        Class clazz = ModuleInstaller.getModuleClass(module);
        Module loadedModule = ModuleInstaller.getModule(clazz);
        if (loadedModule == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader serviceLoader = ServiceLoader.load(clazz, clazz.getClassLoader());
            if (serviceLoader.iterator().hasNext()) {
                loadedModule = (Module) ((ModuleFactory) serviceLoader.iterator().next()).create();
                ModuleInstaller.putModule(module, loadedModule);
            }
        }
        Log.i(TAG, "load: module={}", loadedModule);
        return loadedModule != null;
    }

    /**
     * Channels exist only on API 26+, so older versions do nothing. Importance 3 is
     * NotificationManager.IMPORTANCE_DEFAULT.
     */
    public static void createNotificationChannel(Context context, String notificationChannelId, String notificationChannelName) {
        if (Build.VERSION.SDK_INT >= 26) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", notificationChannelId, notificationChannelName);
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, 3);
            channel.setDescription(null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Contexts that are not activities are ignored. The fragment opens for result with request
     * code 133 inside the activity class that Navigator resolves for 8.
     */
    private static void showMeetDetails(Context context, Bundle bundle) {
        if (context instanceof Activity) {
            String name = MeetDetailsFragment.class.getName();
            FragmentNavigator.showFragmentForResult((Activity) context, 133, Navigator.getActivityClass(8), name, bundle, "MeetDetails");
        }
    }

    /**
     * account is used as the meet id and phone as the meeting password. Not logged in gives 10201.
     * Already in the same meet brings it to the front and succeeds, and a different meet gives
     * 11021. Otherwise the meet is looked up, with or without the security check. The host of an
     * unstarted meet starts it, and everyone else joins.
     */
    public static void joinMeet(final Context context, String account, String phone, boolean isOptedInMoxo, final ResultCallback<Void> callback) {
        Log.i(TAG, "joinMeet: meetID={}, enforceSecurityCheck={}", account, Boolean.valueOf(isOptedInMoxo));
        if (!AppRegistry.isLoggedIn()) {
            if (callback != null) {
                callback.onError(10201, "Account not connected");
            }
        } else if (com.belrazo.binder.ui.meet.MeetManager.isInMeeting()) {
            if (TextUtils.equals(com.belrazo.binder.ui.meet.MeetManager.getInstance().getMeetId(), account)) {
                Log.i(TAG, "joinMeet: bring meeting window to front");
                MeetRunner.getInstance().bringToFront();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeet: already in another meeting!");
                if (callback != null) {
                    callback.onError(11021, "Meeting is in progress");
                }
            }
        } else {
            // Both outcomes hide the loading indicator before reporting, so every path through
            // doStartMeeting or doJoinMeeting clears it.
            final ResultCallback<CallSession> finalCallback = new ResultCallback<CallSession>() {
                public void onSuccess(CallSession session) {
                    MepClientInternal.hideLoading();
                    MepClientInternal.onJoinMeetSuccess(context, session, callback);
                }

                public void onError(int errorCode, String errorMessage) {
                    MepClientInternal.hideLoading();
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            };
            // The security path runs the password check first. Its start-or-join decision matches
            // the plain path below, with the condition written the other way round.
            if (isOptedInMoxo) {
                dismissProgressIfActivity(context);
                checkMeetingSecurity(context, account, phone, new ResultCallback<UserBinder>() {
                    public void onSuccess(UserBinder meet) {
                        if (meet != null && !meet.isMeetStarted() && meet.getHost().isMyself()) {
                            Log.d(MepClientInternal.TAG, "handleMeetingSecurity completed: start meeting");
                            MepClientInternal.doStartMeeting(meet, finalCallback);
                            return;
                        }
                        Log.d(MepClientInternal.TAG, "handleMeetingSecurity completed: join meeting");
                        MepClientInternal.doJoinMeeting(meet, phone, finalCallback);
                    }

                    public void onError(int errorCode, String errorMessage) {
                        Log.e(MepClientInternal.TAG, "handleMeetingSecurity onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                        MepClientInternal.hideLoading();
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
                return;
            }
            dismissProgressIfActivity(context);
            queryMeetingSession(account, phone, true, new ResultCallback<UserBinder>() {
                public void onSuccess(UserBinder meet) {
                    Log.i(MepClientInternal.TAG, "queryMeetingWithSessionCode: completed");
                    // A null meet also takes the join path.
                    if (meet == null || meet.isMeetStarted() || !meet.getHost().isMyself()) {
                        MepClientInternal.doJoinMeeting(meet, phone, finalCallback);
                        return;
                    }
                    Log.i(MepClientInternal.TAG, "queryMeetByMeetId: start meet");
                    MepClientInternal.doStartMeeting(meet, finalCallback);
                }

                public void onError(int errorCode, String errorMessage) {
                    Log.e(MepClientInternal.TAG, "queryMeetingWithSessionCode: errorCode={}, errorMsg={}", Integer.valueOf(errorCode), errorMessage);
                    MepClientInternal.hideLoading();
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Throws when the app context is not initialized or the meet id is empty. The accessToken
     * argument goes into the display-name position of joinMeetAnonymouslyInternal, and it is
     * logged as the username. A failed security check is mapped through ErrorMapper and then
     * reportJoinMeetFailure.
     */
    public static void joinMeetAnonymously(String meetId, String accessToken, String displayName, String meetPassword, boolean checkMeetingSecurity, final Callback2<Void> callback) {
        Log.d(TAG, "joinMeetAnonymously: meetID={}, username={}", meetId, accessToken);
        if (!AppContext.getInstance().isInitialized()) {
            throw new IllegalStateException("Please call initialize() first!");
        } else if (TextUtils.isEmpty(meetId)) {
            throw new IllegalArgumentException("Meet ID is required!");
        } else if (com.belrazo.binder.ui.meet.MeetManager.isInMeeting()) {
            if (TextUtils.equals(com.belrazo.binder.ui.meet.MeetManager.getInstance().getMeetId(), meetId)) {
                Log.i(TAG, "joinMeetAnonymously: bring meeting window to front");
                MeetRunner.getInstance().bringToFront();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeetAnonymously: already in another meeting!");
                if (callback != null) {
                    MepError error = MepError.MEPAnotherMeetInProgressError;
                    callback.onError(error.getErrorCode(), error.getErrorMessage());
                }
            }
        } else {
            final Runnable finalTask = () -> joinMeetAnonymouslyInternal(meetId, accessToken, displayName, meetPassword, callback);
            if (checkMeetingSecurity) {
                // The null context is passed through to QueryMeetingCallback, and only the meet
                // lookup's outcome matters here.
                checkMeetingSecurity((Context) null, meetId, meetPassword, new ResultCallback<UserBinder>() {
                    public void onSuccess(UserBinder meet) {
                        finalTask.run();
                    }

                    public void onError(int errorCode, String errorMessage) {
                        Log.e(MepClientInternal.TAG, "handleMeetingSecurity onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                        int mappedErrCode = ErrorMapper.mapErrorCode(errorCode);
                        MepClientInternal.reportJoinMeetFailure(mappedErrCode, ErrorMapper.getErrorMessage(mappedErrCode), callback);
                    }
                });
            } else {
                finalTask.run();
            }
        }
    }

    /**
     * Non-activity contexts are skipped, because there is no activity whose progress could be
     * dismissed.
     */
    private static void dismissProgressIfActivity(Context context) {
        if (context instanceof Activity) {
            ProgressHelper.dismiss(context);
        }
    }

    /**
     * Falls back to SendInvitationActivity when the meet feature is off, session timeout is
     * enabled, or neither QR codes nor secure token URLs are enabled. Otherwise it shows
     * InviteFragment with the timeline and contact-only flags in the bundle.
     */
    public static void inviteClient(Context context, boolean isRelation, boolean isContactOnly) {
        Log.d(TAG, "inviteClient: ");
        Group2 group = MepCoreManager.getInstance().getGroupManager().getGroup();
        if (!isMeetFeatureEnabled() || isSessionTimeoutEnabled() || !(group.isQrCodeEnabled() || group.isSecureTokenUrlEnabled())) {
            Intent intent = isRelation ? SendInvitationActivity.openRelationChatIntent(context, isSessionTimeoutEnabled()) : SendInvitationActivity.openProfileIntent(context, isSessionTimeoutEnabled());
            intent.putExtra("invite_contact_only", isContactOnly);
            context.startActivity(intent);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_invite_client_from_timeline", isRelation);
        bundle.putBoolean("invite_contact_only", isContactOnly);
        FragmentNavigator.showFragment(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), bundle, InviteFragment.class.getSimpleName());
    }

    /**
     * Without secure token URLs, it starts the plain internal-invite activity. Otherwise it opens
     * InviteFragment marked as internal.
     */
    public static void inviteInternal(Context context, boolean isRelation) {
        Log.d(TAG, "inviteInternal: ");
        if (!MepCoreManager.getInstance().getGroupManager().getGroup().isSecureTokenUrlEnabled()) {
            context.startActivity(SendInvitationActivity.inviteInternalUserIntent(context));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_invite_client_from_timeline", isRelation);
        bundle.putBoolean("arg_invite_is_internal", true);
        FragmentNavigator.showFragment(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), bundle, InviteFragment.class.getSimpleName());
    }

    /**
     * The third argument is always true here.
     */
    public static Fragment createMeetFragment(UserBinder meet, JoinMeetingData options) {
        return MeetDetailsFragment.newInstance(meet, options, true);
    }

    /**
     * If only canInviteClient is true, it goes straight to inviteInternal. If only isInviteEnabled
     * is true, it goes to inviteClient with contact-only on. If only new chat is available, it
     * creates a conversation. Any other combination opens the menu, even when all three are false
     * and every item is then removed.
     */
    public static void showInviteOptions(Context context, View view, boolean isRelation) {
        boolean canInvite = canInviteClient();
        boolean isSelfInvite = isInviteEnabled();
        boolean isAppNewChat = isLiveChatAvailable() && isRelation;
        if (canInvite && !isSelfInvite && !isAppNewChat) {
            inviteInternal(context, isRelation);
        } else if (isSelfInvite && !canInvite && !isAppNewChat) {
            inviteClient(context, isRelation, true);
        } else if (!isAppNewChat || isSelfInvite || canInvite) {
            showCreateMenu(context, view, isRelation, canInvite, isSelfInvite, isAppNewChat);
        } else {
            createNewConversation(context, view);
        }
    }

    /**
     * Gravity 8388613 is Gravity.END. canInvite keeps the internal-invite item and isSelfInvite
     * keeps the client-invite item, each renamed to its string, and isAppNewChat keeps the
     * new-conversation item.
     */
    private static void showCreateMenu(final Context context, View view, final boolean isRelation, boolean canInvite, boolean isSelfInvite, boolean isAppNewChat) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(context, view);
        popup.setGravity(8388613);
        popup.inflate(MenuRes.menu_new_chat_options);
        Menu menu = popup.getMenu();
        if (!canInvite) {
            menu.removeItem(ViewIds2.menu_invite_internal);
        } else {
            menu.findItem(ViewIds2.menu_invite_internal).setTitle(StringRes.invite_internal_users);
        }
        if (!isSelfInvite) {
            menu.removeItem(ViewIds2.menu_invite_client);
        } else {
            menu.findItem(ViewIds2.menu_invite_client).setTitle(StringRes.invite_clients);
        }
        if (!isAppNewChat) {
            menu.removeItem(ViewIds2.menu_new_conversation);
        }
        popup.setOnMenuItemClickListener(item -> onMenuItemClicked(context, isRelation, view, item));
        popup.show();
    }

    /**
     * Every click is reported as handled, including ids that match none of the three items.
     */
    private static boolean onMenuItemClicked(Context context, boolean isRelation, View view, MenuItem item) {
        if (item.getItemId() == ViewIds2.menu_invite_client) {
            inviteClient(context, isRelation, true);
            return true;
        } else if (item.getItemId() == ViewIds2.menu_invite_internal) {
            inviteInternal(context, isRelation);
            return true;
        } else if (item.getItemId() != ViewIds2.menu_new_conversation) {
            return true;
        } else {
            createNewConversation(context, view);
            return true;
        }
    }

    /**
     * A host listener on the delegate takes over entirely, and the built-in screen is not opened.
     * The delegate must be a MepClientDelegate. An Application context needs
     * FLAG_ACTIVITY_NEW_TASK, because it has no task of its own.
     */
    public static void createNewConversation(Context context, View view) {
        app.interactor.Callback<Void> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getNewChatButtonListener();
        if (listener != null) {
            Log.i(TAG, "createNewConversation: callback to 3rd party");
            listener.onSuccess(null);
            return;
        }
        Log.d(TAG, "createNewConversation: ");
        Intent intent = new Intent(context, CreateChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(268435456);
        }
        context.startActivity(intent);
    }

    /**
     * Loads the quick links with 2 as the argument and makes one entry per link. An empty or null
     * list returns an empty list, never null.
     */
    public static ArrayList<ChatListener.ChatMemberEntry> getQuickLinksData(final String cid) {
        Log.d(TAG, "getQuickLinksData: chatId={}", cid);
        ArrayList<ChatListener.ChatMemberEntry> data = new ArrayList<>();
        List<WebAppLink> items = QuickLinksUtil.loadQuickLinks(2);
        if (!(items == null || items.isEmpty())) {
            for (final WebAppLink item : items) {
                ChatListener.ChatMemberEntry entry = new ChatListener.ChatMemberEntry();
                entry.setIcon(item.getIcon());
                entry.setName(item.getName());
                entry.setOnClickListener(v -> onQuickLinkClicked(cid, item, v));
                data.add(entry);
            }
        }
        return data;
    }

    /**
     * Reads the folder and fragment from tags on the clicked view, and either may be null. Nothing
     * happens when no handler is set.
     */
    private static void onQuickLinkClicked(String cid, WebAppLink item, View v) {
        if (getQuickLinkHandler() != null) {
            Folder binder = (Folder) v.getTag(ViewIds2.tag_folder);
            Fragment fragment = (Fragment) v.getTag(ViewIds2.tag_fragment);
            getQuickLinkHandler().onQuickLink(cid, binder, item, fragment);
        }
    }

    /**
     * The view is ignored, and the flow library opens with no preset arguments.
     */
    public static void createFlowConversation(Context context, View view) {
        Log.d(TAG, "createFlowConversation: ");
        context.startActivity(FlowLibraryActivity.newIntent(context, null, null));
    }

    public static void resetSdk() {
        AppRegistry.reset();
    }

    /**
     * Not cancelable, so only the buttons close it. The positive button forwards to the listener,
     * and the negative button also dismisses. The dialog is owned by the activity, and the dismiss
     * listener is attached after show. The intent argument is not read.
     */
    public static androidx.appcompat.app.AlertDialog showSessionExpiredDialog(final Activity activity, Intent intent, final DialogInterface.OnClickListener listener, final DialogInterface.OnDismissListener dismissListener) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(activity);
        dlgBuilder.setTitle(StringRes.session_expired).setMessage(StringRes.session_expired_message).setPositiveButton(StringRes.log_in, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.onSessionDialogPositive(listener, dialog, which);
            }
        }).setNegativeButton(StringRes.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.onSessionDialogNegative(listener, dialog, which);
            }
        }).setCancelable(false);
        androidx.appcompat.app.AlertDialog dlg = dlgBuilder.show();
        dlg.setOwnerActivity(activity);
        dlg.setOnDismissListener(dismissListener);
        return dlg;
    }

    /**
     * Returns null, with no dialog shown, when the activity or the account is missing. The title
     * uses the account's initials, and the positive button restarts login for the account's
     * domain.
     */
    public static androidx.appcompat.app.AlertDialog showSessionExpiredDialogForAccount(final Activity activity, final AccountEntity account, final OrgConfig orgConfig, final PendingTask taskWhenLoggedIn, final DialogInterface.OnClickListener listener, final DialogInterface.OnDismissListener dismissListener) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }
        if (account == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
            return null;
        }
        String brandName = account.getInitials();
        String domain = account.getDomain();
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(activity);
        Log.d(TAG, "showSessionExpiredDialog: brandName={}, domain={}", brandName, domain);
        final String str = domain;
        final OrgConfig orgConfig2 = orgConfig;
        final PendingTask pendingTask = taskWhenLoggedIn;
        final DialogInterface.OnClickListener onClickListener = listener;
        final AccountEntity accountEntity = account;
        dlgBuilder.setTitle(AppContext.formatString(StringRes.session_expired_for_org, brandName)).setMessage(StringRes.session_expired_message).setPositiveButton(StringRes.log_in, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.onSessionDialogPositiveForAccount(activity, str, orgConfig2, pendingTask, onClickListener, dialog, which);
            }
        }).setNegativeButton(StringRes.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MepClientInternal.onSessionDialogNegativeForAccount(accountEntity, activity, onClickListener, dialog, which);
            }
        }).setCancelable(false);
        androidx.appcompat.app.AlertDialog dlg = dlgBuilder.show();
        dlg.setOwnerActivity(activity);
        dlg.setOnDismissListener(dismissListener);
        return dlg;
    }

    private static void onSessionDialogPositive(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * Dismisses first, then starts the login with the pending task, then calls the caller's
     * listener.
     */
    private static void onSessionDialogPositiveForAccount(Activity activity, String domain, OrgConfig orgConfig, PendingTask taskWhenLoggedIn, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        AppHelper.startWithPendingTask(activity, domain, orgConfig, taskWhenLoggedIn, true);
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    private static void onSessionDialogNegative(DialogInterface.OnClickListener listener, DialogInterface dialog, int id) {
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(dialog, id);
        }
    }

    /**
     * Logs the account out and calls the listener before dismissing. The dismiss listener
     * therefore runs after both.
     */
    private static void onSessionDialogNegativeForAccount(AccountEntity account, Activity activity, DialogInterface.OnClickListener listener, DialogInterface dialog, int id) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        if (account != null) {
            AccountManager.getInstance().logoutAccount(activity, account);
        }
        if (listener != null) {
            listener.onClick(dialog, id);
        }
        dialog.dismiss();
    }

    /**
     * Prefers the dedicated snackbar container and falls back to the content view. Returns null
     * when neither exists. The message is always the no-connection string.
     */
    public static Snackbar getSnackbar(Activity activity) {
        View v = activity.findViewById(ViewIds2.snackbar_container);
        if (v == null) {
            v = activity.findViewById(android.R.id.content);
        }
        if (v != null) {
            return ToastUtil.makeSnackbar(activity, v, activity.getString(StringRes.no_connection), 0, true);
        }
        return null;
    }

    /**
     * Host hook for URIs, given the activity that should handle them.
     */
    public interface UriOpener {
        void onUri(Activity activity, Uri uri);
    }

    /**
     * Receives the chat id, the folder and fragment taken from the clicked view's tags, and the
     * clicked link.
     */
    public interface QuickLinkListener {
        void onQuickLink(String str, Folder folder, WebAppLink webAppLink, Fragment fragment);
    }

    /**
     * Host hook for expired sessions; this class only stores it.
     */
    public interface SessionListener {
        void onSessionExpired();
    }

    /**
     * Host hook that takes an error code; this class only stores it.
     */
    public interface ErrorHandler {
        void onError(int code);
    }

    /**
     * onSwitchAccount is called when no meeting blocks the switch; onCancel is called when the
     * user declines to leave the meeting.
     */
    public interface AccountSwitchListener {
        void onSwitchAccount(AccountEntity accountEntity);

        void onCancel();
    }
}
