/*
 * Keeps a set of pending invite rows and turns store events into sorted lists for a FileListView.
 * Rows come from two sources: binders whose default relation passes findRelationEntity, fed by the
 * conversation manager's favorite events, and pending group relations (status 0 or 100), fed by
 * the group store's events and each paired with its user's first active binder of social type 0
 * for stats. Changes end in refreshItems, which reports the count and pushes the rows sorted by
 * size. setCallback creates the interactor that selections need, attachView registers both
 * listeners, and release removes them.
 */
package files.list;

import android.text.TextUtils;

import app.callbacks.SessionContext;

import app.interactor.Callback;
import app.interactor.UserRelationInteractorImpl;

import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.UserBinder;

import app.res.AppRegistry;

import app.util2.BinderUtil;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import livechat.MepClientDelegate;

public class PendingInvitesPresenter implements FileListPresenter, ObjectListener<UserBinder> {
    /**
     * Null until attachView and again after detach; callbacks check it before use because results
     * can arrive after detach.
     */
    private FileListView view;
    private final RelationManager relationManager = MepCoreManager.getInstance().getRelationManager();
    private final ConversationManager conversationManager = MepCoreManager.getInstance().getConversationManager();
    private final GroupStore groupStore = MepCoreManager.getInstance().getGroupStore();
    /**
     * Created by setCallback and cleared by detach; onItemSelected does nothing while it is null.
     */
    private UserRelationInteractorImpl interactor;
    private CountCallback callback;
    /**
     * Rows shown in the list. Adds and removals with a newly built ListItem only match stored rows
     * that ListItem's equals treats as equal.
     */
    private final Set<ListItem> invites = new HashSet<>();
    /**
     * Listens to the group store: the created and updated handlers rebuild rows for pending
     * relations, and the deleted handler drops rows for the given relations.
     */
    private final ObjectListener<BinderInfo> relationListener = new ObjectListener<BinderInfo>() {
        @Override
        public void onItemsCreated(Collection<BinderInfo> collection) {
            Log.d("PendingInvitesPresenter", "onCreated(), relationList={}", collection);
            // Keyed by user id, so when two pending relations share a user, the later one in the
            // collection is kept.
            HashMap<String, BinderInfo> pendingRelations = new HashMap<>();
            if (!collection.isEmpty()) {
                for (Object value : collection) {
                    BinderInfo userRelation = (BinderInfo)value;
                    if (isPendingRelation(userRelation)) {
                        pendingRelations.put(userRelation.getUserId(), userRelation);
                    }
                }
            }
            if (pendingRelations.size() > 0) {
                // One lookup covers all keys; a user without binders gets null, for which
                // pickPrimaryBinder returns null and the row gets no stats.
                Map<String, Collection<UserBinder>> bindersByUser = conversationManager.getBoardsByIds(pendingRelations.keySet());

                UserBinder primaryBinder;
                for(Iterator<String> iterator = pendingRelations.keySet().iterator(); iterator.hasNext(); ) {
                    String userId = iterator.next();
                    BinderInfo relation = (BinderInfo)pendingRelations.get(userId);
                    Collection<UserBinder> binders = bindersByUser.get(userId);
                    primaryBinder = pickPrimaryBinder(binders);
                    ListItem item = new ListItem(relation);
                    if (primaryBinder != null) {
                        item.setStats(RelationManager.findDefaultRelationOf(primaryBinder));
                    }

                    invites.add(item);
                }

                // Reached only when at least one pending relation arrived.
                refreshItems();
            }

        }

        @Override
        public void onItemsUpdated(Collection<BinderInfo> collection) {
            Log.d("PendingInvitesPresenter", "onUpdated(), relationList={}", collection);
            HashMap<String, BinderInfo> pendingRelations = new HashMap<>();
            if (!collection.isEmpty()) {
                for (Object value : collection) {
                    BinderInfo userRelation = (BinderInfo)value;
                    if (isPendingRelation(userRelation)) {
                        pendingRelations.put(userRelation.getUserId(), userRelation);
                    } else {
                        // A relation that is no longer pending or is deleted removes its row.
                        ListItem staleItem = new ListItem(userRelation);
                        invites.remove(staleItem);
                    }
                }
            }

            // Same rebuild as in onItemsCreated; the view refreshes only when some relation in the
            // update is still pending.
            if (pendingRelations.size() > 0) {
                Map<String, Collection<UserBinder>> bindersByUser = conversationManager.getBoardsByIds(pendingRelations.keySet());

                UserBinder primaryBinder;
                for(Iterator<String> iterator = pendingRelations.keySet().iterator(); iterator.hasNext(); ) {
                    String userId = iterator.next();
                    BinderInfo relation = (BinderInfo)pendingRelations.get(userId);
                    Collection<UserBinder> binders = bindersByUser.get(userId);
                    primaryBinder = pickPrimaryBinder(binders);
                    ListItem item = new ListItem(relation);
                    if (primaryBinder != null) {
                        item.setStats(RelationManager.findDefaultRelationOf(primaryBinder));
                    }

                    invites.add(item);
                }

                refreshItems();
            }

        }

        @Override
        public void onItemsDeleted(Collection<BinderInfo> collection) {
            Log.d("PendingInvitesPresenter", "onDeleted(), relationList={}", collection);
            if (!collection.isEmpty()) {
                for (Object value : collection) {
                    BinderInfo userRelation = (BinderInfo)value;
                    // Every deleted relation is removed, whatever its status. The list is
                    // refreshed even when nothing matched.
                    if (userRelation != null) {
                        invites.remove(new ListItem(userRelation));
                    }
                }

                refreshItems();
            }

        }

        @Override
        public void onItemsLoaded(Collection<BinderInfo> collection) {
        }
    };

