/*
 * Works on one board through the SDK client: operations build a Request, mostly through newRequest
 * with a fresh random id aimed at the current board, then send it through send or sendVoid, which
 * turn the answer into the callback's value. Loading (subscribeBinder) holds a subscription to the
 * board's users list. Its first non-pending answer ends the syncing state and tells the registered
 * listeners, and its later pushes keep the members cache current and are passed on as added,
 * updated and removed groups. Subscriptions to transactions and to waiting rosters feed the
 * content and share listeners the same way. release ends the live subscriptions and drops the
 * listeners.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callbacks.ApiCallbacks;
import app.callbacks.BinderResult;
import app.callbacks.ShareDestination;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardProperty;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Submission;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.GroupMember;
import app.model2.KeyValueItem;
import app.model2.SessionRoster;
import app.model2.ShareToken;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.workspace.ObjectListener;
import core.AppContext;
import invite.InviteRequest;

/**
 * One binder (board) as the screens use it: loading it subscribes its member list ("users"),
 * after which the binder is up to date and its listeners hear of member changes; the other
 * operations are requests on the board (the container) and, where they name one, an item of it.
 */
public class BinderController implements BinderRepository {
    private static final String TAG = "BinderController";

    /**
     * Taken from AppContext when the controller is made; every request and subscription goes out
     * through it.
     */
    private final SdkClient sdk;
    /**
     * A copy-on-write list, so a listener may add or remove listeners while being notified without
     * disturbing the loop that is calling it.
     */
    private final List<BinderEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Member cache keyed by the id from the users list; the LinkedHashMap keeps first-seen order,
     * which every member list handed out follows.
     */
    private final Map<String, BoardUser> members = new LinkedHashMap<>();
    /**
     * Filled by registerListener; getBinderItems and findBinderById read only its keys.
     */
    private final Map<Document3, CommentEvents> itemListeners = new HashMap<>();
    /**
     * Each of these single listeners is replaced by its register method and set back to null by
     * release.
     */
    private BinderStateListener stateListener;
    private MembersDataListener dataListener;
    private ContentListener contentListener;
    private TagListener tagListener;
    private ShareCallback shareCallback;
    private ObjectListener<BoardUser> membersListener;
    private UserBinder userBinder;
    private Board board;
    /**
     * The default object id of every newRequest; set by the Board constructor and replaced by each
     * load.
     */
    private String boardId;
    /**
     * Each id is non-null while its subscription is live; subscribing again or calling release
     * unsubscribes the old id first.
     */
    private String membersSubscriptionId;
    private String rostersSubscriptionId;
    private String transactionsSubscriptionId;
    /**
     * True from the start of a load until its first non-pending answer, whether that answer
     * succeeds or fails.
     */
    private boolean syncing;
    private boolean offline;

    public BinderController() {
        this.sdk = AppContext.getSdkClient();
    }

    /**
     * A controller of binder, whose requests go to that board before (or without) loading it.
     */
    public BinderController(Board binder) {
        this();
        this.board = binder;
        // A null binder leaves boardId null, so requests sent before a load carry no object id
        // unless they set one themselves.
        this.boardId = binder == null ? null : binder.getObjectId();
    }

