package app.res;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.belrazo.mepwl.R;

import java.util.HashMap;
import java.util.Map;

import app.client.SdkClient;
import app.interactor.AppSession;
import app.interactor.Callback2;
import chat.ChatClientInternal;
import app.workspace.MepCoreManager;
import core.AppContext;
import livechat.MepClientDelegate;

/**
 * The client's public face: whether a user is signed in, the host delegate, opening chats, signing
 * out; and, through {@link #getInstance()}, the per-user managers of {@link MepCoreManager}.
 */
public class AppRegistry {

    private static final String TAG = "AppRegistry";
    private static final AppRegistry INSTANCE = new AppRegistry();

    /** The Application, set once by {@link #init(Application)}. */
    public static Application application;
    /** The same Application as a Context. */
    public static Context appContext;

    private static MepClientDelegate delegate;

    public static AppRegistry getInstance() {
        return INSTANCE;
    }

    /** Called once from the Application: keeps it and registers the delegate for user state changes. */
    public static void init(Application app) {
        application = app;
        appContext = app;
        getDelegate();
    }

    // ---- signed-in state ----

    /** True once a user is signed in: the client's sync state has left NONE. */
    public static boolean isLoggedIn() {
        SdkClient client = AppContext.getSdkClient();
        if (client == null) {
            return false;
        }
        SdkClient.SyncState state = client.getSyncState();
        return state != null && state != SdkClient.SyncState.NONE;
    }

    public static long getLastActiveTime() {
        return MepClientInternal.getLastActiveTime();
    }

    /** Ends the signed-in session on this device and on the server. */
    public static void logout(Callback2<Void> callback) {
        ChatClientInternal.unlink(toApiCallback(callback));
    }

    /** Ends the signed-in session on this device, so that another account can be linked. */
    public static void refreshSession(Callback2<Void> callback) {
        ChatClientInternal.localUnlink(toApiCallback(callback));
    }

