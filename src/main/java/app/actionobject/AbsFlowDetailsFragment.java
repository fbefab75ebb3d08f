/*
 * Builds the common screen behind a flow's detail page: a header holder for the flow's object
 * above a list of feed records, with an input bar for text, voice and attachments and a per-feed
 * context menu. Subclasses supply the presenter and the header holder. The presenter pushes data
 * back through callbacks such as setListData, appendFeeds, onFlowDataReady and onItemLoaded, and
 * user actions become presenter calls. onCreate builds the presenter from the BinderFlowVO
 * argument, setupViews binds it last, and onDestroyView and onDestroy unbind and release it.
 * editingComment and selectedFeed carry edit state between the context menu, the input bar and
 * clearInput.
 */
package app.actionobject;

import listener.ChatListener;

import app.chat.ChatController;

import core.AppContext;
import core.BinderEvents;

import base.BaseActivity;
import mvp.MvpFragment;
import app.mvp.Presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.core.ObjectCache;

import app.interactor.Callback2;

import app.call.util.DateTimeUtils;

import app.workflow.WorkflowContract;

import contract.TextResultContract;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import contact.FeedRecord;

import datepicker.DatePickerSheet;

import app.envelope.EnvelopeManager;

import feature.FeatureToggles;

import kotlin.Unit;

import media.MediaFiles;

import layer.LayerHolder;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Entry;
import app.model2.Feed;
import app.model2.FeedInfo;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.MediaItem;
import model.RelatedObject;
import model.RemoteDesktop;
import model.RemoteSession;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.User;
import app.model2.Workflow;
import app.model2.WorkflowStep;

import parcel.ParcelUtil;

import permission.PermissionHelper;

import picker.RemindDatePickerFragment;

import app.color.ThemeColors;

