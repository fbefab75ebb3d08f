/*
 * Declares the binder data layer. It covers reads of the current binder, its members, contents and
 * lists, and the updates, invites, deletions and signature-file changes made to it. Most
 * operations answer asynchronously through a ResultCallback. Beside the abstract operations there
 * are many default methods that only forward to one of them under another name, and a few that
 * first build a parameter map or an InviteRequest and then forward. Events come back through
 * nested listener interfaces whose callbacks are chains of default methods, with one name handing
 * on to another, so an implementer overrides only the names it needs.
 */
package app.interactor;

import java.util.List;
import java.util.Map;

import app.callbacks.BinderResult;
import app.callbacks.ShareDestination;
import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.Bot;
import app.model2.BoardProperty;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.FlowItem;
import app.model2.GroupMember;
import app.model2.KeyValueItem;
import app.model2.SessionRoster;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.workspace.ObjectListener;
import invite.InviteRequest;

/**
 * Binder data access and binder operations.
 */
public interface BinderRepository {

    /**
     * Takes binder parameter names mapped to string values. updateAcdRequest, updateBinderTitle
     * and updateProperties all end here, each building or passing its own map.
     */
    void updateBinderParam(Map<String, String> values, ResultCallback<Void> listener);

    /**
     * subscribeMembers forwards here; loadMembers is a separate operation with the same listener
     * type.
     */
    void loadPagedMembers(ObjectListener<BoardUser> listener);

    /**
     * Not reached by cleanup() or close(), which both call release() instead.
     */
    void clearCache();

    /**
     * fetchRecentBinders forwards here with its callback unchanged.
     */
    void getRecentBinders(ResultCallback<List<BoardUser>> callback);

    void createSignatureFile(Document2 document, boolean withAnnotation, String name, ResultCallback<Binder2> listener);

    /**
     * Returns synchronously, unlike the fetch and load methods, so it gives whatever binder the
     * implementation holds at the moment of the call.
     */
    UserBinder getCurrentBinder();

    void refresh(ResultCallback<Void> listener);

    /**
     * Also reached by load(UserBinder), setBinder and fetchBinderDetails. The loaders that take a
     * binder id string go to fetchBinderSummary instead.
     */
    void loadBinderDetails(UserBinder binder, ResultCallback<BinderResult> callback);

    void registerListener(Document3 item, CommentEvents listener);

    void createBinder(List<String> members, List<String> contacts, List<String> roles,
                      List<String> labels, List<Map<String, Object>> bots,
                      int binderType, String binderName, boolean isPublic,
                      boolean allowGuest, boolean enableNotifications,
                      ResultCallback<Void> listener);

    /**
     * fetchEntityBySequence passes its sequence number in this flags position unchanged.
     */
    void loadBinderById(String binderId, long flags, ResultCallback<BaseObject> listener);

    /**
     * Takes a Feed and answers with BinderMember entries rather than BoardUser.
     */
    void fetchBinderMemberList(Feed item, ResultCallback<List<BinderMember>> callback);

    void fetchBinderContent(BaseObject user, int space, ResultCallback<FlowItem> listener);

    void fetchUserStatus(BoardUser user, boolean fetchLatest, ResultCallback<GroupMember> listener);

    void addContentToBinder(Document3 content, UserBinder binder, Folder parentFolder, String newName,
                            ResultCallback<Void> listener);

    /**
     * Reports through a ListCallback rather than the ResultCallback used by the methods around it.
     */
    void getAllBinders(ListCallback<List<BoardUser>> listener);

    void updateSignatureFile(Document2 signFile, String name, String orderNumber, boolean signByOrder, ResultCallback<Void> listener);

    void sendShareRequest(List<SessionRoster> items, ShareDestination dest, ResultCallback<Void> listener);

    /**
     * Target of load(String), open, start, setBoardId and loadBinder, each of which forwards the
     * id and callback unchanged.
     */
    void fetchBinderSummary(String binderId, ResultCallback<BinderResult> callback);

