/*
 * Process-wide singleton that owns the per-user workspace managers and tracks the SDK client's
 * sync and connection state. connect() registers two client listeners, then rebuilds every manager
 * through releaseUser() and createManagers(). The user-state listener later tears the managers
 * down when the state becomes NONE and builds them again when it leaves NONE. The connection
 * listener forwards CONNECTED transitions to the presence manager and to availability listeners.
 * Getters hand out the current instances, which a rebuild replaces, so callers should fetch them
 * again after a state change rather than keep them.
 */
package app.workspace;

import android.content.Context;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;
import app.client.SdkClient;
import app.util.array.ListenerSet;

public final class MepCoreManager {
    private static final String TAG = "MEPCoreManager";

    /**
     * Notified with true on entering CONNECTED and false on leaving it; see connectionCallback.
     */
    private final ListenerSet<AvailabilityListener> availabilityListeners = new ListenerSet<>();
    private final ListenerSet<SdkClient.SyncListener> userStateListeners = new ListenerSet<>();

    // Network State
    private SdkClient.ConnectionState connectionState;
    // User State
    private SdkClient.SyncState userState;

    /**
     * Taken from AppContext on each connect(); null until the first connect().
     */
    private SdkClient client;
    /**
     * Each manager below is created by createManagers() and stays referenced after release, so a
     * getter returns a released instance rather than null until the next rebuild.
     */
    private app.workspace.AclManager sessionManager;
    private app.workspace.ConversationManager syncManager;
    private app.workspace.UserNotificationManager meetingManager;

    private app.workspace.SubscriptionManager contactManager;
    private app.workspace.GeneralSubscriptionManager calendarManager;
    /**
     * Never released; createManagers() simply replaces it.
     */
    private app.workspace.TeamManager teamManager;

    private app.workspace.LaunchWebAppCallback memberManager;

    private app.workspace.GroupStore mediaManager;
    private app.workspace.TimelineBoardCache roomManager;
    private app.workspace.FilesView userManager;
    /**
     * Released only in releaseUser(), not in releaseManagers(), so the group manager built by
     * connect() is not released again when the client is offline.
     */
    private app.workspace.GroupManager pushManager;

    private app.workspace.TransactionManager fileManager;
    private app.workspace.AcdBoardList taskManager;
    private app.workspace.ActionItemList signatureManager;

    /**
     * Kept from connect() so reconnect() can repeat it with the same arguments.
     */
    private Context context;
    private String clientId;

    /**
     * The first report after connect() or disconnect() finds no previous state, so it only records
     * the new state: nothing is released, created or notified.
     */
    private final SdkClient.SyncListener userStateCallback = new SdkClient.SyncListener() {
        @Override
        public void onUserStateChanged(SdkClient.SyncState userState, int reason) {
            Log.d(TAG, "onUserStateChanged: " + userState + ", " + reason);
            boolean changed = false;
            if (MepCoreManager.this.userState != null && MepCoreManager.this.userState != userState) {
                changed = true;
                // Example: any state X to NONE releases everything; NONE to X creates fresh
                // managers; a change between two non-NONE states only notifies listeners.
                if (SdkClient.SyncState.NONE == userState) {
                    releaseUser();
                } else if (SdkClient.SyncState.NONE == MepCoreManager.this.userState) {
                    createManagers();
                }
            }
            MepCoreManager.this.userState = userState;
            if (changed) {
                notifyUserStateListeners(MepCoreManager.this.userState, reason);
            }
        }
    };

    /**
     * Unlike the user-state callback, a null previous state still counts here: the first CONNECTED
     * report after connect() sets changed and notifies listeners with true.
     */
    private final SdkClient.ProxyStateListener connectionCallback = new SdkClient.ProxyStateListener() {
        @Override
        public void onConnectionStateChanged(SdkClient.ConnectionState connectionState, SdkClient.ProxyError error, SdkClient.ErrorType errorType) {
            Log.d(TAG, "onConnectionStateChanged: " + connectionState);
            boolean changed = false;

            // Only transitions into or out of CONNECTED are reported
            if (MepCoreManager.this.connectionState != connectionState) {
                if (SdkClient.ConnectionState.CONNECTED == connectionState) {
                    if (userManager != null) {
                        userManager.setConnected(true);
                    }
                    changed = true;
                } else if (SdkClient.ConnectionState.CONNECTED == MepCoreManager.this.connectionState) {
                    if (userManager != null) {
                        userManager.setConnected(false);
                    }
                    changed = true;
                }
            }

            MepCoreManager.this.connectionState = connectionState;
            if (changed) {
                notifyAvailabilityListeners(MepCoreManager.this.connectionState == SdkClient.ConnectionState.CONNECTED);
            }
        }
    };

