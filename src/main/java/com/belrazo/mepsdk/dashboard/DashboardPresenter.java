/*
 * Drives a dashboard screen by gathering binders, meets, contact relations, folders, quick links,
 * feeds and processing counts from the core managers, then pushing sorted and trimmed slices of
 * them to a DashboardView. initialize creates or fetches the managers and registers observers,
 * attachView stores the view and runs the first loads, and release unregisters them again.
 * detachView only drops the view, so every callback checks view for null before drawing. Listener
 * callbacks edit in-memory state (the three binder sections, ongoingMeets, relationItems,
 * folderList) and then redraw only the matching section. A Timer refreshes the meet list every
 * five minutes and posts each tick back through a Handler.
 */
package com.belrazo.mepsdk.dashboard;



import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import core.AppContext;
import app.chatsearch.MeetActionUtils;
import channel.ChannelRepo;
import app.res.FeatureConfig;
import app.res.MepClientInternal;
import app.settings.ConfigManager;
import app.event.BusEvent;
import app.util2.BinderUtil;
import app.util2.ConnectionStatusManager;
import app.interactor.BinderTransactionService;
import app.interactor.ChatMessage;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.SRChannelListInteractorImpl;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.VendorMeetRepository;
import app.workspace.AclManager;
import app.workspace.ChangeListener;
import app.workspace.ConversationManager;
import app.workspace.GeneralSubscriptionManager;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.PresenceManager;
import app.workspace.SubscriptionManager;
import app.workspace.TransactionManager;
import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.Feed;
import app.model2.FormWidget;
import app.model2.TemplateEntity;
import app.model2.User;
import app.model2.UserBinder;
import modules.ModuleInstaller;
import presenter.BasePresenter;
import app.chat.transaction.ProcessManager;
import app.scanner.QrScannerModule;
import app.qrscanner.api.QrScannerFeature;
import app.actionitems.ChatPagingState;
import app.actionitems.SearchResultItem;
import app.actionitems.ContactsPresenter;
import app.actionitems.ShortcutItem;
import app.actionitems.WebAppLink;
import app.call.util.BinderTransactionUtil;
import app.call.util.GeneralFeedsUtil;
import app.call.util.ModuleInfoProvider;
import app.call.util.QuickLinksUtil;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves as the listener for every interface listed here. initialize and attachView
 * register it with the managers, and release removes those registrations, so callbacks can arrive
 * at any time between those calls, including while no view is attached.
 */
public class DashboardPresenter implements app.actionitems.DashboardPresenter, BinderTransactionService.TransactionListener, VendorMeetRepository.MeetingStateListener, PresenceManager.PresenceListener, MyProfileInteractor.MyProfileListener, ChangeListener<FormWidget>, ProcessManager.ResultListener, AclManager.ChangeListener, MyProfileInteractor.UserListener {
    private static final String TAG = "DashboardPresenter";
    /**
     * 5 * 60 * 1000 = 300000 ms, the period between timer-driven meet list refreshes.
     */
    private static final long REFRESH_ONGOING_MEET_TIMER_PERIOD_MS = 5 * 60 * 1000;
    /**
     * Side length in pixels passed to generateQrCode when the QR thumbnail is rendered.
     */
    private static final int QR_CODE_SIZE_PX = 600;
    /**
     * Module name passed to requestInstall when the QR scanner module is not yet present, and also
     * written to the install-state log.
     */
    private static final String QR_MODULE_NAME = "QRScanner";
    /**
     * Compared with each user tag's type in findQrCodeItem; the first tag with this type supplies
     * the QR URL.
     */
    private static final String USER_ITEM_TYPE_QR_CODE = "qrcode_url";

    /**
     * Number of items a section shows before the rest are summarised as a hidden count plus an
     * unread total; refreshRelations, handleProjectChange and updateTeamBinders all use it.
     */
    private static final int NUM_ITEMS_TO_SHOW = 3;

    private DashboardView view;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, and
     * timer ticks are posted here so refreshMeetList runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Null while no refresh schedule is running; startTimer only creates a Timer when this is
     * null, and stopTimer sets it back to null.
     */
    private Timer refreshTimer;
    /**
     * Meets that are started and whose RSVP status is not 20; several meet callbacks add and
     * remove entries, and handleOngoingMeetChange prunes the list before each display.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();

    /**
     * Project, team and inbox sections, filled in bulk by distributeBinders and then edited one
     * binder at a time by the transaction callbacks.
     */
    private List<UserBinder> projectBinders = new ArrayList<>();
    private List<UserBinder> teamBinders = new ArrayList<>();
    private List<UserBinder> inboxBinders = new ArrayList<>();
    /**
     * Null until refreshRelations first runs; after that it holds at most NUM_ITEMS_TO_SHOW
     * visible relation entries, and presence updates are applied to the statuses it holds.
     */
    private List<SearchResultItem> relationItems;

    private BinderTransactionService binderListManager;
    private VendorMeetRepository meetManager;
    private PresenceManager presenceManager;
    private TransactionManager orgManager;
    private ProcessManager processingTracker;
    private ConversationManager binderManager;

    private UserRelationInteractorImpl audioCallManager;

    private NoteObserver noteListener;
    private TaskObserver taskListener;
    private GroupStore relationManager;
    private ChannelRepo folderManager;

    private SRChannelListInteractorImpl scheduleManager;

    private ConnectionStatusManager connectionStatusManager;
    /**
     * Built in attachView and handed to startListening in onError, so onError only passes a real
     * callback once attachView has run.
     */
    private ResultCallback<Integer> connectionStatusCallback;

    /**
     * The same observer class serves group changes and shared-board changes, and every create,
     * update or delete from either one rebuilds the relation section.
     */
    private final ObjectListener<BinderInfo> relationObserver = new RelationObserver<>();
    private final ObjectListener<UserBinder> binderObserver = new RelationObserver<>();

    /**
     * Delegates to compareMeets so sortBinders orders every section the same way.
     */
    private final Comparator<UserBinder> binderComparator = (o1, o2) -> compareMeets(o1, o2);

    /**
     * Set only by folderListCallback; refreshRelations recomputes folder visibility only once this
     * is non-null.
     */
    private List<TemplateEntity> folderList = null;

    @Override
    public void onOpenChat(UserBinder binder) {
        // Only meet binders can be opened here; a null or non-meet binder is logged and ignored.
        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        // A meet that is already running is joined; otherwise a new meet is started on it, unless
        // this device is already in a meet.
        if (binder.isMeetStarted()) {
            joinMeet(binder);
        } else {
            // check the meet which has been started
            if (MeetManager.isMeetStarted()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            }
            // Logs the single other member of the binder before starting the meet.
            Log.i(TAG, "startScheduledMeet: peer={}", BinderUtil.getSingleOtherMember(binder));
            startInstantMeet(binder);
        }
    }

