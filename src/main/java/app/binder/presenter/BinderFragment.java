/*
 * Shows one binder as a tabbed screen with chat, files, and either actions or meets, each a child
 * fragment kept in one container and swapped by hiding and showing. onCreate reads the binder from
 * the "UserBinderVO" argument, re-finds child fragments after recreation, binds a new presenter
 * and picks the starting tab id. onViewCreated builds tabs whose ids are the tab constants, and
 * onActivityCreated attaches the presenter as this view. Presenter callbacks then drive the
 * screen: onBinderLoaded selects the starting tab, and resetState marks the binder ready and
 * replays deep-link ids that the open*ById methods queued in the pending fields.
 */
package app.binder.presenter;





import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.parceler.Parcels;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import app.workspace.MepCoreManager;

import app.core.ObjectCache;
import app.core.UserModel;

import app.chat.ChatController;
import app.chat.TodoImpl;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.UserBinder;

import mvp.MvpFragment;

import base.BaseActivity;

import app.event.ActionItem;
import app.event.BusEvent;

import app.util2.BinderUtil;
import app.util2.FragmentHelper;

import app.interactor.ResultCallback;
import app.todo2.TodoDetailsFragment;
import app.call4.CallLauncher;

import invite.InviteRequest;

import file.browser.FilesFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.freemium.meets.MeetsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import app.res.R;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import listener.ChatListener;
import app.task.ObjectTask;
import core.AppContext;
import core.BinderEvents;
import theme.ThemeManager;
import analytics.Analytics;
import analytics.Analytics;
import app.res.FeatureFlags;
import meetconfig.MeetAnalytics;
import analytics.Analytics;

/**
 * One instance serves as the presenter's view, the tab selection listener and the host's
 * back-press handler, so all of these callbacks share the binder, presenter, selected tab and
 * pending fields below.
 */
public class BinderFragment extends MvpFragment<BinderPresenterImpl> implements ChatController.ChatScreen, MemberListView, View.OnClickListener, TabLayout.OnTabSelectedListener, BaseActivity.BackPressListener, ConversationView {
    public static final String TAG = "BinderFragment";
    /**
     * Argument key for the starting tab id; getSelectedTabArg reads it and falls back to chat when
     * it is absent.
     */
    public static final String BELRAZO_BINDER_TARGET_VIEW = "@BELRAZO_BINDER_TARGET_VIEW@";
    private ContextThemeWrapper mWrapper;
    protected TabLayout tabLayout;
    /**
     * Holds a tab id from the constants below, not a TabLayout position; onSaveInstanceState
     * stores it under "mSelectedTab" and onCreate restores it.
     */
    int mSelectedTab = BELRAZO_BINDER_TARGET_VIEW_CHAT;
    /**
     * These ids serve as TabLayout.Tab ids, as keys for getFragmentTag and createFragment, and as
     * values of "arg_jump_to_tab"; onTabSelected compares against the literals 1 and 2, which
     * match FILES and ACTIONS.
     */
    private static final int BELRAZO_BINDER_TARGET_VIEW_CHAT = 0;
    private static final int BELRAZO_BINDER_TARGET_VIEW_FILES = 1;
    private static final int BELRAZO_BINDER_TARGET_VIEW_ACTIONS = 2;
    private static final int BELRAZO_BINDER_TARGET_VIEW_MEETS = 3;

    /**
     * Set from a "BinderTodoVO" argument and opened in onBinderLoaded while mOpenTodoDetail is
     * true; onDestroy drops it.
     */
    private TodoItem mPendingTodo = null;
    /**
     * Boxed, but never null: it starts as true and is only assigned from getBoolean with a true
     * default, so unboxing in onBinderLoaded cannot fail.
     */
    private Boolean mOpenTodoDetail = true;
    /**
     * Child fragments are cached here so a tab switch reuses them; onCreate re-finds them by tag
     * after recreation, and createFragment builds missing ones on first use.
     */
    private ChatFragment chatFragment;

    private FilesFragment filesFragment;
    private ActionsFragment actionsFragment;
    private MeetsFragment meetsFragment;

    private View contentView;

    /**
     * The child currently visible in ll_binder_container; showTab hides it before showing the next
     * one, so this must track the last fragment shown.
     */
    private Fragment mCurrentFragment;

    /**
     * Member-list state from the cached ChatController; when present, it decides whether the tab
     * bar and the files tab are shown.
     */
    private ChatListener bindingState;

    /**
     * Each pending id is a single slot, filled by its open*ById method while mBinderReady is false
     * and replayed by resetState; a second request before ready replaces the first. The feed slot
     * is also consumed by createFragment and refilled by notifyFeedNotFound for a retry.
     */
    private String mPendingFeedId = null;
    private String mPendingPageId = null;
    private String mPendingFileId = null;
    private String mPendingTodoId = null;
    private String mPendingSignatureId = null;

    /**
     * Stays false until the presenter calls resetState; until then every open*ById method only
     * queues its id.
     */
    private boolean mBinderReady = false;

    private Folder whiteboardObject;