    /**
     * On failure the row is unchecked first and then the error code is passed on through
     * showInviteError. On success the row is checked.
     */
    private void sendInvite(final ListItem listItem, BinderInfo userRelation) {
        // The row's final state comes from this callback; the fragment has already set it to 1
        // before the selection.
        interactor.confirmRelation(userRelation, true, new Callback<String>() {
            @Override
            public void onError(int i, String str) {
                if (view != null) {
                    view.setItemChecked(listItem, false);
                    view.showInviteError(i, listItem);
                }
            }

            @Override
            public void onSuccess(String str) {
                notifyResult(listItem, true);
            }
        });
    }

    /**
     * Pending means present, not deleted and in status 0 or 100; any other status, for example 1,
     * drops out.
     */
    private boolean isPendingRelation(BinderInfo relation) {
        return relation != null && !relation.isDeleted() && (relation.getStatus() == 0 || relation.getStatus() == 100);
    }

    /**
     * Shows progress, then refreshes the rows whether the group lookup fails or succeeds; only on
     * success are the members handed to the view first, so the rows can use them when shown.
     */
    private void loadUsers(List<String> list) {
        if (view != null) {
            view.showProgress();
        }
        MepCoreManager.getInstance().getGroupStore().getGroupInfosAsync(list, new Callback<List<GroupMember>>() {
            @Override
            public void onError(int i, String str) {
                if (view != null) {
                    view.hideProgress();
                }
                refreshItems();
            }

            @Override
            public void onSuccess(List<GroupMember> members) {
                if (view != null) {
                    view.hideProgress();
                    view.showMembers(members);
                }

                refreshItems();
            }
        });
    }

