/*
 * Drives a contact list screen that pages members out of the group store in three modes: the plain
 * contact list, the external client list and keyword search. Every load resets or advances one
 * shared paging cursor (nextSequence, requestedSequence, hasNext), and results reach the attached
 * view only while it is non-null and the searchMode flag fits the kind of request. onInit must run
 * before any load, because it creates the interactors and fetches the group store and presence
 * manager; attachView and detachView add and remove the presence listener. Relation and
 * collaborator callbacks keep contactMap in step with creates, updates and deletes, an event-bus
 * handler looks up one contact by email or phone, and subclasses decide how teams and available
 * clients are shown.
 */
package contacts;

import app.workspace.AclManager;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.PresenceManager;

import app.mvp.BaseView;

import app.util.StringUtils;

import android.os.Bundle;
import android.text.TextUtils;

import app.event.BusEvent;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import core.AppContext;

import app.model2.BasicUser;
import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserTeam;

import app.interactor.BinderInteractor;
import app.interactor.BinderMemberInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserContactsInteractor;
import app.interactor.UserContactsInteractorImpl;
import app.interactor.UserTeamsInteractor;

/**
 * Abstract presenter that serves as the contacts callback, presence listener, BinderInfo change
 * listener and interactor listener all at once, so every such notification lands on the shared
 * fields below.
 */