    void updateMemberSettings(int settingType, String memberId, String value, boolean notify, ResultCallback<Void> callback);

    Board getProfile();

    Document3 findBinderById(long binderId);

    List<BoardUser> getCachedBinders();

    void fetchTemplates(ResultCallback<List<Transaction>> listener);

    /**
     * Registers an event listener and a tag listener together. The two-argument initialize
     * forwards here, while the one-argument initialize goes to addBinderListener.
     */
    void registerCallbacks(BinderEventListener eventListener,
                       TagListener tagListener);

    void checkMembersExist(UserBinder binder, List<String> userIds, boolean isGuest,
                           ResultCallback<Map<String, Integer>> listener);

    void updateMemberRole(InviteRequest request, int role, String memberId,
                          boolean state, ResultCallback<Void> listener);

    List<BoardUser> getLocalBinders();

    /**
     * cleanup() and close() both forward here.
     */
    void release();

    void fetchSharedItems(ResultCallback<List<SessionRoster>> callback);

    /**
     * Lets the waiting rosters in (WaitingStatus.approved) or keeps them out (denied, blocked): their
     * waiting status changes on the meet board.
     */
    void shareItems(List<SessionRoster> rosters, app.callbacks.WaitingStatus status, ResultCallback<Void> callback);

    /**
     * memberIds and sources are two separate string lists passed side by side.
     */
    void deleteMembers(List<String> memberIds, List<String> sources, ResultCallback<Void> callback);

    void deleteBinder(String binderId, ResultCallback<Void> callback);

    void setOfflineMode(boolean offline);

    void getUnreadBinders(ResultCallback<List<BoardUser>> callback);

    /**
     * fetchBindersByStatus forwards here unchanged.
     */
    void getBinderListByStatus(boolean status, ResultCallback<List<BoardUser>> callback);

    void updateMemberInfo(Document2 signFile, String reason, ResultCallback<Void> callback);

    boolean isSyncing();

    void removeBinder(BoardUser member, ResultCallback<Void> listener);

    void clearHistory(ResultCallback<Void> callback);

    void syncAll(ResultCallback<Void> listener);

    /**
     * fetchTeams and fetchBindersList both forward here, so a team fetch returns the same list as
     * a binder-list fetch.
     */
    void getBinderList(ResultCallback<List<BoardUser>> callback);

    void registerContentListener(ContentListener listener);

    /**
     * fetchSettings forwards here; the answer is an untyped map from String to Object.
     */
    void fetchMisc(ResultCallback<Map<String, Object>> listener);

    void updateBinderStatus(BoardUser member, int level, boolean flag, ResultCallback<Void> listener);

    void updateBinderOwner(String userId, String inviteType, ResultCallback<Void> listener);

    void leaveWaitingRoom(String binderId, ResultCallback<Void> callback);

    void leaveBinder(BoardUser binder, ResultCallback<Void> listener);

    /** The signed-in user leaves this binder. */
    void leaveBinder(ResultCallback<Void> listener);

    /**
     * fetchInviteCode forwards here.
     */
    void fetchBinderToken(ResultCallback<String> callback);

    void updateBinderSettingsMap(Map<String, String> settings, ResultCallback<Void> listener);

    void deleteSignatureFile(Document2 signFile, ResultCallback<Void> listener);

    void fetchMembers(ResultCallback<List<BoardUser>> callback);

    String getUserId();

    void loadBinderContent(BaseObject item, ResultCallback<FlowItem> listener);

    /**
     * addStateListener forwards here. Every event on BinderStateListener has an empty default, so
     * a listener can override any subset of them.
     */
    void registerStateListener(BinderStateListener listener);

    void fetchBinderKey(String binderId, ResultCallback<String> callback);

    /**
     * renameBinder calls this with a null signature file and the new title.
     */
    void submitSignatureFileOrRename(Document2 signFile, String title, ResultCallback<Void> callback);

