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
import app.messaging.InviteRequest;

/**
 * Binder data access and binder operations.
 */
public interface BinderRepository {

    void updateBinderParam(Map<String, String> values, Callback<Void> listener);

    /**
     * Results stream through an ObjectListener rather than a Callback, as with loadMembers.
     */
    void loadPagedMembers(ObjectListener<BoardUser> listener);

    void clearCache();

    void getRecentBinders(Callback<List<BoardUser>> callback);

    void addMember(Document2 member, boolean sendWelcome, String customMessage, Callback<Binder2> listener);

    UserBinder getCurrentBinder();

    void refresh(Callback<Void> listener);

    void loadBinderDetails(UserBinder binder, Callback<BinderResult> callback);

    void registerListener(Document3 item, CommentEvents listener);

    void createBinder(List<String> members, List<String> contacts, List<String> roles,
                      List<String> labels, List<Map<String, Object>> bots,
                      int binderType, String binderName, boolean isPublic,
                      boolean allowGuest, boolean enableNotifications,
                      Callback<Void> listener);

    void loadBinderById(String binderId, long flags, Callback<BaseObject> listener);

    void fetchBinderMemberList(Feed item, Callback<List<BinderMember>> callback);

    void fetchBinderContent(BaseObject user, int space, Callback<FlowItem> listener);

    void fetchUserStatus(BoardUser binder, boolean fetchLatest, Callback<GroupMember> listener);

    void addContentToBinder(Document3 content, UserBinder binder, Folder parentFolder, String newName,
                            Callback<Void> listener);

    /**
     * This delivers through ListCallback, unlike the other list fetches, which use Callback.
     */
    void getAllBinders(ListCallback<List<BoardUser>> listener);

    void updateMember(Document2 member, String role, String email, boolean state, Callback<Void> listener);

    void sendShareRequest(List<SessionRoster> items, ShareDestination dest, Callback<Void> listener);

    void fetchBinderSummary(String binderId, Callback<BinderResult> callback);

    void updateMemberSettings(int settingType, String memberId, String value, boolean notify, Callback<Void> callback);

    /**
     * The few members that return a value directly include this, getCurrentBinder,
     * getCachedBinders, getLocalBinders and getBinderItems. They give their result without a
     * callback.
     */
    Board getProfile();

    /**
     * Takes the id as a long, while most methods here take binder ids as strings.
     */
    Document3 findBinderById(long binderId);

    List<BoardUser> getCachedBinders();

    void fetchTemplates(Callback<List<Transaction>> listener);

    /**
     * Registers both listeners in one call. addBinderListener registers only an event listener.
     */
    void registerCallbacks(BinderEventListener eventListener,
                       TagListener tagListener);

    /**
     * The result maps string keys to Integer values for the members passed in.
     */
    void checkMembersExist(UserBinder binder, List<String> members, boolean isGuest,
                           Callback<Map<String, Integer>> listener);

    void updateMemberRole(InviteRequest request, int role, String memberId,
                          boolean state, Callback<Void> listener);

    List<BoardUser> getLocalBinders();

    void release();

    void fetchSharedItems(Callback<List<SessionRoster>> callback);

    /**
     * members and sources are two separate string lists passed side by side.
     */
    void deleteMembers(List<String> members, List<String> sources, Callback<Void> callback);

    /**
     * This takes a binder id string, while removeBinder and leaveBinder take a BoardUser.
     */
    void deleteBinder(String binderId, Callback<Void> callback);

    void setOfflineMode(boolean offline);

    void getUnreadBinders(Callback<List<BoardUser>> callback);

    void getBinderListByStatus(boolean status, Callback<List<BoardUser>> callback);

    void updateMemberInfo(Document2 member, String name, Callback<Void> callback);

    boolean isSyncing();

    void removeBinder(BoardUser binder, Callback<Void> listener);

    void clearHistory(Callback<Void> callback);

    void syncAll(Callback<Void> listener);

    void getBinderList(Callback<List<BoardUser>> callback);

    void registerContentListener(ContentListener listener);

    void fetchMisc(Callback<Map<String, Object>> listener);

    /**
     * The boolean named callback is a plain flag; the result arrives through listener.
     */
    void updateBinderStatus(BoardUser memId, int level, boolean callback, Callback<Void> listener);

    void updateBinderOwner(String binderId, String newOwnerId, Callback<Void> listener);

    void joinBinder(String binderId, Callback<Void> callback);

    void leaveBinder(BoardUser binder, Callback<Void> listener);

    void fetchBinderToken(Callback<String> callback);

