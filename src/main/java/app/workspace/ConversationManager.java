package app.workspace;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.ChatConfig;
import app.model2.User;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.ResponseData;
import app.util.array.ListenerSet;

/**
 * The signed-in user's conversations: the timeline boards ({@link TimelineBoardCache}) seen as
 * favorite, shared, owned, invited and member boards, the 1:1 boards with other users (private
 * conversations and relation boards), and the channel and ACD board lists.
 */
public final class ConversationManager implements Iterable<UserBinder> {
    private static final String TAG = "ConversationManager";

    /** Kinds of 1:1 board a query asks for. */
    public static final int TYPE_RELATION = 1;
    public static final int TYPE_CONVERSATION = 2;
    public static final int TYPE_CHANNEL = 6;

    private interface BoardFilter {
        boolean accept(UserBinder binder);
    }

    /** Listeners of one view of the timeline and the boards it shows. */
    private static final class BoardView {
        final BoardFilter filter;
        final ListenerSet<ObjectListener<UserBinder>> listeners = new ListenerSet<>();

        BoardView(BoardFilter filter) {
            this.filter = filter;
        }

        List<UserBinder> select(Collection<UserBinder> binders) {
            List<UserBinder> result = new ArrayList<>();
            for (UserBinder binder : binders) {
                if (filter.accept(binder)) {
                    result.add(binder);
                }
            }
            return result;
        }
    }

    private final TimelineBoardCache boards;
    private final LaunchWebAppCallback channels;
    private final AcdBoardList acdBoards;
    private final Context context;
    private final SdkClient client;

    private final BoardView favoriteView = new BoardView(UserBinder::isFavorite);
    private final BoardView sharedView = new BoardView(binder -> isSharedBoard(binder, isGuest()));
    private final BoardView ownedView = new BoardView(UserBinder::isOwner);
    private final BoardView invitedView = new BoardView(binder -> binder.getStatus() == 10);
    private final BoardView memberView = new BoardView(binder -> !binder.isOwner() && binder.getStatus() != 10);
    private final List<BoardView> views = new ArrayList<>();
    private boolean loaded;