    /**
     * Each request gets a new random UUID and the current boardId. Methods aimed at another board
     * or item call setObjectId after this, so newRequest must come first or their target would be
     * overwritten.
     */
    private Request newRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        return req;
    }

    /**
     * A PENDING status is an interim answer; subscribeBinder skips it and waits for the final one.
     */
    private static boolean isPending(Response response) {
        return response.getStatus() == Response.ResponseStatus.PENDING;
    }

    /**
     * The mapper builds the callback's value from the answer's data, and ApiCallbacks.adapt joins
     * the two for the SDK. Each request is logged at debug level before it goes out.
     */
    private <T> void send(Request req, ResultCallback<T> callback, ApiCallbacks.Value<T> mapper) {
        Log.d(TAG, "send: req={}", req);
        sdk.sendRequest(req, ApiCallbacks.adapt(callback, mapper));
    }

    /**
     * The mapper ignores the data and returns null, so onSuccess receives null for all of these
     * requests.
     */
    private void sendVoid(Request req, ResultCallback<Void> callback) {
        send(req, callback, data -> null);
    }

    /**
     * On the first sight of an id, a BoardUser of the current board is created and cached. Later
     * pushes of the same id reuse that object, so listeners get the same instance each time.
     */
    private BoardUser memberOf(String id) {
        BoardUser user = members.get(id);
        if (user == null) {
            user = new BoardUser(boardId, id);
            members.put(id, user);
        }
        return user;
    }

    /** The team entries (group-type users) among the members. */
    private static List<BoardUser> teamsOf(List<BoardUser> members) {
        List<BoardUser> teams = new ArrayList<>();
        for (BoardUser member : members) {
            if (member.isGroupType()) {
                teams.add(member);
            }
        }
        return teams;
    }

    /**
     * A null list gives an empty id list; otherwise the ids keep the order of the items.
     */
    private static List<String> idsOf(List<? extends BaseObject> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (BaseObject item : items) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    // ---- loading ----

    /**
     * Subscribes the board's members. The first answer makes the binder up to date; an error is
     * reported to the listeners and to callback.
     */
    private void subscribeBinder(String binderId, ResultCallback<BinderResult> callback) {
        // An empty or null id stops here with error 404 to callback alone: no listener hears of
        // it, and any current subscription is left in place.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "load: no binder id");
            if (callback != null) callback.onError(404, "no binder id");
            return;
        }
        // The earlier members subscription is dropped first, so only one is held at a time.
        if (membersSubscriptionId != null) {
            sdk.unsubscribe(membersSubscriptionId);
        }
        // The board fields switch to the new id before anything is sent, so subscribeTransactions
        // and the request below target the new board. A fresh Board replaces any Board given to
        // the constructor.
        boardId = binderId;
        board = new Board(binderId);
        syncing = true;
        // The transaction stream follows the board only when a content listener is already
        // registered; otherwise registerContentListener starts it later.
        if (contentListener != null) subscribeTransactions();
        membersSubscriptionId = UUID.randomUUID().toString();
        // Both pushes (onUpdate) and the answer (onResponse) arrive in this callback; the request
        // below carries the same id as its request id.
        sdk.registerSubscription(membersSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                // Failed pushes are dropped without a word; successful ones go to onMembersPushed.
                if (response.isSuccess()) {
                    onMembersPushed(response.getData());
                }
            }

            @Override
            public void onResponse(Response response, String requestId) {
                if (isPending(response)) {
                    return;
                }
                // Any non-pending answer, success or failure, ends the syncing state.
                syncing = false;
                if (!response.isSuccess()) {
                    Log.w(TAG, "load: errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                    // Each event listener hears both onFailed and onUpdateFailed with the same
                    // code and message; after them comes the state listener, then callback.
                    for (BinderEventListener l : listeners) {
                        l.onFailed(response.getErrorCode(), response.getErrorMessage());
                        l.onUpdateFailed(response.getErrorCode(), response.getErrorMessage());
                    }
                    if (stateListener != null) stateListener.onError();
                    if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                List<BoardUser> loaded = new ArrayList<>();
                // Each user id passes through memberOf. A missing users list gives an empty load,
                // which still counts as success and marks the binder up to date.
                List<ResponseData> users = response.getData().getList("users");
                if (users != null) {
                    for (ResponseData user : users) {
                        loaded.add(memberOf(user.getString("id")));
                    }
                }
                // The data listener receives only the group-type entries; the members listener
                // receives all of them.
                if (dataListener != null) dataListener.onMembersLoaded(teamsOf(loaded));
                if (membersListener != null) membersListener.onItemsLoaded(loaded);
                for (BinderEventListener l : listeners) {
                    l.onUpToDateChanged(true);
                    l.onUpToDate();
                    l.onRoutingUpdated(); // what BinderPresenterImpl takes as the binder being up to date (its timed message)
                }
                if (stateListener != null) stateListener.onReady();
                // userBinder is the one given to loadBinderDetails. After fetchBinderSummary or
                // loadBinderById it is whatever an earlier loadBinderDetails left, or null.
                if (callback != null) callback.onSuccess(new BinderResult(userBinder));
            }
        });
        // The request id is set to the subscription id, matching the registration above.
        Request req = newRequest("RETRIEVE_LIST");
        req.setRequestId(membersSubscriptionId);
        req.addParam("property", "users");
        req.setSubscribe(true);
        Log.d(TAG, "load: req={}", req);
        sdk.subscribe(req);
    }

    /**
     * Transactions pushed from then on go to the content listener (registerContentListener), as its callers take its
     * calls: onContentAdded for the updated, onContentUpdated for the created, onContentRemoved for the deleted.
     */
    private void subscribeTransactions() {
        // Each call restarts the stream: the old subscription is dropped and a new id is
        // registered.
        if (transactionsSubscriptionId != null) {
            sdk.unsubscribe(transactionsSubscriptionId);
        }
        transactionsSubscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(transactionsSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                // A failed push, a push with no transactions list, or any push while no content
                // listener is set is ignored.
                List<ResponseData> items = response.isSuccess() ? response.getData().getList("transactions") : null;
                if (items == null || contentListener == null) {
                    return;
                }
                List<Transaction> created = new ArrayList<>();
                List<Transaction> updated = new ArrayList<>();
                List<Transaction> removed = new ArrayList<>();
                // Any operation other than DELETE or UPDATE, a missing one included, counts as a
                // creation.
                for (ResponseData item : items) {
                    Transaction transaction = new Transaction(boardId, item.getString("id"));
                    String operation = item.getString("operation");
                    if ("DELETE".equals(operation)) {
                        removed.add(transaction);
                    } else if ("UPDATE".equals(operation)) {
                        updated.add(transaction);
                    } else {
                        created.add(transaction);
                    }
                }
                // Empty groups are not reported. Operations [null, UPDATE, DELETE] give one
                // created, one updated and one removed transaction, and each group goes out in its
                // own call.
                if (!created.isEmpty()) contentListener.onContentUpdated(created);
                if (!updated.isEmpty()) contentListener.onContentAdded(updated);
                if (!removed.isEmpty()) contentListener.onContentRemoved(removed);
            }

            @Override
            public void onResponse(Response response, String requestId) {
            }
        });
        Request req = newRequest("RETRIEVE_LIST");
        req.setRequestId(transactionsSubscriptionId);
        req.addParam("property", "transactions");
        req.setSubscribe(true);
        sdk.subscribe(req);
    }

    /**
     * DELETE takes the id out of the cache. UPDATE and every other operation go through memberOf,
     * which also adds an id not seen before.
     */
    private void onMembersPushed(ResponseData data) {
        List<ResponseData> users = data.getList("users");
        if (users == null) {
            return;
        }
        List<BoardUser> added = new ArrayList<>();
        List<BoardUser> updated = new ArrayList<>();
        List<BoardUser> removed = new ArrayList<>();
        for (ResponseData user : users) {
            String id = user.getString("id");
            String operation = user.getString("operation");
            if ("DELETE".equals(operation)) {
                // A delete of an id that is not in the cache is not reported to anyone.
                BoardUser gone = members.remove(id);
                if (gone != null) removed.add(gone);
            } else if ("UPDATE".equals(operation)) {
                updated.add(memberOf(id));
            } else {
                added.add(memberOf(id));
            }
        }
        // Event listeners hear all three groups. The data listener hears only updates and
        // removals, never additions. The members listener hears all three under its item names.
        // Empty groups are skipped everywhere.
        for (BinderEventListener l : listeners) {
            if (!added.isEmpty()) l.onMembersAdded(added);
            if (!updated.isEmpty()) l.onMembersUpdated(updated);
            if (!removed.isEmpty()) l.onMembersRemoved(removed);
        }
        if (dataListener != null) {
            if (!updated.isEmpty()) dataListener.onMembersUpdated(updated);
            if (!removed.isEmpty()) dataListener.onMembersRemovedData(removed);
        }
        if (membersListener != null) {
            if (!added.isEmpty()) membersListener.onItemsCreated(added);
            if (!updated.isEmpty()) membersListener.onItemsUpdated(updated);
            if (!removed.isEmpty()) membersListener.onItemsDeleted(removed);
        }
    }

    @Override
    public void loadBinderDetails(UserBinder binder, ResultCallback<BinderResult> callback) {
        // The binder is stored before loading so the success result can carry it; a null binder
        // ends in subscribeBinder's 404.
        userBinder = binder;
        subscribeBinder(binder == null ? null : binder.getBoardId(), callback);
    }

    /**
     * A message or sign file of this board by its sequence (BinderFragment.showTimedMessage, type "feed" or "signature"):
     * the feed or sign file, or null when the board holds none of that sequence (it was deleted). Other types load the binder.
     */
    @Override
    public void fetchEntityBySequence(String type, long sequence, ResultCallback<BaseObject> callback) {
        if (!"feed".equals(type) && !"signature".equals(type)) {
            // For other types, sequence is passed on as loadBinderById's flags, and callback gets
            // the reloaded board.
            loadBinderById(boardId, sequence, callback);
            return;
        }
        String list = "feed".equals(type) ? "comments" : "signatures";
        Request req = newRequest("RETRIEVE_LIST");
        req.setObjectId(boardId);
        req.addParam("property", list);
        send(req, callback, data -> {
            List<ResponseData> items = data.getList(list);
            // A missing list reads as empty, and the first item whose sequence equals the argument
            // wins. With sequence 42 and items at 40 and 42, the second item's id is used. No
            // match returns null.
            for (ResponseData item : items == null ? new ArrayList<ResponseData>() : items) {
                if (item.getLong("sequence") == sequence) {
                    BaseObject found = "feed".equals(type) ? new Feed() : new Binder2();
                    found.setObjectId(boardId);
                    found.setItemId(item.getString("id"));
                    return found;
                }
            }
            return null;
        });
    }

    @Override
    public void fetchBinderSummary(String binderId, ResultCallback<BinderResult> callback) {
        // The same load as loadBinderDetails, except that userBinder is left as it is.
        subscribeBinder(binderId, callback);
    }

    @Override
    public void loadBinderById(String binderId, long flags, ResultCallback<BaseObject> callback) {
        // Wraps the load so the caller gets the Board made by subscribeBinder instead of a
        // BinderResult; errors pass through unchanged, including the 404 for an empty id.
        subscribeBinder(binderId, new ResultCallback<BinderResult>() {
            @Override
            public void onSuccess(BinderResult result) {
                if (callback != null) callback.onSuccess(board);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void refresh(ResultCallback<Void> listener) {
        // A one-shot read of users, with no subscription. New ids are added to the cache, ids no
        // longer listed stay, and no listener is told; listener gets null on success.
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", "users");
        send(req, listener, data -> {
            List<ResponseData> users = data.getList("users");
            if (users != null) {
                for (ResponseData user : users) {
                    memberOf(user.getString("id"));
                }
            }
            return null;
        });
    }

    /** Fetches the signees of a sign file of this board again (RETRIEVE_LIST "signee"), then tells callback. */
    public void refreshFile(Binder2 file, ResultCallback<Void> callback) {
        Request req = newRequest("RETRIEVE_LIST");
        // Both the board and the object come from the file, not from this controller.
        req.setBoardId(file.getBoardId());
        req.setObjectId(file.getId());
        req.addParam("property", "signee");
        sendVoid(req, callback);
    }

    /** Refreshes the member list, no one waiting for the answer. */
    public void refresh() {
        refresh(null);
    }

    /** The board this controller works on. */
    public Board getBoard() {
        return board;
    }

    @Override
    public void syncAll(ResultCallback<Void> listener) {
        // Only the member list is read again; nothing else of the board is fetched.
        refresh(listener);
    }

    @Override
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void setOfflineMode(boolean offline) {
        this.offline = offline;
    }

    @Override
    public UserBinder getCurrentBinder() {
        return userBinder;
    }

    @Override
    public Board getProfile() {
        return board;
    }

    @Override
    public String getUserId() {
        return sdk.getUserObjectId();
    }

    @Override
    public void clearCache() {
        // Only the member cache is emptied. Subscriptions and listeners stay, and later pushes or
        // loads fill the cache again through memberOf.
        members.clear();
    }

    @Override
    public void release() {
        // Each live subscription is dropped and its id cleared, so a second call finds nothing to
        // unsubscribe.
        if (membersSubscriptionId != null) {
            sdk.unsubscribe(membersSubscriptionId);
            membersSubscriptionId = null;
        }
        if (rostersSubscriptionId != null) {
            sdk.unsubscribe(rostersSubscriptionId);
            rostersSubscriptionId = null;
        }
        if (transactionsSubscriptionId != null) {
            sdk.unsubscribe(transactionsSubscriptionId);
            transactionsSubscriptionId = null;
        }
        // Listeners hear onCleared only when a board was set, and before the list is emptied
        // below. The member cache, board and boardId are kept.
        if (boardId != null) {
            for (BinderEventListener l : listeners) {
                l.onCleared();
            }
        }
        listeners.clear();
        itemListeners.clear();
        stateListener = null;
        dataListener = null;
        contentListener = null;
        tagListener = null;
        shareCallback = null;
        membersListener = null;
    }

    // ---- listeners ----

    @Override
    public void addBinderListener(BinderEventListener listener) {
        // Null listeners, and listeners already present (compared with equals), are ignored, so
        // registering twice does not double the notifications.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void registerCallbacks(BinderEventListener eventListener, TagListener tagListener) {
        addBinderListener(eventListener);
        // tagListener is replaced even when eventListener was already in the list.
        this.tagListener = tagListener;
    }

    @Override
    public void registerStateListener(BinderStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void registerDataListener(MembersDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void registerContentListener(ContentListener listener) {
        contentListener = listener;
        // With a board already known, the transaction stream starts at once; before a load,
        // subscribeBinder starts it instead.
        if (boardId != null) subscribeTransactions();
    }

    @Override
    public void registerShareListener(ShareCallback callback) {
        shareCallback = callback;
    }

    @Override
    public void registerListener(Document3 item, CommentEvents listener) {
        // The item is remembered for getBinderItems and findBinderById before the token request
        // goes out; registering the same item again replaces its listener.
        itemListeners.put(item, listener);
        // fetchPublicViewUrls: a view token of the item's board; the item's view, picture and download
        // links carry it last ("&t=", where its callers cut them).
        Request req = newRequest("CREATE_BOARD_VIEW_TOKEN");
        // An item with its own object id gets its token on that board; otherwise the token is for
        // the controller's board. The link below uses whichever target is set.
        if (!TextUtils.isEmpty(item.getObjectId())) {
            req.setObjectId(item.getObjectId());
        }
        req.setItemId(item.getId());
        // The link is built before the answer arrives, from the server URL, the board id and the
        // item's sequence. The three results append the token plainly, after thumbnail=1, and
        // after download=1.
        String link = AppContext.getInstance().getServerUrl() + "/board/" + req.getObjectId() + "/" + item.getSequence();
        send(req, new ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                listener.onCommentAdded(link + "?t=" + token, link + "?thumbnail=1&t=" + token, link + "?download=1&t=" + token);
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed token request goes to onCommentError and to nothing else.
                listener.onCommentError(errorCode, message);
            }
        }, data -> data.getString("token"));
    }

    // ---- members ----

    @Override
    public void loadMembers(ObjectListener<BoardUser> listener) {
        // The listener is kept for later loads and pushes, and gets a copy of any cached members
        // at once. A null listener stops member item callbacks.
        membersListener = listener;
        if (listener != null && !members.isEmpty()) {
            listener.onItemsLoaded(new ArrayList<>(members.values()));
        }
    }

    @Override
    public void loadPagedMembers(ObjectListener<BoardUser> listener) {
        // Same as loadMembers; the list is not split into pages.
        loadMembers(listener);
    }

    @Override
    public void fetchMembers(ResultCallback<List<BoardUser>> callback) {
        // Refreshes first, then answers with a copy of the whole cache. That cache also holds ids
        // seen earlier and not removed by a push.
        refresh(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) callback.onSuccess(new ArrayList<>(members.values()));
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void getRecentBinders(ResultCallback<List<BoardUser>> callback) {
        // getRecentBinders, getAllBinders and getBinderList all answer with the refreshed member
        // list.
        fetchMembers(callback);
    }

    @Override
    public void getAllBinders(ListCallback<List<BoardUser>> listener) {
        fetchMembers(listener);
    }

    @Override
    public void getBinderList(ResultCallback<List<BoardUser>> callback) {
        fetchMembers(callback);
    }

    @Override
    public List<BoardUser> getCachedBinders() {
        // Returns a copy, so the caller may change it without touching the cache.
        return new ArrayList<>(members.values());
    }

    @Override
    public List<BoardUser> getLocalBinders() {
        return new ArrayList<>(members.values());
    }

    /**
     * The members whose "status" property is (status true) or is not (false) the joined status.
     */
    @Override
    public void getBinderListByStatus(boolean status, ResultCallback<List<BoardUser>> callback) {
        fetchMembers(new ResultCallback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> all) {
                List<BoardUser> list = new ArrayList<>();
                for (BoardUser user : all) {
                    // With status true, only members whose status property is 300 are kept; with
                    // false, every other member is kept.
                    if ((user.getInt("status") == 300) == status) list.add(user);
                }
                if (callback != null) callback.onSuccess(list);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void getMembersByStatus(boolean status, ResultCallback<List<BoardUser>> callback) {
        getBinderListByStatus(status, callback);
    }

    @Override
    public void getUnreadBinders(ResultCallback<List<BoardUser>> callback) {
        // Uses the false branch of that same status filter.
        getBinderListByStatus(false, callback);
    }

    @Override
    public void fetchBinderMemberList(Feed item, ResultCallback<List<BinderMember>> callback) {
        fetchMembers(new ResultCallback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> all) {
                // Each member of the refreshed list is wrapped in a BinderMember with only user
                // set.
                List<BinderMember> list = new ArrayList<>();
                for (BoardUser user : all) {
                    BinderMember member = new BinderMember();
                    member.user = user;
                    list.add(member);
                }
                if (callback != null) callback.onSuccess(list);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void checkMembersExist(UserBinder binder, List<String> userIds, boolean isGuest,
                                  ResultCallback<Map<String, Integer>> listener) {
        // Each member's answer to the meet invitation (its callers log it as the members' RSVP status: 0 none yet,
        // 10 accepted, 20 declined); ids that are no member of the board are left out.
        Map<String, Integer> result = new HashMap<>();
        // Answered from the cache at once, with no request. Ids are compared with each member's
        // user id, not with the cache key. A null id never matches, a repeated id gives one entry,
        // and when two members share a user id the later one in cache order wins.
        for (String userId : userIds) {
            for (BoardUser user : members.values()) {
                if (userId != null && userId.equals(user.getUserId())) {
                    result.put(userId, user.getInt("rsvp_status"));
                }
            }
        }
        if (listener != null) listener.onSuccess(result);
    }

    @Override
    public void fetchUserStatus(BoardUser user, boolean fetchLatest, ResultCallback<GroupMember> listener) {
        Request req = newRequest("QUERY_BOARD_USER");
        req.addParam("user_id", user.getUserId());
        // The answer's item_id becomes a GroupMember of this board.
        send(req, listener, data -> new GroupMember(boardId, data.getString("item_id")));
    }

    private void invite(List<String> userIds, List<String> emails, int accessType, String message, boolean emailOff,
                        ResultCallback<Void> callback) {
        // The board id doubles as the session key, and the request asks for the session only when
        // the SDK reports it valid. Empty lists of ids and emails are left out, while access_type
        // and email_off are always sent.
        Request req = newRequest("BOARD_INVITE");
        req.setSessionKey(boardId);
        if (sdk.isSessionValid(boardId)) {
            req.setSessionRequired(true);
        }
        if (userIds != null && !userIds.isEmpty()) req.addParam("user_ids", userIds);
        if (emails != null && !emails.isEmpty()) req.addParam("emails", emails);
        req.addParam("access_type", accessType);
        if (!TextUtils.isEmpty(message)) req.addParam("message", message);
        req.addParam("email_off", emailOff);
        sendVoid(req, callback);
    }

    /**
     * Makes a sign file (a signature of this board) from the document, with that name, its
     * pages copied (with their annotations when withAnnotation): PagerPresenter.startSignFlow's
     * createSignatureFile. The listener gets the new sign file.
     */
    @Override
    public void createSignatureFile(Document2 document, boolean withAnnotation, String name, ResultCallback<Binder2> listener) {
        Request req = newRequest("CREATE_BOARD_SIGNATURE");
        req.addParam("file_id", document.getId());
        req.addParam("name", name);
        req.addParam("with_annotation", withAnnotation);
        // The new file takes the answer's signature_id as its item id, on this board.
        send(req, listener, data -> {
            Binder2 file = new Binder2();
            file.setObjectId(boardId);
            file.setItemId(data.getString("signature_id"));
            return file;
        });
    }

    @Override
    public void updateMembers(List<String> userIds, boolean isNewBinder, boolean sendInvites, boolean disableChat,
                              ResultCallback<Void> listener) {
        // Invites with access type 200 and no message. email_off is the opposite of sendInvites,
        // so sendInvites true sends email_off false.
        invite(userIds, null, 200, null, !sendInvites, listener);
    }

    @Override
    public void updateMemberRole(InviteRequest request, int role, String memberId, boolean state, ResultCallback<Void> listener) {
        // role is sent as the access type, and email_off is the opposite of state.
        invite(request.getUserIds(), request.getEmails(), role, null, !state, listener);
    }

    @Override
    public void addBinderMember(String binderId, String title, String reason, ResultCallback<Void> callback) {
        // Invites the signed-in user to binderId rather than to this board, with reason as the
        // message; unlike invite, it sets no session key and no access type.
        Request req = newRequest("BOARD_INVITE");
        req.setObjectId(binderId);
        req.addParam("user_ids", Collections.singletonList(sdk.getUserObjectId()));
        req.addParam("message", reason);
        sendVoid(req, callback);
    }

    /** Removes the members (board user items) one request each; callback hears of the last one. */
    private void removeUsers(List<String> itemIds, ResultCallback<Void> callback) {
        // An empty list answers success at once and sends nothing. Otherwise one DELETE_BOARD_USER
        // goes out per id, and only the last request carries callback. For ids [a, b, c], callback
        // hears c's answer alone, whatever a and b return.
        if (itemIds.isEmpty() && callback != null) {
            callback.onSuccess(null); // nobody to remove: done at once
        }
        for (int i = 0; i < itemIds.size(); i++) {
            Request req = newRequest("DELETE_BOARD_USER");
            req.setItemId(itemIds.get(i));
            sendVoid(req, i == itemIds.size() - 1 ? callback : null);
        }
    }

    @Override
    public void deleteSignatureFile(Document2 signFile, ResultCallback<Void> listener) {
        // its callers pass a sign file (ESignPresenter.deleteSignatureFile, PagerPresenter.deleteFile): the sign file is deleted
        Request req = newRequest("DELETE_BOARD_SIGNATURE");
        // The board id and the item id come from the sign file rather than from this controller.
        req.setBoardId(signFile.getBoardId());
        req.setItemId(signFile.getId());
        sendVoid(req, listener);
    }

    @Override
    public void deleteMember(String memberId, ResultCallback<Void> callback) {
        removeUsers(Collections.singletonList(memberId), callback);
    }

    @Override
    public void deleteMembers(List<String> memberIds, List<String> sources, ResultCallback<Void> callback) {
        removeUsers(memberIds, callback);
    }

    /**
     * One board-user item and one key per request; the value is sent as given, whether Boolean,
     * Integer or String.
     */
    private void updateUser(String itemId, String key, Object value, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_BOARD_USER");
        req.setItemId(itemId);
        req.addParam(key, value);
        sendVoid(req, callback);
    }

    /**
     * A sign file's name, order number and sign-in-order flag (its callers pass a sign file: SelectSigners' BinderPresenter
     * confirmAction / showLoading, PagerPresenter's self-sign).
     */
    @Override
    public void updateSignatureFile(Document2 signFile, String name, String orderNumber, boolean signByOrder, ResultCallback<Void> listener) {
        Request req = newRequest("UPDATE_BOARD_SIGNATURE");
        req.setBoardId(signFile.getBoardId());
        req.setObjectId(signFile.getId());
        // name and order number go only when not empty, while sign_by_order is always sent; all
        // three are data items, not params.
        if (!TextUtils.isEmpty(name)) req.addDataItem("name", name);
        if (!TextUtils.isEmpty(orderNumber)) req.addDataItem("order_number", orderNumber);
        req.addDataItem("sign_by_order", signByOrder);
        sendVoid(req, listener);
    }

    /**
     * The signer declines a sign file (ESignPresenter.declineSign2, PagerPresenter's declineSign): the sign file's status 40
     * (declined, as its FEED_SIGNATURE_STATUS_UPDATE feed reads it) with the signer's reason, the signee's msg.
     */
    @Override
    public void updateMemberInfo(Document2 signFile, String reason, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_BOARD_SIGNATURE");
        req.setBoardId(signFile.getBoardId());
        req.setObjectId(signFile.getId());
        req.addDataItem("status", 40);
        req.addDataItem("msg", reason);
        sendVoid(req, callback);
    }

    @Override
    public void updateMemberSettings(int settingType, String memberId, String value, boolean notify, ResultCallback<Void> callback) {
        // The key joins the setting type onto setting_, so type 3 gives setting_3.
        updateUser(memberId, "setting_" + settingType, value, callback);
    }

    @Override
    public void updateBinderStatus(BoardUser member, int level, boolean flag, ResultCallback<Void> listener) {
        // Only level is written, as the notification_level key of the member's item.
        updateUser(member.getId(), "notification_level", level, listener);
    }

    /** The board's members as the client holds them now. */
    public List<BoardUser> retrieveMembers() {
        return new ArrayList<>(members.values());
    }

    /** The board's teams as loaded; callback, when given, hears them at once. */
    public List<BoardUser> retrieveTeams(ResultCallback<List<BoardUser>> callback) {
        // Teams come from the Board object, not from the member cache; with no board the answer is
        // an empty list. callback runs before the method returns.
        List<BoardUser> teams = board == null ? new ArrayList<>() : board.getTeams();
        if (callback != null) callback.onSuccess(teams);
        return teams;
    }

    /** Removes the member and keeps them from joining again. */
    public void blockMember(BoardUser member, ResultCallback<Void> callback) {
        // Sent as the is_blocked key on the member's item, through the same path as the other
        // member updates.
        updateUser(member.getId(), "is_blocked", Boolean.TRUE, callback);
    }

    /**
     * Hands what a user or team (a role placeholder "${role}" too) holds in the board to another
     * user or team; of each pair one is given and the other is null.
     */
    public void reassignMember(String fromUserId, String toUserId, String fromTeamId, String toTeamId,
                               ResultCallback<Void> callback) {
        Request req = newRequest("REPLACE_BOARD_USER");
        // Only non-null ids are sent, so handing a user's share to a team sends just from_user_id
        // and to_team_id.
        if (fromUserId != null) req.addParam("from_user_id", fromUserId);
        if (toUserId != null) req.addParam("to_user_id", toUserId);
        if (fromTeamId != null) req.addParam("from_team_id", fromTeamId);
        if (toTeamId != null) req.addParam("to_team_id", toTeamId);
        sendVoid(req, callback);
    }

    /** The listener told of the board's workflow (queryWorkflow) and state. */
    public void setWorkflowListener(BinderStateListener listener) {
        registerStateListener(listener);
    }

    /** Reads the board's workflows; when it has one, the state listener hears onWorkflowCreated. */
    public void queryWorkflow() {
        // Only whether the list is empty matters: one or more workflow ids fire onWorkflowCreated
        // once. An empty list fires nothing, and an error is only logged.
        retrieveIds("workflows", new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                if (!ids.isEmpty() && stateListener != null) stateListener.onWorkflowCreated();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "queryWorkflow: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    // ---- view tokens (share links) ----

    /** The board's view tokens as the client holds them now. */
    public List<ShareToken> retrieveViewTokens() {
        // The callback fills the same list that is returned, so the list holds whatever the answer
        // has added by the time the caller reads it.
        List<ShareToken> result = new ArrayList<>();
        retrieveItems("view_tokens", new ResultCallback<List<ShareToken>>() {
            @Override
            public void onSuccess(List<ShareToken> items) {
                result.addAll(items);
            }
        }, id -> new ShareToken(boardId, id));
        return result;
    }

    /** Creates a view token of the board; memberOnly: only its members may open the link. */
    public void createViewToken(boolean isShareToken, boolean memberOnly, ResultCallback<ShareToken> callback) {
        // Both flags are always sent; the token object is built from the answer's id, on this
        // board.
        Request req = newRequest("CREATE_BOARD_VIEW_TOKEN");
        req.addParam("is_share_token", isShareToken);
        req.addParam("member_only", memberOnly);
        send(req, callback, data -> new ShareToken(boardId, data.getString("id")));
    }

    /** Makes the view tokens (by id) member-only or not; callback hears of the last one. */
    public void updateViewTokens(List<String> tokenIds, boolean memberOnly, ResultCallback<Void> callback) {
        // Same pattern as removeUsers: an empty list succeeds at once; otherwise callback rides
        // only on the last request, so for tokens [t1, t2] it hears t2's answer alone.
        if (tokenIds.isEmpty() && callback != null) {
            callback.onSuccess(null); // no tokens to update: done at once
        }
        for (int i = 0; i < tokenIds.size(); i++) {
            Request req = newRequest("UPDATE_BOARD_VIEW_TOKEN");
            req.setItemId(tokenIds.get(i));
            req.addParam("member_only", memberOnly);
            sendVoid(req, i == tokenIds.size() - 1 ? callback : null);
        }
    }

    /** Sets the board's share link; callback hears the share link id. */
    public void updateShareLink(String link, ResultCallback<String> callback) {
        Request req = newRequest("UPDATE_BOARD");
        req.addParam("share_link", link);
        // callback gets the answer's share_link_id, not the link itself.
        send(req, callback, data -> data.getString("share_link_id"));
    }

    // ---- the binder itself ----

    private void updateBoard(Map<String, ?> values, ResultCallback<Void> callback) {
        // Every entry becomes one param of a single UPDATE_BOARD, so several values change in one
        // request; an empty map still sends the request.
        Request req = newRequest("UPDATE_BOARD");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            req.addParam(entry.getKey(), entry.getValue());
        }
        sendVoid(req, callback);
    }

    @Override
    public void updateBinderParam(Map<String, String> values, ResultCallback<Void> listener) {
        // updateBinderParam and updateBinderSettingsMap send the same UPDATE_BOARD; only the key
        // names decide what changes.
        updateBoard(values, listener);
    }

    @Override
    public void updateBinderSettingsMap(Map<String, String> settings, ResultCallback<Void> listener) {
        updateBoard(settings, listener);
    }

    /**
     * With a sign file: the signer submits it (PagerPresenter's submitSignatureFile, onSignConfirm / onSelfSignSubmit),
     * SUBMIT_SIGNATURE of the sign file in its board. Without one
     * (renameBinder(title, callback)): the board is renamed.
     */
    @Override
    public void submitSignatureFileOrRename(Document2 signFile, String title, ResultCallback<Void> callback) {
        if (signFile != null) {
            Request req = newRequest("SUBMIT_SIGNATURE");
            req.setBoardId(signFile.getBoardId());
            req.setObjectId(signFile.getId());
            sendVoid(req, callback);
            return;
        }
        // The rename sends title as the board's name exactly as given, without the empty-string
        // default that createBinder applies.
        updateBoard(Collections.singletonMap("name", title), callback);
    }

    @Override
    public void updateCommentText(Feed item, ResultCallback<Void> listener) {
        Request req = newRequest("UPDATE_COMMENT");
        req.setItemId(item.getId());
        // The text sent is the item's text property as it stands at the call.
        req.addParam("text", item.getString("text"));
        sendVoid(req, listener);
    }

    /** Saves the edited values of the board's properties (UPDATE_BOARD with an UPDATE array). */
    public void updateProperties(List<BoardProperty> properties, ResultCallback<Void> callback) {
        // Each property becomes an id/value map, and the maps form one list in input order; two
        // properties give two maps in one UPDATE.
        List<Map<String, Object>> updates = new ArrayList<>();
        for (BoardProperty property : properties) {
            Map<String, Object> update = new HashMap<>();
            update.put("id", property.getId());
            update.put("value", property.getValue());
            updates.add(update);
        }
        Request req = newRequest("UPDATE_BOARD");
        req.addParam("UPDATE", updates);
        sendVoid(req, callback);
    }

    /**
     * Its caller (InvitationPresenterImpl.resendInvitation, the member-info screen's Resend invite) passes a
     * member's user id and how the invitation goes ("email" or "sms"): the member is invited to the board again,
     * which sends them the invitation anew.
     */
    @Override
    public void updateBinderOwner(String userId, String inviteType, ResultCallback<Void> listener) {
        // email_off is false only for exactly "email"; "sms", null or any other value sends
        // email_off true. The access type is 200 and there is no message.
        invite(Collections.singletonList(userId), null, 200, null, !"email".equals(inviteType), listener);
    }

    /**
     * Its callers (JoinMeetingViewModel.createWaitingRoomUserWithSessionCode, QueryMeetingCallback on 60040) pass a
     * meeting's session code, the guest's name and email: the guest waits in that meeting's waiting room.
     */
    @Override
    public void createWaitingUser(String meetKey, String name, String email, ResultCallback<Void> listener) {
        // meetKey, name and email are sent as given; the request still carries this controller's
        // board as its object id.
        Request req = newRequest("CREATE_WAITING_USER");
        req.addParam("meet_key", meetKey);
        req.addParam("name", name);
        req.addParam("email", email);
        sendVoid(req, listener);
    }

    /**
     * Invites request's users, emails and teams with accessType (inviteMembers).
     */
    @Override
    public void updateBinderMetadata(InviteRequest request, int accessType, String message, boolean emailOff,
                                     boolean inviteDirectly, boolean supressFeed, ResultCallback<Void> callback) {
        // Shares inviteRequest with updateContentMetadata; only this method adds
        // supress_invite_feed.
        Request req = inviteRequest(request, accessType, message, emailOff);
        req.addParam("invite_directly", inviteDirectly);
        req.addParam("supress_invite_feed", supressFeed);
        sendVoid(req, callback);
    }

    /**
     * Invites request's users, emails and teams with accessType (inviteMembers, updateContent).
     */
    @Override
    public void updateContentMetadata(InviteRequest request, int accessType, String message, boolean emailOff,
                                      boolean inviteDirectly, ResultCallback<Void> listener) {
        Request req = inviteRequest(request, accessType, message, emailOff);
        req.addParam("invite_directly", inviteDirectly);
        sendVoid(req, listener);
    }

    /**
     * Invites the users (by id) as members (access type 200); the flags are inviteMembers'
     * emailOff, inviteDirectly and supressFeed.
     */
    public void inviteUsers(List<String> userIds, boolean emailOff, boolean inviteDirectly, boolean supressFeed,
                            ResultCallback<Void> callback) {
        InviteRequest request = new InviteRequest();
        request.setUserIds(userIds);
        // Wraps the ids in a fresh InviteRequest with nothing else set, and hands it to
        // inviteMembers with access type 200 and no message.
        inviteMembers(request, 200, null, emailOff, inviteDirectly, supressFeed, callback);
    }

    /** Invites the teams (by id) as members, like inviteUsers. */
    public void inviteTeams(List<String> teamIds, boolean emailOff, boolean inviteDirectly, boolean supressFeed,
                            ResultCallback<Void> callback) {
        InviteRequest request = new InviteRequest();
        request.setTeamIds(teamIds);
        // Like inviteUsers, but the ids go in as team ids.
        inviteMembers(request, 200, null, emailOff, inviteDirectly, supressFeed, callback);
    }

    /**
     * Like invite, but also sends unique_ids and team_ids; each list goes only when not empty. A
     * null request leaves only the session fields, access_type and email_off.
     */
    private Request inviteRequest(InviteRequest request, int accessType, String message, boolean emailOff) {
        Request req = newRequest("BOARD_INVITE");
        req.setSessionKey(boardId);
        if (sdk.isSessionValid(boardId)) {
            req.setSessionRequired(true);
        }
        if (request != null) {
            if (!request.getUserIds().isEmpty()) req.addParam("user_ids", request.getUserIds());
            if (!request.getEmails().isEmpty()) req.addParam("emails", request.getEmails());
            if (!request.getUniqueIds().isEmpty()) req.addParam("unique_ids", request.getUniqueIds());
            if (!request.getTeamIds().isEmpty()) req.addParam("team_ids", request.getTeamIds());
        }
        req.addParam("access_type", accessType);
        if (!TextUtils.isEmpty(message)) req.addParam("message", message);
        req.addParam("email_off", emailOff);
        return req;
    }

    @Override
    public void createBinder(List<String> members, List<String> contacts, List<String> roles, List<String> labels,
                             List<Map<String, Object>> bots, int binderType, String binderName, boolean isPublic,
                             boolean allowGuest, boolean enableNotifications, ResultCallback<Void> listener) {
        // Built without newRequest, so no object id is set. A null name is sent as an empty
        // string, is_restricted goes only for a board that is not public, and members and contacts
        // go as user_ids and emails when not empty.
        Request req = new Request("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", binderName == null ? "" : binderName);
        req.addParam("type", binderType);
        if (!isPublic) req.addParam("is_restricted", Boolean.TRUE);
        if (members != null && !members.isEmpty()) req.addParam("user_ids", members);
        if (contacts != null && !contacts.isEmpty()) req.addParam("emails", contacts);
        sendVoid(req, listener);
    }

    @Override
    public void createBinderWithInfo(String title, String description, String accessToken, String binderId,
                                     ResultCallback<Void> listener) {
        // The same CREATE_BOARD with no object id; only the name (empty when null) and the
        // description are sent.
        Request req = new Request("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", title == null ? "" : title);
        req.addParam("description", description);
        sendVoid(req, listener);
    }

    @Override
    public void deleteBinder(String binderId, ResultCallback<Void> callback) {
        // binderId replaces the default object id; delete passes this controller's boardId.
        Request req = newRequest("DELETE_BOARD");
        req.setObjectId(binderId);
        sendVoid(req, callback);
    }

    /** Deletes this controller's board. */
    public void delete(ResultCallback<Void> callback) {
        deleteBinder(boardId, callback);
    }

    /** Deletes a sign file of the board (DELETE_FILE with its id). */
    public void delete(Binder2 signFile, ResultCallback<Void> callback) {
        // Sets the target through setBinderId, from the sign file's board, and sends a one-id
        // files list. removeContent sends an item id and deleteItems sends file_ids instead.
        Request req = newRequest("DELETE_FILE");
        req.setBinderId(signFile.getBoardId());
        req.addParam("files", Collections.singletonList(signFile.getId()));
        sendVoid(req, callback);
    }

    /**
     * Finalizes a prepared sign file: it leaves preparation and goes out for signing (status 20,
     * in progress, as SignatureInteractorImpl.updateSignatureFile sends it; 30 is completed, makeAsCompleted2).
     */
    public void finalizeSignatureFile(Binder2 signFile, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_BOARD_SIGNATURE");
        req.setBoardId(signFile.getBoardId());
        req.setObjectId(signFile.getId());
        req.addDataItem("status", 20);
        sendVoid(req, callback);
    }

    /**
     * Saves the signing order of a sign file: each signee's order number becomes its place in
     * signees (1, 2, ...), in one BATCH_UPDATE_SIGNATURE_SIGNEES.
     */
    public void saveItems(List<Submission> signees, Binder2 signFile, ResultCallback<Void> callback) {
        Request req = newRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        req.setBoardId(signFile.getBoardId());
        req.setObjectId(signFile.getId());
        List<Map<String, Object>> update = new ArrayList<>();
        // Order numbers are strings counting from 1 in list order, so signees [x, y, z] get "1",
        // "2" and "3". The LinkedHashMap keeps signee_id before order_number, and an empty list
        // still sends an empty UPDATE.
        for (int i = 0; i < signees.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("signee_id", signees.get(i).getId());
            item.put("order_number", String.valueOf(i + 1));
            update.add(item);
        }
        req.addDataItem("UPDATE", update);
        sendVoid(req, callback);
    }

    @Override
    public void removeBinder(BoardUser member, ResultCallback<Void> listener) {
        // The member's item id goes through removeUsers as a single request.
        removeUsers(Collections.singletonList(member.getId()), listener);
    }

    @Override
    public void leaveBinder(BoardUser binder, ResultCallback<Void> listener) {
        // Same request as removeBinder.
        removeUsers(Collections.singletonList(binder.getId()), listener);
    }

    @Override
    public void leaveBinder(ResultCallback<Void> listener) {
        // The self member comes from board, which must have been set by the constructor or by a
        // load.
        leaveBinder(board.getSelfMember(), listener);
    }

    /** Its caller (JoinMeetingViewModel.leaveWaitingRoom) passes a meet's board: the guest leaves its waiting room. */
    @Override
    public void leaveWaitingRoom(String binderId, ResultCallback<Void> callback) {
        Request req = newRequest("LEAVE_WAITING_ROOM");
        req.setObjectId(binderId);
        sendVoid(req, callback);
    }

    /** Stamps the time the user last dismissed this binder (same request as dismissing a meet). */
    public void setDismissedTime(long time, ResultCallback<Void> callback) {
        // Targets the signed-in user's object rather than the board; the board id and the time go
        // as data items.
        Request req = newRequest("DISMISS_MEET");
        req.setObjectId(sdk.getUserObjectId());
        req.addDataItem("board_id", boardId);
        req.addDataItem("dismissed_time", time);
        sendVoid(req, callback);
    }

    @Override
    public void clearHistory(ResultCallback<Void> callback) {
        // One request on the board, with no params.
        sendVoid(newRequest("DELETE_COMMENTS"), callback);
    }

    @Override
    public void fetchBinderToken(ResultCallback<String> callback) {
        // fetchBinderToken asks on this board and fetchBinderKey on the board it is given; both
        // answer with the token string.
        send(newRequest("CREATE_BOARD_VIEW_TOKEN"), callback, data -> data.getString("token"));
    }

    @Override
    public void fetchBinderKey(String binderId, ResultCallback<String> callback) {
        Request req = newRequest("CREATE_BOARD_VIEW_TOKEN");
        req.setObjectId(binderId);
        send(req, callback, data -> data.getString("token"));
    }

    @Override
    public void shareItem(String sourceId, String key, ResultCallback<Void> callback) {
        Request req = newRequest("CREATE_BOARD_VIEW_TOKEN");
        // sourceId names the item and key goes as a param; callback gets null.
        req.setItemId(sourceId);
        req.addParam("key", key);
        sendVoid(req, callback);
    }

    @Override
    public void sendShareRequest(List<SessionRoster> items, ShareDestination dest, ResultCallback<Void> listener) {
        Request req = newRequest("CREATE_BOARD_VIEW_TOKEN");
        // user_ids are the rosters' ids, and a null list gives an empty one.
        req.addParam("user_ids", idsOf(items));
        sendVoid(req, listener);
    }

    @Override
    public void fetchMisc(ResultCallback<Map<String, Object>> listener) {
        Request req = newRequest("RETRIEVE_PROPERTY");
        req.addParam("properties", Collections.singletonList("settings"));
        // Only the settings property is asked for. The map holds a settings entry only when the
        // answer has a properties object; otherwise it is empty.
        send(req, listener, data -> {
            Map<String, Object> map = new HashMap<>();
            ResponseData properties = data.getObject("properties");
            if (properties != null) {
                map.put("settings", properties.get("settings"));
            }
            return map;
        });
    }

    /**
     * Starts a flow on the board from templateId (the board's default flow when empty).
     */
    public void execute(String templateId, String name, ResultCallback<Workflow> callback) {
        Request req = newRequest("CREATE_WORKFLOW");
        // An empty template id or name is left out; the answer's id becomes a Workflow of this
        // board.
        if (!TextUtils.isEmpty(templateId)) req.addParam("template_id", templateId);
        if (!TextUtils.isEmpty(name)) req.addParam("name", name);
        send(req, callback, data -> new Workflow(boardId, data.getString("id")));
    }

    // ---- lists of the board ----

    private void retrieveIds(String property, ResultCallback<List<String>> callback) {
        // A one-shot read of any list property; a missing list gives an empty id list, and ids
        // keep the answer's order.
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", property);
        send(req, callback, data -> {
            List<String> ids = new ArrayList<>();
            List<ResponseData> items = data.getList(property);
            if (items != null) {
                for (ResponseData item : items) {
                    ids.add(item.getString("id"));
                }
            }
            return ids;
        });
    }

    /**
     * Builds the model object for one item id; retrieveItems applies it to each id.
     */
    private interface ItemMaker<T> {
        T make(String itemId);
    }

    private <T> void retrieveItems(String property, ResultCallback<List<T>> callback, ItemMaker<T> maker) {
        // Errors pass through unchanged; on success the ids are mapped in order, and callback gets
        // the new list.
        retrieveIds(property, new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                List<T> items = new ArrayList<>();
                for (String id : ids) {
                    items.add(maker.make(id));
                }
                if (callback != null) callback.onSuccess(items);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The board's transactions (the same list as fetchTemplates). */
    public void fetchTransactions(ResultCallback<List<Transaction>> callback) {
        fetchTemplates(callback);
    }

    /** The board's transactions as the client holds them now; empty when the list can't be read. */
    public List<Transaction> retrieveTransactions() {
        List<Transaction> result = new ArrayList<>();
        fetchTemplates(new ResultCallback<List<Transaction>>() {
            @Override
            public void onSuccess(List<Transaction> items) {
                result.addAll(items);
            }
        });
        return result;
    }

    /** The board's to-dos as the client holds them now. */
    public List<TodoItem> retrieveTodos() {
        List<TodoItem> result = new ArrayList<>();
        retrieveItems("todos", new ResultCallback<List<TodoItem>>() {
            @Override
            public void onSuccess(List<TodoItem> items) {
                result.addAll(items);
            }
        }, id -> new TodoItem(boardId, id));
        return result;
    }

    /** The board's signature files as the client holds them now. */
    public List<Binder2> retrieveSignatureFiles() {
        List<Binder2> result = new ArrayList<>();
        retrieveItems("signatures", new ResultCallback<List<Binder2>>() {
            @Override
            public void onSuccess(List<Binder2> items) {
                result.addAll(items);
            }
        }, id -> {
            Binder2 file = new Binder2();
            file.setObjectId(boardId);
            file.setItemId(id);
            return file;
        });
        return result;
    }

    @Override
    public void fetchTemplates(ResultCallback<List<Transaction>> listener) {
        // Each transaction is built with the no-argument constructor and then given the board and
        // item ids, unlike the pushed transactions, which use the two-argument constructor.
        retrieveItems("transactions", listener, id -> {
            Transaction transaction = new Transaction();
            transaction.setObjectId(boardId);
            transaction.setItemId(id);
            return transaction;
        });
    }

    @Override
    public void fetchTags(ResultCallback<List<KeyValueItem>> callback) {
        retrieveItems("tags", callback, id -> {
            KeyValueItem tag = new KeyValueItem();
            tag.setObjectId(boardId);
            tag.setItemId(id);
            return tag;
        });
    }

    @Override
    public void fetchLabels(ResultCallback<List<Bot>> callback) {
        // The bots list, each id becoming a Bot of this board.
        retrieveItems("bots", callback, id -> {
            Bot bot = new Bot();
            bot.setObjectId(boardId);
            bot.setItemId(id);
            return bot;
        });
    }

    @Override
    public void fetchSharedItems(ResultCallback<List<SessionRoster>> callback) {
        // the meet's waiting-room users: its rosters with a waiting status (WaitingRoomViewModel.subscribeRoomUsers)
        retrieveItems("rosters", new ResultCallback<List<SessionRoster>>() {
            @Override
            public void onSuccess(List<SessionRoster> rosters) {
                // Only rosters with a waiting status reach callback; rosters without one are
                // dropped.
                List<SessionRoster> waiting = new ArrayList<>();
                for (SessionRoster roster : rosters) {
                    if (roster.getWaitingUserStatus() != null) {
                        waiting.add(roster);
                    }
                }
                if (callback != null) callback.onSuccess(waiting);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        }, id -> new SessionRoster(sdk, boardId, id));
        // Started on every call, so each fetch restarts the push stream that feeds the share
        // listener.
        subscribeWaitingRosters();
    }

    /** Rosters pushed from then on go to the share listener (registerShareListener): created, updated, removed. */
    private void subscribeWaitingRosters() {
        // Restarts the stream like subscribeTransactions: the old subscription is dropped and a
        // new id is registered.
        if (rostersSubscriptionId != null) {
            sdk.unsubscribe(rostersSubscriptionId);
        }
        rostersSubscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(rostersSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                List<ResponseData> items = response.isSuccess() ? response.getData().getList("rosters") : null;
                if (items == null || shareCallback == null) {
                    return;
                }
                List<SessionRoster> created = new ArrayList<>();
                List<SessionRoster> updated = new ArrayList<>();
                List<SessionRoster> removed = new ArrayList<>();
                // DELETE and UPDATE are reported for any roster, but other operations count as
                // created only when the roster has a waiting status, the same filter
                // fetchSharedItems uses. Pushes are dropped while no share listener is set.
                for (ResponseData item : items) {
                    SessionRoster roster = new SessionRoster(sdk, boardId, item.getString("id"));
                    String operation = item.getString("operation");
                    if ("DELETE".equals(operation)) {
                        removed.add(roster);
                    } else if ("UPDATE".equals(operation)) {
                        updated.add(roster);
                    } else if (roster.getWaitingUserStatus() != null) {
                        created.add(roster);
                    }
                }
                if (!created.isEmpty()) shareCallback.onShareCreated(created);
                if (!updated.isEmpty()) shareCallback.onShareUpdated(updated);
                if (!removed.isEmpty()) shareCallback.onShareRemoved(removed);
            }

            @Override
            public void onResponse(Response response, String requestId) {
            }
        });
        Request req = newRequest("RETRIEVE_LIST");
        req.setRequestId(rostersSubscriptionId);
        req.addParam("property", "rosters");
        req.setSubscribe(true);
        sdk.subscribe(req);
    }

    @Override
    public void shareItems(List<SessionRoster> rosters, app.callbacks.WaitingStatus status, ResultCallback<Void> callback) {
        // the host lets these waiting rosters in (approved) or keeps them out (WaitingRoomViewModel)
        List<String> ids = new ArrayList<>();
        // All the roster ids go in one UPDATE_WAITING_USERS with the status code; an empty list
        // still sends the request.
        for (SessionRoster roster : rosters) {
            ids.add(roster.getId());
        }
        Request req = newRequest("UPDATE_WAITING_USERS");
        req.addParam("roster_ids", ids);
        req.addParam("waiting_user_status", status.getCode());
        sendVoid(req, callback);
    }

    @Override
    public void fetchShareItems(String binderId, ResultCallback<List<SessionRoster>> callback) {
        // Reads the rosters of binderId, not of this board, builds them on that board, and does
        // not filter by waiting status.
        Request req = newRequest("RETRIEVE_LIST");
        req.setObjectId(binderId);
        req.addParam("property", "rosters");
        send(req, callback, data -> {
            List<SessionRoster> rosters = new ArrayList<>();
            List<ResponseData> items = data.getList("rosters");
            if (items != null) {
                for (ResponseData item : items) {
                    rosters.add(new SessionRoster(sdk, binderId, item.getString("id")));
                }
            }
            return rosters;
        });
    }

    @Override
    public void fetchContent(String binderId, String nextCursor, ResultCallback<Workflow> callback) {
        // Only the first workflow of binderId is returned; an empty or missing list gives null.
        Request req = newRequest("RETRIEVE_LIST");
        req.setObjectId(binderId);
        req.addParam("property", "workflows");
        send(req, callback, data -> {
            List<ResponseData> items = data.getList("workflows");
            return items == null || items.isEmpty() ? null : new Workflow(binderId, items.get(0).getString("id"));
        });
    }

    @Override
    public List<Document3> getBinderItems() {
        // The items registered through registerListener, in no fixed order, since the map is a
        // HashMap.
        return new ArrayList<>(itemListeners.keySet());
    }

    @Override
    public Document3 findBinderById(long binderId) {
        // The long argument is matched against each item's sequence property; the first match in
        // the map's order wins, and null comes back when there is none.
        for (Document3 item : itemListeners.keySet()) {
            if (item.getLong("sequence") == binderId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void fetchBinderContent(BaseObject user, int space, ResultCallback<FlowItem> listener) {
        loadBinderContent(user, listener);
    }

    @Override
    public void loadBinderContent(BaseObject item, ResultCallback<FlowItem> listener) {
        // flowItem starts as a copy of the item's board and id.
        FlowItem flowItem = new FlowItem();
        flowItem.setObjectId(item.getObjectId());
        flowItem.setItemId(item.getId());
        // the board's flow whose base object is the item (an action's: what its details follow), when it has one
        retrieveItems("flows", new ResultCallback<List<FlowItem>>() {
            @Override
            public void onSuccess(List<FlowItem> flows) {
                // The last flow whose base_object equals the item's id wins, and flowItem's item
                // id is changed in place when the answer arrives.
                for (FlowItem flow : flows) {
                    if (item.getId() != null && item.getId().equals(flow.getStringProperty("base_object"))) {
                        flowItem.setItemId(flow.getId());
                    }
                }
            }
        }, id -> {
            FlowItem flow = new FlowItem();
            flow.setObjectId(item.getObjectId());
            flow.setItemId(id);
            return flow;
        });
        // listener is called right after the flows request is sent, with flowItem as it stands at
        // that moment.
        if (listener != null) listener.onSuccess(flowItem);
    }

    @Override
    public void addContentToBinder(Document3 content, UserBinder binder, Folder parentFolder, String newName,
                                   ResultCallback<Void> listener) {
        // Built without newRequest: the board is binder's when one is given, otherwise this
        // controller's, and the folder is set only when given.
        Request req = new Request("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder == null ? boardId : binder.getBoardId());
        if (parentFolder != null) req.setFolderId(parentFolder.getId());
        req.addParam("name", newName);
        req.addParam("file_id", content.getId());
        sendVoid(req, listener);
    }

    @Override
    public void removeContent(FlowItem item, ResultCallback<Void> listener) {
        Request req = newRequest("DELETE_FILE");
        req.setItemId(item.getId());
        sendVoid(req, listener);
    }

    @Override
    public void deleteItems(List<BoardProperty> items, ResultCallback<Void> callback) {
        // All the ids go as file_ids in one request; an empty list still sends it.
        Request req = newRequest("DELETE_FILE");
        List<String> ids = new ArrayList<>();
        for (BoardProperty item : items) {
            ids.add(item.getId());
        }
        req.addParam("file_ids", ids);
        sendVoid(req, callback);
    }
}