    void updateBinderSettingsMap(Map<String, String> settings, Callback<Void> listener);

    void removeMember(Document2 member, Callback<Void> listener);

    void fetchMembers(Callback<List<BoardUser>> callback);

    String getUserId();

    void loadBinderContent(BaseObject user, Callback<FlowItem> listener);

    void registerStateListener(BinderStateListener listener);

    void fetchBinderKey(String binderId, Callback<String> callback);

    void renameBinder(Document2 binder, String title, Callback<Void> callback);

    void registerDataListener(MembersDataListener dataListener);

    /**
     * The parameter named binderId is an InviteRequest, not a string; the same holds in
     * updateContentMetadata.
     */
    void updateBinderMetadata(InviteRequest binderId, int type, String name, boolean sendProposal,
                              boolean forceUpdate, boolean isPrivate, Callback<Void> callback);

    void createBinderWithInfo(String title, String description, String accessToken,
                              String binderId, Callback<Void> listener);

    void updateAccess(String accessToken, String binderId, String hostId, Callback<Void> listener);

    void updateMembers(List<String> members,
                       boolean isNewBinder, boolean sendInvites,
                       boolean disableChat, Callback<Void> listener);

    void addBinderListener(BinderEventListener listener);

    void fetchLabels(Callback<List<Bot>> callback);

    void shareItem(String sourceId, String key, Callback<Void> callback);

    /**
     * Deletes by id string. removeMember takes a Document2, and deleteMembers takes a list of ids.
     */
    void deleteMember(String memberId, Callback<Void> callback);

    void registerShareListener(ShareCallback callback);

    void updateContentMetadata(InviteRequest binderId, int type, String title,
                               boolean refresh, boolean isPublic, Callback<Void> listener);

    void removeContent(FlowItem item, Callback<Void> listener);

    void loadMembers(ObjectListener<BoardUser> listener);

    List<Document3> getBinderItems();

    void getMembersByStatus(boolean status, Callback<List<BoardUser>> callback);

    void fetchShareItems(String contentId, Callback<List<SessionRoster>> callback);

    void renameObject(Feed item, Callback<Void> listener);

    void deleteItems(List<BoardProperty> ids, Callback<Void> callback);

    void addBinderMember(String binderId, String title, String reason, Callback<Void> callback);

    /**
     * nextCursor is passed through as a string, and the result arrives as a Workflow.
     */
    void fetchContent(String binderId, String nextCursor, Callback<Workflow> callback);

    void fetchTags(Callback<List<KeyValueItem>> callback);

    /**
     * Plain mutable holder with public fields. Unless set, user is null, timestamp is 0 and online
     * is false.
     */
    class BinderMember {
        public BoardUser user;
        public long timestamp;
        public boolean online;
    }

    interface BinderStateListener {
        void onReady();
        void onError();
        void onClosed();
    }

    interface ContentListener {
        void onContentAdded(List<Transaction> items);
        void onContentUpdated(List<Transaction> items);
        void onContentRemoved(List<Transaction> items);
    }

    interface ShareCallback {
        void onShareCreated(List<SessionRoster> items);
        void onShareUpdated(List<SessionRoster> items);
        void onShareRemoved(List<SessionRoster> items);
    }

    interface RefreshCallback {
        void onRefreshed();
    }

    interface TagListener {
        void onTagAdded(List<KeyValueItem> tags);
        void onTagRemoved(List<KeyValueItem> tags);
        void onTagsChanged(List<KeyValueItem> tags);
    }

    interface MembersDataListener {
        void onMembersLoaded(List<BoardUser> users);

        void onMembersUpdated(List<BoardUser> users);

        void onMembersRemovedData(List<BoardUser> users);
    }

    /**
     * Error callbacks carry an int code with a message: onErrorReceived, onFailed and
     * onUpToDateFailed.
     */
    interface BinderEventListener {

        void onMembersAdded(List<BoardUser> users);

        void onRsvpUpdated();

        void onMembersRemoved(List<BoardUser> users);

        void onErrorReceived(int errorCode, String message);

        void onFailed(int errorCode, String message);

        void onLoadSuccess(boolean upToDate);

        void onThumbnailUpdated();

        void onMemberChanged(BinderMember member);

        void onUpToDateFailed(int result, String message);

        void onSessionsUpdated();

        void onMembersUpdated(List<BoardUser> users);

        void onRoutingUpdated();

        void onStatusChanged(int status);

        void onUpToDate();

        /**
         * delay is a long; this interface fixes no unit for it.
         */
        void onTyping(BoardUser user, long delay);

        void onUpdated();

        void onDeleted();
    }
}