    /** Hands each change of the timeline to the views it concerns. */
    private final ObjectListener<UserBinder> timelineObserver = new ObjectListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> binders) {
            loaded = true;
            for (BoardView view : views) {
                List<UserBinder> selected = view.select(binders);
                for (ObjectListener<UserBinder> l : new ArrayList<>(view.listeners)) {
                    l.onItemsLoaded(new ArrayList<>(selected));
                }
            }
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> binders) {
            for (BoardView view : views) {
                List<UserBinder> selected = view.select(binders);
                if (!selected.isEmpty()) {
                    for (ObjectListener<UserBinder> l : new ArrayList<>(view.listeners)) {
                        l.onItemsCreated(new ArrayList<>(selected));
                    }
                }
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {
            for (BoardView view : views) {
                List<UserBinder> selected = view.select(binders);
                if (!selected.isEmpty()) {
                    for (ObjectListener<UserBinder> l : new ArrayList<>(view.listeners)) {
                        l.onItemsUpdated(new ArrayList<>(selected));
                    }
                }
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> binders) {
            // A deleted board is gone from every view, whatever it showed before.
            for (BoardView view : views) {
                if (!view.listeners.isEmpty()) {
                    for (ObjectListener<UserBinder> l : new ArrayList<>(view.listeners)) {
                        l.onItemsDeleted(new ArrayList<>(binders));
                    }
                }
            }
        }
    };

    ConversationManager(TimelineBoardCache boards, LaunchWebAppCallback channels, AcdBoardList acdBoards,
                        Context context) {
        this.boards = boards;
        this.channels = channels;
        this.acdBoards = acdBoards;
        this.context = context;
        this.client = boards.client;
        Collections.addAll(views, favoriteView, sharedView, ownedView, invitedView, memberView);
        boards.addListener(timelineObserver);
    }

    /** Stops following the timeline; the views' listeners are dropped. */
    void close() {
        boards.removeListener(timelineObserver);
        for (BoardView view : views) {
            view.listeners.clear();
        }
        loaded = false;
    }

    private static boolean isGuest() {
        ChatConfig me = MyProfileInteractorImpl.getInstance().getOrganization();
        return me != null && me.isGuest();
    }

    // ---- what a board is, from the signed-in user's side ----

    /** The kind of 1:1 board to look for with that user: a relation board across the org line, else a conversation. */
    public static int getNotificationLevel(User user) {
        ChatConfig me = MyProfileInteractorImpl.getInstance().getOrganization();
        if (user != null && me != null && user.isClient() != me.isClient()) {
            return TYPE_RELATION;
        }
        return TYPE_CONVERSATION;
    }

    /** A private 1:1 conversation with another user. */
    public static boolean hasOtherMember(Board board) {
        return board != null && board.isConversation();
    }

    public static boolean isRelationBoard(UserBinder binder) {
        return binder != null && binder.isConversation();
    }

    /** A relation board (an internal user and a client) can be a favorite. */
    public static boolean isFavoriteEligible(UserBinder binder) {
        return binder != null && binder.isRelation();
    }

    /**
     * A board shared by the signed-in user and one other party: for a client (guest) their
     * relation boards, for an internal user their private conversations.
     */
    public static boolean isSharedBoard(UserBinder binder, boolean isGuest) {
        if (binder == null) {
            return false;
        }
        return isGuest ? binder.isRelation() : binder.isConversation();
    }

    public static boolean canShowBoard(Board board, boolean isGuest) {
        if (board == null) {
            return false;
        }
        return isGuest ? board.isRelation() : board.isConversation();
    }

    /** The other member of a 1:1 board (not me, not a team). */
    public static BoardUser findOtherMember(Board board) {
        return RelationManager.findDefaultRelation(board);
    }

    public static User findPrimaryMember(Board board) {
        return findOtherMember(board);
    }

    public static User findPrimaryMemberOf(UserBinder binder) {
        return binder == null ? null : findOtherMember(binder.getInnerBoard());
    }

    private static boolean isOfType(UserBinder binder, int type) {
        switch (type) {
            case TYPE_RELATION:
                return binder.isRelation();
            case TYPE_CONVERSATION:
                return binder.isConversation();
            case TYPE_CHANNEL:
                return binder.getSocialType() != 0;
            default:
                return true;
        }
    }

    /** The user the key names: a user id, an email or a display name. */
    private static boolean isUser(User user, String key) {
        return user != null && (key.equals(user.getUserId()) || key.equalsIgnoreCase(user.getEmail())
                || key.equals(user.getDisplayName()));
    }

    // ---- the timeline ----

    @Override
    public Iterator<UserBinder> iterator() {
        return new ArrayList<>(boards.getItems()).iterator();
    }

    public void addListener(ObjectListener<UserBinder> listener) {
        boards.addListener(listener);
    }

    public void removeListener(ObjectListener<UserBinder> listener) {
        boards.removeListener(listener);
    }

    public boolean hasMore() {
        return boards.hasMorePages();
    }

    /** Fetches the next page of older boards; listeners hear of the new ones. */
    public void loadMore(ResultCallback<Void> callback) {
        boards.refreshTimeline(callback);
    }

    public UserBinder getBinderById(String boardId) {
        return TextUtils.isEmpty(boardId) ? null : boards.getBoard(boardId);
    }

    /** The board, from the timeline or else from the server; null when there is none. */
    public void fetchBinder(String boardId, final ResultCallback<UserBinder> callback) {
        boards.loadBoards(Collections.singletonList(boardId), new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                if (callback != null) {
                    callback.onCompleted(binders == null || binders.isEmpty() ? null : binders.iterator().next());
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

    public void fetchUserBinderById(String boardId, ResultCallback<UserBinder> callback) {
        fetchBinder(boardId, callback);
    }

    /** The boards with these ids, from the timeline or else from the server. */
    public void fetchUserBindersByIds(Collection<String> boardIds, ResultCallback<Collection<UserBinder>> callback) {
        boards.loadBoards(boardIds, callback);
    }

    /** The timeline's 1:1 boards with each of the users, by user id. */
    public Map<String, Collection<UserBinder>> getBoardsByIds(Collection<String> userIds) {
        return boards.findRelationConversations(userIds);
    }

    private UserBinder findOneToOne(String userId, BoardFilter filter) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (UserBinder binder : boards.getItems()) {
            if (filter.accept(binder) && isUser(RelationManager.findDefaultRelationOf(binder), userId)) {
                return binder;
            }
        }
        return null;
    }

    /** The private conversation with that user in the timeline. */
    public UserBinder findBoard(String userId) {
        return findOneToOne(userId, UserBinder::isConversation);
    }

    /** The relation board with that user in the timeline. */
    public UserBinder findRelationBoard(String userId) {
        return findOneToOne(userId, UserBinder::isRelation);
    }

    public Collection<UserBinder> getFavoriteBoards() {
        return favoriteView.select(boards.getItems());
    }

    public Collection<UserBinder> getSharedBoards() {
        return sharedView.select(boards.getItems());
    }

    public List<UserBinder> getOwnedBoards() {
        return ownedView.select(boards.getItems());
    }

    /** Whether the timeline has loaded once, so an empty owned list means there are none. */
    public boolean isOwnedLoaded() {
        return loaded;
    }

    public void addFavoriteListener(ObjectListener<UserBinder> listener) {
        favoriteView.listeners.add(listener);
        if (loaded) {
            // as addOwnedListener: the favourites already loaded, at once (the pending-invites list loads on this)
            listener.onItemsLoaded(new ArrayList<>(getFavoriteBoards()));
        }
    }

    public void removeFavoriteListener(ObjectListener<UserBinder> listener) {
        favoriteView.listeners.remove(listener);
    }

    public void addSharedListener(ObjectListener<UserBinder> listener) {
        sharedView.listeners.add(listener);
    }

    public void removeSharedListener(ObjectListener<UserBinder> listener) {
        sharedView.listeners.remove(listener);
    }

    public void addOwnedListener(ObjectListener<UserBinder> listener) {
        ownedView.listeners.add(listener);
        if (loaded) {
            // as the timeline does for a later listener: the owned boards already loaded, at once
            listener.onItemsLoaded(getOwnedBoards());
        }
    }

    public void removeOwnedListener(ObjectListener<UserBinder> listener) {
        ownedView.listeners.remove(listener);
    }

    public void addInvitedListener(ObjectListener<UserBinder> listener) {
        invitedView.listeners.add(listener);
    }

    public void removeInvitedListener(ObjectListener<UserBinder> listener) {
        invitedView.listeners.remove(listener);
    }

    public void addMemberListener(ObjectListener<UserBinder> listener) {
        memberView.listeners.add(listener);
        if (loaded) {
            // as addOwnedListener: the member boards already loaded, at once (the flows list loads on this)
            listener.onItemsLoaded(memberView.select(boards.getItems()));
        }
    }

    public void removeMemberListener(ObjectListener<UserBinder> listener) {
        memberView.listeners.remove(listener);
    }

    // ---- the 1:1 boards with a user (user id, email or display name), of a kind ----

    /**
     * The user's boards of that kind: those in the timeline, else those the server finds
     * (GET_CONVERSATION); an empty list when there are none.
     */
    public void queryBinders(final String user, final int type, final ResultCallback<List<UserBinder>> callback) {
        List<UserBinder> found = new ArrayList<>();
        if (!TextUtils.isEmpty(user)) {
            for (UserBinder binder : boards.getItems()) {
                if (isOfType(binder, type) && isUser(RelationManager.findDefaultRelationOf(binder), user)) {
                    found.add(binder);
                }
            }
        }
        if (!found.isEmpty() || TextUtils.isEmpty(user)) {
            if (callback != null) {
                callback.onCompleted(found);
            }
            return;
        }
        Request req = new Request("GET_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(client.getUserObjectId());
        req.put(user.contains("@") ? "emails" : "user_ids", Collections.singletonList(user));
        Log.d(TAG, "queryBinders(), req={}", req);
        client.sendRequest(req, (resp, reqId) -> {
            if (!resp.isSuccess()) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
                return;
            }
            List<UserBinder> result = new ArrayList<>();
            ResponseData data = resp.getData();
            List<ResponseData> boardList = data == null ? null : data.getObjectList("boards");
            if (boardList != null) {
                for (ResponseData board : boardList) {
                    UserBinder binder = new UserBinder(client.getUserObjectId(), board.getString("id"));
                    if (isOfType(binder, type)) {
                        result.add(binder);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(result);
            }
        });
    }

    /** The first of the user's boards of that kind, or null. */
    public void queryBinder(String user, int type, final ResultCallback<UserBinder> callback) {
        queryBinders(user, type, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> binders) {
                if (callback != null) {
                    callback.onCompleted(binders == null || binders.isEmpty() ? null : binders.get(0));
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

    public void queryConversation(String userId, int type, ResultCallback<UserBinder> callback) {
        queryBinder(userId, type, callback);
    }

    public void queryRelationConversation(String userId, int type, ResultCallback<UserBinder> callback) {
        queryBinder(userId, type, callback);
    }

    public void queryMyRelationConversation(String userId, int type, ResultCallback<UserBinder> callback) {
        queryBinder(userId, type, callback);
    }

    public void queryMeetForUser(String userId, int type, ResultCallback<UserBinder> callback) {
        queryBinder(userId, type, callback);
    }

    public void findUserBinder(String userId, int type, ResultCallback<UserBinder> callback) {
        queryBinder(userId, type, callback);
    }

    public void findBinder(String email, int type, ResultCallback<UserBinder> callback) {
        queryBinder(email, type, callback);
    }

    public void getUserBinder(String email, int type, ResultCallback<UserBinder> callback) {
        queryBinder(email, type, callback);
    }

    public void fetchSharedBoard(String displayName, int type, ResultCallback<UserBinder> callback) {
        queryBinder(displayName, type, callback);
    }

    /** As queryBinders: the user's boards of that kind. */
    public void queryConversations(String user, int type, ResultCallback<List<UserBinder>> callback) {
        queryBinders(user, type, callback);
    }
}
