/*
 * Builds a home dashboard from configurable sections (team, flows, group chats, meetings, quick
 * links, live chat, SR, inbox, feeds, client resources) stacked in one vertical container, fills
 * them from DashboardPresenter callbacks and routes taps to other screens. The lifecycle fixes the
 * order of setup: onCreate builds the presenter, adapters and activity-scoped view models;
 * onCreateView inflates the layout, themed when embeddable; onViewCreated binds every view, then
 * attaches the presenter and registers observers; onDestroyView and onDestroy unregister them. The
 * ongoingMeets list, pickerDialog and pickedIndex are shared state that ties the ongoing-meet
 * card, its join pulse and the meeting picker together. Two indefinite snackbars, one for network
 * state and one for transaction progress, are built lazily once and reused.
 */
package com.belrazo.mepsdk.dashboard;



import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.parceler.Parcels;
import analytics.Analytics;
import board.BoardProperty;
import board.ThemeStyle;
import app.core.UserModel;
import app.interactor.Callback;
import chat.SelectionListener;
import livechat.MepClientDelegate;
import app.contentlibrary.ContentLibraryListFragment2;
import app.workspace.MepCoreManager;
import features.FeatureSettings;
import app.call.util.AvatarLoader;
import helper.GreetingHelper;
import app.call.util.MeetUtil;
import app.actionitems.ChatPagingState;
import app.actionitems.ChatSearchFragment;
import app.actionitems.ClientResourcesViewModel;
import app.actionitems.FlowAdapter;
import app.actionitems.ShortcutItem;
import app.actionitems.HomeFragment;
import app.actionitems.HomeViewModel;
import app.actionitems.RecentChatAdapter;
import app.actionitems.SearchResultItem;
import app.actionitems.WebAppLink;
import app.actionitems.YourFlowsFragment;
import app.interactor.MyProfileInteractorImpl;
import app.call4.CallLauncher;
import call.CallConnection;
import app.meet.MeetInfo;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.FormWidget;
import app.model2.Group2;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import mvp.MvpFragment;
import app.util2.DisplayNameUtils;
import common.ResourceUtils;
import app.res.AppRegistry;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;
import theme.ThemeManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

/**
 * Serves as the presenter's view and as the click listener for its own buttons, the meeting
 * adapter, quick links and general feeds. It also listens to the current group: it is added as a
 * group listener at the end of onViewCreated and removed in onDestroy.
 */
