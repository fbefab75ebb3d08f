/*
 * Holds the host app's listeners and reacts to sign-in state changes. Setters store listeners in
 * fields and getters hand them back, with static getters going through AppRegistry.getDelegate(),
 * which must be this class. onUserStateChanged compares the new sync state with the last one it
 * saw: a drop to NONE tears down per-user state and stops LiveChatManager, and a rise to ONLINE
 * connects the core manager, syncs time zone, language and a user tag, then starts
 * LiveChatManager. Two EventBus handlers react to logout and subscribe events.
 */
package livechat;

import app.upload.ContentUploader;
import api.ChatMember;
import app.content.FileContent;
import app.interactor.Callback;
import callback.Emitter;
import callback.Provider;
import call.CallConnection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import api.LiveChat;
import app.protocol.ResponseData;
import core.AppContext;
import app.workspace.MepCoreManager;
import app.account.AccountProvider;
import app.client.SdkClient;
import app.event.BusEvent;
import app.locale.SupportedLocales;
import app.model2.Board;
import app.model2.User;
import sdkapi.MeetListener;
import app.res.AppRegistry;
import sdk.ClientDelegate;
import app.res.MepClientInternal;
import app.util2.Preferences;
import userstate.UserStateHelper;

import com.belrazo.binder.ui.meet.EventBusUtils.TwoValueEvent;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.call.util.AppHelper;
import app.call.util.TimeZoneUtil;

import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

import usertag.UserTagValue;

import app.interactor.ChatMessage;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import sdk.ClientDelegate.UserLoggedOutListener;
import sdk.ClientDelegate.MeetingListener;
import sdk.ClientDelegate.ChatOpenListener;
import sdk.ClientDelegate.ContactListener;
import sdk.ClientDelegate.ResendInvitationListener;
import sdk.ClientDelegate.UserListener;
import sdk.ClientDelegate.UpgradeRequestListener;
import sdk.ClientDelegate.CustomChatListener;
import sdk.ClientDelegate.UnreadCountListener;

public class MepClientDelegate implements ClientDelegate, SdkClient.SyncListener {

    private static final String TAG = "MEPClientDelegate";

    /**
     * Last state seen; null before the first callback, which makes a first ONLINE count as sign-in
     * and keeps a first NONE from counting as sign-out.
     */
    private SdkClient.SyncState userState;
    private Emitter<Activity> meetLinkDetectedListener;
    private UserLoggedOutListener userLoggedOutListener;
    private Callback<String> addChatMemberListener;
    private Callback<CallConnection> meetStartListener;
    private Callback<CallConnection> meetJoinListener;
    private Callback<CallConnection> joinMeetListener;
    private Callback<CallConnection> viewMeetListener;
    private Callback<CallConnection> editMeetListener;
    private Emitter<String> subscribeListener;
    private Callback<Void> closeButtonListener;

    private Callback<Void> newChatButtonListener;
    private Callback<Void> callNowListener;
    private Callback<Object> callButtonListener;
    private Callback<Void> onLogoutButtonListener;
    private Callback<ChatMember> removeChatMemberListener;
    /**
     * LiveChatManager reads this emitter on each poll and update callback; while it is null, that
     * manager skips its change tracking.
     */
    private Emitter<List<LiveChat>> routingStatusListener;
    private Callback<ResponseData> routingListener;

    private Callback<Object> statusListener;

    private ContentUploader geotagListener;

    /**
     * Reacts only to the unread-count action; other intents are ignored.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                updateMsgReadStatus();
            }
        }
    };

    public MepClientDelegate() {
        // The uploader forwards each call to onCreateCustomChatContent, which only logs.
        geotagListener = (board, content, info) -> onCreateCustomChatContent(board, content, info);
    }

    public static Provider<Object> getCallListener() {
        // Casts the registered delegate, so a different ClientDelegate type throws
        // ClassCastException; the method then returns null.
        MepClientDelegate delegate = (MepClientDelegate) AppRegistry.getDelegate();

        return null;
    }

    private void onCreateCustomChatContent(Board board, FileContent chatContent, Object geotagInfo) {
        Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
    }

    /**
     * Returns null; both callers ignore the result.
     */
    private UnreadCountListener updateMsgReadStatus() {
        return null;
    }

