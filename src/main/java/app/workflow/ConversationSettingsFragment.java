/*
 * Shows and edits the settings of one conversation, a UserBinder read from the fragment arguments.
 * The screen holds a collapsing header with cover, title and subtitle, short member and
 * shared-member previews, bots, pin and archive controls, and buttons to duplicate, delete, leave
 * or get support. onCreate builds the presenter, the list adapters and an activity-scoped
 * ChatViewModel2. onViewCreated binds the views and ends with presenter.attachView(this); from
 * then on the presenter refreshes the screen through the DialogView callbacks below. User actions
 * go to the presenter, to the host's ConversationSettingsListener, or to delegate callbacks from
 * AppRegistry.
 */
package app.workflow;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.workspace.RelationManager;
import app.workspace.MepCoreManager;
import app.workspace.AclManager;

import binder.members.BinderMembersAdapter;
import binder.members.BinderMemberActionListener;
import binder.members.MemberListener;

import api.ChatMember;

import app.chat.ChatMemberImpl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.FeatureConfig;
import app.res.AppRegistry;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.chat.ChatStatusPanel;
import com.belrazo.binder.ui.chat.ChatViewModelFactory;
import com.belrazo.binder.ui.chat.ChatViewModel2;
import com.belrazo.binder.ui.chat.MessageOptionsActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.mepsdk.timeline.ChatUtils;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import app.interactor.Callback;

import app.call.util.SessionUtils;

import app.feed.BinderFeedFragment;

import bots.BotsFragment;

import app.util2.ToastUtil;
import app.util2.BinderUtil;
import app.util2.BinderTypeChecks;
import app.util2.KeyboardVisibilityHelper;
import app.util2.UserCapUtil;
import app.util2.DisplayNameUtils;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import livechat.MepClientDelegate;

import core.AppContext;
import base.BaseFragment;
import parcel.ParcelUtil;
import feature.FeatureToggles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the presenter's view. It also listens to the app bar offset to fade the toolbar, handles
 * clicks on the back and rename buttons, and receives actions from the ChatStatusPanel shown for
 * pending relations.
 */
