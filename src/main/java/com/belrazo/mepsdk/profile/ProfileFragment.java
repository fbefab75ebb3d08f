/*
 * Renders the signed-in user's profile screen. It shows a header with name, subtitle, presence dot
 * and avatar, then a shortcuts block (contacts, updates, invites), a collapsible horizontal
 * quick-link list with a paging indicator, a cover image, help, about and support rows, and
 * logout. onCreate builds the adapter and presenter. onViewCreated binds every view, sets
 * visibility from the current group's flags, registers on the group and attaches to the presenter.
 * Data loading waits until the fragment first becomes visible. The presenter then pushes results
 * back through the overridden callbacks, while hasCover and hasQuickLinks together decide when the
 * shared content section may hide.
 */
package com.belrazo.mepsdk.profile;

import app.clientgroup.BoardStatistics;
import clientgroup.ProfilePresenter;

import base.BaseFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.res.MepClientInternal;
import app.res.FeatureConfig;
import app.res.AppRegistry;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.dashboard.DashboardAdapter2;
import com.belrazo.mepsdk.dashboard.QuickLinkListFragment;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.call.util.AppHelper;
import app.call.util.AvatarLoader;
import app.call.util.SessionUtils;

import app.interactor.Callback;

import inbox.UpdatesFragment;
import files.list.PendingInvitesFragment;

import app.actionitems.WebAppLink;

import app.model2.ChatConfig;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.DisplayNameUtils;
import app.util2.Preferences;

import app.interactor.PresenceInteractor;

import app.settings.ConfigManager;

import app.color.ThemeColors;

import app.workspace.MepCoreManager;

import livechat.MepClientDelegate;

import com.google.android.material.elevation.SurfaceColors;

import meet.MeetLinkBuilder;