    /** Succeeds when a user is signed in; reports MEPNotLinkedError otherwise. */
    public static void ensureSession(Callback2<Void> callback) {
        if (!MepClientInternal.checkLoggedIn(callback)) {
            return;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Starts a new link or sign-in: the cleanup mark of the last sign-out is dropped. */
    public static void reset() {
        AppContext.getInstance().setCleanup(false);
    }

    /** The push payload of a notification intent: its text extras, by key. */
    public static void parseRemoteNotification(Intent intent, Callback2<Map<String, String>> callback) {
        Map<String, String> result = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    result.put(key, String.valueOf(value));
                }
            }
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /** The signed-in user's unread chat count. */
    public static int getUnreadCount() {
        return isLoggedIn() ? AppSession.getInstance().getCurrentUser().getBadgeNumberActive() : 0;
    }

    private static ApiCallback<Void> toApiCallback(Callback2<Void> callback) {
        return new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }

    // ---- switches (bool resources of values/appbase.xml) ----

    private static boolean bool(int id) {
        return AppContext.getContext().getResources().getBoolean(id);
    }

    public static boolean isChatEnabled() {
        return FeatureConfig.isCanChatEnabled();
    }

    public static boolean isChatJoinEnabled() {
        return bool(R.bool.registry_chat_join_enabled);
    }

    public static boolean isMeetRoomEnabled() {
        return bool(R.bool.registry_meet_room_enabled);
    }

    public static boolean isRsvpEnabled() {
        return bool(R.bool.registry_rsvp_enabled);
    }

    public static boolean isServerSearchEnabled() {
        return bool(R.bool.registry_server_search_enabled);
    }

    public static boolean isNetworkBarEnabled() {
        return bool(R.bool.registry_network_bar_enabled);
    }

    public static boolean isAccountManagementEnabled() {
        return bool(R.bool.registry_account_management_enabled);
    }

    /** Joining a meet from a link needs a signed-in user. */
    public static boolean isLoginRequired() {
        return bool(R.bool.registry_login_required);
    }

    /** This build is the app itself, not the client library inside another app. */
    public static boolean isSdkMode() {
        return bool(R.bool.registry_sdk_mode);
    }

    /** The signed-in user administers the org: may manage its members. */
    public static boolean isAdmin() {
        return isLoggedIn() && MepCoreManager.getInstance().getAclManager().canManageMembers();
    }

    /**
     * Points the client at the portal domain (a guest joining a meeting of that portal, when links
     * name their portal); config is the app's config there.
     */
    public static void setDomain(String domain, app.model2.AppConfig config) {
        SdkClient client = AppContext.getSdkClient();
        if (client != null && !android.text.TextUtils.isEmpty(domain)) {
            client.setServerUrl("https://" + domain);
        }
    }

    // ---- the host delegate ----

    public static synchronized MepClientDelegate getDelegate() {
        if (delegate == null) {
            delegate = new MepClientDelegate();
            SdkClient client = AppContext.getSdkClient();
            if (client != null) {
                client.addSyncListener(delegate);
            }
        }
        return delegate;
    }

    public static MepClientDelegate getClientDelegate() {
        return getDelegate();
    }

    public static MepClientDelegate getLiveChatDelegate() {
        return getDelegate();
    }

    public static MepClientDelegate getClient() {
        return getDelegate();
    }

    // ---- opening chats ----

    /** Opens the chat chatId at the feed with feedSequence (0: the latest). */
    public static void openChat(String chatId, long feedSequence, Callback2<Void> callback) {
        MepClientInternal.openChat(chatId, feedSequence, null, callback);
    }

    public static void openBoard(String boardId, long feedSequence, Callback2<Void> callback) {
        openChat(boardId, feedSequence, callback);
    }

    public static void openBinder(String binderId, long feedSequence, Callback2<Void> callback) {
        openChat(binderId, feedSequence, callback);
    }

    public static void openConversation(String binderId, long feedSequence, Callback2<Void> callback) {
        openChat(binderId, feedSequence, callback);
    }

    public static void openFeed(String binderId, long feedSequence, Callback2<Void> callback) {
        openChat(binderId, feedSequence, callback);
    }

    /**
     * Deletes the board itemId (a quick link's board, once shared); feedSequence 0 means the whole
     * board, the only use.
     */
    public static void deleteItem(String itemId, long feedSequence, Callback2<Void> callback) {
        new app.interactor.UserBinderInteractorImpl().deleteBinderById(itemId, new app.interactor.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /** The timeline (the list of the user's chats) shown in a drawer. */
    public static Fragment createTimelineFragment() {
        return new TimelineFragment();
    }

    /** The module loaded under the name key (MepClientInternal.loadModule), or null. */
    public moduleapi.Module find(String key) {
        return modules.ModuleInstaller.getModule(modules.ModuleInstaller.getModuleClass(key));
    }

    // ---- the per-user managers ----

    public boolean isConnected() {
        return MepCoreManager.getInstance().isConnected();
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        MepCoreManager.getInstance().addAvailabilityListener(listener);
    }

    public void removeAvailabilityListener(AvailabilityListener listener) {
        MepCoreManager.getInstance().removeAvailabilityListener(listener);
    }

    public app.workspace.GroupManager getGroupManager() {
        return MepCoreManager.getInstance().getGroupManager();
    }

    public app.workspace.ConversationManager getConversationManager() {
        return MepCoreManager.getInstance().getConversationManager();
    }

    public app.workspace.GroupStore getGroupStore() {
        return MepCoreManager.getInstance().getGroupStore();
    }

    public app.workspace.AclManager getAclManager() {
        return MepCoreManager.getInstance().getAclManager();
    }

    public app.workspace.AcdBoardList getAcdBoardList() {
        return MepCoreManager.getInstance().getAcdBoardList();
    }

    public app.workspace.RelationManager getRelationManager() {
        return MepCoreManager.getInstance().getRelationManager();
    }

    /** The repeat rule of rrule, or null when the text is no rule. */
    public com.belrazo.binder.ui.vo.RepeatEntity getRepeatEntity(String rrule) {
        return AppContext.getInstance().getAppState().getRepeatRuleConverter().getRepeatEntity(rrule);
    }

    /** Told when the connection to the server comes or goes. */
    public interface AvailabilityListener extends MepCoreManager.AvailabilityListener {
    }

    /** The same listener, written as a lambda over the connected flag. */
    public interface ConnectionListener extends AvailabilityListener {
    }
}