    /** The app is shown (one of its screens is in the foreground). */
    public boolean isPresent() {
        return com.belrazo.binder.ui.common.Foreground.get().isForeground();
    }

    /** An action of the user failed for want of a connection: they are told so. */
    public void notifyConnectionError() {
        Log.w(TAG, "notifyConnectionError: ");
        // Shown with the application context, so no activity is needed.
        android.widget.Toast.makeText(AppContext.getContext(), app.res.StringRes.no_connection, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Reloads the org's settings (a stale cache is fetched again). */
    public void refreshConfig() {
        // A null callback means the load result is not observed here.
        MepCoreManager.getInstance().getGroupManager().loadCurrentGroup(null);
    }

    /** A project screen has shown its project and chat, whose messages now count as read. */
    public void notifyProjectShown() {
        Log.d(TAG, "notifyProjectShown: ");
        updateMsgReadStatus();
    }

    public static Callback<CallConnection> getMeetStartListener() {
        // Registry access, so this works without holding a delegate reference.
        MepClientDelegate delegate = (MepClientDelegate) AppRegistry.getDelegate();
        return delegate.meetStartListener;
    }

    public static Callback<CallConnection> getMeetJoinListener() {
        MepClientDelegate delegate = (MepClientDelegate) AppRegistry.getDelegate();
        return delegate.meetJoinListener;
    }

    public static ContentUploader getGeotagListener() {
        MepClientDelegate delegate = (MepClientDelegate) AppRegistry.getDelegate();
        return null;
    }

    public Callback<CallConnection> getViewMeetListener() {
        Log.d(TAG, "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }


    public Provider<String> getSubscribeListener() {
        return null;
    }

    /**
     * Passing null clears it, as resetMeetingListener does.
     */
    public void setMeetLinkDetectedListener(Emitter<Activity> listener) {
        Log.i(TAG, "setOnMeetLinkDetectedListener: listener={}", listener);
        meetLinkDetectedListener = listener;
    }

    /** Drops the meet-link listener a screen set. */
    public void resetMeetingListener() {
        setMeetLinkDetectedListener(null);
    }

    /** Drops the logged-out listener a screen set. */
    public void resetUserListener() {
        setOnUserLoggedOutListener(null);
    }

    @Override
    public void setOnUserLoggedOutListener(UserLoggedOutListener listener) {
        Log.i(TAG, "setOnUserLoggedOutListener: listener={}", listener);
        userLoggedOutListener = listener;
    }

    public void setAddChatMemberListener(Callback<String> listener) {
        Log.i(TAG, "setAddChatMemberListener: listener={}", listener);
        addChatMemberListener = listener;
    }

    public void setRemoveChatMemberListener(Callback<ChatMember> listener) {
        Log.i(TAG, "setRemoveChatMemberListener: listener={}", listener);
        removeChatMemberListener = listener;
    }

    public void setMeetStartListener(Callback<CallConnection> listener) {
        Log.i(TAG, "setMeetStartListener: listener={}", listener);
        meetStartListener = listener;
    }

    public void setMeetJoinListener(Callback<CallConnection> listener) {
        Log.i(TAG, "setMeetJoinListener: listener={}", listener);
        meetJoinListener = listener;
    }

    public void setJoinMeetListener(Callback<CallConnection> listener) {
        Log.i(TAG, "setJoinMeetListener: listener={}", listener);
        joinMeetListener = listener;
    }

    public void setViewMeetListener(Callback<CallConnection> listener) {
        Log.i(TAG, "setViewMeetListener: listener={}", listener);
        viewMeetListener = listener;
    }

    public void setEditMeetListener(Callback<CallConnection> listener) {
        Log.i(TAG, "setEditMeetListener: listener={}", listener);
        editMeetListener = listener;
    }

    public void setNewChatButtonListener(Callback<Void> listener) {
        Log.i(TAG, "setNewChatButtonListener: listener={}", listener);
        newChatButtonListener = listener;
    }

    public void setCallNowListener(Callback<Void> listener) {
        Log.i(TAG, "setCallNowListener: listener={}", listener);
        callNowListener = listener;
    }

    public void setOnLogoutButtonListener(Callback<Void> listener) {
        Log.i(TAG, "setOnLogoutButtonListener: listener={}", listener);
        onLogoutButtonListener = listener;
    }

    /**
     * LiveChatManager reads this through the registry; setting null stops its batched status and
     * name emits.
     */
    public void setRoutingStatusListener(Emitter<List<LiveChat>> listener) {
        Log.i(TAG, "setRoutingStatusListener: listener={}", listener);
        routingStatusListener = listener;
    }

    public void setStatusListener(Callback<Object> listener) {
        Log.i(TAG, "setStatusListener: listener={}", listener);
        statusListener = listener;
    }

    public Callback<String> getAddChatMemberListener() {
        Log.d(TAG, "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    public CustomChatListener getCustomChatListener() {
        return null;
    }

    @Override
    public void onUserStateChanged(SdkClient.SyncState state, int detailCode) {
        Log.d(TAG, "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, detailCode, userState);
        MeetListener meetListener = MepClientInternal.getMeetListener();

        if (state == SdkClient.SyncState.NONE && userState != null && userState != SdkClient.SyncState.NONE) {
            // onUserLoggedOut
            Preferences.remove(AppContext.getContext(), "register_uri");

            if (userLoggedOutListener != null) {
                userLoggedOutListener.onUserLoggedOut();
            }
            if (MepClientInternal.getErrorHandler() != null) {
                // The error handler receives the detail code that came with the transition.
                MepClientInternal.getErrorHandler().onError(detailCode);
            }

            // reset last active time
            MepClientInternal.saveLastActiveTime(0);

            // Per-user helpers are cleared before LiveChatManager's cleanup stops the office hour
            // poll.
            UserStateHelper.getInstance().clear();
            // the signed-out user's profile and its user subscription; the next sign-in subscribes anew
            MyProfileInteractorImpl.getInstance().release();

            // 取消轮询 office hour 状态等
            LiveChatManager.getInstance().cleanup();
        } else if (userState != SdkClient.SyncState.ONLINE && state == SdkClient.SyncState.ONLINE) {
            // onUserLoggedIn
            // builds the per-user managers; MepCoreManager's own listener releases them at sign-out
            MepCoreManager.getInstance().connect(AppContext.getContext(), AccountProvider.getInstance().getDomain());
            // The meet listener's state is reset to null on every sign-in.
            if (meetListener != null) {
                meetListener.setState(null);
            }

            // 登入后触发时区ID转换
            TimeZoneUtil.resolveZoneIdAsync(TimeZone.getDefault().getID(), new ResultCallback<String>() {
                @Override
                public void onCompleted(String zoneId) {
                    // A null or empty zone id leaves the profile's time zone unchanged.
                    if (!TextUtils.isEmpty(zoneId)) {
                        MyProfileInteractorImpl.getInstance().updateUserTimeZone(zoneId, null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "initAndConvertTimezoneId errorCode={},message={}", errorCode, message);
                }
            });

            User org = MyProfileInteractorImpl.getInstance().getOrganization();
            // Only an org without a language gets one, and only when the device's current tag is
            // supported; the tag is passed to updateAvatar.
            if (!org.hasLanguage()) {
                String language = SupportedLocales.getCurrentLanguageTag();
                if (SupportedLocales.isSupportedLanguage(language)) {
                    MyProfileInteractorImpl.getInstance().updateAvatar(language, null);
                } else {
                    Log.i(TAG, "Not supported language:{}", language);
                }
            }

            // 登入后检查并更新 user tags
            if (org.isInternalUser()) {
                // 搜索是否有 tag
                ChatMessage tag = MyProfileInteractorImpl.getInstance().findUserTag("Internal_User_Get_Started");

                if (tag == null) {
                    // 创建新的 tag 并标记完成
                    UserTagValue value = new UserTagValue();
                    value.setCompleted(true);
                    Log.d(TAG, "create user tag \"Internal_User_Get_Started\"");
                    MyProfileInteractorImpl.getInstance().createUserTag("Internal_User_Get_Started", value.toJson().toString(), null);
                } else {
                    // A null parse result is replaced by a new value before the completed check.
                    UserTagValue value = UserTagValue.parse(tag.getValue());
                    if (value == null) {
                        value = new UserTagValue();
                    }
                    // Writes only when completed is unset or false, so a completed tag causes no
                    // update at later sign-ins.
                    if (value.isCompleted() == null || !value.isCompleted()) {
                        // 更新已有 tag 标记完成
                        value.setCompleted(true);
                        Log.d(TAG, "update user tag \"Internal_User_Get_Started\"");
                        MyProfileInteractorImpl.getInstance().updateUserTag(tag, value.toJson().toString(), null);
                    }
                }
            }

            AccountManager.getInstance().refresh();

            // LiveChatManager.subscribe comes after connect, since it and its poll read the board
            // list and group manager from MepCoreManager; its own guard ignores a repeat.
            UserStateHelper.getInstance().refresh();

            // 开始轮询更新 office hour 状态等
            LiveChatManager.getInstance().subscribe();
        }

        Log.d(TAG, "onUserStateChanged(), end");
        // Recorded last so the next call sees this state as the previous one.
        userState = state;
    }

    public Callback<Object> getCallButtonListener() {
        Log.d(TAG, "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    public MeetingListener getMeetingListener() {
        return null;
    }

    /**
     * Returns null cast to the listener type; callers must handle a missing listener.
     */
    public ChatOpenListener getChatOpenListener() {
        Object listener = null;
        Log.d(TAG, "getChatOpenListener: listener={}", listener);
        return (ChatOpenListener) listener;
    }

    public Callback<Void> getCloseButtonListener() {
        Log.d(TAG, "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    public Callback<CallConnection> getEditMeetListener() {
        Log.d(TAG, "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    public ContactListener getContactListener() {
        return null;
    }

    /**
     * EventBus handler, called only while this object is registered on a bus; event type 170
     * finishes the other activities.
     */
    @Subscribe
    public void onLogoutEvent(BusEvent event) {
        if (event.getType() == 170) {
            AppHelper.finishOtherActivities(null);
        }
    }

    /**
     * Forwards the first value of event 257 to subscribeListener, cast to String; a first value of
     * another type throws ClassCastException.
     */
    @Subscribe
    public void onSubscribeEvent(TwoValueEvent event) {
        if (event.getEventCode() == 257) {
            if (subscribeListener != null) {
                subscribeListener.emit((String) event.first);
            }
        }
    }

    public Callback<CallConnection> getJoinMeetListener() {
        Log.d(TAG, "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    public Callback<ResponseData> getRoutingListener() {
        return routingListener;
    }

    /**
     * Read by LiveChatManager on every poll tick and update callback.
     */
    public Emitter<List<LiveChat>> getRoutingStatusListener() {
        return routingStatusListener;
    }

    public Emitter<Activity> getMeetLinkDetectedListener() {
        Log.d(TAG, "getMeetLinkDetectedListener: listener={}", meetLinkDetectedListener);
        return meetLinkDetectedListener;
    }

    /** The host's listener for the "call now" option of a project's meet list; null: none. */
    public Callback<Void> getCallNowListener() {
        Log.d(TAG, "getCallNowListener: listener={}", callNowListener);
        return callNowListener;
    }

    public Callback<Void> getNewChatButtonListener() {
        Log.d(TAG, "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    public Callback<Void> getOnLogoutButtonListener() {
        Log.d(TAG, "getOnLogoutButtonListener: listener={}", onLogoutButtonListener);
        return onLogoutButtonListener;
    }

    public Callback<ChatMember> getRemoveChatMemberListener() {
        Log.d(TAG, "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }

    public ResendInvitationListener getResendInvitationListener() {
        Object listener = null;
        Log.i(TAG, "getResendInvitationListener: listener={}", listener);
        return (ResendInvitationListener) listener;
    }

    public UserListener getUserListener() {
        return null;
    }

    /**
     * Returns whatever setStatusListener stored, or null if it was never set.
     */
    public Callback<Object> getStatusListener() {
        return statusListener;
    }

    public UpgradeRequestListener getUpgradeRequestListener() {
        Object listener = null;
        Log.d(TAG, "getUpgradeRequestListener: listener={}", listener);
        return (UpgradeRequestListener) listener;
    }
}
