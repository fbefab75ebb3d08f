/*
 * Drives the client profile screen, which shows the signed-in user's cover, name and session
 * label, plus rows for team, help, contact support, privacy and terms, QR scanning, archived items
 * and logout. onViewCreated binds the views, applies the current group's settings through
 * onUpdated and registers this fragment as the group's listener. It then attaches two presenters:
 * the profile presenter talks to this fragment, and the contacts presenter reports through
 * badgeCallback, which shows or hides the team row. onDestroyView reverses the listener and attach
 * steps, and onDestroy releases the presenters that the constructor created. When meet links are
 * enabled, an accounts badge in the options menu is refreshed when the menu is created and on a
 * 10-second timer between onStart and onStop. A QR scan goes through module install, then the
 * camera permission, then the scanner activity under request code 1001, and onActivityResult hands
 * the scanned link on.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;

import app.archived.ArchivedFragment;
import app.call.util.AppHelper;
import app.call.util.AvatarLoader;
import app.call.util.GroupJoinLinkHandler;
import app.call.util.SessionUtils;
import app.call.util.SsoHelper;
import app.clientgroup.BoardStatistics;
import clientgroup.ProfilePresenter;

import app.actionitems.ChatListView2;
import app.actionitems.ContactsPresenter;
import app.actionitems.SearchResultItem;
import app.actionitems.WebAppLink;

import app.model2.BoardUser;
import app.model2.ChatConfig;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.UserBinder;

import app.util2.DisplayNameUtils;
import app.util2.Preferences;

import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.settings.ConfigManager;

import core.AppContext;

import app.workspace.MepCoreManager;

import modules.ModuleInstaller;

import app.scanner.QrScannerModule;

import app.qrscanner.api.QrScannerFeature;

import meet.MeetLinkBuilder;

import base.BaseFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.YourTeamFragment;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyClientProfileFragment
extends BaseFragment
implements BoardStatistics,
Group2.GroupListener {
    /**
     * Set by the host through setNavigationListener; every use is null-checked, so the back button
     * and the toolbar up action do nothing until a listener is set.
     */
    private NavigationListener navigationListener;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView emailText;
    private TextView supportItem;
    private View dividerView;
    private View supportSection;
    private ImageView qrCodeImage;
    private MXProfileItemView3 teamItemView;
    /**
     * Lives from the constructor until onDestroy; it is attached in onViewCreated and detached in
     * onDestroyView, so it can be reattached when the view is recreated.
     */
    private ProfilePresenter presenter;
    /**
     * Its search results reach badgeCallback, which sets the team row's visibility and badge, and
     * onUpdated also reads its hasEntries.
     */
    private ContactsPresenter badgePresenter;
    private TextView debugText;
    private View helpView;
    private View supportView;
    private View privacyView;
    private View termsView;
    private View logoutView;
    private View legalRow;
    private View qrCodeRow;
    private View archivedView;
    /**
     * Assigned only in onCreateOptionsMenu when meet links are enabled; it stays null otherwise,
     * which is why refreshBadgeCount checks it.
     */
    private ExtBadgeView badgeView;
    /**
     * Created in onStart and cancelled in onStop, both only when meet links are enabled.
     */
    private ThreadHelper.Task<Void> refreshTask;
    /**
     * View handed to badgePresenter; only showSearchResults acts, and the other callbacks are
     * empty.
     */
    private ChatListView2 badgeCallback = new ChatListView2(){

        @Override
        public void showLoading() {
        }

        @Override
        public void navigateToVendorCall(UserBinder userBinder, BoardUser boardUser) {
        }

        @Override
        public void navigateToAudioCall(BoardUser boardUser) {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void showSearchResults(List<SearchResultItem> list) {
            // teamItemView is null until onViewCreated has run, so results that arrive earlier are
            // dropped.
            if (teamItemView != null && badgePresenter != null) {
                if (list == null || list.isEmpty()) {
                    teamItemView.setVisibility(View.GONE);
                } else {
                    // The badge shows the presenter's online-user count; for example, five team
                    // members with two online display 2.
                    teamItemView.setBadge(badgePresenter.countOnlineUsers());
                    // A non-empty list shows the row only when isTeamRowAllowed holds. Otherwise the
                    // row keeps its current visibility.
                    if (MyClientProfileFragment.this.isTeamRowAllowed()) {
                        teamItemView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDataChanged() {
        }

        public void onSearchTextChanged(String s) {
        }

        @Override
        public void showMessage() {
        }
    };

    /**
     * Both presenters are built here rather than in a view callback, so they outlive view
     * recreation; that is why release happens in onDestroy and not in onDestroyView.
     */
    public MyClientProfileFragment() {
        this.presenter = new MyProfilePresenter();
        this.presenter.initialize(null);
        this.badgePresenter = new ContactsPresenter();
        this.badgePresenter.initialize(null);
    }

    private void onBadgeClicked(View view) {
        AccountActivity.start(this.getBaseActivity());
    }

    private void onBackClicked(View view) {
        if (this.navigationListener != null) {
            this.navigationListener.onBackRequested();
        }
    }

    private void onTeamClicked(View view) {
        // Opens YourTeamFragment through FragmentNavigator under the tag "YourTeamFragment";
        // openArchived uses the same host activity with a different fragment and tag.
        FragmentNavigator.show(this.requireActivity(), Navigator.getActivityClass(8), YourTeamFragment.class.getName(), null, "YourTeamFragment");
    }

    private void onHelpClicked(View view) {
        AppHelper.openHelpPage(this.getContext());
    }

    private void onSupportClicked(View view) {
        SupportActivity.start(this.getBaseActivity(), false);
    }

    /**
     * The privacy and terms rows share this handler, so both open the about page.
     */
    private void onTermsClicked(View view) {
        AppHelper.openAboutPage(this.getContext());
    }

    private void onQrCodeClicked(View view) {
        this.openQrScanner();
    }

    private void onArchivedClicked(View view) {
        this.openArchived();
    }

    private void onLogoutClicked(View view) {
        this.showLogoutDialog();
    }

    private void onScanClicked(View view) {
        AvatarLoader.openBrowser(this.getBaseActivity(), true);
    }

    /**
     * The presenter carries out the logout; this runs only from the dialog's positive button.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        if (this.presenter != null) {
            this.presenter.onLogoutClicked();
        }
    }

    /**
     * Receives the outcome of the install request made in openQrScanner. On INSTALLED it calls
     * openQrScanner again, which now finds the module and moves on to the camera-permission step.
     * Any other state shows an alert.
     */
    private void onQrModuleInstalled(ModuleInstaller.ModuleState installState) {
        Log.i("MyClientProfileFragment", "onInstallStateUpdated: module={}, state={}", "QRScanner", installState);
        if (installState == ModuleInstaller.ModuleState.INSTALLED) {
            this.openQrScanner();
        } else {
            AppHelper.showAlert(this.getBaseActivity());
        }
    }

    /**
     * Starts the scanner under request code 1001, the code onActivityResult checks for; a null
     * module starts nothing.
     */
    private void onCameraPermissionResult(QrScannerModule qrScannerModule, int result) {
        if (qrScannerModule != null) {
            qrScannerModule.start(this, 1001);
        }
    }

    /**
     * The query is asynchronous. On success the count goes to badgeView only if the menu has
     * created it. Errors are only logged, so the badge keeps its last value.
     */
    private void refreshBadgeCount() {
        AccountManager.getInstance().queryBadgeCount(new ResultCallback<Integer>(){

            @Override
            public void onSuccess(Integer count) {
                Log.v("MyClientProfileFragment", "Update badge number {}", count);
                if (MyClientProfileFragment.this.badgeView != null) {
                    MyClientProfileFragment.this.badgeView.setBadgeCount(count);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MyClientProfileFragment", "queryTotalInactiveBadgeNumber errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private void showLogoutDialog() {
        // The positive button label is built as a span so it can take the destructive color;
        // MaterialColors falls back to 0 when the theme lacks the attribute.
        SpannableString spannableString = new SpannableString(this.getString(StringRes.action_log_out));
        // The span covers the whole label.
        spannableString.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this.requireContext(), ColorRes.colorDestructive, 0)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The cancel button has a null listener, so it only dismisses the dialog.
        new MaterialAlertDialogBuilder(this.requireContext()).setTitle(StringRes.logout_dialog_title).setPositiveButton(spannableString, (dialog, which) -> this.onLogoutConfirmed(dialog, which)).setNegativeButton(StringRes.cancel, null).show();
    }

    /**
     * Runs in up to three stages: install the scanner module if needed, request the camera
     * permission, then start the scanner from the permission callback.
     */
    private void openQrScanner() {
        FragmentActivity fragmentActivity = this.getBaseActivity();
        if (fragmentActivity == null) {
            return;
        }
        QrScannerModule qrScannerModule = (QrScannerModule)ModuleInstaller.getModule(QrScannerFeature.class);
        // The scanner ships as an on-demand module; install it first when it is missing.
        if (ModuleInstaller.getInstance() != null && qrScannerModule == null) {
            ModuleInstaller.getInstance().requestInstall("QRScanner", installState -> this.onQrModuleInstalled(installState));
            return;
        }
        // Request code 1001 ties this permission request to the scanner launch that follows.
        this.permissionHelper.requestPermissions(fragmentActivity, new String[]{"android.permission.CAMERA"}, 1001, result -> this.onCameraPermissionResult(qrScannerModule, result));
    }

    private void openArchived() {
        FragmentNavigator.show(this.requireActivity(), Navigator.getActivityClass(8), ArchivedFragment.class.getName(), null, "ClientArchivedFragment");
    }

    /**
     * Gates the team row: the group hides the team in the dashboard, the
     * meet feature is on and session timeout is off. The current group must not be null.
     */
    private boolean isTeamRowAllowed() {
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        return group.isHideTeamInDashboard() && MepClientInternal.isMeetFeatureEnabled() && !MepClientInternal.isSessionTimeoutEnabled();
    }

    /**
     * Returns false, so onViewCreated always shows the logout row.
     */
    private boolean isLogoutHidden() {
        return false;
    }

    @Override
    public void onAvatarLoaded(Bitmap bitmap, boolean show) {
    }

    @Override
    public void onBadgeUpdated(int count) {
    }

    @Override
    public void onCountChanged(int count) {
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onReloadRequested() {
        // Asks the client to show its main window over the base activity.
        MepClientInternal.showMainWindow(this.getBaseActivity());
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    @Override
    public void onUpdated() {
        // Recomputes every row's visibility from the current group each time it runs, so repeated
        // calls are harmless. The group must not be null.
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        boolean showSupport = group.isHelpSupportShown();
        boolean hideTermsPrivacy = group.isHideTermsPolicy();
        // The QR row needs all four conditions: QR enabled for the group, SSO off, the meet
        // feature on and session timeout off.
        boolean showQrCode = group.isQrCodeEnabled() && !SsoHelper.isSsoEnabled() && MepClientInternal.isMeetFeatureEnabled() && !MepClientInternal.isSessionTimeoutEnabled();
        // The team row also needs the contacts presenter to have entries; later search results can
        // change it again through badgeCallback.
        boolean showTeam = this.isTeamRowAllowed() && this.badgePresenter.hasEntries();
        // Worked cases: with support shown and terms not hidden, the support item, support
        // section, privacy and legal row are visible and terms is gone. With neither flag set,
        // privacy, terms and the legal row are visible. With terms hidden and support off,
        // privacy, terms and the legal row are all gone.
        boolean showPrivacyAsSingle = !showSupport && !hideTermsPrivacy;
        // The contact-support row depends only on the group having a non-empty client support
        // email.
        boolean showContactSupport = !TextUtils.isEmpty(group.getClientSupportEmail());
        Log.d("MyClientProfileFragment", "onUpdated: showSupport={}, hideTermsPrivacy={}, showQrCode={}, showTeam={}, showPrivacyAsSingle={}, showContactSupport={}", showSupport, hideTermsPrivacy, showQrCode, showTeam, showPrivacyAsSingle, showContactSupport);
        if (this.teamItemView != null) {
            this.teamItemView.setVisibility(showTeam ? View.VISIBLE : View.GONE);
        }
        if (this.supportItem != null) {
            this.supportItem.setVisibility(showSupport ? View.VISIBLE : View.GONE);
        }
        if (this.supportSection != null) {
            this.supportSection.setVisibility(showSupport ? View.VISIBLE : View.GONE);
        }
        if (this.privacyView != null) {
            this.privacyView.setVisibility(hideTermsPrivacy ? View.GONE : View.VISIBLE);
        }
        if (this.termsView != null) {
            this.termsView.setVisibility(showSupport || hideTermsPrivacy ? View.GONE : View.VISIBLE);
        }
        if (this.legalRow != null) {
            this.legalRow.setVisibility(showPrivacyAsSingle || showSupport ? View.VISIBLE : View.GONE);
        }
        if (this.qrCodeRow != null) {
            this.qrCodeRow.setVisibility(showQrCode ? View.VISIBLE : View.GONE);
        }
        if (this.supportView != null) {
            this.supportView.setVisibility(showContactSupport ? View.VISIBLE : View.GONE);
            // A client portal section title of "your_rm" switches the team row title to the RM
            // wording; any other value, null included, uses the team wording.
            if ("your_rm".equals(MepCoreManager.getInstance().getGroupManager().getCurrentGroup().getClientPortalSectionTitle())) {
                this.teamItemView.setTitle(StringRes.title_your_rm);
            } else {
                this.teamItemView.setTitle(StringRes.title_your_team);
            }
        }
    }

    @Override
    public void onTemplatesLoaded(List<WebAppLink> list) {
    }

    @Override
    public void onProfileLoaded(ChatConfig chatConfig) {
        ParticipantViewBinder.showItemWithSelf(this.coverView, chatConfig, false);
        this.nameText.setText(DisplayNameUtils.getFullName(chatConfig));
        this.emailText.setText(SessionUtils.getSessionLabel(chatConfig));
    }

    @Override
    public void onSsoLogout() {
        // Clears the stored "tag_sso_login" flag so the SSO login state does not persist after an
        // SSO logout.
        Preferences.put(this.getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void onUsersLoaded(Collection<UserBinder> collection) {
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("MyClientProfileFragment", "errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void onStatusChanged(PresenceInteractor.PresenceData presenceData) {
    }

    @Override
    public void onItemsLoaded(List<Feed> list) {
    }

    /**
     * A result other than Activity.RESULT_OK is only logged and not passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d("MyClientProfileFragment", "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        // Without an activity the scan cannot be handled, so the result goes to super.
        FragmentActivity fragmentActivity = this.getBaseActivity();
        if (fragmentActivity == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Request 1001 is the QR scanner. Its "result" extra is parsed as a Uri and passed to
        // GroupJoinLinkHandler; other request codes go to super.
        if (requestCode == 1001) {
            String scanResult = intent.getStringExtra("result");
            Log.d("MyClientProfileFragment", "scan result: {}", scanResult);
            GroupJoinLinkHandler.handleLink(fragmentActivity, Uri.parse(scanResult));
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu and its badge exist only when meet links are enabled; this matches the
        // condition in onStart and onStop.
        if (MeetLinkBuilder.isMeetLinkEnabled()) {
            menuInflater.inflate(MenuRes.menu_client_profile, menu);
            // The badge sits inside the accounts item's action view, so the click listener goes on
            // that view and opens AccountActivity.
            View view = menu.findItem(ViewIds2.menu_accounts).getActionView();
            this.badgeView = view.findViewById(ViewIds2.badge_view);
            view.setOnClickListener(v -> this.onBadgeClicked(v));
            // Refreshes at once so the badge does not wait for the first timer tick from onStart.
            this.refreshBadgeCount();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutRes.fragment_my_client_profile, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Releases the presenters built in the constructor; nothing reattaches them after this
        // point.
        super.onDestroy();
        this.presenter.release();
        this.badgePresenter.release();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated, so group and presenter callbacks stop
        // reaching views that no longer exist.
        super.onDestroyView();
        MepCoreManager.getInstance().getGroupManager().getCurrentGroup().removeListener(this);
        this.presenter.detachView();
        this.badgePresenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home item is consumed even when no listener is set, so it never reaches super.
        if (menuItem.getItemId() == android.R.id.home) {
            if (this.navigationListener != null) {
                this.navigationListener.onUpClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MeetLinkBuilder.isMeetLinkEnabled()) {
            // Poll the badge count every 10 seconds while the fragment is started.
            this.refreshTask = new ThreadHelper.Task<Void>(){

                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(Void result) {
                    MyClientProfileFragment.this.refreshBadgeCount();
                }

                @Override
                public void onFail(Throwable throwable) {
                }

                @Override
                public void onCancel() {
                }
            };
            ThreadHelper.executeByCpuAtFixRate(this.refreshTask, 10L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels under the same condition under which onStart scheduled the task, keeping the two
        // paired.
        if (MeetLinkBuilder.isMeetLinkEnabled()) {
            ThreadHelper.cancel(this.refreshTask);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The toolbar becomes the support action bar; the options menu, and with it the accounts
        // badge, is enabled only when that action bar is non-null.
        AppCompatActivity appCompatActivity = (AppCompatActivity)this.getBaseActivity();
        if (appCompatActivity != null) {
            Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }
        view.findViewById(ViewIds2.back_button).setOnClickListener(v -> this.onBackClicked(v));
        TextView textView = view.findViewById(ViewIds2.tv_version);
        // Shows the version followed by the build number in parentheses; for example, version
        // 6.1.0 with build 42 reads "6.1.0 (42)".
        textView.setText(String.format("%s (%s)", AndroidUtils.getAppVersion(this.requireContext(), "6.1.0"), AndroidUtils.getBuildNumber(this.requireContext())));
        textView.setVisibility(View.VISIBLE);
        this.debugText = view.findViewById(ViewIds2.tv_debug);
        this.debugText.setVisibility(View.GONE);
        this.teamItemView = view.findViewById(ViewIds2.team_item);
        this.teamItemView.setOnClickListener(v -> this.onTeamClicked(v));
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        this.coverView = view.findViewById(ViewIds2.cover_view);
        this.nameText = view.findViewById(ViewIds2.tv_name);
        this.emailText = view.findViewById(ViewIds2.tv_email);
        this.dividerView = view.findViewById(ViewIds2.divider);
        this.supportSection = view.findViewById(ViewIds2.support_section);
        this.supportItem = view.findViewById(ViewIds2.support_item);
        view.findViewById(ViewIds2.content_container).setBackgroundColor(SurfaceColors.SURFACE_1.getColor(this.requireContext()));
        this.helpView = view.findViewById(ViewIds2.help_item);
        this.helpView.setOnClickListener(v -> this.onHelpClicked(v));
        this.supportView = view.findViewById(ViewIds2.contact_support_item);
        this.supportView.setOnClickListener(v -> this.onSupportClicked(v));
        this.privacyView = view.findViewById(ViewIds2.privacy_item);
        // One listener instance serves both the privacy and terms rows.
        View.OnClickListener onClickListener = v -> this.onTermsClicked(v);
        this.privacyView.setOnClickListener(onClickListener);
        this.termsView = view.findViewById(ViewIds2.terms_item);
        this.termsView.setOnClickListener(onClickListener);
        this.legalRow = view.findViewById(ViewIds2.legal_row);
        this.qrCodeRow = view.findViewById(ViewIds2.qr_code_row);
        this.qrCodeRow.setOnClickListener(v -> this.onQrCodeClicked(v));
        this.archivedView = view.findViewById(ViewIds2.archived_item);
        this.archivedView.setOnClickListener(v -> this.onArchivedClicked(v));
        this.logoutView = view.findViewById(ViewIds2.logout_item);
        this.logoutView.setVisibility(this.isLogoutHidden() ? View.GONE : View.VISIBLE);
        this.logoutView.setOnClickListener(v -> this.onLogoutClicked(v));
        this.qrCodeImage = view.findViewById(ViewIds2.qr_code_image);
        // The QR image is filled by AvatarLoader with the current user's avatar, and tapping it
        // opens the browser through AvatarLoader.
        AvatarLoader.loadCurrentUserAvatar(this.qrCodeImage, AppContext.getAppContext());
        this.qrCodeImage.setOnClickListener(v -> this.onScanClicked(v));
        // The QR image is hidden while ConfigManager reports the locked state.
        this.qrCodeImage.setVisibility(ConfigManager.getInstance().isLocked() ? View.GONE : View.VISIBLE);
        // Applies the group settings once all views are bound, before the group listener is
        // registered and the presenters are attached, so the first callbacks act on a screen that
        // is already set up.
        this.onUpdated();
        group.addListener(this);
        this.presenter.attachView(this);
        this.badgePresenter.attachView(this.badgeCallback);
    }

    @Override
    public void onTemplatesLoadedAsList(List<WebAppLink> list) {
    }

    @Override
    public void onGroupsLoaded(List<WebAppLink> list) {
    }

    @Override
    public void onStatusProfileChanged(PresenceInteractor.PresenceData presenceData, ChatConfig chatConfig) {
    }

    /**
     * Implemented by the host: onBackRequested comes from the in-layout back button, and
     * onUpClicked comes from the toolbar's home item.
     */
    public static interface NavigationListener {
        public void onBackRequested();

        public void onUpClicked();
    }
}