import core.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileFragment extends BaseFragment
        implements BoardStatistics, DashboardAdapter2.OnItemClickListener, Group2.GroupListener {

    private final static String TAG = "g";

    private ImageView coverImage;

    private ProfilePresenter presenter;
    private ImageView avatarView;
    private TextView nameText;
    private TextView subtitleText;
    private TextView displayNameText;
    private MXPresenceDotTextView presenceDot;
    private MXProfileItemView3 contactsItem;
    private MXProfileItemView3 updatesItem;
    private MXProfileItemView3 invitesItem;
    private MXProfileItemView3 quickLinksItem;
    private View detailsRow;
    private View footerRow;
    private View logoutRow;
    private View contentSection;
    private View coverPanel;
    private View groupRow;
    private View feedbackRow;
    private View upgradeRow;
    private View supportRow;
    private View aboutRow;
    private View signupRow;
    private View accountRow;
    private MXProfileItemView3 settingsItem;
    private View settingsPanel;
    private RecyclerView quickLinksList;
    private View pagingRow;
    private HorizontalPagingIndicator pagingIndicator;
    private DashboardAdapter2 adapter;
    /**
     * Set once, the first time the fragment is reported visible. It keeps preloadData to a single
     * call per fragment instance, and lets onViewCreated repeat the load when visibility arrived
     * before the views existed.
     */
    private boolean loaded = false;
    private MXCoverView coverView;
    /**
     * Shared with setCoverImage, so that clearing one kind of content hides contentSection only
     * when the other kind is also absent.
     */
    boolean hasQuickLinks = false;
    boolean hasCover = false;

    /**
     * Invites are shown only when the group has direct invitation disabled and session timeout is
     * disabled; either flag being true hides them. The current group is dereferenced directly, so
     * it must be non-null here.
     */
    private void updateInviteVisibility() {
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        int bnVisibility =
                group.isDirectInvitationEnabled() || MepClientInternal.isSessionTimeoutEnabled()
                        ? View.GONE
                        : View.VISIBLE;
        invitesItem.setVisibility(bnVisibility);
    }

    /**
     * Updates are shown only when direct invitation is disabled and live chat is available. For
     * example, direct invitation off but live chat unavailable gives GONE.
     */
    private void updateUpdatesVisibility() {
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        int bnVisibility =
                group.isDirectInvitationEnabled() || !MepClientInternal.isLiveChatAvailable()
                        ? View.GONE
                        : View.VISIBLE;
        updatesItem.setVisibility(bnVisibility);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated so the adapter and its items outlive view
        // recreation; this fragment receives its item clicks through onItemClick.
        adapter = new DashboardAdapter2(getHostContext(), 1, this);
        presenter = new MyProfilePresenter();
        // The presenter is initialized now but only gets a view in onViewCreated; calls made
        // before that, such as getCurrentUser from updateSignInState, must work without a view.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentProfile, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView versionView = view.findViewById(ViewIds2.versionText);
        String appVersion = AndroidUtils.getAppVersion(requireContext(), "6.1.0");
        String appBuild = AndroidUtils.getBuildNumber(requireContext());
        // The label reads "version (build)"; for example version "2.0" and build "15" give "2.0
        // (15)".
        versionView.setText(String.format("%s (%s)", appVersion, appBuild));
        versionView.setVisibility(View.VISIBLE);

        displayNameText = view.findViewById(ViewIds2.groupNameText);
        // The group's display name is shown only when the meet feature is enabled; otherwise the
        // line is removed from layout.
        if (MeetLinkBuilder.isMeetEnabled()) {
            displayNameText.setText(
                    MepCoreManager.getInstance()
                            .getGroupManager()
                            .getCurrentGroup()
                            .getDisplayName());
            displayNameText.setVisibility(View.VISIBLE);
        } else {
            displayNameText.setVisibility(View.GONE);
        }
        coverView = view.findViewById(ViewIds2.userCover);
        nameText = view.findViewById(ViewIds2.userName);
        subtitleText = view.findViewById(ViewIds2.userSubtitle);
        presenceDot = view.findViewById(ViewIds2.presenceStatus);

        contactsItem = view.findViewById(ViewIds2.contactsItem);
        contactsItem.setOnClickListener(this::onContactsClick);
        updatesItem = view.findViewById(ViewIds2.updatesItem);
        updatesItem.setOnClickListener(this::onUpdatesClick);
        invitesItem = view.findViewById(ViewIds2.invitesItem);
        invitesItem.setOnClickListener(this::onInvitesClick);
        footerRow = view.findViewById(ViewIds2.shortcutsFooter);
        // Must come after contactsItem, updatesItem, invitesItem and footerRow are bound, since
        // updateRowsVisibility dereferences all four without null checks.
        updateRowsVisibility();

        detailsRow = view.findViewById(ViewIds2.profileHeader);
        detailsRow.setOnClickListener(this::onProfileClick);

        // Runs before the presenter is attached, so it reflects whatever user the presenter
        // already holds; a null user counts as non-SSO.
        updateSignInState();
        contentSection = view.findViewById(ViewIds2.quickLinksSection);
        quickLinksItem = view.findViewById(ViewIds2.quickLinksItem);
        quickLinksItem.setInfoTextDrawable(DrawableIds.indicatorCollapsed);
        pagingRow = view.findViewById(ViewIds2.pagingContainer);
        // The quick-link area starts fully hidden and collapsed; showQuickLinks or
        // updateQuickLinks reveal quickLinksItem and contentSection once links arrive, and the
        // toggle reveals the list itself.
        pagingRow.setVisibility(View.GONE);
        pagingIndicator = view.findViewById(ViewIds2.pagingIndicator);
        pagingIndicator.setVisibility(View.GONE);
        quickLinksList = view.findViewById(ViewIds2.quickLinksList);
        quickLinksList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        quickLinksList.setAdapter(adapter);
        quickLinksList.setVisibility(View.GONE);
        quickLinksItem.setVisibility(View.GONE);
        contentSection.setVisibility(View.GONE);
        quickLinksItem.setOnClickListener(this::onQuickLinksToggle);
        // Ties the indicator to the list's scrolling; page counts are set separately in
        // updatePagingIndicatorVisibility.
        pagingIndicator.attachTo(quickLinksList);
        coverPanel = view.findViewById(ViewIds2.coverPanel);
        coverPanel.setVisibility(View.GONE);
        settingsPanel = view.findViewById(ViewIds2.settingsPanel);
        settingsPanel.setVisibility(View.GONE);
        settingsItem = view.findViewById(ViewIds2.settingsItem);
        settingsItem.setInfoTextDrawable(DrawableIds.indicatorCollapsed);
        settingsItem.setOnClickListener(this::onSettingsToggle);

        coverImage = view.findViewById(ViewIds2.coverImage);
        final View rowsContainer = view.findViewById(ViewIds2.rowsContainer);
        rowsContainer.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(requireContext()));

        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        // Defaults to false when there is no current group, which hides the upgrade and group rows
        // below.
        boolean helpSupportShown = group != null && group.isHelpSupportShown();

        groupRow = view.findViewById(ViewIds2.groupRow);
        upgradeRow = view.findViewById(ViewIds2.upgradeRow);
        upgradeRow.setVisibility(helpSupportShown ? View.VISIBLE : View.GONE);
        groupRow.setVisibility(helpSupportShown ? View.VISIBLE : View.GONE);
        feedbackRow = view.findViewById(ViewIds2.feedbackRow);
        feedbackRow.setOnClickListener(this::onFeedbackClick);

        supportRow = view.findViewById(ViewIds2.supportRow);
        supportRow.setOnClickListener(this::onSupportClick);

        boolean hideTermsPolicy = MepCoreManager.getInstance().getGroupManager().getCurrentGroup().isHideTermsPolicy();
        // One listener is shared by the account and signup rows, so both open the about page.
        View.OnClickListener aboutListener = this::onHelpClick;
        accountRow = view.findViewById(ViewIds2.accountRow);
        accountRow.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);
        accountRow.setOnClickListener(aboutListener);
        signupRow = view.findViewById(ViewIds2.signupRow);
        signupRow.setOnClickListener(aboutListener);
        // Signup and about rows appear only when help support is hidden and terms are not hidden;
        // onUpdated applies the same rules later.
        signupRow.setVisibility(helpSupportShown || hideTermsPolicy ? View.GONE : View.VISIBLE);
        aboutRow = view.findViewById(ViewIds2.aboutRow);
        aboutRow.setVisibility(helpSupportShown || hideTermsPolicy ? View.GONE : View.VISIBLE);

        logoutRow = view.findViewById(ViewIds2.logoutRow);
        logoutRow.setVisibility(View.VISIBLE);
        logoutRow.setOnClickListener(this::onLogoutClick);

        avatarView = view.findViewById(ViewIds2.avatar);
        AvatarLoader.loadCurrentUserAvatar(avatarView, AppContext.getContext());
        avatarView.setOnClickListener(this::onAvatarClick);
        // The avatar is hidden entirely while the configuration reports locked.
        avatarView.setVisibility(
                ConfigManager.getInstance().isLocked() ? View.GONE : View.VISIBLE
        );

        // Paired with removeListener in onDestroyView so group callbacks stop once these views are
        // released.
        MepCoreManager.getInstance().getGroupManager().getCurrentGroup().addListener(this);

        // Attached only after every view field is bound, because presenter callbacks such as
        // showUserInfo and setCoverImage write to those views without null checks.
        presenter.attachView(this);

        // Covers the case where setUserVisibleHint ran before the view existed: loaded is already
        // true, so the load is repeated now that views can receive results.
        if (loaded) {
            preloadData();
        }
    }

    private void onContactsClick(View v) {
        startActivity(ContactsActivity.createIntent(getContext()));
    }

    private void onUpdatesClick(View v) {
        // Opens UpdatesFragment inside the activity class that Navigator returns, with no
        // arguments and the fragment's simple name as the tag.
        FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8), UpdatesFragment.class.getName(), null, UpdatesFragment.class.getSimpleName());
    }

    private void onAvatarClick(View v) {
        AvatarLoader.openBrowser(getHostContext(), true);
    }

    private void onInvitesClick(View v) {
        FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class.getName(), null, PendingInvitesFragment.class.getSimpleName());
    }

    private void onProfileClick(View v) {
        // The details screen receives the presenter's current user, which may be null if loading
        // has not finished.
        startActivity(ProfileDetailsActivity.createFromAccountIntent(
                getHostContext(),
                presenter.getCurrentUser(),
                false));
    }

    /**
     * The list's own visibility is the expanded/collapsed state. Expanding shows the list and
     * paging row and recomputes the indicator; collapsing hides the list, paging row and indicator
     * together so no stale dots remain.
     */
    private void onQuickLinksToggle(View v) {
        if (quickLinksList.getVisibility() == View.GONE) {
            quickLinksList.setVisibility(View.VISIBLE);
            pagingRow.setVisibility(View.VISIBLE);
            updatePagingIndicatorVisibility();
            quickLinksItem.setInfoTextDrawable(DrawableIds.indicatorExpanded);
        } else {
            quickLinksList.setVisibility(View.GONE);
            pagingRow.setVisibility(View.GONE);
            pagingIndicator.setVisibility(View.GONE);
            quickLinksItem.setInfoTextDrawable(DrawableIds.indicatorCollapsed);
        }
    }

    /**
     * Same toggle pattern as quick links, keyed on the settings panel's visibility, with the arrow
     * drawable kept in step.
     */
    private void onSettingsToggle(View v) {
        if (settingsPanel.getVisibility() == View.GONE) {
            settingsPanel.setVisibility(View.VISIBLE);
            settingsItem.setInfoTextDrawable(DrawableIds.indicatorExpanded);
        } else {
            settingsPanel.setVisibility(View.GONE);
            settingsItem.setInfoTextDrawable(DrawableIds.indicatorCollapsed);
        }
    }

    private void onFeedbackClick(View v) {
        AppHelper.openHelpPage(getContext());
    }

    private void onSupportClick(View v) {
        SupportActivity.start(getHostContext(), false);
    }

    private void onHelpClick(View v) {
        AppHelper.openAboutPage(getContext());
    }

    private void onLogoutClick(View v) {
        showLogoutDialog();
    }

    /**
     * If the host client registered a logout-button callback, logout is handed to it with
     * logoutRow as the source and the presenter's logout is skipped; otherwise the presenter
     * performs logout. The cast throws ClassCastException if the registered client is not a
     * MepClientDelegate.
     */
    private void doLogout(DialogInterface dialog, int which) {
        final MepClientDelegate delegate = (MepClientDelegate) AppRegistry.getClient();
        Callback<Void> listener = delegate.getOnLogoutButtonListener();
        if (listener != null) {
            Log.i(TAG, "on logout button clicked: callback to 3rd party");
            listener.call(logoutRow, null);
        } else {
            presenter.onLogoutClicked();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the first transition to visible triggers loading; later shows leave data as the
        // presenter last delivered it.
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);
        if (isVisibleToUser) {
            if (!loaded) {
                loaded = true;
                preloadData();
            }
        }
    }

    @Override
    public void onItemClick(WebAppLink item) {
        // MORE_ITEM is compared by reference, so only that exact sentinel instance opens the full
        // quick-link list; an equal-looking link is treated as a normal link.
        if (item == DashboardAdapter2.MORE_ITEM) {
            Log.d(TAG, "onItemClick: click more");
            FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8), QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
        } else {
            // Without a registered quick-link handler the tap is silently ignored.
            MepClientInternal.QuickLinkListener quickLinkListener = MepClientInternal.getQuickLinkHandler();
            if (quickLinkListener != null) {
                quickLinkListener.onQuickLink(
                        null,
                        null,
                        item,
                        null);
            }
        }
    }

    /**
     * Loading is delegated to the presenter, which reports back through the view callbacks; the
     * sign-in state is refreshed right after because the current user may have changed.
     */
    private void preloadData() {
        Log.d(TAG, "preloadData: ");
        if (presenter != null) {
            presenter.loadData();
            updateSignInState();
        } else {
            Log.d(TAG, "preloadData: presenter object is null!!");
        }
    }

    /**
     * An SSO user needs the feature flag, a non-null user and the user's own SSO mark. The
     * presence dot and subtitle are mutually exclusive; with SSO enabled and an SSO user, the dot
     * shows and the subtitle hides. Views are null-checked because this can run from
     * setUserVisibleHint before onViewCreated.
     */
    private void updateSignInState() {
        User user = presenter.getCurrentUser();
        boolean isSsoUser = FeatureConfig.isSsoEnabled()
                && user != null
                && user.isSsoUser();

        if (presenceDot != null) {
            presenceDot.setVisibility(isSsoUser ? View.VISIBLE : View.GONE);
        }
        if (subtitleText != null) {
            subtitleText.setVisibility(isSsoUser ? View.GONE : View.VISIBLE);
        }
    }

    private void showLogoutDialog() {
        // The positive label is tinted with the theme's primary text colour, with
        // Color.TRANSPARENT passed as the fallback; the negative button has no listener and only
        // dismisses.
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.logoutTitle)
                .setPositiveButton(AndroidUtils.colorize(
                                getString(StringRes.logoutButton),
                                ThemeColors.getThemeColor(requireContext(),
                                        ColorRes.textPrimary, Color.TRANSPARENT
                                )
                        ),
                        (dialog, which) -> doLogout(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    @Override
    public void onTutorialShown() {
        MepClientInternal.showMainWindow(AppContext.getContext());
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void showPresenceInfo3(PresenceInteractor.PresenceData presence) {
        // Calls toString on presence, so a null presence throws here before the dot is updated.
        Log.d(TAG, "showPresenceInfo(), {}", presence.toString());
        presenceDot.setStatus(presence);
    }

    @Override
    public void onPresenceChanged(PresenceInteractor.PresenceData presence, ChatConfig user) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        updateSignInState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from whatever group is current now; if the current group changed since
        // onViewCreated, the originally registered group is not the one addressed.
        MepCoreManager.getInstance().getGroupManager().getCurrentGroup().removeListener(this);
        // The presenter itself survives until onDestroy, so it can be reattached when the view is
        // recreated.
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void onSsoLogin() {
        // Stores false under the "tag_sso_login" preference key.
        Preferences.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /**
     * Reapplies the onViewCreated visibility rules after the group changes. For example, help
     * support shown and terms not hidden give upgrade, group and account rows visible and signup
     * and about hidden. The per-row null checks allow calls before the views are bound.
     */
    @Override
    public void onUpdated() {
        updateSignInState();

        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        boolean showHelpSupport = group.isHelpSupportShown();


        boolean hideTermsPolicy = group.isHideTermsPolicy();
        boolean showAbout = !showHelpSupport && !hideTermsPolicy;

        if (upgradeRow != null) upgradeRow.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
        if (groupRow != null) groupRow.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
        if (accountRow != null) accountRow.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);
        if (signupRow != null) signupRow.setVisibility(showAbout ? View.VISIBLE : View.GONE);
        if (aboutRow != null) aboutRow.setVisibility(showAbout ? View.VISIBLE : View.GONE);

        updateRowsVisibility();
    }

    @Override
    public void setCoverImage(Bitmap bm, boolean show) {
        if (show && bm != null) {
            coverImage.setImageBitmap(bm);
            coverPanel.setVisibility(View.VISIBLE);
            hasCover = true;
            contentSection.setVisibility(View.VISIBLE);
        } else {
            hasCover = false;
            if (!hasQuickLinks) {
                contentSection.setVisibility(View.GONE);
            }
            coverPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUserInfo(ChatConfig info) {
        // The cover widget, name and session subtitle are all derived from the same ChatConfig;
        // the subtitle may be hidden anyway by updateSignInState.
        ParticipantViewBinder.showItemWithSelf(coverView, info, false);
        CharSequence displayName = DisplayNameUtils.getFullName(info);
        nameText.setText(displayName);
        CharSequence sessionLabel = SessionUtils.getSessionLabel(info);
        subtitleText.setText(sessionLabel);
    }

    @Override
    public void showPendingInvitesCount(int count) {
        Log.d(TAG, "showPendingInvitesCount: count={}", count);
        if (invitesItem != null) {
            // The count is shown verbatim, so zero displays as "0" rather than hiding the badge.
            invitesItem.setInfoText(String.valueOf(count));
        }
    }

    @Override
    public void showUpdatesCount(int count) {
        Log.d(TAG, "showUpdatesCount: count={}", count);
        if (updatesItem != null) {
            updatesItem.setInfoText(String.valueOf(count));
        }
    }

    private void updateContactsVisibility() {
        // Contacts stay visible when no ACL manager exists; with one, its contacts flag decides.
        boolean contactVisible = MepCoreManager.getInstance().getAclManager() == null ||
                MepCoreManager.getInstance().getAclManager().isContactsEnabled();
        contactsItem.setVisibility(contactVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The three row updates must run first, because the footer reads their resulting visibility.
     * When all three are GONE, the footer hides too.
     */
    private void updateRowsVisibility() {
        updateUpdatesVisibility();
        updateInviteVisibility();
        updateContactsVisibility();
        boolean visible = contactsItem.getVisibility() == View.VISIBLE ||
                updatesItem.getVisibility() == View.VISIBLE ||
                invitesItem.getVisibility() == View.VISIBLE;
        footerRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showQuickLinks(List<WebAppLink> quickLinks) {
        // An empty list is ignored entirely: it neither clears the adapter nor hides anything.
        // Non-empty links are appended with addItems rather than replacing existing ones.
        if (!quickLinks.isEmpty()) {
            hasQuickLinks = true;
            if (contentSection != null && contentSection.getVisibility() == View.GONE) {
                contentSection.setVisibility(View.VISIBLE);
            }
            if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
                quickLinksItem.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.addItems(quickLinks);
                adapter.notifyDataSetChanged();
            }
            // Runs even while the list is collapsed, so the indicator's visibility can change
            // without the list being expanded.
            updatePagingIndicatorVisibility();
        }
    }

    /**
     * Tablets never show the indicator. On phones, more than 4 items give 3 pages, 3 or 4 items
     * give total minus one pages, and 2 or fewer hide it; for example 3 gives 2 pages, 4 gives 3
     * and 9 gives 3. With no adapter, the indicator is left as it was.
     */
    private void updatePagingIndicatorVisibility() {
        if (AndroidUtils.isTablet(getContext())) {
            Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
            return;
        }
        if (adapter != null) {
            int total = adapter.size();
            Log.d(TAG, "checkPagingIndicatorVisibility: total={}", total);
            if (total > 4) {
                pagingIndicator.setPageCount(3, 0);
                pagingIndicator.setVisibility(View.VISIBLE);
            } else if (total > 2) {
                pagingIndicator.setPageCount(total - 1, 0);
                pagingIndicator.setVisibility(View.VISIBLE);
            } else {
                pagingIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TAG, "errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void updateQuickLinks(List<WebAppLink> quickLinks) {
        // A null list is treated as empty and swapped for a new list, so the adapter never
        // receives null. The section hides only when there is also no cover.
        if (quickLinks == null || quickLinks.isEmpty()) {
            hasQuickLinks = false;
            if (!hasCover) {
                contentSection.setVisibility(View.GONE);
            }
            quickLinksItem.setVisibility(View.GONE);
            if (adapter != null) {
                if (quickLinks == null) {
                    quickLinks = new ArrayList<>();
                }
                adapter.setItems(quickLinks);
                adapter.notifyDataSetChanged();
            }
        } else {
            // A non-empty list replaces the adapter's items and forces the section and header
            // visible regardless of cover state.
            hasQuickLinks = true;
            contentSection.setVisibility(View.VISIBLE);
            quickLinksItem.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setItems(quickLinks);
                adapter.notifyDataSetChanged();
            }
        }
        // The indicator is recomputed only while the list is expanded; the toggle recomputes it on
        // the next expand.
        if (quickLinksList.getVisibility() == View.VISIBLE) {
            updatePagingIndicatorVisibility();
        }
    }

    @Override
    public void addQuickLinks(List<WebAppLink> quickLinks) {
        // Delegates merging to the adapter's updateItems, then recomputes paging from the
        // adapter's new size.
        adapter.updateItems(quickLinks);
        updatePagingIndicatorVisibility();
    }

    @Override
    public void setQuickLinks(List<Feed> removeItems) {
        // Removes the given feeds from the adapter. When nothing remains, the section and header
        // hide without consulting hasCover, and hasQuickLinks is left unchanged.
        adapter.removeItems(removeItems);
        if (adapter != null && adapter.getItemCount() == 0) {
            if (contentSection != null) {
                contentSection.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }
        updatePagingIndicatorVisibility();
    }

    // Removes the items that belong to the given binders from the adapter
    @Override
    public void appendQuickLinks(Collection<UserBinder> items) {
        // A null collection skips removal but still runs the emptiness check and paging update
        // below; the adapter is notified once after all binders are processed.
        if (items != null) {
            for (UserBinder item : items) {
                adapter.removeItemsOf(item);
            }
            adapter.notifyDataSetChanged();
        }
        if (adapter != null && adapter.getItemCount() == 0) {
            if (contentSection != null) {
                contentSection.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }
        updatePagingIndicatorVisibility();
    }

}
