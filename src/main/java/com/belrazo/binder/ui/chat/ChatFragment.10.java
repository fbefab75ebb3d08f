package com.belrazo.binder.ui.chat;

import layer.LayerHolder;

import banner.ChatListener;

import core.AppContext;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.res.AppRegistry;
import app.res.LayoutRes;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import ezvcard.VCard;

import delegate.ChatDelegate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionobject.AudioPlaybackManager;
import app.core.ObjectCache;
import app.core.UserModel;
import app.call4.CallLauncher;
import app.chat.ChatController;
import events.EventDispatcher;
import live.LiveChatDelegate;
import app.meet.MeetInfo;
import model.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Feed;
import app.model2.TodoItem;
import app.model2.Transaction;
import model.WorkflowStep;
import app.model2.BaseObject;
import app.model2.Document2;
import app.model2.UserBinder;
import mvp.MvpFragment;
import parcel.ParcelUtil;
import app.workspace.MepCoreManager;
import session.SessionCache;
import theme.ThemeManager;
import app.util2.BinderActionUtil;
import app.util2.ViewModelFactory;
import app.util2.MemberListUtils;
import app.util2.ContactHelper;
import app.util2.AdapterUtil;

import contact.FeedRecord;

/**
 * Chat screen for one binder. Arguments must be present: onCreate reads them without a null check.
 * They choose the title source, either the original feed or the context type plus id. If neither
 * is given, the binder's unread count is captured.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ActionListener, View.OnTouchListener, AudioPlaybackManager.PlaybackCallback,
        ConnectPanel.ConnectListener, PageListener.ComposerListener {

    private static final String TAG = "ChatFragment";
    private static final String EXTRA_INIT_MESSAGE = "message";
    private static final String EXTRA_CONTEXT_TYPE = "sequence_type";
    private static final String EXTRA_CONTEXT_ID = "entity_sequence";
    /**
     * Removed in onPause only when a recording was in progress.
     */
    private static final int MSG_RELOAD = 0;
    /**
     * Removed in onDestroyView so no scroll fires after the view is gone.
     */
    private static final int MSG_SCROLL_TO_BOTTOM = 2;
    private static final int REQUEST_CONNECT = 141;
    private static final int REQUEST_SELECT_INVITATION = 144;
    /**
     * Checked before EXTRA_CONTEXT_TYPE/EXTRA_CONTEXT_ID, so it wins when both are supplied.
     */
    public static final String EXTRA_ORIGINAL_FEED = "BinderFeedVO";
    public static final String CHAT_OPTION = "chat_option";

    private PageListener acdBannerHelper;

    /**
     * Page ChatFragment types
     */
    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE;
    }

    // Movement threshold beyond which a touch counts as a drag
    private static int pageSize = 20;

    private LayerHolder chatContext;
    private UserBinder binder;
    private ChatController chatController;
    private ChatListener bannerStyle;

    private ListView messageList;
    private FeedAdapter messageAdapter;

    private ChatViewModel2 chatViewModel;

    private ChatDelegate delegate;

    private Handler handler;
    private Handler uiHandler;
    private BinderViewModel chatAdapter;

    private ContextThemeWrapper themedContext;
    private View headerView;
    private View footerView;

    /**
     * Cleared under the fragment lock in onDestroy, together with the handler's queue.
     */
    private Map<BoardUser, Long> pendingTimes = new HashMap<>();
    private ChatBroadcastReceiver broadcastReceiver;

    private EmojiconAutoMentionedTextView messageInput;
    /**
     * Saved under CHAT_OPTION and restored from it on recreation; 2 is also the fallback when the
     * key is absent.
     */
    private int inputMode = 2;
    private Feed currentMessage = null; // current message
    private String draftText = null;
    private int initialUnread = 0;
    private String initMessage;

    private ConnectPanel connectPanel;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private Feed lastFeed;

    private AudioPlaybackManager audioManager;
    private STTViewHelper sttHelper;
    private Button toggleButton;
    private LinearLayout actionBar;
    private LinearLayout actionLayout;
    private boolean recording;
    private LoadingDialog loadingDialog;
    private float startY;
    private float density;
    private boolean dragging;
    private TextView statusText;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds2.close_button) {
            clearReplyTarget();
            return;
        }

        if (id == ViewIds2.send_button) {
            String message = "";
            if (null != messageInput) {
                message = messageInput.getText().toString();
            }

            if (TextUtils.isEmpty(message.trim())) {
                return;
            }

            // Text identical to the stored draft is not sent; only the reply target is cleared.
            if (messageInput != null && TextUtils.equals(message, draftText)) {
                clearReplyTarget();
                return;
            }

            // The reply target and draft are reset only after sendMessage, so the send can still
            // use them.
            sendMessage(null, true);
            currentMessage = null;
            draftText = null;

            updateToolbarButtonState(false);
            updateInputVisibility(false);
            // Hides the keyboard using the window token of the activity's content root.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);

        } else if (id == ViewIds2.btn_json_view) {
            hideHeaderView();

        } else if (id == ViewIds2.btn_chat_settings) {
            openBinderSettings();

        } else if (id == ViewIds2.status_refresh) {
            postRefreshEvent();

        } else if (id == ViewIds2.input_message) {
            if (toggleButton.isSelected()) {
                actionBar.setVisibility(View.GONE);
            }
            setToolbarSelected(false);

        } else if (id == ViewIds2.workspace) {
            showConfirmDialog();

        } else if (id == ViewIds2.status_close) {

            if (actionLayout != null) {
                actionLayout.setVisibility(View.GONE);
            }
            presenter.setBannerVisible(false);
            setHeaderVisible(false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        PingUserAlertsManager.lastAlertId = "";

        presenter = new ChatPresenterImpl();

        binder = getUserBinder();
        ((ChatPresenter) presenter).setUserBinder(binder);

        Board board2 = new Board();
        board2.setId(binder.getBoardId());
        // The repository is built from a fresh Board that carries only the binder's id.
        ViewModelProvider.Factory factory = new ChatViewModelFactory(ChatViewModel2.createRepository(board2));

        // Scoped to the activity, so other fragments of the same activity share this instance. The
        // position is reset to 0 on every create.
        chatViewModel =
                new ViewModelProvider(requireActivity(), factory).get(
                        ChatViewModel2.class);
        chatViewModel.init();
        chatViewModel.getPosition().setValue(0);


        // On recreation only inputMode is restored; initMessage is read only on a fresh start.
        if (savedInstanceState != null) { // Read the information when the activity recreated.
            inputMode = savedInstanceState.getInt(CHAT_OPTION, 2);

        } else {
            inputMode = 2;

            Bundle extra = super.getArguments();
            initMessage = extra.getString(EXTRA_INIT_MESSAGE);
            Log.d(TAG, "onCreate: mInitMessage={}", initMessage);
        }

        chatContext = new LayerHolder<>(getActivity(), new ArrayList<>());
        chatContext.setBinder(binder);

        // May be null here; onCreateView repeats the lookup while it is still null, and
        // bannerStyle is set only when a controller is found.
        chatController = (ChatController) ObjectCache.getInstance().get(getSourceBoardId(), "ChatController");
        if (null != chatController) {
            bannerStyle = chatController.getMemberList();
        }

        final Bundle args = super.getArguments();
        // Title priority: original feed first. Next comes type plus sequence, which requires both
        // keys. Otherwise the unread count is captured instead of a title.
        if (args.containsKey(EXTRA_ORIGINAL_FEED)) {
            lastFeed = ((BinderFeedVO) ParcelUtil.unwrap(args.getParcelable(EXTRA_ORIGINAL_FEED))).toBinderFeed();
            presenter.setTitleWithId(null, lastFeed.getFeedSequence());

        } else if (args.containsKey(EXTRA_CONTEXT_TYPE) && args.containsKey(EXTRA_CONTEXT_ID)) {
            String type = args.getString(EXTRA_CONTEXT_TYPE);
            long sequence = args.getLong(EXTRA_CONTEXT_ID);
            presenter.setTitleWithId(type, sequence);

        } else {
            initialUnread = getUserBinder().getFeedUnreadCount();
        }

        // Balanced by unregister in onDestroy.
        EventDispatcher.getInstance().register(this);

        ViewModelProvider.Factory vmFactory =
                ViewModelFactory.create(AppContext.getInstance().getDataSource());
        // Scoped to this fragment, unlike chatViewModel, so it is recreated with the fragment.
        chatAdapter =
                new ViewModelProvider(this, vmFactory).get(
                        BinderViewModel.class);

        chatAdapter.observeBinder(binder.getBoardId());

        Log.d(TAG, "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == chatController) {
            chatController = (ChatController) ObjectCache.getInstance().get(getSourceBoardId(), "ChatController");
            if (null != chatController) {
                bannerStyle = chatController.getMemberList();
            }
        }

        themedContext = new ContextThemeWrapper(super.getContext(), ThemeManager.getInstance().getThemeResId(super.getContext()));
        LayoutInflater inflater2 = inflater.cloneInContext(themedContext);
        rootView = inflater2.inflate(LayoutRes.fragment_chat, container, false);
        // Inflated without a parent. The header is looked up inside this footer, so headerView
        // lives in the footer's hierarchy.
        footerView = inflater2.inflate(LayoutRes.chat_list_footer, null);
        headerView = footerView.findViewById(ViewIds2.header_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment f = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        // Re-attaches the presenter as listener to an editor dialog left in the fragment manager,
        // such as one restored after recreation.
        if (f instanceof EditDescriptionDialogFragment) {
            EditDescriptionDialogFragment editor = (EditDescriptionDialogFragment) f;
            editor.setListener(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CONNECT: {
                if (resultCode == Activity.RESULT_OK) {
                    if (connectPanel != null) {
                        // A success flag sets progress to 200; anything else, including a missing
                        // extra, sets 0.
                        connectPanel.setProgress(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                        connectPanel.refreshView();
                    }
                }
            }
            break;
            case REQUEST_SELECT_INVITATION: {
                if (resultCode == Activity.RESULT_OK) {
                    final Button actionBtm = connectPanel != null ? connectPanel.actionButton : null;
                    String message = data != null ? data.getStringExtra("reason_to_connect") : null;
                    // An empty reason is passed on as null, the same as no reason.
                    if (!TextUtils.isEmpty(message))
                        onMenuItemSelected(actionBtm, message);
                    else
                        onMenuItemSelected(actionBtm, null);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is released, unregistered and cleaned up before the reference is dropped, so
        // a second onDestroy skips it.
        if (null != messageAdapter) {
            AdapterUtil.release(messageAdapter);
            messageAdapter.unregisterListeners();
            messageAdapter.cleanup();
            messageAdapter = null;
        }

        lastFeed = null;

        SessionCache.getInstance().clear();

        if (null != audioManager) {
            audioManager.release();
            audioManager = null;
        }

        // Pending handler messages and pendingTimes are cleared together under the fragment lock.
        synchronized (this) {
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
            if (pendingTimes != null) {
                pendingTimes.clear();
            }
        }

        loadingDialog = null;
        EventDispatcher.getInstance().unregister(this);
        if (acdBannerHelper != null) {
            acdBannerHelper.destroy();
        }

        if (sttHelper != null) {
            sttHelper.destroy();
            sttHelper = null;
        }

        // Needs the fragment still attached, since requireContext throws otherwise.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Records whether the binder has an unread feed (timestamp > 0) before the view is torn
        // down.
        if (null != presenter && null != binder) {
            ((ChatPresenter) presenter).setCanChat(binder.getFirstUnreadFeedTimestamp() > 0);
        }

        AppContext.getInstance().getSettings().removeOnPropertyChangedCallback(actionButtonSeven);
        if (acdBannerHelper != null) {
            acdBannerHelper.detach();
        }
        super.onDestroyView();
        if (uiHandler != null)
            uiHandler.removeMessages(MSG_SCROLL_TO_BOTTOM);

        // Runs after super.onDestroyView, so the draft is saved on every view teardown, not only
        // on destroy.
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == ViewIds2.input_message) {
            if (hasFocus) {
                // Posted so the scroll runs after the focus change has been processed, rather than
                // inside the callback.
                messageList.post(() -> scrollToBottom2());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setLoading(true) in onResume, so loading is active only while resumed.
        if (null != presenter) {
            ((ChatPresenter) presenter).setLoading(false);
        }
        if (audioManager != null && audioManager.isPaused()) {
            resetSttState();
        }

        // An unfinished recording is discarded on pause and its pending reload message dropped.
        if (recording) {
            discardRecording();
            if (null != uiHandler)
                uiHandler.removeMessages(MSG_RELOAD);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateControlBarState();
        if (null != presenter) {
            ((ChatPresenter) presenter).setLoading(true);
        }

        Log.d(TAG, "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        if (null != toggleButton) {
            boolean selected = toggleButton.isSelected();
            state.putBoolean("ToolbarState", selected);
        }

        // Read back in onCreate when savedInstanceState is non-null.
        state.putInt(CHAT_OPTION, inputMode);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        chatAdapter.getRequestState().observe(this, this::onRequestStateChanged);
        chatAdapter.getAttachments().observe(this, this::refreshAttachments);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // startY holds the down x and density the down y. On a move, either axis beyond pageSize
        // marks a drag. Example: down at (100, 100), move to (125, 105) gives a difference of 25
        // on x, which is over 20, so dragging becomes true.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            startY = motionEvent.getX();
            density = motionEvent.getY();
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && !dragging) {
            float stateX = startY - motionEvent.getX();
            float stateY = density - motionEvent.getY();
            if (Math.abs(stateX) > pageSize || Math.abs(stateY) > pageSize) {
                dragging = true;
            }
        }

        // The flag stays set until the finger lifts, so one drag is not re-detected within the
        // same gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }

        // The view's own handling decides whether the event is consumed; this listener only tracks
        // the drag flag.
        return view.onTouchEvent(motionEvent);
    }

    @Override
    public void onItemAction(ChatListViewAdapter.ActionType action, FeedRecord feedRecord, View view, Object object) {
        // After the switch, the keyboard is hidden for every action. The exceptions are the paths
        // that return early: JOIN_MEET handed to the controller, and INITIATE_AUDIO_CALL from an
        // ACD owner.
        switch (action) {
            case AUDIO:
                bindItem(feedRecord);
                break;
            case AVATAR:
                openMemberProfile(feedRecord);
                break;
            case AVATAR_LONG:
                showItemMenu(feedRecord, view);
                break;
            case VIDEO:
                openAttachment(feedRecord.getFeed());
                break;
            case PAGE:
                handleTargetAction(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case EDIT_PAGE:
                handleTargetAction(feedRecord.getFeed(), PageType.EDIT_PAGE);
                break;
            case EMAIL_RESOURCE:
                // Here the extra object must be an Integer, the resource index.
                showResourceInfo(feedRecord.getFeed(), (Integer) object);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareResourceByEmail(feedRecord.getFeed(), (Integer) object);
                break;
            case TODO:
                dispatchFeedAction(object);
                break;
            case NOTE:
                openRecordingPage(feedRecord.getFeed());
                break;
            case CONTAINER_LONG:
                checkTwoFactorThenShowMenu(feedRecord, view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (null != delegate) {
                    final Bundle args = super.getArguments();
                    // Requires a "UserBinderVO" argument on this fragment.
                    UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(args.getParcelable("UserBinderVO"));
                    delegate.showBinderDetail(vo.toUserBinder().getInnerBoard());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (null != presenter) {
                    ((ChatPresenter) presenter).showSnack();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) object);
                break;
            case PLAY_MEET_RECORDING:
                String str_recording = feedRecord.getFeed().getSessionRecordingUrl();
                if (str_recording != null) {
                    FragmentNavigator.playRecording(AppContext.getCurrentActivity(), str_recording);
                } else
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                break;

            case JOIN_MEET:

                if (feedRecord == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");

                } else {
                    Feed originalFeed = feedRecord.getFeed();
                    if (originalFeed == null) {
                        Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    } else {
                        UserBinder meet = originalFeed.getMeet();

                        // When the controller supplies a feed-item handler, the meet is handed to
                        // it and no call is started here.
                        if (chatController != null && chatController.getFeedItems() != null) {
                            MeetInfo meetInfo = new MeetInfo(meet);
                            chatController.getFeedItems().onAction(null, meetInfo);
                            return;
                        }

                        //start/join meet
                        CallLauncher callLauncher = new CallLauncher(getContext(), meet);
                        callLauncher.startOrJoinCall();

                    }
                }
                break;

            case CANCEL_UPLOADING:
                if (feedRecord == null) {
                    break;
                }
                showCancelUploadDialog(feedRecord.getFeed());
                break;

            case MXBUTTON:

                if (feedRecord == null) {
                    break;
                }

                Log.e(TAG, "MxButton:" + view.getTag(ViewIds2.tag_type) + " -- " + view.getTag(ViewIds2.tag_value));

                // The button's behaviour comes from view tags. Only "bot_account_link" and
                // "bot_postback" are acted on; other types do nothing.
                String type = (String) view.getTag(ViewIds2.tag_type);
                String text = (String) view.getTag(ViewIds2.tag_value);
                String payload = (String) view.getTag(ViewIds2.tag_payload);
                String url = (String) view.getTag(ViewIds2.tag_url);

                if ("bot_account_link".equals(type)) {
                    if (presenter != null) {
                        ((ChatPresenter) presenter).onItemSelected(feedRecord.getFeed());
                    }
                } else if ("bot_postback".equals(type)) {
                    if (presenter != null) {
                        ((ChatPresenter) presenter).showComposeSheet(feedRecord.getFeed(), payload, text, url,
                            AppContext.getInstance().getCurrentUser()
                        );
                    }
                }
                break;

            case SIGN:
                openMessageDetail(feedRecord, false);
                break;

            case FLOW:
                openMessageDetail(feedRecord, false);
                break;

            case FLOW_SHOW_KEYBOARD:
                openMessageDetail(feedRecord, true);
                break;
            case ESIGN_ATTACHMENT:
                openPage(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TRANSACTION_ATTACHMENT:
                showFeedPage(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                handleItemSelection(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openFlowBaseObjectPage(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;

            case SHOW_CONTACT_DETAILS:
                Document2 file = feedRecord.getFeed().getFile();

                if (file != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom(file);
                    bundle.putParcelable("BinderFileVO",
                        ParcelUtil.wrap(fileVO));

                    FragmentNavigator
                        .startStackActivity(getContext(), MXStackActivity.class,
                            PageFragment.class.getName(),
                            bundle);
                }
                break;

            case SAVE_CONTACT:
                // The contact is carried on the clicked view's tag, not in the feed.
                VCard vCard = (VCard) view.getTag(ViewIds2.tag_value);
                ContactHelper.saveContact(getActivity(), vCard);
                break;

            case INITIATE_AUDIO_CALL:
                // Calls are not started from feeds owned by an ACD user.
                if (feedRecord.getFeed().getOwner().isAcd()) {
                    return;
                }
                BoardUser boardUser = feedRecord.getFeed().getMeet().getHost();
                // Prefers the controller's contact handler. Otherwise a missed-call dialog is
                // shown only when the session manager reports call support.
                if (chatController != null && chatController.getContactInfo() != null) {
                    chatController.getContactInfo().onAction(view, new UserModel(boardUser));
                } else {
                    ((LiveChatDelegate) AppRegistry.getDelegate()).getMeetingListener();
                    ((LiveChatDelegate) AppRegistry.getDelegate()).getUserListener();
                    if (MepCoreManager.getInstance().getSessionManager().isCallSupported()) {
                        showMissedCallDialog(boardUser);
                    }
                }
                break;

            case WORKFLOW_STEP:
                final Feed feed = feedRecord.getFeed();
                final WorkflowStep step = feed.getWorkflowStep();
                if (step.isCancelled()) {
                    showLockedItemInfo(feed);
                } else {
                    final BaseObject baseObject = step.getBaseObject();
                    if (!step.isDeleted()) {
                        if (step.getStatus() == 0
                                || baseObject.isCompleted()) {
                            Log.d(TAG, "open mock object by feed baseObject = {}", baseObject);
                            if (step.getType() == 60) {
                                openTodoDetails(step, (TodoItem) baseObject);
                            } else if (step.getType() == 50) {
                                openSignFlowDetails(step, (Binder2) baseObject);
                            } else if (BinderActionUtil.isAssignableStep(step)) {
                                openTransactionDetails(step, (Transaction) baseObject);
                            }
                        } else {
                            if (step.getType() == 60) {
                                dispatchFeedAction(baseObject);
                            } else {
                                openMessageDetail(feedRecord, false);
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }

        FragmentNavigator.hideKeyboard(getActivity(), messageInput);
    }

    @Override
    public void showTeams(List<Bot> teams) {
        MemberListUtils.setBots(chatContext, teams);
    }
}
