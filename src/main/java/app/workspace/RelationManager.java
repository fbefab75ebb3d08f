/*
 * Keeps per-relation listeners for the signed-in user's relations and finds relations from boards,
 * binders, user ids, emails and display names. Static helpers pick a board's other member, and the
 * instance methods look that member up in the relation cache; several public names just forward to
 * the same lookup. One shared observer is put on the cache when the first listener subscribes and
 * taken off once the last one leaves. It turns loaded, created and updated items into
 * onRelationUpdated and deleted items into onRelationDeleted, and it calls only the listeners of
 * each item's id.
 */
package app.workspace;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

/**
 * The signed-in user's relations (the users they have a 1:1 relation conversation with: clients
 * of an internal user, the internal users of a client), kept by the {@link RelationCache}. A
 * relation board's relation is its other member.
 */
public final class RelationManager {

    /** Changes of one relation. Listeners implement one name of each pair. */
    public interface RelationListener {

        /**
         * Each pair forwards by default, so a listener that overrides only onInfoUpdated still
         * hears updates; overriding onRelationUpdated instead bypasses onInfoUpdated.
         */
        default void onRelationUpdated(BinderInfo relation) {
            onInfoUpdated(relation);
        }

        default void onInfoUpdated(BinderInfo relation) {
        }

        default void onRelationDeleted(BinderInfo relation) {
            onInfoRemoved(relation);
        }

        default void onInfoRemoved(BinderInfo relation) {
        }
    }

    private final ConversationManager conversations;
    private final RelationCache relations;
    /**
     * Maps a relation id to its listeners; an id's entry is removed once its list is empty, so an
     * empty map means no one listens and the cache observer can go.
     */
    private final Map<String, List<RelationListener>> listenersById = new HashMap<>();

    /**
     * Loaded, created and updated batches all reach listeners as an update; only deletions take a
     * different path.
     */
    private final ObjectListener<BinderInfo> relationObserver = new ObjectListener<BinderInfo>() {
        @Override
        public void onItemsLoaded(Collection<BinderInfo> items) {
            notifyUpdated(items);
        }

        @Override
        public void onItemsCreated(Collection<BinderInfo> items) {
            notifyUpdated(items);
        }

        @Override
        public void onItemsUpdated(Collection<BinderInfo> items) {
            notifyUpdated(items);
        }

        @Override
        public void onItemsDeleted(Collection<BinderInfo> items) {
            for (BinderInfo relation : items) {
                for (RelationListener l : listenersOf(relation)) {
                    l.onRelationDeleted(relation);
                }
            }
        }
    };

    RelationManager(ConversationManager conversations, RelationCache relations) {
        this.conversations = conversations;
        this.relations = relations;
    }

    // ---- the relation of a board: its other member ----

    /** The other member of a relation board (not me, not a team); null when there is none. */
    public static BoardUser findDefaultRelation(Board board) {
        if (board == null) {
            return null;
        }
        // Returns the first member in board order that is neither the signed-in user nor a group,
        // without checking that the board is a relation board; canResolveRelation makes that
        // check.
        for (BoardUser user : board.getUsers()) {
            if (!user.isMyself() && !user.isGroupType()) {
                return user;
            }
        }
        return null;
    }

    public static BoardUser findDefaultRelationOf(UserBinder binder) {
        return binder == null ? null : findDefaultRelation(binder.getInnerBoard());
    }

    public static boolean canResolveRelation(Board board) {
        return board != null && board.isRelation();
    }

    public static boolean isRelationResolvable(UserBinder binder) {
        return binder != null && canResolveRelation(binder.getInnerBoard());
    }

    public static boolean isRelationBinder(UserBinder binder) {
        return isRelationResolvable(binder);
    }

    // ---- lookups in the relation cache ----

    /** The relation with the user of that id; null when there is none. */
    public BinderInfo findRelation(String userId) {
        // A null or empty id returns null without touching the cache.
        return TextUtils.isEmpty(userId) ? null : relations.getRelationByUser(userId);
    }

    public BinderInfo getUser(String userId) {
        return findRelation(userId);
    }

    public BinderInfo getGroupInfo(String userId) {
        return findRelation(userId);
    }

    public BinderInfo findClient(String userId) {
        return findRelation(userId);
    }

    /** The relation with the user of that email. */
    public BinderInfo findContact(String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        // A linear scan: emails match ignoring case, and when two relations share an email the
        // first one wins.
        for (BinderInfo relation : relations.getItems()) {
            if (email.equalsIgnoreCase(relation.getEmail())) {
                return relation;
            }
        }
        return null;
    }

    public BinderInfo getContact(String email) {
        return findContact(email);
    }

    /** The relation with the user of that display name. */
    public BinderInfo findRelationByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (BinderInfo relation : relations.getItems()) {
            // Display names must match exactly, case included.
            if (name.equals(relation.getDisplayName())) {
                return relation;
            }
        }
        return null;
    }

    public BinderInfo getBoard(String name) {
        return findRelationByName(name);
    }

    /** The relation with the other member of a relation board. */
    public BinderInfo findChannel(Board board) {
        // Two steps, board to its other member and then that member's id to the cached relation;
        // null at either step gives null.
        User user = findDefaultRelation(board);
        return user == null ? null : findRelation(user.getUserId());
    }

    public BinderInfo findRelationOf(UserBinder binder) {
        return binder == null ? null : findChannel(binder.getInnerBoard());
    }

    /** The meet channel of the binder (findChannelOf). */
    public BinderInfo findMeetChannel(UserBinder binder) {
        return findChannelOf(binder);
    }

    public BinderInfo findChannelOf(UserBinder binder) {
        return findRelationOf(binder);
    }

    public User toUser(UserBinder binder) {
        return findRelationOf(binder);
    }

    // ---- listeners of one relation ----

    public void subscribe(BinderInfo relation, RelationListener listener) {
        if (relation == null || listener == null) {
            return;
        }
        // Read before adding, so the cache observer is registered only on the move from no
        // listeners to one; later subscribes, for any relation, leave it as it is.
        boolean first = listenersById.isEmpty();
        List<RelationListener> list = listenersById.get(relation.getId());
        if (list == null) {
            list = new ArrayList<>();
            listenersById.put(relation.getId(), list);
        }
        // The same listener subscribed twice to one relation is stored once, so it is notified
        // once per change.
        if (!list.contains(listener)) {
            list.add(listener);
        }
        if (first) {
            relations.addListener(relationObserver);
        }
    }

    public void unsubscribe(BinderInfo relation, RelationListener listener) {
        if (relation == null) {
            return;
        }
        List<RelationListener> list = listenersById.get(relation.getId());
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listenersById.remove(relation.getId());
            }
        }
        // Runs even when nothing was removed, so an unsubscribe when no one listens also takes the
        // observer off the cache.
        if (listenersById.isEmpty()) {
            relations.removeListener(relationObserver);
        }
    }

    /**
     * Drops every listener and the observer together, so a later subscribe starts from an empty
     * map and registers the observer again.
     */
    void reset() {
        listenersById.clear();
        relations.removeListener(relationObserver);
    }

    private List<RelationListener> listenersOf(BinderInfo relation) {
        List<RelationListener> list = listenersById.get(relation.getId());
        // Returns a copy, so a listener may unsubscribe inside its own callback without changing
        // the list being iterated.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void notifyUpdated(Collection<BinderInfo> items) {
        for (BinderInfo relation : items) {
            for (RelationListener l : listenersOf(relation)) {
                l.onRelationUpdated(relation);
            }
        }
    }
}
