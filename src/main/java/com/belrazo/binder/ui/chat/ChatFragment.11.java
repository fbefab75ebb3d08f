package com.belrazo.binder.ui.chat;



import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.Subscribe;
import theme.ChatListener;

import ui.callback.DialogListenerHost;

import core.AppContext;
import core.BinderEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ColorRes;
import app.res.ColorRes2;

import app.color.ThemeColors;

import app.workspace.MepCoreManager;

import app.chat.ChatController;

import app.event.ActionItem;

import app.members.SingleChoiceAdapter;

import app.actionobject.AudioPlaybackManager;

import app.binder.presenter.ConversationView;

import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.UserBinder;

import app.util2.ArchiveUtils;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.TimeFormatter;

import contact.FeedRecord;

import feature.FeatureToggles;

import insets.WindowInsetsHelper;

import settings.FeatureConfig;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.AudioRecordingPopup;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A page in the chatter screen shows messages of a user to user or group chat.
 *
 */
public class ChatFragment extends mvp.MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ActionListener, View.OnTouchListener,
        AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener, ComposerView.ComposerListener {

    private static final String TAG = "ChatFragment";

    private static final int MSG_SHOW_TYPING_HINTS      = 1;
    private static final int MSG_REMOVE_TYPING_HINTS    = 2;

    /**
     * In milliseconds. A typing user with no newer event is dropped after this long.
     */
    private static final int TYPING_EXPIRE_TIME = 7 * 1000;

    private MXActionBanner actionBanner;
    private ProgressBar progressBar;
    private MXBinderArchiveBanner archiveBanner;
    private SwipeRefreshLayout swipeRefresh;
    private MXCommonBanner commonBanner;
    private TextView headerText;
    private ConversationView delegate;
    private Button actionButton;
    private Button audioButton;
    private ChatController chatController;
    private View emptyView;
    private ChatListener bannerStyle;
    private AudioRecordingPopup recordingPopup;
    private SingleChoiceAdapter actionSheetAdapter;
    private ViewGroup backgroundContainer;
    private TextView titleText;
    private TextView hintText;
    private Button inviteButton;
    private ImageView avatarView;
    private Button actionButton2;
    private RelativeLayout inputContainer;
    private View bannerContainer;
    private Button sendButton;
    private View footerBar;
    private View footerView;
    private ImageView attachButton;
    private View emptyStateView;
    private ChatStatusPanel connectPanel;
    private ChatStatusModel chatViewModel;
    private ChatViewModel draftHandler;
    private View headerView;
    // Speech-to-text helper.
    private STTViewHelper sttHelper;
    private Button toggleButton;
    private MaterialButton inputModeButton;
    private LinearLayout actionBar;
    private ComposerView acdBannerHelper;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private DialogListenerHost chatSession;
    private ListView messageList;
    private LinearLayout bottomBar;
    private LinearLayout actionLayout;
    private TextView typingText;
    private TextView hintView;
    private TextView actionText;
    private Handler handler2;
    private View emptyView2;
    private ContextThemeWrapper themedContext;
    private MaterialButton expandButton;
    private ChatBroadcastReceiver broadcastReceiver;
    private View emptyView3;
    private View emptyView4;
    private FeedRecord selectedItem;
    private FlexibleRichTextView richTextView;
    private boolean recording;
    private TextView countView;
    private float density;
    private LinearLayout footerLayout;
    private boolean dragging;
    private TextView statusText;
    private LinearLayout countBar;
    private LinearLayout actionContainer;
    private RelativeLayout actionLayout2;
    private FeedAdapter messageAdapter;
    private View inactiveView;
    private TextView floatingDateText;
    private int displayMode = 2;
    private boolean listReady = false;
    /**
     * Maps each user currently shown as typing to the time of their last typing event, in ms.
     */
    private Map<BoardUser, Long> pendingTimes = new HashMap<>();
    private long lastRefreshTime = 0;
    private boolean footerHidden = false;
    private boolean canSendMessages;
    private Feed lastFeed;
    private long lastSeenTimestamp;
    private boolean pendingInitialScroll;
    private int newMessageCount;
    private int accentColor;

    /**
     * BroadcastReceiver that refreshes the speech-to-text helper.
     */
    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            // Only ACTION_STT_REFRESH is acted on, and only once the speech-to-text helper exists.
            if (sttHelper != null && BinderEvents.ACTION_STT_REFRESH.equals(action)) {
                sttHelper.refresh();
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered before sttHelper is created further down, so onReceive has to tolerate a null
        // sttHelper.
        broadcastReceiver = new ChatBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BinderEvents.ACTION_STT_REFRESH);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, filter);

        emptyView2 = view.findViewById(ViewIds2.chat_mask_view);

        // Initialize ViewModel
        ViewModelProvider factory = new ViewModelProvider(requireActivity());
        draftHandler = factory.get(ChatViewModel.class);

        // Observe ViewModel LiveData
        draftHandler.getTextResult().observe(getViewLifecycleOwner(), this::onComposeStateChanged);
        draftHandler.getSttState().observe(getViewLifecycleOwner(), this::onSttStateChanged);

        accentColor = ThemeColors.getColor(getContext(), ColorRes.color_primary, 0);

        backgroundContainer = (ViewGroup) view.findViewById(ViewIds2.chat_background);

        if (bannerStyle != null) {
            // A colour value of 0 means no override, and the layout's own background is kept.
            if (bannerStyle.getBackgroundColor() != 0) {
                backgroundContainer.setBackgroundColor(bannerStyle.getBackgroundColor());
            }
        }

        // The input bar layout depends on the chat style. Every lookup through "stub" below
        // resolves against whichever layout was inflated here.
        ViewStub vs = (ViewStub) view.findViewById(ViewIds2.chat_input_stub);
        int layoutId = LayoutRes.chat_input_bar;
        if (getChatStyle() == ChatListener.Style.STYLE_CLASSIC) {
            layoutId = LayoutRes.chat_input_bar_classic;
        }
        vs.setLayoutResource(layoutId);
        View stub = vs.inflate();

        emptyStateView = view.findViewById(ViewIds2.chat_empty_state);
        headerText = (TextView) view.findViewById(ViewIds2.chat_header_text);
        actionButton = (Button) view.findViewById(ViewIds2.chat_header_action);
        actionButton.setOnClickListener(this);

        actionLayout2 = stub.findViewById(ViewIds2.input_action_layout);
        actionContainer = (LinearLayout) stub.findViewById(ViewIds2.input_action_container);

        inactiveView = stub.findViewById(ViewIds2.input_inactive_view);
        inactiveView.setVisibility(View.GONE);

        emptyView3 = stub.findViewById(ViewIds2.input_empty_view);
        emptyView3.setVisibility(View.GONE);
        stub.findViewById(ViewIds2.input_more_button).setOnClickListener(this);
        actionButton2 = (Button) stub.findViewById(ViewIds2.input_action_button);
        actionButton2.setOnClickListener(this);

        messageList = (ListView) view.findViewById(ViewIds2.chat_list);
        messageList.setOnTouchListener(this);
        messageList.setRecyclerListener(ChatFragment::cancelThumbnailLoad);
		// The footer is added before setAdapter further down, which older ListView implementations
		// require.
		messageList.addFooterView(footerView);
		headerView.setVisibility(View.GONE);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int topPos = messageList.getFirstVisiblePosition();
                int bottomPos = messageList.getLastVisiblePosition();

                // A user drag closes the keyboard, collapses the toggled panel and shows the
                // floating date until scrolling goes idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    if (toggleButton != null && toggleButton.isSelected()) {
                        toggleButton.performClick();
                    }
                    floatingDateText.setVisibility(View.VISIBLE);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    boolean containsAnchor = false;

                    // The new-message badge (footerLayout) is hidden for good once the last-read
                    // row has been seen after scrolling stops.
                    int anchorPosition = messageAdapter.getLastReadPosition();

                    if (messageList != null && anchorPosition >= topPos && anchorPosition <= bottomPos) {
                        containsAnchor = true;
                    }

                    if (footerLayout != null && containsAnchor) {
                        footerLayout.setVisibility(View.GONE);
                        footerHidden = true;
                    }

                    floatingDateText.setVisibility(View.GONE);

                    if (bottomPos == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.setInputEnabled(false);
                        }
                        setBadge(false, 0);
                    } else if (newMessageCount > 0) {
                        // Checks whether any of the last newMessageCount rows is on screen. For
                        // example, with 50 rows and 3 new messages it tests indices 47..49; if one
                        // of them lies between topPos and bottomPos, the new-message badge is
                        // cleared. Math.max keeps startIndex at 0 when the count exceeds the rows.
                        int totalCount = messageList.getCount();
                        int startIndex = Math.max(0, totalCount - newMessageCount);
                        int endIndex = totalCount - 1;

                        for (int i = startIndex; i <= endIndex; i++) {
                            if (i >= topPos && i <= bottomPos) {
                                Log.d(TAG, "onScrollStateChanged: hide new message badge");
                                setBadge(false, 0);
                                break;
                            }
                        }
                    }
                }

                // Runs on every scroll state change, so the floating date always follows the top
                // visible row.
                FeedRecord firstItem = (FeedRecord)messageAdapter.getItem(topPos);
                if (firstItem != null) {
                    floatingDateText.setText(TimeFormatter.formatDate(firstItem.getFeed().getCreatedTime()));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        messageList.setDivider(null);

        messageAdapter = new FeedAdapter(getContext(), (ChatItemViewHolder)presenter);
        messageAdapter.setActionListener(this);
        messageList.setAdapter(messageAdapter);

        actionBar = (LinearLayout) view.findViewById(ViewIds2.chat_action_bar);
        sttHelper = new STTViewHelper(requireContext(), view, draftHandler, getViewLifecycleOwner());
        expandButton = (MaterialButton) view.findViewById(ViewIds2.btn_expand);
        expandButton.setOnClickListener(v -> showMentionPicker(v));
        inviteButton = stub.findViewById(ViewIds2.btn_invite);
        inviteButton.setOnClickListener(v -> onOverflowClicked(v));
        // The overflow button is shown only when a user is logged in.
        inviteButton.setVisibility(BinderUtil.isCurrentUserLoggedIn() ? View.VISIBLE : View.GONE);

        setupArguments(savedInstanceState);
        setupInputBar(stub, savedInstanceState);

        recording = false;
        selectedItem = null;

        if(AndroidUtils.isPhone(getHostActivity())) {
            progressBar  = (ProgressBar) view.findViewById(ViewIds2.chat_progress);
        }

        CheckBox checkbox = view.findViewById(ViewIds2.chat_select_all);
        checkbox.setVisibility(View.GONE);
        checkbox.setOnClickListener(v -> onCheckChanged(checkbox, v));

        swipeRefresh = view.findViewById(ViewIds2.chat_swipe_refresh);
        swipeRefresh.setOnRefreshListener(() -> notifyFeedChanged());
        swipeRefresh.setColorSchemeColors(accentColor);

        sendButton = stub.findViewById(ViewIds2.btn_send);
        sendButton.setOnClickListener(v -> onCancelReplyClick(v));

        // Without voice recording, the send button follows the messaging state, except in the
        // classic style while input is enabled. The action container's margins are also zeroed.
        if (!canRecordVoice()) {
            boolean isOnline = true;
            // With no session manager, messaging is treated as enabled.
            if (MepCoreManager.getInstance().getSessionManager() != null) {
                isOnline = MepCoreManager.getInstance().getSessionManager().isMessagingEnabled();
            }
            if (getChatStyle() != ChatListener.Style.STYLE_CLASSIC || getChatStyle() == ChatListener.Style.STYLE_CLASSIC && !isInputEnabled()) {
                sendButton.setVisibility(isOnline ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
        }

        setupButtons(stub, true);
        updateHintAndIcon();

        // Restores the stored draft only on a fresh creation. On recreation the input's saved
        // state brings the text back.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        footerLayout = view.findViewById(ViewIds2.new_message_badge);
        // The badge backgrounds must be GradientDrawable shapes for this cast. The fill is the
        // theme accent only when use_accent_badge is on; otherwise it is the fixed badge colour.
        GradientDrawable sendDrawable = (GradientDrawable) footerLayout.getBackground();
        sendDrawable.setColor(!FeatureToggles.getInstance().isEnabled(FeatureFlags.use_accent_badge) ? AppContext.getColor(ColorRes2.badge_background) : accentColor);
        countView = view.findViewById(ViewIds2.new_message_count);
        footerLayout.setOnClickListener(v -> scrollToLatest(v));
        countBar = view.findViewById(ViewIds2.jump_badge);
        GradientDrawable countDrawable = (GradientDrawable) countBar.getBackground();
        countDrawable.setColor(!FeatureToggles.getInstance().isEnabled(FeatureFlags.use_accent_badge) ? AppContext.getColor(ColorRes2.badge_background) : accentColor);

        statusText = view.findViewById(ViewIds2.jump_badge_text);
        countBar.setOnClickListener(v -> closeChatView(v));

        // Bottom padding is in raw pixels, not dp.
        messageList.setPadding(0, 0, 0, 48);
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                adjustListPadding(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        bottomBar = (LinearLayout) view.findViewById(ViewIds2.typing_bar);
        typingText = (TextView) view.findViewById(ViewIds2.typing_text);

        // Bound to the main looper, so handleMessage runs on the UI thread and may touch the
        // typing bar views directly.
        handler2 = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_TYPING_HINTS: {
                        @SuppressWarnings("unchecked")
                        List<BoardUser> typingUsers = (ArrayList<BoardUser>) msg.obj;
                        // Falls back to the current time when the message carries no
                        // "chat_feed_timestamp" extra.
                        long timestamp = System.currentTimeMillis();

                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            timestamp = bundle.getLong("chat_feed_timestamp",
                                    System.currentTimeMillis());
                        }

                        // arg1 == 2 marks a "started typing" event that adds or refreshes the
                        // user; any other value only prunes entries and redraws the hint from what
                        // is left.
                        boolean showHints = (msg.arg1 == 2);

                        for (BoardUser user : typingUsers) {
                            if (user == null) {
                                continue;
                            }

                            if (user.isMyself()) {
                                // it's me.
                                continue;
                            }

                            synchronized (ChatFragment.this) {
                                // Cancels the pending hide so the TYPING_EXPIRE_TIME countdown
                                // restarts from this event.
                                if (showHints) {
                                    removeMessages(MSG_REMOVE_TYPING_HINTS);
                                }

                                // remove the expired users
                                for (final BoardUser u : pendingTimes.keySet()) {
                                    // Removes at most one entry per typing user: either that same
                                    // user, so the put below refreshes its time, or one entry
                                    // older than TYPING_EXPIRE_TIME. The break right after
                                    // remove() is needed because iterating the key set any further
                                    // after removing from the HashMap would throw
                                    // ConcurrentModificationException.
                                    if (user.equals(u) || (System.currentTimeMillis() - pendingTimes.get(u) > TYPING_EXPIRE_TIME)) {
                                        pendingTimes.remove(u);
                                        break;
                                    }
                                }
                                if (showHints) {
                                    pendingTimes.put(user, timestamp);
                                }
                            }
                        }

                        // Names are read in HashMap iteration order, not the order users started
                        // typing. With two or more users only the first two names are shown, and
                        // the string resource is picked by the total count.
                        int size = pendingTimes.keySet().size();
                        Object[] objects = pendingTimes.keySet().toArray();
                        String users = "";
                        String text = "";

                        if (size == 1) {
                            String name = DisplayNameUtils.getUserShortName((BoardUser) objects[0]);
                            if (!TextUtils.isEmpty(name)) {
                                users = users + name;
                            }
                        } else if (size >= 2) {
                            //Try to get the first 2 names.
                            for (int i = 0; i < 2; ++i) {
                                final BoardUser u = (BoardUser) objects[i];

                                if (i != 0) {
                                    users = users + ", ";
                                }
                                String name = DisplayNameUtils.getUserShortName(u);
                                if (!TextUtils.isEmpty(name)) {
                                    users = users + name;
                                }
                            }
                        }
                        // Nothing to show, either because no users are left or their short names
                        // are empty. A fresh hide message replaces any pending one so the bar
                        // closes and the map is cleared.
                        if (size == 0 || TextUtils.isEmpty(users)) {
                            removeMessages(MSG_REMOVE_TYPING_HINTS);
                            sendEmptyMessage(MSG_REMOVE_TYPING_HINTS);
                            return;
                        } else {
                            switch (size) {
                                case 1:
                                    text = AppContext.getString(StringRes.typing_one, users);
                                    break;
                                case 2:
                                    text = AppContext.getString(StringRes.typing_two, users);
                                    break;
                                default:
                                    text = AppContext.getString(StringRes.typing_many, users);
                                    break;
                            }
                        }

                        if (typingText != null) {
                            typingText.setText(text);
                        }

                        if (bottomBar != null) {
                            bottomBar.setVisibility(View.VISIBLE);
                        }

                        // Schedules a hide TYPING_EXPIRE_TIME (7 s) after the latest start event;
                        // a later start event cancels and re-arms it.
                        if (showHints) {
                            sendEmptyMessageDelayed
                                    (MSG_REMOVE_TYPING_HINTS, TYPING_EXPIRE_TIME);
                        }
                    }
                    break;

                    case MSG_REMOVE_TYPING_HINTS: {
                        if (bottomBar != null) {
                            bottomBar.setVisibility(View.GONE);
                        }

                        if (pendingTimes != null) {
                            synchronized (ChatFragment.this) {
                                pendingTimes.clear();
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };


        actionLayout = (LinearLayout) view.findViewById(ViewIds2.hint_layout);

        hintView = (TextView) view.findViewById(ViewIds2.hint_title);
        actionText = (TextView) view.findViewById(ViewIds2.hint_action);

        ImageView closeArchiveButton = (ImageView) view.findViewById(ViewIds2.hint_close);
        closeArchiveButton.setOnClickListener(this);
		// On dark mode (API 29+) the close icon is tinted white; otherwise any tint is cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
			closeArchiveButton.setColorFilter(Color.WHITE);
		} else {
			closeArchiveButton.setColorFilter(null);
		}

        emptyView4 = view.findViewById(ViewIds2.chat_overlay_button);
        emptyView4.setOnClickListener(this);

        actionBanner = (MXActionBanner) view.findViewById(ViewIds2.action_banner);
        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> hideActionsBar(v));

        archiveBanner = (MXBinderArchiveBanner) view.findViewById(ViewIds2.archive_banner);
        archiveBanner.setVisibility(binder != null && BinderUtil.isSharedMeet(binder) ?
                View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(ArchiveUtils.isArchiveForAllMembers(binder));
        archiveBanner.setChoiceListeners((dialog, which) -> onChoiceNo(dialog, which),
                (dialog, which) -> onChoiceYes(dialog, which),
                (dialog, which) -> onChoiceNoNotify(dialog, which));

        // Common Banner
        commonBanner = (MXCommonBanner) view.findViewById(ViewIds2.common_banner);
        commonBanner.setIcon(DrawableIds.ic_banner_info);
        commonBanner.setOnClickListener(v -> openChatSettings(v));

        richTextView = (FlexibleRichTextView) view.findViewById(ViewIds2.common_banner_text);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener()
        {
            @Override
            public void onImageClick(ImageView imageView)
            {
            }

            @Override
            public void onMoreClick(View clickedView)
            {
                ChatFragment.this.openBinderSettings();
            }
        });

        attachButton = (ImageView) view.findViewById(ViewIds2.btn_attach);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.show_attach_button)) {
            attachButton.setVisibility(View.VISIBLE);
            attachButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE, so the attach button keeps its space in the input
            // layout.
            attachButton.setVisibility(View.INVISIBLE);
        }

        {
            titleText = (TextView) stub.findViewById(ViewIds2.input_title);
            hintText = (TextView) stub.findViewById(ViewIds2.input_hint);
            inputContainer = stub.findViewById(ViewIds2.input_container);
            avatarView = stub.findViewById(ViewIds2.input_avatar);
        }

        floatingDateText = (TextView) view.findViewById(ViewIds2.floating_date);
        floatingDateText.setVisibility(View.GONE);

        emptyView = stub.findViewById(ViewIds2.input_empty_area);

        audioButton = (Button) stub.findViewById(ViewIds2.btn_audio);
        recordingPopup = AudioRecordingPopup.create(requireContext());
        if (audioButton != null) {
            audioButton.setOnTouchListener((v, event) -> {
                return onRecordTouch(v, event);
            });
        }

        // Both default to true when there is no session manager. Voice also needs FeatureConfig to
        // allow it.
        boolean isSessionOnline = true;
        boolean canGetAudio = true;
        if (MepCoreManager.getInstance().getSessionManager() != null) {
            isSessionOnline = MepCoreManager.getInstance().getSessionManager().isMessagingEnabled();
            canGetAudio = MepCoreManager.getInstance().getSessionManager().isVoiceMessageEnabled() && FeatureConfig.isVoiceEnabled();
        }

            // Send starts enabled only when messaging is on and the input already holds text, for
            // example a restored draft.
            sendButton.setEnabled(isSessionOnline && !TextUtils.isEmpty(messageInput.getText().toString()));
        inputModeButton.setEnabled(canGetAudio);
        bannerContainer = view.findViewById(ViewIds2.status_panel);
        connectPanel = new ChatStatusPanel();
        footerBar = view.findViewById(ViewIds2.acd_banner);

        // Initialize ACD banner helper if this is an ACD chat
        if (binder != null && binder.isAcd()) {
            Log.d(TAG, "onViewCreated: initializing ACD banner...");
            acdBannerHelper = new ComposerView();
            acdBannerHelper.setAcdMode(true);
            acdBannerHelper.attach(getHostActivity(), footerBar, this);

            AppContext.getInstance().getAcdService().addListener(acdListener);
        }

        // init chat status panel
        if (presenter != null) {
            connectPanel.bind(getHostActivity(), chatViewModel, bannerContainer, presenter.getUnreadCount(), this);
            ((ChatPresenter)presenter).setStatusView(this);
        }

        // Window insets are applied only outside search mode.
        if (delegate != null && !delegate.isSearching()) {
            Log.d(TAG, "onViewCreated: fitsSystemWindows is false");
            WindowInsetsHelper.apply(this, inactiveView, getView(), null, 0, false, null);
        }
    }

    @Override
    public void updateStatusState(UserBinder binder, boolean isSuspended) {
        // The toast is shown in every case. Only a binder that is not suspended is reopened:
        // through the opened chat when there is one, otherwise through the delegate if
        // open_conversation is enabled.
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.binder_unavailable);
        if (!isSuspended) {
            if (chatController != null && chatController.getOpenedChat() != null) {
                chatController.getOpenedChat().open(new app.chat.ChatImpl(binder));
            } else if (delegate != null && FeatureToggles.getInstance().isEnabled(FeatureFlags.open_conversation)) {
                delegate.openBinder(binder);
            }
        }
    }

    @Override
    public View createRecurringDialogView(final LoadingDialog dialog) {
        // Builds a custom view only for the recurring-meet edit dialog; any other dialog tag gets
        // null. The first choice, "this event", starts selected.
        if ("edit_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            View view = LayoutInflater.from(requireContext()).inflate(LayoutRes.dialog_single_choice, null);
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(StringRes.this_event));
            items.add(getString(StringRes.all_events));
            RecyclerView actionSheetList = (RecyclerView)view.findViewById(ViewIds2.choice_list);
            actionSheetList.setLayoutManager(new LinearLayoutManager(requireContext()));
            actionSheetAdapter = new SingleChoiceAdapter();
            actionSheetAdapter.setItems(items);
            actionSheetAdapter.setSelectedPosition(0);
            actionSheetAdapter.setSelectionListener(() -> enableForList(dialog));
            actionSheetList.setAdapter(actionSheetAdapter);
            return view;
        } else {
            return null;
        }
    }

    @Override
    public void showItemMenu(Feed feed) {
        // Only records the feed; nothing is shown here.
        lastFeed = feed;
    }

    @Subscribe
    public void processEvents(ActionItem event) {
        setupBinder(event.getItem());
    }

    @Override
    public void showBatch(List<Feed> feedList, boolean canEdit, boolean isMineToLoad) {
        if (feedList != null && !feedList.isEmpty()) {
            if (messageAdapter != null) {
                if (canEdit) {
                    // Older feeds are prepended. Restoring the selection by the row-count
                    // difference keeps the row that was on top in place: for example, 20 rows
                    // before and 50 after gives selection 30. Any header or footer rows appear in
                    // both counts and cancel out.
                    int oldCount = messageList.getCount();
                    messageAdapter.prependFeeds(feedList);
                    messageAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    // The first load jumps to the last-read row once it is among the loaded rows.
                    // Until then the flag stays set and the presenter is asked to refresh the
                    // unread badge instead.
                    if (pendingInitialScroll) {
                        final int lastRead = messageAdapter.getLastReadPosition();
                        if (lastRead != -1) {
                            pendingInitialScroll = false;
                            // Posted so the scroll runs after the list has laid out the new rows.
                            messageList.post(() -> scrollToPosition2(lastRead));
                        } else {
                            presenter.updateUnreadBadge(true, null, false);
                        }
                    } else {
                        messageList.setSelection(messageList.getCount() - oldCount);
                    }
                } else {
                    if (!isMineToLoad)
                        messageList.scrollListBy(-1);
                    messageAdapter.appendFeeds(feedList);
                    messageAdapter.notifyDataSetChanged();
                }
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showLoadError() {
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.load_failed);
    }
}