import app.util2.BinderUtil;
import app.call.util.ClipboardUtil;
import app.util2.CommentUtil;
import app.util2.DateFormatter;
import app.util2.MemberListUtils;
import app.util2.FileActionRules;
import app.util2.ToastUtil;
import app.util2.TransactionMessages;
import app.util2.UserCapUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class AbsFlowDetailsFragment<T extends AbsFlowDetailsPresenter, K extends BaseObject, V extends BaseFlowViewHolder>
        extends MvpFragment<T>
        implements FlowDetailsView, SttInputController.SttListener, View.OnClickListener, SignatureHelper.SignatureCallback,
        BaseActivity.OnBackPressedListener, FlowFeedAdapter.OnItemActionListener, BaseFlowViewHolder.ActionListener,
        RemindDatePickerFragment.OnRemindActionListener, AudioPlaybackManager.PlaybackCallback,
        SignatureHelper.FileCallback, BinderFeedViewHolder.OnReactionListener {

    public static final String TAG = "AbsFlowDetailsFragment";

    /**
     * Set to 1 again when the edit item (1001) of a 102 feed is chosen.
     */
    public int replyMode = 1;
    /**
     * Set by the edit menu item and openEmojiPicker, and cleared once an emoji is picked, by
     * clearInput and in onDestroy.
     */
    public Feed selectedFeed = null;

    /**
     * The object the page is about. onItemLoaded always replaces it, but onFlowDataReady fills it
     * from the flow only while it is still null, so the flow's copy never overwrites a loaded
     * object. isReadOnly, the header holder, the attachment casts and the binder-less fallbacks of
     * the membership checks all read it.
     */
    public K baseObject;
    /**
     * Either passed in through setBinder or replaced in onFlowDataReady by a fresh Board that
     * holds only the flow's binder id. STT results, mention picking, forwarding rules, office-hour
     * checks and membership checks read it. Several of them skip their work, or fall back to
     * baseObject's id, when it is null.
     */
    protected Board binder;
    /**
     * Unwrapped from the BinderFlowVO argument in onCreate, and replaced by every onFlowDataReady
     * call that passes a non-null item. It stays null for pages opened without that argument, and
     * such pages get no attachment helper and no chat controller.
     */
    protected FlowItem flow;

    /**
     * The comment of the feed whose context menu item was last chosen. showEditReply copies its
     * text into the input, onClick compares the input against it to skip unchanged edits,
     * deleteReply acts only while it is set, and updateInputState hides the voice controls while
     * it is non-null. clearInput, a finished copy, the other menu items and onDestroy set it back
     * to null.
     */
    protected MediaItem editingComment;

    /**
     * Whether a voice recording is in progress.
     */
    protected boolean uploadStarted;

    /**
     * Attachment controller.
     */
    protected SignatureHelper attachmentController;

    /**
     * STT input controller.
     */
    protected SttInputController inputController;

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of that activity gets the
     * same instance. It is handed to the input controller for speech-to-text state.
     */
    private ChatViewModel viewModel;

    /**
     * The RecyclerView list.
     */
    public ContextMenuRecyclerView recyclerView;
    /**
     * Created in setupViews, so presenter callbacks that arrive before it exists return early. It
     * holds the header holder at position 0. The context menu sends that position to the header
     * hooks and looks up feed records for every other position.
     */
    protected FlowFeedAdapter adapter;
    /**
     * Anchor for the mention picker popup, looked up once in setupViews.
     */
    private View anchorView;

    /**
     * Set to true on any scroll event and back to false when the list reaches the idle state.
     */
    private boolean userScrolling;

    /**
     * Looked up in ObjectCache under the flow's binder id and the key "ChatController". It is null
     * when nothing was cached for that binder.
     */
    protected ChatController chatController;
    /**
     * The chat controller's rules for copy, edit, delete and reply. When it is null,
     * canCopyMessage allows copying.
     */
    protected ChatListener chatSettings;

    /**
     * Holder of the detail header.
     */
    protected V detailView;

    /**
     * The reply view.
     */
    protected LinearLayout replyLayout;

    /**
     * Holds the voice-record controls. It starts hidden when there is no flow. After that
     * updateInputState decides, and handleSttListening and showEditReply hide it directly.
     */
    protected LinearLayout voiceLayout;

    /**
     * Input view for message.
     */
    protected EmojiconAutoMentionedTextView inputView;
    /**
     * The input's text watcher enables it only while the trimmed text is non-empty.
     */
    protected TextView sendButton;

    /**
     * Audio playback manager.
     */
    private AudioPlaybackManager voicePlayer;

    /**
     * Mention adapter
     */
    private LayerHolder<User> mentionAdapter;

    /**
     * User picker helper.
     */
    private PingUserAlertsManager userPicker;

    /**
     * The toolbar.
     */
    protected MaterialToolbar toolbar;

    /**
     * Listener passed to the progress dialog of showDeleteBaseDialog. It is created on the first
     * call and reused, and onProgressDismissed sets it back to null. dismissAlert therefore has no
     * effect unless such a dialog was shown and has not yet been dismissed.
     */
    private MXAlertDialog.Listener alertDialog = null;

    /**
     * Whether the page is shown as a half-height sheet.
     */
    protected boolean showAsHalf = false;
    /** The header item view the page made (createViewHolder). */
    protected View mContentView;

    /**
     * Whether to scroll to the bottom once new feeds are appended.
     */
    protected boolean pendingRefresh = false;

    /**
     * Handler.
     */
    protected Handler handler = new Handler();

    /**
     * Whether show the add button, if it is false, the add button will be hidden.
     */
    private boolean showAddButton = true;

    /**
     * Whether finishing.
     */
    protected boolean finishing = false;
    /**
     * Launched by openEmojiPicker; the picked emoji text arrives in onEmojiPicked. It is
     * registered in the constructor because AndroidX requires result callers to be registered
     * before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Built in the constructor and attached to the list in setupViews. It decides which items a
     * long-pressed row offers.
     */
    private View.OnCreateContextMenuListener contextMenuListener;

    /**
     * Kept as one final instance so that onDestroyView removes the same listener that setupViews
     * added. A new method reference would be a different object and would not be removed.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::onBackStackChanged;

    public AbsFlowDetailsFragment() {
        activityLauncher = registerForActivityResult(new TextResultContract(), result -> onEmojiPicked(result));
        contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Without context menu info there is no row position, so no item is added.
                if (menuInfo == null) {
                    return;
                }
                // Position 0 is the header holder, whose items come from the overridable hook
                // chain that starts at addContextMenuItems.
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                if (position == 0) {
                    addContextMenuItems(menu, v, menuInfo);
                    return;
                }
                // Any other position is looked up in the adapter. A missing adapter or record
                // leaves the menu empty.
                FeedRecord record = adapter != null ? adapter.getItem(position) : null;
                if (record == null) {
                    return;
                }
                // Opening a row's menu first drops any edit in progress: the input text, the reply
                // bar, editingComment and selectedFeed are reset and the keyboard is hidden.
                clearInput();
                Feed feed = record.getFeed();
                // Edit and delete rights come from applying chatSettings' rules to this feed.
                boolean canEdit = TransactionMessages.hasPermission(feed, BinderUtil.getEditPermission(chatSettings));
                boolean canDelete = TransactionMessages.hasPermission(feed, BinderUtil.getDeletePermission(chatSettings));
                TransactionMessages.hasPermission(feed, BinderUtil.getReplyPermission(chatSettings));
                int type = feed.getType();
                // Feeds of type 102, 260 and 605 get copy, edit, delete and reaction items, and
                // the fourth argument orders them: copy 1, edit 2, reaction 3, delete 4. For
                // example, an own 102 feed with text, edit and delete rights, the delete_reply
                // toggle on and reactions enabled shows copy, edit, reaction and delete in that
                // order. onMenuItemSelected handles only the 102 ids (1001 to 1003) and 1039
                // itself; the 260 and 605 ids reach onExtraContextItem.
                if (type == 102) {
                    if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canCopyMessage()) {
                        menu.add(18, 1003, 1, getString(StringRes.copy));
                    }
                    // Edit and delete are offered only to the feed's author, or to a binder admin,
                    // who can still send. Edit also needs the author, a non-empty comment and edit
                    // rights. Delete needs the delete_reply toggle and delete rights. An admin
                    // therefore sees delete but never edit on someone else's feed.
                    if ((record.isOwnFeed() || isOwnerOrAdmin()) && canSendFeeds()) {
                        if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canEdit && record.isOwnFeed()) {
                            menu.add(18, 1001, 2, getString(StringRes.edit));
                        }
                        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.delete_reply) && canDelete) {
                            menu.add(18, 1002, 4, getString(StringRes.delete));
                        }
                    }
                    // The reaction item (1039) depends only on whether the feed's binder enables
                    // reactions, not on the author or on send rights.
                    if (BinderUtil.isReactionEnabled(feed.getBinder())) {
                        menu.add(18, 1039, 3, getString(StringRes.add_reaction));
                    }
                } else if (type == 606) {
                    RelatedObject related = feed.getRelatedObject();
                    boolean available = !(feed.getTodo().isDeleted() || related == null || related.isCompleted());
                    if (available) {
                        if (presenter.isAssignee()) {
                            presenter.refreshActions();
                        } else {
                            canSendFeeds();
                        }
                    }
                    if (BinderUtil.isReactionEnabled(feed.getBinder()) && available) {
                        menu.add(18, 1039, 0, getString(StringRes.add_reaction));
                    }
                } else if (type == 1206) {
                    boolean available = !feed.getBinder2().isDeleted();
                    if (available) {
                        if (presenter.isAssignee()) {
                            presenter.refreshActions();
                        } else {
                            canSendFeeds();
                        }
                    }
                    if (BinderUtil.isReactionEnabled(feed.getBinder()) && available) {
                        menu.add(18, 1039, 0, getString(StringRes.add_reaction));
                    }
                } else if (type == 1231) {
                    boolean available = !feed.getTransaction().isDeleted();
                    if (available) {
                        if (presenter.isAssignee()) {
                            presenter.refreshActions();
                        } else {
                            canSendFeeds();
                        }
                    }
                    if (BinderUtil.isReactionEnabled(feed.getBinder()) && available) {
                        menu.add(18, 1039, 0, getString(StringRes.add_reaction));
                    }
                } else if (type == 260) {
                    // A hidden 260 feed gets no items.
                    if (!record.isHidden()) {
                        if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canCopyMessage()) {
                            menu.add(18, 1017, 1, getString(StringRes.copy));
                        }
                        if ((record.isOwnFeed() || isOwnerOrAdmin()) && canSendFeeds()) {
                            if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canEdit && record.isOwnFeed()) {
                                menu.add(18, 1018, 2, getString(StringRes.edit));
                            }
                            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.delete_reply) && canDelete) {
                                menu.add(18, 1019, 4, getString(StringRes.delete));
                            }
                        }
                        if (BinderUtil.isReactionEnabled(feed.getBinder())) {
                            menu.add(18, 1039, 3, getString(StringRes.add_reaction));
                        }
                    }
                } else if (type == 605 && !record.isHidden()) {
                    if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canCopyMessage()) {
                        menu.add(18, 1020, 1, getString(StringRes.copy));
                    }
                    if ((record.isOwnFeed() || isOwnerOrAdmin()) && canSendFeeds()) {
                        if (!CommentUtil.isEmpty(TransactionMessages.getComment(feed)) && canEdit && record.isOwnFeed()) {
                            menu.add(18, 1021, 2, getString(StringRes.edit));
                        }
                        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.delete_reply) && canDelete) {
                            menu.add(18, 1022, 4, getString(StringRes.delete));
                        }
                    }
                    if (BinderUtil.isReactionEnabled(feed.getBinder())) {
                        menu.add(18, 1039, 3, getString(StringRes.add_reaction));
                    }
                }
            }
        };
        // Keeps this fragment instance across activity recreation, so the presenter, the flow and
        // the other fields survive a configuration change. setupViews then runs again on the kept
        // instance.
        setRetainInstance(true);
    }

    /**
     * Needs arguments, because they are read without a null check. When the flow has no binder id,
     * the activity is finished and the method returns before any presenter exists. This is why
     * setupViews and the lifecycle methods below check presenter for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasMenu returns false here; subclasses with option items return true.
        setHasOptionsMenu(hasMenu());
        // Keeps the keyboard closed when the page opens. onActivityCreated and the input's focus
        // listener change the mode later.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (super.getArguments().containsKey("BinderFlowVO")) {
            flow = ((BinderFlowVO) ParcelUtil.unwrap(super.getArguments().getParcelable("BinderFlowVO"))).toBinderFlow();
        }
        if (flow != null && TextUtils.isEmpty(flow.getBinderId())) {
            Log.e("AbsFlowDetailsFragment", "finish by Activity Recreation but flow.getBinderId() is empty");
            requireActivity().finish();
            finishing = true;
            return;
        }
        // Read with a default of false when the key is absent.
        showAsHalf = getArguments().getBoolean("arg_flow_show_is_half", false);
        // Starts empty. onMentionsUpdated and onMembersAdded fill it, and updateMentionList
        // attaches it to the input.
        mentionAdapter = new LayerHolder<>(getActivity(),
                new ArrayList<>());
        // The presenter gets the flow, which may be null. It enters preview mode whenever the
        // workflow_preview_type key is present, whatever value the key holds.
        presenter = createPresenter();
        presenter.setFlow(flow);
        presenter.setPreview(getArguments().containsKey("workflow_preview_type"));
        if (flow != null) {
            // Created only when there is a flow. The fragment is passed as host and as both
            // attachment callbacks, together with the shared permission helper and the binder id.
            attachmentController = new SignatureHelper(this, permissionHelper, this, this, flow.getBinderId());
            // Without a cached controller, chatSettings stays null and the defaults in
            // canCopyMessage and hasAddFileControl apply.
            chatController = (ChatController) ObjectCache.getInstance().get(flow.getBinderId(), "ChatController");
            if (chatController != null) {
                chatSettings = chatController.getChatListener();
            }
        }
    }

    /**
     * Called from onCreate and again from onItemLoaded, which cleans up the previous presenter
     * first, so each call must return a new instance.
     */
    protected abstract T createPresenter();

    /**
     * The order of steps matters. The layout becomes the content view before any findView call,
     * and the toolbar and extra views come next. The adapter needs its header holder before it is
     * set on the list. The input controller is attached before the input views are wired. The
     * presenter is bound last, so its first callbacks find every view in place.
     */
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);
        // inflates the view.
        View root = inflater.inflate(LayoutRes.fragment_flow_details, null, false);
        rootView = root;
        setContentView(root);
        if (shouldShowToolbar()) {
            initToolbar();
        }

        initExtraViews();

        // Called before the list exists. The default is empty, so an override must not rely on the
        // adapter or the input views here.
        onRefreshState();

        anchorView = findView(ViewIds2.anchor_view);
        viewModel = new ViewModelProvider(requireActivity())
                .get(ChatViewModel.class);
        recyclerView = (ContextMenuRecyclerView) findView(ViewIds2.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FlowFeedAdapter(this, this);
        // createFlowViewHolder walks the hook chain down to createViewHolder, which returns null
        // in this class. A subclass must return a holder from one of those hooks, because
        // setActivity is called on it at once.
        detailView = createFlowViewHolder();
        detailView.setActivity(getActivity());
        adapter.setHeaderHolder(detailView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a drag hides the attachment panel; reaching the idle state clears
                // userScrolling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (attachmentController != null) {
                        attachmentController.hide();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });
        // When the list shrinks, such as when the keyboard opens in resize mode, it scrolls to the
        // last row.
        recyclerView.addOnLayoutChangeListener(this::onListLayoutChanged);
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // The add button follows hasFileButton, which is false here, and the attachment entry
        // follows canShowAttachments. The fragment receives speech-to-text and recording events as
        // the listener.
        inputController = SttInputController.create()
                .attach(requireActivity(), root, viewModel)
                .setAddButtonEnabled(hasFileButton())
                .setAttachmentEnabled(canShowAttachments())
                .setListener(this);

        voiceLayout = (LinearLayout) findView(ViewIds2.voice_layout);
        voiceLayout.setVisibility(flow == null ? View.GONE : View.VISIBLE);

        if (getActivity() != null) {
            // A reminder picker already present under this tag, such as one the fragment manager
            // restored, gets this fragment as its listener again.
            RemindDatePickerFragment dialog = (RemindDatePickerFragment) getParentFragmentManager()
                    .findFragmentByTag("REMIND_DATE_PICKER");
            if (dialog != null) {
                dialog.setListener(this);
            }
        }

        replyLayout = (LinearLayout) findView(ViewIds2.reply_layout);
        inputView = (EmojiconAutoMentionedTextView) findView(ViewIds2.input_view);
        // Input focus switches the window between resize and pan; see onInputFocusChanged.
        inputView.setOnFocusChangeListener(this::onInputFocusChanged);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so for "  " the button stays disabled.
                boolean empty = TextUtils.isEmpty(s.toString().trim());
                if (sendButton != null) {
                    sendButton.setEnabled(!empty);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findView(ViewIds2.btn_cancel_reply)
                .setOnClickListener(this);
        sendButton = (TextView) findView(ViewIds2.btn_send);
        sendButton.setOnClickListener(this);

        if (attachmentController != null) {
            // Lets the attachment helper pick up its fragments from the child fragment manager
            // after recreation.
            attachmentController.restore(getChildFragmentManager());
        }

        if (presenter != null) {
            presenter.bindView(this);
        }
        // Every change to the activity's back stack dismisses the input popup. The listener is
        // removed again in onDestroyView.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * While the input has focus the window resizes, so the input bar moves above the keyboard;
     * otherwise the window pans.
     */
    private void onInputFocusChanged(View view, boolean hasFocus) {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (hasFocus) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    private void onBackStackChanged() {
        Log.i("AbsFlowDetailsFragment", "onBackStackChanged");
        if (inputController != null) {
            inputController.dismissPopup();
        }
    }

    /**
     * A page with no object loaded yet is not read-only.
     */
    public boolean isReadOnly() {
        return baseObject != null && baseObject.isLocked();
    }

    /**
     * setupViews, refreshInputState and updateInputState read it to enable the input controller's
     * add button. Subclasses override it to show the button.
     */
    protected boolean hasFileButton() {
        return false;
    }

    protected boolean canShowAttachments() {
        // Through this delegation, canShowAttachments and canShowActions both default to true.
        return canShowActions();
    }

    /** The page's actions (the add-attachment action of the input bar) may be shown; pages name it canShowAttachments or canShowActions. */
    protected boolean canShowActions() {
        return true;
    }

    /**
     * On resume, after the presenter is active again; getSyncState tells how fresh the local data is.
     */
    protected void onResumeSync() {
    }

    /**
     * The client's sync state as a code: NONE 0, OFFLINE 10, ONLINE 20, WEAK_FROM_DISK 30 (shown from the
     * local copy, not yet synced), SYNC_WITH_SERVER 40.
     */
    protected int getSyncState() {
        // The code is the enum's ordinal times ten, so it depends on the declaration order of
        // SdkClient.SyncState. The constant at ordinal 3 yields 30, and a null state yields 0, the
        // same as the first constant.
        app.client.SdkClient.SyncState state = app.client.SdkClient.getInstance().getSyncState();
        return state == null ? 0 : state.ordinal() * 10;
    }

    /** Menu "Add step": opens the add-step screen of the open binder's flow, the new step after this step. */
    protected void addStep(int position, WorkflowStep step) {
        if (step == null) {
            return;
        }
        Bundle args = new Bundle();
        // the step the new one goes after (AddStepFragment; "new_step_position" left at its default, 100: after it)
        com.belrazo.binder.ui.vo.WorkflowStepVO current = new com.belrazo.binder.ui.vo.WorkflowStepVO();
        current.copyFrom(step);
        args.putParcelable(com.belrazo.binder.ui.vo.WorkflowStepVO.NAME, ParcelUtil.wrap(current));
        // The screen opens for the binder that AppContext holds as current, not for this page's
        // binder field.
        app.util2.WorkflowUtil.openAddStepScreen(requireContext(), AppContext.getInstance().getCurrentBinder(), args);
    }

    /**
     * Hook that setupViews runs after the content view and toolbar are set but before the list,
     * the adapter and the input views exist.
     */
    protected void initExtraViews() {
    }

    @Override
    public void dismissAlert() {
        // Only the progress dialog of showDeleteBaseDialog is dismissed here.
        if (alertDialog != null) {
            MXAlertDialog.dismiss(alertDialog);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the attachment helper, when one exists.
        if (attachmentController != null) {
            attachmentController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClose() {
        close();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Switches the window to pan once the activity exists, replacing the hidden state set in
        // onCreate.
        getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Back is always consumed. An open attachment panel is hidden first; only a press with no
     * panel open closes the page.
     */
    @Override
    public boolean onBackPressed() {
        if (attachmentController != null && attachmentController.isShowing()) {
            attachmentController.hide();
        } else {
            close();
        }
        return true;
    }

    @Override
    public void showErrorMessage(final int code, final String msg) {
        AndroidUtils.showErrorMessage(getContext(), code, msg);
    }

    /**
     * Nothing opens for a null, own or deleted user, when the open_profile toggle is off, or when
     * the fragment is detached.
     */
    public void onFeedOpenProfile(BoardUser who) {
        if (who == null || who.isMyself() || who.isDeleted()) {
            return;
        }

        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.open_profile)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = ProfileDetailsActivity.createChatMeetEditIntent(activity,
                who, true, true);
        startActivity(intent);
    }

    @Override
    public void openReactionUsers(Feed feed, String emojiName, List<String> userIds) {
        // binder must be set, because its board id goes into the intent.
        Intent intent = ReactionUserListActivity.createIntent(getActivity(),
                binder.getBoardId(), emojiName, userIds);
        startActivity(intent);
    }

    // BinderFeedViewHolder.OnReactionListener: the reaction row of a feed reaches the page's
    // reaction methods (the row's tag is the Feed it shows).
    @Override
    public void onReactionLongClick(FeedInfo binderFeed, String reaction, List<String> userIds) {
        openReactionUsers((Feed) binderFeed, reaction, userIds);
    }

    @Override
    public void onReactionClick(FeedInfo binderFeed, String reaction, boolean isAdded) {
        updateReaction((Feed) binderFeed, reaction, isAdded);
    }

    @Override
    public void onNewReaction(FeedInfo binderFeed) {
        openEmojiPicker((Feed) binderFeed);
    }

    /**
     * Send ignores whitespace-only text. When the text still equals the comment being edited, the
     * input is only cleared; for example, opening "hi" for edit and sending "hi" unchanged sends
     * nothing. Otherwise onSendClicked runs before clearInput, because sendTextMessage reads
     * selectedFeed and clearInput resets it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds2.btn_cancel_reply) {
            clearInput();
        } else if (id == ViewIds2.btn_send) {
            String msg = inputView != null ? inputView.getText().toString() : "";
            if (TextUtils.isEmpty(msg.trim())) {
                return;
            }
            String replyContent = CommentUtil.getText(editingComment);
            if (inputView != null && msg.equals(replyContent)) {
                clearInput();
            } else {
                onSendClicked();
                clearInput();
            }
        }
    }

    @Override
    public void onItemFinished(final FeedRecord feed) {
        // See updateFeedRecord, which decides between toggling playback and giving up audio focus.
        updateFeedRecord(feed);
    }

    /**
     * Rebuilds the whole list, so every earlier record is replaced; a null list keeps the current
     * one. Left out are unsupported types, a feed that targets the MediaItem this page shows, and,
     * outside workflow binders, the feeds picked below.
     */
    @Override
    public void setListData(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        List<FeedRecord> dataList = new ArrayList<>();
        // The scan stops at whichever of 1200 or 604 comes first, so at most one of the two is
        // set. For feeds of types [102, 604, 1200], only firstAssigneeFeed is set and no 1200 feed
        // is filtered out.
        Feed firstAssigneeFeed = null;
        Feed createSignatureFeed = null;
        // only the first feed of either kind counts
        for (Feed feed : feeds) {
            if (feed.getType() == 1200) {
                createSignatureFeed = feed;
                break;
            }
            if (feed.getType() == 604) {
                firstAssigneeFeed = feed;
                break;
            }
        }

        for (Feed feed : feeds) {
            // check if the feed type is supported or not.
            if (!TransactionMessages.isSupported(feed)) {
                Log.w("AbsFlowDetailsFragment", "setListData: not supported feed type: {}", feed.getType());
                continue;
            }
            // A feed that targets the MediaItem this page shows is skipped.
            if (baseObject instanceof MediaItem && baseObject.equals(feed.getTargetObject())) {
                Log.w("AbsFlowDetailsFragment", "setListData: binder comment create feed is not supported!");
                continue;
            }
            // Outside workflow binders, feeds related to the found 1200 feed, the found 604 feed
            // itself and every 1220 feed are left out. In workflow binders they all stay.
            if (!new Board(feed.getBinder()).isWorkflowBinder() && createSignatureFeed != null && TransactionMessages.isRelated(createSignatureFeed, feed)) {
                Log.w("AbsFlowDetailsFragment", "setListData: signature created feed is not supported!");
                continue;
            }
            if (!new Board(feed.getBinder()).isWorkflowBinder() && firstAssigneeFeed != null && firstAssigneeFeed.equals(feed)) {
                Log.w("AbsFlowDetailsFragment", "setListData: first todo assignee feed is not supported!");
                continue;
            }
            if (!new Board(feed.getBinder()).isWorkflowBinder() && feed.getType() == 1220) {
                Log.w("AbsFlowDetailsFragment", "setListData: In normal binder " + "FEED_TRANSACTION_CREATE feed is not supported!");
                continue;
            }
            dataList.add(FeedRecord.from(feed));
        }
        // notifyDataSetChanged redraws every row, including the header.
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateFeeds(List<Feed> feeds) {
        if (adapter == null) {
            return;
        }
        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        // Before a feed's row is updated, playback stops if that feed's file is playing, so a
        // changed voice feed does not keep playing.
        for (Feed feed : feeds) {
            if (voicePlayer != null) {
                if (voicePlayer.isPlayingFile(feed)) {
                    releaseAudio();
                }
            }
            adapter.updateFeed(feed);
        }
    }

    @Override
    public void removeFeeds(List<Feed> feeds) {
        if (adapter == null) {
            return;
        }
        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (Feed feed : feeds) {
            adapter.removeFeed(feed);
        }
    }

    /**
     * Appends without a full refresh. When onTextSubmitted or onRecordingSaved set pendingRefresh,
     * the list scrolls to its end 600 ms later. The flag is cleared even when feeds is empty, so
     * only the first append after a send scrolls.
     */
    @Override
    public void appendFeeds(List<Feed> feeds) {
        if (adapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            adapter.appendFeeds(feeds);
        }
        // automatically scroll to the bottom.
        if (pendingRefresh) {
            recyclerView.postDelayed(this::scrollToEnd, 600);
            pendingRefresh = false;
        }
    }

    /**
     * Updates a record's audio progress only when its row is on screen and the row's content view
     * still carries that same record as its tag. The tag is compared by identity, because recycled
     * rows may show other records. Rows off screen are skipped.
     */
    @Override
    public void onItemProgress(FeedRecord feed) {
        if (recyclerView == null || adapter == null) {
            return;
        }
        AudioItemViewHolder audioItemViewHolder = null;
        int position = adapter.indexOf(feed);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            int firstVisible = llm.findFirstVisibleItemPosition();
            int endVisible = llm.findLastVisibleItemPosition();
            RecyclerView.ViewHolder vh = null;
            if (position >= firstVisible && position <= endVisible) {
                vh = recyclerView.findViewHolderForAdapterPosition(position);
                if (vh != null && vh instanceof BinderFeedViewHolder) {
                    audioItemViewHolder = ((BinderFeedViewHolder) vh).statusHelper;
                }
            }
        }
        if (audioItemViewHolder != null && audioItemViewHolder.contentView != null) {
            Object data = audioItemViewHolder.contentView.getTag();
            if (data == feed) {
                audioItemViewHolder.updateProgress(feed);
            }
        }
    }

    @Override
    public void onEmptyAction() {

    }

    /**
     * The presenter finishes first, then FragmentNavigator finishes the activity.
     */
    @Override
    public void close() {
        if (presenter != null) {
            presenter.onClose();
        }
        FragmentNavigator.finish(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is marked active before onResumeSync runs.
        if (presenter != null) {
            presenter.setActive(true);
        }
        onResumeSync();
    }

    @Override
    public void onPause() {
        // Every pause stops playback and releases the player; playVoiceFeed creates a new one on
        // demand. The input popup is dismissed as well.
        super.onPause();
        if (presenter != null) {
            presenter.setActive(false);
        }
        if (voicePlayer != null) {
            releaseAudio();
            voicePlayer.release();
            voicePlayer = null;
        }

        if (inputController != null) {
            inputController.dismissPopup();
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (attachmentController != null) {
            attachmentController.onViewCreated();
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is unbound and the back-stack listener removed, using the same instance,
        // before super tears down the views.
        if (presenter != null) {
            presenter.unbindView();
        }
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs when the retained instance itself is destroyed. Each helper is released and set to
        // null, so later calls find nothing. The header holder's action listener is cleared so
        // that it no longer points at this fragment.
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }

        if (attachmentController != null) {
            attachmentController.release();
            attachmentController = null;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        if (detailView != null) {
            detailView.actionListener = null;
            detailView = null;
        }
        if (inputController != null) {
            inputController.release();
            inputController = null;
        }
        editingComment = null;
        selectedFeed = null;
    }

    @Override
    public void showNotSupported() {
        Log.w("AbsFlowDetailsFragment", "The operation not supported!");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 18 is the group that every row item on this page uses. super still runs, and its
        // result is returned.
        if (item.getGroupId() == 18) {
            onMenuItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stops voice playback.
     */
    public void releaseAudio() {
        // Stops the player, if one exists, and then gives up audio focus on every API level except
        // 26. onPause, updateFeeds and onRecordingStarted call it.
        if (voicePlayer != null) {
            voicePlayer.stopPlayback();
        }
        if (Build.VERSION.SDK_INT != 26) {
            AndroidUtils.setAudioFocus(false, getActivity());
        }
    }

    // provides context menu items for the header item to child implementation.
    // The pages name this hook buildContextMenu, onCreateContextMenu3, onCreateExtraContextMenu,
    // onCreateContextMenu2 or onCreateFeedContextMenu; each name reaches the next, so the one a page overrides is used.
    protected void addContextMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        buildContextMenu(menu, v, menuInfo);
    }

    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateContextMenu3(menu, v, menuInfo);
    }

    protected void onCreateContextMenu3(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateExtraContextMenu(menu, v, menuInfo);
    }

    protected void onCreateExtraContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateContextMenu2(menu, v, menuInfo);
    }

    protected void onCreateContextMenu2(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        onCreateFeedContextMenu(menu, v, menuInfo);
    }

    /** The last name of the hook above (ActionDetailsFragment). */
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    // processes the extra context menu item selection if necessary.
    protected void onExtraContextItem(MenuItem item, FeedRecord feed) {
        // Receives every group-18 item that onMenuItemSelected does not handle itself, which is
        // every id other than 1001, 1002, 1003 and 1039, including the 260 and 605 items. The
        // default passes it on to onOptionsItem, which ignores it.
        onOptionsItem(item, feed);
    }

    protected void onOptionsItem(MenuItem item, FeedRecord feed) {
        // do nothing.
    }

    // The header holder of the page; the pages name this hook createAdapter, createPresenterView,
    // createView or createViewHolder, each reaching the next.
    protected V createFlowViewHolder() {
        // The default chain ends in createViewHolder, which returns null; see setupViews for why a
        // subclass must override one of these hooks.
        return createAdapter();
    }

    protected V createAdapter() {
        return createPresenterView();
    }

    protected V createPresenterView() {
        return createView();
    }

    protected V createView() {
        return createViewHolder();
    }

    protected V createViewHolder() {
        return null;
    }

    /** The send button with text in the input. */
    protected void onSendClicked() {
        // onClick clears the input right after this returns.
        sendTextMessage();
    }

    /** A reply chosen for deletion (context menu or confirm dialog). */
    protected void onDeleteComment(Feed feed) {
        // The default path deletes through deleteReply, which acts only while editingComment is
        // set.
        deleteReply(feed);
    }

    /** Sets up the page's own toolbar, when the page shows one. */
    protected void initToolbar() {
    }

    protected View findViewById(int id) {
        return findView(id);
    }

    // Names the flow pages use for the page's own actions.

    /** The reminder (due date) picker of the flow's to-do. */
    protected void showDueDatePicker(long remindAt) {
        showDatePicker(remindAt);
    }

    /** The flow's object changed: the header shows it again. */
    public void notifyBaseObjectUpdate() {
        // The header is skipped while either value is missing, but the list is redrawn in every
        // case.
        if (detailView != null && baseObject != null) {
            detailView.setBaseObject(baseObject);
        }
        notifyAdapterChanged();
    }

    /** The user may act on the flow from this page (send, attach...). */
    protected boolean canInteract() {
        return canSendFeeds();
    }

    protected void closeFlow() {
        close();
    }

    protected void openProfile(BoardUser user) {
        onFeedOpenProfile(user);
    }

    protected boolean canPostComment() {
        return canCopyMessage();
    }

    /** The feed of the flow's object (the message, the file... the page is about). */
    protected Feed getBaseFeed() {
        return flow != null ? flow.getBaseObjectFeed() : null;
    }

    /** The input takes text (and shows the keyboard) or not. */
    protected void setInputActive(boolean active) {
        showInput(active);
    }

    /** Whether the page adds items to the options menu. */
    protected boolean hasMenu() {
        return false;
    }

    /**
     * No presenter means no send rights, so the edit, delete and voice controls that depend on
     * this method stay off.
     */
    protected boolean canSendFeeds() {
        if (presenter != null) {
            return presenter.canSend();
        }
        return false;
    }

    protected boolean canEditFeeds() {
        return canSendFeeds();
    }

    protected boolean canCopyMessage() {
        // Copy is allowed unless a chat listener exists and disables it.
        return chatSettings == null || chatSettings.isCopyEnabled();
    }

    protected boolean canForwardMessage() {
        // Uses FileActionRules for the binder and for whether the user is an assignee, so
        // presenter must exist whenever binder is set. Without a binder, the method logs and
        // allows forwarding.
        if (binder != null) {
            return new FileActionRules(binder, presenter.isAssignee()).canForward();
        }
        Log.w("AbsFlowDetailsFragment", "canForwardMessage: invalid binder object!");
        return true;
    }

    private void updateFeedRecord(FeedRecord record) {
        // If the adapter holds a record for the finished item and both feeds have the same
        // sequence, that record's playback is toggled. Otherwise audio focus is given up, unless a
        // recording is in progress (uploadStarted).
        FeedRecord oldRecord = adapter.findRecord(record);
        if (oldRecord != null && record != null) {
            Feed oldFeed = oldRecord.getFeed();
            Feed newFeed = record.getFeed();
            if (oldFeed.getFeedSequence() == newFeed.getFeedSequence()) {
                // Automatically start play the voice message feed
                playVoiceFeed(oldRecord);
                return;
            }
        }
        // Release audio focus state if necessary
        if (!uploadStarted) {
            AndroidUtils.setAudioFocus(false, getActivity());
        }
    }

    private void sendVoiceBroadcast(boolean record) {
        // Local broadcast that carries true when recording starts and false when recording stops
        // or the touch is released.
        Intent intent = new Intent(BinderEvents.ACTION_VOICE_RECORD);
        intent.putExtra("key_voice_message_record", record);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void openBinderFile(Document2 file) {
        // Only files whose first page has page type 0 are opened, and only while a flow exists.
        // The Board passed carries just the flow's binder id.
        if (flow != null && file != null && file.getFirstPage() != null && file.getFirstPage().getPageType() == 0) {
            Board binder = new Board();
            binder.setObjectId(flow.getBinderId());
            Navigator.openBinderFile(getActivity(), binder, file);
        }
    }

    public void onMentionsUpdated(List<BoardUser> mentions) {
        // Teams from the mentions are added to the mention adapter, then the mention list is
        // refreshed.
        MemberListUtils.addTeams(mentionAdapter, mentions);
        updateMentionList();
    }

    @Override
    public void onMembersAdded(List<BoardUser> users) {
        // Reloads the binder members into the mention adapter before the mention list is
        // refreshed.
        MemberListUtils.reloadBinderMembers(mentionAdapter, users);
        updateMentionList();
    }

    @Override
    public void onMembersChanged(List<BoardUser> users) {
        // Acts only while a picker exists: if the picker's selected user is among the changed
        // members, the picker is dismissed.
        if (userPicker != null) { // if the user picker is shown
            User user = userPicker.getSelectedUser();
            if (user != null && BinderUtil.containsUser(users, user)) {
                userPicker.dismiss();
            }
        }
    }

    public LayerHolder getMentionAdapter() {
        return mentionAdapter;
    }

    @Override
    public void showMentionPicker(List<String> newUsers, List<BoardUser> allUsers) {
        // The picker is created once, anchored at anchorView, and reused. Nothing is shown without
        // a binder. A picked user goes to onUserPicked.
        if (userPicker == null) {
            userPicker = new PingUserAlertsManager(getActivity(), anchorView);
        }
        if (binder != null) {
            userPicker.show(binder.getMembers(), newUsers, allUsers, (userObj) -> {
                onUserPicked(allUsers, userObj);
            }, false);
        }
    }

    private void onUserPicked(List allUsers, User user) {
        // The user is added through the presenter only when UserCapUtil reports that the cap is
        // not reached for the current count of allUsers.
        boolean capReached = UserCapUtil.isCapReached(getContext(), allUsers.size());
        if (!capReached) { //cap limit
            presenter.addMember(user.getUserId());
        }
    }

    /**
     * Replaces the presenter. The old one is cleaned up; the new one gets no flow, the loaded
     * object, and the object's id as binder id, and is then bound. The cast to K is unchecked, and
     * detailView must already exist.
     */
    @Override
    public void onItemLoaded(BaseObject result) {
        baseObject = (K) result;

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        presenter = createPresenter();
        presenter.setFlow(null);
        presenter.setBaseObject(baseObject);
        detailView.setBaseObject(baseObject);
        presenter.setBinderId(baseObject.getObjectId());
        presenter.setPreview(getArguments().containsKey("workflow_preview_type"));
        // register view
        presenter.bindView(this);
    }

    @Override
    public void setBinder(Board binder) {
        // onFlowDataReady replaces this value again with a Board built from the flow's binder id.
        this.binder = binder;
    }

    /**
     * The attachment callbacks from here down each log and hand their input to the presenter; with
     * no presenter, the input is dropped.
     */
    @Override
    public void createImageFiles(List<MediaFiles.ImageInfo> files) {
        Log.i("AbsFlowDetailsFragment", "createImageFiles");
        if (presenter != null) {
            presenter.createImageFiles(files);
        }
    }

    @Override
    public void createVideoFile(MediaFiles.VideoInfo file) {
        Log.i("AbsFlowDetailsFragment", "createVideoFile");
        if (presenter != null) {
            presenter.createVideoFile(file);
        }
    }

    @Override
    public void createGeoLocation(MediaFiles.ImageInfo info, String url) {
        Log.i("AbsFlowDetailsFragment", "createGeoLocation");
        if (presenter != null) {
            presenter.createGeoLocation(info, url);
        }
    }

    @Override
    public void createWebNote(String title, String url) {
        Log.i("AbsFlowDetailsFragment", "createWebNote");
        if (presenter != null) {
            presenter.createWebNote(title, url, 0, 0, null);
        }
    }

    @Override
    public void onFileSelectorShown() {
        Log.i("AbsFlowDetailsFragment", "onFileSelectorShown");
        if (inputController != null) {
            inputController.setFileSelectorShown(true);
        }
    }

    @Override
    public void onFileSelectorHidden() {
        Log.i("AbsFlowDetailsFragment", "onFileSelectorHidden");
        if (inputController != null) {
            inputController.setFileSelectorShown(false);
        }
    }

    @Override
    public void createUrlFile(String url, String webUrl) {
        Log.i("AbsFlowDetailsFragment", "createUrlFile");
        if (presenter != null) {
            presenter.createUrlFile(url, webUrl);
        }
    }

    @Override
    public void createRemoteDesktopFile(RemoteDesktop desktop, RemoteSession session) {
        Log.i("AbsFlowDetailsFragment", "createRemoteDesktopFile");
        if (presenter != null) {
            presenter.createRemoteDesktopFile(desktop, session);
        }
    }

    @Override
    public void createWhiteboardFile() {
        Log.i("AbsFlowDetailsFragment", "createWhiteboardFile");
        if (presenter != null) {
            // The name is the localized whiteboard label, an underscore and the current time from
            // DateFormatter. The whiteboard is sized to the screen, width first and height second.
            String filename = AppContext.getString(StringRes.whiteboard)
                    + "_" + DateFormatter.formatNow(getActivity());
            int[] size = AndroidUtils.getScreenSize(getActivity().getApplication());
            presenter.createWhiteboard(size[0], size[1], filename);
        }
    }

    @Override
    public void onCopyFiles(String did, List<Document2> files) {
        Log.i("AbsFlowDetailsFragment", "onCopyBinderFiles");
        if (presenter != null) {
            presenter.copyFiles(did, files);
        }
    }

    @Override
    public void uploadFiles(Folder folder, List<String> files) {
        // Always uploads without asking about downsizing.
        uploadFile(folder, files, false);
    }

    @Override
    public void uploadUris(Folder folder, List<Uri> uris, boolean append) {
        if (presenter != null) {
            presenter.uploadUris(folder, uris, append);
        }
    }

    @Override
    public void onSttResult(SttState status) {
        // Pages without a binder ignore every STT state. IDLE, LISTENING and RECOGNIZING have
        // handlers; any other state is logged and ignored.
        if (binder == null) {
            Log.d("AbsFlowDetailsFragment", "onSttStatusChanged: STT not available on this page!");
            return;
        }
        Log.d("AbsFlowDetailsFragment", "onSttStatusChanged: status={}", status);
        switch (status) {
            case STT_IDLE:
                handleSttIdle();
                break;

            case STT_LISTENING:
                handleSttListening();
                break;

            case STT_RECOGNIZING:
                handleSttRecognizing();
                break;

            default:
                Log.d("AbsFlowDetailsFragment", "onSttStatusChanged: {} ignored!", status);
                break;
        }
    }

    /**
     * Handler for STT IDLE status.
     */
    private void handleSttIdle() {
        Log.d("AbsFlowDetailsFragment", "handleSttIdle: ");
        // If the rules allow, updateInputState brings back the voice controls that
        // handleSttListening hid, before the controller leaves listening mode.
        updateInputState();
        if (inputController != null) {
            inputController.onSttIdle();
        }
    }

    /**
     * Handler for STT_LISTENING status.
     */
    private void handleSttListening() {
        Log.d("AbsFlowDetailsFragment", "handleSttListening: ");
        if (voiceLayout != null) {
            voiceLayout.setVisibility(View.GONE);
        }
        if (inputController != null) {
            inputController.onSttListening();
        }
    }

    /**
     * Handler for STT_RECOGNIZING status.
     */
    private void handleSttRecognizing() {
        Log.d("AbsFlowDetailsFragment", "handleSttRecognizing: ");
    }

    @Override
    public void onInputActive() {
        // Typing hides the attachment panel.
        if (attachmentController != null) {
            attachmentController.hide();
        }
    }

    @Override
    public void onTouchReleased() {
        // Broadcasts false, the same as when a recording stops.
        sendVoiceBroadcast(false);
    }

    @Override
    public boolean tryStartRecording(Runnable runnable) {
        // Returns true only when RECORD_AUDIO is already granted. Otherwise it asks for the
        // permission with request code 20190 and returns false, and runnable runs when the
        // permission helper calls back.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (PermissionHelper.hasPermission(activity, "android.permission.RECORD_AUDIO")) {
            return true;
        } else {
            PermissionHelper.Callback c = requestCode -> {
                runPermissionCallback(runnable, requestCode);
            };
            permissionHelper.request(activity, 20190, c);
            return false;
        }
    }

    @Override
    public void onRecordingStarted() {
        // Marks a recording as in progress, broadcasts it, and stops any playback through
        // releaseAudio.
        uploadStarted = true;
        sendVoiceBroadcast(true);
        releaseAudio();
    }

    /**
     * Runs the pending action once the permission request returns.
     */
    private static void runPermissionCallback(Runnable runnable, int requestCode) {
        // The request code is not inspected, and a null runnable is skipped.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onRecordingSaved(String recordPath, long duration) {
        // pendingRefresh makes the next appendFeeds scroll to the new voice feed. The localized
        // voice message label is passed as the default name.
        pendingRefresh = true;
        if (presenter != null) {
            String defaultName = getActivity().getString(StringRes.voice_message);
            presenter.saveVoiceRecord(recordPath, duration, defaultName);
        }
    }

    @Override
    public void onRecordingStopped() {
        // Clears the recording flag, so updateFeedRecord may give up audio focus again.
        uploadStarted = false;
        sendVoiceBroadcast(false);
    }

    @Override
    public void onRecordingCancelled() {
    }

    @Override
    public void onRecordPathReady(String path) {
        Log.i("AbsFlowDetailsFragment", "onCreateAudioFeed: path={}", path);
        if (presenter != null) {
            presenter.createAudioFeed(path);
        }
    }

    @Override
    public void onButtonClicked(View view) {
        // Ignored while the presenter is busy; otherwise checkTwoFactor decides whether the
        // attachment panel opens. presenter must exist here.
        if (!presenter.isBusy()) {
            checkTwoFactor(view);
        }
    }

    @Override
    public void updateReaction(Feed feed, String reaction, boolean isAdded) {
        // The notify flag is the opposite of isAdded.
        if (presenter != null) {
            presenter.updateReactions(feed, TransactionMessages.buildReactions(feed, reaction, isAdded), !isAdded);
        }
    }

    @Override
    public void onTextSubmitted(String text) {
        // Text made only of spaces and line breaks is ignored; for example, " \n " is empty after
        // both replacements. pendingRefresh is set so the new feed scrolls into view. Mentions are
        // parsed against the mention adapter and the binder's members, so binder must be set.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.replace(" ", "").replace("\n", ""))) {
            return;
        }
        pendingRefresh = true;
        if (presenter != null) {
            presenter.sendText(text, MemberListUtils.parseMentions(text, this.mentionAdapter.getItems(), this.binder.getMembers()));
        }
    }

    @Override
    public void onObjectSelected(BaseObject selector, boolean byCard) {

    }

    @Override
    public void onEntryUpdated(Entry entry) {
    }

    @Override
    public void setAddButtonVisible(String binderId, boolean visible) {
        // Stores the flag that hasAddFileControl reads. Showing the button re-runs
        // updateInputState; hiding it disables the add button at once.
        showAddButton = visible;
        if (visible) {
            updateInputState();
        } else {
            if (inputController != null) {
                inputController.setAddButtonEnabled(false);
            }
        }
    }

    @Override
    public void onRemindDateAction(final String tag, final View view) {
        // Only the picker tagged REMIND_DATE_PICKER reaches the presenter, which receives 0 as the
        // reminder.
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.updateReminder(0L);
            }
        }
    }

    @Override
    public void onFlowDataReady(FlowItem item) {
        // A null item leaves flow, baseObject and binder as they were, but the header, the list
        // and the input are still refreshed. Otherwise baseObject is filled only if it is still
        // null, and binder becomes a new Board holding just the flow's binder id, replacing one
        // passed through setBinder.
        if (item != null) {
            this.flow = item;

            if (this.baseObject == null) {
                this.baseObject = (K) item.getBaseObject();
            }
            Log.i("ActionDetail", "onFlowDataReady------" + this.baseObject);
            this.binder = new Board();
            this.binder.setObjectId(item.getBinderId());
        }
        if (this.detailView != null) {
            this.detailView.setFlow(item);
            this.detailView.setBaseObject(baseObject);
            this.detailView.setEditable(canSendFeeds());
            this.detailView.setActivity(getActivity());
        }
        notifyAdapterChanged();

        onRefreshState();

        // The binder's chat ability is passed as the loading flag. A binder that can chat leads to
        // onLoadState(true) and, when the show-keyboard argument is set, opens the input one
        // second later. A binder that cannot chat clears the input.
        boolean isLoading = BinderUtil.canChat(binder);
        onLoadState(isLoading);
        if (isLoading && shouldShowKeyboard()) {
            handler.postDelayed(() -> showInput(true), 1000);
        }
    }

    @Override
    public void onLoadState(final boolean loading) {
        // Refreshes the state and the input controls; a false flag also clears the input and
        // closes the keyboard.
        onRefreshState();
        updateInputState();
        if (this.detailView != null) {
            this.detailView.setLoading(loading);
        }
        if (!loading) {
            clearInput();
        }
    }

    @Override
    public void onDataRefreshed() {
        // Rebuilds the options menu and redraws the list; an attached activity is required.
        getActivity().invalidateOptionsMenu();
        notifyAdapterChanged();
    }

    @Override
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void onBaseObjectDeleted() {
        // do nothing.
    }

    @Override
    public void showDeleteBaseDialog() {
        // The listener is created once and kept until the dialog reports dismissal through
        // onProgressDismissed.
        if (alertDialog == null) {
            alertDialog = () -> onProgressDismissed();
        }
        MXAlertDialog.showProgress(
                getActivity(),
                getString(StringRes.processing),
                alertDialog);
    }

    @Override
    public void showPinMessage(boolean pinned) {
        // The toast needs rootView; the options menu is rebuilt in either case when an activity is
        // attached.
        if (this.rootView != null) {
            ToastUtil.show(this.rootView, pinned ? StringRes.message_pinned : StringRes.message_unpinned, 0);
        } else {
            Log.w("AbsFlowDetailsFragment", "showPinMessage: root view is invalid!");
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBinderUnavailable() {
        AndroidUtils.showBinderUnavailableAlert(getActivity(), null);
    }

    private void updateMentionList() {
        // The mention scope comes from the presenter. When the presenter disables mentions,
        // nothing is attached. Otherwise the adapter goes to both the input controller and the
        // input view, and each call sets a new listener. That listener filters the adapter as the
        // mention text changes and refreshes member status when the list is dismissed.
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setScope(presenter.getMentionScope());
        }
        if (presenter == null || !presenter.isMentionDisabled()) {
            if (inputController != null) {
                inputController.setMentionAdapter(mentionAdapter);
            }
            if (inputView != null) {
                inputView.setAdapter(mentionAdapter);
                inputView.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.MentionListener() {
                    @Override
                    public void onMentionChanged(CharSequence text) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(text.toString());
                        }
                    }

                    @Override
                    public void onMentionDismissed() {
                        if (mentionAdapter != null) {
                            MemberListUtils.refreshMemberStatus(mentionAdapter);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void refreshInputState() {
        // Only re-applies hasFileButton to the add button, unlike updateInputState, which also
        // updates the voice controls.
        if (inputController != null) {
            inputController.setAddButtonEnabled(hasFileButton());
        }
    }

    @Override
    public void onRefreshState() {

    }

    @Override
    public void onCompleteTodo(boolean completed) {
        Log.i("AbsFlowDetailsFragment", "onCompleteTodo");
        // Forwards the new completion state to the presenter.
        if (presenter != null) {
            presenter.completeTodo(completed);
        }
    }

    @Override
    public void openEmojiPicker(Feed feed) {
        // The feed is remembered in selectedFeed for onEmojiPicked; the launcher takes no input.
        Log.d("AbsFlowDetailsFragment", "openEmojiPicker: ");
        selectedFeed = feed;
        activityLauncher.launch(null);
    }

    private void onEmojiPicked(String emoji) {
        // A null result sends nothing. A picked emoji is added to selectedFeed's reactions with
        // the notify flag false, and selectedFeed is cleared in either case.
        if (emoji != null && presenter != null) {
            presenter.updateReactions(selectedFeed,
                    TransactionMessages.buildReactions(selectedFeed, emoji, true), false);
        }
        selectedFeed = null;
    }

    protected void playVoiceFeed(FeedRecord feed) {
        // The player is created on first use and again after each onPause release; togglePlay
        // starts or stops the record.
        if (voicePlayer == null) {
            ensureAudioPlayer();
        }
        if (voicePlayer != null) {
            voicePlayer.togglePlay(feed);
        }
    }

    protected Feed getFlowFeed() {
        if (flow != null) {
            return flow.getFeed();
        }
        return null;
    }

    protected void deleteReply(Feed feed) {
        // Deletes only while editingComment is set, which onMenuItemSelected does before the
        // delete item runs. The comment is cleared after the call.
        if (editingComment != null && presenter != null) {
            presenter.deleteFeed(feed);
            editingComment = null;
        }
    }

    protected void showEditReply() {
        // Does nothing without a comment. It shows the reply bar, hides the voice controls, puts
        // the controller in edit mode, fills the input with the comment's text and places the
        // caret at the end. Focus and keyboard follow 200 ms later through focusInput.
        if (editingComment == null) {
            return;
        }
        String reply = CommentUtil.getText(editingComment);
        if (replyLayout != null) {
            replyLayout.setVisibility(View.VISIBLE);
        }
        if (voiceLayout != null) {
            voiceLayout.setVisibility(View.GONE);
        }
        if (inputController != null) {
            inputController.enterEditMode();
        }
        if (inputView != null) {
            inputView.setText(reply);
            inputView.setSelection(reply.length());
            getActivity().getWindow().getDecorView().postDelayed(this::focusInput, 200);
        }
    }

    private void focusInput() {
        // Focus is requested first, then the soft keyboard is shown for the input.
        if (inputView != null) {
            inputView.requestFocus();
            FragmentNavigator.showSoftKeyboard(inputView.getContext(), inputView);
        }
    }

    private void onAttachmentClick(FeedRecord feed) {
        Log.i("AbsFlowDetailsFragment", "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }
        Feed tf = feed.getFeed();
        Log.i("AbsFlowDetailsFragment", "onAttachmentClick: feed={}", tf);
        if (tf == null) {
            return;
        }
        if (tf.getType() == 606) {
            if (!tf.getTodo().isDeleted()) {
                List<BaseObject> attachments = tf.getAttachments();
                if (attachments != null && !attachments.isEmpty()) {
                    // only the first attachment is handled
                    BaseObject attachment = attachments.get(0);
                    if (attachment != null) {
                        Navigator.openTodoAttachment(getContext(), binder,
                            (TodoItem) baseObject, attachment);
                    }
                }
            }
        } else if (tf.getType() == 1206) {
            if (!tf.getBinder2().isDeleted()) {
                List<BaseObject> attachments = tf.getAttachments();
                if (attachments != null && !attachments.isEmpty()) {
                    // only the first attachment is handled
                    BaseObject attachment = attachments.get(0);
                    if (attachment != null) {
                        Navigator.openBinder2Attachment(getContext(), binder,
                            (Binder2) baseObject, attachment);
                    }
                }
            }
        } else if (tf.getType() == 1231) {
            if (!tf.getTransaction().isDeleted()) {
                List<BaseObject> attachments = tf.getAttachments();
                if (attachments != null && !attachments.isEmpty()) {
                    // only the first attachment is handled
                    BaseObject attachment = attachments.get(0);
                    if (attachment != null) {
                        Navigator.openTransactionAttachment(getContext(), binder,
                            (Transaction) baseObject, attachment);
                    }
                }
            }
        }
    }

    @Override
    public void openUrl(String url) {
        // An empty url opens nothing.
        if (!TextUtils.isEmpty(url)) {
            URL parsed = null;
            try {
                parsed = new URL(url);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            FragmentNavigator.openUrl(getActivity(), parsed);
        }
    }

    private void ensureAudioPlayer() {
        // Called lazily, so a released player is only rebuilt when a voice feed is played.
        if (voicePlayer == null) {
            voicePlayer = new AudioPlaybackManager(this);
        }
    }

    protected boolean shouldShowKeyboard() {
        // Returns false when the argument is absent.
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    protected void showInput(final boolean show) {
        if (inputController != null) {
            inputController.showInput(show);
        }
    }

    public void showDatePicker(long remindAt) {
        // The picker opens on remindAt when it lies in the future and on today otherwise; a
        // reminder set for yesterday, for example, opens on today. The minimum date is today, and
        // the Remove button appears only when remindAt is non-zero. OK and Cancel have no
        // listeners of their own; a chosen date goes to onRemindDateSet.
        Calendar maxDate = Calendar.getInstance();
        Calendar curDate = Calendar.getInstance();
        if (remindAt > maxDate.getTimeInMillis()) {
            curDate.setTimeInMillis(remindAt);
        }
        new DatePickerSheet.Builder(getActivity()).setStyle(1)
            .setAccentColor(ThemeColors.getColor(getContext(), ColorRes.accent_color, 0))
            .setPositiveButton(getString(
                StringRes.ok), null)
            .setNegativeButton(
                getString(StringRes.cancel), null)
            .setNeutralButton(remindAt != 0 ? getString(
                StringRes.remove)
                .toUpperCase(Locale.getDefault()) : null, null)
            .setTitle(getString(
                StringRes.reminder_title)).setMinDate(Calendar.getInstance())
            .setDate(curDate)
            .setOnDateSetListener((year, month, day, modifyTime) -> onRemindDateSet(year, month, day, modifyTime)).show();
    }

    private void onProgressDismissed() {
        alertDialog = null;
    }

    private void onListLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only an upward move of the bottom edge, such as the keyboard opening while the window
        // resizes, triggers the scroll, 100 ms later.
        if (bottom < oldBottom) {
            recyclerView.postDelayed(this::scrollToLastItem,
                100);
        }
    }

    private void scrollToLastItem() {
        // Position 0 is the header, so with only the header (lastItem 0) nothing scrolls; with 5
        // items, the list scrolls to position 4.
        final int lastItem = recyclerView.getAdapter().getItemCount() - 1;
        if (lastItem > 0) {
            recyclerView.smoothScrollToPosition(lastItem);
        }
    }

    private void onRemindDateSet(int year, int month, int day, boolean modifyTime) {
        // When modifyTime is false, 0 is sent. Otherwise the picked year, month and day are set on
        // the current calendar and passed through DateTimeUtils.toStartOfDay before they reach the
        // presenter.
        long time = 0;
        if (modifyTime) {
            Calendar remindAt = Calendar.getInstance();
            remindAt.set(year, month, day);
            time = DateTimeUtils.toStartOfDay(remindAt.getTimeInMillis());
        }
        presenter.setReminder(time);
    }

    protected void showConfirmDialog(int type, WorkflowStep step) {
        // Removal goes through WorkflowContract.removeStep with the page's workflow, which may be
        // null, and retryAction runs as the callback.
        WorkflowContract.removeStep(
                requireContext(),
                getWorkflowOrNull(),
                step,
                () -> retryAction(step)
        );
    }

    private Unit retryAction(WorkflowStep step) {
        // When the object is a Transaction, its envelope is cancelled before the step is removed.
        // null is returned as the Unit value that the Kotlin callback expects.
        if (this.baseObject instanceof Transaction) {
            EnvelopeManager.cancel(null, (Transaction) this.baseObject);
        }
        presenter.removeFlowStep(step);
        return null;
    }

    protected void sendTextMessage() {
        // Reads the input and skips text made only of spaces and line breaks. Text reaches the
        // presenter only as an update of selectedFeed when that feed is of type 102, with mentions
        // parsed from the new text. In every case the keyboard is hidden.
        if (inputView == null) {
            return;
        }
        String message = inputView.getText().toString();
        if (TextUtils.isEmpty(message) ||
                TextUtils.isEmpty(message.replace(" ", "").replace("\n", ""))) {
            return;
        }
        if (selectedFeed != null && selectedFeed.getType() == 102) {
            if (presenter != null) {
                presenter.updateMessage(selectedFeed, message, null, parseMentions(message));
            }
        }

        FragmentNavigator.hideSoftKeyboard(inputView.getContext(), inputView);
    }

    public List<String> parseMentions(String msg) {
        // binder must be set, because its members are matched along with the mention adapter's
        // items.
        return MemberListUtils.parseMentions(msg, mentionAdapter.getItems(), binder.getMembers());
    }

    private void scrollToEnd() {
        // Runs 600 ms after the first append that follows a send.
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
    }

    private void clearInput() {
        // Resets the edit state so that updateInputState can show the voice controls again, then
        // closes the keyboard from the content view's window. An attached activity is required.
        if (inputView != null) {
            inputView.setText("");
        }
        if (replyLayout != null) {
            replyLayout.setVisibility(View.GONE);
        }
        editingComment = null;
        selectedFeed = null;
        updateInputState();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void checkTwoFactor(View share) {
        // A cached chat controller with a check (getEnabled non-null) must report true before the
        // attachment panel opens, and errors are only logged. Without such a controller, the panel
        // opens at once. binder must be set.
        ChatController chatController = (ChatController) ObjectCache.getInstance().get(binder.getObjectId(), "ChatController");
        if (chatController == null || chatController.getEnabled() == null) {
            Log.i("AbsFlowDetailsFragment", "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (attachmentController != null) {
                attachmentController.show(getChildFragmentManager());
            }
        } else {
            chatController.getEnabled().onCallback(share, new Callback2<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i("AbsFlowDetailsFragment", "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        if (attachmentController != null) {
                            attachmentController.show(getChildFragmentManager());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("AbsFlowDetailsFragment", "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Updates the input state.
     */
    protected void updateInputState() {
        if (voiceLayout != null) {
            // The voice controls are hidden when the office is closed, the user cannot send, the
            // object is locked or a comment is being edited. For example, with an open office,
            // send rights, an unlocked object and no edit, they are shown.
            voiceLayout.setVisibility(isOfficeClosed(binder)
                    || !canSendFeeds() || isReadOnly()
                    || editingComment != null ? View.GONE : View.VISIBLE);
        }
        if (inputController != null) {
            inputController.setAddButtonEnabled(hasFileButton());
        }
    }

    protected boolean hasAddFileControl() {
        // Every condition must hold: a presenter exists and allows files, the cached chat listener
        // allows files (or there is no listener), and showAddButton is true.
        ChatController controller = (ChatController) ObjectCache.getInstance().get(getBinderId(), "ChatController");
        boolean hasAddFile;
        if (controller != null && controller.getChatListener() != null) {
            hasAddFile = controller.getChatListener().isAddFileEnabled();
        } else {
            hasAddFile = true;
        }
        Log.d("AbsFlowDetailsFragment", "hasAddFileControl: hasAddFile={}, mShowAddButton={}", hasAddFile, showAddButton);
        return presenter != null && presenter.canAddFile() && hasAddFile && showAddButton;
    }

    protected boolean isFlowEditable() {
        // Uses binder when it is set and otherwise a Board built from baseObject's id, so one of
        // the two must exist.
        if (binder != null) {
            return binder.getMyself().isMember();
        }
        return new Board(baseObject.getObjectId()).getMyself().isMember();
    }

    protected boolean isOwnerOrAdmin() {
        // Requires both membership and an admin role; as with isFlowEditable, binder or baseObject
        // must be set.
        BoardUser boardUser = null;
        if (binder != null) {
            boardUser = binder.getMyself();
        } else {
            boardUser = new Board(baseObject.getObjectId()).getMyself();
        }
        return boardUser.isMember() && boardUser.hasAdminRole();
    }

    protected boolean isOfficeClosed(Board binder) {
        // Binders without office hours and binders of an exempt channel type are never closed;
        // otherwise the app-wide office status decides. That status must already hold a value,
        // because it is unboxed directly.
        if (binder == null || !binder.hasOfficeHours()) {
            return false;
        }
        if (MepClientInternal.isExemptType((int) binder.getChannelType())) {
            return false;
        }
        Integer officeStatus = AppContext.getInstance().getOfficeStatus().getValue();
        int status = officeStatus;
        Log.d("AbsFlowDetailsFragment", "isOfficeClosed: office status={}", officeStatus);
        // 60 is the closed office status
        return status == 60;
    }

    protected int getWorkflowStatus() {
        // Returns 0 when there is no baseObject or no workflow. The Board is built from
        // baseObject's id, not taken from binder.
        if (baseObject != null) {
            Board board = new Board();
            board.setObjectId(baseObject.getObjectId());
            Workflow workflow = board.getWorkflow();
            if (workflow != null) {
                return workflow.getStatus();
            }
        }
        return 0;
    }

    protected Workflow getWorkflowOrNull() {
        // Prefers binder, falls back to a Board built from baseObject's id, and returns null when
        // neither is set.
        if (binder != null) {
            return binder.getWorkflow();
        }
        if (baseObject != null) {
            return new Board(baseObject.getObjectId()).getWorkflow();
        }
        return null;
    }

    protected void showDeleteReplyDialog(final Feed feed) {
        // Puts the feed's object id and id into the dialog's arguments. onDialogButtonClick
        // rebuilds a Feed from just those two values, so deletion needs nothing else from the
        // feed. This fragment is the listener for both buttons.
        if (feed == null) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        String title = AppContext.getString(
                StringRes.delete_reply_title);
        String promote = AppContext.getString(
                StringRes.delete_reply_message);
        builder.setTitle(title);
        builder.setMessage(promote);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(
                StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "delete_chat_reply_dlg");
    }

    protected String getBinderId() {
        // Returns an empty string without a binder; hasAddFileControl uses the result as its cache
        // key.
        return binder != null ? binder.getObjectId() : "";
    }

    @Override
    public void confirmDelete() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The page closes only after OK is pressed.
        MXAlertDialog.showAlert(getContext(),
                getString(
                        StringRes.close_prompt),
                StringRes.ok,
                () -> close());
    }

    @Override
    public void onDialogButtonClick(LoadingDialog dialog) {
        super.onDialogButtonClick(dialog);
        // The tag picks the action. delete_chat_reply_dlg rebuilds the feed from the dialog's
        // arguments and deletes it through onDeleteComment. delete_base_obj_dlg calls
        // onBaseObjectDeleted, which is empty here.
        String tag = dialog.getTag();
        if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                onDeleteComment(feed);
            }
        } else if ("delete_base_obj_dlg".equals(tag)) {
            onBaseObjectDeleted();
        }
    }

    @Override
    public void uploadFile(Folder folder, List<String> urlPath, boolean askForDownsize) {
        Log.i("AbsFlowDetailsFragment", "uploadFile");
        // Forwards the folder, the paths and the downsize flag unchanged.
        if (presenter != null) {
            presenter.uploadFiles(folder, urlPath, askForDownsize);
        }
    }

    @Override
    public void onItemAction(FlowFeedAdapter.ActionType type, FeedRecord record, View v, Object extra) {
        // Audio rows toggle playback and attachment rows open their first attachment; other
        // actions are ignored.
        switch (type) {
            case AUDIO:
                //start play voice message feed
                playVoiceFeed(record);
                break;

            case ATTACHMENT:
                onAttachmentClick(record);
                break;

            default:
                break;
        }
    }

    private void onMenuItemSelected(MenuItem item) {
        // editingComment is set from the record's comment before dispatch. Edit (1001) and delete
        // (1002) keep it, because showEditReply and deleteReply need it. Copy clears it after
        // copying, and reaction and all other ids clear it at once.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FeedRecord record = adapter != null ? adapter.getItem(info.position) : null;
        if (record == null) {
            return;
        }
        editingComment = TransactionMessages.getComment(record.getFeed());
        int itemId = item.getItemId();
        if (itemId != 1039) {
            switch (itemId) {
                case 1001:
                    if (editingComment != null) {
                        selectedFeed = record.getFeed();
                        replyMode = 1;
                        showEditReply();
                    }
                    break;
                case 1002:
                    // With confirm_delete_reply on, a dialog asks first; otherwise the reply is
                    // deleted at once.
                    if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirm_delete_reply)) {
                        showDeleteReplyDialog(record.getFeed());
                    } else {
                        onDeleteComment(record.getFeed());
                    }
                    break;
                case 1003:
                    if (editingComment != null) {
                        // The clipboard gets CommentUtil's copy text for the comment, which is
                        // read separately from the display text used for editing.
                        String reply = CommentUtil.getCopyText(editingComment);
                        ClipboardUtil.copyText(getActivity(), reply);
                        editingComment = null;
                    }
                    break;

                default:
                    editingComment = null;
                    onExtraContextItem(item, record);
                    break;
            }
        } else {
            editingComment = null;
            openEmojiPicker(record.getFeed());
        }
    }

    protected boolean shouldShowBaseInfo() {
        // Returns true when the argument is absent.
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    protected boolean shouldShowToolbar() {
        // The toolbar is shown when there are no arguments, or when show_toolbar is absent or
        // true.
        return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }
}
