/*
 * Keeps the member list of one binder for an attached view. It loads binder details through a
 * BinderController, splits and sorts members by binder type, and pushes the result to the view
 * along with presence data. bindBinder must run before attachView, because attachView,
 * canAddMembers and refreshList all read the bound binder. Controller callbacks, EventBus events,
 * presence updates and team data callbacks all lead into applyMembers or refreshList, which
 * rebuild the shown list from the shared boardMembers, otherMembers and teams lists. The view is
 * cleared in onStop, so asynchronous callbacks check it for null before updating it.
 */
package app.workflow;


import org.greenrobot.eventbus.Subscribe;
import android.content.DialogInterface;

import app.event.BusEvent;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.ParticipantInfo;
import app.workspace.AclManager;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.collection.ArraySet;

import org.greenrobot.eventbus.EventBus;

class MemberListPresenter implements ConversationSettingsPresenter2, BinderRepository.MembersDataListener, PresenceManager.PresenceListener {
    private static final String TAG = "w";

    private final PresenceManager presenceManager;
    private ConversationSettingsView view;
    private UserBinder binder;

    /**
     * Created in bindBinder with the bound binder's board id. applyMembers, isTeamMember and
     * showTeamSection read its type, deleted users and latest workflow from it.
     */
    private Board binderData;
    /**
     * When true, team-origin users are skipped in boardMembers and otherMembers during refreshList
     * and shown through the teams list instead. attachView also registers for team data only while
     * it is set.
     */
    private boolean includeTeams = true;
    /**
     * Set by the binder listener on up-to-date or routing events. Once it is true, hasOwnerCap
     * reads the self board user's status instead of the binder's own, and isUpToDate reports it.
     */
    private boolean loaded = false;
    /**
     * Members from the last fetch that applyMembers kept as normal; its size is the total that
     * refreshList passes on.
     */
    private final List<BoardUser> boardMembers = new ArrayList<>();
    /**
     * Deleted users kept by the binder-type rule in applyMembers, plus pending deleted users when
     * the board is channel bound.
     */
    private final List<BoardUser> otherMembers = new ArrayList<>();

    /**
     * Team entries: replaced as a whole by subscribeTeams, appended to by onMembersLoaded and
     * trimmed by onMembersRemovedData.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Last list handed to updateView. It is kept even with no view attached, so onPresenceUpdated
     * can set statuses on it.
     */
    private final List<BoardUser> allMembers = new ArrayList<>();
    /**
     * Assignee status map read from the board. updateView refreshes it only while a view is
     * attached, and getMembersById returns it as is.
     */
    private final HashMap<String, ParticipantInfo> presenceMap = new HashMap<>();

    /**
     * Set through setGuest. It chooses which half of a split list reaches the view in
     * showFilteredMembers and showTeamSection.
     */
    private boolean filterEnabled;
    private final BinderRepository controller;

    /**
     * The event listener is registered on the new controller right away, so no binder event is
     * lost once loading starts.
     */
    public MemberListPresenter() {
        filterEnabled = false;
        controller = new BinderController();
        controller.addBinderListener(binderListener);
        presenceManager = MepCoreManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(final ConversationSettingsView view) {
        this.view = view;
        if (includeTeams) {
            controller.registerDataListener(this);
        }
        // Reset before loading, so hasOwnerCap falls back to the binder's status until the
        // controller reports the binder up to date again.
        loaded = false;
        controller.loadBinderDetails(binder, null);

        // Paired with removeListener in onStop, so a view attached again after a stop registers
        // again.
        presenceManager.addListener(this);
    }

    @Override
    public void bindBinder(final UserBinder binder) {
        this.binder = binder;
        binderData = new Board();
        binderData.setId(binder.getBoardId());
        includeTeams = true;

        // Paired with the unregister in destroy; onSubscribeEvent receives BusEvent posts only
        // between the two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
        controller.release();
    }

    @Override
    public void onStop() {
        // Dropping the view makes late callbacks skip their view updates, while updateView still
        // records allMembers.
        view = null;
        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }
    }

    @Override
    public Board getConversation() {
        return controller == null ? null : controller.getProfile();
    }

