/*
 * Groups the org's member, contact, relation and team caches behind one object and routes each
 * query to the store that holds the data. The constructor builds the relation and contact caches
 * first, because the collaborator cache and the relation manager are built on them. Listing and
 * search have two paths: when the org has other integration apps enabled, they answer at once from
 * the local relation and collaborator caches; otherwise they defer to the org member cache.
 * Matching over local data is a substring test across nine user fields.
 */
package app.workspace;

import android.text.TextUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BasicUser;
import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserContact;
import app.model2.UserTeam;
import app.util3.ListUtils;

/**
 * Owns every store it creates, and release frees all of them.
 */
public final class GroupStore {
    private final CollaboratorCache memberStore;
    private final ContactCache userStore;
    private final RelationCache groupCacheStore;
    private final RelationManager groupMemberStore;
    private final OrgMemberCache groupStore;
    private final UserTeamRepository botStore;
    private final PublicTeamRepository appStore;

    /**
     * A null orgId becomes the empty string before it reaches the org member store and the public
     * team store.
     */
    GroupStore(SdkClient connection, String orgId, ConversationManager relationStore) {
        this.groupCacheStore = new RelationCache(connection);
        this.userStore = new ContactCache(connection);
        this.memberStore = new CollaboratorCache(this.groupCacheStore, this.userStore);
        this.groupMemberStore = new RelationManager(relationStore, this.groupCacheStore);
        if (orgId == null) {
            orgId = "";
        }

        this.groupStore = new OrgMemberCache(connection, orgId);
        this.botStore = new UserTeamRepository(connection);
        this.appStore = new PublicTeamRepository(connection, orgId);
    }

    /**
     * Exact reverse of construction order, so each store is released before the stores it was
     * built from.
     */
    void release() {
        this.appStore.release();
        this.botStore.release();
        this.groupStore.reset();
        this.groupMemberStore.reset();
        this.memberStore.release();
        this.userStore.release();
        this.groupCacheStore.release();
    }

    RelationManager getMemberStore() {
        return this.groupMemberStore;
    }

    public BasicUser getGroupMember(String userId) {
        return this.memberStore.findCollaborator(userId);
    }

    public BinderInfo getGroupInfo(String groupId) {
        return this.groupCacheStore.getRelationByUser(groupId);
    }

    /** The relation with that user (LinkResultCallback, the notifications list). */
    public BinderInfo getBinderInfo(String userId) {
        return getGroupInfo(userId);
    }

    /** The contact of the user of that id, email or display name; null when there is none. */
    public UserContact getContact(String user) {
        // Null or empty input returns null before the scan. The id and display name must match
        // exactly, while the email is compared ignoring case; the first contact in cache order
        // that matches wins, and a new UserContact is built from its object id and id.
        if (TextUtils.isEmpty(user)) {
            return null;
        }
        for (BasicUser contact : this.userStore.getItems()) {
            if (user.equals(contact.getUserId()) || user.equalsIgnoreCase(contact.getEmail())
                    || user.equals(contact.getDisplayName())) {
                return new UserContact(contact.getObjectId(), contact.getId());
            }
        }
        return null;
    }

    public void fetchGroupMembers(String orgId, ResultCallback<GroupMember> callback) {
        this.groupStore.queryInternalTeams(orgId, callback);
    }

    public BasicUser getUser(String delegateId) {
        return this.userStore.getContactByUser(delegateId);
    }

    public boolean isMember(User user) {
        return this.memberStore.isCollaborator(user);
    }

    public void queryMembers(UserFilter filter, long limit, boolean includeBots, boolean exportEnabled, UsersCallback callback) {
        this.groupStore.refreshCache(filter, limit, includeBots, exportEnabled, callback);
    }

    public void listAllMembers(long timestamp, boolean cacheEnabled, boolean exportEnabled, UsersCallback callback) {
        // In local mode, timestamp and cacheEnabled are not used: the groups come first, the
        // members follow only when exportEnabled is true, and the result reports no further pages
        // and a total of 0.
        if (MyProfileInteractorImpl.getInstance().getOrganization().isOtherIntegrationAppsEnabled()) {
            ArrayList list = new ArrayList(this.listGroups());
            if (exportEnabled) {
                list.addAll(this.listMembers());
            }

            if (callback != null) {
                callback.onResult(list, false, 0L);
            }
        } else {
            this.groupStore.retrieveAll(timestamp, cacheEnabled, exportEnabled, callback);
        }

    }

    public void searchMembers(UserFilter filter, UsersCallback callback) {
        this.groupStore.getCachedUsers(filter, callback);
    }

    /**
     * Returns a new list, so callers can change it without altering the cache's own list; the
     * elements themselves are shared.
     */
    public List<BinderInfo> listGroups() {
        return new ArrayList(this.groupCacheStore.getItems());
    }

    public List<BasicUser> listMembers() {
        return new ArrayList(this.memberStore.getCollaborators());
    }

