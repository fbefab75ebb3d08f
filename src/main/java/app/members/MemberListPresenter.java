/*
 * Drives a meeting's member list screen. attachBinder must run first: it stores the binder,
 * registers on the event bus and creates the controller that bindView and most methods use.
 * bindView then sets the view and settings and listens to the controller. Member events call
 * reloadMembers, which fetches members and, while no team rows are cached, fetches team rows
 * first. Both paths end in updateDisplayMembers, which rebuilds displayMembers, applies RSVP
 * values and hands the list to the view. detach releases the controller and unregisters from the
 * bus, and detachView only drops the view.
 */
package app.members;



import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import android.text.TextUtils;

import app.call.util.MeetUtil;
import app.event.BusEvent;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PlanManager;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.workspace.MepCoreManager;

import core.AppContext;
import core.AppState;

import contact.ContactInfo;
import contact.MeetInfo;

import util.DateUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so only subclasses are instantiated. It is also the members data listener that
 * bindView registers while team rows are shown.
 */
public abstract class MemberListPresenter implements BinderListener, BinderRepository.MembersDataListener {
    private static final String TAG = "s";

    /**
     * Released in detach together with the controller.
     */
    protected final VendorMeetRepository subscriptions = new UserMeetsInteractor();

    protected String binderOwnerId;

    protected MemberListView view;
    protected UserBinder binder;
    /**
     * Holds the same object reference as binder, not a copy, so changes made through either field
     * show in both.
     */
    protected UserBinder binderSnapshot;
    /**
     * Created in attachBinder and set to null by detach. Methods that check for null skip their
     * work once detach has run.
     */
    protected BinderRepository memberManager;

    private final MyProfileInteractor configProvider = MyProfileInteractorImpl.getInstance();

    /**
     * Replaced as a whole by each successful reloadMembers fetch, never edited in place.
     */
    private List<BoardUser> binderMembers = new ArrayList<>();
    /**
     * Created in bindView. hasMeetInfoChanged and pushMeetInfoToView read it, so they need
     * bindView to have run.
     */
    protected Board settings;
    protected boolean hasLoaded = false;
    /**
     * Private and never reassigned, so it stays true: team-sourced members are hidden behind team
     * rows and the data listener is registered.
     */
    private boolean showTeams = true;
    protected String ownerName;

    /**
     * Team rows. subscribeTeams replaces this list, onMembersLoaded appends to it, and
     * onMembersRemovedData removes from it.
     */
    private List<BoardUser> teams = new ArrayList<>();
    protected int pageSize = 10;
    protected List<BoardUser> displayMembers = new ArrayList<>();
    /**
     * While true, neither the close event nor the delete callback finishes the view.
     */
    protected boolean deleted = false;

    @Override
    public boolean isBinderSecure() {
        return MeetUtil.canDeleteMeet(binder);
    }

    @Override
    public String getOwnerName() {
        // binderOwnerId is first set in bindView, so before bindView this returns an empty string.
        if (!TextUtils.isEmpty(binderOwnerId)) {
            Board board = new Board();
            board.setBoardId(binderOwnerId);
            return board.getName();
        }
        return "";
    }

    @Override
    public boolean hasMeetInfoChanged(MeetInfo meetInfo) {
        // Any one differing field makes the result true. For example, a form that matches in every
        // field except a reminder interval of 15 against 10 returns true.
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String agenda = binder.getMeetAgenda();
        boolean syncing = memberManager.isSyncing();
        boolean isVideoOn = settings.hasVideoOn();
        boolean isParticipantVideoOn = settings.hasParticipantVideoOn();
        boolean isMuteOnEntry = settings.hasMuteOnEntry();
        AppState appState = AppContext.getInstance().getAppState();
        // Without app state the repeat text stays "", and TextUtils.equals treats null and "" as
        // different. A form with a null repeat text therefore counts as changed.
        String repeat = "";
        if (appState != null) {
            RepeatEntity repeatEntity = appState.getRepeatService().toRepeatEntity(binder.getRrule());
            repeat = appState.getRepeatService().formatRepeat(repeatEntity);
        }
        return !TextUtils.equals(meetInfo.getTopic(), binder.getDisplayName())
                || !DateUtils.isSameTime(meetInfo.getStartTime(), startTime)
                || !DateUtils.isSameTime(meetInfo.getEndTime(), endTime)
                || !TextUtils.equals(agenda, meetInfo.getAgenda())
                || (syncing != meetInfo.isSyncing())
                || (isVideoOn != meetInfo.isVideoOn())
                || (isParticipantVideoOn != meetInfo.isParticipantVideoOn())
                || (isMuteOnEntry != meetInfo.isMuteOnEntry())
                || !TextUtils.equals(meetInfo.getRepeatText(), repeat)
                || !TextUtils.equals(meetInfo.getTimezone(), binder.getMeetTimezone())
                || meetInfo.getReminderInterval() != binder.getMeetReminderInterval()
                || meetInfo.isWaitingRoom() != binder.isWaitingRoomEnabled()
                || meetInfo.getWaitingRoomAudience() != binder.getWaitingRoomAudience()
                || meetInfo.isPasswordProtected() != binder.isPasswordProtected()
                || meetInfo.isPrivate() != binder.isPrivate();
    }