    /**
     * Set by onBinderUpToDate; notifyFeedNotFound uses it to choose between showing the deleted
     * dialog and scheduling a delayed retry.
     */
    private boolean mBinderUpToDate = false;
    /**
     * The object lookup started by loadObject; both of its callbacks and onDestroy cancel it and
     * clear the field.
     */
    private ObjectTask objectTask = null;
    /**
     * Looked up in ObjectCache by board id under "ChatController" and may be null; when it is
     * null, openItemWithFlag and finishView fall back to this fragment's own navigation.
     */
    private ChatController chatController;
    /** The binder this screen shows (from the "UserBinderVO" argument). */
    protected UserBinder binder;
    /**
     * Works only as a delayed timer, since its background step returns null at once:
     * notifyFeedNotFound schedules it 20 seconds ahead, and completion retries scrollToFeed.
     * onStop cancels it, and onBinderUpToDate cancels it when the warning flag is set.
     */
    private final ThreadHelper.Task<Object> scrollToFeedTask = new ThreadHelper.Task<Object>() {
        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            // If the pending id was cleared during the delay, for example by a scrollToFeed after
            // the binder became ready, completion does nothing.
            if (mPendingFeedId != null) {
                scrollToFeed(mPendingFeedId);
            }
        }

        @Override
        public void onFail(Throwable error) {
            Log.e(TAG, "scrollToFeedTask fail");
        }

        @Override
        public void onCancel() {
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // useThemedContext returns true here, so unless a subclass overrides it the themed branch
        // is taken; the wrapper is kept in mWrapper so getContext later returns the same themed
        // context.
        if (AndroidUtils.needsThemedContext(getHostActivity()) || useThemedContext()) {
            // create a theme wrapper
            mWrapper = new ContextThemeWrapper(super.getContext(), ThemeManager.getInstance().getThemeResId(super.getContext()));
            LayoutInflater localInflater = inflater.cloneInContext(mWrapper);
            rootView = localInflater.inflate(R.layout.belrazo_fragment_binder2, container, false);
        } else {
            rootView = inflater.inflate(R.layout.belrazo_fragment_binder2, container, false);
        }
        return rootView;
    }

    @Override
    public Context getContext() {
        // Once onCreateView has built the wrapper, dialogs, toasts and broadcasts that go through
        // getContext use the themed context; before that, the host's context is returned.
        if (mWrapper != null) {
            return mWrapper;
        }
        return super.getContext();
    }