public abstract class BaseContactPresenter
        implements TeamListView, UserContactsInteractor.ContactsCallback, PresenceManager.PresenceListener,
        ObjectListener<BinderInfo>, BinderInteractor.InteractorListener {
    /**
     * Log tag shared by every log call in this class and in KeywordSearchCallback.
     */
    protected static final String TAG = "f";

    protected PresenceManager presenceManager;
    private UserContactsInteractor relationService;
    protected BinderMemberInteractor userTeamService;
    private BinderInteractor orgTeamService;
    protected GroupStore groupStore;
    protected ContactType contactType;
    protected BinderListView view;

    /**
     * Keyed by getId. It is created only by reloadRelationContacts, so it stays null until the
     * first client load, and the callbacks that check it for null skip their map updates until
     * then.
     */
    private Map<String, User> contactMap;
    /**
     * Holds the first page of the plain contact list, with each later page appended to it.
     * onPresenceChanged scans it alongside contactMap.
     */
    private List<User> pagedContacts = new ArrayList<>();

    /**
     * Paging cursor. nextSequence is where the next page starts, as reported by the last result;
     * requestedSequence is the start of the last page asked for. The load-more methods request a
     * page only when the two differ. For example, after a first page reporting 50, a scroll sends
     * a request from 50 and sets requestedSequence to 50; a second scroll before that page arrives
     * sees 50 == 50 and only clears the loading indicator. Both start at 0, so load-more does
     * nothing until a first load has moved nextSequence.
     */
    private long nextSequence = 0;
    private long requestedSequence = 0;

    /**
     * Latest search keyword. It is package-visible because KeywordSearchCallback compares its
     * captured keyword against it to drop results from an older search.
     */
    String keyword;
    /**
     * Set by setSearchActive. List callbacks stop early while it is true, and search callbacks
     * apply their results only while it is true.
     */
    protected boolean searchMode;

    /**
     * Starts true and is overwritten by every page result. Once it is false, the load-more methods
     * just turn the loading indicator off.
     */
    private boolean hasNext = true;
    protected boolean includeExternal = false;
    private boolean includeDeactivated = false;
    /**
     * Set by search for the EXTERNAL type and by loadClients. While it is true, the relation and
     * collaborator listeners still update contactMap but push nothing to the view.
     */
    private boolean availableClientsOnly = false;

    /**
     * When non-null and non-empty, RelationFilter keeps group users only if their user id is in
     * this list.
     */
    private List<String> userIdFilter;

    @Override
    public void onInit(Void param) {
        EventBus.getDefault().register(this);

        relationService = new UserContactsInteractorImpl();
        relationService.init(AppContext.getSdkClient(), this);

        orgTeamService = new BizGroupInteractorImpl();

        groupStore = MepCoreManager.getInstance().getGroupStore();

        presenceManager = MepCoreManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(BinderListView view) {
        this.view = view;
        if (presenceManager != null) {
            presenceManager.addListener(this);
        }
    }

    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }
    }

    @Override
    public void release() {
        if (contactMap != null) {
            contactMap.clear();
        }
        if (relationService != null) {
            relationService.release();
            relationService = null;
        }
        if (orgTeamService != null) {
            orgTeamService.destroy();
            orgTeamService = null;
        }
        if (groupStore != null) {
            groupStore.removeGroupListener(this);
            groupStore.addMemberListener(collaboratorListener);
        }
        if (userTeamService != null) {
            userTeamService.release();
        }
        EventBus.getDefault().unregister(this);
    }

    private boolean isAllContactType() {
        return contactType == ContactType.ALL;
    }

    /**
     * A restricted group setting overrides the contact type; otherwise collaborators are included
     * only for ContactType.ALL.
     */
    private boolean shouldIncludeCollaborators() {
        if (MepCoreManager.getInstance().getGroupManager().getSettings().isRestricted()) {
            return false;
        }
        return isAllContactType();
    }

    /**
     * Replaces the whole list, unlike next-page results, which are appended. It then stores the
     * paging state so loadMoreSearchResults continues from this result's sequence.
     */
    final void applySearchResult(List<User> users, long nextSequence, boolean hasNext, String keyword, boolean teamHeaderVisible) {
        if (view != null) {
            view.hideLoading();
            view.setListItems(users);
        }

        this.nextSequence = nextSequence;
        this.hasNext = hasNext;

        // The footer spinner stays on only when the store reported more pages.
        if (view != null) {
            view.setLoading(hasNext);
        }
    }

    /**
     * Reads the presenter's includeDeactivated, includeExternal and userIdFilter when test runs,
     * not when the filter is built. Deactivated and external users are rejected first, even when
     * includeRelations is true. After that, includeRelations true passes everyone except groups
     * outside a non-empty userIdFilter, and false passes only org members.
     */
    private class RelationFilter implements GroupStore.UserFilter {
        final boolean includeRelations;

        RelationFilter(boolean includeRelations) {
            this.includeRelations = includeRelations;
        }

        @Override
        public boolean test(User user) {
            if (user.isDeactivated() && !includeDeactivated) {
                return false;
            }
            if (user.isExternal() && !includeExternal) {
                return false;
            }
            if (includeRelations) {
                if (user.isGroup() && userIdFilter != null && !userIdFilter.isEmpty()) {
                    return userIdFilter.contains(user.getUserId());
                }
                return true;
            } else {
                return user.isOrgMember();
            }
        }
    }

    /**
     * Used by external searches: it only drops deactivated users, and only while
     * includeDeactivated is false.
     */
    private class VisibilityFilter implements GroupStore.UserFilter {
        @Override
        public boolean test(User object) {
            if (object.isDeactivated() && !includeDeactivated) {
                return false;
            }
            return true;
        }
    }

    /**
     * Computes each display name once through SortableContact, then sorts with a case-insensitive
     * comparison into a new list; the input collection is only read. Collections.sort is stable,
     * so equal names keep their input order. For example, "bob" and "Alice" come out as Alice,
     * bob.
     */
    protected static <T extends User> List<T> sortByName(Collection<T> collection) {
        List<SortableContact<T>> tempList = new ArrayList<>(collection.size());
        for (T c : collection) {
            tempList.add(new SortableContact<>(c));
        }
        Collections.sort(tempList,
                (r, r1) -> BaseContactPresenter.compareByName(r, r1));
        List<T> results = new ArrayList<>(collection.size());
        for (SortableContact<T> contact : tempList) {
            results.add(contact.contact);
        }
        return results;
    }

    // Teams

    @Override
    public void setUserIdFilter(List<String> tags) {
        userIdFilter = tags;
    }

    /**
     * Registers this presenter as the interactor listener before subscribing to public teams. A
     * failure is only logged, so showTeams is not called and the team list keeps whatever it
     * showed before.
     */
    private void fetchTeamListFromOrg() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (orgTeamService != null) {
            orgTeamService.setListener(this);
            orgTeamService.subscribePublicTeams(new ResultCallback<Collection<UserTeam>>() {

                @Override
                public void onSuccess(Collection<UserTeam> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    handleTeams(teams);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePublicTeam errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    private void fetchTeamListFromUser() {
        // The user team interactor is created once and then reused, with no listener set, so only
        // the fetch result reaches handleTeams.
        Log.d(TAG, "fetchTeamListFormUser");
        if (userTeamService == null) {
            userTeamService = new UserTeamsInteractor();
            userTeamService.setListener(null);
        }
        userTeamService.fetchMyTeams(new ResultCallback<Collection<UserTeam>>() {
            @Override
            public void onSuccess(Collection<UserTeam> teams) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teams);
                handleTeams(teams);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * ACD and SR teams are removed through the iterator, so the collection passed in is itself
     * changed and must support removal. The remaining teams are split by group type, and any other
     * type is dropped. For example, teams of types 10, 20 and 30 give one primary team, one
     * secondary team and nothing for 30.
     */
    private void handleTeams(Collection<UserTeam> teams) {
        List<UserTeam> primaryTeams = new ArrayList<>();
        List<UserTeam> secondaryTeams = new ArrayList<>();
        for (Iterator<UserTeam> it = teams.iterator(); it.hasNext(); ) {
            UserTeam team = it.next();
            if (team.isAcdTeam() || team.isSrTeam()) {
                it.remove();
            } else if (team.getGroupType() == 10) {
                primaryTeams.add(team);
            } else if (team.getGroupType() == 20) {
                secondaryTeams.add(team);
            }
        }
        showTeams(primaryTeams, secondaryTeams);
    }


    /**
     * When includeTeams is true, contacts are keyed by user id, so a later duplicate replaces an
     * earlier one and empty ids are left out. The group store is then asked about those ids, and
     * every member it marks as removed is taken out. For example, [a, b, a'] with b removed gives
     * [a'], in HashMap order rather than input order. If that lookup fails, the original list is
     * passed on unfiltered. When includeTeams is false, the list goes straight to the callback.
     * Callers pass skipGroupFetch here as includeTeams.
     */
    private <T extends User> void filterRestricted(List<T> contacts, boolean includeTeams, ResultCallback<List<T>> callback) {
        if (includeTeams) {
            Map<String, T> keyed = new HashMap<>();
            for (T user : contacts) {
                String id = user.getUserId();
                if (!TextUtils.isEmpty(id)) {
                    keyed.put(id, user);
                }
            }
            groupStore.getGroupInfosAsync(new ArrayList<>(keyed.keySet()),
                    new ResultCallback<List<GroupMember>>() {
                        @Override
                        public void onSuccess(List<GroupMember> groupMembers) {
                            for (GroupMember member : groupMembers) {
                                if (!member.isRemoved()) {
                                    continue;
                                }
                                keyed.remove(member.getUserId());
                            }
                            if (callback != null) {
                                callback.onSuccess(new ArrayList<>(keyed.values()));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onSuccess(contacts);
                            }
                        }
                    });
        } else if (callback != null) {
            callback.onSuccess(contacts);
        }
    }

    /**
     * Checks nine user fields in a fixed order with a case-insensitive substring test, and returns
     * on the first field that contains the keyword.
     */
    protected static boolean matchesKeyword(String keyword, User user) {
        if (StringUtils.containsIgnoreCase(user.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getPhone(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getDisplayName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getUsername(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getDepartment(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getJobTitle(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getAlias(), keyword)) {
            return true;
        }
        return false;
    }

    @Override
    public void setIncludeDeactivated(boolean include) {
        includeDeactivated = include;
    }

    @Override
    public void loadMoreSearchResults(String keyword, boolean localOnly) {
        if (hasNext && requestedSequence != nextSequence) {
            Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
            this.requestedSequence = nextSequence;
            this.keyword = keyword;

            boolean includeRelation;
            boolean includeCollaborator;
            GroupStore.UserFilter filter;

            boolean includeCollabs;
            boolean isLocalOnly;

            // External searches use no filter, go beyond the local store and always include
            // relations, while collaborators follow only the restricted setting. Every other type
            // searches locally through a RelationFilter, and the relation and collaborator flags
            // follow the contact type.
            if (contactType == ContactType.EXTERNAL) {
                includeCollaborator = !MepCoreManager.getInstance().getGroupManager().getSettings().isRestricted();
                filter = null;

                includeCollabs = true;
                isLocalOnly = false;
                includeRelation = true;
            } else {
                includeRelation = isAllContactType();
                includeCollaborator = shouldIncludeCollaborators();
                filter = new RelationFilter(includeRelation);

                includeCollabs = false;
                isLocalOnly = true;
            }

            Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
            // A later search() changes both keyword and contactType, so a page that arrives after
            // a new search fails the comparison in onResult and is dropped.
            groupStore.findMembers(keyword, filter,
                    nextSequence, includeCollabs, isLocalOnly, includeRelation, includeCollaborator,
                    new KeywordCallback(this.keyword, contactType) {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "search errorCode={},message={}", errCode, errMsg);
                        }

                        @Override
                        public void onResult(List<User> contacts, boolean hasNext, long nextSequence) {
                            Log.d(TAG, "loadSearchNextPage: users = " + contacts.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextSequence);

                            if (searchMode) {
                                // TextUtils.equals treats two null keywords as equal. Only a page
                                // that matches both the current keyword and the current type is
                                // appended to the list.
                                if (TextUtils.equals(BaseContactPresenter.this.keyword, this.keyword) && contactType == this.type) {
                                    if (!contacts.isEmpty()) {
                                        if (view != null) {
                                            // The flag is true only when an external search runs
                                            // with includeExternal set.
                                            view.showBindersWithFlag(contacts,
                                                    (contactType == ContactType.EXTERNAL && includeExternal));
                                        }
                                    }
                                    // The cursor moves even when the page is empty, so an empty
                                    // last page with hasNext false stops further requests.
                                    BaseContactPresenter.this.nextSequence = nextSequence;
                                    BaseContactPresenter.this.hasNext = hasNext;

                                    if (view != null) {
                                        view.setLoading(BaseContactPresenter.this.hasNext);
                                    }
                                } else {
                                    Log.d(TAG, "loadSearchNextPage : mKeyword + " + BaseContactPresenter.this.keyword + " mCurrentType = " + BaseContactPresenter.this.contactType);
                                    BaseView view_ = view;
                                    if (view_ != null) {
                                        view_.hideLoading();
                                    }
                                }
                            } else {
                                Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + searchMode);
                                BaseView view_ = view;
                                if (view_ != null) {
                                    view_.hideLoading();
                                }
                            }
                        }
                    });
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    @Override
    public void fetchTeams() {
        User org = MyProfileInteractorImpl.getInstance().getOrganization();
        AclManager acl = MepCoreManager.getInstance().getAclManager();
        boolean fetchUserTeams = org.isOrgMember() && !org.isGuest() && !acl.canUseDrive();
        if (fetchUserTeams) {
            fetchTeamListFromUser();
        } else {
            fetchTeamListFromOrg();
        }
    }

    @Override
    public void loadMoreContacts(boolean _notUsed) {
        if (hasNext && requestedSequence != nextSequence) {
            Log.d(TAG, "loadNextPage: start");
            requestedSequence = nextSequence;

            boolean includeRelation = isAllContactType();
            boolean includeCollaborator = shouldIncludeCollaborators();

            Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
            groupStore.queryMembers(new RelationFilter(includeRelation),
                    nextSequence, includeRelation, includeCollaborator,
                    new GroupStore.UsersCallback() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (view != null) {
                                view.hideLoading();
                            }
                        }

                        @Override
                        public void onResult(List<User> contacts, boolean hasNext, long nextStartSequence) {
                            Log.d(TAG, "loadNextPage: users = " + contacts.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                            if (searchMode) {
                                Log.d(TAG, "loadNextPage : mIsSearchModel" + searchMode);
                                return;
                            }

                            List<User> willShow = new ArrayList<>();
                            if (!contacts.isEmpty()) {
                                pagedContacts.addAll(contacts);
                                if (view != null) {
                                    Log.i(TAG, "loadNextPage notifyContactsAdded");
                                    view.showBindersWithFlag(contacts, false);
                                }
                                willShow.addAll(contacts);
                            }

                            // Both cursor fields take the store's values so the next scroll starts
                            // where this page ended.
                            nextSequence = nextStartSequence;
                            BaseContactPresenter.this.hasNext = hasNext;

                            if (view != null) {
                                view.setLoading(BaseContactPresenter.this.hasNext);
                            }
                        }
                    });
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    @Override
    public void onItemsLoaded(Collection<BinderInfo> collection) {
    }

    @Override
    public void onItemsCreated(Collection<BinderInfo> collection) {
        Log.d(TAG, "UserRelation onCreated: {}", collection);
        List<User> willShow = new ArrayList<>();
        if (collection != null) {
            for (BinderInfo u : collection) {
                if (u.isDeactivated()) {
                    continue;
                }
                willShow.add(u);
                if (contactMap != null) {
                    contactMap.put(u.getId(), u);
                }
            }
        }

        if (view != null && contactType == ContactType.EXTERNAL
                && !searchMode && !availableClientsOnly) {
            view.showBindersWithFlag(willShow, true);
        }
    }

    @Override
    public void onItemsUpdated(Collection<BinderInfo> collection) {
        Log.d(TAG, "UserRelation onUpdated: {}", collection);
        List<User> removed = new ArrayList<>();
        List<User> willShow = new ArrayList<>();

        if (collection != null) {
            for (BinderInfo u : collection) {
                if (u.isDeactivated()) {
                    if (!includeDeactivated && contactMap.containsKey(u.getId())) {
                        removed.add(u);
                        contactMap.remove(u.getId());
                    }
                } else {
                    if (!contactMap.containsKey(u.getId())) {
                        willShow.add(u);
                        contactMap.put(u.getId(), u);
                    }
                }
            }
        }

        if (view != null && contactType == ContactType.EXTERNAL
                && !searchMode && !availableClientsOnly) {
            view.showBinderPage(removed);
            view.showBindersWithFlag(willShow, true);
        }
    }

    @Override
    public void onItemsDeleted(Collection<BinderInfo> collection) {
        Log.d(TAG, "UserRelation onDeleted: {}", collection);
        if (collection != null) {
            for (BinderInfo u : collection) {
                if (contactMap != null) {
                    contactMap.remove(u.getId());
                }
            }
        }
        if (view != null && !availableClientsOnly) {
            List<User> tempList = new ArrayList<>(collection);
            view.showBinderPage(tempList);
        }
    }

    //UserTeam implementation
    @Override
    public void onTeamsCreated(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);
    }

    @Override
    public void onTeamsUpdated(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    @Override
    public void onTeamsDeleted(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        for (UserTeam team : teams) {
            team.setUseCache(true);
        }
    }

    /**
     * Stores the display name once per contact so the sort comparator does not rebuild it on every
     * comparison.
     */
    public static class SortableContact<T extends User> {
        String displayName;
        T contact;

        SortableContact(T contact) {
            this.contact = contact;
            this.displayName = buildDisplayName(contact);
        }

        /**
         * The fallback order is first name, with last name after a space when present, then
         * nickname, then display name, then an empty string. For example, first "Ann" with no last
         * name gives "Ann", and an empty first name with nickname "al" gives "al".
         */
        public static String buildDisplayName(User u) {
            String firstName = u.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                String lastName = u.getLastName();
                return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
            }
            String name = u.getNickName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            name = u.getDisplayName();
            return TextUtils.isEmpty(name) ? "" : name;
        }
    }

    /**
     * Compares the cached names ignoring case; the casts are needed because the parameters use the
     * raw SortableContact type.
     */
    private static int compareByName(SortableContact c1, SortableContact c2) {
        return ((String) c1.displayName).compareToIgnoreCase((String) c2.displayName);
    }

    /**
     * Lists members from the given sequence, with collaborators unless the group is restricted. It
     * may drop removed group members through filterRestricted, then drops deactivated or external
     * users according to the flags. Survivors are recorded in contactMap, the cursor is advanced,
     * and the list goes to the callback. contactMap must already exist, which
     * reloadRelationContacts ensures before the first page. An error at either step only hides the
     * loading indicator, and a result that arrives in search mode is dropped after hiding it.
     */
    private void loadClientsBySequence(final long sequence, final boolean skipGroupFetch, final ResultCallback<List<User>> callback) {
        boolean includeCollaborators = !MepCoreManager.getInstance().getGroupManager().getSettings().isRestricted();
        groupStore.listAllMembers(sequence, true, includeCollaborators, new GroupStore.UsersCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onResult(List<User> contacts, final boolean hasNext, final long nextStartSequence) {
                filterRestricted(contacts, skipGroupFetch, new ResultCallback<List<User>>() {
                    @Override
                    public void onSuccess(List<User> result) {
                        if (view != null) {
                            view.hideLoading();
                        }

                        if (searchMode) {
                            Log.d(TAG, "retrieveAllClientsBySequence : mIsSearchModel" + searchMode);
                            return;
                        }

                        // Filtering removes users from the result list in place, so the callback
                        // gets the trimmed list.
                        for (Iterator<User> it = result.iterator(); it.hasNext(); ) {
                            User u = it.next();
                            if (!includeDeactivated && u.isDeactivated()) {
                                it.remove();
                            } else if (!includeExternal && u.isExternal()) {
                                it.remove();
                            } else {
                                contactMap.put(u.getId(), u);
                            }
                        }
                        BaseContactPresenter.this.nextSequence = nextStartSequence;
                        BaseContactPresenter.this.hasNext = hasNext;

                        if (view != null) {
                            view.setLoading(BaseContactPresenter.this.hasNext);
                        }

                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadMoreClients(final boolean skipGroupFetch) {
        if (hasNext && requestedSequence != nextSequence) {
            Log.d(TAG, "loadClientsNextPage: start");
            requestedSequence = nextSequence;

            loadClientsBySequence(requestedSequence, skipGroupFetch, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> contacts) {
                    if (view != null) {
                        Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                        view.showBindersWithFlag(contacts, includeExternal);
                    }
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    Log.e(TAG, "retrieveAllClientsBySequence errorCode={},message={}", errCode, errMsg);
                }
            });
        } else {
            if (view != null) {
                view.setLoading(false);
            }
        }
    }

    /**
     * The four booleans after filter go to searchMembers in the slots loadMoreSearchResults fills with
     * includeCollabs, isLocalOnly, includeRelation and includeCollaborator. skipGroupFetch becomes
     * the callback's useDirect.
     */
    private void fetchContacts(ContactType type, String keyword, GroupStore.UserFilter filter, boolean isExternal, boolean localOnly,
                               boolean suggestedOnly, boolean teamHeaderVisible, boolean includeTeams, boolean skipGroupFetch) {
        if (view != null) {
            view.showLoading();
        }
        // The cursor here is the one search just reset to 0. The two keywords passed to the
        // callback are equal at this point, because search stores this.keyword before calling.
        groupStore.findMembers(keyword, filter, nextSequence, isExternal, localOnly, suggestedOnly, teamHeaderVisible,
                new KeywordSearchCallback(this, this.keyword, contactType, type, keyword, skipGroupFetch, includeTeams));
    }

    /**
     * When includeTeams is false, the user's teams are loaded and appended to the given list,
     * which must therefore be mutable, and the method calls itself with true. If loading fails,
     * the contacts are shown without teams.
     */
    protected void showContacts(final List<User> contacts, final boolean includeTeams) {
        Log.d(TAG, "setListItems: {}", contacts);
        if (includeTeams) {
            if (view != null) {
                view.hideLoading();
                view.setListItems(contacts);
            }
        } else {
            MyProfileInteractorImpl.getInstance().loadTeams(new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> teams) {
                    contacts.addAll(teams);
                    showContacts(contacts, true);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    showContacts(contacts, true);
                }
            });
        }
    }

    @Override
    public void loadContacts(final ContactType type, final boolean isExternal, final boolean includeTeams) {
        Log.d(TAG, "fetchContacts ContactType = {}", type);
        if (groupStore == null) {
            view.setListItems(null);
            return;
        }
        this.contactType = type;
        this.nextSequence = 0;
        this.requestedSequence = 0;
        boolean includeRelation = isAllContactType();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);

        if (view != null) {
            view.showLoading();
        }

        Log.d(TAG, "fetchAllContacts: start");
        // Shared by both callbacks and filled only by the cache result. The query result is
        // skipped only when the cache result arrived first, was non-empty and is equal to it.
        final List<User> cacheUsers = new ArrayList<>();
        groupStore.searchMembers(
                new RelationFilter(includeRelation),
                new GroupStore.UsersCallback() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onResult(List<User> contacts, boolean hasNext, long nextStartSequence) {
                        Log.d(TAG, "retrieveCache: users = " + contacts.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                        if (searchMode) {
                            Log.d(TAG, "retrieveCache : mIsSearchModel" + searchMode);
                            if (view != null) {
                                view.hideLoading();
                            }
                            return;
                        }

                        if (!contacts.isEmpty()) {
                            cacheUsers.addAll(contacts);
                            Log.d(TAG, "retrieveCache: users = " + contacts.size());
                            // pagedContacts now refers to the callback's own list, and later pages
                            // are appended to that same list.
                            pagedContacts = contacts;
                        }

                        BaseContactPresenter.this.nextSequence = nextStartSequence;
                        BaseContactPresenter.this.hasNext = hasNext;

                        if (view != null) {
                            view.setLoading(BaseContactPresenter.this.hasNext);
                        }
                        showContacts(contacts, includeTeams);
                    }
                });

        groupStore.queryMembers(new RelationFilter(includeRelation),
                0, includeRelation, includeCollaborator, new GroupStore.UsersCallback() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onResult(List<User> contacts, boolean hasNext, long nextStartSequence) {
                        Log.d(TAG, "loadFirstPage: users = " + contacts.size() + " hasNext = " + hasNext + " nextStartSequence = " + nextStartSequence);
                        if (view != null) {
                            view.hideLoading();
                        }

                        if (searchMode) {
                            Log.d(TAG, "loadFirstPage : mIsSearchModel" + searchMode);
                            return;
                        }

                        // For example, a cache of 3 users equal to a query of the same 3 users is
                        // skipped, while a cache of 3 and a query of 4 shows the query result and
                        // moves the cursor.
                        if (cacheUsers == null ||
                                cacheUsers.isEmpty() ||
                                (cacheUsers.size() != contacts.size()) ||
                                !contacts.equals(cacheUsers)) {
                            if (!contacts.isEmpty()) {
                                pagedContacts = contacts;
                            }

                            BaseContactPresenter.this.nextSequence = nextStartSequence;
                            BaseContactPresenter.this.hasNext = hasNext;

                            if (view != null) {
                                view.setLoading(BaseContactPresenter.this.hasNext);
                            }
                            showContacts(contacts, includeTeams);
                        } else {
                            Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                        }
                    }
                });
    }

    @Override
    public void search(String keyword, boolean isExternal, boolean localOnly,
                       final ContactType type, boolean availableClients) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + type + " availableClients = " + availableClients);
        this.contactType = type;
        this.keyword = keyword;

        if (groupStore == null) {
            return;
        }
        nextSequence = 0;
        requestedSequence = 0;

        if (type == ContactType.EXTERNAL) {
            availableClientsOnly = availableClients;
            if (view != null) {
                view.showLoading();
            }

            // Available clients go to the subclass. Other external searches use VisibilityFilter
            // with the same four flags that loadMoreSearchResults uses for external pages.
            if (this.availableClientsOnly) {
                searchAvailableClients(keyword, localOnly);
            } else {
                boolean includeCollaborators = !MepCoreManager.getInstance().getGroupManager().getSettings().isRestricted();
                fetchContacts(type, keyword, new VisibilityFilter(),
                        true, false, true, includeCollaborators,
                        isExternal, localOnly);
            }
        } else {
            boolean includeRelation = isAllContactType();
            boolean includeCollaborators = shouldIncludeCollaborators();
            // Non-external searches pass the same flag values that loadMoreSearchResults later
            // uses, so the first page and later pages use one query shape.
            fetchContacts(type, keyword, new RelationFilter(includeRelation),
                    false, true, includeRelation, includeCollaborators,
                    isExternal, localOnly);
        }
    }

    @Override
    public void setSearchActive(boolean isSearching) {
        searchMode = isSearching;
    }

    @Override
    public <T extends User> void fetchPresence(List<T> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            int size = contacts.size();
            int next;
            // Query presence in pages of 500 users
            for (int start = 0; start < size; start = next) {
                next = start + 500;
                int end = Math.min(size, next);
                List<T> page = contacts.subList(start, end);
                Log.d(TAG, "query presence pagination, {} - {}...", start, end);
                // Copies the loop variable into an effectively final local so the callback can log
                // this page's start.
                int pageStart = start;
                presenceManager.queryPresence(page, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "query presence pagination, {} - {} success", pageStart, end);
                        BinderListView view_ = view;
                        if (view_ != null) {
                            view_.showBinderList(contacts);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}",
                                pageStart, end, errorCode, errorMessage);
                    }
                });
            }
        }
    }

    @Override
    public void loadClients(final boolean isExternal, final boolean skipTeams, boolean availableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", availableClients);
        if (groupStore == null) {
            return;
        }
        this.contactType = ContactType.EXTERNAL;
        this.availableClientsOnly = availableClients;

        if (view != null) {
            view.showLoading();
        }

        if (this.availableClientsOnly) {
            searchAvailableClients(null, skipTeams);
        } else {
            reloadRelationContacts(isExternal, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    // The contact type is checked again because a loadContacts or search started
                    // in the meantime changes it, and then this result is not shown.
                    if (contactType == ContactType.EXTERNAL) {
                        User org = MyProfileInteractorImpl.getInstance().getOrganization();
                        // The organization is added only while external contacts are included and
                        // it is a group. The list is sorted whenever the organization is a group,
                        // and skipTeams is passed on as showContacts' includeTeams.
                        if (includeExternal && org.isGroup()) {
                            result.add(org);
                        }
                        if (org.isGroup()) {
                            result = sortByName(result);
                        }
                        showContacts(result, skipTeams);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideLoading();
                        view.setListItems(new ArrayList<>());
                    }
                }
            });
        }
    }

    /**
     * Creates contactMap or clears it, resets requestedSequence to 0 and loads the client page
     * from sequence 0. isExternal is passed on as skipGroupFetch.
     */
    public void reloadRelationContacts(boolean isExternal, final ResultCallback<List<User>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (groupStore != null) {
            if (view != null) {
                view.showLoading();
            }
            if (contactMap == null) {
                contactMap = new HashMap<>();
            }
            contactMap.clear();
            requestedSequence = 0;
            loadClientsBySequence(0, isExternal, callback);
        }
    }

    /**
     * Receives the non-ACD, non-SR teams split by group type, and may be called more than once.
     */
    abstract void showTeams(List<UserTeam> primaryTeams, List<UserTeam> secondaryTeams);

    /**
     * Called for the available-clients view. keyword is null when called from loadClients.
     */
    abstract void searchAvailableClients(String keyword, boolean isLocalOnly);

    @Override
    public void setIncludeExternal(boolean isExternal) {
        includeExternal = isExternal;
    }

    @Override
    public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> datas) {
        Log.i(TAG, "PresenceData: " + datas);

        if (searchMode) {
            if (view != null) {
                view.showPresence(datas);
            }
            return;
        }

        List<User> users = new ArrayList<>();
        if (contactMap != null) {
            users.addAll(contactMap.values());
        }
        if (pagedContacts != null) {
            users.addAll(pagedContacts);
        }

        for (PresenceInteractor.PresenceData data : datas) {
            for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
                User u = it.next();
                if (data.userId.equals(u.getUserId())) {
                    u.setStatus(data.status);
                    it.remove();
                }
            }
        }
        if (view != null) {
            view.showBinderList(null);
        }
    }

    /**
     * Follows the same map and view rules as the BinderInfo callbacks above, but for BasicUser
     * collaborators. Only creation is posted to the main thread; updates and deletions run on the
     * calling thread.
     */
    ObjectListener<BasicUser> collaboratorListener = new ObjectListener<BasicUser>() {
        @Override
        public void onItemsLoaded(Collection<BasicUser> collection) {
        }

        @Override
        public void onItemsCreated(final Collection<BasicUser> collection) {
            Log.d(TAG, "Collaborators onCreated: {}", collection);
            // Map and view changes for created collaborators run later on the main thread's
            // handler, not on the notifying thread.
            AppExecutors.mainHandler().post(() -> notifyCreated(collection));
        }

        private void notifyCreated(Collection<BasicUser> collection) {
            Log.d(TAG, "Collaborators 2 onCreated: {}", collection);
            List<User> willShow = new ArrayList<>();
            if (collection != null) {
                for (BasicUser u : collection) {
                    if (u.isDeactivated()) {
                        continue;
                    }
                    willShow.add(u);
                    if (contactMap != null) {
                        contactMap.put(u.getId(), u);
                    }
                }
            }

            // New collaborators are shown only in the external list, outside search and
            // available-clients mode.
            if (view == null || contactType != ContactType.EXTERNAL
                    || searchMode || availableClientsOnly) {
                return;
            }
            view.showBindersWithFlag(willShow, true);
        }

        @Override
        public void onItemsUpdated(Collection<BasicUser> collection) {
            Log.d(TAG, "Collaborators onUpdated: {}", collection);
            List<User> toShow = new ArrayList<>();
            List<User> toRemove = new ArrayList<>();

            if (collection != null) {
                for (BasicUser u : collection) {
                    if (u.isDeactivated()) {
                        if (!includeDeactivated && contactMap.containsKey(u.getId())) {
                            toRemove.add(u);
                            contactMap.remove(u.getId());
                        }
                    } else {
                        if (!contactMap.containsKey(u.getId())) {
                            toShow.add(u);
                            contactMap.put(u.getId(), u);
                        }
                    }
                }
            }

            // Same rule as for creates, with removed users going to showBinderPage and new ones to
            // showBindersWithFlag.
            if (view == null || contactType != ContactType.EXTERNAL
                    || searchMode || availableClientsOnly) {
                return;
            }
            view.showBinderPage(toRemove);
            view.showBindersWithFlag(toShow, true);
        }

        @Override
        public void onItemsDeleted(Collection<BasicUser> collection) {
            Log.d(TAG, "Collaborators onDeleted: {}", collection);
            if (collection != null) {
                for (BasicUser u : collection) {
                    if (contactMap != null) {
                        contactMap.remove(u.getId());
                    }
                }
            }
            // As with relation deletions, only available-clients mode or a missing view keeps this
            // list off the view.
            if (view == null || availableClientsOnly) {
                return;
            }
            // delete
            List<User> tempList = new ArrayList<>(collection);
            view.showBinderPage(tempList);
        }
    };

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getType()) {
            case 205:
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String id = bundle.getString("extra_arg_contacts_key");
                    if (orgTeamService != null) {
                        ResultCallback<GroupMember> callback = new ResultCallback<GroupMember>() {

                            @Override
                            public void onSuccess(GroupMember result) {
                                if (view != null) {
                                    view.showBinder(result);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                Log.d(TAG, "errorCode=" + errorCode + ",message=" + errorMessage);
                            }
                        };
                        boolean isEmail = bundle.getBoolean("extra_arg_is_email");
                        if (isEmail) {
                            orgTeamService.checkEmailRegistered3(id, callback);
                        } else { //we treat other cases as phone number.
                            orgTeamService.checkPhoneNumberRegistered3(id, callback);
                        }
                    }
                }
                break;
        }
    }
}
