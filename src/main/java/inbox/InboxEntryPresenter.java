/*
 * Keeps a map, keyed by user id, of group entries that are valid, visible and have no active
 * board, and pushes its size to a count view and its entries, newest first, to an inbox view.
 * attach registers a group listener and a favorite-board listener, and detach removes both and
 * drops the view. Group events add, replace or remove map entries, while a new meet board for a
 * peer removes that peer's entry. Opening an entry fetches a shared board and falls back to
 * creating a local board when none comes back or the fetch fails.
 */
package inbox;

import app.interactor.ResultCallback;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util3.LocalBoardUtils;
import app.workspace.ConversationManager;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.RelationManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Keeps the inbox entries that have no active board and pushes them to the view and count.
public class InboxEntryPresenter implements Presenter, ObjectListener<UserBinder> {
    private final static String TAG = "InboxEntryPresenter";
    private final ConversationManager conversationRepository = MepCoreManager.getInstance().getConversationManager();
    private final GroupStore notifier = MepCoreManager.getInstance().getGroupStore();
    /**
     * Package-private so PeerCallback can read it; null while detached, and every use checks for
     * null first.
     */
    InboxView view;
    /**
     * Keyed by group user id; replaced wholesale on load and patched on create, update and delete.
     */
    private Map<String, BinderInfo> conversations = new HashMap<>();
    private CountView countView;
    private final ObjectListener<BinderInfo> conversationListener = new ObjectListener<BinderInfo>() {
        // Drops inactive boards in place, so only active boards keep an entry out of the map.
        private void removeInactive(Collection<UserBinder> favorites) {
            Iterator<UserBinder> iterator = favorites.iterator();
            while (iterator.hasNext()) {
                UserBinder board = iterator.next();
                if (board.isInactive()) {
                    iterator.remove();
                }
            }
        }

        private void removeInvalid(Collection<BinderInfo> groups) {
            Iterator<BinderInfo> iterator = groups.iterator();
            while (iterator.hasNext()) {
                BinderInfo group = iterator.next();
                // A non-zero status or a hidden flag excludes a group; removal goes through the
                // iterator so the loop can keep walking the collection.
                if (group.getStatus() != 0) {
                    iterator.remove();
                } else if (group.isHidden()) {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onItemsCreated(Collection<BinderInfo> groups) {
            removeInvalid(groups);
            if (groups.isEmpty()) {
                return;
            }
            Map<String, BinderInfo> map = new HashMap<>(groups.size());
            for (BinderInfo group : groups) {
                map.put(group.getUserId(), group);
            }
            // Drops groups whose user has at least one active board; e.g. with groups A and B
            // where only B's user has an active board, only A is added.
            Map<String, Collection<UserBinder>> favorites = conversationRepository.getBoardsByIds(map.keySet());
            for (String id : favorites.keySet()) {
                Collection<UserBinder> boards = favorites.get(id);
                removeInactive(boards);
                if (!boards.isEmpty()) {
                    map.remove(id);
                }
            }
            conversations.putAll(map);
            refreshView();
        }

        @Override
        public void onItemsUpdated(Collection<BinderInfo> groups) {
            for (BinderInfo group : groups) {
                if (group.getStatus() != 0) {
                    conversations.remove(group.getUserId());
                } else if (group.isHidden()) {
                    conversations.remove(group.getUserId());
                } else {
                    conversations.put(group.getUserId(), group);
                }
            }
            refreshView();
        }

        @Override
        public void onItemsLoaded(Collection<BinderInfo> groups) {
            removeInvalid(groups);
            final Map<String, BinderInfo> map = new HashMap<>(groups.size());
            for (BinderInfo group : groups) {
                map.put(group.getUserId(), group);
            }
            // Skips the board query when no groups remain after filtering.
            if (!map.isEmpty()) {
                Map<String, Collection<UserBinder>> favorites = conversationRepository.getBoardsByIds(map.keySet());
                for (String id : favorites.keySet()) {
                    Collection<UserBinder> boards = favorites.get(id);
                    removeInactive(boards);
                    if (!boards.isEmpty()) {
                        map.remove(id);
                    }
                }
            }
            conversations = map;
            refreshView();
        }

        @Override
        public void onItemsDeleted(Collection<BinderInfo> groups) {
            // Counts real removals so the view is refreshed only when a deleted group was present.
            int changed = 0;
            for (BinderInfo group : groups) {
                BinderInfo removed;
                removed = conversations.remove(group.getUserId());
                if (removed != null) {
                    changed++;
                }
            }
            if (changed > 0) {
                refreshView();
            }
        }
    };
    Comparator<UserBinder> relationComparator = InboxEntryPresenter::compareRelations;
    Comparator<BinderInfo> conversationComparator = InboxEntryPresenter::compareConversations;

    /**
     * Sends the count first, then a sorted copy of the values, so the view never holds the live
     * map.
     */
    private void refreshView() {
        if (countView != null) {
            countView.setCount(conversations.size());
        }
        if (view != null) {
            List<BinderInfo> boards = new ArrayList<>(conversations.values());
            Collections.sort(boards, conversationComparator);
            view.showConversations(boards);
        }
    }

    /**
     * Creates a local board for the group; PeerCallback then shows it, or the error, on whatever
     * view is attached at that time.
     */
    private void loadPeer(BinderInfo group) {
        LocalBoardUtils.createBoard(group, new PeerCallback(this));
    }

    private static int compareRelations(UserBinder a, UserBinder b) {
        final BoardUser ra = RelationManager.findDefaultRelationOf(a);
        final BoardUser rb = RelationManager.findDefaultRelationOf(b);
        if (ra != null && rb != null) {
            return ra.getInvitedTime() < rb.getInvitedTime() ? 1 : -1;
        } else {
            return 0;
        }
    }

    private static int compareConversations(BinderInfo a, BinderInfo b) {
        // Arguments are swapped so newer created times sort first; e.g. times 5 and 9 order as 9,
        // then 5.
        return Long.compare(b.getCreatedTime(), a.getCreatedTime());
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> boards) {
        int removed = 0;
        // drop entries whose peer now has a meet board
        for (UserBinder board : boards) {
            // Only boards with a meet channel and a resolvable peer contact count; the entry
            // removed is the one keyed by that peer's user id.
            if (!BinderUtil.hasMeetChannel(board)) {
                continue;
            }
            User peer = BinderUtil.findPeerContactOfMeet(board);
            if (peer == null) {
                continue;
            }
            BinderInfo group = conversations.remove(peer.getUserId());
            if (group != null) {
                removed++;
            }
        }
        if (removed > 0) {
            refreshView();
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> resources) {

    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> resources) {

    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> resources) {

    }

    @Override
    public void setCountView(CountView countView) {
        this.countView = countView;
    }

    @Override
    public void loadRelationConversation(final BinderInfo conversation) {
        Runnable retry = () -> loadPeer(conversation);
        final ConversationManager manager = MepCoreManager.getInstance().getConversationManager();
        String conversationId = conversation.getUserId();
        manager.fetchSharedBoard(conversationId, 2, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder board) {
                if (board != null) {
                    if (view != null) {
                        view.showPeer(board.getBoardId());
                    }
                } else {
                    retry.run();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "queryMyRelationConversation: errorCode={}, message={}", errorCode, errorMessage);
                retry.run();
            }
        });
    }

    @Override
    public void detach() {
        // Drops the view before unregistering, so callbacks still pending find null and skip the
        // view; the map is kept.
        view = null;
        notifier.removeGroupListener(conversationListener);
        conversationRepository.removeFavoriteListener(this);
    }

    @Override
    public void pause() {

    }

    @Override
    public void attach(InboxView view) {
        // attach itself does not call refreshView; the view is filled when a listener event
        // arrives.
        this.view = view;
        notifier.addGroupListener(conversationListener);
        conversationRepository.addFavoriteListener(this);
    }
}