public class ConversationSettingsFragment extends BaseFragment implements DialogView,
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener, ChatStatusPanel.StatusActionListener {

    private static final String TAG = "ConversationSettingsFragment";

    /**
     * Created and given the binder in onCreate. The view is attached at the end of onViewCreated
     * and detached in onDestroyView, and the presenter is destroyed in onDestroy, so it outlives
     * any one view.
     */
    private MemberListView presenter;

    private RecyclerView membersRecycler;

    private RecyclerView membersListRecycler;

    private RecyclerView sharedRecycler;

    private TextView membersCountText;

    private TextView sharedCountText;

    private ExtendedFloatingActionButton addMemberButton;

    /**
     * Backs membersRecycler and is filled by showList. Accept and decline taps on its rows go to
     * memberActionListener.
     */
    private BinderMembersAdapter memberAdapter;

    /**
     * Holds the non-shared member preview, which shows at most five rows; updateMemberView keeps
     * the full list in members.
     */
    private MemberAdapter membersAdapter;

    /**
     * Holds the shared-member preview, also capped at five rows, with the full list kept in
     * sharedMembers.
     */
    private MemberAdapter sharedAdapter;

    private AppBarLayout appBar;

    private AppCompatImageView backButton;

    private AppCompatImageView renameButton;

    private View lockIcon;

    private TextView titleText;

    private View toolbarBackground;

    private View collapsedBackground;

    private View collapsedTitle;

    private ConstraintLayout botsContainer;

    private AppCompatTextView botsEmptyText;

    private MXCoverView botsCovers;

    private MXCoverView coverPrimary;

    private MXCoverView coverSecondary;

    private MXCoverView coverPrimaryAlt;

    private MXCoverView coverSecondaryAlt;

    /**
     * Read once in onCreate. onOffsetChanged takes its red, green and blue channels and varies
     * only the alpha.
     */
    private int accentColor;

    private TextView countBadge;

    private TextView subtitleText;

    /**
     * Built in onCreate with only the binder's board id set. The adapters, the view model source,
     * the cover and profile intents and the permission checks all use it.
     */
    private Board binderInfo;

    private MaterialButton duplicateButton;

    private MaterialButton favoriteButton;

    private MaterialButton removeButton;

    private MaterialButton deleteButton;

    private TextView sortModeText;

    private TextView sharedHint;

    private View moreMembersView;

    private View sharedHeader;

    private View viewAllMembersButton;

    private View viewAllSharedButton;

    private View archiveRow;

    private MaterialButton noteButton;

    private NestedScrollView scrollView;

    private View rootView;

    /**
     * Comes from the "user_binder" argument. onCreate reads its board id right away, so the
     * argument must be present and hold a UserBinderVO.
     */
    private UserBinder binder;

    private ConversationSettingsListener listener = null;

    /**
     * Full copy of the latest member list. The five-row preview comes from it, and "view all"
     * hands it to the listener.
     */
    private final List<BoardUser> members = new ArrayList<>();

    private final List<BoardUser> sharedMembers = new ArrayList<>();

    private KeyboardVisibilityHelper scrollHelper;

    /**
     * Set when the soft keyboard appears and restored when it hides, so the page returns to where
     * the user was before typing.
     */
    private int savedScrollY = 0;

    /**
     * The more button. Its touches go through gestureDetector, which opens the sort context menu
     * built in onCreateContextMenu.
     */
    private View contextMenuAnchor;

    private GestureDetector gestureDetector;

    private MaterialSwitch pinSwitch;
    private View pinSwitchRow;
    private View adminButton;
    private View filterRow;
    private View actionsContainer;
    private View membersSection;
    private View relationPendingView;

    private ChatStatusPanel resendPopup;

    private ChatViewModel2 chatViewModel;

    /**
     * Null until updateAddMemberView first runs. That first run computes it from binderInfo, and
     * later calls reuse the cached value for the fragment's life.
     */
    @Nullable
    private Boolean canAddUserInChat = null;

    /**
     * Ignores the passed list and only redraws both preview adapters with the rows they already
     * hold.
     */
    @Override
    public void notifyMembersChanged(List<? extends User> users) {
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
        if (sharedAdapter != null) {
            sharedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared by both preview adapters. It sends row events to the host listener, the profile
     * screen, the presenter or the removal flow.
     */
    private final MemberListener memberRowListener = new MemberListener() {

        @Override
        public void onMemberClicked(BoardUser user) {
            if (listener != null) {
                listener.onMemberClicked(user);
            }
        }

        @Override
        public void onAvatarClicked(BoardUser user) {
            openMemberProfile(user);
        }

        @Override
        public void onMoreClicked(View anchorView) {
        }

        @Override
        public void onActionClicked(BoardUser user) {
            removeMemberFromChat(user);
        }

        @Override
        public void onOptionsClicked(BoardUser user) {
            notifyMemberSelected(user);
        }

        @Override
        public void onRemoveClicked(BoardUser user) {
            confirmRemoveMember(user);
        }
    };

    /**
     * Handles accept and decline on rows of memberAdapter.
     */
    private final BinderMemberActionListener memberActionListener = new BinderMemberActionListener() {
        @Override
        public void onAccept(BoardUser user) {
            // A max below 1 means no limit applies. With max 10 and 10 active members the limit
            // dialog is shown; with 9 the user is passed to presenter.selectMember.
            long max = UserCapUtil.getBoardUsersMax();
            int activeUsersNum = presenter.getMemberListSize();
            if(max >= 1 && max <= activeUsersNum) {
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle(StringRes.You_reached_the_limit)
                        .setMessage(getString(StringRes.You_ve_reached_the_Board_user_limit_for_this_conversation, activeUsersNum, max))
                        .setPositiveButton(StringRes.OK, null)
                        .show();
            } else {
                presenter.selectMember(user);
            }
        }

        @Override
        public void onDecline(BoardUser user) {
            presenter.deleteMember(user);
        }
    };

    /**
     * Used as the archive alert's OK action. The dialog dismisses itself, so nothing is left to
     * do.
     */
    private static void noOpClick(DialogInterface dialog, int which) {
        // close the dialog
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        presenter.leaveConversation();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        presenter.deleteBinder();
    }

    private void onRenameConfirmed(EditText edit, DialogInterface dialog, int which) {
        // The name is trimmed, so a blank or whitespace-only entry closes the dialog without
        // renaming.
        String name = edit.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            presenter.renameConversation(name);
        }
    }

    /**
     * Hides the keyboard opened for the rename field when the dialog is cancelled.
     */
    private void onRenameCancelled(EditText edit, DialogInterface dialog, int which) {
        FragmentNavigator.hideKeyboard(requireActivity(), edit);
    }

    /**
     * These six handlers serve the option dialogs in onVisibilityClicked. The Private ones go to
     * showUnarchiveOptions and pass false as the first setControls flag; the Public ones go to
     * showArchiveOptions and pass true. The other two flags are (false, false), (true, false) or
     * (false, true), depending on the option picked.
     */
    private void onSetPrivateNoAccess(DialogInterface dialog, int which) {
        presenter.setControls(false, false, false);
    }

    private void onSetPrivateAllow(DialogInterface dialog, int which) {
        presenter.setControls(false, false, true);
    }

    private void onSetPrivateAdmin(DialogInterface dialog, int which) {
        presenter.setControls(false, true, false);
    }

    private void onSetPublicNoAccess(DialogInterface dialog, int which) {
        presenter.setControls(true, false, false);
    }

    private void onSetPublicAllow(DialogInterface dialog, int which) {
        presenter.setControls(true, false, true);
    }

    private void onSetPublicAdmin(DialogInterface dialog, int which) {
        presenter.setControls(true, true, false);
    }

    /**
     * Order matters here: the binder must be read before presenter.init and binderInfo use it, and
     * the adapters and view model need binderInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appEvents is declared near the end of the class. Its listener is removed in onDestroy,
        // and each ACL change refreshes the delete and leave buttons.
        appEvents = MepCoreManager.getInstance().getAclManager();
        appEvents.addChangeListener(aclChangeListener);

        // Any local broadcast with this action finishes the host activity through finishReceiver.
        // It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("action_back_to_chat_stream");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(finishReceiver, filter);

        if (getArguments() != null) {
            // The argument is wrapped with ParcelUtil, so it is unwrapped before the type check.
            // Other parcel types leave binder unset.
            Object p = ParcelUtil.unwrap(getArguments().getParcelable("user_binder"));
            if (p instanceof UserBinderVO) {
                binder = ((UserBinderVO) p).toUserBinder();
            }
        }
        presenter = new ConversationSettingsPresenter();
        presenter.init(binder);
        accentColor = getResources().getColor(ColorRes2.colorAccent);
        binderInfo = new Board();
        binderInfo.setId(binder.getBoardId());

        memberAdapter = new BinderMembersAdapter(requireContext(), binderInfo, memberActionListener);
        membersAdapter = new MemberAdapter(requireContext(), binderInfo, false, memberRowListener);
        sharedAdapter = new MemberAdapter(requireContext(), binderInfo, true, memberRowListener);

        // Scoped to the host activity, so other fragments of the same activity share one
        // ChatViewModel2. The factory only builds a new instance when the activity has none yet.
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatViewModel2.createSource(binderInfo));
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatViewModel2.class);
        chatViewModel.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.w7_fragment_timline_abstracts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host, when present, must be an AppCompatActivity, because the toolbar is installed
        // as its support action bar.
        AppCompatActivity activity = (AppCompatActivity)getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
            // Clears the toolbar title so only the custom titleText shows the conversation name.
            toolbar.setTitle(null);
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // Home and up are turned off because the custom backButton handles going back
                // through onClick.
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setDisplayShowHomeEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        coverPrimary = view.findViewById(ViewIds2.coverPrimary);
        coverSecondary = view.findViewById(ViewIds2.coverSecondary);
        coverPrimaryAlt = view.findViewById(ViewIds2.coverPrimaryAlt);
        coverSecondaryAlt = view.findViewById(ViewIds2.coverSecondaryAlt);

        appBar = view.findViewById(ViewIds2.toolbar_layout);
        // Each scroll of the collapsing header calls onOffsetChanged, which fades the toolbar and
        // collapsed title.
        appBar.addOnOffsetChangedListener(this);
        backButton = view.findViewById(ViewIds2.back);
        renameButton = view.findViewById(ViewIds2.rename);

        backButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);

        toolbarBackground = view.findViewById(ViewIds2.toolbarBackground);
        collapsedBackground = view.findViewById(ViewIds2.collapsedBackground);
        collapsedTitle = view.findViewById(ViewIds2.collapsedTitle);

        rootView = view.findViewById(ViewIds2.root_view);
        membersRecycler = view.findViewById(ViewIds2.members_recycler);
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Nested scrolling is off in this list and the two below, so the outer NestedScrollView
        // scrolls the whole page as one.
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setAdapter(memberAdapter);

        titleText = view.findViewById(ViewIds2.title);
        lockIcon = view.findViewById(ViewIds2.lockIcon);
        subtitleText = view.findViewById(ViewIds2.subtitle);
        contextMenuAnchor = view.findViewById(ViewIds2.moreButton);
        // The initial visibility follows the global sort switch. updateSortMenu may change it later
        // for restricted conversations.
        contextMenuAnchor.setVisibility(FeatureConfig.isSortDisabled() ? View.GONE : View.VISIBLE);
        // The detector turns single taps on the anchor into a context menu at the touch point.
        gestureDetector = new GestureDetector(contextMenuAnchor.getContext(), gestureListener);
        contextMenuAnchor.setOnTouchListener(touchListener);
        registerForContextMenu(contextMenuAnchor);
        countBadge = view.findViewById(ViewIds2.count);
        view.findViewById(ViewIds2.mediaGroup).setVisibility(presenter.canShowMedia() ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds2.mediaGroup).setOnClickListener(this::openMediaFragment);
        sortModeText = view.findViewById(ViewIds2.sortButton);
        adminButton = view.findViewById(ViewIds2.admin);
        if (presenter.canShowAdmin()) {
            adminButton.setVisibility(View.VISIBLE);
            adminButton.setOnClickListener(this::openAdminTools);
        } else{
            adminButton.setVisibility(View.GONE);
        }
        // Must run before the presenter is attached, since updateBotsView uses the bot views bound
        // here.
        bindBinderViews(view);

        pinSwitch = view.findViewById(ViewIds2.pin_switch);
        pinSwitchRow = view.findViewById(ViewIds2.rls_pin);
        // The initial checked state is set before the listener is attached on the next line, so it
        // does not trigger onPinToggled or a pin request.
        setFlags(ChatUtils.canPin(binder), binder != null && binder.isPinned());
        pinSwitch.setOnCheckedChangeListener(this::onPinToggled);

        membersCountText = view.findViewById(ViewIds2.membersCount);
        membersSection = view.findViewById(ViewIds2.membersSection);
        membersListRecycler = view.findViewById(ViewIds2.membersRecycler);
        membersListRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersListRecycler.setNestedScrollingEnabled(false);
        membersListRecycler.setAdapter(membersAdapter);

        sharedCountText = view.findViewById(ViewIds2.sharedCount);
        sharedRecycler = view.findViewById(ViewIds2.sharedRecycler);
        sharedRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        sharedRecycler.setNestedScrollingEnabled(false);
        sharedRecycler.setAdapter(sharedAdapter);

        moreMembersView = view.findViewById(ViewIds2.moreMembers);
        viewAllMembersButton = view.findViewById(ViewIds2.viewAllMembers);
        viewAllMembersButton.setOnClickListener(this::viewAllMembers);
        viewAllSharedButton = view.findViewById(ViewIds2.viewAllShared);
        viewAllSharedButton.setOnClickListener(this::viewAllSharedMembers);
        sharedHeader = view.findViewById(ViewIds2.sharedHeader);
        filterRow = view.findViewById(ViewIds2.filterRow);
        View leaveButton = view.findViewById(ViewIds2.leaveButton);
        leaveButton.setOnClickListener(this::onLeaveClick);
        addMemberButton = view.findViewById(ViewIds2.addMember);
        addMemberButton.setOnClickListener(this::onAddMemberClick);

        sharedHint = view.findViewById(ViewIds2.sharedHint);
        removeButton = view.findViewById(ViewIds2.removeButton);
        removeButton.setOnClickListener(this::onRemoveClick);
        deleteButton = view.findViewById(ViewIds2.deleteButton);
        deleteButton.setOnClickListener(this::onDeleteClick);
        noteButton = view.findViewById(ViewIds2.noteButton);
        noteButton.setOnClickListener(this::onAboutClick);
        updateNoteButton(binderInfo);
        Button supportButton = view.findViewById(ViewIds2.buttonSupport);
        supportButton.setOnClickListener(this::openSupport);
        // The support button is only made visible when the feature flag is on; otherwise it keeps
        // the visibility set in the layout.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.support_enabled)) {
            supportButton.setVisibility(View.VISIBLE);
        }
        scrollView = view.findViewById(ViewIds2.scrollView);
        // The listener saves the scroll position when the keyboard appears and scrolls back to it
        // when the keyboard hides.
        scrollHelper = KeyboardVisibilityHelper.attach(getHostActivity(), new KeyboardVisibilityHelper.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardHidden(int statusHeight) {
                scrollView.scrollTo(0, savedScrollY);
            }

            @Override
            public void onKeyboardShown(int statusHeight) {
                savedScrollY = scrollView.getScrollY();
            }
        });
        relationPendingView = view.findViewById(ViewIds2.actionButtonsLayoutPlaceholder);
        resendPopup = new ChatStatusPanel();
        // The panel draws its content in relationPendingView. That view stays hidden until
        // onUserRelationPending decides to show it.
        resendPopup.bind(getHostActivity(), chatViewModel, relationPendingView,
                binder.getSocialType(), this);
        relationPendingView.setVisibility(View.GONE);

        actionsContainer = view.findViewById(ViewIds2.actionsContainer);
        // Hidden at first; updateMemberSectionVisibility decides later whether to show it.
        actionsContainer.setVisibility(View.GONE);

        duplicateButton = view.findViewById(ViewIds2.duplicateButton);
        duplicateButton.setOnClickListener(this::openDuplicateClick);
        favoriteButton = view.findViewById(ViewIds2.favoriteButton);
        archiveRow = view.findViewById(ViewIds2.archiveRow);
        archiveRow.setOnClickListener(this::openArchiveClick);

        if (FeatureConfig.isArchiveDisabled()) {
            favoriteButton.setVisibility(View.GONE);
            archiveRow.setVisibility(View.GONE);
        } else {
            // The archive controls show when the binder can be archived or is already archived, so
            // an archived conversation can still be unarchived. Otherwise they keep the layout's
            // visibility.
            if (BinderTypeChecks.canArchive(binder) || binder.isArchived()) {
                favoriteButton.setVisibility(View.VISIBLE);
                archiveRow.setVisibility(View.VISIBLE);
                showArchiveButton(binder.isArchived());
            }
        }
        // Comes last so every view is bound before the presenter starts calling back into this
        // fragment.
        presenter.attachView(this);
    }

    /**
     * A null view counts as not visible.
     */
    private boolean isViewVisible(View v) {
        if (v == null) {
            return false;
        }
        return v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the keyboard helper and the presenter's view so no callback reaches views that
        // are gone. The presenter itself lives on until onDestroy.
        scrollHelper.detach();
        presenter.detachView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visibility reaches the presenter through three paths: start, hide or show in a fragment
        // transaction, and the user-visible hint.
        presenter.setVisible(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        presenter.setVisible(!hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        presenter.setVisible(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        // The presenter is null-checked here, and appEvents on the next check, before anything is
        // released.
        if (presenter != null) {
            presenter.destroy();
        }
        if (appEvents != null) {
            appEvents.removeChangeListener(aclChangeListener);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    private final AclManager.ChangeListener aclChangeListener =
            () -> refreshMenus();

    private void refreshMenus() {
        updateDeleteAndLeaveButtons();
    }

    public void setConversationSettingsListener(ConversationSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * The passed view is unused. It opens ContactFragment with a copy of the binder under
     * "UserBinderVO", and the result arrives in onResendResult.
     */
    @Override
    public void attachView(View view) {
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(userBinderVO));
        FragmentNavigator.startFragmentForResult(getHostActivity(),
                mResendInvitedLauncher, MXStackActivity.class, ContactFragment.class.getName(), args);
    }

    @Override
    public void showArchiveToggled() {
        // Reads the binder's archived state after the toggle, so the label and snackbar match the
        // new state.
        if (binder != null) {
            favoriteButton.setText(binder.isArchived() ? StringRes.Unarchive_conversation : StringRes.Archive_conversation);
            ToastUtil.makeSnackbar(getView(), binder.isArchived() ?
                    StringRes.This_conversation_has_been_Unarchived : StringRes.This_conversation_has_been_Archived, 0).show();
        }
    }

    @Override
    public void showNotFound() {
        FragmentNavigator.showError(getContext(), StringRes.not_found);
    }

    @Override
    public void showPhoneError(int code, String message) {
        Log.d(TAG, "showActivateError: errorCode={}, message={}", code, message);
        // Code 100 gets the activation-limit error; every other code gets the generic activation
        // error.
        if (code == 100) {
            AndroidUtils.showActivateLimitError(requireContext());
        } else {
            AndroidUtils.showActivateError(requireContext());
        }
    }

    @Override
    public void setCheckable(boolean checkable) {
        if (chatViewModel != null) {
            chatViewModel.setCheckable(checkable);
        }
    }

    @Override
    public void showArchiveButton(boolean archived) {
        // The icon, label and click handler all follow the archived flag, so one call brings the
        // button fully in line with the state.
        favoriteButton.setIcon(getResources().getDrawable(
                archived ? DrawableIds.ic_archive_large : DrawableIds.ic_archive_baseline_library_books_24));
        favoriteButton.setText(archived ? StringRes.Unarchive_conversation : StringRes.Archive_conversation);
        favoriteButton.setEnabled(true);
        // The lambda captures this call's archived value, so each call replaces the click handler with
        // one matching the current state.
        favoriteButton.setOnClickListener((view) -> { onVisibilityClicked(archived, view); });
    }

    @Override
    public void setCount(int action) {
        // Action 100 shows the added snackbar, 110 shows the member-limit dialog and 200 shows the
        // removed snackbar. Any other value shows nothing.
        if (action == 100) {
            Snackbar.make(rootView,
                    StringRes.New_Member_s_added_,
                    Snackbar.LENGTH_SHORT).show();
        } else if (action == 110) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(StringRes.You_reached_the_limit)
                    .setMessage(StringRes.You_ve_reached_the_Board_user_limit_for_this_conversation_)
                    .setPositiveButton(StringRes.OK, null)
                    .show();
        } else if (action == 200) {
            Snackbar.make(rootView,
                    StringRes.Member_s_removed,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateMemberView(List<BoardUser> members, int memberCount, List<BoardUser> sharedMembers, int sharedCount) {
        // A null member list leaves the screen unchanged. A null shared list is treated as empty.
        if (members == null) {
            return;
        }
        Log.d(TAG, "updateMemberView: ");
        this.members.clear();
        this.members.addAll(members);
        this.sharedMembers.clear();
        if (sharedMembers != null) {
            this.sharedMembers.addAll(sharedMembers);
        }
        // External binders use the external plural strings. The count shown is memberCount from
        // the presenter, not the size of the list.
        membersCountText.setText(AppContext.getQuantityString(
                binder.isExternal() ? PluralsRes.external_members_count : PluralsRes.members_count,
                memberCount, memberCount));
        // Only the first five rows are previewed. With 8 members, rows 0 to 4 go to the adapter
        // and moreMembersView appears.
        if (members.size() > 5) {
            membersAdapter.setMembers(members.subList(0, 5), presenter.getPresenceMap().keySet());
            moreMembersView.setVisibility(View.VISIBLE);
        } else {
            membersAdapter.setMembers(members, presenter.getPresenceMap().keySet());
            moreMembersView.setVisibility(View.GONE);
        }
        if (isExternalBinder()) {
            membersCountText.setVisibility(View.GONE);
        }
        updateAddMemberView();
        // The shared section shows only for non-external binders with at least one shared member,
        // and the same five-row cap applies.
        if (!isExternalBinder() && sharedMembers != null && !sharedMembers.isEmpty()) {
            sharedCountText.setVisibility(View.VISIBLE);
            sharedHeader.setVisibility(View.VISIBLE);
            sharedHint.setVisibility(View.GONE);
            sharedCountText.setText(AppContext.getQuantityString(
                    binder.isExternal() ? PluralsRes.external_shared_count : PluralsRes.shared_count,
                    sharedCount, sharedCount));
            if (sharedMembers.size() > 5) {
                sharedAdapter.setMembers(sharedMembers.subList(0, 5), presenter.getPresenceMap().keySet());
                viewAllSharedButton.setVisibility(View.VISIBLE);
            } else {
                sharedAdapter.setMembers(sharedMembers, presenter.getPresenceMap().keySet());
                viewAllSharedButton.setVisibility(View.GONE);
            }
        } else {
            sharedCountText.setVisibility(View.GONE);
            sharedHeader.setVisibility(View.GONE);
            viewAllSharedButton.setVisibility(View.GONE);
        }
        sharedHint.setVisibility(View.GONE);
        if (isExternalBinder()) {
            membersSection.setVisibility(View.GONE);
        }
        updateMemberSectionVisibility();
        // Posted so it runs after the current frame, when both adapters hold their new rows.
        membersListRecycler.post(this::syncDisplayedMembers);
    }

    // Hands the displayed members, without team entries, to the presenter.
    private void syncDisplayedMembers() {
        if (presenter != null) {
            List<BoardUser> list = new ArrayList<>();
            list.addAll(membersAdapter.getMembers());
            list.addAll(sharedAdapter.getMembers());
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            Iterator<BoardUser> iterator = list.listIterator();
            while (iterator.hasNext()) {
                if (iterator.next().isTeam()) {
                    iterator.remove();
                }
            }
            presenter.showMembers(list);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back and rename buttons use this handler; other views get their own method
        // references.
        if (id == ViewIds2.back) {
            if (listener != null) {
                listener.onBackClicked();
            }
        } else if (id == ViewIds2.rename) {
            showRenameDialog();
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Maps the item id to a sort mode. -1 means the item did not come from the sort menu, so
        // it only goes to super. For example, item 200 gives mode 10, which is passed to
        // presenter.setNotificationLevel.
        int mode = menuToSortMode(item.getItemId());
        if (mode != -1) {
            item.setChecked(true);
            presenter.setNotificationLevel(mode);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The three sort entries are added only for the more button. Their ids 100, 200 and 300
        // are the ones menuToSortMode reads.
        if (v == contextMenuAnchor) {
            menu.add(0, 100, 0, StringRes.narrow_by_Name);
            menu.add(0, 200, 0, StringRes.narrow_by_Unread);
            menu.add(0, 300, 0, StringRes.Starred);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void setFlags(boolean canPin, boolean pinned) {
        // Shows the pin row only when pinning is allowed, and sets the switch to the pinned state.
        pinSwitchRow.setVisibility(canPin ? View.VISIBLE : View.GONE);
        pinSwitch.setChecked(pinned);
    }

    private void onPinToggled(CompoundButton buttonView, boolean isChecked) {
        // When the pin limit is reached, a dialog is shown and the switch goes back to off. That
        // setChecked call re-enters this listener with false, which then reaches
        // presenter.setPinned(false).
        if (isChecked && ChatUtils.isPinLimitReached()) {
            ChatUtils.showPinLimitDialog(requireContext());
            pinSwitch.setChecked(false);
        } else {
            presenter.setPinned(isChecked);
        }
    }

    /**
     * Both launchers are registered while the fragment is being built, as the Activity Result API
     * needs registration before the fragment starts.
     */
    private final ActivityResultLauncher<Intent> mResendInvitedLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onResendResult);

    private final ActivityResultLauncher<Intent> mSendRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onSendRequestResult);

    @Override
    public void onModeClick(View v, int type) {
        // For type 30, when the group settings are not anonymous, the user first picks a reason in
        // MessageOptionsActivity and onSendRequestResult finishes the request. Every other case
        // sends the request at once with no reason.
        if (type == 30 && !MepCoreManager.getInstance().getGroupManager().getSettings().isAnonymous()) {
            FragmentNavigator.startFragmentForResult(
                    requireContext(),
                    mSendRequestLauncher,
                    Navigator.getActivityClass(8),
                    MessageOptionsActivity.class.getName(), null);
            return;
        }
        showReasonTooltip(v, null);
    }

    private void onResendResult(ActivityResult result) {
        Log.d(TAG, "mResendInvitedLauncher result={}", result);
        // Only an OK result with data counts. A true "isSuccess" extra sets panel progress to 200,
        // and anything else sets it to 0.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (resendPopup != null) {
                    boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                    resendPopup.setProgress(isSuccess ? 200 : 0);
                    resendPopup.refreshView();
                }
            }
        }
    }

    private void onSendRequestResult(ActivityResult result) {
        Log.d(TAG, "mSendRequestLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            // The tooltip anchors on the panel's action button when the panel exists; otherwise
            // the anchor is null.
            Button anchor = null;
            if (resendPopup != null) {
                anchor = resendPopup.actionButton;
            }
            Intent data = result.getData();
            String reason = null;
            if (result.getData() != null) {
                reason = data.getStringExtra("reason_to_connect");
            }
            // An empty reason is turned into null, so the presenter never receives an empty
            // string.
            if (!TextUtils.isEmpty(reason)) {
                showReasonTooltip(anchor, reason);
            } else {
                showReasonTooltip(anchor, null);
            }
        }
    }

    /**
     * Dismisses the status panel, then asks the presenter to send the connection request with the
     * given anchor and reason.
     */
    private void showReasonTooltip(View anchor, String reason) {
        if (resendPopup != null) {
            resendPopup.dismiss();
        }
        if (presenter != null) {
            presenter.sendConnectionRequest(anchor, reason);
        }
    }

    @Override
    public void showUserBinder(UserBinder binder, boolean isSuccess) {
        if (resendPopup != null) {
            resendPopup.setProgress(isSuccess ? 200 : 0);
            resendPopup.refreshView();
        }
    }

    @Override
    public void onUserRelationPending(boolean pending) {
        if (relationPendingView != null) {
            // With no presenter, the pending view defaults to shown whenever pending is true.
            boolean show = presenter != null ? presenter.canShowRelationPending() : true;
            Log.i(TAG, "onUserRelationPending: canShow={}", show);
            relationPendingView.setVisibility(pending && show ? View.VISIBLE : View.GONE);
        }
        if (pending && resendPopup != null) {
            resendPopup.refreshView();
        }
    }

    /**
     * Opens the binder feed for this board and passes on whether the screen was opened from the
     * timeline, defaulting to false.
     */
    private void openMediaFragment(View view) {
        Bundle args = new Bundle();
        args.putString("binderId", binder.getBoardId());
        if (getArguments() != null) {
            args.putBoolean("extra_arg_is_from_timeline",
                    getArguments().getBoolean("extra_arg_is_from_timeline", false));
        }
        String title = BinderFeedFragment.class.getSimpleName();
        FragmentNavigator.showFragment(getHostActivity(), Navigator.getActivityClass(8),
                BinderFeedFragment.class.getName(), args, title);
    }

    private void openAdminTools(View view) {
        if (listener != null) {
            // An inactive binder gets the disabled-action callback instead of admin tools. Without
            // a host listener nothing happens.
            if (binder != null && binder.isInactive()) {
                listener.onDisabledAction();
            } else {
                listener.onOpenAdmin(presenter.getEmailAddress());
            }
        }
    }

    private void openSupport(View view) {
        SupportActivity.start(getHostActivity(), true);
    }

    private void openDuplicateClick(View view) {
        openDuplicateConversation();
    }

    private void openArchiveClick(View view) {
        showArchiveAlert();
    }

    private void viewAllMembers(View view) {
        if (listener != null) {
            listener.onViewAllMembers(binder, members, false);
        }
    }

    private void viewAllSharedMembers(View view) {
        if (listener != null) {
            listener.onViewAllMembers(binder, sharedMembers, true);
        }
    }

    private void onLeaveClick(View view) {
        // Leave taps only ask the presenter to fetch its web socket URL; the presenter drives any
        // next step.
        presenter.fetchWebSocketUrl();
    }

    private void onAddMemberClick(View view) {
        // A delegate callback, when set, takes over adding members and gets only the board id.
        // Otherwise the host listener gets the presenter's current members. The local name hides
        // the field, so the field is reached through this.listener.
        Callback<String> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getAddChatMemberListener();
        if (listener != null && binder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            listener.complete(null, binder.getBoardId());
        } else if (this.listener != null) {
            this.listener.onAddMembers(presenter.getMembers());
        }
    }

    private void onRemoveClick(View view) {
        BoardUser me = binderInfo.getMyself();
        // A user who can manage members and whose own id is in the presence map gets the
        // not-allowed alert; everyone else gets the delete alert.
        if (canManageMembers() && me != null && presenter.getPresenceMap().containsKey(me.getUserId())) {
            showNotAllowedAlert();
        } else {
            showRemoveAlert();
        }
    }

    private void onDeleteClick(View view) {
        // This button opens the leave confirmation; the comment in updateDeleteAndLeaveButtons
        // explains the pairing.
        showLeaveAlert();

    }

    private void onAboutClick(View view) {
        updateArchiveState();
    }

    private void showNotAllowedAlert() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.Only_owner_s_can_remove_owner_s)
                .setMessage(StringRes.Only_owner_s_can_remove_owner_s_message)
                .setPositiveButton(StringRes.OK, null)
                .show();
    }

    private void updateArchiveState() {
        if (presenter != null) {
            // A binder in an active state is passed true, and any other state is passed false.
            if (BinderUtil.hasActiveState(presenter.getBinderData())) {
                presenter.setArchived(true);
            } else {
                presenter.setArchived(false);
            }
        }
    }

    private void showArchiveAlert() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.You_Can_Unarchive_Anytime);
        // The message depends on whether the presenter treats the binder as a conversation. The
        // only button is OK, which changes nothing.
        builder.setMessage(presenter.isConversation() ?
                StringRes.This_conversation_will_be_unarchived : StringRes.This_conversation_will_be_archived);
        builder.setPositiveButton(StringRes.OK, ConversationSettingsFragment::noOpClick);
        builder.show();
    }

    private void showLeaveAlert() {
        // The positive label is tinted with the theme's critical color. The last argument, 0, is
        // used if the theme lacks that attribute.
        SpannableString critical = new SpannableString(getString(StringRes.Leave));
        critical.setSpan(new ForegroundColorSpan(com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.colorCritical, 0)),
                0, critical.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.Leave_Conversation)
                .setMessage(StringRes.You_have_the_board_member_s_)
                .setPositiveButton(critical, this::onLeaveConfirmed)
                .setNegativeButton(StringRes.CANCEL, null)
                .show();
    }

    private void showRemoveAlert() {
        // Styled like the leave alert. Confirming calls presenter.deleteBinder through
        // onDeleteConfirmed.
        SpannableString critical = new SpannableString(getString(StringRes.Delete));
        critical.setSpan(new ForegroundColorSpan(com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.colorCritical, 0)),
                0, critical.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.Delete_Conversation)
                .setMessage(StringRes.You_have_the_board_member_s_message)
                .setPositiveButton(critical, this::onDeleteConfirmed)
                .setNegativeButton(StringRes.CANCEL, null)
                .show();
    }

    private void showCannotRemoveAlert() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.Cannot_Remove_Member)
                .setMessage(StringRes.Other_Members_needed_to_remove_yourself)
                .setPositiveButton(StringRes.OK, null)
                .show();
    }

    private void showRenameDialog() {
        // Inflated without a parent because the dialog supplies the container.
        View content = getLayoutInflater().inflate(LayoutRes.dialog_name, null);
        final EditText edit = content.findViewById(ViewIds2.name);
        TextInputLayout layout = content.findViewById(ViewIds2.field_layout);
        layout.setHint(AppContext.getString(StringRes.Name));
        edit.setText(presenter.getTitle());
        // The current title is preselected, so typing replaces it outright.
        edit.selectAll();

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(MXKtxKt.capitalizeSentence(getString(StringRes.Rename)))
                .setView(content)
                .setPositiveButton(StringRes.RENAME,
                        (dialog, which) -> onRenameConfirmed(edit, dialog, which))
                .setNegativeButton(StringRes.CANCEL,
                        (dialog, which) -> onRenameCancelled(edit, dialog, which))
                .show();
    }

    /**
     * busy is the archived flag captured in showArchiveButton. Without archive options,
     * setControls gets its negation, so an archived binder gets false. With options, the matching
     * dialog offers three choices.
     */
    private void onVisibilityClicked(boolean busy, View view) {
        if (!BinderTypeChecks.hasArchiveOptions(binder)) {
            presenter.setControls(!busy, false, false);
        } else if (busy) {
            AndroidUtils.showUnarchiveOptions(requireContext(),
                    this::onSetPrivateNoAccess, this::onSetPrivateAllow, this::onSetPrivateAdmin);
        } else {
            AndroidUtils.showArchiveOptions(requireContext(),
                    this::onSetPublicNoAccess, this::onSetPublicAllow, this::onSetPublicAdmin);
        }
    }

    @Override
    public void showConfirmDialog(int labelId, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getHostActivity();
        // A detached fragment has no activity, so the dialog is skipped silently.
        if (activity == null) {
            return;
        }
        AndroidUtils.showConfirmDialog(activity, labelId, listener);
    }

    @Override
    public void updateSortMenu() {
        // Conversations show the sort menu only when client notification settings are allowed.
        // Other binders follow the global sort switch.
        if (presenter.isConversation()) {
            contextMenuAnchor.setVisibility(presenter.showClientNotificationSettings() ? View.VISIBLE : View.GONE);
        } else {
            contextMenuAnchor.setVisibility(FeatureConfig.isSortDisabled() ? View.GONE : View.VISIBLE);
        }
        sortModeText.setText(sortModeLabel(presenter.getNotificationLevel()));
    }

    @Override
    public void updateFilterRow() {
        filterRow.setVisibility(presenter.showEmail() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMemberCount(int count) {
        if (countBadge != null) {
            // Appending an empty string turns the count into text rather than passing it as a
            // string resource id.
            countBadge.setText(count + "");
        }
    }

    @Override
    public void updateDuplicateButton() {
        if (presenter.canDuplicate()) {
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
        updateMemberSectionVisibility();
    }

    @Override
    public void updateNoteButton(Board board) {
        // The note button needs an open board in an active state and a binder that can toggle its
        // state. Whenever the board is open and active, its label is set even if the button stays
        // hidden.
        if (board.isOpen() && BinderUtil.hasActiveState(board)) {
            if (binder != null && binder.canToggleState()) {
                noteButton.setVisibility(View.VISIBLE);
            } else {
                noteButton.setVisibility(View.GONE);
            }
            noteButton.setText(getString(StringRes.toggle_state_action));
        } else {
            noteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeView() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void showName(String binderTitle) {
        titleText.setText(binderTitle);
    }

    @Override
    public void copyLink(String link) {
        String text = getString(StringRes.copy_link_message,
                DisplayNameUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()),
                presenter.getTitle(), link);
        ((ClipboardManager) requireActivity().getSystemService("clipboard"))
                .setPrimaryClip(ClipData.newPlainText("Workspace", text));
        ToastUtil.showSnackbar(filterRow, StringRes.Copied_to_clipboard, 0);
    }

    /**
     * Orders by display name, ignoring case.
     */
    private static int compareMembers(BoardUser lhs, BoardUser rhs) {
        String lhsName = DisplayNameUtils.getUserDisplayName(lhs);
        String rhsName = DisplayNameUtils.getUserDisplayName(rhs);
        return lhsName.compareToIgnoreCase(rhsName);
    }

    /**
     * Item 100 maps to mode 0, item 200 to 10 and item 300 to 20; any other id gives -1.
     */
    private static int menuToSortMode(int itemId) {
        if (itemId == 100) {
            return 0;
        }
        if (itemId == 200) {
            return 10;
        }
        if (itemId == 300) {
            return 20;
        }
        return -1;
    }

    /**
     * The reverse of menuToSortMode for labels. Mode 0 and any unknown mode show the name label.
     */
    private int sortModeLabel(int mode) {
        switch (mode) {
            case 10:
                return StringRes.narrow_by_Unread;
            case 20:
                return StringRes.Starred;
            default:
                return StringRes.narrow_by_Name;
        }
    }

    private boolean canManageMembers() {
        // Once the presenter has loaded, the check uses binderInfo. Before that it falls back to
        // the binder from the arguments.
        if (presenter.isLoaded()) {
            return BinderUtil.canManageBoardMembers(binderInfo);
        }
        return BinderUtil.canManageMembers(binder);
    }

    @Override
    public void updateDeleteAndLeaveButtons() {
        // canDelete drives removeButton, whose alert deletes the conversation. canLeave drives
        // deleteButton, whose alert leaves the conversation.
        boolean canDelete = presenter.canDeleteConversation();
        boolean canLeave = presenter.canLeaveConversation();
        // The ACL check can only turn leaving off, never on.
        if (appEvents != null) {
            canLeave = canLeave && appEvents.canManageBoard();
        }
        // With both flags false both buttons hide. Otherwise each button follows its own flag.
        if (!canDelete && !canLeave) {
            removeButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            removeButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(canLeave ? View.VISIBLE : View.GONE);
        }
        updateMemberSectionVisibility();
    }

    @Override
    public void updateAbstractView() {
        Log.d(TAG, "updateAbstractView: ");
        // Rename shows only when every condition holds: not a client user, not channel-bound, not
        // locked, owner-only, rename enabled and not external.
        if (!presenter.isClientUser() &&
                !presenter.isChannelBound() &&
                !binder.isLocked() && presenter.isOwnerOnly() &&
                FeatureConfig.isRenameEnabled() &&
                !isExternalBinder()) {
            renameButton.setVisibility(View.VISIBLE);
        } else {
            renameButton.setVisibility(View.GONE);
        }

        titleText.setText(presenter.getTitle());
        // Binders with a cover, shared boards and relation binders use the secondary cover pair;
        // all others use the primary pair. Each pair gets a fresh Board carrying only the binder
        // id.
        if (binder.hasCover() || BinderUtil.isSharedBoard(binder) || RelationManager.isRelationBinder(binder)) {
            coverSecondary.setVisibility(View.VISIBLE);
            coverSecondaryAlt.setVisibility(View.VISIBLE);
            Board binder = new Board();
            binder.setId(this.binder.getBinderId());
            ParticipantViewBinder.bindCover(coverSecondary, binder);
            ParticipantViewBinder.bindCover(coverSecondaryAlt, binder);
            coverPrimary.setVisibility(View.GONE);
            coverPrimaryAlt.setVisibility(View.GONE);
        } else {
            coverPrimary.setVisibility(View.VISIBLE);
            coverPrimaryAlt.setVisibility(View.VISIBLE);
            Board binder = new Board();
            binder.setId(this.binder.getBinderId());
            ParticipantViewBinder.bindCover(coverPrimary, binder);
            ParticipantViewBinder.bindCover(coverPrimaryAlt, binder);
            coverSecondary.setVisibility(View.GONE);
            coverSecondaryAlt.setVisibility(View.GONE);
        }
        // The lock shows only for company binders that are not external.
        lockIcon.setVisibility(SessionUtils.isCompanyBinder(binder) && !binder.isExternal() ? View.VISIBLE : View.GONE);

        TextView tvJids = subtitleText;
        tvJids.setVisibility(presenter.isConversation() ? View.GONE : View.VISIBLE);

        String companySuffix = getString(
                SessionUtils.isCompanyBinder(binder) ? StringRes.Company : StringRes.Board);
        // External binders show the board description, with the subtitle width set to 0 in its
        // layout params.
        if (binder.isExternal()) {
            ViewGroup.LayoutParams llp = tvJids.getLayoutParams();
            llp.width = 0;
            tvJids.setLayoutParams(llp);
            companySuffix = binderInfo.getDescription();
        }
        tvJids.setText(companySuffix);

        // An empty subtitle text hides the subtitle.
        if (!TextUtils.isEmpty(companySuffix)) {
            tvJids.setVisibility(View.VISIBLE);
        } else {
            tvJids.setVisibility(View.GONE);
        }
        updateAddMemberView();
    }

    @Override
    public void onPlainClick(View view) {
        // When the presenter allows invites this only logs. Otherwise it dismisses the status
        // panel and sends the invitation.
        if (presenter != null && presenter.isInviteAllowed()) {
            Log.i(TAG, "onSendInvitation: notify callback");
        } else {
            // hide relation pending popup
            if (resendPopup != null) {
                resendPopup.dismiss();
            }
            if (presenter != null) {
                presenter.sendInvitation(view);
            }
        }
    }

    @Override
    public void updateBotsView(List<BoardUser> users, int mode) {
        Log.d(TAG, "updateBotsView: ");
        // The bots section hides when there are no bots in the group and no users given, or when
        // the presenter does not allow bots.
        if (MepCoreManager.getInstance().getGroupManager().fetchBots(null).isEmpty() && users.isEmpty()) {
            botsContainer.setVisibility(View.GONE);
            return;
        }
        boolean show = presenter != null && presenter.canShowBots();
        if (!show) {
            botsContainer.setVisibility(View.GONE);
            return;
        }
        botsContainer.setVisibility(View.VISIBLE);
        // A null or empty list shows the empty text; otherwise the covers show the bots.
        if (users == null || users.isEmpty()) {
            showEmptyBots();
        } else {
            showListBots(users);
        }
    }

    private void showEmptyBots() {
        botsEmptyText.setVisibility(View.VISIBLE);
        botsCovers.setVisibility(View.GONE);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void showList(List<BoardUser> members) {

        // An empty list hides the whole root view, not just the member list.
        if (members.isEmpty()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            memberAdapter.setMembers(members);
            memberAdapter.notifyDataSetChanged();
        }
    }

    private void showListBots(List<BoardUser> bots) {
        botsEmptyText.setVisibility(View.GONE);
        botsCovers.setVisibility(View.VISIBLE);
        // Sorts the caller's list in place by display name before binding the covers.
        Collections.sort(bots, ConversationSettingsFragment::compareMembers);
        ParticipantViewBinder.bindMembers(botsCovers, bots);
    }

    /**
     * Scroll or expand behaviour
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The alpha follows the scrolled share of the range. With a range of 200 and an offset of
        // 50, scroll is 0.25 and alpha is 63. If both are 0, the float division gives NaN and the
        // cast gives alpha 0.
        int offset = Math.abs(verticalOffset);
        final int scrollRange = appBarLayout.getTotalScrollRange();
        float scroll = (float) offset / scrollRange;
        int alpha = (int) (255 * scroll);
        Log.v(TAG, "scroll={}, alpha={}", scroll, alpha);
        int toolbarColor = Color.argb(alpha,
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor));
        // The collapsed background's alpha is twice the remaining range, clamped to 0..255. With a
        // range of 200 and an offset of 150, the alpha is (200 - 150) * 2 = 100. It is applied
        // only in the branch below where more than half the range is scrolled.
        int expandedColor = Color.argb(Math.min(Math.max(scrollRange - offset, 0) * 2, 255),
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor));

        // Until half the range is scrolled the collapsed title stays invisible. Past that it shows
        // over the collapsed background.
        if (offset <= scrollRange / 2) {
            collapsedTitle.setVisibility(View.INVISIBLE);
        } else {
            collapsedTitle.setVisibility(View.VISIBLE);
            collapsedBackground.setBackgroundColor(expandedColor);
        }
        toolbarBackground.setBackgroundColor(toolbarColor);
    }

    private void removeMemberFromChat(BoardUser member) {
        presenter.removeMemberFromChat(member);
    }

    private void notifyMemberSelected(BoardUser binder) {
        if (listener != null) {
            listener.onMemberOptions(binder);
        }
    }

    private void confirmRemoveMember(BoardUser member) {
        // An inactive binder gets the disabled-action callback before anything else, even for a
        // null member.
        if (listener != null && binder != null && binder.isInactive()) {
            listener.onDisabledAction();
            return;
        }
        if (member == null) {
            return;
        }
        // A delegate callback, when set, takes over the removal and no dialog is shown.
        Callback<ChatMember> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getRemoveChatMemberListener();
        if (listener != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            listener.complete(null, new ChatMemberImpl(member));
            return;
        }
        // A user who can manage members cannot remove someone whose id is in the presence map;
        // they get the cannot-remove alert instead.
        if (canManageMembers()) {
            if (presenter.getPresenceMap().containsKey(member.getUserId())) {
                showCannotRemoveAlert();
                return;
            }
        }
        // Confirming goes through removeSelectedMember to presenter.removeMember.
        new MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(StringRes.Are_you_sure_you_want_to_remove_s, DisplayNameUtils.getUserDisplayName(member)))
                .setPositiveButton(StringRes.Remove, (dialog, which) -> removeSelectedMember(member, dialog, which))
                .setNegativeButton(StringRes.Cancel, null)
                .show();
    }

    private void openMemberProfile(BoardUser user) {
        // Team rows open the team profile. Self and bot rows open nothing.
        if (user.isTeam()) {
            Intent intent = TeamProfileDetailsActivity.createIntentWithBinderObject(getHostActivity(), user.getTeam(), binderInfo, true);
            startActivity(intent);
        } else if (user.isSelf() || user.isBot()) {
            return;
        } else {
            // Other users open a profile only when the profile flag is on, when a client is not
            // viewed from an internal-only binder, and when a host activity exists.
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.profile_details_enabled)) {
                return;
            }
            if (binder != null && binder.isInternalOnly() && user.isClient()) {
                return;
            }

            FragmentActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }

            Intent intent = ProfileDetailsActivity.createBinderIntent(activity, user, binderInfo, true, true);
            startActivity(intent);
        }
    }

    private void removeSelectedMember(BoardUser member, DialogInterface dialog, int which) {
        presenter.removeMember(member);
    }

    private void updateAddMemberView() {
        if (canAddUserInChat == null) {
            canAddUserInChat = BinderUtil.canAddUserInChat(binderInfo);
        }
        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddUserInChat);
        // External binders never show the add button, whatever the cached permission says.
        if (isExternalBinder()) {
            addMemberButton.setVisibility(View.GONE);
            return;
        }
        if (presenter.canInvite() && canAddUserInChat) {
            addMemberButton.setVisibility(View.VISIBLE);
            // The button stays visible but disabled while the binder is inactive.
            addMemberButton.setEnabled(binder != null && !binder.isInactive());
            // The extended form shows a label, AddBoard for external binders and Member otherwise;
            // the shrunk form shows only the icon.
            if (presenter.isAddMemberExtended()) {
                addMemberButton.setText(binder != null && binder.isExternal()
                        ? StringRes.AddBoard : StringRes.Member);
                addMemberButton.extend();
            } else {
                addMemberButton.shrink();
            }
        } else {
            addMemberButton.setVisibility(View.GONE);
        }
    }

    private void updateMemberSectionVisibility() {
        // Does nothing before onViewCreated has bound the container.
        if (actionsContainer == null) {
            return;
        }
        // The section shows when the duplicate, delete or leave button is visible and the "more
        // members" link is not showing without a shared header. For example, with duplicate
        // visible, moreMembersView visible and sharedHeader gone, the section hides.
        boolean mediaVisible = isViewVisible(duplicateButton)
                || isViewVisible(removeButton)
                || isViewVisible(deleteButton);
        boolean sharedMembersVisible = isViewVisible(moreMembersView) && !isViewVisible(sharedHeader);
        boolean sectionVisible = mediaVisible && !sharedMembersVisible;

        if (!sectionVisible) {
            actionsContainer.setVisibility(View.GONE);
        } else {
            actionsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openBotsFragment(View view) {
        Bundle args = new Bundle();
        // Passes the binder id, and uses "WorkspaceBotsFragment" as the title for the fragment.
        args.putString("key_binder_id", binder.getBinderId());
        FragmentNavigator.showFragment(getHostActivity(), Navigator.getActivityClass(8),
                BotsFragment.class.getName(), args, "WorkspaceBotsFragment");
    }

    private void bindBinderViews(View view) {
        // Binds the bot views and makes the whole container open the bots screen.
        botsContainer = view.findViewById(ViewIds2.botsContainer);
        botsContainer.setOnClickListener(this::openBotsFragment);
        botsEmptyText = view.findViewById(ViewIds2.emptyBots);
        botsCovers = view.findViewById(ViewIds2.participantsCoverView);
    }

    /**
     * Implemented by the host to handle navigation and actions this fragment hands off.
     */
    public interface ConversationSettingsListener {
        void onBackClicked();

        void onAddMembers(List<BoardUser> users);

        void onMemberOptions(BoardUser user);

        void onMemberClicked(BoardUser users);

        void onDisabledAction();

        void onViewAllMembers(UserBinder binder, List<BoardUser> members, boolean shared);
        void onClose();
        void onOpenAdmin(String jids);
    }

    /**
     * Null-tolerant, unlike the direct binder.isExternal() calls elsewhere in this class.
     */
    private boolean isExternalBinder() {
        return binder != null && binder.isExternal();
    }

    private void openDuplicateConversation() {
        Bundle args = new Bundle();
        // Passes a copy of the binder under the same "user_binder" key this fragment reads in
        // onCreate.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);

        args.putParcelable("user_binder", ParcelUtil.wrap(userBinderVO));
        Intent intent = new Intent(getHostActivity(), DuplicateConversationActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Assigned in onCreate and checked for null before use in onDestroy and
     * updateDeleteAndLeaveButtons.
     */
    private AclManager appEvents;
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the filter from onCreate only admits this one.
            if ("action_back_to_chat_stream".equals(intent.getAction())) {
                getHostActivity().finish();
            }
        }
    };
    /**
     * Only a single tap acts; every other gesture returns false or does nothing.
     */
    private final GestureDetector.OnGestureListener gestureListener =  new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Opening the menu at a touch point needs API 24 (N). Older versions open it at the
            // default spot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contextMenuAnchor.showContextMenu(e.getX(), e.getY());
            } else {
                contextMenuAnchor.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Every touch is consumed after reaching the detector, so the anchor's own click and
     * long-press handling never runs and the menu opens only through a single tap.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    };
}
