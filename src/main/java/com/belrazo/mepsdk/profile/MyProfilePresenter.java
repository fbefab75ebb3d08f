/*
 * Drives the signed-in user's own profile screen: it pushes user info, presence, inbox and
 * pending-invite counts, quick links and a QR cover image to a MyProfileView, and runs logout. The
 * constructor registers the session listener. init() registers the subscription and ACL listeners,
 * attachView() registers the user-tag listener and, when presence is enabled, the presence
 * listener, and onResume() hands the view to the header, inbox and invite helpers; detach()
 * removes these registrations. Every view call checks for a null view, because callbacks can
 * arrive after onViewDestroy() has cleared it. Logout may end an in-progress meeting first and
 * then use AccountManager, or, when MeetLinkBuilder reports meetings disabled, it goes through
 * AppRegistry and restarts onboarding.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.actionitems.WebAppLink;
import app.call.util.QuickLinksUtil;
import app.interactor.Callback2;
import app.clientgroup.MyProfileView;
import clientgroup.ProfilePresenter;
import app.clientgroup.UserHeaderPresenter;
import app.interactor.ChatMessage;
import app.interactor.MyProfileCallbackLogger;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import files.FileUtils;
import meet.MeetLinkBuilder;
import app.model2.AccountEntity;
import app.model2.ChatConfig;
import app.model2.Feed;
import app.model2.Board;
import app.model2.UserBinder;
import modules.ModuleInstaller;
import modules.ModuleInstaller.ModuleState;
import app.scanner.QrScannerModule;
import app.qrscanner.api.QrScannerFeature;
import app.res.AppRegistry;
import app.res.FeatureConfig;
import app.util2.ActivityAction;
import core.AppContext;
import app.util2.ActivityWatcher;
import app.workspace.AclManager;
import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;
import app.workspace.SubscriptionManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;
import files.list.CountCallback;
import files.list.PendingInvitesPresenter;
import inbox.CountView;
import inbox.InboxEntryPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements CountView and CountCallback so the inbox and pending-invite helpers report their
 * counts back here, and UserListener so user-tag changes rebuild the QR cover.
 */