    @Override
    public void showProgress() {
        if (view != null) {
            // Hands the module list from ModuleInfoProvider to the view's page display.
            view.showPages(ModuleInfoProvider.getModules());
        }
    }

    @Override
    public void attachView(DashboardView dashboardView) {
        Log.i(TAG, "onViewCreate");
        this.view = dashboardView;

        // Builds the relation section and starts the presence query for the entries it keeps.
        refreshRelations();

        if (binderListManager != null) {
            // Fetches every binder asynchronously and splits them into sections on success. Errors
            // are ignored, which leaves the sections as they were.
            binderListManager.listAllTransactions(false, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> result) {
                    List<UserBinder> allBinders = new ArrayList<>(result);
                    distributeBinders(allBinders);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

        if (meetManager != null) {
            // No callback is passed here; this presenter only hears about meetings through the
            // MeetingStateListener methods registered in initialize.
            meetManager.fetchMeetingList(null);
        }

        // Each connection status value is forwarded unchanged to setUnreadCount; errors are only
        // logged.
        connectionStatusCallback = new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer data) {
                Log.i(TAG, "Connection status changed to {}", data);
                if (view != null) {
                    view.setUnreadCount(data);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
            }
        };

        MyProfileInteractorImpl.getInstance().addProfileListener(this);
        MepCoreManager.getInstance().getAclManager().addChangeListener(this);
        if (presenceManager != null) {
            presenceManager.addPresenceListener(this);
        }
        // The presenter is registered as the org's FormWidget change listener; its
        // onItemsCreated/Updated/Deleted overloads for FormWidget all rebuild the status list.
        orgManager.addOrgListener(this);

        refreshUserList();

        if (processingTracker != null) {
            processingTracker.addResultListener(this);
        }
        // Shows the current processing counts right away instead of waiting for the next
        // reportProcessingResult.
        countProcessing();
        QuickLinksUtil.fetchQuickLinksForDisplay(view);

        // While the profile is upgrading, tasks, folders and board-sync loads are skipped;
        // onEmailVerified and onChanged perform the same loads.
        if (MyProfileInteractorImpl.getInstance().getUpgradeStatus() != MyProfileInteractor.UpgradeState.UPGRADING) {
            loadTasks();
            syncFolders();

            // The board-sync feature flag gates both the scheduled-channel subscription and the
            // service-request list listener with its first load.
            if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isBoardSyncEnabled()) {
                subscribeScheduled();
                MepCoreManager.getInstance().getServiceRequestList().addListener(channelBinderObserver);
                loadBinderList();
            }
        }

        // Renders or clears the QR thumbnail according to the user's current tags.
        showQrCode();

        MyProfileInteractorImpl.getInstance().addUserListener(this);

        showProgress();
    }

    /**
     * Hides the processing counters once every action is done. For example, counts of 5, 3 and 2
     * give 5 == 3 + 2, so the view gets zeros; counts of 5, 3 and 1 are shown as they are.
     */
    private void countProcessing() {
        Log.d(TAG, "getProcessingInfo");
        // Reads the array as total actions, finished and failed, in that order, so countActions
        // must return at least three entries.
        int[] counts = processingTracker.countActions();
        int actions = counts[0];
        int finished = counts[1];
        int failed = counts[2];
        // every action has either finished or failed
        if (actions == finished + failed) {
            if (view != null) {
                view.updateCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.updateCounts(actions, finished, failed);
            }
        }
    }

    private void loadBinderList() {
        // The full service-request item list is handed to showTrash on every load.
        List<UserBinder> items = MepCoreManager.getInstance().getServiceRequestList().getItems();
        if (view != null) {
            view.showTrash(items);
        }
    }

    private void distributeBinders(List<UserBinder> list) {
        // An empty or null result returns before the clears, so the earlier sections stay on
        // screen.
        if (list == null || list.isEmpty()) {
            return;
        }
        projectBinders.clear();
        teamBinders.clear();
        inboxBinders.clear();
        // Archived binders are skipped. Category checks run in order inbox, then isBoardType100,
        // then regular board, so a binder lands in at most one section, and one matching none of
        // them is dropped.
        for (UserBinder binder : list) {
            if (binder.isArchive()) {
                continue;
            }
            if (binder.isInbox()) {
                inboxBinders.add(binder);
            } else if (binder.isBoardType100()) {
                teamBinders.add(binder);
            } else if (binder.isRegularBoard()) {
                projectBinders.add(binder);
            }
        }
        refreshAllLists();
    }