    /** Renames this binder. */
    default void renameBinder(String title, ResultCallback<Void> callback) {
        submitSignatureFileOrRename(null, title, callback);
    }

    /**
     * setMembersDataListener forwards here.
     */
    void registerDataListener(MembersDataListener dataListener);

    /**
     * Reached by both inviteMembers overloads that take supressFeed.
     */
    void updateBinderMetadata(InviteRequest request, int accessType, String message, boolean emailOff,
                              boolean inviteDirectly, boolean supressFeed, ResultCallback<Void> callback);

    void createBinderWithInfo(String title, String description, String accessToken,
                              String binderId, ResultCallback<Void> listener);

    void createWaitingUser(String meetKey, String name, String email, ResultCallback<Void> listener);

    void updateMembers(List<String> userIds,
                       boolean isNewBinder, boolean sendInvites,
                       boolean disableChat, ResultCallback<Void> listener);

    /**
     * Target of registerListener(BinderEventListener), both initialize(BinderEventListener) forms
     * of registration with one argument, setEventListener, setBinderEventListener, addListener and
     * setListener. Each of these forwards the listener unchanged.
     */
    void addBinderListener(BinderEventListener listener);

    void fetchLabels(ResultCallback<List<Bot>> callback);

    void shareItem(String sourceId, String key, ResultCallback<Void> callback);

    /**
     * Deletes by id string. deleteMembers takes a list of ids.
     */
    void deleteMember(String memberId, ResultCallback<Void> callback);

    void registerShareListener(ShareCallback callback);

    /**
     * Takes the same invite arguments as updateBinderMetadata except supressFeed. inviteMembers
     * without that flag and updateContent both land here.
     */
    void updateContentMetadata(InviteRequest request, int accessType, String message,
                               boolean emailOff, boolean inviteDirectly, ResultCallback<Void> listener);

    void removeContent(FlowItem item, ResultCallback<Void> listener);

    void loadMembers(ObjectListener<BoardUser> listener);

    List<Document3> getBinderItems();

    /**
     * fetchMembersByStatus forwards here unchanged.
     */
    void getMembersByStatus(boolean status, ResultCallback<List<BoardUser>> callback);

    void fetchShareItems(String binderId, ResultCallback<List<SessionRoster>> callback);

    void updateCommentText(Feed item, ResultCallback<Void> listener);

    void deleteItems(List<BoardProperty> items, ResultCallback<Void> callback);

    void addBinderMember(String binderId, String title, String reason, ResultCallback<Void> callback);

    void fetchContent(String binderId, String nextCursor, ResultCallback<Workflow> callback);

    void fetchTags(ResultCallback<List<KeyValueItem>> callback);

    // The names callers use beside the declared ones.

    default void cleanup() {
        release();
    }

    default void close() {
        release();
    }

    default void load(String binderId, ResultCallback<BinderResult> callback) {
        // The alias names that take a binder id all route to fetchBinderSummary; those that take a
        // UserBinder route to loadBinderDetails.
        fetchBinderSummary(binderId, callback);
    }

    default void load(UserBinder binder, ResultCallback<BinderResult> callback) {
        loadBinderDetails(binder, callback);
    }

    default void open(String binderId, ResultCallback<BinderResult> callback) {
        fetchBinderSummary(binderId, callback);
    }

    default void start(String binderId, ResultCallback<BinderResult> callback) {
        fetchBinderSummary(binderId, callback);
    }

    default void setBoardId(String binderId, ResultCallback<BinderResult> callback) {
        fetchBinderSummary(binderId, callback);
    }

    default void setBinder(UserBinder binder, ResultCallback<BinderResult> callback) {
        loadBinderDetails(binder, callback);
    }

    default void loadBinder(String binderId, ResultCallback<BinderResult> callback) {
        fetchBinderSummary(binderId, callback);
    }

    default void registerListener(BinderEventListener listener) {
        // An overload of registerListener(Document3, CommentEvents), chosen by parameter type;
        // this one only forwards to addBinderListener.
        addBinderListener(listener);
    }