    @Override
    public void updateBinderProperties(Map<String, String> properties) {
        if (memberManager != null) {
            // With a null callback, the outcome of the update is not reported back here.
            memberManager.updateProperties(properties, null);
        }
    }

    @Override
    public List<ContactInfo> getMembersNeedingNotice(List<BoardUser> teamMembers) {
        // Collects the group ids of the team rows passed in. A null list leaves the id list empty,
        // so every team-sourced member with at least one team is returned.
        List<String> teamIds = new ArrayList<>();
        if (teamMembers != null) {
            for (BoardUser teamMember : teamMembers) {
                if (teamMember.isGroupType()) {
                    teamIds.add(teamMember.getGroupId());
                }
            }
        }

        List<ContactInfo> contactInfos = new ArrayList<>();
        for (BoardUser binderMember : binderMembers) {
            if (showTeams && binderMember.isFromTeam()) {
                List<String> userTeamList = binderMember.getTeams();
                // A member needs notice when any of its teams is missing from the passed rows. For
                // teams [A, B] against ids [A], containsAll is false and the member is added. An
                // empty team list always passes containsAll, so that member is skipped.
                if (!teamIds.containsAll(userTeamList)) {
                    contactInfos.add(ContactInfo.fromUserObject(binderMember));
                }
            }
        }
        return contactInfos;
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void attachBinder(UserBinder userBinder) {
        // Must be balanced by detach. EventBus throws if the same object registers twice, so a
        // second attachBinder call without detach fails here.
        EventBus.getDefault().register(this);
        binder = userBinder;
        binderSnapshot = binder;
        Board userObject = new Board();
        userObject.setBoardId(binder.getBoardId());
        ownerName = userObject.getOriginalSessionKey();
        // A new controller on each attach. bindView and the reload paths depend on it being set.
        memberManager = new BinderController();

        // fetch the session owner's capabilities
        PlanManager.getInstance().fetchSessionOwnerCap(binder.getMeetSessionKey(),
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Log.e(TAG, "fetchSessionOwnerCap errorCode={},message={}", errorCode, msg);
                    }
                });
    }

    /**
     * Does nothing after detach. On success it replaces binderMembers, then either fetches team
     * rows or rebuilds the display directly.
     */
    private void reloadMembers() {
        Log.d(TAG, "reloadMembers()");
        if (memberManager != null) {
            memberManager.fetchRecentBinders(new ResultCallback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> members) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    binderMembers = members;
                    // Team rows are fetched only while the cache is empty. A board with no team
                    // rows therefore refetches them on every reload.
                    if (showTeams && teams.isEmpty()) {
                        subscribeTeams();
                    } else {
                        updateDisplayMembers();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, msg);
                }
            });
        }
    }

    private void updateDisplayMembers() {
        // Names come only from non-team rows. Team rows added below still take part in the RSVP
        // lookup by their display name.
        List<String> displayNames = new ArrayList<>();
        // Cleared in place, so the list object handed to the view earlier is the one being
        // rebuilt.
        displayMembers.clear();
        for (BoardUser boardUser : binderMembers) {
            // Hide team members while we show teams.
            if (showTeams && boardUser.isFromTeam()) {
                continue;
            }
            displayMembers.add(boardUser);
            displayNames.add(boardUser.getDisplayName());
        }
        if (showTeams) {
            displayMembers.addAll(teams);
        }

        if (memberManager != null) {
            memberManager.checkMembersExist(binder, displayNames, true,
                    new ResultCallback<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> result) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", result);
                            // Rows with an empty name, or with no entry in the result, keep their
                            // previous order. With the result {"Ann": 2}, only the row named Ann
                            // gets order 2.
                            for (BoardUser boardUser : displayMembers) {
                                if (!TextUtils.isEmpty(boardUser.getDisplayName())) {
                                    Integer rsvp = result.get(boardUser.getDisplayName());
                                    if (rsvp != null) {
                                        boardUser.setOrder(rsvp);
                                    }
                                }
                            }
                            if (view != null) {
                                view.showMembers(displayMembers);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            // Can't get rsvp status
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}",
                                    errorCode, errorMsg);
                            // The list is still shown on error, just without fresh RSVP values.
                            if (view != null) {
                                view.showMembers(displayMembers);
                            }
                        }
                    });
        }
    }

    private void subscribeTeams() {
        // Cleared before the fetch, so team rows read while the request is pending are empty.
        teams.clear();
        memberManager.fetchBinderMembers(new ResultCallback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> teamList) {
                Log.d(TAG, "subscribeTeams teams = {}", teamList);
                // the team rows: the board's team entries among its members (the others are binderMembers already)
                teams = new ArrayList<>();
                // Only group-type entries are kept as team rows.
                for (BoardUser member : teamList) {
                    if (member.isGroupType()) {
                        teams.add(member);
                    }
                }
                updateDisplayMembers();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
                // On failure the display is rebuilt without team rows. Since teams stays empty,
                // the next reload tries the fetch again.
                updateDisplayMembers();
            }
        });
    }

    /**
     * Needs settings and the controller, so it must run after bindView and before detach. It calls
     * showProgress before passing the new meeting info.
     */
    private void pushMeetInfoToView() {
        if (view != null) {
            view.showProgress();
            MeetInfo meetInfo = new MeetInfo();
            // The same rule as isEditable: inviting is allowed, or the controller is still
            // syncing.
            boolean isEditable = canInviteMembers() || memberManager.isSyncing();
            meetInfo.setEditable(isEditable);
            meetInfo.setManageable(canManageMembers());
            meetInfo.setInvitable(canInviteMembers());

            meetInfo.setVendorRecordingType(settings.getVendorRecordingType());
            meetInfo.setVideoOn(settings.hasVideoOn());
            meetInfo.setParticipantVideoOn(settings.hasParticipantVideoOn());
            meetInfo.setMuteOnEntry(settings.hasMuteOnEntry());
            view.updateMeetInfo(binder, meetInfo);
        }
    }

    @Override
    public void detach() {
        // Subscriptions and controller are released before the bus registration made in
        // attachBinder is removed.
        subscriptions.release();
        if (memberManager != null) {
            memberManager.release();
            memberManager = null;
        }
        EventBus.getDefault().unregister(this);
    }

    public boolean canInviteMembers() {
        // True only when both the organization's member feature and the access manager allow
        // inviting.
        boolean isTeamFeatureEnabled = configProvider.getOrganization().isMemberFeatureEnabled();
        return isTeamFeatureEnabled && MepCoreManager.getInstance()
                .getAclManager().isInviteAllowed();
    }

    /**
     * Returns exactly what canInviteMembers returns.
     */
    public boolean canInvite() {
        return canInviteMembers();
    }

    /**
     * The same rule pushMeetInfoToView gives the view: invitable, or the member list still syncing.
     */
    public boolean isEditable() {
        return canInviteMembers() || memberManager.isSyncing();
    }

    @Override
    public void detachView() {
        // Callbacks still arrive afterward, but every view update is guarded by a null check.
        view = null;
    }

    @Override
    public void onMembersLoaded(List<BoardUser> members) {
        // Appends without checking for entries already present.
        teams.addAll(members);
        updateDisplayMembers();
    }

    @Override
    public List<BoardUser> getAllMembers() {
        // Returns a new list, binder members first and team rows after, so a caller changing it
        // leaves this state untouched.
        List<BoardUser> allMembers = new ArrayList<>(binderMembers);
        allMembers.addAll(teams);
        return allMembers;
    }

    @Override
    public boolean isBinderArchived() {
        return BinderUtil.canWriteMeet(binder);
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // 194: event type on which this screen is closed
        if (event.getEventType() == 194) {
            // Uses the same guard as the controller's delete callback.
            if (view != null && !deleted) {
                view.finish();
            }
        }
    }

    /**
     * Compares start, end and timezone. When ignoreRepeat is false, the formatted repeat text is
     * compared too, so a repeat-only edit counts as a time change only in that case.
     */
    protected boolean isTimeChanged(MeetInfo meetInfo, boolean ignoreRepeat) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String repeat = "";
        AppState appState = AppContext.getInstance().getAppState();
        if (appState != null) {
            RepeatEntity repeatEntity = appState.getRepeatService().toRepeatEntity(binder.getRrule());
            repeat = appState.getRepeatService().formatRepeat(repeatEntity);
        }
        boolean isTimeChanged = !DateUtils.isSameTime(meetInfo.getStartTime(), startTime)
                || !DateUtils.isSameTime(meetInfo.getEndTime(), endTime)
                || !TextUtils.equals(meetInfo.getTimezone(), binder.getMeetTimezone());
        if (!ignoreRepeat) {
            isTimeChanged = isTimeChanged || !TextUtils.equals(meetInfo.getRepeatText(), repeat);
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isTimeChanged);
        return isTimeChanged;
    }

    @Override
    public void onMembersUpdated(List<BoardUser> members) {
        // The passed list is ignored; the display is rebuilt from the current fields.
        updateDisplayMembers();
    }

    @Override
    public void onMembersRemovedData(List<BoardUser> members) {
        // Removal relies on equals, so only entries that compare equal to the passed rows are
        // dropped.
        teams.removeAll(members);
        updateDisplayMembers();
    }

    public boolean canManageMembers() {
        boolean isTeamFeatureEnabled = configProvider.getOrganization().isMemberFeatureEnabled();
        // Same as canInviteMembers, but asks the access manager about managing instead of
        // inviting.
        return isTeamFeatureEnabled && MepCoreManager.getInstance()
                .getAclManager().isManageAllowed();
    }

    @Override
    public void bindView(MemberListView v) {
        // Reads binder and memberManager, so attachBinder must have run first.
        view = v;
        settings = new Board();
        settings.setBoardId(binder.getBoardId());
        // Sets the id that getOwnerName reads.
        binderOwnerId = binder.getMeetOriginalBoardId();
        // Add, remove, member-update and thumbnail events reload members. Error, failure,
        // update-failure and up-to-date-change events refresh the meeting info, delete closes the
        // view, and the other events are only logged.
        memberManager.addBinderListener(new BinderRepository.BinderEventListener() {

            @Override
            public void onMembersAdded(List<BoardUser> members) {
                reloadMembers();
            }

            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);
            }

            @Override
            public void onMembersRemoved(List<BoardUser> members) {
                reloadMembers();
            }

            @Override
            public void onErrorReceived(int errorCode, String errorMsg) {
                pushMeetInfoToView();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                pushMeetInfoToView();
            }

            @Override
            public void onUpToDateChanged(boolean isUpdated) {
                // Runs both refreshes whatever the flag's value.
                pushMeetInfoToView();
                reloadMembers();
            }

            @Override
            public void onDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null && !deleted) {
                    view.finish();
                }
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember bm) {
                BinderCallbackLogger.logUserEnterBinder(this, bm);
            }

            @Override
            public void onUpdateFailed(int errorCode, String errorMsg) {
                pushMeetInfoToView();
            }

            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            @Override
            public void onMembersUpdated(List<BoardUser> members) {
                reloadMembers();
            }

            @Override
            public void onThumbnailUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers();
            }

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onTyping(BoardUser bm, long timestamp) {
                BinderCallbackLogger.logMemberTyping(this, bm, timestamp);
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logUpToDate(this);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }
        });
        // Passes no callback, so the result arrives only through the listener events above.
        memberManager.loadBinderDetails(binder, null);
        // Always true here, so the presenter is always registered as the data listener.
        if (showTeams) {
            memberManager.registerDataListener(this);
        }
    }
}