public class DashboardFragment2 extends MvpFragment<DashboardPresenter> implements DashboardView,
        View.OnClickListener, DashboardAdapter.OnBinderClickListener, DashboardAdapter2.OnItemClickListener,
        GeneralFeedsAdapter.OnFeedClickListener, Group2.GroupListener {

    public static final String TAG = "d";

    /**
     * Overshoot scale for the ongoing-meet card's entry: scaleX runs 0 → 1.05 → 1, so the card
     * briefly grows past full width before settling.
     */
    private static final float ANIM_FULL_SCALE = 1.05f;
    /**
     * Index into ongoingMeets picked in the meeting picker and read by onPickerJoin; it must stay
     * below ongoingMeets.size(), which is why it is reset to 0 each time the picker is rebuilt.
     */
    private int pickedIndex = 0;
    /**
     * Last header height sent to heightListener; it starts at 0, so the first non-zero measured
     * height is always reported.
     */
    private int lastLayoutHeight = 0;
    /**
     * List last passed to setOngoingMeetData; null until that first call. The join click, the
     * picker and the refresh in onResume all read it.
     */
    private List<UserBinder> ongoingMeets;
    /**
     * Built once on first use; its end listener restarts it, so after one start it loops until
     * stopJoinPulse cancels it.
     */
    private AnimatorSet joinPulseSet;
    private ImageView processIcon;
    private TextView processRetryButton;
    private TextView processStatusText;
    private ProgressLineView processProgressLine;
    private ImageView helpIcon;
    private RecyclerView teamRecycler;
    private ACDLayout acdLayout;
    private ChatListAdapter teamAdapter;
    private SRLayout srLayout;
    private View introCard;
    private InboxLayout inboxLayout;
    private TextView introText;
    private View welcomeBanner;
    private RecyclerView groupRecycler;
    private View rootLayoutView;
    private RecyclerView flowRecycler;
    /**
     * Optional receiver of header height changes, set through setHeightListener and called only
     * from checkHeightChange.
     */
    private OnHeightChangedListener heightListener;
    private RecentChatAdapter groupAdapter;
    private FlowAdapter flowAdapter;
    private Snackbar networkSnackbar;
    private ConstraintLayout ongoingMeetCard;
    private Snackbar processSnackbar;
    private ConstraintLayout summaryCard;
    private ProgressBar networkProgressBar;
    private ConstraintLayout flowSection;
    private YourFeedLayout yourFeedLayout;
    private TextView ongoingMeetTitle;
    private QuickLinkLayout quickLinkLayout;
    private TextView ongoingMeetSubtitle;
    private ImageView avatarImage;
    private View teamMoreButton;
    private View avatarContainer;
    private View groupMoreButton;
    private HomeViewModel homeViewModel;
    private View flowMoreButton;
    private ClientResourcesViewModel clientResourcesViewModel;
    private TextView flowTitle;
    private ConstraintLayout summaryLayout;
    private ExUnreadBadgeTextView teamUnreadBadge;
    private ConstraintLayout teamSection;
    private ExUnreadBadgeTextView groupUnreadBadge;
    private View summaryBadgeView;
    private ExUnreadBadgeTextView flowUnreadBadge;
    private TextView summaryCountText;
    private ImageView groupUnreadIcon;
    private ImageView groupArrowIcon;
    private TextView summaryBadgeText;
    /**
     * True once the user taps "got it" on the intro card; kept across recreation through
     * onSaveInstanceState and onCreate so the card stays hidden.
     */
    private boolean introGotIt;
    private TextView teamCountText;
    private TextView groupCountText;
    private TextView groupTitle;
    private TextView teamTitle;
    private View teamSpaceView;
    private View groupSection;
    private View teamFooter;
    private TextView meetTitle;
    private ImageView joinIcon;
    private View joinPulseView;
    private AlertDialog pickerDialog;
    private TextView welcomeText;
    private TextView userNameText;
    private View meetEmptyView;
    private LinearLayout transactionContainer;
    private LinearLayout contentLayout;
    private TextView transactionTitle;
    private View meetSection;
    private MaterialCardView clientResourcesCard;
    private AppCompatTextView clientResourcesCountText;
    private EmptyRecyclerView meetRecycler;
    private DashboardAdapter meetAdapter;
    /**
     * Set when showPages lays out a customized "team" item; after that, updateMeetCount shows the
     * "see all" text instead of a member count.
     */
    private boolean welcomeShown = false;
    /**
     * Kept as one field instance because onDestroyView must remove the exact listener object that
     * onViewCreated added.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> onLayoutChanged();
    /**
     * Computed in onCreate: true only on non-tablet devices whose header background drawable
     * resource is not enabled; it decides whether the header height is tracked or the header just
     * gets a solid color.
     */
    private boolean needsLayoutListener = false;
    /**
     * The same callback is registered on both team config observables, so the identity check
     * limits refreshes to those two; any change to either redraws the whole team list.
     */
    private Observable.OnPropertyChangedCallback dataChangeListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int id) {
            if (observable == MepClientInternal.getTeamListConfig()
                    || observable == MepClientInternal.getTeamItemConfig()) {
                teamAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Any message dismisses the transaction snackbar. updateCounts posts message 0 with a
     * five-second delay after a run ends with failures, and the retry tap removes pending message
     * 0 so a retried run is not hidden.
     */
    Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProcessBar();
        }
    };
    /**
     * Despite its name it drives the summary card from the home view model's display items.
     * Example: 3 items with a badge count of 2 give a plural "3" summary text and a visible badge
     * reading 2; with badge count 0 the badge is hidden, and with a null or empty list the whole
     * summary card is hidden. The badge count is read only at the moment the list changes.
     */
    private Observer<List<UserBinder>> ongoingMeetsObserver = list -> {
        if (list != null && list.size() > 0) {
            summaryLayout.setVisibility(View.VISIBLE);
            String countText = getResources().getQuantityString(PluralsRes.summary_count, list.size(), list.size());
            summaryCountText.setText(countText);
            final int pendingCount = homeViewModel.getBadgeCount().get();
            if (pendingCount > 0) {
                summaryBadgeView.setVisibility(View.VISIBLE);
                String tipText = ResourceUtils.getString(StringRes.summary_badge_count, pendingCount);
                summaryBadgeText.setText(tipText);
            } else {
                summaryBadgeView.setVisibility(View.GONE);
            }
        } else {
            summaryLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Shows the client resources card only for a count above 0, and always writes the plural count
     * text; the null checks let a value arrive before the views are bound without failing.
     */
    private Observer<Integer> meetCountObserver = value -> {
        if (clientResourcesCard != null) {
            clientResourcesCard.setVisibility(value.intValue() > 0 ? View.VISIBLE : View.GONE);
        }
        if (clientResourcesCountText != null) {
            String text = getResources().getQuantityString(PluralsRes.client_resources_count, value.intValue(), value);
            clientResourcesCountText.setText(text);
        }
    };

    /**
     * Places the inbox and your-feed layouts right after the first visible section among the
     * configurable ones. Both are removed first, so the scan runs over the remaining children
     * only. Example: children [team (visible), flow, …] give insertAt 1; feed goes in at 1, then
     * inbox at 1 pushes feed to 2, so inbox ends up above feed. With no visible section in the
     * set, both go to the top. Visible children outside the set, such as the intro card, are
     * skipped.
     */
    private void rearrangeSections() {
        contentLayout.removeView(yourFeedLayout);
        contentLayout.removeView(inboxLayout);
        int insertAt = 0;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child == teamSection
                    || child == flowSection
                    || child == groupSection
                    || child == acdLayout
                    || child == srLayout
                    || child == meetSection
                    || child == quickLinkLayout) {
                insertAt = i + 1;
                break;
            }
        }
        contentLayout.addView(yourFeedLayout, insertAt);
        contentLayout.addView(inboxLayout, insertAt);
        yourFeedLayout.setSpaceVisible(true);

    }

    /**
     * Confirming calls the presenter through onLeaveConfirmed; cancelling only dismisses the
     * dialog.
     */
    private void showLeaveDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(getString(StringRes.confirm_title))
                .setMessage(getString(StringRes.confirm_message))
                .setPositiveButton(StringRes.confirm_action,
                        (dialog, which) -> onLeaveConfirmed(dialog, which))
                .setNegativeButton(StringRes.cancel,
                        (dialog, which) -> onCancelClicked(dialog, which));
        builder.show();
    }

    /**
     * True only when the fragment was created with the intro flag and the user has not dismissed
     * the card; missing arguments count as false.
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        return args != null
                && args.getBoolean("show_intro_card", false)
                && !introGotIt;
    }

    /**
     * Builds the network snackbar once: the default message view (child 0) is hidden, the
     * background and padding are cleared, and the custom status bar is inserted in its place.
     * Later calls reuse it; the argument only toggles the spinner.
     */
    private void showNetworkError(final boolean show) {
        if (networkSnackbar == null) {
            View snackbarHolder = getSnackbarHolder();
            Log.d(TAG, "showNetworkError: snackbar holder -> {}", snackbarHolder);

            // Indefinite length keeps the bar up until dismissNetworkBar; the text is empty
            // because the default message view is hidden just below.
            networkSnackbar = Snackbar.make(snackbarHolder, "", Snackbar.LENGTH_INDEFINITE);

            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) networkSnackbar.getView();
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);
            snackbarLayout.setBackground(null);

            View networkBar = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.network_status_bar, null);
            networkProgressBar = networkBar.findViewById(ViewIds2.network_progress);

            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(networkBar, 0);
        }

        // Skipping show() while already on screen avoids replaying the snackbar's entry for each
        // state change.
        if (!networkSnackbar.isShown()) {
            networkSnackbar.show();
        }

        // Guarded because findViewById returns null when the inflated bar has no view with that
        // id.
        if (networkProgressBar != null) {
            networkProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The picker lists the binder names of ongoingMeets at call time with item 0 preselected.
     * pickedIndex is reset to match that preselection. If there are no ongoing meets, only an open
     * picker is dismissed.
     */
    private void showOngoingMeetPicker() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            if (pickerDialog != null && pickerDialog.isShowing()) {
                pickerDialog.dismiss();
            }
            return;
        }

        // Titles are built in the same order as ongoingMeets, so the index the dialog reports maps
        // straight back to a meeting in onPickerJoin.
        final String[] title = new String[ongoingMeets.size()];
        for (int i = 0; i < ongoingMeets.size(); i++) {
            title[i] = ongoingMeets.get(i).getDisplayName();
        }
        pickedIndex = 0;

        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(getString(StringRes.select_meeting));
        builder.setSingleChoiceItems(title, 0,
                (dialog, which) -> onPickerSelect(dialog, which));
        builder.setPositiveButton(getString(StringRes.join),
                (dialog, which) -> onPickerJoin(dialog, which));
        builder.setNegativeButton(getString(StringRes.cancel),
                (dialog, which) -> onPickerCancel(dialog, which));

        // The old picker is dismissed before a new one is shown, so at most one is open;
        // setOngoingMeetData relies on this to rebuild an open picker with a fresh list.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        pickerDialog = builder.create();
        pickerDialog.show();
    }

    /**
     * Same lazy snackbar build as the network bar, but it also caches the icon, retry button,
     * status text and progress line; updateCounts must call this before writing to those fields,
     * because they are null until the first call. The retry button is routed to onClick.
     */
    private void showTransactionProgress() {
        if (processSnackbar == null) {
            View snackbarHolder = getSnackbarHolder();
            Log.d(TAG, "showTransactionProcess: snackbar holder -> {}", snackbarHolder);

            processSnackbar = Snackbar.make(snackbarHolder, "", Snackbar.LENGTH_INDEFINITE);

            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) processSnackbar.getView();
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);
            snackbarLayout.setBackground(null);

            View processBar = LayoutInflater.from(requireContext()).inflate(LayoutRes.transaction_process_bar, null);
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(processBar, 0);

            processIcon = processBar.findViewById(ViewIds2.process_error_icon);
            processRetryButton = processBar.findViewById(ViewIds2.process_retry);
            processRetryButton.setOnClickListener(this);
            processStatusText = processBar.findViewById(ViewIds2.process_status);
            processProgressLine = processBar.findViewById(ViewIds2.process_progress_line);
        }
        if (!processSnackbar.isShown()) {
            processSnackbar.show();
        }
    }

    /**
     * False when there are no arguments; when true, the welcome header is shown and the first
     * visible section loses its title and top spacing.
     */
    private boolean shouldShowWelcome() {
        Bundle args = getArguments();
        return args != null
                && args.getBoolean("show_welcome_msg", false);
    }
    /**
     * Each pulse scales the pulse view from 1 to 1.55 on both axes while fading it out, over 1500
     * ms. The end listener restarts the set unless it was cancelled, and onAnimationStart clears
     * the flag, so starting again after stopJoinPulse resumes the loop.
     */
    private void startJoinPulse() {
        if (joinPulseSet == null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(joinPulseView, "scaleX", 1.0f, 1.55f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(joinPulseView, "scaleY", 1.0f, 1.55f);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(joinPulseView, "alpha", 1.0f, 0f);

            joinPulseSet = new AnimatorSet();
            joinPulseSet.play(scaleX).with(scaleY).with(fadeOut);
            joinPulseSet.setDuration(1500);
            joinPulseSet.addListener(new AnimatorListenerAdapter() {
            // cancel() calls onAnimationCancel before onAnimationEnd, so this flag is what stops
            // the end handler from starting another cycle.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (cancelled) {
                    return;
                }
                // The delay is set only here, so the first pulse runs at once and every later
                // cycle waits 250 ms. Because the start delay stays on the set, any later external
                // start() also waits 250 ms.
                joinPulseSet.setStartDelay(250);
                joinPulseSet.start();
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                cancelled = false;
            }
        });
        }

        joinPulseSet.start();
    }

    /**
     * Only forwards the tapped chat and its binder info to presenter.onChatEvent; nothing else is
     * launched here.
     */
    private void startAudioCall(UserBinder userBinder, BinderInfo binderInfo) {
        Log.d(TAG, "startAudioCall()");
        presenter.onChatEvent(userBinder, binderInfo);
    }

    /**
     * Does nothing if the pulse was never started; otherwise cancel() ends the restart loop
     * through the cancelled flag.
     */
    private void stopJoinPulse() {
        if (joinPulseSet != null) {
            joinPulseSet.cancel();
        }
    }

    /**
     * Writes the intro card text from the team list, and only while the card is visible. Example:
     * names A and B give the two-member text; with three or more items and a team of 5 members the
     * many-members text gets A and 4, the team size minus one. An empty list hides the card
     * instead. The team-size branch needs the core manager to return a team.
     */
    private void updateOngoingMeetTitle(final List<SearchResultItem> favorites) {
        if (introCard.getVisibility() != View.VISIBLE) {
            return;
        }
        if (favorites.isEmpty()) {
            introCard.setVisibility(View.GONE);
        } else {
            final int count = favorites.size();
            final String name = DisplayNameUtils.getDisplayName(favorites.get(0).getUser());
            String title;
            if (count == 1) {
                title = getResources().getString(StringRes.intro_one_member, name);
            } else if (count == 2) {
                final String secondName = DisplayNameUtils.getDisplayName(favorites.get(1).getUser());
                title = getResources().getString(StringRes.intro_two_members, name, secondName);
            } else {
                final int size = MepCoreManager.getInstance().getMyTeam().getMembers().size();
                title = getResources().getString(StringRes.intro_many_members, name, size - 1);
            }
            introText.setText(title);
        }
    }

    /**
     * Tests run in order: welcome flag, then the "your_rm" team type, then the plural count.
     * Example: count 3 with a normal team gives the plural text for 3. The see-all button appears
     * only when count > 0, and the unread badge is updated in every case.
     */
    private void updateMeetCount(final int count, final int unreadCount) {
        teamMoreButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (welcomeShown) {
            teamCountText.setText(getString(StringRes.see_all));
        } else if ("your_rm".equals(MepCoreManager.getInstance().getGroupManager().getGroup().getTeamType())) {
            String meetText = getString(StringRes.rm_client_count, count);
            teamCountText.setText(meetText);
        } else {
            String meetText = getResources().getQuantityString(PluralsRes.team_member_count, count, count);
            teamCountText.setText(meetText);
        }
        teamUnreadBadge.setUnreadCount(unreadCount);
    }

    /**
     * Picks the team section title by team type; "your_rm" gets its own title and every other type
     * gets the team title.
     */
    private void updateFeedTitle() {
        if ("your_rm".equals(MepCoreManager.getInstance().getGroupManager().getGroup().getTeamType())) {
            teamTitle.setText(StringRes.your_rm_title);
        } else {
            teamTitle.setText(StringRes.your_team_title);
        }
    }

    /**
     * With one meeting, a join listener registered on the client gets a MeetInfo instead of
     * joining here, and without one the call is launched directly. With two or more, the picker
     * lets the user choose. The cast requires the registered client to be a MepClientDelegate.
     */
    private void onJoinClicked() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            Log.w(TAG, "Ongoing meet is empty");
            return;
        }

        if (ongoingMeets.size() == 1) {
            UserBinder userBinder = ongoingMeets.get(0);
            MepClientDelegate mepClientDelegate = (MepClientDelegate) AppRegistry.getClient();
            Callback<CallConnection> callCallback = mepClientDelegate.getJoinMeetListener();
            if (callCallback != null) {
                Log.i(TAG, "Click join button: notify callback");
                callCallback.onAction(null,
                        new MeetInfo(userBinder));
            } else {
                joinMeet(userBinder);
            }
        } else {
            showOngoingMeetPicker();
        }
    }

    /**
     * Takes the meeting the details screen returned in its extras. A true join flag starts or
     * joins the call directly; false hands the meeting to the presenter. It returns quietly when
     * there is no presenter or the parcel unwraps to null.
     */
    private void handleMeetFromCalendar(Bundle extras, boolean joinFlag) {
        if (presenter == null) {
            return;
        }
        UserBinderVO userBinderVO = (UserBinderVO)
                Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
        if (userBinderVO == null) {
            return;
        }
        final UserBinder userBinder = userBinderVO.toUserBinder();
        if (joinFlag) {
            new CallLauncher(requireContext(), userBinder).startOrJoinCall();
        } else {
            presenter.joinMeet(userBinder);
        }
    }
    /**
     * Returns the first visible child in on-screen order, or null when none is visible;
     * updateTitleVisibility and updateSpaceVisibility use it to find the section that sits under
     * the header.
     */
    private View findVisibleSection() {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i).getVisibility() == View.VISIBLE)
                return contentLayout.getChildAt(i);
        }
        return null;
    }

    /**
     * Used for both snackbars. A ScrollView cannot take a second direct child, so in that case the
     * activity's content view hosts the snackbar instead.
     */
    private View getSnackbarHolder() {
        View holderView = AndroidUtils.findSnackbarParent(rootView);
        if (holderView instanceof ScrollView) {
            Log.i(TAG, "getSnackbarHolder: <ScrollView> can host only one direct child, "
                    + "will use #android.R.id.content");
            holderView = requireActivity().findViewById(android.R.id.content);
        }
        return holderView;
    }
    /**
     * Returns false for a null list; showPages uses it so a "meeting" item adds the client
     * resources card only when no explicit "clientresources" item exists.
     */
    private boolean hasClientResources(List<DashboardPresenter.MobileMenuItem> items) {
        if (items == null) return false;
        for (DashboardPresenter.MobileMenuItem item : items) {
            if (item.itemId.equals("clientresources")) {
                return true;
            }
        }
        return false;
    }
    /**
     * The team section is shown only when the group does not hide the team and the my-team feature
     * is enabled; updateItems branches on this.
     */
    private boolean shouldShowCallButton() {
        return !MepCoreManager.getInstance().getGroupManager().getGroup().isTeamHidden()
                && MepClientInternal.isMyTeamEnabled();
    }

    /**
     * Changes only the spacing of the first visible section: with the welcome header shown, that
     * spacing is hidden. Example: welcome on and team first hides teamSpaceView. Flow, group, live
     * chat and meeting sections have no spacing handled here.
     */
    private void updateSpaceVisibility() {
        View visibleSection = findVisibleSection();
        boolean showSpace = !shouldShowWelcome();

        if (visibleSection == teamSection) {
            teamSpaceView.setVisibility(showSpace ? View.VISIBLE : View.GONE);
        } else if (visibleSection == srLayout) {
            if (srLayout != null) srLayout.setSpaceVisible(showSpace);
        } else if (visibleSection == quickLinkLayout && quickLinkLayout != null) {
            quickLinkLayout.setSpaceVisible(showSpace);
        } else if (visibleSection == yourFeedLayout && yourFeedLayout != null) {
            yourFeedLayout.setSpaceVisible(showSpace);
        }
    }

    /**
     * Changes only the title of the first visible section: it is hidden under the welcome header
     * and shown otherwise. Quick links and inbox are told to hide their titles whenever they come
     * first, whatever the welcome flag is.
     */
    private void updateTitleVisibility() {
        View visibleSection = findVisibleSection();
        boolean showTitle = !shouldShowWelcome();
        TextView title = null;

        if (visibleSection == teamSection) {
            title = teamTitle;
        } else if (visibleSection == flowSection) {
            title = flowTitle;
        } else if (visibleSection == groupSection) {
            title = groupTitle;
        } else if (visibleSection == acdLayout) {
            if (acdLayout != null) title = acdLayout.getTitleView();
        } else if (visibleSection == meetSection) {
            title = meetTitle;
        } else if (visibleSection == quickLinkLayout) {
            if (quickLinkLayout != null) {
                quickLinkLayout.setShowTitle(false);
            }
        } else if (visibleSection == inboxLayout) {
            if (inboxLayout != null) {
                inboxLayout.showTitle(false);
            }
        } else if (visibleSection == yourFeedLayout && yourFeedLayout != null) {
            title = yourFeedLayout.getTitleView();
        }

        if (title != null) {
            title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing if the network bar was never built.
     */
    private void dismissNetworkBar() {
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    /**
     * Does nothing if the transaction bar was never built.
     */
    private void dismissProcessBar() {
        if (processSnackbar != null) {
            processSnackbar.dismiss();
        }
    }

    /**
     * Must run before updateItems or updateOngoingMeetTitle can be called, since both read
     * introCard; the got-it button is wired only when the card starts visible.
     */
    private void setupIntroCard(View root) {
        introCard = root.findViewById(ViewIds2.intro_card);
        introText = root.findViewById(ViewIds2.intro_text);
        if (shouldShowIntroCard()) {
            introCard.setVisibility(View.VISIBLE);
            View gotItBtn = root.findViewById(ViewIds2.intro_got_it);
            // Dismissing both hides the card and sets introGotIt, so shouldShowIntroCard stays
            // false for the rest of this instance and after recreation.
            gotItBtn.setOnClickListener(this::onIntroDismissed);
        } else {
            introCard.setVisibility(View.GONE);
        }
    }

    /**
     * Set by newInstance; in embeddable mode onCreateView inflates with the theme from
     * ThemeManager instead of the host's inflater.
     */
    private boolean isEmbeddable() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("embeddable_fragment", false);
    }
    private void joinMeet(UserBinder userBinder) {
        new CallLauncher(requireContext(), userBinder).startOrJoinCall();
    }

    private void onIntroDismissed(View v) {
        introCard.setVisibility(View.GONE);
        introGotIt = true;
    }

    /**
     * Runs on every global layout pass of the header; checkHeightChange filters out passes where
     * the height did not change.
     */
    private void onLayoutChanged() {
        checkHeightChange();
    }
    /**
     * Re-renders the stored list; setOngoingMeetData reads its size, so callers must make sure
     * ongoingMeets is not null, as onResume does.
     */
    private void refreshOngoingMeets() {
        setOngoingMeetData(ongoingMeets);
    }
    /**
     * Opens the content library in a stack activity with the client-resource flag set, which
     * reuses that list screen for client resources.
     */
    private void openClientResources(View v) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_is_client_resource", true);
        FragmentNavigator.showFragment(requireContext(), MXStackActivity.class,
                ContentLibraryListFragment2.class.getName(),
                bundle,
                ContentLibraryListFragment2.class.getSimpleName());
    }
    /**
     * Opens the full flow list in stack activity type 8, the same host used by the other "see all"
     * screens.
     */
    private void openBinderList(View v) {
        FragmentNavigator.showFragment(getHostActivity(),
                Navigator.getStackActivityClass(8),
                YourFlowsFragment.class.getName(), null,
                YourFlowsFragment.TAG);
    }

    /**
     * Applies each animated height to the card; requestLayout is needed because changing layout
     * params alone does not trigger a new measure.
     */
    private void onJoinAnimationUpdate(ValueAnimator valueAnimator) {
        int height = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams lp = ongoingMeetCard.getLayoutParams();
        lp.height = height;
        ongoingMeetCard.requestLayout();
    }

    /**
     * Leaving goes through the presenter; the dialog is dismissed even when no presenter exists.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.confirmLeave();
        }
        dialog.dismiss();
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onPickerCancel(DialogInterface dialog, int which) {
        pickerDialog.dismiss();
    }

    private void onPickerSelect(DialogInterface dialog, int which) {
        pickedIndex = which;
    }

    /**
     * Reads the index left by onPickerSelect, which is 0 if the user kept the preselected item. A
     * registered join listener receives a MeetInfo and the method returns there; otherwise the
     * call is launched and the index reset.
     */
    private void onPickerJoin(DialogInterface dialog, int which) {
        pickerDialog.dismiss();

        final UserBinder userBinder = ongoingMeets.get(pickedIndex);
        // notify client if callback is registered
        MepClientDelegate mepClientDelegate = (MepClientDelegate) AppRegistry.getClient();
        Callback<CallConnection> callCallback = mepClientDelegate.getJoinMeetListener();
        if (callCallback != null) {
            Log.i(TAG, "Click join button: notify callback");
            callCallback.onAction(null,
                    new MeetInfo(userBinder));
            return;
        }
        joinMeet(userBinder);
        pickedIndex = 0;
    }

    /**
     * The intro and welcome flags are written only when true, and their getters default to false,
     * so leaving them out has the same effect; the embeddable flag is always written.
     */
    public static DashboardFragment2 newInstance(boolean showIntro, boolean showWelcome,
                                                 boolean embeddable) {
        DashboardFragment2 fragment = new DashboardFragment2();
        Bundle args = new Bundle();
        if (showIntro) {
            args.putBoolean("show_intro_card", true);
        }
        if (showWelcome) {
            args.putBoolean("show_welcome_msg", true);
        }
        args.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Receives the header height in pixels whenever it changes after a layout pass.
     */
    public interface OnHeightChangedListener {
        void onHeightChanged(int displayHeight);
    }

    /**
     * Reports only real changes: 0 → 240 calls the listener, a later 240 → 240 does not. It needs
     * rootLayoutView, so it only runs after onViewCreated.
     */
    private void checkHeightChange() {
        int newHeight = rootLayoutView.getHeight();
        if (lastLayoutHeight != newHeight) {
            lastLayoutHeight = newHeight;
            if (heightListener != null) {
                heightListener.onHeightChanged(newHeight);
            }
        }
    }

    @Override
    public void showSearchResults(List<TemplateEntity> templateEntities) {
        // Live chat results go to the ACD layout; the null check keeps calls made before view
        // binding from failing.
        if (acdLayout != null) {
            acdLayout.setACDData(templateEntities);
        }
    }

    @Override
    public void setBinders(List<Feed> data) {
        if (yourFeedLayout != null) {
            yourFeedLayout.setBinderFeeds(data);
        }
    }

    @Override
    public void showFavorites(List<UserBinder> favorites) {
        // Meeting adapter lists are filled by separate callbacks (favorites, recent, shared,
        // drafts), each replacing only its own part.
        meetAdapter.setFavorites(favorites);
    }

    public void setHeightListener(OnHeightChangedListener listener) {
        heightListener = listener;
    }

    @Override
    public void showThumbnail(Bitmap avatar, boolean canEdit) {
        // The avatar is shown only when editing is allowed and a bitmap exists; in all other cases
        // the avatar container is hidden.
        if (canEdit && avatar != null) {
            avatarImage.setImageBitmap(avatar);
            avatarContainer.setVisibility(View.VISIBLE);
        } else {
            avatarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPages(List<DashboardPresenter.MobileMenuItem> items) {
        // Posted with a 100 ms delay on the container, so the reordering runs after the current
        // frame rather than during the presenter callback.
        contentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (items != null) {

                    // All configurable sections are detached first; any section whose id is not in
                    // the list stays off screen afterwards.
                    contentLayout.removeView(teamSection);
                    contentLayout.removeView(introCard);
                    contentLayout.removeView(flowSection);
                    contentLayout.removeView(quickLinkLayout);
                    contentLayout.removeView(acdLayout);
                    contentLayout.removeView(srLayout);
                    contentLayout.removeView(groupSection);
                    contentLayout.removeView(meetSection);
                    contentLayout.removeView(clientResourcesCard);

                    // Each section is added at index 0, so the last item ends up on top. Example:
                    // [team, flow, group] gives group, flow, team, intro card. Each id should
                    // appear at most once, since adding a view that already has a parent throws.
                    for (int i = 0; i < items.size(); i++) {
                        DashboardPresenter.MobileMenuItem item = items.get(i);
                        if (item == null) continue;
                        TextView titleView = null;
                        switch (item.itemId) {
                            case "sr":
                                contentLayout.addView(srLayout, 0);
                                srLayout.setSpaceVisible(true);
                                break;
                            case "flow":
                                contentLayout.addView(flowSection, 0);
                                titleView = flowTitle;
                                break;
                            case "team":
                                // The intro card goes in first and the team section is then added
                                // above it, so the card sits directly under the team section.
                                contentLayout.addView(introCard, 0);
                                contentLayout.addView(teamSection, 0);
                                titleView = teamTitle;
                                if (item.customized) {
                                    teamCountText.setText(getString(StringRes.see_all));
                                    welcomeShown = true;
                                } else {
                                    updateFeedTitle();
                                }
                                teamSpaceView.setVisibility(View.VISIBLE);
                                break;
                            case "group":
                                contentLayout.addView(groupSection, 0);
                                titleView = groupTitle;
                                break;
                            case "clientresources":
                                contentLayout.addView(clientResourcesCard, 0);
                                break;
                            case "meeting":
                                // A "meeting" item also brings the client resources card, placed
                                // under the meeting section, unless the list has its own
                                // "clientresources" item.
                                if (!hasClientResources(items)) {
                                    contentLayout.addView(clientResourcesCard, 0);
                                }
                                contentLayout.addView(meetSection, 0);
                                titleView = meetTitle;
                                break;
                            case "quicklink":
                                contentLayout.addView(quickLinkLayout, 0);
                                titleView = quickLinkLayout.getTitleView();
                                quickLinkLayout.setSpaceVisible(true);
                                break;
                            case "livechat":
                                contentLayout.addView(acdLayout, 0);
                                titleView = acdLayout.getTitleView();
                                break;
                            default:
                                break;
                        }
                        // Only customized items override the section title; non-customized items
                        // keep the layout's text.
                        if (titleView != null && item.customized) {
                            titleView.setText(item.itemLabel);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Runs even when items is null, so feed and inbox placement and the first
                // section's title and spacing are always brought up to date.
                rearrangeSections();
                updateTitleVisibility();
                updateSpaceVisibility();
            }
        }, 100);
    }

    @Override
    public void showMembers(List<TemplateEntity> templateEntities) {
        acdLayout.addItems(templateEntities);
    }

    @Override
    public void showStatus(ChatPagingState state) {
        // Returns without changing anything when there is no state or board member list; an empty
        // list hides the transaction title and container.
        if (state == null || state.boardMembers == null) {
            return;
        }
        List<FormWidget> boardMembers = state.boardMembers;
        if (boardMembers.isEmpty()) {
            transactionTitle.setVisibility(View.GONE);
            transactionContainer.setVisibility(View.GONE);
        } else {
            transactionTitle.setVisibility(View.VISIBLE);
            transactionContainer.setVisibility(View.VISIBLE);
            Context context = requireContext();
            // A fresh summary row is inflated on each call and replaces the old one, so the
            // container only ever holds one row.
            View itemView = LayoutInflater.from(context).inflate(LayoutRes.transaction_summary_item, null);
            transactionContainer.removeAllViews();
            transactionContainer.addView(itemView);

            // Get views from item
            TextView guestCountTv = itemView.findViewById(ViewIds2.guest_count);
            TextView clientCountTv = itemView.findViewById(ViewIds2.client_count);
            TextView guestLabel = itemView.findViewById(ViewIds2.guest_label);
            TextView clientLabel = itemView.findViewById(ViewIds2.client_label);
            ExUnreadBadgeTextView guestBadge = itemView.findViewById(ViewIds2.guest_badge);
            ExUnreadBadgeTextView clientBadge = itemView.findViewById(ViewIds2.client_badge);

            TextView guestChipText = itemView.findViewById(ViewIds2.guest_chip);
            TextView clientChipText = itemView.findViewById(ViewIds2.client_chip);

            // Apply all values from state
            int offset = state.limit;
            // Each chip shows its number only when it is above 0; INVISIBLE rather than GONE keeps
            // the row's spacing. Example: limit 3 shows the guest chip with 3, retryCount 0 hides
            // the client chip.
            if (offset > 0) {
                guestChipText.setText(getString(StringRes.item_count_format, offset));
                guestChipText.setVisibility(View.VISIBLE);
            } else {
                guestChipText.setVisibility(View.INVISIBLE);
            }

            int limit = state.retryCount;
            if (limit > 0) {
                clientChipText.setText(getString(StringRes.item_count_format, limit));
                clientChipText.setVisibility(View.VISIBLE);
            } else {
                clientChipText.setVisibility(View.INVISIBLE);
            }

            guestBadge.setUnreadCount(state.count);
            clientBadge.setUnreadCount(state.offset);

            // Needs both guests and admins to be non-null; a size of exactly 1 picks the singular
            // label, and any other size, including 0, picks the plural.
            guestCountTv.setText(String.valueOf(state.guests.size()));
            clientCountTv.setText(String.valueOf(state.admins.size()));

            guestLabel.setText(getString(state.guests.size() == 1 ? StringRes.transaction_singular : StringRes.transaction_plural));
            clientLabel.setText(getString(state.admins.size() == 1 ? StringRes.transaction_singular : StringRes.transaction_plural));
        }
    }
    @Override
    public void setLoading(boolean loading) {
        if (srLayout != null) {
            // The SR layout shows only when the group enables SR and the flag is true; both
            // conditions are needed.
            boolean showInbox = MepCoreManager.getInstance().getGroupManager().getGroup().isSREnabled() && loading;
            srLayout.setVisibility(showInbox ? View.VISIBLE : View.GONE);
        }
    }



    @Override
    public void onSubscribed() {

    }

    @Override
    public void navigateToAudioCall(BoardUser user) {
        // Without a peer there is nothing to call, so the request is logged and dropped.
        if (user == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserModel(user));
        Navigator.startAudioCall(getContext(), null, args);
    }
    @Override
    public void showRecent(List<UserBinder> recent) {
        meetAdapter.setRecent(recent);
    }

    @Override
    public void removeBinders(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.removeSRBinders(binders);
        }
    }

    @Override
    public void showPinned(List<UserBinder> pinned) {
        // After the inbox is filled, the presenter is told that the refresh was applied.
        inboxLayout.setInboxBinders(pinned);
        presenter.onRefreshed();
    }

    @Override
    public void updateRange(List<UserBinder> binders, int noOfUnclearItems, int unreadCount) {
        // A null or empty list hides the group section; otherwise the chats are set and the footer
        // is updated. Example: 3 unclear items with 7 unread show the badge with 7 and the unread
        // icon, and hide the arrow.
        if (binders == null || binders.isEmpty()) {
            groupSection.setVisibility(View.GONE);
        } else {
            groupSection.setVisibility(View.VISIBLE);
            groupAdapter.setChats(binders);
            final boolean isSeeAllEnabled = MepClientInternal.isGroupSeeAllEnabled();
            // The see-all button appears when the feature is enabled or there are unclear items,
            // whichever holds.
            groupMoreButton.setVisibility(isSeeAllEnabled || noOfUnclearItems > 0 ? View.VISIBLE : View.GONE);
            groupCountText.setText(ResourceUtils.getString(StringRes.see_all));
            if (noOfUnclearItems > 0) {
                groupUnreadBadge.setVisibility(View.VISIBLE);
                groupUnreadBadge.setUnreadCount(unreadCount);
                groupUnreadIcon.setVisibility(View.VISIBLE);
                groupArrowIcon.setVisibility(View.GONE);
            } else {
                groupUnreadBadge.setVisibility(View.GONE);
                groupUnreadIcon.setVisibility(View.GONE);
                groupArrowIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showTrash(List<UserBinder> trash) {
        if (srLayout != null) {
            srLayout.setSRBinders(trash);
        }
    }

    @Override
    public void updateItems(List<SearchResultItem> items, int noOfUnclearItems, int unreadCount) {
        // Works out the flag broadcast at the end. With the team hidden, it is true when
        // unreadCount > 0 or any item's binder has feed unread above 0. Example: unreadCount 0 and
        // the second item's binder has 2 unread feeds gives true. With the team shown, it is
        // always false.
        boolean peekUnreadActivity = true;
        boolean isDev = shouldShowCallButton();

        if (!isDev) {
            teamSection.setVisibility(View.GONE);
            peekUnreadActivity = unreadCount > 0;

            if (!peekUnreadActivity && items != null && !items.isEmpty()) {
                for (SearchResultItem searchUser : items) {
                    final UserBinder binder = searchUser.getUserBinder();
                    if (binder == null) {
                        continue;
                    }
                    peekUnreadActivity = binder.getFeedUnreadCount() > 0;
                    if (peekUnreadActivity) {
                        break;
                    }
                }
            }
        } else {
            // In this branch items must be non-null. No items and no unclear count hide the team
            // section, turn on the SR get-started tips and return without sending the broadcast.
            if (items.isEmpty() && noOfUnclearItems <= 0) {
                teamSection.setVisibility(View.GONE);
                teamMoreButton.setVisibility(View.GONE);
                teamRecycler.setVisibility(View.GONE);
                teamFooter.setVisibility(View.VISIBLE);
                introCard.setVisibility(View.GONE);
                srLayout.setShowGetStartTips(true);
                return;
            }
            srLayout.setShowGetStartTips(false);

            teamSection.setVisibility(View.VISIBLE);

            teamRecycler.setVisibility(
                    View.VISIBLE);
            teamFooter.setVisibility(View.VISIBLE);
            // The intro card is brought back only if it was hidden and is still allowed, so a
            // dismissed card stays gone.
            if (introCard.getVisibility() == View.GONE && shouldShowIntroCard()) {
                introCard.setVisibility(View.VISIBLE);
            }
            if (introCard.getVisibility() == View.VISIBLE) {
                updateOngoingMeetTitle(items);
            }
            teamAdapter.setItems(items);
            updateMeetCount(noOfUnclearItems, unreadCount);
            peekUnreadActivity = false;
        }

        // Sent through LocalBroadcastManager, so only receivers in this app process see the unread
        // flag.
        Intent intent = new Intent("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
        intent.putExtra("key_my_team_unread_count", peekUnreadActivity);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void onUpdated() {
        // A data update from the presenter is acknowledged back to it, as showPinned does.
        if (presenter != null) {
            presenter.onRefreshed();
        }
    }

    @Override
    public void showTasks(List<ShortcutItem> tasks) {
        if (yourFeedLayout != null) {
            yourFeedLayout.appendGeneralFeeds(tasks);
        }
    }

    @Override
    public void onItemClick(WebAppLink item) {
        // The "more" entry is a sentinel compared by identity and opens the full quick-link list;
        // any other link goes to the quick-link listener registered on the client, and nothing
        // happens if none is registered.
        if (item == DashboardAdapter2.MORE_ITEM) {
            Log.d(TAG, "onItemClick: click more");
            FragmentNavigator.showFragment(getContext(),
                    Navigator.getStackActivityClass(8),
                    QuickLinkListFragment.class.getName(),
                    null,
                    "QuickLinkListFragment");
        } else {
            Log.d(TAG, "onItemClick: click item -> {}", item);

            MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkListener();
            if (listener != null) {
                listener.onQuickLink(null, null, item, null);
            }
        }
    }

    @Override
    public void showNotes(List<WebAppLink> notes) {
        if (quickLinkLayout != null) {
            quickLinkLayout.appendQuickLinks(notes);
        }
    }

    @Override
    public void showShared(List<UserBinder> shared) {
        meetAdapter.setShared(shared);
    }

    @Override
    public void openChatActivityFor(UserBinder userBinder, BoardUser boardUser) {
        Log.d(TAG, "navigateToCallNow: ");

        Bundle args = new Bundle();
        if (boardUser != null) {
            args.putParcelable("call_peer_user", new UserModel(boardUser));
        }
        if (userBinder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(userBinder);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }
        Navigator.startCallNow(getContext(), args);
    }

    @Override
    public void showFiltered(List<UserBinder> myFlows, boolean hasUnreadFlows, int unreadCount) {
        // myFlows must be non-null. An empty list hides the flow section; the more button and
        // unread badge appear only when unread flows exist.
        if (myFlows.isEmpty()) {
            flowSection.setVisibility(View.GONE);
        } else {
            flowSection.setVisibility(View.VISIBLE);
            flowAdapter.setFlows(myFlows);
            if (hasUnreadFlows) {
                flowMoreButton.setVisibility(View.VISIBLE);
                flowUnreadBadge.setUnreadCount(unreadCount);
            } else {
                flowMoreButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void appendBinders(List<TemplateEntity> templateEntities) {
        acdLayout.appendItems(templateEntities);
    }

    @Override
    public void showEmpty() {
        // Refreshes the user name from the current profile and tells the home view model to
        // recompute.
        userNameText.setText(DisplayNameUtils.getName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        homeViewModel.onChanged();

    }

    @Override
    public void showDrafts(List<UserBinder> drafts) {
        meetAdapter.setDrafts(drafts);
    }

    @Override
    public void addBinders(Collection<UserBinder> items) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateBinderFeeds(items);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {

    }

    @Override
    public void showMessage(String message) {
        Bundle args = new Bundle();
        Navigator.openNewMeet(getContext(), args);
    }

    @Override
    public Context getContext() {
        if (rootView != null) {
            return rootView.getContext();
        }
        return super.getContext();
    }

    @Override
    public void hideProgress() {
        ProgressHelper.showError(getHostActivity(), ResourceUtils.getString(StringRes.failure_message));

    }

    @Override
    public void updateBinders(Collection<UserBinder> binders) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateBinderFeeds(binders);
        }
    }

    @Override
    public void onBinderClick(UserBinder binder) {
        MeetUtil.openMeetDetailsForResult(getHostActivity(), this, binder, false);
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        // Only acts when the network bar feature is on: 1 dismisses the bar, 2 shows it without
        // the spinner, 3 shows it with the spinner, and any other value changes nothing.
        if (!AppRegistry.isNetworkBarEnabled()) {
            return;
        }
        switch (unreadCount) {
            case 1:
                dismissNetworkBar();
                break;
            case 2:
                showNetworkError(false);
                break;
            case 3:
                showNetworkError(true);
                break;
        }
    }

    @Override
    public void updateCounts(int attempts, int successCount, int failures) {
        Log.d(TAG, "updateProcessView " + attempts + " - " + successCount + " - " + failures);
        if (attempts <= 0) {
            dismissProcessBar();
            return;
        }

        if (attempts != successCount) {
            Log.d(TAG, "updateProcessView VISIBLE");
            showTransactionProgress();
            if (successCount + failures < attempts) {
                processIcon.setVisibility(View.GONE);
                processRetryButton.setVisibility(View.GONE);
                processStatusText.setText(StringRes.processing);
                float progress = (float) (successCount + failures) / attempts;
                processProgressLine.setProgress(progress);
            } else {
                if (failures > 0) {
                    Log.d(TAG, "updateProcessView Error VISIBLE");
                    processIcon.setVisibility(View.VISIBLE);
                    processRetryButton.setVisibility(View.VISIBLE);
                    processStatusText.setText(getString(StringRes.failed_count_format, failures, attempts));
                    processProgressLine.setProgress(0.0f);
                    processHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        } else {
            dismissProcessBar();
        }
    }

    @Override
    public void showSessions(List<ShortcutItem> recentSessions) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateGeneralFeeds(recentSessions);
        }
    }

    @Override
    public void showContacts(List<Feed> feeds) {
        if (quickLinkLayout != null) {
            quickLinkLayout.setBinderFeeds(feeds);
        }
    }

    @Override
    public void showErrorMessage() {
        ProgressHelper.showError(getHostActivity(), ResourceUtils.getString(StringRes.error_message));
    }


    @Override
    public void onRefreshDone() {
        // Redraws the team list after the presenter finishes a refresh.
        teamAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The brand color is resolved from the theme, with 0 as fallback, and written to three
        // static accent fields that are shared by every user of those classes.
        int accentColor = com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.brand_color, 0);
        SelectionListener.accentColor = accentColor;
        ThemeStyle.accentColor = accentColor;
        BoardProperty.accentColor = accentColor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 133 with RESULT_OK is handled, and data is then required to be
        // non-null. When a meeting is already in progress, a status dialog is shown instead of
        // starting another call.
        if (requestCode == 133
                && resultCode == Activity.RESULT_OK) {
            final Bundle extras = data.getExtras();
            final boolean joinFlag = data.getBooleanExtra("join_meer_flag", false);
            if (MeetManager.isInMeet()) {
                MeetUtil.showMeetStatusDialog(joinFlag);
            } else {
                handleMeetFromCalendar(extras, joinFlag);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id. The see-all, summary and group screens open in stack activity
        // type 8. The retry tap reruns the batch through presenter.onShow and removes the pending
        // auto-dismiss.
        int id = v.getId();


        if (id == ViewIds2.team_see_all) {
            FragmentNavigator.showFragment(getHostActivity(),
                    Navigator.getStackActivityClass(8),
                    YourTeamFragment.class.getName(),
                    null,
                    "YourTeamFragment");
        } else if (id == ViewIds2.group_see_all) {
            FragmentNavigator.showFragment(getHostActivity(),
                    Navigator.getStackActivityClass(8),
                    ChatSearchFragment.class.getName(),
                    null, ChatSearchFragment.TAG);
        } else if (id == ViewIds2.ongoing_meet_card) {
            onJoinClicked();
        } else if (id == ViewIds2.transaction_container) {
            final Intent intent = TransactionListActivity.createIntent(getHostActivity());
            getHostActivity().startActivity(intent);
        } else if (id == ViewIds2.process_retry) {
            if (presenter != null) {
                presenter.onShow();
                processHandler.removeMessages(0);
            }
        }
        else if (id == ViewIds2.help_icon) {
            AvatarLoader.openBrowser(getHostActivity(), true);
        } else if (id == ViewIds2.summary_card) {
            FragmentNavigator.showFragment(getHostActivity(),
                    Navigator.getStackActivityClass(8),
                    HomeFragment.class.getName(),
                    null,
                    HomeFragment.class.getSimpleName());
        } else if (id == ViewIds2.leave_button) {
            showLeaveDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // introGotIt is restored here, before any view exists, so setupIntroCard sees the saved
        // value.
        if (savedInstanceState != null) {
            introGotIt = savedInstanceState
                    .getBoolean("intro_card_got_it");
        }

        // The presenter is created here but attached only in onViewCreated, once every view it
        // writes to is bound.
        presenter = new DashboardPresenter();
        presenter.initialize(null);

        teamAdapter = new ChatListAdapter(getHostActivity(), new ChatListAdapter.ChatClickListener() {
            // Returns null for the Kotlin Unit result expected by the callback.
            private kotlin.Unit openChat(BinderInfo binderInfo, Boolean chatExists) {
                if (binderInfo.getUserBoard() == null) {
                    // no chat with the contact yet: made as the new-chat screen makes a 1:1 chat, then opened
                    OpenChat.startChat(getHostActivity(), binderInfo);
                    return null;
                }
                Intent intent = OpenChat.ChatActivity.createIntent(getHostActivity(), binderInfo);
                startActivity(intent);
                return null;
            }
            @Override
            public void onChatClicked(UserBinder binder, BinderInfo info) {
                startAudioCall(binder, info);
            }

            @Override
            public void onContactClicked(BinderInfo info) {
                // The chat is opened only after ensureChatReady calls back, so the profile's chat
                // setup is finished before the screen opens.
                MyProfileInteractorImpl.getInstance().ensureChatReady(
                        chatExists -> openChat(info, chatExists)
                );
            }
        }, ChatListAdapter.LayoutStyle.CARD);

        groupAdapter = new RecentChatAdapter(getHostActivity());
        flowAdapter = new FlowAdapter(getHostActivity());

        meetAdapter = new DashboardAdapter(getHostActivity(), this);

        // On tablets the header is never tracked, so needsLayoutListener stays false.
        if (!AndroidUtils.isTablet(getHostActivity())) {
            needsLayoutListener = !AndroidUtils.isResourceEnabled(getContext(), DrawableIds.dashboard_header_bg);
        }
        // Both view models are scoped to the host activity, so other fragments in that activity
        // share the same instances and data.
        homeViewModel = new ViewModelProvider(getHostActivity()).get(HomeViewModel.class);
        clientResourcesViewModel = new ViewModelProvider(getHostActivity()).get(ClientResourcesViewModel.class);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the inflater is cloned with a theme wrapper, so the dashboard layout
        // uses the theme ThemeManager returns for this context; rootView is stored for getContext
        // and the snackbar holder.
        if (isEmbeddable()) {
            int themeId = ThemeManager.getInstance().getThemeResId(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.",
                    themeId);
            Context contextThemeWrapper = new ContextThemeWrapper(requireContext(), themeId);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            rootView = localInflater.inflate(LayoutRes.fragment_dashboard, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.fragment_dashboard, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call at the end of onViewCreated.
        MepCoreManager.getInstance().getGroupManager().getGroup().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Every callback registered in onViewCreated is removed here with the same instances,
        // before super tears the view down.
        if (needsLayoutListener && rootLayoutView != null) {
            rootLayoutView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        MepClientInternal.getTeamListConfig().removeOnPropertyChangedCallback(dataChangeListener);
        MepClientInternal.getTeamItemConfig().removeOnPropertyChangedCallback(dataChangeListener);
        homeViewModel.getDisplayItems().removeObserver(ongoingMeetsObserver);
        clientResourcesViewModel.getCrCount().removeObserver(meetCountObserver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Pairs with onResume: the presenter is hidden and its timer stopped while the fragment is
        // not in front.
        if (presenter != null) {
            presenter.onHide();
            presenter.stopTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // The greeting is recomputed on every resume, so it follows the time of day.
        welcomeText.setText(GreetingHelper.getGreeting());

        if (presenter != null) {
            presenter.onError();
            presenter.startTimer();
        }

        final Analytics inst = Analytics.getInstance();
        inst.refresh();

        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            // Posting defers the card re-render until after resume finishes; the list is checked
            // first because setOngoingMeetData reads its size.
            new Handler(Looper.getMainLooper()).post(() -> refreshOngoingMeets());
        }
        // Requests the client resources count; the result reaches meetCountObserver through the
        // view model's live data.
        clientResourcesViewModel.getCRCountForRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intro_card_got_it", introGotIt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        contentLayout = view.findViewById(ViewIds2.content_layout);
        welcomeText = view.findViewById(ViewIds2.welcome_text);
        // One header text color serves both the greeting and the user name, and the same welcome
        // flag shows or hides the greeting, banner and header background.
        int textColor = AndroidUtils.getHeaderTextColor(requireContext(), 0);
        welcomeText.setTextColor(textColor);
        boolean showWelcome = shouldShowWelcome();
        welcomeText.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        userNameText = view.findViewById(ViewIds2.user_name);
        userNameText.setTextColor(textColor);
        userNameText.setText(DisplayNameUtils.getName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        welcomeBanner = view.findViewById(ViewIds2.welcome_banner);
        welcomeBanner.setVisibility(showWelcome ? View.VISIBLE : View.GONE);
        rootLayoutView = view.findViewById(ViewIds2.header_background);
        // When the header is tracked, heights reach heightListener through the global layout
        // listener; otherwise the header just gets a solid background color.
        if (needsLayoutListener) {
            rootLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } else {
            rootLayoutView.setBackgroundColor(AndroidUtils.getHeaderBackgroundColor(requireContext(), 0));
        }
        rootLayoutView.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        ongoingMeetCard = view.findViewById(ViewIds2.ongoing_meet_card);
        ongoingMeetCard.setOnClickListener(this);
        ongoingMeetTitle = view.findViewById(ViewIds2.ongoing_meet_title);
        ongoingMeetSubtitle = view.findViewById(ViewIds2.ongoing_meet_subtitle);
        summaryCard = view.findViewById(ViewIds2.summary_card);
        summaryCard.setOnClickListener(this);

        acdLayout = view.findViewById(ViewIds2.acd_layout);
        acdLayout.setVisibility(MepCoreManager.getInstance().getGroupManager().getGroup().isLiveChatEnabled() ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);
        srLayout = view.findViewById(ViewIds2.sr_layout);
        inboxLayout = view.findViewById(ViewIds2.inbox_layout);
        teamRecycler = view.findViewById(ViewIds2.team_list);
        // The fixed layout managers come from the SDK's widget package; the meeting list instead
        // scrolls horizontally.
        teamRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamRecycler.setAdapter(teamAdapter);
        // The team list starts hidden; updateItems shows it once there is team data.
        teamRecycler.setVisibility(View.GONE);
        // Must run after the intro card is in the layout and before any presenter callback, since
        // those read introCard.
        setupIntroCard(view);

        teamSection = view.findViewById(ViewIds2.team_section);
        teamMoreButton = view.findViewById(ViewIds2.team_see_all);
        teamMoreButton.setOnClickListener(this);
        teamMoreButton.setVisibility(View.GONE);
        teamCountText = view.findViewById(ViewIds2.team_count);
        teamUnreadBadge = view.findViewById(ViewIds2.team_unread_badge);
        teamSpaceView = view.findViewById(ViewIds2.team_space);
        teamTitle = view.findViewById(ViewIds2.team_title);
        groupRecycler = view.findViewById(ViewIds2.group_list);
        groupRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        groupRecycler.setAdapter(groupAdapter);
        groupMoreButton = view.findViewById(ViewIds2.group_see_all);
        groupMoreButton.setOnClickListener(this);
        groupCountText = view.findViewById(ViewIds2.group_count);
        groupUnreadBadge = view.findViewById(ViewIds2.group_unread_badge);
        groupSection = view.findViewById(ViewIds2.group_section);
        groupTitle = view.findViewById(ViewIds2.group_title);
        groupArrowIcon = view.findViewById(ViewIds2.group_arrow);
        groupUnreadIcon = view.findViewById(ViewIds2.group_unread_icon);
        meetSection = view.findViewById(ViewIds2.meet_section);
        meetEmptyView = view.findViewById(ViewIds2.meet_empty_view);
        meetRecycler = view.findViewById(ViewIds2.meet_list);
        meetRecycler.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        meetRecycler.setAdapter(meetAdapter);
        meetRecycler.setEmptyView(meetEmptyView);
        meetTitle = view.findViewById(ViewIds2.meet_title);
        joinIcon = view.findViewById(ViewIds2.join_icon);
        joinPulseView = view.findViewById(ViewIds2.join_pulse);
        view.findViewById(ViewIds2.leave_button)
                .setOnClickListener(this);
        clientResourcesCard = view.findViewById(ViewIds2.client_resources_card);
        clientResourcesCard.setOnClickListener((v) -> { openClientResources(v); });
        clientResourcesCountText = view.findViewById(ViewIds2.client_resources_count);
        transactionContainer = view.findViewById(ViewIds2.transaction_container);
        transactionContainer.setOnClickListener(this);
        transactionTitle = view.findViewById(ViewIds2.transaction_title);

        flowSection = view.findViewById(ViewIds2.flow_section);
        flowRecycler = view.findViewById(ViewIds2.flow_list);
        flowRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        flowRecycler.setAdapter(flowAdapter);
        flowTitle = view.findViewById(ViewIds2.flow_title);
        flowMoreButton = view.findViewById(ViewIds2.flow_see_all);
        flowMoreButton.setOnClickListener((v) -> { openBinderList(v); });
        flowUnreadBadge = view.findViewById(ViewIds2.flow_unread_badge);
        // Flow and group sections start hidden until their presenter callbacks report data.
        flowSection.setVisibility(View.GONE);
        groupSection.setVisibility(View.GONE);
        groupMoreButton.setVisibility(View.GONE);

        helpIcon = view.findViewById(ViewIds2.help_icon);
        AvatarLoader.load(helpIcon, ResourceUtils.getDefaultAvatar());
        helpIcon.setOnClickListener(this);
        helpIcon.setVisibility(FeatureSettings.getInstance().isProfileIconHidden() ? View.GONE : View.VISIBLE);
        quickLinkLayout = view.findViewById(ViewIds2.quick_link_layout);
        quickLinkLayout.setOnActionClickListener(this);
        yourFeedLayout = view.findViewById(ViewIds2.your_feed_layout);
        yourFeedLayout.setListener(this);
        teamFooter = view.findViewById(ViewIds2.team_footer);
        avatarImage = view.findViewById(ViewIds2.avatar_image);
        avatarContainer = view.findViewById(ViewIds2.avatar_container);
        summaryLayout = view.findViewById(ViewIds2.summary_card);
        summaryCountText = view.findViewById(ViewIds2.summary_count);
        summaryBadgeView = view.findViewById(ViewIds2.summary_badge);
        summaryBadgeText = view.findViewById(ViewIds2.summary_badge_text);
        // Meetings count as allowed when there is no org; the section shows only if the org allows
        // meetings and the group enables them.
        boolean meetAllowed = MepCoreManager.getInstance().getOrg() != null
                ? MepCoreManager.getInstance().getOrg().isMeetAllowed() : true;
        final boolean isMeetEnabled = MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEnabled();
        if (meetSection != null) {
            meetSection.setVisibility(!meetAllowed || !isMeetEnabled ? View.GONE : View.VISIBLE);
        }
        // Attached last among the view setup so that presenter callbacks find every view bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
        MepClientInternal.getTeamListConfig().addOnPropertyChangedCallback(dataChangeListener);
        MepClientInternal.getTeamItemConfig().addOnPropertyChangedCallback(dataChangeListener);
        // Observers use the view lifecycle owner, so they stop with the view even before
        // onDestroyView removes them.
        homeViewModel.getDisplayItems().observe(getViewLifecycleOwner(), ongoingMeetsObserver);
        clientResourcesViewModel.getCrCount().observe(getViewLifecycleOwner(), meetCountObserver);
        MepCoreManager.getInstance().getGroupManager().getGroup().addListener(this);
    }
    @Override
    public void showBinderSection(List<TemplateEntity> entities) {
        // Replaces the live chat items, unlike appendBinders, which adds to them.
        acdLayout.refreshItems(entities);
    }

    @Override
    public void onFeedClicked(ShortcutItem feed) {
        // The "more" feed is a sentinel compared by identity and opens the subscriptions screen;
        // any other feed opens its detail screen.
        if (feed == GeneralFeedsAdapter.moreItem) {
            Intent intent = SubscriptionsActivity.createIntent(getContext());
            startActivity(intent);
        } else {
            Intent intent = GeneralFeedDetailActivity.createIntent(getContext(), feed);
            startActivity(intent);
        }
    }

    @Override
    public void showEvents(List<ShortcutItem> generalFeeds) {
        if (yourFeedLayout != null) {
            // A null or empty list hides the whole feed layout; otherwise the feeds replace its
            // current data.
            if (generalFeeds == null || generalFeeds.isEmpty()) {
                yourFeedLayout.setVisibility(View.GONE);
            } else {
                yourFeedLayout.setVisibility(View.VISIBLE);
                yourFeedLayout.setGeneralFeedsData(generalFeeds);
            }
        }
    }

    @Override
    public void showFiles(List<WebAppLink> webAppLinks) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateQuickLinks(webAppLinks);
        }
    }
    @Override
    public void replaceBinders(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.updateSRBinders(binders);
        }
    }

    @Override
    public void exitDashboard() {
        FragmentNavigator.navigateToStart(getContext());
    }

    @Override
    public void showQuickLinks(List<WebAppLink> links) {
        if (quickLinkLayout != null) {
            // A null or empty list hides the quick links; otherwise the links replace its current
            // data.
            if (links == null || links.isEmpty()) {
                quickLinkLayout.setVisibility(View.GONE);
            } else {
                quickLinkLayout.setVisibility(View.VISIBLE);
                quickLinkLayout.setQuickLinksData(links);
            }
        }
    }
    @Override
    public void setOngoingMeetData(List<UserBinder> favorites) {
        // Returns early when the fragment is detached, because getResources and getString would
        // have no context.
        if (super.isDetached()) {
            Log.w(TAG, "setOngoingMeetData: fragment detached, context may be null!");
            return;
        }

        // Visibility is read before the card is changed, so the animation choice is based on the
        // previous state.
        final boolean shown = ongoingMeetCard.isShown();
        ongoingMeets = favorites;
        // favorites must be non-null. Example: 1 meeting gives its name as the title; 3 give the
        // plural count text.
        final int favoriteCount = favorites.size();
        if (favoriteCount > 0) {
            // Meet title: single meet name or meet count
            String title;
            if (favoriteCount == 1) {
                title = favorites.get(0).getDisplayName();
            } else {
                title = getResources().getQuantityString(
                        PluralsRes.ongoing_meet_count, favoriteCount,
                        favoriteCount);
            }
            ongoingMeetTitle.setText(title);

            // Meet status
            String status;
            if (favoriteCount == 1) {
                // For a single meeting the status says active when the user is already in that
                // session.
                if (MeetManager.isInMeet(favorites.get(0).getSessionKey())) {
                    status = getString(StringRes.single_meet_status_active);
                } else {
                    status = getString(StringRes.single_meet_status);
                }
            } else {
                status = getString(StringRes.multiple_meets_status);
            }
            ongoingMeetSubtitle.setText(status);

            final Activity activity = getHostActivity();
            // Only a DashboardActivity host is told that the ongoing meetings changed.
            if (activity instanceof DashboardActivity) {
                ((DashboardActivity) activity).onOngoingMeetsChanged();
            }

            ongoingMeetCard.setVisibility(View.VISIBLE);

            // A card appearing from hidden grows in width and height: with 88 dp at density 2 that
            // is 176 px, so the height runs 0 → 184 → 176. AnimatorSet.setDuration overrides the
            // children, so both run for 550 ms, and the pulse starts once they end.
            if (!shown) {
                ObjectAnimator animationX = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleX",
                        0, ANIM_FULL_SCALE, 1);
                float cardHeight = FragmentNavigator.dp2px(getHostActivity(), 88f);
                ValueAnimator animatorHeight = ValueAnimator
                        .ofInt(0,
                                (int) (cardHeight * 1.05),
                                (int) cardHeight);
                animatorHeight.setDuration(500);
                animatorHeight.addUpdateListener((valueAnimator) -> onJoinAnimationUpdate(valueAnimator));
                AnimatorSet animation = new AnimatorSet();
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ongoingMeetCard.requestLayout();
                        joinPulseView.requestLayout();
                        joinIcon.requestLayout();
                        startJoinPulse();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animation.play(animationX).with(animatorHeight);
                animation.setDuration(550);
                animation.start();

            } else {
                startJoinPulse();
            }
        } else {
            // The pulse is stopped before the card collapses on both axes; its end listener hides
            // the card and resets scale to 1, so the next entry starts from normal size.
            stopJoinPulse();
            if (shown) {
                ObjectAnimator animationX = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleX", 1, 0);
                ObjectAnimator animationY = ObjectAnimator.ofFloat(ongoingMeetCard, "scaleY", 1, 0);

                AnimatorSet animation = new AnimatorSet();
                animation.play(animationX).with(animationY);
                animation.setDuration(550);
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ongoingMeetCard.setVisibility(View.GONE);
                        ongoingMeetCard.setScaleX(1.0f);
                        ongoingMeetCard.setScaleY(1.0f);
                    }
                });
                animation.start();

            } else {
                ongoingMeetCard.setVisibility(View.GONE);
            }
        }

        // An open picker is rebuilt with the new list, or dismissed by showOngoingMeetPicker when
        // the list is now empty.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            showOngoingMeetPicker();
        }
    }

}