    default void fetchBinderDetails(UserBinder binder, ResultCallback<BinderResult> callback) {
        loadBinderDetails(binder, callback);
    }

    default void initialize(BinderEventListener listener) {
        addBinderListener(listener);
    }

    default void initialize(BinderEventListener eventListener, TagListener tagListener) {
        registerCallbacks(eventListener, tagListener);
    }

    default void setEventListener(BinderEventListener listener) {
        addBinderListener(listener);
    }

    default void setBinderEventListener(BinderEventListener listener) {
        addBinderListener(listener);
    }

    default void addStateListener(BinderStateListener listener) {
        registerStateListener(listener);
    }

    /**
     * Sets the status of the board's live-chat (ACD) request (acd_sr_status: 10 open again, 40
     * closed), with the request's id and title (UPDATE_BOARD).
     */
    default void updateAcdRequest(int status, String title, String requestId, boolean suppressFeed,
                                  ResultCallback<Void> callback) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        // The status is stored as its decimal text, so 40 becomes "40", and suppressFeed true
        // becomes "true". A null title or request id is stored as a null value, which HashMap
        // accepts.
        values.put("acd_sr_status", String.valueOf(status));
        values.put("acd_request_id", requestId);
        values.put("acd_request_title", title);
        values.put("supress_feed", String.valueOf(suppressFeed));
        // All four keys go into a single updateBinderParam call.
        updateBinderParam(values, callback);
    }

    /**
     * The state listeners hear of the loaded board's updates: loading it subscribed it already, so it is not
     * loaded again (a reload tells its listeners it loaded, and ChatPresenter subscribes again on that).
     */
    default void subscribeUpdates() {
    }

    default void setMembersDataListener(MembersDataListener dataListener) {
        registerDataListener(dataListener);
    }

    default void subscribeMembers(ObjectListener<BoardUser> listener) {
        loadPagedMembers(listener);
    }

    default void fetchBinderMembers(ResultCallback<List<BoardUser>> callback) {
        fetchMembers(callback);
    }

    default void fetchRecentBinders(ResultCallback<List<BoardUser>> callback) {
        getRecentBinders(callback);
    }

    default void fetchUnreadBinders(ResultCallback<List<BoardUser>> callback) {
        getUnreadBinders(callback);
    }

    default void fetchTeams(ResultCallback<List<BoardUser>> callback) {
        getBinderList(callback);
    }

    default void fetchBindersByStatus(boolean status, ResultCallback<List<BoardUser>> callback) {
        getBinderListByStatus(status, callback);
    }

    default void fetchMembersByStatus(boolean status, ResultCallback<List<BoardUser>> callback) {
        getMembersByStatus(status, callback);
    }

    default void fetchSettings(ResultCallback<Map<String, Object>> listener) {
        fetchMisc(listener);
    }

    default void updateProperties(Map<String, String> properties, ResultCallback<Void> listener) {
        updateBinderParam(properties, listener);
    }

    /** Renames the binder and, when given, sets its description. */
    default void updateBinderTitle(String name, String description, ResultCallback<Void> listener) {
        // Only name is always put. With a null description the description key is left out, so
        // updateBinderTitle("Team", null, cb) passes a map holding just name=Team.
        Map<String, String> values = new java.util.HashMap<>();
        values.put("name", name);
        if (description != null) {
            values.put("description", description);
        }
        updateBinderParam(values, listener);
    }

    default void fetchItem(BaseObject item, ResultCallback<FlowItem> listener) {
        loadBinderContent(item, listener);
    }

    default void openTransactionDetails(BaseObject item, ResultCallback<FlowItem> listener) {
        loadBinderContent(item, listener);
    }

    default void fetchEntityBySequence(String binderId, long sequence, ResultCallback<BaseObject> listener) {
        // The sequence fills the flags parameter of loadBinderById unchanged.
        loadBinderById(binderId, sequence, listener);
    }

    default void fetchSharedItemsByBinder(String binderId, ResultCallback<List<SessionRoster>> callback) {
        fetchShareItems(binderId, callback);
    }

    default void fetchWorkspaceId(String binderId, ResultCallback<String> callback) {
        fetchBinderKey(binderId, callback);
    }

    default void fetchBots(ResultCallback<List<Bot>> callback) {
        fetchLabels(callback);
    }

    default void subscribeTags(ResultCallback<List<KeyValueItem>> callback) {
        fetchTags(callback);
    }

    default void loadTransactions(ResultCallback<List<Transaction>> listener) {
        fetchTemplates(listener);
    }

    /** Invites by emails, user ids, team ids, phone numbers and unique ids (see inviteMembers(InviteRequest...)). */
    default void inviteMembers(List<String> emails, List<String> userIds, List<String> teamIds, List<String> phoneNumbers,
                               List<String> uniqueIds, int accessType, String message, boolean emailOff,
                               boolean inviteDirectly, boolean supressFeed, ResultCallback<Void> callback) {
        // Each list is set on a fresh InviteRequest without checks. The request is then handed to
        // the overload below that also takes supressFeed, which ends in updateBinderMetadata.
        InviteRequest request = new InviteRequest();
        request.setEmails(emails);
        request.setUserIds(userIds);
        request.setTeamIds(teamIds);
        request.setPhoneNumbers(phoneNumbers);
        request.setUniqueIds(uniqueIds);
        inviteMembers(request, accessType, message, emailOff, inviteDirectly, supressFeed, callback);
    }

    default void inviteMembers(InviteRequest request, int accessType, String message, boolean emailOff,
                               boolean inviteDirectly, boolean supressFeed, ResultCallback<Void> callback) {
        // With supressFeed the invite goes through updateBinderMetadata. The overload below,
        // without that flag, uses updateContentMetadata, so the choice of overload picks the
        // backing call.
        updateBinderMetadata(request, accessType, message, emailOff, inviteDirectly, supressFeed, callback);
    }

    default void inviteMembers(InviteRequest request, int accessType, String message, boolean emailOff,
                               boolean inviteDirectly, ResultCallback<Void> callback) {
        updateContentMetadata(request, accessType, message, emailOff, inviteDirectly, callback);
    }

    default void updateContent(InviteRequest request, int accessType, String message, boolean emailOff,
                               boolean inviteDirectly, ResultCallback<Void> callback) {
        updateContentMetadata(request, accessType, message, emailOff, inviteDirectly, callback);
    }

    /**
     * Carries one member for onMemberChanged and the user-enter log: the user, a timestamp and
     * whether the member is online. Its fields are public and can be changed by anyone holding it.
     */
    class BinderMember {
        public BoardUser user;
        public long timestamp;
        public boolean online;
    }

    /** Its implementers each take the events they need; the others do nothing. */
    interface BinderStateListener {
        default void onReady() {
        }

        default void onError() {
        }

        default void onClosed() {
        }

        default void onWorkflowUpdated() {
        }

        default void onWorkflowDeleted() {
        }

        default void onSessionsUpdated() {
        }

        default void onUpToDate() {
        }

        /** The board's state changed (sharing screens). */
        default void onBoardStateChanged() {
        }

        /** The board now has a workflow (after BinderController.queryWorkflow found one). */
        default void onWorkflowCreated() {
        }
    }

    interface ContentListener {
        /**
         * All three methods are abstract, so every implementer must handle added, updated and
         * removed Transaction lists.
         */
        void onContentAdded(List<Transaction> items);
        void onContentUpdated(List<Transaction> items);
        void onContentRemoved(List<Transaction> items);
    }

    interface ShareCallback {
        /**
         * Abstract as well, so each implementer handles create, update and remove of share
         * rosters.
         */
        void onShareCreated(List<SessionRoster> items);
        void onShareUpdated(List<SessionRoster> items);
        void onShareRemoved(List<SessionRoster> items);
    }

    interface RefreshCallback {
        void onRefreshed();
    }

    interface TagListener {
        /**
         * Abstract; tag additions, removals and wholesale changes each arrive as a KeyValueItem
         * list.
         */
        void onTagAdded(List<KeyValueItem> tags);
        void onTagRemoved(List<KeyValueItem> tags);
        void onTagsChanged(List<KeyValueItem> tags);
    }

    interface MembersDataListener {
        // The listener is called by the first three names; a listener overrides whichever name it
        // uses (onAdded, onMembersUpdatedData, onUpdated, onMembersChanged, onRemoved) and the
        // others reach it.
        default void onMembersLoaded(List<BoardUser> users) {
            // onMembersLoaded and onAdded are one event, so overriding onAdded catches both names.
            onAdded(users);
        }

        default void onMembersUpdated(List<BoardUser> users) {
            // Example: a listener that overrides only onMembersChanged still gets onMembersUpdated
            // calls, through onMembersUpdatedData and then onUpdated. Overriding onUpdated without
            // passing the call on stops the chain there.
            onMembersUpdatedData(users);
        }

        default void onMembersRemovedData(List<BoardUser> users) {
            onRemoved(users);
        }

        default void onAdded(List<BoardUser> users) {
        }

        default void onMembersUpdatedData(List<BoardUser> users) {
            onUpdated(users);
        }

        default void onUpdated(List<BoardUser> users) {
            onMembersChanged(users);
        }

        default void onMembersChanged(List<BoardUser> users) {
        }

        default void onRemoved(List<BoardUser> users) {
        }
    }

    interface BinderEventListener {

        /** The binder was updated (reaches onBoardUpdated). */
        default void onUpdated() {
            // A listener overriding only onBoardUpdated hears both onUpdated and onBoardUpdated
            // calls; overriding onUpdated instead cuts that link.
            onBoardUpdated();
        }

        default void onMembersAdded(List<BoardUser> users) {
            // onMembersAdded and onMembersCreated form one event, so overriding onMembersCreated
            // catches both. onMembersRemoved and onMembersDeleted pair the same way.
            onMembersCreated(users);
        }

        default void onMembersCreated(List<BoardUser> users) {
        }

        default void onCommentsLoaded(List<?> comments) {
        }

        default void onRsvpUpdated() {
        }

        /** The binder's owner changed. */
        default void onOwnerChanged() {
        }

        /** The binder's tags changed. */
        default void onTagsUpdated() {
        }

        default void onMembersRemoved(List<BoardUser> users) {
            onMembersDeleted(users);
        }

        default void onMembersDeleted(List<BoardUser> users) {
        }

        default void onErrorReceived(int errorCode, String message) {
        }

        default void onFailed(int errorCode, String message) {
        }

        /** The binder could not be loaded. */
        default void onLoadFailed(int errorCode, String message) {
        }

        default void onUpToDateChanged(boolean upToDate) {
            // Example: onUpToDateChanged(true) reaches onBinderLoadSuccess(true) and then
            // onBinderLoaded. With false the chain stops at onBinderLoadSuccess and nothing more
            // is called.
            onBinderLoadSuccess(upToDate);
        }

        default void onBinderLoadSuccess(boolean upToDate) {
            // Only an up-to-date load counts as loaded; a load that is not yet up to date goes no
            // further.
            if (upToDate) {
                onBinderLoaded();
            }
        }

        /** The binder is loaded and up to date. */
        default void onBinderLoaded() {
        }

        default void onThumbnailUpdated() {
        }

        default void onMemberChanged(BinderMember member) {
        }

        default void onUpdateFailed(int result, String message) {
        }

        /** The board's own properties changed. */
        default void onBoardUpdated() {
        }

        default void onSessionsUpdated() {
        }

        default void onMembersUpdated(List<BoardUser> users) {
        }

        default void onRoutingUpdated() {
            onRoutingStatusUpdated();
        }

        default void onRoutingStatusUpdated() {
        }

        /**
         * Listener's onStatusChanged(Status) is a separate overload and is not called from this
         * one.
         */
        default void onStatusChanged(int status) {
        }

        default void onUpToDate() {
            // onUpToDate hands on to onBinderUpToDate; onRoutingUpdated and onDeleted chain to
            // their longer names in the same way.
            onBinderUpToDate();
        }

        default void onBinderUpToDate() {
        }

        /**
         * Listener overrides this to forward to onMemberTyping.
         */
        default void onTyping(BoardUser user, long delay) {
        }

        default void onCleared() {
        }

        default void onDeleted() {
            onBinderDeleted();
        }

        default void onBinderDeleted() {
        }

        /** The signed-in user's own membership of the binder changed. */
        default void onMyselfUpdated() {
        }

        /** The binder's settings changed. */
        default void onBinderSettingsUpdated() {
        }
    }

    /** A binder listener under the name the meet pages use. */
    interface OnBinderListener extends BinderEventListener {
    }

    default void addListener(BinderEventListener listener) {
        addBinderListener(listener);
    }

    default void setListener(BinderEventListener listener) {
        addBinderListener(listener);
    }

    default void fetchBindersList(ResultCallback<List<BoardUser>> callback) {
        getBinderList(callback);
    }

    default void fetchInviteCode(ResultCallback<String> callback) {
        fetchBinderToken(callback);
    }

    default void fetchPublicViewUrls(Document3 item, CommentEvents listener) {
        // Forwards the item and listener unchanged to registerListener(Document3, CommentEvents).
        registerListener(item, listener);
    }

    default void updateMeetStatus(int settingType, String memberId, String value, boolean notify, ResultCallback<Void> callback) {
        updateMemberSettings(settingType, memberId, value, notify, callback);
    }

    default void updateMeetParams(Map<String, String> settings, ResultCallback<Void> listener) {
        updateBinderSettingsMap(settings, listener);
    }

    default void updateNotifications(Document2 member, String role, String email, boolean state, ResultCallback<Void> listener) {
        // Arguments map by position: member becomes the signature file, role the name, email the
        // order number and state the signByOrder flag.
        updateSignatureFile(member, role, email, state, listener);
    }

    /**
     * A BinderEventListener told only whether the binder loaded.
     */
    interface Listener extends BinderEventListener {
        /**
         * Redeclared without a body, so Listener implementers must supply onLoadFailed even though
         * BinderEventListener gives it a default. onFailed also reaches it.
         */
        void onLoadFailed(int code, String message);

        /**
         * Abstract as well; onUpToDateChanged reports through it.
         */
        void onLoadSucceeded(boolean upToDate);

        @Override
        default void onFailed(int code, String message) {
            onLoadFailed(code, message);
        }

        /** The binder loaded; that it is up to date comes next, by onUpToDate (BinderController tells both), so it is told once. */
        @Override
        default void onUpToDateChanged(boolean upToDate) {
            // Always passes false, whatever upToDate was, so for a Listener this route never
            // reaches onBinderLoadSuccess or onBinderLoaded.
            onLoadSucceeded(false);
        }

        @Override
        default void onUpdateFailed(int code, String message) {
            // Update failures go to onSyncFailed, whose default does nothing.
            onSyncFailed(code, message);
        }

        @Override
        default void onTyping(BoardUser user, long delay) {
            onMemberTyping(user, delay);
        }

        default void onSyncFailed(int code, String message) {
        }

        default void onMemberTyping(BoardUser member, long timestamp) {
        }

        /**
         * An overload, not an override, of onStatusChanged(int); the int version keeps its empty
         * default.
         */
        default void onStatusChanged(Status status) {
        }

        default void onRequestsUpdated() {
        }

        default void onRestored() {
        }

        default void onUpToDateFailed(int code, String message) {
        }

        default void onTypeChanged(int type) {
        }

        default void onArchived() {
        }
    }

    /** The state of a binder's sync, reported to Listener.onStatusChanged. */
    enum Status {
    }
}