    /**
     * Subclasses may return false so that only AndroidUtils.needsThemedContext decides whether the
     * layout is inflated with the themed wrapper.
     */
    protected boolean useThemedContext() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onViewCreated, so the tab bar already exists; the member list can hide
        // it here even when it has more than one tab.
        super.onActivityCreated(savedInstanceState);
        chatController = (ChatController) ObjectCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            bindingState = chatController.getMemberList();
        }
        if (bindingState != null && !bindingState.isTabsVisible()) {
            tabLayout.setVisibility(View.GONE);
        }
        updateTabs();

        // The chat fragment found in saved state gets this fragment as its delegate again;
        // createFragment does the same for a newly created one.
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }

        // The presenter is attached only here, after the views exist, because its callbacks such
        // as onBinderLoaded touch tabLayout.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Precondition: the arguments must hold a "UserBinderVO", since binder.getBoardId() is
        // used below without a null check.
        Bundle args = getArguments();
        binder = getUserBinderArg().toUserBinder();

        if (binder != null) {
            // onStart sets this again and onStop clears it, so the current binder follows whether
            // this screen is started.
            AppContext.getInstance().setCurrentBinder(binder);
        }

        FragmentManager manager = super.getChildFragmentManager();

        // After recreation the child manager already holds the tab fragments under their
        // class-name tags; pointing the fields at them lets showTab show them instead of adding
        // duplicates.
        if (savedInstanceState != null) {
            Fragment fragment = manager.findFragmentByTag(getFragmentTag(BELRAZO_BINDER_TARGET_VIEW_CHAT));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }
            fragment = manager.findFragmentByTag(getFragmentTag(BELRAZO_BINDER_TARGET_VIEW_FILES));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }
            fragment = manager.findFragmentByTag(getFragmentTag(BELRAZO_BINDER_TARGET_VIEW_MEETS));
            if (fragment instanceof MeetsFragment) {
                meetsFragment = (MeetsFragment) fragment;
            }
            fragment = manager.findFragmentByTag(getFragmentTag(BELRAZO_BINDER_TARGET_VIEW_ACTIONS));
            if (fragment instanceof ActionsFragment) {
                actionsFragment = (ActionsFragment) fragment;
            }
        }

        // Whatever fragment already sits in the container becomes the current one, so the first
        // showTab hides it.
        mCurrentFragment = manager.findFragmentById(R.id.ll_binder_container);

        Log.i(TAG, "Open binder: {}", binder.getBoardId());
        // Each fragment instance builds its own presenter bound to this binder; switchToNewBinder
        // replaces it later.
        presenter = new BinderPresenterImpl();
        presenter.bindBinder(binder);

        // The starting tab comes from saved state, then arg_jump_to_tab, then the
        // BELRAZO_BINDER_TARGET_VIEW argument, and finally chat.
        if (savedInstanceState == null) {
            // Example: {"arg_jump_to_tab": 1} opens files; with no such key and a target-view
            // argument of 2, actions opens; with neither, chat (0) opens.
            if (args.containsKey("arg_jump_to_tab")) {
                mSelectedTab = args.getInt("arg_jump_to_tab");
            } else {
                mSelectedTab = getSelectedTabArg();
            }
        } else {
            mSelectedTab = savedInstanceState.getInt("mSelectedTab");
        }
        Log.i(TAG, "onCreate: mSelectedTab={}", mSelectedTab);

        // Both arguments matter only when a "BinderTodoVO" is present, and "arg_open_todo_detail"
        // defaults to true.
        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO vo = (BinderTodoVO) Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (vo != null) {
                mPendingTodo = vo.toBinderTodo();
            }
            mOpenTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        Analytics.getInstance().setCurrentBinderId(binder.getBoardId());
        // Registration pairs with the unregister in onDestroy; processEvents receives ActionItem
        // events while this fragment is registered.
        EventBus.getDefault().register(this);
        // onResume repeats this, so the presenter of the screen resumed last is the one marked
        // active.
        PresenterRegistry.setActive(presenter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tabLayout
        tabLayout = view.findViewById(R.id.tabs);
        // The listener is added before any tab, so adding a tab as selected below goes through
        // onTabSelected and shows its fragment.
        tabLayout.addOnTabSelectedListener(this);
        // This is read again here because onViewCreated runs before onActivityCreated, and
        // shouldShowFilesTab needs bindingState to decide the files tab.
        chatController = (ChatController) ObjectCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            bindingState = chatController.getMemberList();
        }
        Log.d(TAG, "onViewCreated: mSelectedTab={}", mSelectedTab);
        // Chat tab
        {
            TabLayout.Tab chatTab = tabLayout.newTab();
            chatTab.setText(R.string.MEP_Chat);
            // Tabs are found by this id, not by position: with files hidden, the actions tab sits
            // at position 1 but keeps id 2.
            chatTab.setId(BELRAZO_BINDER_TARGET_VIEW_CHAT);
            chatTab.setContentDescription(R.string.MEP_Chat);
            // Only the tab whose id matches mSelectedTab is added as selected.
            tabLayout.addTab(chatTab, mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_CHAT);
        }

        if (shouldShowFilesTab()) {
            TabLayout.Tab filesTab = tabLayout.newTab();
            filesTab.setText(R.string.MEP_FILES_TAB_TITLE);
            filesTab.setId(BELRAZO_BINDER_TARGET_VIEW_FILES);
            filesTab.setContentDescription(R.string.MEP_FILES_TAB_TITLE);
            tabLayout.addTab(filesTab, mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_FILES);
        }

        // A workspace (project) gets the meets tab in place of actions (MeetsFragment works with the
        // workspace screen's ProjectViewModel and MeetListViewModel; ProjectActivity's meet tab, id 3,
        // selects it), so at most three tabs exist, and the bar is hidden when only chat remains.
        if (binder != null && binder.isProject()) {
            TabLayout.Tab meetsTab = tabLayout.newTab();
            meetsTab.setText(R.string.MEP_Meets_Tab_Title);
            meetsTab.setId(BELRAZO_BINDER_TARGET_VIEW_MEETS);
            meetsTab.setContentDescription(R.string.MEP_Meets_Tab_Title);
            tabLayout.addTab(meetsTab, mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_MEETS);
        } else if (shouldShowActionsTab()) {
            TabLayout.Tab actionsTab = tabLayout.newTab();
            actionsTab.setText(R.string.MEP_Actions_Tab_Title);
            actionsTab.setId(BELRAZO_BINDER_TARGET_VIEW_ACTIONS);
            actionsTab.setContentDescription(R.string.MEP_Actions_Tab_Title);
            tabLayout.addTab(actionsTab, mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_ACTIONS);
        }

        // Example: a project binder with files hidden has chat and meets, 2 tabs, so the bar is
        // visible; a restricted binder with files hidden has chat alone and the bar is gone.
        tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);

        contentView = view.findViewById(R.id.container);
        // The listener reports only changes to the container's top edge; see
        // onContentLayoutChanged.
        contentView.addOnLayoutChangeListener(this::onContentLayoutChanged);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Restores the current binder and analytics id that onStop cleared.
        if (binder != null) {
            AppContext.getInstance().setCurrentBinder(binder);
            Analytics.getInstance().setCurrentBinderId(binder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        AppContext.getInstance().setCurrentBinder(null);
        // Cancelling stops the delayed feed retry from running while the screen is stopped.
        ThreadHelper.cancel(scrollToFeedTask);
    }

    @Override
    public void onDestroy() {
        Analytics.getInstance().setCurrentBinderId(null);
        // Unregistering here balances the register in onCreate; the object task is also cancelled
        // so its callback cannot show a dialog after destroy.
        EventBus.getDefault().unregister(this);
        mPendingTodo = null;
        cancelObjectTask();
        ProgressHelper.dismiss(getHostActivity());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so the presenter is active before the child fragments resume.
        PresenterRegistry.setActive(presenter);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a tab id; onCreate prefers it over any argument when state is restored.
        outState.putInt("mSelectedTab", mSelectedTab);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // invite members
            case 124:
                if (data != null) {
                    InviteRequest iq = data.getParcelableExtra(InviteRequest.EXTRA_KEY);
                    if (presenter != null) {
                        presenter.inviteMembers(iq);
                    }
                }
                break;
            // meet picked from the calendar
            case 133:
                Bundle extras = data.getExtras();
                // When the join flag is set, the call is started or joined at once through
                // CallLauncher; otherwise the presenter starts the scheduled meet. The local
                // binder shadows the field and leaves it unchanged.
                boolean joinFlag = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                    if (binderVO != null) {
                        UserBinder binder = binderVO.toUserBinder();
                        if (joinFlag) {
                            new CallLauncher(requireContext(), binder).startOrJoinCall();
                        } else {
                            presenter.startScheduledMeet(binder);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Back is first offered to the child of the current tab; the meets tab has no branch, so
        // its child is not asked.
        if (mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_CHAT) {
            if (chatFragment != null) {
                consumed = chatFragment.onBackPressed();
            }
        } else if (mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_FILES) {
            if (filesFragment != null) {
                consumed = filesFragment.onBackPressed();
            }
        } else if (mSelectedTab == BELRAZO_BINDER_TARGET_VIEW_ACTIONS) {
            if (actionsFragment != null) {
                consumed = actionsFragment.onBackPressed();
            }
        }

        // If the todo detail fragment is showed, dismiss it.
        Fragment todoFragment = FragmentHelper.findFragment(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoFragment != null && !todoFragment.isHidden()) {
            FragmentHelper.hideFragment(getChildFragmentManager(), todoFragment, R.anim.slide_from_left);
            consumed = true;
        }

        return consumed;
    }

    /**
     * Accepts only one or more ASCII digits: "1700" passes, while "", null, "-5" and "12a" fail.
     * The open*ById methods treat a passing id as a sequence number.
     */
    private boolean isNumericId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return id.matches("[0-9]+");
    }

    /**
     * Before the binder is ready the id is only queued. After that, a numeric id goes to
     * showTimedMessage as a "feed" sequence, and any other id becomes a Feed with the board id,
     * posted on EventBus with code 128 and not sticky, unlike showAction.
     */
    public void scrollToFeed(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (!mBinderReady) {
            this.mPendingFeedId = feedId;
            return;
        } else {
            mPendingFeedId = null;
        }

        if (isNumericId(feedId)) {
            long timestamp = Long.parseLong(feedId);
            showTimedMessage("feed", timestamp);
            return;
        }

        BaseObject feed = new Feed();
        feed.setItemId(feedId);
        feed.setObjectId(binder.getBoardId());

        BusEvent event = new BusEvent(feed, 128);
        EventBus.getDefault().post(event);
    }

    /**
     * Follows the same queue-or-open rule as scrollToFeed; a non-numeric id opens as a BinderPage
     * through showSummary and Navigator.openPage.
     */
    public void openPageById(String pageId) {
        if (!mBinderReady) {
            this.mPendingPageId = pageId;
            return;
        } else {
            mPendingPageId = null;
        }
        if (isNumericId(pageId)) {
            long timestamp = Long.parseLong(pageId);
            showTimedMessage("page", timestamp);
        } else {
            BinderPage page = new BinderPage();
            page.setItemId(pageId);
            page.setObjectId(binder.getBoardId());
            showSummary(page);
        }
    }

    /**
     * A non-numeric id is wrapped in a Binder2 with the board id and opened through showItem as a
     * signature; a numeric id is fetched as a "signature" sequence.
     */
    public void openSignatureById(String signatureId) {
        if (!mBinderReady) {
            this.mPendingSignatureId = signatureId;
            return;
        } else {
            mPendingSignatureId = null;
        }

        if (isNumericId(signatureId)) {
            long timestamp = Long.parseLong(signatureId);
            showTimedMessage("signature", timestamp);
        } else {
            Binder2 binder2 = new Binder2();
            binder2.setItemId(signatureId);
            binder2.setObjectId(binder.getBoardId());
            showItem(binder2);
        }
    }

    /**
     * A non-numeric file id opens exactly as openPageById opens a page; only the numeric path
     * differs, using type "file".
     */
    public void openFileById(String fileId) {
        if (!mBinderReady) {
            // A pending file id has its own slot. resetState replays it through openFileById,
            // and a later file request made before ready replaces it.
            this.mPendingFileId = fileId;
            return;
        } else {
            mPendingFileId = null;
        }
        if (isNumericId(fileId)) {
            long timestamp = Long.parseLong(fileId);
            showTimedMessage("file", timestamp);
        } else {
            BinderPage page = new BinderPage();
            page.setItemId(fileId);
            page.setObjectId(binder.getBoardId());
            showSummary(page);
        }
    }

    public void openTodoById(String todoId) {
        if (!mBinderReady) {
            this.mPendingTodoId = todoId;
            return;
        } else {
            mPendingTodoId = null;
        }
        if (isNumericId(todoId)) {
            long timestamp = Long.parseLong(todoId);
            showTimedMessage("todo", timestamp);
        } else {
            TodoItem item = new TodoItem();
            item.setItemId(todoId);
            item.setObjectId(binder.getBoardId());
            showSheet(item);
        }
    }

    /**
     * Opens without anchoring; see the two-argument overload at the end.
     */
    public boolean openTodoOrFlow(TaskEntity entity) {
        return openTodoOrFlow(entity, false);
    }

    /**
     * Positions are the BELRAZO_BINDER_TARGET_VIEW_* ids. An unknown position returns null.
     */
    protected Fragment createFragment(int position) {
        Fragment frag = null;
        switch (position) {
            case BELRAZO_BINDER_TARGET_VIEW_CHAT:
                if (chatFragment == null) {
                    // The chat fragment is created once; later calls only refresh its visibility
                    // hint and delegate.
                    chatFragment = new ChatFragment();
                    // This is this fragment's own argument bundle, so the BinderFeedVO put into it
                    // stays there and is also seen by files, actions and meets, which receive the
                    // same bundle.
                    Bundle args = getArguments();
                    if (mPendingFeedId != null) {
                        // Only a non-numeric pending feed is handed to the chat as a BinderFeedVO
                        // and cleared, so resetState will not replay it; a numeric one stays
                        // pending for a sequence lookup.
                        if (!isNumericId(mPendingFeedId)) {
                            BinderFeedVO feedVO = new BinderFeedVO();
                            feedVO.setItemId(mPendingFeedId);
                            feedVO.setObjectId(binder.getBoardId());
                            args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                            mPendingFeedId = null;
                        }
                    }
                    chatFragment.setArguments(args);
                    Log.i(TAG, "First time to init chat fragment");
                }
                // Each returned child is marked user-visible, whether it was created now or
                // reused.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                frag = chatFragment;
                break;
            case BELRAZO_BINDER_TARGET_VIEW_FILES:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                frag = filesFragment;
                break;
            case BELRAZO_BINDER_TARGET_VIEW_ACTIONS:
                if (actionsFragment == null) {
                    actionsFragment = new ActionsFragment();
                    actionsFragment.setArguments(getArguments());
                }
                actionsFragment.setUserVisibleHint(true);
                frag = actionsFragment;
                break;
            case BELRAZO_BINDER_TARGET_VIEW_MEETS:
                Log.i("###", "getFragment: mMeetsFragment={}", meetsFragment);
                if (meetsFragment == null) {
                    meetsFragment = new MeetsFragment();
                    meetsFragment.setArguments(getArguments());
                }
                meetsFragment.setUserVisibleHint(true);
                frag = meetsFragment;
                break;
            default:
                break;
        }
        return frag;
    }

    /**
     * Tags are the child classes' names and are used both to re-find children in onCreate and to
     * reuse them in showTab; an unknown id gives null.
     */
    protected String getFragmentTag(int position) {
        String tag = null;
        switch (position) {
            case BELRAZO_BINDER_TARGET_VIEW_CHAT:
                tag = ChatFragment.class.getName();
                break;
            case BELRAZO_BINDER_TARGET_VIEW_FILES:
                tag = FilesFragment.class.getName();
                break;
            case BELRAZO_BINDER_TARGET_VIEW_ACTIONS:
                tag = ActionsFragment.class.getName();
                break;
            case BELRAZO_BINDER_TARGET_VIEW_MEETS:
                tag = MeetsFragment.class.getName();
                break;
            default:
                break;
        }
        return tag;
    }

    private void onContentLayoutChanged(View v, int left, int top, int right, int bottom,
                                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a vertical move of the top edge counts: top 0 to 56 reports a change, but a
        // width-only change does not.
        if (top != oldTop) {
            MeetAnalytics.onLayoutChanged();
        }
    }

    private void showTab(int position) {
        // -1 is ignored.
        if (position == -1) {
            return;
        }
        FragmentNavigator.hideSoftKeyboard(getHostActivity());
        // Recorded before the transaction, so onBackPressed and onSaveInstanceState see the new
        // tab even if the commit runs later.
        mSelectedTab = position;

        Log.i(TAG, "Switch to tab: {}", position);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        String tag = getFragmentTag(position);
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }

        // A fragment already added under this tag is shown again; otherwise createFragment
        // supplies the cached or new instance, which is added under the same tag so the next
        // switch finds it.
        Fragment frag = manager.findFragmentByTag(tag);
        if (frag != null && frag.isAdded()) {
            transaction.show(frag);
        } else {
            frag = createFragment(position);
            transaction.add(R.id.ll_binder_container, frag, tag);

        }
        mCurrentFragment = frag;
        // commitAllowingStateLoss lets a switch after onSaveInstanceState go through instead of
        // throwing; the selected tab is still saved separately.
        transaction.commitAllowingStateLoss();
    }

    private void selectInitialTab() {
        Log.i(TAG, "The initial selected tab is: {}", mSelectedTab);
        // Example: mSelectedTab is 1 while chat is selected, so the files tab is found by id and
        // selected, and the listener calls showTab(1). If no tab has the wanted id, for example
        // actions in a project, nothing changes.
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedTabPosition);
        if (selectedTab != null && selectedTab.getId() == mSelectedTab) {
            // Already selected, the listener will not fire again
            showTab(mSelectedTab);
            return;
        }
        TabLayout.Tab tab = findTabById(mSelectedTab);
        if (tab != null) {
            tabLayout.selectTab(tab);
        }
    }

    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    /**
     * Tears down the old presenter before replacing the binder. Writing the new binder into the
     * "UserBinderVO" argument means children created later and any recreation see it, while
     * children already created keep their own state. The new presenter is attached at once, not in
     * onActivityCreated.
     */
    private void switchToNewBinder(UserBinder userBinder) {
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        binder = userBinder;
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        }
        AppContext.getInstance().setCurrentBinder(userBinder);
        Analytics.getInstance().setCurrentBinderId(binder.getBoardId());
        presenter = new BinderPresenterImpl();
        presenter.bindBinder(binder);
        presenter.attachView(this);
    }

    @Subscribe
    public void processEvents(ActionItem event) {
        switchToNewBinder(event.getBinder());
        if (event.getType() == ActionItem.ActionType.CREATE_WHITEBOARD && presenter != null) {
            whiteboardObject = event.getFolder();
            int[] size = AndroidUtils.getScreenSize(AppContext.getAppContext());
            presenter.createWhiteboard(event.getFolder(), size[0], size[1], event.getTitle());
        }
    }

    @Override
    public void showAddButton(String module, boolean show) {
        Log.d(TAG, "showAddButton: module={}, show={}", module, show);
        // A null or empty module applies to both tabs: "FILES" toggles only the files add action,
        // and "CHAT" toggles only chat sending.
        if (filesFragment != null && (TextUtils.isEmpty(module) || TextUtils.equals(module, "FILES"))) {
            filesFragment.setAddEnabled(show);
        }
        if (chatFragment != null && (TextUtils.isEmpty(module) || TextUtils.equals(module, "CHAT"))) {
            chatFragment.setSendAllowed(show);
        }
    }

    @Override
    public void showItem(Binder2 binder2) {
        // Opens the signature within this binder's board.
        Navigator.openSignature(requireActivity(), binder.getBoardId(), binder2);
    }

    @Override
    public void showSheet(TaskEntity entity) {
        // Sheets are opened anchored.
        openItemWithFlag(entity, true);
    }

    @Override
    public void showDetail(TodoItem todo) {
        if (todo != null && binder != null && todo.getBinder().equals(binder.getBoardId())) {
            openTodoOrFlow(todo);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    @Override
    public void showDetail(FlowItem flow) {
        openFlowDetail(flow);
    }

    @Override
    public void showSummary(BoardUser user) {
        if (user != null) {
            Bundle args = new Bundle();
            // The peer is passed to the audio call as a UserModel under "call_peer_user".
            args.putParcelable("call_peer_user", new UserModel(user));
            Navigator.startAudioCall(getHostActivity(), null, args);
        } else {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
        }
    }

    @Override
    public void showContact(Document2 page) {
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        Folder folder = page.getParent();
        // A parent folder of type 20 routes to the whiteboard viewer; any other parent, or no
        // parent, opens a plain page.
        if (folder != null && folder.getFolderType() == 20) {
            Navigator.openWhiteboard(getHostActivity(), board, page, true, true, true);
        } else {
            Navigator.openPage(getHostActivity(), board, page);
        }
    }

    @Override
    public void showSummary(BinderPage page) {
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        Navigator.openPage(getHostActivity(), board, page);
    }

    /**
     * Posted sticky, so a subscriber that registers after this call still receives it, unlike the
     * plain post in scrollToFeed.
     */
    @Override
    public void showAction(Feed feed) {
        if (feed != null) {
            BusEvent msg = new BusEvent(feed, 128);
            EventBus.getDefault().postSticky(msg);
        }
    }

    @Override
    public void showBinderDetail(Board board) {
    }

    @Override
    public void resetState() {
        mBinderReady = true;
        if (mPendingFeedId != null) {
            scrollToFeed(mPendingFeedId);
        }
        if (mPendingPageId != null) {
            openPageById(mPendingPageId);
        }
        if (mPendingFileId != null) {
            openFileById(mPendingFileId);
        }
        if (mPendingTodoId != null) {
            openTodoById(mPendingTodoId);
        }
        if (mPendingSignatureId != null) {
            openSignatureById(mPendingSignatureId);
        }
    }

    @Override
    public void showTimedMessage(String type, long sequence) {
        // Fall back to the sequence and type passed in the arguments
        if (sequence == -1) {
            sequence = this.getArguments().getLong("feed_sequence", -1);
            type = this.getArguments().getString("type", "");
        }
        // The presenter is null only between teardown and rebuild, so a lookup arriving then is
        // dropped.
        if (presenter == null) {
            return;
        }
        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.fetchEntity("flow", sequence);
            } else if (type.equals("todo")) {
                presenter.fetchEntity("todo", sequence);
            } else if (type.equals("feed")) {
                presenter.fetchEntity("feed", sequence);
            } else if (type.equals("page")) {
                presenter.fetchEntity("page", sequence);
            } else if (type.equals("file")) {
                presenter.fetchEntity("file", sequence);
            } else if (type.equals("signature")) {
                presenter.fetchEntity("signature", sequence);
            }
        }
    }

    @Override
    public void clearSelection() {
        // Switch to the actions tab
        selectTabAt(BELRAZO_BINDER_TARGET_VIEW_ACTIONS);
    }

    /**
     * Select the tab with the given id
     *
     * @param tabIndex the tab id
     */
    private void selectTabAt(int tabIndex) {
        // Selecting through TabLayout fires onTabSelected, which performs the switch; an id with
        // no tab is ignored.
        if (tabLayout != null) {
            TabLayout.Tab tab = findTabById(tabIndex);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    @Override
    public void switchToTab(int tabIndex) {
        Log.d(TAG, "switchToTab: tabIndex={}", tabIndex);
        selectTabAt(tabIndex);
    }

    @Override
    public void onInviteSentFailed(int errorCode, String message) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void openItemWithFlag(TaskEntity entity, boolean anchor) {
        if (chatController != null && chatController.getTodos() != null) {
            chatController.getTodos().onCallback(null, new TodoImpl(entity));
            return;
        }
        openTodoOrFlow(entity, anchor);
    }

    @Override
    public void showGroup(int count) {

    }

    @Override
    public void setEnabledState(boolean enable) {
        if (!enable) {
            if (bindingState != null) {
                bindingState.isTabsVisible();
            }
        }
    }

    @Override
    public void refresh() {
        FragmentNavigator.refresh(getContext());
    }

    @Override
    public void setVisibleState(boolean visible) {
        updateTabs();
    }

    /**
     * With the "show_no_feed_found_warning" argument set, the delayed retry is replaced by an
     * immediate one; if the binder is not ready yet, scrollToFeed just queues the id again.
     */
    @Override
    public void onBinderUpToDate() {
        mBinderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");
        if (getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false)) {
            ThreadHelper.cancel(scrollToFeedTask);

            if (mPendingFeedId != null) {
                scrollToFeed(mPendingFeedId);
            }
        }
    }

    @Override
    public void onBinderLoaded() {
        selectInitialTab();
        if (mPendingTodo != null && mOpenTodoDetail) {
            openTodoOrFlow(mPendingTodo);
        }
        if (binder != null) {
            AppContext.getInstance().setCurrentBinder(binder);
        }
    }

    @Override
    public void onFilesChanged() {
        // Only a files tab already created reloads; otherwise it will load fresh when first
        // created.
        if (filesFragment != null) {
            filesFragment.reload();
        }
    }

    @Override
    public void showError(String errorMsg) {
    }

    @Override
    public void showToast(String toast) {
        Bundle args = new Bundle();
        Navigator.startBinderActivity(getContext(), args);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab id, not its position, picks the fragment, so hidden tabs do not shift the
        // mapping.
        int position = tab.getId();

        showTab(position);

        if (getHostActivity() != null) {
            AppBarLayout appBarLayout = (AppBarLayout) getHostActivity().findViewById(R.id.app_bar_layout);
            if (appBarLayout != null) {
                // Ids 1 and 2, files and actions, point the app bar's lift-on-scroll at their
                // containers; chat and meets pass -1, which sets no target view.
                if (tab.getId() == 1) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.files_container);
                } else if (tab.getId() == 2) {
                    appBarLayout.setLiftOnScrollTargetViewId(R.id.actions_container);
                } else {
                    appBarLayout.setLiftOnScrollTargetViewId(-1);
                }
            }
        }
        // Only the files and actions tabs are tracked.
        if (position == 1) {
            Analytics.getInstance().track("binder_view", "files_tab");
        } else if (position == 2) {
            Analytics.getInstance().track("binder_view", "actions_tab");
        }
    }

    @Override
    public void showRetry() {
        // Sends an in-process broadcast with the binder-updated action, so only receivers
        // registered through LocalBroadcastManager get it.
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }

    @Override
    public void hideKeyboard() {
        ProgressHelper.show(getHostActivity(), AppContext.getString(R.string.MEP_SEND_MESSAGE_UPLOAD_FILE));
    }

    @Override
    public void showNoNetwork() {
        // Finishing happens only while the host activity is alive.
        if (AndroidUtils.isActivityAlive(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    @Override
    public void showEmpty() {
        FragmentNavigator.showToast(getContext(), R.string.MEP_BINDER_FEED_EMPTY);
    }

    @Override
    public void showTitle(String title) {
        // the presenter hands the chat's title here; the screen shows it above the tabs
        if (rootView != null) {
            ((android.widget.TextView) rootView.findViewById(R.id.binder_title)).setText(title);
        }
    }

    @Override
    public void hideLoading() {
        ProgressHelper.show(getHostActivity(), AppContext.getString(R.string.MEP_SHUTTING_DOWN));
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void onStateChanged(boolean state) {
    }

    @Override
    public void showEntities(ArrayList<EntityVO> list) {
    }

    @Override
    public void showContent() {
    }

    @Override
    public void finishView() {
        // A chat controller with a closed emitter takes over the close; otherwise the host is
        // finished only when it is alive, not already finishing, and "finish_on_deleted" is true
        // or absent.
        if (chatController != null && chatController.getClosed() != null) {
            chatController.getClosed().emit(null);
        } else if (AndroidUtils.isActivityAlive(getHostActivity()) && !getHostActivity().isFinishing() && finishOnDeleted()) {
            getHostActivity().finish();
        }
    }

    /**
     * Defaults to chat when there are no arguments or no target-view key.
     */
    protected int getSelectedTabArg() {
        if (getArguments() == null) {
            return BELRAZO_BINDER_TARGET_VIEW_CHAT;
        }
        return getArguments().getInt(BELRAZO_BINDER_TARGET_VIEW, BELRAZO_BINDER_TARGET_VIEW_CHAT);
    }

    /** Opens another chat (its own chat screen). */
    @Override
    public void showConversation(UserBinder userBinder) {
        // Starts a separate chat activity for the other conversation; this screen stays on its own
        // binder.
        if (userBinder != null && getActivity() != null) {
            startActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.createIntent(getActivity(), userBinder));
        }
    }

    @Override
    public boolean isSearching() {
        return decorFitsSystemWindows();
    }

    /**
     * Defaults to true when there are no arguments or the "decorFitsSystemWindows" key is absent.
     */
    private boolean decorFitsSystemWindows() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("decorFitsSystemWindows", true);
    }

    /**
     * Defaults to true, so finishView closes the host unless the arguments set "finish_on_deleted"
     * to false.
     */
    private boolean finishOnDeleted() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("finish_on_deleted", true);
    }

    /**
     * Safe to call twice: the second call finds the field null and does nothing.
     */
    private void cancelObjectTask() {
        if (objectTask != null) {
            objectTask.cancel();
            objectTask = null;
        }
    }

    @Override
    public void openTargetBinderAfterCopied(UserBinder conversation) {
        // The copied conversation travels in the dialog's own arguments as a "UserBinderVO", and
        // onDialogResult reads it back by the tag "jump_to_target_binder".
        if (conversation != null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
            builder.setMessage(AppContext.getString(R.string.MEP_BINDER_CREATED));
            builder.setPositiveButton(R.string.MEP_OPEN, this);
            builder.setNegativeButton(R.string.MEP_CANCEL, this);
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(conversation);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            builder.setArguments(args);
            super.showDialog(builder.create(), "jump_to_target_binder");
        } else {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
        }
    }

    @Override
    public void onDialogResult(LoadingDialog dialog) {
        super.onDialogResult(dialog);
        // For the jump dialog, the stored parcelable is forwarded unchanged in an open-binder
        // local broadcast, so another receiver does the opening.
        if ("jump_to_target_binder".equals(dialog.getTag())) {
            Parcelable parcelable = dialog.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(BinderEvents.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", parcelable);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void notifyFeedNotFound(long timestamp) {
        String objectType = getArguments().getString("objectType", "");
        long objectSequence = getArguments().getLong("objectSequence", 0);
        // For a meet binder whose arguments name an objectType and a non-zero objectSequence, the
        // object itself is looked up instead, and no broadcast or warning follows.
        if (binder != null && binder.isMeet() && !TextUtils.isEmpty(objectType) && objectSequence != 0) {
            loadObject(objectType, objectSequence);
            return;
        }
        Intent intent = new Intent("action_feed_not_found");
        intent.putExtra("entity_sequence", timestamp);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}", showFeedNotFoundWarning, mBinderUpToDate, scrollToFeedTask.isDone());
        // The warning path runs only when "show_no_feed_found_warning" is set in the arguments.
        if (showFeedNotFoundWarning) {
            if (mBinderUpToDate) { // binder is up-to-date
                showDeletedDialog(getContext());
            } else if (!scrollToFeedTask.isDone()) {
                // Retry once the binder may have caught up
                mPendingFeedId = String.valueOf(timestamp);
                // Checked with isDone() first, so a retry already scheduled is not scheduled
                // again.
                ThreadHelper.executeByCpuWithDelay(scrollToFeedTask, 20, TimeUnit.SECONDS);
            }
        }
    }

    private void showDeletedDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.MEP_OOPS);
        builder.setMessage(R.string.MEP_FEED_NO_FOUND);
        // A null listener on the OK button only closes the dialog.
        builder.setPositiveButton(R.string.MEP_OK, null);
        builder.show();
    }

    private void loadObject(String objectType, long objectSequence) {
        // Without an object type no lookup starts.
        if (TextUtils.isEmpty(objectType)) {
            return;
        }
        objectTask = new ObjectTask(binder.getBoardId(), objectType, objectSequence, new ResultCallback<BaseObject>() {
            @Override
            public void onSuccess(BaseObject object) {
                // The task clears itself on both outcomes. A null object means it is gone, and a
                // blocking warning is shown; a found object needs no further action here.
                cancelObjectTask();
                if (object == null) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
                    builder.setTitle(getString(R.string.MXAlertDialogTitle_Warning));
                    builder.setMessage(R.string.MEP_BINDER_POST_OBJECT_DELETED);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.MEP_OK, null);
                    builder.show();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                cancelObjectTask();
            }
        });
        objectTask.start();
    }

    private boolean shouldShowActionsTab() {
        boolean ret = false;
        // A restricted binder never gets the actions tab; otherwise the user config must leave
        // actions enabled and the feature flag must be on.
        if (binder != null && BinderUtil.isRestricted(binder)) {
            ret = false;
        } else if (!MepCoreManager.getInstance().getGroupManager().getUserConfig().isActionsDisabled() && FeatureFlags.isActionsTabEnabled()) {
            ret = true;
        }
        return ret;
    }

    private boolean shouldShowFilesTab() {
        // Example: binder does not hide files, bindingState is null and the flag is on, so the
        // result is true; with isFilesVisible false, the result is false whatever the flag says.
        boolean ret = true;
        if (binder != null && binder.isFilesTabHidden()) {
            ret = false;
        } else if (bindingState != null) {
            ret = bindingState.isFilesVisible();
        }
        return ret && FeatureFlags.isFilesTabEnabled();
    }

    @Nullable
    private TabLayout.Tab findTabById(int selectedTab) {
        // A linear search by tab id; it returns null before onViewCreated or when no tab carries
        // the id.
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getId() == selectedTab) {
                    return tab;
                }
            }
        }
        return null;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    public boolean openTodoOrFlow(TaskEntity entity, boolean anchor) {
        BusEvent msg = new BusEvent(108);
        msg.setTarget(entity);
        Bundle params = new Bundle();
        params.putInt("arg_start_from_tag", 2);
        msg.setExtras(params);
        EventBus.getDefault().post(msg);
        Bundle args = new Bundle();
        if (entity instanceof TodoItem) {
            BinderTodoVO binderTodoVO = new BinderTodoVO();
            binderTodoVO.copyFrom((TodoItem) entity);
            args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            FragmentNavigator.showFragment(getHostActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        } else if (entity instanceof FlowItem) {
            BinderFlowVO binderFlowVO = new BinderFlowVO();
            FlowItem flow = (FlowItem) entity;
            binderFlowVO.copyFrom(flow);
            args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
            Navigator.openFlow(getHostActivity(), flow, false, anchor);
        }
        return false;
    }

    public UserBinderVO getUserBinderArg() {
        Bundle args = getArguments();
        // Without arguments there is no binder to read, and onCreate depends on this returning a
        // value.
        if (args == null) {
            return null;
        }
        return (UserBinderVO) Parcels.unwrap(args.getParcelable("UserBinderVO"));
    }

    /**
     * Navigate to flow detail
     *
     * @param flow flow item
     */
    public void openFlowDetail(FlowItem flow) {
        // Reached through showDetail(FlowItem); unlike openTodoOrFlow it posts no event before
        // navigating.
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.openFlowDetail(getContext(), flow, false);
    }
}