    @Override
    public void onMembersLoaded(final List<BoardUser> members) {
        // Appends the loaded entries to the current team list and rebuilds the display at once.
        teams.addAll(members);
        refreshList();
    }

    @Override
    public List<BoardUser> getMembers() {
        List<BoardUser> list = new ArrayList<>();
        list.addAll(boardMembers);
        if (includeTeams) {
            list.addAll(teams);
        }
        return list;
    }

    @Override
    public void setGuest(boolean guest) {
        filterEnabled = guest;
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only events of this one type trigger a reload; all other events are ignored.
        if (event.getType() == 221) {
            reload();
        }
    }

    @Override
    public void onMembersUpdatedData(List<BoardUser> members) {
        refreshList();
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> datas) {
        // Presence entries are matched by user id against each member's user id. The first
        // match takes the status, and the view is then refreshed with a null list.
        for (PresenceInteractor.PresenceData data : datas) {
            for (User user : allMembers) {
                if (data.userId.equals(user.getUserId())) {
                    user.setStatus(data.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.onMembersUpdated(null);
        }
    }

    @Override
    public void onMembersRemovedData(List<BoardUser> members) {
        // removeAll drops every entry equal to any removed member before the display is rebuilt.
        teams.removeAll(members);
        refreshList();
    }

    @Override
    public boolean canAddMembers() {
        final boolean canAddMember;
        AclManager aclManager = MepCoreManager.getInstance().getAclManager();

        // Checks run in order, and the first failing one returns false. An inactive binder, an
        // online meeting, or a conversation that is not a visible meet rules out adding before any
        // capability check. For example, a visible-meet conversation whose self status is 0, in an
        // unrestricted organization and not a relation binder, passes when the ACL allows creating
        // boards.
        if (binder.isInactive()) {
            return false;
        } else if (BinderUtil.isOnlineMeet(binder)) {
            return false;
        } else if (binder.isConversation() && !BinderUtil.isVisibleMeet(binder)) {
            return false;
        }
        canAddMember = hasOwnerCap();
        if (!canAddMember) {
            return false;
        }
        if (!aclManager.canCreateBoard()) {
            return false;
        }
        // A restricted organization allows adding only to binders the user owns, and relation
        // binders further require an admin organization.
        if (MyProfileInteractorImpl.getInstance().getOrganization().isRestricted() && !binder.isOwner()) {
            return false;
        }
        return !binder.isRelation() || MyProfileInteractorImpl.getInstance().getOrganization().isAdmin();
    }

    /**
     * Fetches binders by status and feeds the members to applyMembers. Errors are ignored, so the
     * previous lists stay on screen.
     */
    private void reload() {
        if (controller != null) {
            controller.fetchBindersByStatus(true, new ResultCallback<>() {
                @Override
                public void onSuccess(final List<BoardUser> members) {
                    applyMembers(members);
                }

                @Override
                public void onError(final int errorCode, final String message) {
                }
            });
        }
    }

    @Override
    public void removeMember(BoardUser boardUser) {
        // A null member returns before any request is made.
        if (boardUser == null) {
            return;
        }
        if (controller != null) {
            controller.leaveBinder(boardUser, new ResultCallback<>() {
                @Override
                public void onSuccess(final Void result) {
                    Log.i(TAG, "removeMember: completed");
                    if (controller != null) {
                        // After a successful leave, owner-delegate settings are checked only for
                        // plain-visible boards. A true value under has_board_owner_delegate shows
                        // the permission-denied view; a missing key or false does nothing.
                        if (BinderUtil.isPlainVisible(binderData)) {
                            controller.fetchSettings(new ResultCallback<>() {
                                @Override
                                public void onSuccess(final Map<String, Object> settings) {
                                    if (settings.containsKey("has_board_owner_delegate")) {
                                        boolean value = (Boolean) settings.get("has_board_owner_delegate");
                                        Log.i(TAG, "fetchOwnerCap: value={}", value);
                                        if (view != null && value) {
                                            view.showPermissionDenied();
                                        }
                                    }
                                }

                                @Override
                                public void onError(final int errorCode, final String message) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        // The dialog action retries with the same member through removeMember, so
                        // each failed attempt can show the dialog again.
                        view.showConfirmDialog(errorCode, (dialog1, which) -> retry(boardUser, dialog1, which));
                    }
                }

                private void retry(BoardUser boardUser, DialogInterface dialog, int which) {
                    removeMember(boardUser);
                }
            });
        }
    }

    /**
     * The presence map is reloaded before the view receives the members. allMembers is replaced on
     * every call, so presence updates always apply to the latest list.
     */
    private void updateView(List<BoardUser> members, int total) {
        if (view != null) {
            presenceMap.clear();
            presenceMap.putAll(BinderActionUtil.getAssigneeStatusMap(binderData));
            view.updateMembers(members, total);
        }
        allMembers.clear();
        allMembers.addAll(members);
    }

    private void applyMembers(List<BoardUser> members) {
        List<BoardUser> filtered = new ArrayList<>();
        List<BoardUser> normalList = new ArrayList<>();
        if (members != null) {
            for (BoardUser m : members) {
                // Excluded members are set aside unless the board is an inbox and
                // isAccessTypeThreeHundred holds for them, in which case they stay with the normal
                // members. For example, an excluded member of that type on an inbox board is kept,
                // while the same member on any other board is set aside.
                if (m.isExcluded() && (!binderData.isInbox() || !m.isAccessTypeThreeHundred())) {
                    filtered.add(m);
                } else {
                    normalList.add(m);
                }
            }
        }
        boardMembers.clear();
        boardMembers.addAll(normalList);
        otherMembers.clear();

        boolean isChat = binderData.isConversation();
        boolean isRelation = binderData.isRelation();
        boolean isAdmin = MyProfileInteractorImpl.getInstance().getOrganization().isAdmin();
        List<BoardUser> deletedUsers = binderData.getDeletedUsersWithCover();
        Iterator<BoardUser> itr = deletedUsers.iterator();
        // Only the users matching the binder type's rule are kept, all others are dropped.
        while (itr.hasNext()) {
            BoardUser u = itr.next();
            // Each deleted user is kept by the first branch that matches. On relation boards only
            // pending users are kept. Otherwise the kept users are those with
            // isAccessTypeThreeHundred, the chat user whose display name equals the owner's,
            // pending users on inboxes when the organization is admin, or workflow assignees on
            // transactions. A board of none of these types keeps only isAccessTypeThreeHundred
            // users.
            if (isRelation) {
                if (u.isPending()) {
                    continue;
                }
            } else if (u.isAccessTypeThreeHundred()) {
                continue;
            } else if (isChat) {
                BoardUser owner = BinderUtil.findOwner(binderData);
                if (u.getDisplayName().equals(owner.getDisplayName())) {
                    continue;
                }
            } else if (binderData.isInbox()) {
                if (isAdmin && u.isPending()) {
                    continue;
                }
            } else if (binderData.isTransaction()) {
                if (isTeamMember(u)) {
                    continue;
                }
            }
            itr.remove();
        }

        otherMembers.addAll(deletedUsers);
        // Channel-bound boards also show pending users from the full deleted list, skipping any
        // already added.
        if (BinderUtil.isChannelBound(binderData)) {
            for (BoardUser u : binderData.getDeletedUsers()) {
                if (!otherMembers.contains(u) && u.isPending()) {
                    otherMembers.add(u);
                }
            }
        }
        refreshList();
    }

    /**
     * Same flow as reload, but through fetchMembersByStatus; the listener calls it when the binder
     * becomes up to date.
     */
    private void refreshMembers() {
        if (controller != null) {
            controller.fetchMembersByStatus(true, new ResultCallback<>() {
                @Override
                public void onSuccess(final List<BoardUser> members) {
                    applyMembers(members);
                }

                @Override
                public void onError(final int errorCode, final String message) {
                }
            });
        }
    }

    /**
     * Compares the user's display name with the names collected from the latest workflow's step
     * assignees; on non-transaction boards it never matches.
     */
    private boolean isTeamMember(BoardUser u) {
        if (binderData.isTransaction()) {
            List<String> multiAssignees = getTeamUserIds(binderData.getLatestWorkflow());
            if (multiAssignees != null) {
                for (String id : multiAssignees) {
                    if (u.getDisplayName().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears teams at once, then replaces the list object with the fetched result without
     * rebuilding the display; the new teams appear at the next refreshList.
     */
    private void subscribeTeams() {
        teams.clear();
        controller.fetchBinderMembers(new ResultCallback<>() {
            @Override
            public void onSuccess(List<BoardUser> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Status 0 grants the capability. Before load the bound binder's status decides; after load
     * the self board user's status decides, and a missing self user denies it.
     */
    private boolean hasOwnerCap() {
        final boolean hasOwnerCap;
        if (this.loaded) {
            BoardUser self = binderData.getSelfBoardUser();
            hasOwnerCap = self != null && self.getStatus() == 0;
        } else {
            hasOwnerCap = binder.getStatus() == 0;
        }
        return hasOwnerCap;
    }

    /**
     * Splits the sorted list into users that are pending or have isAccessTypeThreeHundred, and the
     * rest. count tallies split-off users that are not deleted, plus deleted pending ones when the
     * binder has a meet channel. With the filter on, the view gets the rest and total minus count;
     * otherwise it gets only the split-off users with count. For example, with total 4 and two
     * live pending users, guests see the other members with total 2. A null or empty list updates
     * nothing.
     */
    private void showFilteredMembers(List<BoardUser> members, final int total) {
        if (members == null || members.isEmpty()) {
            return;
        }
        List<BoardUser> filtered = new ArrayList<>();
        int count = 0;
        for (BoardUser m : members) {
            if (m.isAccessTypeThreeHundred() || m.isPending()) {
                filtered.add(m);
                if (!m.isBoardUserDeleted() || (m.isPending() && BinderUtil.hasMeetChannel(binder))) {
                    count++;
                }
            }
        }
        members.removeAll(filtered);
        if (filterEnabled) {
            updateView(members, total - count);
        } else {
            updateView(filtered, count);
        }
    }

    /**
     * Rows from boardMembers, otherMembers and, with teams on, the team list are sorted together
     * using the shared member comparator, then turned back into users. The highlight flag is set
     * on every row before sorting and cleared afterwards. The binder type then picks the filtered
     * split, the team-section split or a plain update, each with boardMembers.size() as the total.
     */
    private void refreshList() {
        List<ChatRow> rows = new ArrayList<>();
        for (BoardUser boardUser : boardMembers) {
            if (includeTeams && boardUser.isFromTeam()) {
                continue;
            }
            ChatRow row = ChatRow.of(boardUser);
            row.setHighlighted(true);
            rows.add(row);
        }

        for (BoardUser boardUser : otherMembers) {
            if (includeTeams && boardUser.isFromTeam()) {
                continue;
            }
            ChatRow row = ChatRow.of(boardUser);
            row.setHighlighted(true);
            rows.add(row);
        }

        if (includeTeams) {
            for (BoardUser boardUser : teams) {
                ChatRow row = ChatRow.of(boardUser);
                row.setHighlighted(true);
                rows.add(row);
            }
        }

        Collections.sort(rows, ConversationSettingsPresenter.memberComparator);

        List<BoardUser> members = new ArrayList<>();
        for (ChatRow row : rows) {
            row.setHighlighted(false);
            members.add(row.getUser());
        }

        if (binder.isRelation() || binder.isConversation() || binder.isInbox()) {
            showFilteredMembers(members, boardMembers.size());
        } else if (binder.isBoardType100()) {
            showTeamSection(members, boardMembers.size());
        } else {
            updateView(members, boardMembers.size());
        }
    }

    /**
     * Moves members whose display name matches a latest-workflow assignee into a separate list,
     * stopping once as many members as there are distinct names have been found; count includes
     * only undeleted ones. With no workflow the name list is empty, so the loop stops at the first
     * member, and non-guest views receive an empty list with total 0.
     */
    private void showTeamSection(List<BoardUser> members, final int total) {
        if (members == null || members.isEmpty()) {
            return;
        }
        List<String> multiAssignees = getTeamUserIds(binderData.getLatestWorkflow());
        List<BoardUser> assignees = new ArrayList<>();
        int count = 0;
        for (BoardUser m : members) {
            if (assignees.size() == multiAssignees.size()) {
                break;
            }
            for (String id : multiAssignees) {
                if (id.equals(m.getDisplayName())) {
                    assignees.add(m);
                    if (!m.isBoardUserDeleted()) {
                        count++;
                    }
                }
            }
        }
        members.removeAll(assignees);
        if (filterEnabled) {
            updateView(members, total - count);
        } else {
            updateView(assignees, multiAssignees.size());
        }
    }

    /**
     * ArraySet drops duplicate names, so an assignee of several steps is listed once; the returned
     * order is the set's, not the order of the steps.
     */
    private List<String> getTeamUserIds(Workflow lastWorkflow) {
        if (lastWorkflow == null) {
            return Collections.emptyList();
        }
        final ArraySet<String> ids = new ArraySet<>();
        for (final WorkflowStep step : lastWorkflow.getFilteredSteps()) {
            for (final BoardUser user : step.getAssignees()) {
                ids.add(user.getDisplayName());
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * On success the same users are passed to the view's onMembersUpdated; failures are only
     * logged.
     */
    @Override
    public <T extends User> void queryPresence(List<T> users) {
        presenceManager.fetchPresences(users, new ResultCallback<>() {
            @Override
            public void onSuccess(final Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.onMembersUpdated(users);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    @Override
    public boolean isUpToDate() {
        return loaded;
    }

    @Override
    public Map<String, ParticipantInfo> getMembersById() {
        return presenceMap;
    }

    @Override
    public void selectMember(BoardUser user) {
        // view is used before the request is sent, so this must be called while a view is
        // attached. The progress indicator is hidden on either outcome, and a failure offers a
        // dialog that repeats the call for the same user.
        view.showProgress();
        controller.removeBinder(user, new ResultCallback<>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showConfirmDialog(errorCode, (dialog, which) -> retry(user, dialog, which));
                }
            }

            private void retry(BoardUser user, DialogInterface dialog, int which) {
                selectMember(user);
            }
        });
    }

    /**
     * Most callbacks only log through BinderCallbackLogger. Becoming up to date marks the data
     * loaded and refetches members, plus teams when they are on. Routing updates mark it loaded
     * and reload, and member added, updated, removed or cleared events reload.
     */
    private final BinderRepository.BinderEventListener binderListener = new BinderRepository.BinderEventListener() {
        @Override
        public void onUpToDate() {
            BinderCallbackLogger.logThumbnailUpdated(this);
        }

        @Override
        public void onUpToDateChanged(boolean upToDate) {
            loaded = true;
            refreshMembers();
            if (includeTeams) {
                subscribeTeams();
            }
        }

        @Override
        public void onTyping(BoardUser user, long ts) {
            BinderCallbackLogger.logMemberTyping(this, user, ts);
        }

        @Override
        public void onStatusChanged(int resource) {
            BinderCallbackLogger.logContentEdited(this, resource);
        }

        @Override
        public void onSessionsUpdated() {
            BinderCallbackLogger.logSessionsUpdated(this);
        }

        @Override
        public void onRsvpUpdated() {
            BinderCallbackLogger.logRsvpUpdated(this);
        }

        @Override
        public void onBoardUpdated() {
            BinderCallbackLogger.logBoardUpdated(this);
        }

        @Override
        public void onRoutingUpdated() {
            loaded = true;
            reload();
        }

        @Override
        public void onMembersUpdated(List<BoardUser> userList) {
            reload();
        }

        @Override
        public void onMembersRemoved(List<BoardUser> boardUsers) {
            reload();
        }

        @Override
        public void onMembersAdded(List<BoardUser> boardUsers) {
            reload();
        }

        @Override
        public void onMemberChanged(BinderRepository.BinderMember member) {
            BinderCallbackLogger.logUserEnterBinder(this, member);
        }

        @Override
        public void onErrorReceived(int errorCode, String errorMsg) {
            BinderCallbackLogger.logUpToDateFailed(this, errorCode, errorMsg);
        }

        @Override
        public void onDeleted() {
            BinderCallbackLogger.logBinderDeleted(this);
        }

        @Override
        public void onCleared() {
            reload();
        }

        @Override
        public void onUpdateFailed(int errorCode, String errorMsg) {
            BinderCallbackLogger.logLoadFailed(this, errorCode, errorMsg);
        }

        @Override
        public void onFailed(int errorCode, String errorMsg) {
            BinderCallbackLogger.logLoadError(this, errorCode, errorMsg);
        }
    };

}