    @Override
    public void detachView() {
        view = null;
    }


    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        // A second call while a Timer exists does nothing, so the schedule is never doubled.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // start timer from 0
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's own background thread, and posting
                    // moves refreshMeetList onto the handler's thread, where ongoingMeets and the
                    // view are touched.
                    handler.post(() -> refresh());
                }

                private void refresh() {
                    refreshMeetList();
                }
            }, 0, REFRESH_ONGOING_MEET_TIMER_PERIOD_MS);
        }
    }

    @Override
    public void stopTimer() {
        Log.i(TAG, "stopTimer");
        // A cancelled java.util.Timer cannot schedule again, so the reference is cleared and the
        // next startTimer builds a fresh one; purge drops the cancelled task from its queue.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    public void initialize(Void aVoid) {
        Log.i(TAG, "initialize");
        binderListManager = new UserBinderInteractorImpl();
        binderListManager.setListener(this);

        presenceManager = MepCoreManager.getInstance().getPresenceManager();
        meetManager = new UserMeetsInteractor();
        meetManager.addMeetingStateListener(this);

        connectionStatusManager = new ConnectionStatusManager();

        orgManager = MepCoreManager.getInstance().getTransactionManager();

        processingTracker = ProcessManager.getInstance();

        relationManager = MepCoreManager.getInstance().getGroupStore();
        relationManager.addGroupListener(relationObserver);

        binderManager = MepCoreManager.getInstance().getConversationManager();
        binderManager.addSharedListener(binderObserver);

        audioCallManager = new UserRelationInteractorImpl();
        // Sends the relation interactor's request with the application context and a null
        // argument; the same interactor is later handed to the audio-call helper.
        audioCallManager.sendRequest(AppContext.getContext(), null);

        folderManager = new ChannelRepo();
        folderManager.setChangeListener(folderObserver);

        MepCoreManager.getInstance().getAcdBoardList().addListener(binderFolderObserver);

        noteListener = new NoteObserver();
        // The cast picks the ChangeListener<UserBinder> parameter type for this call, because
        // NoteObserver also implements SubscriptionListener, which is registered separately on the
        // next line.
        MepCoreManager.getInstance().getSubscriptionManager().addListener((ChangeListener<UserBinder>) noteListener);
        MepCoreManager.getInstance().getSubscriptionManager().addFeedSubscriptionListener(noteListener);

        taskListener = new TaskObserver();
        MepCoreManager.getInstance().getGeneralSubscriptionManager().addListener((ChangeListener<UserBinder>) taskListener);
        MepCoreManager.getInstance().getGeneralSubscriptionManager().addFeedListener(taskListener);

        // scheduleManager exists only when board sync was enabled at this point;
        // subscribeScheduled does nothing while it is null.
        if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isBoardSyncEnabled()) {
            scheduleManager = new SRChannelListInteractorImpl();
        }
    }

    @Override
    public void release() {
        Log.i(TAG, "cleanup");
        if (binderListManager != null) {
            binderListManager.close();
            binderListManager = null;
        }

        if (meetManager != null) {
            meetManager.release();
            meetManager = null;
        }

        if (connectionStatusManager != null) {
            connectionStatusManager.stopListening();
            connectionStatusManager = null;
        }

        if (presenceManager != null) {
            presenceManager.removePresenceListener(this);
        }

        if (orgManager != null) {
            orgManager.removeOrgListener(this);
        }

        if (processingTracker != null) {
            processingTracker.removeResultListener(this);
        }

        if (relationManager != null) {
            // binderManager is set together with relationManager in initialize, so it is removed
            // under the same check.
            relationManager.removeGroupListener(relationObserver);
            binderManager.removeSharedListener(binderObserver);
        }

        if (audioCallManager != null) {
            audioCallManager.reset();
            audioCallManager = null;
        }

        if (folderManager != null) {
            folderManager.close();
        }
        if (scheduleManager != null) {
            scheduleManager.release();
        }

        MepCoreManager.getInstance().getAcdBoardList().removeListener(binderFolderObserver);

        MyProfileInteractorImpl.getInstance().removeProfileListener(this);
        MepCoreManager.getInstance().getAclManager().removeChangeListener(this);

        MepCoreManager.getInstance().getSubscriptionManager().removeListener((ChangeListener<UserBinder>) noteListener);
        MepCoreManager.getInstance().getSubscriptionManager().removeFeedSubscriptionListener(noteListener);

        MepCoreManager.getInstance().getGeneralSubscriptionManager().removeListener((ChangeListener<UserBinder>) taskListener);
        MepCoreManager.getInstance().getGeneralSubscriptionManager().removeFeedListener(taskListener);

        MepCoreManager.getInstance().getServiceRequestList().removeListener(channelBinderObserver);

        MyProfileInteractorImpl.getInstance().removeUserListener(this);
    }

    @Override
    public void onHide() {
        Log.d(TAG, "unregisterConnectionStatus: ");
        if (connectionStatusManager != null) {
            connectionStatusManager.stopListening();
        }
    }

    @Override
    public void onError() {
        Log.d(TAG, "registerConnectionStatus: ");
        if (connectionStatusManager != null) {
            connectionStatusManager.startListening(connectionStatusCallback);
        }
    }

    private void subscribeScheduled() {
        // Both the subscription and the one-off fetch report to folderListCallback, so folderList
        // is replaced by whichever result arrives last.
        if (scheduleManager != null) {
            scheduleManager.subscribe5(MyProfileInteractorImpl.getInstance().getOrgId(), folderListCallback);
            scheduleManager.retrieveChannels3(MyProfileInteractorImpl.getInstance().getOrgId(), folderListCallback);
        }
    }

    private void refreshAllLists() {
        // Redraws team, inbox and project sections, then prunes and redraws the ongoing meets.
        updateTeamBinders();
        handleInboxChange();
        handleProjectChange();

        handleOngoingMeetChange();
    }

    @Override
    public void reportProcessingResult(final int actions, final int finished, final int failed) {
        Log.d(TAG, "onProcessResult");
        // The result can arrive on any thread, so a Handler on the main looper forwards the counts
        // to the view on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> reportProcessing(actions, finished, failed));
    }

    private void reportProcessing(int actions, int finished, int failed) {
        if (view != null) {
            view.updateCounts(actions, finished, failed);
        }
    }

    @Override
    public void onTransactionsChanged(List<UserBinder> list) {
        Log.i(TAG, "onUserBindersDeleted: " + list);
        boolean teamUpdated = false;
        boolean inboxUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder binder : list) {
            inboxUpdated |= inboxBinders.remove(binder);
            teamUpdated |= teamBinders.remove(binder);
            projectUpdated |= projectBinders.remove(binder);
        }
        if (teamUpdated) {
            updateTeamBinders();
        }
        if (inboxUpdated) {
            handleInboxChange();
        }
        if (projectUpdated) {
            handleProjectChange();
        }
    }

    @Override
    public void onItemsCreated(List<UserBinder> list) {
        Log.i(TAG, "onUserBindersCreated: " + list);
        boolean teamUpdated = false;
        boolean inboxUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder binder : list) {
            if (binder.isInbox()) {
                inboxBinders.add(binder);
                inboxUpdated = true;
            } else if (binder.isBoardType100()) {
                teamBinders.add(binder);
                teamUpdated = true;
            } else if (binder.isRegularBoard()) {
                projectBinders.add(binder);
                projectUpdated = true;
            }
        }
        if (teamUpdated) {
            updateTeamBinders();
        }
        if (inboxUpdated) {
            handleInboxChange();
        }
        if (projectUpdated) {
            handleProjectChange();
        }
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> list) {
        Log.i(TAG, "onUserBindersUpdated: " + list);
        boolean teamUpdated = false;
        boolean inboxUpdated = false;
        boolean relationUpdated = false;
        boolean projectUpdated = false;
        for (UserBinder binder : list) {
            if (binder.isInbox()) {
                if (!inboxBinders.contains(binder)) {
                    inboxBinders.add(binder);
                }
                inboxUpdated = true;
            } else if (binder.isRelation()) {
                relationUpdated = true;
            } else if (binder.isBoardType100()) {
                updateBinderMembership(binder, teamBinders);
                teamUpdated = true;
            } else if (binder.isRegularBoard()) {
                updateBinderMembership(binder, projectBinders);
                projectUpdated = true;
            }
        }
        if (relationUpdated) {
            refreshRelations();
        }
        if (teamUpdated) {
            updateTeamBinders();
        }
        if (inboxUpdated) {
            handleInboxChange();
        }
        if (projectUpdated) {
            handleProjectChange();
        }
        // Posts the whole list on the default EventBus with code 220 on every call, even when no
        // section changed.
        EventBus.getDefault().post(new BusEvent(list, 220));
    }

    /**
     * Keeps a list in step with a binder's archive flag. For example, an archived binder already
     * in the list is removed, and an active binder not yet in the list is added; in the other two
     * cases the list is left alone.
     */
    private void updateBinderMembership(UserBinder binder, List<UserBinder> binders) {
        boolean inactive = binder.isArchive();
        boolean binderInList = binders.contains(binder);
        if (binderInList && inactive) {
            binders.remove(binder);
        } else if (!binderInList && !inactive) {
            binders.add(binder);
        }
    }


    @Override
    public void onMeetingCreated(List<UserBinder> list) {
        Log.i(TAG, "onMeetsCreated: " + list);
        for (UserBinder meetBinder : list) {
            // A created meet counts as ongoing only when it is started and its RSVP status is not
            // 20.
            if (meetBinder.isMeetStarted() && meetBinder.getRsvpStatus() != 20) {
                ongoingMeets.add(meetBinder);
            }
        }

        handleOngoingMeetChange();

        if (view != null) {
            // Both filters remove entries from the passed list in place, so the caller's list
            // shrinks too; this only happens while a view is attached.
            list = filterInstantMeets(list);

            list = filterOutOfTimeRange(list);

            view.showShared(list);
        }
    }

    @Override
    public void onMeetingUpdated(List<UserBinder> list) {
        Log.i(TAG, "onMeetsUpdated: " + list);
        // Updated meets join or leave ongoingMeets by the same started / RSVP 20 rule used on
        // creation.
        updateOngoingMeets(list);

        handleOngoingMeetChange();

        // Builds the window from now minus one day to now plus four months. For example, at noon
        // on the 10th, anything scheduled before noon on the 9th, or more than four months past
        // now, falls outside it.
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DATE, -1); // now - 1 day
        long minStartTimeInMillis = startTime.getTimeInMillis();
        startTime.add(Calendar.DATE, 1); // get back to the original time
        startTime.add(Calendar.MONTH, 4); // now + 4 months
        long maxStartTimeInMillis = startTime.getTimeInMillis();

        if (view != null && list != null) {
            List<UserBinder> recentMeets = new ArrayList<>();
            for (Iterator<UserBinder> iterator = list.iterator(); iterator.hasNext(); ) {
                UserBinder item = iterator.next();
                // Expired or out-of-window meets are moved from the passed list into recentMeets
                // through iterator.remove, so the caller's list keeps only the in-window
                // remainder.
                if (BinderUtil.isExpired(item) || item.getScheduledStartTime() > maxStartTimeInMillis || item.getScheduledStartTime() < minStartTimeInMillis) {
                    recentMeets.add(item);
                    iterator.remove();
                }
            }
            // Each part reaches the view only when it is non-empty, so an empty part does not
            // clear what is already shown.
            if (recentMeets.size() > 0) {
                view.showRecent(recentMeets);
            }
            if (list.size() > 0) {
                view.showDrafts(list);
            }
        }
    }

    @Override
    public void onMeetingDeleted(List<UserBinder> list) {
        Log.i(TAG, "onMeetsDeleted: " + list);
        // Deleted meets leave ongoingMeets before the card is redrawn, and the deleted list goes
        // to showRecent.
        for (UserBinder meetBinder : list) {
            ongoingMeets.remove(meetBinder);
        }

        handleOngoingMeetChange();

        if (view != null) {
            view.showRecent(list);
        }
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        // relationItems is null until refreshRelations has run, so presence updates that arrive
        // earlier are logged and dropped.
        if (data == null || data.isEmpty() || relationItems == null) {
            Log.e(TAG, "onPresentitiesUpdated data or mYourTeamDataList is null or empty");
            return;
        }

        Log.i(TAG, "PresenceData: " + data);
        // Collects the statuses held by the visible relation items. applyPresence sets presence on
        // these same objects, so the items change without a rebuild.
        List<User> contacts = new ArrayList<>();
        for (SearchResultItem item : relationItems) {
            BinderInfo group = item.getStatus();
            if (group != null) {
                contacts.add(group);
            }
        }

        if (applyPresence(data, contacts) && view != null) {
            Log.i(TAG, "updateRelationData");
            view.onRefreshDone();
        }
    }

    @Override
    public void onUserOrgUpdated() {
        // Any org update on the profile switches the view to its empty state.
        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void onUserLoadCompleted() {
        Log.d(TAG, "onUserOrgUpdated");
        // Refetches the quick links once user loading completes.
        QuickLinksUtil.fetchQuickLinksForDisplay(view);
    }

    @Override
    public void onUserAdded(ChatMessage member) {
        showQrCode();
    }

    @Override
    public void onUserChanged(ChatMessage member) {
        showQrCode();
    }

    @Override
    public void onUserRemoved(ChatMessage removed) {
        showQrCode();
    }

    @Override
    public void onRefreshed() {
        // Shows loading, restarts every ongoing meet through meetManager, and hides loading once
        // all of those calls have answered.
        if (this.view != null) {
            this.view.showLoading();
        }

        if (!ongoingMeets.isEmpty()) {
            // The counter goes up once per startMeeting call and down in each success or error
            // callback; the callback that brings it to zero or below hides loading and redraws the
            // ongoing meets.
            final AtomicInteger count = new AtomicInteger(0);
            for (UserBinder meetBinder : ongoingMeets) {
                count.incrementAndGet();
                meetManager.startMeeting(meetBinder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (count.decrementAndGet() <= 0) {
                            hideLoading();
                            handleOngoingMeetChange();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (count.decrementAndGet() <= 0) {
                            hideLoading();
                            handleOngoingMeetChange();
                        }
                    }
                });
            }
        } else {
            // With no ongoing meets there is nothing to wait for, so loading is hidden and the
            // card is redrawn right away.
            hideLoading();
            handleOngoingMeetChange();
        }
    }

    /** The user confirmed leaving the meet this device is in (the ongoing-meet card's leave button). */
    public void confirmLeave() {
        MeetManager.getInstance().leaveMeet(null);
        // Redraws the ongoing-meet card from ongoingMeets after the leave request.
        handleOngoingMeetChange();
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void onEmailVerified() {
        // Stores the org id as the sync user id in the feature config, then broadcasts the action
        // string through LocalBroadcastManager, which reaches only receivers in this process.
        MepCoreManager.getInstance().getGroupManager().getFeatureConfig().setSyncUserId(MyProfileInteractorImpl.getInstance().getOrgId());
        Intent intent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);

        // Runs the loads that attachView skipped while the profile was upgrading: tasks always,
        // folders only when folder sync is on, and board-sync items only when board sync is on.
        loadTasks();
        if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isFolderSyncEnabled()) {
            folderManager.setChangeListener(folderObserver);
            syncFolders();
        }
        if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isBoardSyncEnabled()) {
            subscribeScheduled();
            MepCoreManager.getInstance().getServiceRequestList().addListener(channelBinderObserver);
            loadBinderList();
        }

    }

    @Override
    public void onChanged() {
        MepClientInternal.Callback callback = MepClientInternal.getCallback();
        if (callback != null) {
            callback.notifyChanged();
        }

        ConfigManager.updateWatermark();

        QuickLinksUtil.fetchQuickLinksForDisplay(view);
        refreshRelations();
        updateTeamBinders();
        handleInboxChange();

        // With folder sync on, the folder observer is re-attached and folders resynced; with it
        // off, the folder results are cleared by passing null.
        if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isFolderSyncEnabled()) {
            folderManager.setChangeListener(folderObserver);
            syncFolders();
        } else if (view != null) {
            view.showSearchResults(null);
        }

        // setLoading reflects whether board sync is on; with it on, the scheduled subscription and
        // service-request loads are restarted.
        if (MepCoreManager.getInstance().getGroupManager().getFeatureConfig().isBoardSyncEnabled()) {
            if (view != null) {
                view.setLoading(true);
            }
            subscribeScheduled();
            MepCoreManager.getInstance().getServiceRequestList().addListener(channelBinderObserver);
            loadBinderList();
        } else if (view != null) {
            view.setLoading(false);
        }
    }

    @Override
    public void onItemsCreated(Collection<FormWidget> created) {
        refreshUserList();
    }

    @Override
    public void onItemsUpdated(Collection<FormWidget> updated) {
        refreshUserList();
    }

    @Override
    public void onItemsDeleted(Collection<FormWidget> removed) {
        refreshUserList();
    }

    /**
     * Splits the org's transactions with BinderTransactionUtil and hands the result to showStatus;
     * orgManager must already be set by initialize.
     */
    public void refreshUserList() {
        List<FormWidget> transactions = orgManager.getTransactions();
        // Copies the transactions into a new list before splitting, so the split never works on
        // the list orgManager returned.
        ChatPagingState splitted = BinderTransactionUtil.splitTransactions(new ArrayList<>(transactions));
        if (view != null) {
            view.showStatus(splitted);
        }
    }


    /**
     * Matches each presence entry against the contacts by user id and returns true if any status
     * changed. For example, contacts A and B with presence for B: B gets the status and is removed
     * from contacts, so later presence entries skip it, and the result is true.
     */
    private static boolean applyPresence(Collection<PresenceInteractor.PresenceData> data, List<User> contacts) {
        boolean updated = false;
        for (PresenceInteractor.PresenceData presence : data) {
            for (Iterator<User> iterator = contacts.iterator(); iterator.hasNext(); ) {
                User user = iterator.next();
                // Contacts with a null or empty user id are logged and left in the list; they
                // never match.
                if (user == null || user.getUserId() == null || TextUtils.isEmpty(user.getUserId())) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                } else if (presence.userId.equals(user.getUserId())) {
                    user.setPresenceStatus(presence.status);
                    iterator.remove();
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Runs two independent checks per binder: started meets with an RSVP status other than 20 are
     * added to ongoingMeets, and expired binders are removed from the passed list, even if they
     * were just added.
     */
    private void collectOngoingMeets(List<UserBinder> data) {
        if (data != null) {
            for (Iterator<UserBinder> iterator = data.iterator(); iterator.hasNext(); ) {
                UserBinder binder = iterator.next();
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }
                if (BinderUtil.isExpired(binder)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reconciles each updated meet with ongoingMeets. A listed meet that stopped or got RSVP
     * status 20 is removed, and an unlisted meet that is started with another RSVP status is
     * added.
     */
    private void updateOngoingMeets(List<UserBinder> data) {
        for (UserBinder binder : data) {
            if (ongoingMeets.contains(binder)) {
                if (!binder.isMeetStarted() || binder.getRsvpStatus() == 20) {
                    ongoingMeets.remove(binder);
                }
            } else if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                ongoingMeets.add(binder);
            }
        }
    }

    /**
     * Rebuilds the relation section from groups, favorite boards and shared boards. It then sorts
     * it, caps it at NUM_ITEMS_TO_SHOW, hands it to the view with a hidden count and unread total,
     * and queries presence for the items kept.
     */
    private void refreshRelations() {
        Log.i(TAG, "handleRelationDataChange");

        // Before initialize, relationManager is null and nothing is built.
        if (relationManager == null) {
            return;
        }

        if (relationItems == null) {
            relationItems = new ArrayList<>();
        }

        relationItems.clear();

        List<SearchResultItem> pinnedList = new ArrayList<>();

        // Each group becomes an item whose status is the group. Its chat is the group's board if
        // one exists, otherwise its relation board, otherwise none.
        List<BinderInfo> groups = relationManager.listGroups();
        Collection<UserBinder> favorites = binderManager.getFavoriteBoards();
        if (groups != null) {
            for (BinderInfo group : groups) {
                SearchResultItem item = new SearchResultItem();
                item.setStatus(group);
                UserBinder binder = binderManager.findBoard(group.getUserId());
                if (binder != null) {
                    item.setChat(binder);
                    // A group's own board is removed from favorites so the favorites loop below
                    // does not add it a second time.
                    favorites.remove(binder);
                } else {
                    binder = binderManager.findRelationBoard(group.getUserId());
                    if (binder != null) {
                        item.setChat(binder);
                    }
                }
                // Pinned groups go to pinnedList only when they have a chat. Unpinned groups are
                // listed when their chat is missing or not archived.
                if (group.isPinned()) {
                    if (item.getChat() != null) {
                        pinnedList.add(item);
                    }
                } else {
                    if (isActiveBinder(item.getChat())) {
                        relationItems.add(item);
                    }
                }
            }

            // Favorites left over become pinned entries, skipping inactive boards when
            // FeatureConfig hides them and skipping archived boards.
            for (UserBinder binder : favorites) {
                if (FeatureConfig.isInactiveHidden() && binder.isInactive()) {
                    continue;
                }
                if (!isActiveBinder(binder)) {
                    continue;
                }
                SearchResultItem item = new SearchResultItem();
                item.setChat(binder);
                pinnedList.add(item);
            }
        }

        Collection<UserBinder> sharedBoards = binderManager.getSharedBoards();
        for (UserBinder sharedBoard : sharedBoards) {
            // A shared board is skipped when its host is a known group that has its own board, or
            // when the board is archived.
            User user = MepCoreManager.getInstance().getRelationManager().getGroupInfo(sharedBoard.getHost().getUserId());
            if ((user != null && binderManager.findBoard(user.getUserId()) == null) || !isActiveBinder(sharedBoard)) {
                continue;
            }
            SearchResultItem item = new SearchResultItem();
            item.setChat(sharedBoard);
            // Hidden meets count toward the pinned total; other shared boards join the visible
            // relation list.
            if (BinderUtil.isHiddenMeet(sharedBoard)) {
                pinnedList.add(item);
            } else {
                relationItems.add(item);
            }
        }

        ContactsPresenter.sortEntries(relationItems);

        // Example with 5 relation items and 2 pinned: unread counts of items 3 and 4 are summed,
        // size becomes 2 + (5 - 3) = 4, and the list is cut to the first 3. With 3 or fewer items,
        // size is just the pinned count and unreadCount stays 0.
        int size = 0;
        int unreadCount = 0;
        if (relationItems.size() <= NUM_ITEMS_TO_SHOW) {
            size = pinnedList.size();
        } else {
            for (int i = NUM_ITEMS_TO_SHOW; i < relationItems.size(); i++) {
                UserBinder binder = relationItems.get(i).getChat();
                if (binder != null) {
                    unreadCount += binder.getFeedUnreadCount();
                }
            }
            int number = relationItems.size() - NUM_ITEMS_TO_SHOW;
            size = pinnedList.size() + number;
            // subList returns a view over the first three entries of the full list, and that view
            // becomes relationItems.
            relationItems = relationItems.subList(0, NUM_ITEMS_TO_SHOW);
        }

        if (view != null) {
            view.updateItems(relationItems, size, unreadCount);
            // Folder visibility depends on whether relations are shown, so it is recomputed here
            // once folders have been loaded.
            if (folderList != null) {
                updateFolderState();
            }
        }

        queryPresence();
    }

    private boolean isActiveBinder(UserBinder binder) {
        // A missing chat counts as active, so a group without any board is still listed.
        if (binder == null) {
            return true;
        }
        return !binder.isArchive();
    }

    /**
     * Drops deleted folders, then decides whether folders are shown and passes that to setLoading.
     * When relation items are on screen, at least one folder must not be unassigned-client-only;
     * when they are not, any folder is enough.
     */
    private void updateFolderState() {
        removeInvalidFolders();
        boolean showFolders = false;
        if (relationItems != null && relationItems.size() != 0) {
            // with relations shown, only folders that are not client-only count
            if (folderList != null) {
                for (TemplateEntity folder : folderList) {
                    if (!folder.isUnassignedClientOnly()) {
                        showFolders = true;
                        break;
                    }
                }
            }
        } else if (folderList != null && folderList.size() > 0) {
            showFolders = true;
        }

        if (view != null) {
            view.setLoading(showFolders);
        }

    }

    /**
     * Queries presence for every visible relation item, using its status when present and the chat
     * host otherwise, and signals onRefreshDone on success; failures are only logged.
     */
    private void queryPresence() {
        if (relationItems == null) {
            return;
        }
        List<User> contacts = new ArrayList<>();
        for (SearchResultItem item : relationItems) {
            if (item.getStatus() != null) {
                contacts.add(item.getStatus());
            } else if (item.getChat() != null) {
                contacts.add(item.getChat().getHost());
            }
        }

        presenceManager.queryPresences(contacts, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.onRefreshDone();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Fetches meets scheduled from two days ago to four months ahead. It rebuilds ongoingMeets
     * from the result and shows the scheduled ones through showFavorites.
     */
    protected void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");

        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DATE, -2); // 2 days before
        long minStartTimeInMillis = startTime.getTimeInMillis();
        startTime.add(Calendar.DATE, 2); // get back to the original time
        startTime.add(Calendar.MONTH, 4); // 4 months later
        long maxStartTimeInMillis = startTime.getTimeInMillis();

        if (meetManager != null) {
            meetManager.fetchUpcomingMeetings(minStartTimeInMillis, maxStartTimeInMillis, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> data) {
                    // ongoingMeets is cleared first, so it reflects only this fetch; entries added
                    // by other callbacks in the meantime are dropped.
                    ongoingMeets.clear();
                    List<UserBinder> upcomingList = new ArrayList<>(data);
                    // Fills ongoingMeets and strips expired meets from upcomingList before the
                    // instant-meet filter runs on it.
                    collectOngoingMeets(upcomingList);
                    handleOngoingMeetChange();
                    if (view != null) {
                        view.showFavorites(filterInstantMeets(upcomingList));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Removes meets whose scheduled start time is 0 from the given list in place and returns that
     * same list; null or empty input is returned unchanged.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> upcomingList) {
        if (upcomingList == null || upcomingList.isEmpty()) {
            return upcomingList;
        }
        Log.d(TAG, "filterInstantMeet meets:" + upcomingList.size());
        for (Iterator<UserBinder> iterator = upcomingList.iterator(); iterator.hasNext(); ) {
            UserBinder meet = iterator.next();
            if (meet.getScheduledStartTime() == 0) {
                iterator.remove();
                Log.d(TAG, "filterInstantMeet remove instant meet: " + meet);
            }
        }
        Log.d(TAG, "filterInstantMeet meets:" + upcomingList.size());
        return upcomingList;
    }

    /**
     * Removes, in place, meets scheduled before now minus one day or after now plus four months,
     * and expired meets; it uses the same window as onMeetingUpdated.
     */
    private List<UserBinder> filterOutOfTimeRange(List<UserBinder> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + list.size());
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DATE, -1); // now - 1 day
        long minStartTimeInMillis = startTime.getTimeInMillis();
        startTime.add(Calendar.DATE, 1); // get back to the original time
        startTime.add(Calendar.MONTH, 4); // now + 4 months
        long maxStartTimeInMillis = startTime.getTimeInMillis();
        for (Iterator<UserBinder> iterator = list.iterator(); iterator.hasNext(); ) {
            UserBinder meet = iterator.next();
            if (meet.getScheduledStartTime() > maxStartTimeInMillis || meet.getScheduledStartTime() < minStartTimeInMillis || BinderUtil.isExpired(meet)) {
                iterator.remove();
                Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + meet);
            }
        }
        Log.d(TAG, "filterMeetOutOfTimeRange meets:" + list.size());
        return list;
    }

    /**
     * Rebuilds the relation section on create, update and delete; loaded events are ignored.
     */
    private class RelationObserver<T> implements ObjectListener<T> {

        @Override
        public void onItemsCreated(Collection<T> context) {
            refreshRelations();
        }

        @Override
        public void onItemsUpdated(Collection<T> context) {
            refreshRelations();
        }

        @Override
        public void onItemsLoaded(Collection<T> context) {

        }

        @Override
        public void onItemsDeleted(Collection<T> context) {
            refreshRelations();
        }
    }

    /**
     * Stores the returned folder list itself, which removeInvalidFolders later edits in place,
     * then recomputes folder visibility. On error, setLoading(false) is called and folderList
     * keeps its previous value.
     */
    private ResultCallback<List<TemplateEntity>> folderListCallback = new ResultCallback<List<TemplateEntity>>() {
        @Override
        public void onSuccess(List<TemplateEntity> data) {
            folderList = data;
            updateFolderState();
        }

        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.setLoading(false);
            }

        }
    };

    /**
     * Watches the ACD board list: new boards trigger a folder resync so channels pick them up, and
     * updates or deletes pass null to showBinderSection.
     */
    ChangeListener<UserBinder> binderFolderObserver = new ChangeListener<UserBinder>() {

        @Override
        public void onItemsCreated(Collection<UserBinder> list) {
            syncFolders();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> list) {
            if (view != null) {
                view.showBinderSection(null);
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> list) {
            if (view != null) {
                view.showBinderSection(null);
            }
        }
    };

    /**
     * Watches the service-request list: creations reload the whole list through showTrash, and
     * updates and deletions go to the view as replace and remove calls.
     */
    ChangeListener<UserBinder> channelBinderObserver = new ChangeListener<UserBinder>() {

        @Override
        public void onItemsCreated(Collection<UserBinder> list) {
            loadBinderList();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> list) {
            if (view != null) {
                view.replaceBinders(list);
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> list) {
            if (view != null) {
                view.removeBinders(list);
            }
        }
    };

    /**
     * Attaches to each channel the board whose id equals the channel's binder value, then shows
     * all channels, matched or not.
     */
    private void syncFolders() {
        if (folderManager == null) {
            return;
        }

        List<UserBinder> binders = MepCoreManager.getInstance().getAcdBoardList().getItems();
        List<TemplateEntity> channels = folderManager.getChannels();
        if (binders != null && channels.size() > 0) {
            for (UserBinder binder : binders) {
                for (TemplateEntity channel : channels) {
                    // Objects.equals is null-safe, so a null board id only matches a channel whose
                    // binder value is also null.
                    if (Objects.equals(binder.getBoardId(), channel.getBinder())) {
                        channel.setBoard(binder);
                    }
                }
            }
        }
        if (view != null) {
            view.showSearchResults(channels);
        }
    }

    /**
     * Removes deleted folders from folderList in place before visibility is computed.
     */
    private void removeInvalidFolders() {
        if (folderList != null) {
            for (Iterator<TemplateEntity> iterator = folderList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().isDeleted()) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Receives folder results from folderManager and forwards refreshed, set and appended lists to
     * three different view methods.
     */
    BasePresenter<TemplateEntity> folderObserver = new BasePresenter<TemplateEntity>() {
        @Override
        public void onFoldersRefreshed(List<TemplateEntity> data) {
            if (view != null) {
                view.showBinderSection(data);
            }
        }

        @Override
        public void onFoldersSet(List<TemplateEntity> data) {
            if (view != null) {
                view.showMembers(data);
            }
        }

        @Override
        public void onFoldersAppended(List<TemplateEntity> data) {
            if (view != null) {
                view.appendBinders(data);
            }
        }
    };

    /**
     * Listens to the subscription manager. New binders get their quick links fetched and shown,
     * and added, updated or removed feeds are turned into quick links or passed straight to the
     * view.
     */
    private class NoteObserver implements ChangeListener<UserBinder>, SubscriptionManager.SubscriptionListener {
        @Override
        public void onItemsCreated(Collection<UserBinder> data) {
            if (data != null) {
                for (UserBinder binder : data) {
                    // Starts one asynchronous fetch per created binder; each success calls
                    // showNotes with that binder's links alone, and errors are ignored.
                    QuickLinksUtil.fetchQuickLinks(binder, new ResultCallback<List<WebAppLink>>() {
                        @Override
                        public void onSuccess(List<WebAppLink> result) {
                            if (view != null) {
                                view.showNotes(result);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> data) {
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> removed) {
            if (view != null) {
                // Hands the removed binders to the view's addBinders.
                view.addBinders(removed);
            }
        }

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (view != null) {
                view.showContacts(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<WebAppLink> list = new ArrayList<>();
                for (Feed feed : feeds) {
                    // Each updated feed becomes a list of quick links with hidden links stripped,
                    // and the non-empty lists are merged into a single showNotes call.
                    final List<WebAppLink> links = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.removeHiddenLinks(links);
                    if (links != null && !links.isEmpty()) {
                        list.addAll(links);
                    }
                }
                if (view != null) {
                    view.showNotes(list);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            if (feeds != null) {
                List<WebAppLink> list = new ArrayList<>();
                for (Feed feed : feeds) {
                    // Links from removed feeds are merged and handed to showFiles without the
                    // hidden-link pass.
                    final List<WebAppLink> links = QuickLinksUtil.toQuickLinks(feed);
                    if (links != null && !links.isEmpty()) {
                        list.addAll(links);
                    }
                }
                if (view != null) {
                    view.showFiles(list);
                }
            }
        }
    }

    /**
     * Listens to the general subscription manager. New binders get their general feeds loaded, and
     * feed events become shortcut items or go straight to the view.
     */
    private class TaskObserver implements ChangeListener<UserBinder>, GeneralSubscriptionManager.GeneralFeedListener {
        @Override
        public void onItemsCreated(Collection<UserBinder> data) {
            if (data != null) {
                for (UserBinder binder : data) {
                    // Loads general feeds per created binder; each success calls showTasks with
                    // that binder's items alone.
                    GeneralFeedsUtil.loadGeneralFeeds(binder, new ResultCallback<List<ShortcutItem>>() {
                        @Override
                        public void onSuccess(List<ShortcutItem> data) {
                            if (view != null) {
                                view.showTasks(data);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> data) {
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> removed) {
            if (view != null) {
                view.updateBinders(removed);
            }
        }

        @Override
        public void onFeedsLoaded(List<Feed> feeds) {
            if (view != null) {
                view.setBinders(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<ShortcutItem> list = new ArrayList<>();
                for (Feed feed : feeds) {
                    // Converts each updated feed to shortcut items and merges the non-empty
                    // results into one showTasks call.
                    final List<ShortcutItem> links = GeneralFeedsUtil.toFeedData(feed);
                    if (links != null && !links.isEmpty()) {
                        list.addAll(links);
                    }
                }
                if (view != null) {
                    view.showTasks(list);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            if (feeds != null) {
                List<ShortcutItem> list = new ArrayList<>();
                for (Feed feed : feeds) {
                    // Items from removed feeds are merged and sent to showSessions.
                    final List<ShortcutItem> links = GeneralFeedsUtil.toFeedData(feed);
                    if (links != null && !links.isEmpty()) {
                        list.addAll(links);
                    }
                }
                if (view != null) {
                    view.showSessions(list);
                }
            }
        }

    }

    /**
     * Renders the user's QR tag URL as a QR_CODE_SIZE_PX image when the scanner module is
     * available. If the module is missing it requests installation and retries on INSTALLED, and
     * with no QR tag it clears the thumbnail.
     */
    private void showQrCode() {
        ChatMessage item = findQrCodeItem();
        if (item != null) {
            final QrScannerModule module = (QrScannerModule) ModuleInstaller.getModule(QrScannerFeature.class);
            if (module != null) {
                if (view != null) {
                    view.showThumbnail(module.generateQrCode(item.getUrl(), QR_CODE_SIZE_PX), true);
                }
            } else if (ModuleInstaller.getInstance() != null) {
                // the scanner module is not installed yet, show the code once it is
                ModuleInstaller.getInstance().requestInstall(QR_MODULE_NAME, state -> onQrModuleStateChanged(state));
            }
        } else {
            if (view != null) {
                view.showThumbnail(null, false);
            }
        }
    }

    /**
     * Only the INSTALLED state re-runs showQrCode; all other states are just logged.
     */
    private void onQrModuleStateChanged(final ModuleInstaller.ModuleState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", QR_MODULE_NAME, state);
        if (state == ModuleInstaller.ModuleState.INSTALLED) {
            showQrCode();
        }
    }

    /**
     * Returns the first user tag whose type is the QR type, or null when none matches.
     */
    private static ChatMessage findQrCodeItem() {
        for (ChatMessage item : MyProfileInteractorImpl.getInstance().getUserTags()) {
            if (USER_ITEM_TYPE_QR_CODE.equals(item.getType())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sorts the project binders and shows at most three. For example, with 5 binders the first 3
     * are shown, count is 2, and number is the sum of the last two binders' unread feed counts;
     * with 3 or fewer, all are shown with zeros.
     */
    private void handleProjectChange() {
        Log.i(TAG, "handleProjectDataChange");
        sortBinders(projectBinders);
        if (projectBinders.size() <= NUM_ITEMS_TO_SHOW) {
            if (view != null) {
                view.updateRange(projectBinders, 0, 0);
            }
        } else {
            List<UserBinder> items = new ArrayList<>();
            int count = 0;
            int number = 0;
            for (int i = 0; i < projectBinders.size(); i++) {
                UserBinder binder = projectBinders.get(i);
                if (i < NUM_ITEMS_TO_SHOW) {
                    items.add(binder);
                } else {
                    count++;
                    number += binder.getFeedUnreadCount();
                }
            }
            if (view != null) {
                view.updateRange(items, count, number);
            }
        }
    }

    /**
     * Inbox binders are passed to the view unsorted and untrimmed.
     */
    private void handleInboxChange() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            view.showPinned(inboxBinders);
        }
    }

    /**
     * Returns before sorting when no view is attached. Otherwise it shows the first three sorted
     * team binders, whether more exist, and the unread total of the rest; for example, 4 binders
     * give isMore true and eventCount equal to the fourth binder's unread count.
     */
    private void updateTeamBinders() {
        if (view == null) {
            return;
        }
        sortBinders(teamBinders);
        List<UserBinder> items = new ArrayList<>(NUM_ITEMS_TO_SHOW);
        boolean isMore = false;
        int eventCount = 0;
        for (int i = 0; i < teamBinders.size(); i++) {
            UserBinder binder = teamBinders.get(i);
            if (i < NUM_ITEMS_TO_SHOW) {
                items.add(binder);
            } else {
                eventCount += binder.getFeedUnreadCount();
            }
        }
        if (teamBinders.size() > NUM_ITEMS_TO_SHOW) {
            isMore = true;
        }
        view.showFiltered(items, isMore, eventCount);
    }


    /**
     * Sets each binder's sort flag before the sort and clears it afterwards, so the flag is true
     * only while the comparator runs.
     */
    private void sortBinders(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            binder.setSortFlag(true);
        }
        Collections.sort(binders, binderComparator);
        for (UserBinder binder : binders) {
            binder.setSortFlag(false);
        }
    }

    /**
     * Active binders sort before inactive ones; within the same activity, later effective times
     * come first. For example, effective times 100 and 200 give -1 for (200, 100), so 200 sorts
     * ahead.
     */
    private static int compareMeets(UserBinder binder1, UserBinder binder2) {
        boolean inactive1 = binder1.isInactive();
        boolean inactive2 = binder2.isInactive();
        if (inactive1 && !inactive2) {
            return 1;
        } else if (!inactive1 && inactive2) {
            return -1;
        }
        long left = BinderUtil.getMeetEffectiveTime(binder1);
        long right = BinderUtil.getMeetEffectiveTime(binder2);
        if (left < right) {
            return 1;
        } else if (left > right) {
            return -1;
        }
        return 0;
    }

    /**
     * Gson maps the JSON keys id, label, is_customized and mobile_order_number to these fields
     * when this type is parsed.
     */
    public class MobileMenuItem {
        @com.google.gson.annotations.SerializedName("id")
        public String itemId;

        @com.google.gson.annotations.SerializedName("label")
        public String itemLabel;

        @com.google.gson.annotations.SerializedName("is_customized")
        public boolean customized;

        @com.google.gson.annotations.SerializedName("mobile_order_number")
        public int mobileOrderNumber;
    }

    /**
     * Prunes ongoingMeets and shows what is left. It removes non-meets, meets not started, meets
     * with an empty display name, meets dismissed at or after their start time, and recurring
     * meets whose recurrent copy has a different id.
     */
    private void handleOngoingMeetChange() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        for (Iterator<UserBinder> iterator = ongoingMeets.iterator(); iterator.hasNext(); ) {
            UserBinder binder = iterator.next();
            if (!binder.isMeet() || !binder.isMeetStarted() || TextUtils.isEmpty(binder.getDisplayName()) || binder.getDismissedTime() >= binder.getMeetStartTime()) {
                iterator.remove();
            } else if (binder.isRecurringMeet()) {
                // For a recurring meet, the entry stays only when createRecurrentCopy returns null
                // or a copy with the same id as the binder.
                BaseObject instant = binder.createRecurrentCopy();
                if (instant != null && !binder.getId().equals(instant.getId())) {
                    iterator.remove();
                }
            }
        }

        if (view != null) {
            view.setOngoingMeetData(ongoingMeets);
        }
    }

    /**
     * Loads all general feeds and hands them to showEvents; errors are only logged.
     */
    private void loadTasks() {
        GeneralFeedsUtil.loadAllGeneralFeeds(new ResultCallback<List<ShortcutItem>>() {
            @Override
            public void onSuccess(List<ShortcutItem> data) {
                if (view != null) {
                    view.showEvents(data);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Hides progress, then starts a meet on the binder. On success it sets auto-start media with
     * the arguments true and false and shows the returned meet id; in both outcomes loading is
     * hidden.
     */
    private void startInstantMeet(final UserBinder binder) {
        if (view != null) {
            view.hideProgress();
        }
        MeetManager.getInstance().startMeet(binder, null, new MeetManager.MeetStartCallback() {
            @Override
            public void onSuccess(String meetId) {
                MeetManager.getInstance().setAutoStartMedia(true, false);
                if (view != null) {
                    view.showMessage(meetId);
                    view.hideLoading();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Delegates to MeetActionUtils, passing the view in both of its view parameters along with the
     * relation interactor created in initialize.
     */
    @Override
    public void onChatEvent(UserBinder binder, BinderInfo status) {
        Log.d(TAG, "startAudioCall()");
        MeetActionUtils.handleStartAudioCall(binder, status, view, view, audioCallManager);
    }

    /**
     * Joins by the binder's meet session key with null first and third arguments, and hides
     * loading whether the join succeeds or fails.
     */
    public void joinMeet(UserBinder binder) {
        MepClientInternal.joinMeet(null, binder.getMeetSessionKey(), null, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void onShow() {
        if (processingTracker != null) {
            processingTracker.processPending();
        }
    }
}