class MyProfilePresenter
        implements ProfilePresenter<MyProfileView>, CountView, CountCallback, MyProfileInteractor.UserListener {
    private static final String TAG = "MyProfile";

    /**
     * The three events that change the shown user (load completed, org updated, user updated)
     * redraw the header from currentUser. The other events are only passed to the logger.
     * currentUser is read once in the constructor and is not re-read here.
     */
    private final MyProfileInteractor.MyProfileListener sessionListener =
            new MyProfileInteractor.MyProfileListener() {
                @Override
                public void onUserLoading() {
                    MyProfileCallbackLogger.onUserLoading(this);
                }

                @Override
                public void onUserLoadCompleted() {

                    if (view != null) {
                        view.showUserInfo(currentUser);
                    }
                }

                @Override
                public void onUserUpgrading() {
                    MyProfileCallbackLogger.onUserUpgrading(this);
                }

                @Override
                public void onUserUpgradeCompleted() {
                    MyProfileCallbackLogger.onUserUpgradeCompleted(this);
                }

                @Override
                public void onMeetRoomUpdated(Board meetRoom) {
                    MyProfileCallbackLogger.onMeetRoomUpdated(this, meetRoom);
                }

                @Override
                public void onEmailVerified() {
                    MyProfileCallbackLogger.onEmailVerified(this);
                }

                @Override
                public void onUserOrgUpdated() {
                    if (view != null) {
                        view.showUserInfo(currentUser);
                    }
                }

                @Override
                public void onOrgUpToDate() {
                    MyProfileCallbackLogger.onOrgUpToDate(this);
                }

                @Override
                public void onUserUpdated() {
                    if (view != null) {
                        view.showUserInfo(currentUser);
                    }
                }
            };
    private final ChatConfig currentUser;
    private final UserHeaderPresenter userHelper;
    private final InboxEntryPresenter feedManager;
    /**
     * Created and registered in init() and removed in detach().
     */
    private ProfileRefreshListener refreshListener;
    private final PendingInvitesPresenter eventHelper;
    /**
     * Bound to the main looper, so logout() runs on the main thread whichever thread delivers the
     * endMeeting result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MyProfileView view;
    private final MyProfileInteractor sessionManager;
    /**
     * Built in init(). One object is registered both as the subscription change listener and as
     * the feed subscription listener.
     */
    private SubscriptionChangeListener subscriptionListener;
    private final PresenceManager profileManager;
    /**
     * Pairs each live presence change with sessionManager.getOrganization() read when the change
     * arrives, not with the stored currentUser.
     */
    private final PresenceManager.PresenceListener profileManagerListener =
            new PresenceManager.PresenceListener() {
                @Override
                public void onPresenceChanged(PresenceInteractor.PresenceData presence) {
                    if (view != null) {
                        view.onPresenceUpdated(
                                presence, sessionManager.getOrganization());
                    }
                }
            };

    /**
     * sessionListener is added here, before any view exists, so session events arriving earlier
     * are dropped by the null-view checks until attachView() runs.
     */
    MyProfilePresenter() {
        profileManager = MepCoreManager.getInstance().getPresenceManager();
        sessionManager = MyProfileInteractorImpl.getInstance();
        currentUser = sessionManager.getOrganization();
        userHelper = new UserHeaderPresenter(currentUser);
        sessionManager.addProfileListener(sessionListener);
        feedManager = new InboxEntryPresenter();
        eventHelper = new PendingInvitesPresenter();
    }

    /**
     * Logs out the active account. On success the view is told to leave. switchAccount then runs
     * once an Activity is active, because it needs one, and the no-account path deletes that
     * Activity's cache directory first. When the view is already gone, none of this happens,
     * including the account switch.
     */
    private void logout() {
        Log.d(TAG, "logoutForM0: ");
        AccountManager.getInstance().logout(new AccountManager.AccountListener() {
            @Override
            public void onLogoutStart(AccountEntity account) {
            }

            @Override
            public void onLogoutSuccess(final AccountEntity account, AccountEntity otherAccount) {
                if (view != null) {
                    view.onSsoLogin();
                    view.hideLoading();
                    view.onTutorialShown();
                    ActivityWatcher.getInstance().runWhenActive(new ActivityAction() {
                        @Override
                        public void onActivity(Activity activity) {
                            AccountManager.getInstance().switchAccount(activity, account);
                        }
                    });
                }
            }

            @Override
            public void onLogoutWithoutAccount(final AccountEntity account) {
                if (view != null) {
                    view.onSsoLogin();
                    view.hideLoading();
                    ActivityWatcher.getInstance().runWhenActive(new ActivityAction() {
                        @Override
                        public void onActivity(Activity activity) {
                            FileUtils.deleteDirectory(activity.getCacheDir());
                            AccountManager.getInstance().switchAccount(activity, account);
                        }
                    });
                }
            }

            // On failure only the loading indicator is hidden, and no account switch is attempted.
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Uses the first user tag keyed "qrcode_url" as the QR source and clears the cover when no
     * such tag exists. If the scanner module is absent and an installer exists, it requests an
     * install and returns, and onQrModuleStateChanged calls back here once the state is INSTALLED.
     * If both the installer and the module are absent, nothing is drawn and the old cover stays.
     */
    private void refreshQrCodeStatus() {
        ChatMessage member = null;
        List<ChatMessage> members = MyProfileInteractorImpl.getInstance().getUserTags();
        for (ChatMessage candidate : members) {
            if ("qrcode_url".equals(candidate.getKey())) {
                member = candidate;
                break;
            }
        }

        if (member != null) {
            QrScannerModule scanner =
                    (QrScannerModule) ModuleInstaller.getModule(QrScannerFeature.class);
            if (ModuleInstaller.getInstance() != null && scanner == null) {
                // Wait for the QR scanner module to be installed, then retry
                ModuleInstaller.getInstance().requestInstall(
                        "QRScanner",
                        (state) -> MyProfilePresenter.this.onQrModuleStateChanged(state)
                );
            } else {
                if (view != null && scanner != null) {
                    // Encodes the tag value at size 600 and pairs the image with true. The no-tag
                    // branch pairs null with false.
                    view.setCoverImage(scanner.generateQrCode(member.getValue(), 600), true);
                }
            }
        } else if (view != null) {
            view.setCoverImage(null, false);
        }
    }

    /**
     * Every install state is logged, but only INSTALLED retries refreshQrCodeStatus(), which then
     * finds the module and draws the code.
     */
    private void onQrModuleStateChanged(ModuleState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);

        if (state == ModuleState.INSTALLED) {
            this.refreshQrCodeStatus();
        }
    }

    /**
     * Shows progress, then picks a logout path. With meetings enabled, an in-progress meeting is
     * ended first, and logout runs whether ending it succeeds or fails; with no meeting, logout
     * runs at once. With meetings disabled, AppRegistry logs out and, on success, the onboarding
     * logout intent is started from the app context.
     */
    @Override
    public void onLogoutClicked() {
        if (view != null) {
            view.showProgress();
        }

        if (MeetLinkBuilder.isMeetEnabled()) {
            if (MeetManager.hasInProgressMeeting()) {
                Log.i(TAG, "logout: exists in-progress meeting, will end it.");
                MeetManager.getInstance().endMeeting(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        // Posted to the main-thread handler instead of being called inline; the
                        // error branch does the same, so a failed end still logs out.
                        handler.post(() -> logout());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        handler.post(() -> logout());
                    }
                });
            } else {
                Log.i(TAG, "logout: log out directly.");
                logout();
            }
        } else {
            AppRegistry.logout(new Callback2<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.onSsoLogin();
                        view.hideLoading();
                        // back to the sign-in screen (through the launcher), as the account logout above does
                        AppContext.getContext().startActivity(OnBoardingActivity.createLogoutIntent(AppContext.getContext(), true));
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
    }

    @Override
    public ChatConfig getCurrentUser() {
        return currentUser;
    }

    /**
     * Stores the view, shows the user at once, draws the QR cover and starts listening for
     * user-tag changes. With presence enabled, it loads the current presence once and then
     * subscribes for changes. The one-shot result is paired with currentUser, while later changes
     * use a fresh getOrganization().
     */
    @Override
    public void attachView(MyProfileView view) {
        this.view = view;
        view.showUserInfo(currentUser);
        refreshQrCodeStatus();
        MyProfileInteractorImpl.getInstance().addUserListener(this);
        if (FeatureConfig.isPresenceEnabled()) {
            // Get the current member's presence
            profileManager.loadPresence(
                    currentUser,
                    new ResultCallback<PresenceInteractor.PresenceData>() {
                        @Override
                        public void onSuccess(PresenceInteractor.PresenceData presence) {
                            // Read through the outer reference, because the view may have been
                            // cleared while the load was pending.
                            if (MyProfilePresenter.this.view != null) {
                                MyProfilePresenter.this.view.onPresenceUpdated(
                                        presence, currentUser);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMessage) {
                            Log.e(TAG, "query errorCode={}, message={}", errCode, errMessage);
                        }
                    });

            // Listen for the member's presence changes
            profileManager.addListener(profileManagerListener);
        }
    }

    /**
     * Any added, updated or removed user tag rebuilds the QR cover, since the qrcode_url tag may
     * be the one that changed.
     */
    @Override
    public void onUserAdded(ChatMessage user) {
        refreshQrCodeStatus();
    }

    /**
     * Removes the listeners registered in the constructor, init() and attachView. The presence
     * listener is removed even when presence was disabled and it was never added.
     */
    @Override
    public void detach() {
        sessionManager.removeProfileListener(sessionListener);
        MyProfileInteractorImpl.getInstance().removeUserListener(this);
        userHelper.detach();
        // init() registered the same subscriptionListener under two roles, so both removals are
        // needed to stop its callbacks.
        MepCoreManager.getInstance()
                .getSubscriptionManager()
                .removeChangeListener(subscriptionListener);
        MepCoreManager.getInstance().getSubscriptionManager().removeFeedSubscriptionListener(subscriptionListener);
        MepCoreManager.getInstance().getAclManager().removeRefreshListener(this.refreshListener);
        this.feedManager.detach();
        this.eventHelper.detach();
        profileManager.removeListener(profileManagerListener);
    }

    /**
     * Only clears the view and forwards to the helpers. Registrations remain until detach(), and
     * callbacks arriving in between are ignored by the null checks.
     */
    @Override
    public void onViewDestroy() {
        view = null;
        userHelper.onViewDestroy();
        feedManager.onViewDestroy();
        eventHelper.onViewDestroy();
    }

    /**
     * The Void argument carries nothing and is only passed on to the header helper. Each call
     * creates new listener objects, and detach() removes only the most recently created pair.
     */
    @Override
    public void init(Void aVoid) {
        userHelper.init(aVoid);
        subscriptionListener = new SubscriptionChangeListener();
        MepCoreManager.getInstance().getSubscriptionManager().addChangeListener(subscriptionListener);
        MepCoreManager.getInstance().getSubscriptionManager().addFeedSubscriptionListener(subscriptionListener);
        this.refreshListener = new ProfileRefreshListener();
        MepCoreManager.getInstance().getAclManager().addRefreshListener(refreshListener);
    }

    /**
     * Reached through setCountView(this) in onResume(); forwards the unread number unchanged.
     */
    @Override
    public void onInboxCount(int unread) {
        if (view != null) {
            view.showUpdatesCount(unread);
        }
    }

    /**
     * Reached through setCallback(this) in onResume(); forwards the pending invite number
     * unchanged.
     */
    @Override
    public void onCount(int pendingCount) {
        if (view != null) {
            view.showPendingInvitesCount(pendingCount);
        }
    }

    @Override
    public void onUserUpdated(ChatMessage user) {
        refreshQrCodeStatus();
    }

    @Override
    public void onUserRemoved(ChatMessage user) {
        refreshQrCodeStatus();
    }

    /**
     * Runs on every resume: it reloads quick links and re-binds the helpers. The inbox and invite
     * helpers get a null view because their results come back through this presenter's count
     * methods instead.
     */
    @Override
    public void onResume() {
        QuickLinksUtil.refreshQuickLinks(view);
        userHelper.attachView(view);
        feedManager.setCountView(this);
        feedManager.attachView(null);
        eventHelper.setCallback(this);
        eventHelper.attachView(null);
    }

    /**
     * Reloads quick links into the current view each time the ACL manager reports a refresh.
     */
    private class ProfileRefreshListener implements AclManager.RefreshListener {

        @Override
        public void onChanged() {
            QuickLinksUtil.refreshQuickLinks(view);
        }

    }

    /**
     * Keeps the quick-link area in step with subscription and feed events. Each new subscription
     * fetches its links separately, so showQuickLinks runs once per subscription as its fetch
     * returns. Updated feeds are converted, stripped of hidden links and shown together. Removed
     * feeds are converted without that step and passed to addQuickLinks. Updated subscriptions are
     * ignored.
     */
    private class SubscriptionChangeListener
            implements ChangeListener<UserBinder>, SubscriptionManager.SubscriptionListener {
        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            // A null collection is ignored, and an empty one starts no fetch.
            if (items != null) {
                for (UserBinder subscription : items) {
                    QuickLinksUtil.fetchQuickLinks(subscription, new ResultCallback<List<WebAppLink>>() {
                        @Override
                        public void onSuccess(List<WebAppLink> quickLinks) {
                            if (view != null) {
                                view.showQuickLinks(quickLinks);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMessage) {
                            Log.e(TAG, "fetchSubscriptionFeeds errorCode={}, message={}", errCode, errMessage);
                        }
                    });
                }
            }
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            // do nothing
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) {
                view.appendQuickLinks(items);
            }
        }

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (view != null) {
                view.setQuickLinks(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            // Example: two feeds converting to three links and to none send one list of three
            // links to showQuickLinks. A null list sends nothing, while an empty list sends an
            // empty list.
            if (feeds != null) {
                List<WebAppLink> quickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<WebAppLink> links = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.removeHiddenLinks(links);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.showQuickLinks(quickLinks);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            // Unlike onFeedsUpdated, no hidden-link removal is done before the links reach the
            // view.
            if (feeds != null) {
                List<WebAppLink> quickLinks = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<WebAppLink> links = QuickLinksUtil.toQuickLinks(feed);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.addQuickLinks(quickLinks);
                }
            }
        }
    }
}