    private void notifyUserStateListeners(SdkClient.SyncState userState, int reason) {
        // Iterates a snapshot, so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        final List<SdkClient.SyncListener> list = new ArrayList<>(userStateListeners);
        for (final SdkClient.SyncListener l : list) {
            l.onUserStateChanged(userState, reason);
        }
    }

    private void notifyAvailabilityListeners(boolean available) {
        final List<AvailabilityListener> list = new ArrayList<>(availabilityListeners);
        for (final AvailabilityListener l : list) {
            l.onAvailabilityChanged(available);
        }
    }

    /**
     * Full teardown: the group manager plus everything in releaseManagers(). Used when the user
     * state drops to NONE, in disconnect() and before each rebuild in connect().
     */
    private void releaseUser() {
        if (pushManager != null) {
            pushManager.release();
        }
        releaseManagers();
    }

    /**
     * Releases every manager except the group manager and the team manager; each step is
     * null-guarded, so this does nothing harmful before the first createManagers().
     */
    private void releaseManagers() {
        if (fileManager != null) {
            fileManager.reset();
        }
        if (mediaManager != null) {
            mediaManager.release();
        }
        if (syncManager != null) {
            syncManager.close();
        }
        if (userManager != null) {
            userManager.cleanup();
        }
        if (sessionManager != null) {
            sessionManager.release();
        }
        if (roomManager != null) {
            roomManager.release();
        }
        if (taskManager != null) {
            taskManager.reset();
        }
        if (memberManager != null) {
            memberManager.reset();
        }
        if (contactManager != null) {
            contactManager.reset();
        }
        if (calendarManager != null) {
            calendarManager.reset();
        }
        if (signatureManager != null) {
            signatureManager.reset();
        }
        if (meetingManager != null) {
            meetingManager.clearCache();
        }
    }


    /**
     * Order matters. The group manager comes before the ACL manager that takes it. The cache, list
     * and callback objects come before the conversation manager built from them, and the
     * conversation manager comes before the group store.
     */
    private void createManagers() {
        app.interactor.MyProfileInteractor myProfile = app.interactor.MyProfileInteractorImpl.getInstance();

        app.model2.ChatConfig org = myProfile.getOrganization();
        // Requires the profile to have an organization; org is dereferenced without a check.
        pushManager = new app.workspace.GroupManager(client, clientId, org.getOrgId());
        roomManager = new app.workspace.TimelineBoardCache(client, org);
        sessionManager = new app.workspace.AclManager(pushManager, myProfile);

        userManager = new app.workspace.FilesView(client, myProfile);
        fileManager = new app.workspace.TransactionManager(client);

        taskManager = new app.workspace.AcdBoardList(client);
        memberManager = new app.workspace.LaunchWebAppCallback(client);

        contactManager = new app.workspace.SubscriptionManager(client);
        calendarManager = new app.workspace.GeneralSubscriptionManager(client);

        syncManager = new app.workspace.ConversationManager(roomManager, memberManager, taskManager, context);
        mediaManager = new app.workspace.GroupStore(client, org.getOrgId(), syncManager);
        signatureManager = new app.workspace.ActionItemList(client);

        teamManager = new app.workspace.TeamManager(new app.interactor.BizGroupInteractorImpl());
        meetingManager = new app.workspace.UserNotificationManager(client, org);
    }

    private MepCoreManager() {
    }

    /**
     * The JVM creates INSTANCE when InstanceHolder is first loaded, that is, on the first
     * getInstance() call.
     */
    public static MepCoreManager getInstance() {
        return MepCoreManager.InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final MepCoreManager INSTANCE = new MepCoreManager();
    }

    public app.workspace.LaunchWebAppCallback getServiceRequestList() {
        return this.memberManager;
    }

    public app.workspace.SubscriptionManager getSubscriptionManager() {
        return this.contactManager;
    }

    public app.workspace.TeamManager getTeamManager() {
        return this.teamManager;
    }

    public app.workspace.TransactionManager getTransactionManager() {
        return fileManager;
    }

    /** The user's notifications list. */
    public app.workspace.UserNotificationManager getUserNotificationManager() {
        return meetingManager;
    }