    /**
     * The inner loop skips binders without a relation entity and adds a row for each of the
     * others. userIds gets the relation's user id only for binders with a meet channel whose
     * relation is in status 0.
     */
    private void collectBinders(Collection<UserBinder> binders, List<String> userIds) {
        Iterator<UserBinder> iterator = binders.iterator();

        while(true) {
            UserBinder binder;
            BoardUser boardUser;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                binder = (UserBinder)iterator.next();
                boardUser = findRelationEntity(binder);
            } while(boardUser == null);

            invites.add(new ListItem(binder, boardUser));
            BinderInfo relation = MepCoreManager.getInstance().getRelationManager().findRelationOf(binder);
            if (BinderUtil.hasMeetChannel(binder) && relation != null && relation.getStatus() == 0) {
                userIds.add(relation.getUserId());
            }
        }
    }

    /**
     * Sorts by total bytes, largest first: for sizes (10, 5) it returns -1, so 10 comes first;
     * equal sizes or a null side compare as 0.
     */
    private static int compareItems(ListItem itemA, ListItem itemB) {
        if (itemA != null && itemB != null) {
            if (itemA.getTotalBytes() < itemB.getTotalBytes()) {
                return 1;
            }
            return itemA.getTotalBytes() > itemB.getTotalBytes() ? -1 : 0;
        } else {
            return 0;
        }
    }

    /**
     * Passes the result on if a view is attached; the fragment turns true into 3 and false into 2.
     */
    private void notifyResult(ListItem listItem, boolean checked) {
        FileListView fileListView = view;
        if (fileListView != null) {
            fileListView.setItemChecked(listItem, checked);
        }
    }

    /**
     * Returns the binder's default relation only if the binder is active and has a meet channel,
     * that relation is neither deleted nor in status 0, and the relation manager knows a relation
     * under its display name; otherwise it returns null, which callers treat as not an invite.
     */
    private BoardUser findRelationEntity(UserBinder binder) {
        if (binder.isInactive()) {
            return null;
        }
        if (!BinderUtil.hasMeetChannel(binder)) {
            return null;
        }
        BoardUser user = RelationManager.findDefaultRelationOf(binder);
        if (user == null || user.isBoardUserDeleted() || user.getStatus() == 0) {
            return null;
        }
        BinderInfo relation = relationManager.findRelationByName(user.getDisplayName());
        if (relation == null) {
            return null;
        }
        return user;
    }

    private final Comparator<ListItem> itemComparator = (itemA, itemB) -> {
        return compareItems(itemA, itemB);
    };
    /**
     * First binder in iteration order with social type 0 that is not inactive; null for a null
     * collection or one with no match.
     */
    private UserBinder pickPrimaryBinder(Collection<UserBinder> collection) {
        if (collection != null) {
            for(UserBinder binder : collection) {
                if (binder.getSocialType() == 0 && !binder.isInactive()){
                        return binder;
                    }
            }
        }

        return null;
    }

    /**
     * The count is the size of the whole set and goes to the callback before the view update. The
     * rows are copied into a list, so sorting never touches the set.
     */
    private void refreshItems() {
        if (callback != null) {
            callback.onCount(invites.size());
        }

        if (view != null) {
            List<ListItem> items = new ArrayList<>(invites);
            Collections.sort(items, itemComparator);
            view.showItems(items);
        }

    }

    /**
     * Only binders that pass findRelationEntity become rows; the view refreshes even when none do.
     */
    @Override
    public void onItemsCreated(Collection<UserBinder> collection) {
        for (Object value : collection) {
            UserBinder binder = (UserBinder)value;
            BoardUser boardUser = findRelationEntity(binder);
            if (boardUser != null) {
                invites.add(new ListItem(binder, boardUser));
            }
        }
        refreshItems();
    }

    /**
     * Each binder either adds or removes its row, so a binder that stops qualifying leaves the
     * list on update.
     */
    @Override
    public void onItemsUpdated(Collection<UserBinder> collection) {
        for (Object value : collection) {
            UserBinder binder = (UserBinder)value;
            BoardUser boardUser = findRelationEntity(binder);
            ListItem fileListItem = new ListItem(binder, boardUser);
            if (boardUser != null) {
                invites.add(fileListItem);
            } else {
                invites.remove(fileListItem);
            }
        }
        refreshItems();
    }

    /**
     * Relation rows: with the feature off and an email on the relation, the relation is confirmed
     * in place; otherwise the view opens the contact screen. Binder rows without stats are marked
     * unchecked at once; with stats, an invite is sent using the stats' name, email and phone and
     * the binder's social type.
     */
    @Override
    public void onItemSelected(final ListItem item) {
        if (interactor == null) {
            return;
        }
        final BinderInfo file = item.getFile();
        final UserBinder user = item.getUser();
        if (file != null) {
            if (!isFeatureEnabled() && !TextUtils.isEmpty(file.getEmail())) {
                sendInvite(item, file);
            } else {
                FileListView fileListView = view;
                if (fileListView != null) {
                    fileListView.showFile(file);
                }
            }
        } else if (user != null) {
            BoardUser stats = item.getStats();
            if (stats == null) {
                notifyResult(item, false);
            } else {
                interactor.inviteSocialUser(stats.getDisplayName(), stats.getEmail(), stats.getPhoneNumber(), user.getSocialType(), new Callback<Void>() {
                    @Override
                    public void onError(int i, String str) {
                        FileListView fileListView = view;
                        if (fileListView != null) {
                            fileListView.setItemChecked(item, false);
                            view.showInviteError(i, item);
                        }
                    }

                    @Override
                    public void onSuccess(Void r1) {
                        notifyResult(item, true);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the set from scratch, first binder rows and then pending group relations grouped by
     * user id. When some binder relations need members, the refresh waits for loadUsers; otherwise
     * it happens at once.
     */
    @Override
    public void onItemsLoaded(Collection<UserBinder> collection) {
        invites.clear();
        List<String> data = new ArrayList<>();
        collectBinders(collection, data);
        List<BinderInfo> gList = groupStore.listGroups();
        HashMap<String, BinderInfo> invitations = new HashMap<>();
        if (!gList.isEmpty()) {
            for (Object value : gList) {
                BinderInfo relation = (BinderInfo)value;
                if (isPendingRelation(relation)) {
                    invitations.put(relation.getUserId(), relation);
                }
            }
        }
        Map<String, Collection<UserBinder>> binderMap = conversationManager.getBoardsByIds(invitations.keySet());

        UserBinder user;
        for (Object value : invitations.keySet()) {
            String id = (String) value;
            BinderInfo relation = (BinderInfo)invitations.get(id);
            Collection<UserBinder> binders = binderMap.get(id);
            user = pickPrimaryBinder(binders);
            ListItem item = new ListItem(relation);
            if (user != null) {
                item.setStats(RelationManager.findDefaultRelationOf(user));
            }
            invites.add(item);
        }
        if (data.isEmpty()) {
            refreshItems();
        } else {
            loadUsers(data);
        }
    }

    /**
     * Removes each binder's row and refreshes even for an empty collection.
     */
    @Override
    public void onItemsDeleted(Collection<UserBinder> collection) {
        for (Object value : collection) {
            UserBinder binder = (UserBinder)value;
            invites.remove(new ListItem(binder, (BoardUser)null));
        }
        refreshItems();
    }

    @Override
    public boolean canSelect(ListItem fileListItem) {
        ((MepClientDelegate) AppRegistry.getClientDelegate()).getResendInvitationListener();
        fileListItem.getUser();
        // Always lets the fragment handle the selection.
        return false;
    }

    /**
     * Sets the view before registering, so events handled right after registration can reach it.
     */
    @Override
    public void attachView(FileListView fileListView) {
        view = fileListView;
        conversationManager.addFavoriteListener(this);
        groupStore.addGroupListener(relationListener);
    }

    /**
     * Leaves the group listener registered, so group events keep updating the set until release.
     * The interactor is reset and dropped, so selections stop until setCallback runs again.
     */
    @Override
    public void detach() {
        view = null;
        conversationManager.removeFavoriteListener(this);
        UserRelationInteractorImpl interactor = this.interactor;
        if (interactor != null) {
            interactor.reset();
            this.interactor = null;
        }
    }

    /**
     * Removes both listeners but keeps the view and the interactor.
     */
    @Override
    public void release() {
        conversationManager.removeFavoriteListener(this);
        groupStore.removeGroupListener(relationListener);
    }

    /**
     * Read from the group manager's settings on each call.
     */
    public boolean isFeatureEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getSettings().isFeatureEnabled();
    }

    /**
     * Besides storing the callback, creates a new interactor and sends its request with the
     * current session; the fragment calls this once, in onCreate.
     */
    @Override
    public void setCallback(CountCallback countCallback) {
        callback = countCallback;
        interactor = new UserRelationInteractorImpl();
        interactor.sendRequest(SessionContext.getCurrent(), null);
    }
}
