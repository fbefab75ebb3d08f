package com.belrazo.binder.ui.chat;

import layer.LayerHolder;

import listener.ChatListener;

import ui.callback.DialogListenerHost;

import core.AppContext;
import core.BinderEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.databinding.Observable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.res.StringRes;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingPopup;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.binder.presenter.ConversationView;

import hc.w_2;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionobject.AudioPlaybackManager;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.UserBinder;
import app.util2.UriHelper;
import app.util2.UrlPreviewUtil;

import item.ChatItem;

import app.members.SingleChoiceAdapter;

import mvp.MvpFragment;
import app.mvp.Presenter;

import contract.TextResultContract;

import format.TimeFormatter;

import helper.ActionHelper;

public class ChatFragment extends MvpFragment<ChatPresenter>
        implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ActionListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackCallback,
        ChatStatusPanel.StatusActionListener,
        PageListener.ComposerListener
{

    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChatFragment", "onReceive: ");
            String action = intent.getAction();
            // Only ACTION_REFRESH is handled, and only once sttHelper exists. Other actions, or
            // broadcasts that arrive earlier, are dropped.
            if (sttHelper != null && BinderEvents.ACTION_REFRESH.equals(action)) {
                sttHelper.refresh();
            }
        }
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * This is static, so the value is shared by every ChatFragment instance.
     */
    private static int pageSize = 20;
    private MXActionBanner actionBanner;
    private ProgressBar progressBar;
    private MXBinderArchiveBanner archiveBanner;
    private SwipeRefreshLayout swipeRefresh;
    private MXCommonBanner commonBanner;
    private LayerHolder chatContext;
    private TextView bannerText;
    private ConversationView delegate;
    private Button actionButton;
    private Button audioButton;
    private ActionHelper actionHelper;
    private View recordingView;
    private ChatListener chatListener;
    private RecordingPopup recordingPopup;
    private SingleChoiceAdapter actionSheetAdapter;
    private ViewGroup backgroundContainer;
    private TextView titleText;
    private ViewGroup contentContainer;
    private AudioPlaybackManager audioPlaybackManager;
    private TextView recordingTimeText;
    private Button inviteButton;
    private ImageView badgeView;
    private Button actionButton2;
    private RelativeLayout inputContainer;
    private View headerBar;
    private Button expandButton;
    private View statusBar;
    private View headerView;
    private ImageView avatarView;
    private UrlPreviewUtil.UrlPreview urlPreview;
    private View footerView;
    private View binderHeader;
    private View inviteHeader;
    private ChatStatusPanel connectPanel;
    private MaterialCardView headerCard;
    private ChatInputPanel inputPanel;
    private FlexibleRichTextView richTextView;
    private ChatMentionHelper mentionHelper;
    private View emptyView;
    private STTViewHelper sttHelper;
    private Button sendButton;
    private View inactiveView;
    private MaterialButton inputModeButton;
    private LinearLayout actionLayout;
    private PageListener pageListener;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private DialogListenerHost dialogHost;
    private ListView messageList;
    private LoadingDialog loadingDialog;
    private LinearLayout bottomBar;
    private LinearLayout attachmentBar;
    private TextView statusText;
    private TextView typingText;
    private TextView actionText;
    private ChatHeaderHelper headerHelper;
    private Handler uiHandler;
    private String draftText;
    private View emptyView2;
    private ContextThemeWrapper themedContext;
    private MaterialButton expandButton2;
    private ChatBroadcastReceiver broadcastReceiver;
    private View emptyView3;
    private View emptyView4;
    private ChatItem currentItem;
    private FlexibleRichTextView previewTextView;
    private boolean isRecording;
    private PingUserAlertsManager attachmentController;
    private float startY;
    private TextView hintView;
    private float downY;
    private LinearLayout typingLayout;
    private boolean isScrolling;
    private TextView meetText;
    private AlphaAnimation blinkAnimation;
    private LinearLayout actionBar;
    private LinearLayout meetLayout;
    private RelativeLayout recordLayout;
    private ImageView recordIcon;
    private ChatToolbarHelper toolbarHelper;
    private View dividerView;
    private TextView newMessageText;
    private boolean isDragging;
    private int inputMode = 2;
    private boolean mentionActive = false;
    private Map<BoardUser, Long> pendingTimes = new HashMap<>();
    private long lastRefreshTime = 0L;
    ChatItem pendingItem = null;
    Document2 pendingResource = null;
    BinderPage pendingPage = null;
    private Feed lastFeed = null;
    private String pendingText = null;
    private boolean dragging = false;
    private float alphaValue = 0.0F;
    private float lastY = 0.0F;
    private int[] anchorLocation = new int[2];
    private int newMessageCount = 0;
    private int accentColor = 0;
    private boolean isEditing = false;
    private boolean canSendMessages = true;
    private boolean closing = false;
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Changes from any other observable this callback may be registered on are ignored.
            if (sender == AppContext.getInstance().getOfficeStatus()) {
                if (pageListener != null) {
                    pageListener.updateOfficeStatus();
                }
                Log.d("ChatFragment", "Office status changed");
                if (presenter != null) {
                    ((ChatPresenter) presenter).refreshOfficeStatus();
                }
            }
        }
    };
    private final ActivityResultLauncher<Intent> activityLauncher;
    private boolean isPressed;
    private boolean isCanceled;
    private boolean isLoadingMore;
    private Feed currentMessage;
    private long recordStartTime;
    private boolean isMeetVisible;
    private int sidePadding;
    private boolean pendingInitialScroll;
    private int unreadCount;
    private Handler handler;

    public ChatFragment() {
        // registerForActivityResult has to be called before the fragment is created, so the
        // launcher is set up here rather than in a lifecycle callback. The returned text is handed
        // to sendPendingMessage.
        activityLauncher = registerForActivityResult(new TextResultContract(), text -> sendPendingMessage(text));
        isPressed = false;
        isCanceled = false;
        isLoadingMore = false;
        currentMessage = null;
        recordStartTime = 0L;
        isMeetVisible = false;
        sidePadding = 0;
        pendingInitialScroll = false;
        unreadCount = 0;
        // 0: recording timer tick, 2: delayed feed refresh, 3/4: reset press state, 5: parse link preview
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        long currentTimeMillis = System.currentTimeMillis();
                        // The first tick that finds recordStartTime at zero becomes time zero, so
                        // elapsed time counts from that tick, not from any earlier moment.
                        if (recordStartTime == 0L) {
                            recordStartTime = currentTimeMillis;
                        }
                        long elapsed = currentTimeMillis - recordStartTime;
                        // Recording stops at the first tick whose elapsed time reaches 59800 ms.
                        // With 200 ms ticks starting at 0, that is the tick at 59800, the 300th
                        // after the first.
                        if (elapsed >= 59800L) {
                            // Only the non-default style shows the popup, so only that style hides
                            // it. The default style shows the elapsed time in recordingTimeText
                            // instead.
                            if (!isDefaultStyle()) {
                                recordingPopup.hide();
                            }
                            stopRecording();
                        } else if (isRecording) {
                            if (isDefaultStyle() && recordingTimeText != null) {
                                recordingTimeText.setText(TimeFormatter.formatDuration(elapsed, "m:ss"));
                            }
                            sendMessageDelayed(obtainMessage(0), 200L);
                        }
                        break;
                    }
                    case 2:
                        ((ChatPresenter) presenter).refreshFeeds(true);
                        break;
                    // Drops any further queued resets, so one pending reset is handled once even
                    // if several were posted.
                    case 3:
                        handler.removeMessages(3);
                        isDragging = false;
                        isPressed = false;
                        isCanceled = false;
                        if (!isDragging && !isPressed) {
                            onTextOrVoiceClicked(false);
                        }
                        break;
                    case 4:
                        handler.removeMessages(4);
                        // While the press is still held, this delayed reset does nothing. Its
                        // queued copies were already removed above, so nothing here posts it
                        // again.
                        if (isPressed) {
                            return;
                        }
                        if (isRecording) {
                            stopRecording();
                        }
                        isDragging = false;
                        isPressed = false;
                        isCanceled = false;
                        onTextOrVoiceClicked(false);
                        break;
                    // The input text is read when the message is handled, not when it was posted,
                    // so a delayed post sees the latest text. Only the first URL is previewed.
                    case 5: {
                        String url = UrlPreviewUtil.findFirstUrl(messageInput.getText().toString());
                        if (!TextUtils.isEmpty(url)) {
                            UrlPreviewUtil.parse(url, new UrlPreviewUtil.ParseCallback() {
                                @Override
                                public void onParseError() {
                                    Log.e("ChatFragment", "onParseError");
                                }

                                @Override
                                public void onParsed(UrlPreviewUtil.UrlPreview preview) {
                                    // This is set asynchronously when parsing finishes. On a parse
                                    // error only a log line is written, and any earlier urlPreview
                                    // is kept.
                                    urlPreview = preview;
                                }
                            });
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Returns null for a null feed, a negative index, or an index at or past the end of the
     * attachment list.
     */
    private Document3 getItemAt(Feed feed, int index) {
        if (feed == null || index < 0)
            return null;

        List<Document3> items = feed.loadEmailAttachments();
        return (index < items.size()) ? items.get(index) : null;
    }

    private void onSttStateChanged(SttState state) {
        switch (state) {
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
                Log.d("ChatFragment", "onViewCreated: {} ignored!", state);
                break;
        }
    }

    private void openAttachment(Feed feed) {
        // Does nothing unless the feed is of type 200 and still has an active attachment. Only the
        // first ready part is opened.
        if (feed == null || !hasActiveAttachment(feed) || feed.getFeedType() != 200)
            return;

        BinderPage part = findFirstReadyPart(feed);
        if (part == null)
            return;

        String path = part.getVectorPath();
        Uri data = null;
        // The local vector path is preferred, and a content Uri is built only if that file exists.
        // Otherwise the remote vector URL is parsed.
        if (TextUtils.isEmpty(path)) {
            path = part.getVectorUrl();
            if (!TextUtils.isEmpty(path))
                data = Uri.parse(path);
        } else {
            File file = new File(path);
            if (file.exists())
                data = UriHelper.getUriForFile(AppContext.getAppContext(), file);
        }

        // Neither a local path nor a URL is available, so there is nothing to open.
        if (TextUtils.isEmpty(path))
            return;

        // Speech-to-text state is reset before another screen is opened for the file.
        resetSttState();

        // Page types other than these leave the STT reset in place but open nothing.
        switch (part.getPageType()) {
            case 30:
            case 70:
                FragmentNavigator.viewFile(AppContext.getAppContext(), data);
                break;
            case 40:
                FragmentNavigator.playFile(AppContext.getAppContext(), data);
                break;
            default:
                break;
        }
    }

    /**
     * Gives 10 for the primary language, for no adapter, or for an unmatched selection, 20 for the
     * secondary language and 30 for the tertiary one.
     */
    private int getSttLocaleIndex() {
        int localIndex = 10;
        if (actionSheetAdapter != null) {
            String lang = actionSheetAdapter.getSelectedItem();
            if (!TextUtils.equals(lang, getString(StringRes.speech_language_primary))) {
                if (TextUtils.equals(lang, getString(StringRes.speech_language_secondary))) {
                    localIndex = 20;
                } else if (TextUtils.equals(lang, getString(StringRes.speech_language_tertiary))) {
                    localIndex = 30;
                }
            }
        }
        return localIndex;
    }

    // Releases the image request held by a recycled list item view.
    private static void clearImage(View view) {
        // Views in the list are expected to carry a ChatListViewAdapter.ViewHolder tag or none at
        // all. Any other tag type throws ClassCastException.
        ChatListViewAdapter.ViewHolder tag = (ChatListViewAdapter.ViewHolder) view.getTag();
        if (tag != null && tag.imageView != null) {
            Glide.with(AppContext.getAppContext()).clear(tag.imageView);
        }
    }

    /**
     * Acts only when ref exists, is not deleted and has objects. Each branch then opens the first
     * of the feed's own referenced objects, not of ref's.
     */
    private void openMessageFile(Feed item, BinderReference ref, PageType type) {
        if (item == null)
            return;

        List<BaseObject> items;
        if (ref != null && !ref.isDeleted() && (items = ref.getObjects()) != null &&
                !items.isEmpty()) {
            // The Board passed to the navigator carries only the binder's board id.
            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            // Each feed type checks that its own reference is not deleted before opening anything.
            // Feed types other than these three open nothing.
            if (item.getFeedType() == 606) {
                if (!item.getTodoReference().isDeleted()) {
                    items = item.getReferencedObjects();
                    if (items != null && !items.isEmpty()) {
                        BaseObject object = items.get(0);
                        if (object != null) {
                            Navigator.openTodoAttachment(getContext(), board, item.getTodo(), object);
                        }
                    }
                }
            } else if (item.getFeedType() == 1206) {
                if (!item.getSignatureReference().isDeleted()) {
                    items = item.getReferencedObjects();
                    if (items != null && !items.isEmpty()) {
                        BaseObject object = items.get(0);
                        if (object != null) {
                            Navigator.openSignatureAttachment(getContext(), board, item.getFeedOriginalSignatureFile(), object);
                        }
                    }
                }
            } else if (item.getFeedType() == 1231) {
                if (!item.getTransactionReference().isDeleted()) {
                    items = item.getReferencedObjects();
                    if (items != null && !items.isEmpty()) {
                        BaseObject object = items.get(0);
                        if (object != null) {
                            Navigator.openTransactionAttachment(getContext(), board, item.getTransaction(), object);
                        }
                    }
                }
            }
        }
    }

    private void toggleFeedMark(Feed feed) {
        // The presenter is read once, so the null check and the call use the same reference.
        Presenter currentPresenter = presenter;
        if (currentPresenter != null) {
            ((ChatPresenter) currentPresenter).markFeed(feed, !feed.isMarked());
        }
    }

    private void handleSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        // Going back to idle hides the speech input UI and returns focus, with the keyboard, to
        // the text input.
        updateInputVisibility(false);
        AndroidUtils.showKeyboard(messageInput);
    }

    private w_2 setInputText(CharSequence sequence) {
        messageInput.setText(sequence);
        // Always returns null. Callers get no w_2 from this method.
        return null;
    }
}