    /**
     * Registers both callbacks and always builds the managers, so getters return non-null right
     * after this call. Calling it again, as reconnect() does, registers the same callbacks again
     * and releases and replaces every manager.
     */
    public void connect(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;

        client = AppContext.getClient();
        client.addSyncListener(userStateCallback);
        client.addProxyListener(connectionCallback);

        // Releases any previous set before building, so a repeated connect() does not leave an
        // older set unreleased.
        releaseUser();
        createManagers();

        // When offline, the freshly built managers are released again but stay referenced; the
        // user-state callback rebuilds them only on a NONE-to-other edge.
        if (!client.isConnected()) {
            releaseManagers();
        }
    }

    /**
     * True only after a CONNECTED callback; false before the first callback and after
     * disconnect().
     */
    public boolean isConnected() {
        return this.connectionState == SdkClient.ConnectionState.CONNECTED;
    }

    /**
     * Requires a prior connect(); otherwise context and clientId are null.
     */
    public void reconnect() {
        this.connect(this.context, this.clientId);
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        if (listener != null) {
            availabilityListeners.add(listener);
        }
    }

    public void removeAvailabilityListener(AvailabilityListener listener) {
        if (listener != null) {
            availabilityListeners.remove(listener);
        }
    }

    /**
     * Forgetting both states makes the callbacks after a later connect() count as first reports.
     * Managers are released but the fields are not cleared.
     */
    public void disconnect() {
        if (client != null) {
            client.removeProxyListener(connectionCallback);
            client.removeSyncListener(userStateCallback);
        }

        availabilityListeners.clear();
        userStateListeners.clear();

        connectionState = null;
        userState = null;

        releaseUser();
    }

    public app.workspace.AcdBoardList getAcdBoardList() {
        return this.taskManager;
    }

    public app.workspace.AclManager getAclManager() {
        return sessionManager;
    }

    public app.workspace.ActionItemList getActionItemList() {
        return signatureManager;
    }

    public app.workspace.ConversationManager getConversationManager() {
        return syncManager;
    }

    public app.workspace.GeneralSubscriptionManager getGeneralSubscriptionManager() {
        return calendarManager;
    }

    public app.workspace.GroupManager getGroupManager() {
        return pushManager;
    }

    public app.workspace.GroupStore getGroupStore() {
        return mediaManager;
    }

    /** The org's feature settings (meetings, scheduling, ...). */
    public app.model2.Group2 getFeatures() {
        // Has no null check, unlike getOrg(); call only after connect().
        return pushManager.getGroup();
    }

    /** The current org (group); null before connect(). */
    public app.model2.Group2 getOrg() {
        return pushManager == null ? null : pushManager.getGroup();
    }

    /** The signed-in user's capabilities: the settings of the current org; null before connect(). */
    public app.model2.Group2 getUserCaps() {
        return getOrg();
    }

    /** The org's settings: the current group. */
    public app.model2.Group2 getOrgConfig() {
        // Same result as getFeatures(); also requires connect() first.
        return pushManager.getGroup();
    }

    /** The org's settings (the page viewer's names for getOrgConfig). */
    public app.model2.Group2 getSettings() {
        return getOrgConfig();
    }

    /**
     * Another name for getOrgConfig().
     */
    public app.model2.Group2 getConfig() {
        return getOrgConfig();
    }

    public app.workspace.PresenceManager getPresenceManager() {
        // Returns the FilesView instance, the same object connectionCallback switches between
        // connected and disconnected.
        return userManager;
    }

    /** The device's accounts; currentAccount is the signed-in one. */
    public app.account.AccountProvider getAccountManager() {
        return app.account.AccountProvider.getInstance();
    }

    public app.workspace.RelationManager getRelationManager(){
        // Dereferences the group store directly, so connect() must have run first.
        return mediaManager.getMemberStore();
    }

    /**
     * Receives true or false only on entry to or exit from CONNECTED.
     */
    public interface AvailabilityListener {
        void onAvailabilityChanged(boolean available);
    }

    /** The signed-in user's (first) team; an empty team when the user is in none. */
    public app.model2.UserTeam getMyTeam() {
        // A null current user or a null team list also yields a new empty UserTeam, so the result
        // is never null.
        app.model2.User me = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser();
        List<app.model2.UserTeam> teams = me != null ? me.getUserTeams() : null;
        if (teams == null || teams.isEmpty()) {
            return new app.model2.UserTeam();
        }
        return teams.get(0);
    }

    /** The store of the org's users (the group store). */
    public app.workspace.GroupStore getUserStore() {
        return getGroupStore();
    }

    /** The store and queries of the user's boards (the conversation manager). */
    public app.workspace.ConversationManager getBinderService() {
        return getConversationManager();
    }
}