    public void findMembers(String query, UserFilter filter, long minModifyTime, boolean useCache, boolean fetchMore, boolean detailedData, boolean breakOnFirst, UsersCallback callback) {
        // In local mode, only query, filter and breakOnFirst matter. Matching groups come first,
        // matching members are appended only when breakOnFirst is true, and the filter then keeps
        // the users it accepts, in order. For example, two matching groups and one matching member
        // with breakOnFirst false give two users before filtering.
        if (MyProfileInteractorImpl.getInstance().getOrganization().isOtherIntegrationAppsEnabled()) {
            List<BinderInfo> groups = this.findMatchingGroups(query);
            ArrayList<User> userList = new ArrayList(groups);
            if (breakOnFirst) {
                userList.addAll(this.findMatchingMembers(query));
            }

            ArrayList<User> filteredUsers;
            if (filter != null) {
                filteredUsers = new ArrayList(userList.size());
                Iterator<User> iterator = userList.iterator();

                while(iterator.hasNext()) {
                    User u = (User)iterator.next();
                    if (filter.test(u)) {
                        filteredUsers.add(u);
                    }
                }

                userList = filteredUsers;
            }

            if (callback != null) {
                callback.onResult(userList, false, 0L);
            }
        } else {
            this.groupStore.search(query, filter, minModifyTime, useCache, fetchMore, detailedData, breakOnFirst, callback);
        }

    }

    public void getGroupInfoAsync(String groupId, final ResultCallback<GroupMember> callback) {
        // Wraps the one id in a list; an empty or null result gives onSuccess(null), and otherwise
        // the first member returned is passed on.
        this.getGroupInfosAsync(Collections.singletonList(groupId), new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> object) {
                if (ListUtils.isEmpty(object)) {
                    callback.onSuccess(null);
                } else {
                    callback.onSuccess((GroupMember)object.get(0));
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    public void getGroupInfosAsync(List<String> groupIds, ResultCallback<List<GroupMember>> callback) {
        this.groupStore.searchByUserIds(groupIds, callback);
    }

    /** The members with these user ids (same lookup as getGroupInfosAsync). */
    public void queryMembers(List<String> userIds, ResultCallback<List<GroupMember>> callback) {
        getGroupInfosAsync(userIds, callback);
    }

    /**
     * Looks each id up in the public team store; ids without a team are skipped, so the result can
     * be shorter than orgIds but keeps their order.
     */
    public List<UserTeam> getBots(List<String> orgIds) {
        List<UserTeam> bots = new ArrayList(orgIds.size());
        Iterator iterator = orgIds.iterator();

        while(iterator.hasNext()) {
            String id = (String)iterator.next();
            UserTeam b = this.appStore.getTeam(id);
            if (b != null) {
                bots.add(b);
            }
        }

        return bots;
    }

    /**
     * Scans the collaborators in cache order and keeps those that matchesUser accepts.
     */
    public List<BasicUser> findMatchingMembers(String query) {
        List<BasicUser> list = this.memberStore.getCollaborators();
        List<BasicUser> matched = new ArrayList(list.size());
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            BasicUser user = (BasicUser)iterator.next();
            if (matchesUser(query, user)) {
                matched.add(user);
            }
        }

        return matched;
    }

    /**
     * Same scan, over a copy of the relation cache's items.
     */
    public List<BinderInfo> findMatchingGroups(String query) {
        List<BinderInfo> list = this.listGroups();
        List<BinderInfo> matched = new ArrayList(list.size());
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            BinderInfo binder = (BinderInfo)iterator.next();
            if (matchesUser(query, binder)) {
                matched.add(binder);
            }
        }

        return matched;
    }

    public void addGroupListener(ObjectListener<BinderInfo> listener) {
        this.groupCacheStore.addListener(listener);
    }

    public void addMemberListener(ObjectListener<BasicUser> listener) {
        this.memberStore.removeListener(listener);
    }

    public void removeGroupListener(ObjectListener<BinderInfo> listener) {
        this.groupCacheStore.removeListener(listener);
    }

    public void addGroupUpdateListener(ObjectListener<BinderInfo> listener) {
        this.groupCacheStore.addListener(listener);
    }

    // True if any of the user's text fields contains the query.
    private static boolean matchesUser(String query, User user) {
        // Tests nine fields in a fixed order (name, email, phone, username, display name,
        // nickname, account id, job title, department) and stops at the first hit.
        return StringUtils.contains(user.getName(), query) ? true : (StringUtils.contains(user.getEmail(), query) ? true : (StringUtils.contains(user.getPhone(), query) ? true : (StringUtils.contains(user.getUsername(), query) ? true : (StringUtils.contains(user.getDisplayName(), query) ? true : (StringUtils.contains(user.getNickname(), query) ? true : (StringUtils.contains(user.getAccountId(), query) ? true : (StringUtils.contains(user.getJobTitle(), query) ? true : (StringUtils.contains(user.getDepartment(), query) ? true : false))))))));
    }

    /**
     * Predicate applied to each candidate in the local path of findMembers.
     */
    public interface UserFilter {
        boolean test(User user);
    }

    /**
     * onResult carries one page of users, whether more remain, and a total; the local paths in
     * this class report false and 0.
     */
    public interface UsersCallback {
        void onResult(List<User> users, boolean hasMore, long totalCount);

        void onError(int errorCode, String errorMsg);
    }

    /** The org member of that user id; null when there is none. */
    public BasicUser findUserById(String userId) {
        return getGroupMember(userId);
    }

    /** The org's groups (teams), as listGroups. */
    public List<BinderInfo> getBinderInfos() {
        return listGroups();
    }

    /** As findUserById. */
    public BasicUser findUser(String userId) {
        return findUserById(userId);
    }
}
