/*
 * Shows one binder's conversation as a message list with a composer for text, replies, edits and
 * voice messages, and serves as the view of a ChatPresenter. onCreate reads the UserBinder from
 * the arguments and builds the presenter and view models, onCreateView inflates a themed layout,
 * and onViewCreated finds the views, builds messageAdapter and the typing-hint handler, then
 * attaches the presenter. The presenter answers through ChatView callbacks such as setListItems,
 * showBatch and notifyItemsAdded, which change the adapter and scroll the list. A row long press
 * may pass a 2FA check, buildContextMenu fills a popup, and handleChatMenu runs the picked entry;
 * an ActionItem event swaps binders through setupBinder.
 */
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
import app.members.SingleChoiceAdapter;
import mvp.MvpFragment;
import app.mvp.Presenter;
import contract.TextResultContract;
import app.util2.TimeFormatter;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import contact.FeedRecord;
import feature.FeatureToggles;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Binder2;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.res.FeatureFlags;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.FileActionRules;
import util.FileChecks;
import app.util2.FilePermissions;
import util.FileRestrictions;
import app.util2.FileRules;
import util.MediaItemRules;
import app.util2.WorkflowUtil;
import app.util2.UserCapUtil;
import app.workspace.MepCoreManager;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.MenuItem;
import android.view.MotionEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import config.AppConfig;
import app.chat.ChatController;
import app.envelope.EnvelopeManager;
import app.esign.flow.SignFlowDetailsFragment;
import feed.MessageStatus;
import kotlin.Unit;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.model2.Submission;
import app.model2.WorkflowStep;
import org.parceler.Parcels;
import app.res.DrawableIds;
import app.res.PluralsRes;
import app.todo2.TodoDetailsFragment;
import app.util2.TransactionMessages;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import android.text.TextWatcher;
import android.view.ViewTreeObserver;
import androidx.fragment.app.FragmentManager;
import app.res.Placeholders;
import app.res.ViewIds2;
import app.model2.Folder;
import app.model2.Binder2;
import util.AlertHelper;
import app.util2.FragmentHelper;
import app.util2.MemberListUtils;
import app.util2.Preferences;
import util.UploadLimits;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;
import app.res.ColorRes;
import app.res.LayoutRes;
import app.color.ThemeColors;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import file.browser.AttachmentCallbacks;
import app.model2.User;
import app.util2.DisplayNameUtils;
import app.util2.CommentUtil;
import app.util2.FileOpener;
import app.core.UserModel;
import app.event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import resource.Resource;
import parcel.ParcelUtil;
import android.view.inputmethod.InputMethodManager;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import app.model2.TaskEntity;
import app.call.util.ClipboardUtil;
import app.util2.LaunchWebAppCallback;
import app.binder.select.BinderListFragment;
import app.binder.select.ForwardBinderFragment;
import app.datetime.DateTimePickers;
import app.util3.ListUtils;
import clipboard.ClipboardHelper;
import meet.MeetLinkBuilder;
import dialog.AlertDialogBuilder;
import android.view.animation.Animation;
import androidx.fragment.app.FragmentActivity;
import app.core.ObjectCache;
import app.interactor.Callback2;
import folder.SelectFolderFragment;
import app.model2.MeetRecord;
import app.model2.BoardUser;
import app.model2.PositionComment;
import permission.PermissionHelper;
import app.res.ColorRes2;
import app.util2.DisplayNameUtils;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import android.widget.Toast;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import app.actionobject.AudioItemViewHolder;
import app.model2.TemplateEntity;
import app.util2.ViewModelFactory;
import app.util2.DownloadTracker;
import app.util2.MepChannelUtil;
import app.util2.ToastUtil;
import app.interactor.ResultCallback;
import java.net.MalformedURLException;
import java.net.URL;
import theme.ThemeManager;
import android.view.Gravity;
import java.util.Arrays;
import app.interactor.BinderRepository;
import app.model2.FeedObject;
import app.workspace.AclManager;
import meet.MeetActionHandler;
import meetedit.MeetEditRequest;
import session.SessionCache;
import android.app.Activity;
import androidx.fragment.app.Fragment;
import app.res.AppRegistry;
import com.belrazo.binder.ui.page.PageFragment;
import ezvcard.VCard;
import app.call4.CallLauncher;
import livechat.MepClientDelegate;
import app.meet.MeetInfo;
import app.model2.Bot;
import app.util2.ContactHelper;
import app.util2.AdapterUtil;
import org.greenrobot.eventbus.Subscribe;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.event.ActionItem;
import app.util2.ArchiveUtils;
import insets.WindowInsetsHelper;
import app.res.FeatureConfig;
import androidx.fragment.app.FragmentTransaction;

/**
 * A page in the chatter screen shows messages of a user to user or group chat.
 * <p>
 * Chat screen for one binder, which also serves as the view for a ChatPresenter and as the
 * listener for its list, composer, status panel and audio playback; setupBinder must run before
 * most callbacks, since they use binder, presenter and chatViewModel.
 */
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

    /**
     * BroadcastReceiver that refreshes or resets the speech-to-text helper. Any other action, or a
     * broadcast that arrives before sttHelper exists, is ignored.
     */
    class ChatBroadcastReceiver extends BroadcastReceiver {
        /**
         * onViewCreated registers this receiver with LocalBroadcastManager for exactly the four
         * actions tested below, replacing any earlier instance first, and onDestroy unregisters
         * it. Because registration happens before sttHelper is created in the same method, and
         * onDestroy sets sttHelper to null before unregistering, a broadcast can arrive while the
         * helper is missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            if (sttHelper == null) {
                return;
            }
            // ACTION_REFRESH, ACTION_STT_REFRESH and ACTION_STT all lead to the same refresh of
            // the speech-to-text helper; only ACTION_STT_RESET resets it, so adding a new action
            // to the filter also needs a branch here or it is silently dropped.
            if (BinderEvents.ACTION_REFRESH.equals(action) || BinderEvents.ACTION_STT_REFRESH.equals(action)
                    || BinderEvents.ACTION_STT.equals(action)) {
                sttHelper.refresh();
            } else if (BinderEvents.ACTION_STT_RESET.equals(action)) {
                sttHelper.reset();
            }
        }
    }

    /**
     * Chooses the Navigator screen that openPage opens for a page or file: the normal page view,
     * the comment view, the annotation view, auto recording, or the edit view. Callers pick the
     * value from the row action, for example NORMAL_PAGE for a PAGE tap and EDIT_PAGE for an
     * EDIT_PAGE tap in onItemAction.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * Despite its name, onTouch uses this as the drag threshold in pixels: once a finger moves
     * more than 20 px from its down point on either axis, dragging is set and buildContextMenu
     * refuses to open a popup. For example a move of 15 px right and 25 px down counts as a drag
     * because of the vertical part.
     */
    private static int pageSize = 20;
    private MXActionBanner actionBanner;
    private ProgressBar progressBar;
    private MXBinderArchiveBanner archiveBanner;
    private SwipeRefreshLayout swipeRefresh;
    private MXCommonBanner commonBanner;
    /**
     * Mention source for messageInput. onCreate creates it with the binder, the auto-mention
     * listener filters it with the text typed after '@', showKeys and showTeams reload its members
     * and bots, and sendMessage reads its members to find the names mentioned in the outgoing
     * text.
     */
    private LayerHolder chatContext;
    private TextView bannerText;
    private ConversationView delegate;
    private Button actionButton;
    private Button audioButton;
    private View recordingView;
    private ChatListener chatListener;
    private RecordingPopup recordingPopup;
    private SingleChoiceAdapter actionSheetAdapter;
    private ViewGroup backgroundContainer;
    private TextView titleText;
    /**
     * Issues runtime permission requests for this fragment. The request codes used here are 20190
     * in checkRecordPermission, 20160 in showSelectionPicker and 20150 in checkOpenIn; each
     * request carries a callback that runs the follow-up action.
     */
    private final PermissionHelper<ChatFragment> permissionRequester = PermissionHelper.from(this);
    private ViewGroup contentContainer;
    private AudioPlaybackManager audioPlaybackManager;
    private TextView recordingTimeText;
    private Button inviteButton;
    private ImageView badgeView;
    private Button inputActionButton;
    private RelativeLayout inputContainer;
    private View headerBar;
    private MaterialButton expandButton;
    private View statusBar;
    private View headerView;
    private ImageView avatarView;
    /**
     * Last preview parsed for the first URL in the composer; it is written only by the parse
     * callback that handler message 5 starts after typing pauses.
     */
    private UrlPreviewUtil.UrlPreview urlPreview;
    private View footerView;
    private View binderHeader;
    private View inviteHeader;
    private ChatStatusPanel connectPanel;
    private MaterialCardView headerCard;
    private FlexibleRichTextView richTextView;
    private View emptyView;
    /**
     * Speech-to-text view helper built in onViewCreated from the root view and draftHandler; the
     * broadcast receiver refreshes or resets it, onSttIconClick starts and stops it,
     * applyDraftText stops it, and onDestroy destroys it and sets it to null.
     */
    private STTViewHelper sttHelper;
    private Button sendButton;
    private View inactiveView;
    private MaterialButton inputModeButton;
    private LinearLayout actionLayout;
    private PageListener pageListener;
    /**
     * The composer. Most methods that touch it check it for null first, because it only exists
     * after setupControlBar runs inside onViewCreated.
     */
    private EmojiconAutoMentionedTextView messageInput;
    /**
     * The binder shown by this chat. onCreate reads it from the UserBinderVO argument through
     * getUserBinder; setupBinder replaces it and also writes it back into the arguments, so
     * getSourceBoardId and getUserBinder then report the new board.
     */
    private UserBinder binder;
    private DialogListenerHost dialogHost;
    private ListView messageList;
    private LoadingDialog loadingDialog;
    private LinearLayout bottomBar;
    private ViewGroup attachmentBar;
    private TextView statusText;
    private TextView typingText;
    private TextView actionText;
    private Handler uiHandler;
    /**
     * Text that applyDraftText placed in the composer when an edit started. onClick on the send
     * button compares the composer with it, so pressing send on unchanged text only leaves edit
     * mode without sending anything.
     */
    private String draftText;
    private View chatMaskView;
    private ContextThemeWrapper themedContext;
    private MaterialButton expandButton2;
    private ChatBroadcastReceiver broadcastReceiver;
    private View inputEmptyView;
    private View overlayButton;
    private FlexibleRichTextView previewTextView;
    /**
     * True while a voice message is being recorded by holding a button (long press on
     * inputModeButton or the audio button in other styles). It differs from recording, which
     * becomes true only when the presenter calls startRecording(Feed) back with the feed to upload
     * into.
     */
    private boolean isRecording;
    /**
     * Away-alert manager created lazily by showSearchResults over chatMaskView; refreshAttachments
     * dismisses its alert when its backup user turns up in the observed member list.
     */
    private PingUserAlertsManager attachmentController;
    /**
     * Despite its name, holds the X coordinate of the last ACTION_DOWN seen by onTouch; together
     * with density, which holds the Y coordinate, it measures how far the finger has moved.
     */
    private float startY;
    private TextView hintView;
    /**
     * Despite its name, holds the resting X position of inputContainer, captured on the first
     * touch of inputModeButton while it is still 0. resetButtonAnimation slides the container back
     * by its current X minus this value.
     */
    private float downY;
    private LinearLayout typingLayout;
    private boolean isScrolling;
    private TextView meetText;
    /**
     * Blink on the recording dot started by startBlinkAnimation in the default style;
     * stopRecording and discardRecording cancel it.
     */
    private AlphaAnimation blinkAnimation;
    private LinearLayout actionBar;
    private LinearLayout meetLayout;
    private RelativeLayout recordLayout;
    private ImageView recordIcon;
    private View dividerView;
    private TextView newMessageText;
    private boolean isDragging;
    /**
     * Composer mode read by updateHintAndIcon and sendMessage: 0 sends a quick message, 1 and 2
     * send a text message with a link preview, and each value has its own hint and icon.
     * sendMessage and resetToDefault set it back to 2, and onSaveInstanceState keeps it under
     * CHAT_OPTION across recreation.
     */
    private int inputMode = 2;
    /**
     * Set when the text first contains '@' so loadMentionMembers runs once per composing session
     * instead of on every keystroke; onTextChanged clears it when the text becomes empty, so the
     * next '@' loads members again.
     */
    private boolean mentionActive = false;
    /**
     * Users currently named in the typing hint, each mapped to the time of their last typing
     * signal. typingHandler reads and changes it while holding the fragment's monitor, and
     * onDestroy and the remove-hints message clear it under the same lock.
     */
    private Map<BoardUser, Long> pendingTimes = new HashMap<>();
    /**
     * Time of the last typing notification sent to the presenter; onTextChanged sends another only
     * when more than 4000 ms have passed. sendMessage resets it to 0, so the first keystroke after
     * a send notifies at once.
     */
    private long lastRefreshTime = 0L;
    /**
     * Target for showSelectionPicker: showItemDialog opens pendingFeed when set, else
     * pendingResource, else pendingPage. onItemsLoaded fills one of the last two and clears
     * pendingFeed, while menu entry 114 sets pendingFeed and clears these two.
     */
    Document2 pendingResource = null;
    BinderPage pendingPage = null;
    /**
     * A feed to scroll to once it is in the list. It comes from the BinderFeedVO argument or from
     * updateRecord when a pushed feed is not loaded yet; setListItems and refreshList retry the
     * scroll, and a successful scroll sets it back to null.
     */
    private Feed lastFeed = null;
    private String pendingText = null;
    /**
     * Set by onTouch once a finger on the list has moved beyond pageSize and cleared on the next
     * down or up; while it is set buildContextMenu returns without showing a popup, so a scroll
     * that ends in a long press opens no menu.
     */
    private boolean dragging = false;
    /**
     * Despite its name, holds the resting X position of inputModeButton, captured on its first
     * touch while still 0; resetButtonAnimation moves the button back by the difference between
     * its current X and this value.
     */
    private float alphaValue = 0.0F;
    private float lastY = 0.0F;
    /**
     * Reused two-element buffer for getLocationInWindow in updateFloatingIconPosition, so no array
     * is allocated on every touch move.
     */
    private int[] anchorLocation = new int[2];
    /**
     * Count shown in the jump badge by setBadge. When the list comes to rest, the scroll listener
     * clears the badge as soon as any of the last newMessageCount rows is on screen.
     */
    private int newMessageCount = 0;
    private int accentColor = 0;
    private boolean isEditing = false;
    /**
     * When false, the long-press and double-tap gestures switch the composer to voice mode before
     * recording starts.
     */
    private boolean canSendMessages = true;
    /**
     * Set by closeChatView; the next setListItems then scrolls to the last row through resetState
     * and clears the flag, instead of selecting the last item.
     */
    private boolean closing = false;
    /**
     * Refreshes the office status in the page listener and the presenter when the observable that
     * changed is the app's office status; onDestroyView removes this callback from the app
     * settings.
     */
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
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
    /**
     * Final and assigned in the constructor because registerForActivityResult must be called
     * before the fragment is created. onAction and menu entry 169 set currentMessage and launch it
     * with no input; the text that comes back goes to sendPendingMessage, which edits that
     * message.
     */
    private final ActivityResultLauncher<Intent> activityLauncher;
    private boolean isPressed;
    private boolean isCanceled;
    private boolean isLoadingMore;
    /**
     * Message the composer is bound to while replying, editing or waiting for an activity result.
     * While it is set, saveDraft skips saving, onTextChanged hides the send button, and
     * sendMessage with isWorkflow chooses the presenter call from its feed type.
     * clearCurrentMessage sets it back to null.
     */
    private Feed currentMessage;
    /**
     * Start of the current voice recording in milliseconds. startRecording(Feed) sets it to 0, so
     * the first timer tick stamps the real start time and later ticks measure against it.
     */
    private long recordStartTime;
    private boolean isMeetVisible;
    private int sidePadding;
    /**
     * Set by onNewMessagesBarClick when the unread row is not loaded yet; the next older batch in
     * showBatch then scrolls to the last-read row, or asks the presenter for more until that row
     * appears.
     */
    private boolean pendingInitialScroll;
    private int unreadCount;
    private Handler handler;

    public ChatFragment() {
        // The activity result is free text handed to sendPendingMessage, which uses it to edit
        // currentMessage.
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
                    // Recording timer tick. Each tick re-posts itself 200 ms later while
                    // isRecording, updating the m:ss label in the default style; hands-free
                    // recordings set isRecording false and get no further ticks after the first.
                    case 0: {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (recordStartTime == 0L) {
                            recordStartTime = currentTimeMillis;
                        }
                        // Trace: a start stamp of 1000 and a current time of 60800 give an elapsed
                        // 59800, which reaches the limit, so the recording stops and is uploaded;
                        // this keeps every recording under a minute. In the non-default style the
                        // recording popup is hidden first.
                        long elapsed = currentTimeMillis - recordStartTime;
                        if (elapsed >= 59800L) {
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
                    // Posted by notifyFeedChanged when the list is swiped to refresh; the
                    // presenter reloads the feeds.
                    case 2:
                        ((ChatPresenter) presenter).refreshFeeds(true);
                        break;
                    // Posted 3000 ms after the composer enters voice mode with autoSend set; it
                    // clears the press flags and returns to text mode, so an unused voice mode
                    // times out.
                    case 3:
                        handler.removeMessages(3);
                        isDragging = false;
                        isPressed = false;
                        isCanceled = false;
                        if (!isDragging && !isPressed) {
                            onTextOrVoiceClicked(false);
                        }
                        break;
                    // Posted 300 ms after the finger lifts from inputModeButton during a hold
                    // recording. If a new press has started in the meantime it leaves things
                    // alone; otherwise it stops and uploads the recording and returns to text
                    // mode.
                    case 4:
                        handler.removeMessages(4);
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
                    // Posted 1000 ms after the last text change when URL previews are enabled;
                    // afterTextChanged removes and re-posts it on every change, so the first URL
                    // in the text is parsed only once typing pauses for a second.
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
     * Returns the email attachment at the given index of the feed, or null for a null feed, a
     * negative index, or an index at or past the end. For example with three attachments, index 2
     * returns the last and index 3 returns null.
     */
    private Document3 getItemAt(Feed feed, int index) {
        if (feed == null || index < 0)
            return null;

        List<Document3> items = feed.loadEmailAttachments();
        return (index < items.size()) ? items.get(index) : null;
    }

    /**
     * Observer of draftHandler's speech-to-text state, registered in onViewCreated: idle gives the
     * composer back with the keyboard, listening blocks typing, recognizing only logs, and any
     * other state is logged as ignored.
     */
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

    /**
     * Opens the first annotatable page of a feed of type 200 outside the chat. A local vector path
     * wins and is turned into a content Uri through UriHelper when the file exists; without a path
     * the vector URL is parsed instead. Page types 30 and 70 go to a file viewer, 40 to a player,
     * and other types open nothing. A path that is set but names a missing file leaves data null,
     * and null is what is passed on.
     */
    private void openAttachment(Feed feed) {
        if (feed == null || !hasActiveAttachment(feed) || feed.getFeedType() != 200)
            return;

        BinderPage part = findFirstReadyPart(feed);
        if (part == null)
            return;

        String path = part.getVectorPath();
        Uri data = null;
        if (TextUtils.isEmpty(path)) {
            path = part.getVectorUrl();
            if (!TextUtils.isEmpty(path))
                data = Uri.parse(path);
        } else {
            File file = new File(path);
            if (file.exists())
                data = UriHelper.getUriForFile(AppContext.getAppContext(), file);
        }

        if (TextUtils.isEmpty(path))
            return;

        // Stops any voice-message playback and unlocks orientation before another screen takes
        // over.
        resetSttState();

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
     * Maps the label selected in actionSheetAdapter to 10, 20 or 30 by comparing it with three
     * string resources: the primary label, an unmatched label, or no adapter at all give 10.
     * onDialogResult passes the result as the edit option for a recurring meet.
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
        // Views in the list are expected to carry a ChatListViewAdapter.ChatItemHolder tag or none at
        // all. Any other tag type throws ClassCastException.
        ChatListViewAdapter.ChatItemHolder tag = (ChatListViewAdapter.ChatItemHolder) view.getTag();
        // Glide keeps a request per target view; clearing it when the list recycles a row stops an
        // old thumbnail from loading into a row that now shows another message.
        if (tag != null && tag.thumbnailImage != null) {
            Glide.with(AppContext.getAppContext()).clear(tag.thumbnailImage);
        }
    }

    /**
     * Opens the first object referenced by a feed of type 606, 1206 or 1231. The ref argument only
     * gates the call: it must be present, not deleted and have references. The objects actually
     * opened come from item.getReferencedObjects, and each branch also requires its own reference
     * on the feed not to be deleted. Navigator gets a Board that carries only the current binder's
     * id.
     */
    private void openMessageFile(Feed item, BinderReference ref, PageType type) {
        if (item == null)
            return;

        List<BaseObject> items;
        if (ref != null && !ref.isDeleted() && (items = ref.getReferences()) != null &&
                !items.isEmpty()) {
            Board board = new Board();
            board.setBoardId(binder.getBoardId());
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
        // Copies presenter into a local before the null check, so the field cannot change between
        // the check and the call.
        Presenter currentPresenter = presenter;
        if (currentPresenter != null) {
            ((ChatPresenter) currentPresenter).markFeed(feed, !feed.isMarked());
        }
    }

    /**
     * Reached when speech-to-text returns to idle: the composer is shown again, unblocked and
     * focused with the keyboard, undoing what handleSttListening did.
     */
    private void handleSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        updateInputVisibility(false);
        AndroidUtils.unblockInput(messageInput);
        AndroidUtils.showKeyboard(messageInput);
    }

    /**
     * Text updater handed to EditorViewModel by showMentionPicker, so the mention dialog writes
     * the finished text back into the composer.
     */
    private Unit setInputText(CharSequence sequence) {
        messageInput.setText(sequence);
        // Always returns null. Callers get no Unit from this method.
        return null;
    }
    /**
     * Style and permission source taken from the ChatController cached for this board; null when
     * no controller is cached. When present it decides the chat style, whether chat actions are
     * allowed, whether voice is allowed and whether input is allowed, and supplies the colours and
     * time windows used by buildContextMenu.
     */
    private ChatListener bannerStyle;
    private UrlPreviewUtil.LinkPreview lastMeta;
    private Button toggleButton;
    private View emptyHeader;
    /**
     * Page listener for the ACD banner, created in onViewCreated only for ACD binders;
     * onDestroyView detaches it and onDestroy destroys it.
     */
    private PageListener acdBannerHelper;
    /** Refreshes the ACD banner when the live-chat boards change. */
    private final app.workspace.ChangeListener<UserBinder> acdListener = new app.workspace.ChangeListener<UserBinder>() {
        @Override
        public void onItemsCreated(java.util.Collection<UserBinder> items) {
            onItemsUpdated(items);
        }

        @Override
        public void onItemsUpdated(java.util.Collection<UserBinder> items) {
            if (acdBannerHelper != null) {
                acdBannerHelper.updateOfficeStatus();
            }
        }

        @Override
        public void onItemsDeleted(java.util.Collection<UserBinder> items) {
            onItemsUpdated(items);
        }
    };
    private TextView countView;
    /**
     * The list adapter, built in onViewCreated with the presenter as its item view holder. Every
     * ChatView callback checks it for null because onDestroy releases it and sets it to null.
     */
    private ChatListViewAdapter messageAdapter;
    /**
     * Wrapped feed of the voice message being recorded; notifyItemsAdded compares it with each
     * arriving feed, stops any recording still running when its feed arrives, and clears it.
     */
    private FeedRecord selectedItem;
    private TextView headerText;
    private LinearLayout actionContainer;
    /**
     * ChatController cached in ObjectCache for this board under the key "ChatController". Each
     * callback it exposes, when set, replaces the fragment's own behaviour: the ready, enabled,
     * contact, contact info, user binder, feed items and opened chat callbacks are all checked
     * before the default path runs.
     */
    private ChatController chatController;
    /**
     * Tracks whether emptyHeader is currently a header of messageList, so it is added once and
     * removed once even when several callbacks ask for it.
     */
    private boolean headerAdded = false;
    /**
     * Part of the voice-button state: set by a confirmed single tap, and when set, entering voice
     * mode posts the 3000 ms timeout that returns to text mode. Stopping or discarding a recording
     * clears it.
     */
    private boolean autoSend;

    // Builds the popup menu for a chat item, choosing the entries by feed type and by the user's rights
    private void buildContextMenu(View view, final FeedRecord item){
        if(dragging)
            return;

        // The item ids added below are handled by handleChatMenu through onMessageMenuItem. Every
        // entry uses group 1; order 0 entries come first, then order 1 (add member), then order 2
        // (delete), since lower orders sort first in an Android menu.
        PopupMenu menu = new PopupMenu(requireContext(), view);
        menu.setOnMenuItemClickListener(menuItem -> onMessageMenuItem(item, menuItem));
        Menu menuWrapper = menu.getMenu();

        // Leaves any reply or edit mode before the menu opens, so a menu action never works
        // against a message that was bound earlier.
        clearCurrentMessage();

        final int type = item.getFeedType() == 600 ? 11 : item.getType(); // a to-do's row (kind 25) takes the to-do menu
        final Feed feed = item.getFeed();
        final int feedType = feed.getFeedType();
        final FlowItem flowItem = feed.getFlow();
        boolean bookmarked = flowItem != null && flowItem.isBookmarked();
        boolean favorite = feed.isFavorite();
        // Answers the per-user checks used below (open, download, share, move, pin, delete and so
        // on) from the feed's owner board and the current user.
        final FileActionRules permissions = new FileActionRules(feed.getOwner(), ChatSession.getCurrentUser());
        // check by business rules
        boolean hasFileShare = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestJoinTime(bannerStyle));
        boolean hasFileForward = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestRepeatTime(bannerStyle));
        boolean hasFileAssign = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestEndTime(bannerStyle));
        // The chat-actions feature flag is the default; a ChatController style replaces it with
        // its own isAllowed answer, which only gates kinds 0 and 1.
        boolean isEnabled = FeatureToggles.get().isEnabled(FeatureFlags.ALLOW_CHAT_ACTIONS);

        if(bannerStyle != null ){
            isEnabled = bannerStyle.isAllowed();
        }
        // True once the presenter has loaded its data; several reopen, edit and preview entries
        // require it.
        boolean isSelectable = isSelectingBinder();

        // The row kind decides the entries. Kinds 0 and 1 return with no menu when chat actions
        // are not allowed, and several branches return early for deleted objects or non-server
        // feeds; in those cases no popup is shown at all. Unknown kinds fall to default and show
        // an empty popup.
        switch(type){
            case 1:
                if(!isEnabled) return;

                if(flowItem != null) {
                    if (permissions.canOpen()) {
                        menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                    }
                    if (permissions.canToggleBookmark()) {
                        if (bookmarked)
                            menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                        else
                            menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                    }
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                if (permissions.canCopyLink()) {
                    menuWrapper.add(1, 103, 0, getString(StringRes.edit));
                }
                if (permissions.canDownload()) {
                    menuWrapper.add(1, 100, 0, getString(StringRes.download));
                }
                // Sharing needs both the business time window from the controller and the message
                // to be attached, plus the share permission.
                if (hasFileShare && FileChecks.isAttached(feed)) {
                    if(permissions.canShare())
                        menuWrapper.add(1, 111, 0, getString(StringRes.share));
                }
                if (permissions.canMove()) {
                    menuWrapper.add(1, 104, 0, getString(StringRes.move_to));
                }
                if (permissions.canPin()) {
                    menuWrapper.add(1, 147, 0, getString(StringRes.pin));
                }
                if (permissions.canUnpin()) {
                    menuWrapper.add(1, 148, 0, getString(StringRes.unpin));
                }
                if (permissions.canRename()) {
                    String pin = feed.getBoardComment().getPin();
                    menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(pin) ? StringRes.toggle_on : StringRes.toggle_off));
                }
                if (permissions.canRemove(feed.getBoardComment())) {
                    menuWrapper.add(1, 144, 0, getString(StringRes.remove_note));
                }
                // Delete needs the time window for forwarding, a removable message and the
                // reassign permission; the label depends on whether message recall is enabled.
                if (hasFileForward && FileChecks.isRemovable(feed) ) {
                    if(permissions.canReassign()) {
                        String title = FeatureToggles.get().isEnabled(FeatureFlags.RECALL_MESSAGE) ? getString(StringRes.delete_message) : getString(StringRes.delete);
                        menuWrapper.add(1, 101, 2, title);
                    }
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            case 0:
                if(!isEnabled) return;

                if (flowItem != null) {
                    if (permissions.canOpen()) {
                        menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                    }
                    if (permissions.canToggleBookmark()) {
                        if (bookmarked)
                            menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                        else
                            menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                    }
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                if (hasFileForward  && FileChecks.isRemovable(feed)) {
                    if(permissions.canReassign()) {
                        String title = FeatureToggles.get().isEnabled(FeatureFlags.RECALL_MESSAGE) ? getString(StringRes.delete_message) : getString(StringRes.delete);
                        menuWrapper.add(1, 105, 2, title);
                    }
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            // Kind 24 builds its entries from the feed type: 102, 260, 1206 and 1231 each have
            // their own set and ids, while select message and add member are shared.
            // downloadRestricted hides download and share when the file the feed refers to is
            // restricted.
            case 24: {
                boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                if (feedType == 102) {
                    if (permissions.canToggleFavorite() && flowItem.getStatus() != 80) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (!downloadRestricted && permissions.canDownload()) {
                        menuWrapper.add(1, 100, 0, getString(StringRes.download));
                    }
                    if (!downloadRestricted && hasFileShare && FileChecks.isAttached(feed) && permissions.canShare()) {
                        menuWrapper.add(1, 121, 0, getString(StringRes.share));
                    }
                    if (hasFileForward && FileChecks.isRemovable(feed) && permissions.canReassign()) {
                        menuWrapper.add(1, 119, 2, getString(StringRes.delete));
                    }
                } else if (feedType == 260) {
                    // A read-only row of feed type 260 gets no favourite, download, share or
                    // delete entries.
                    if (!item.isReadOnly()) {
                        if (permissions.canToggleFavorite()) {
                            menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                        }
                        if (!downloadRestricted && permissions.canDownload()) {
                            menuWrapper.add(1, 100, 0, getString(StringRes.download));
                        }
                        if (!downloadRestricted && hasFileShare && FileChecks.isAttached(feed) && permissions.canShare()) {
                            menuWrapper.add(1, 121, 0, getString(StringRes.share));
                        }
                        if (hasFileForward && FileChecks.isRemovable(feed) && permissions.canReassign()) {
                            menuWrapper.add(1, 124, 2, getString(StringRes.delete));
                        }
                    }
                } else if (feedType == 1206) {
                    MediaItem mediaItem = feed.getMediaItem();
                    if (mediaItem.isDeleted()) {
                        return;
                    }
                    if (permissions.canEditItem()) {
                        menuWrapper.add(1, 154, 0, getString(StringRes.edit));
                    }
                    if (permissions.canForward()) {
                        menuWrapper.add(1, 155, 0, getString(StringRes.forward));
                    }
                    if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                        menuWrapper.add(1, 156, 0, getString(StringRes.mark_done));
                    }
                    List<BaseObject> attachments = mediaItem.getAttachments();
                    // Each attachment must pass canDeleteFile against the controller's earliest
                    // end time; a BinderPage is judged by its file and any other object is judged
                    // as null. A null or empty attachment list leaves canDeleteAll true, so only
                    // the item rules decide. The same check repeats for feed type 1231 and for
                    // kind 25.
                    long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                    // every attachment has to be deletable
                    boolean canDeleteAll = true;
                    if (attachments != null) {
                        for (BaseObject attachment : attachments) {
                            Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                    : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                            if (!FilePermissions.canDeleteFile(file, endTime)) {
                                canDeleteAll = false;
                                break;
                            }
                        }
                    }
                    if (canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                        menuWrapper.add(1, 157, 2, getString(StringRes.delete));
                    }
                } else if (feedType == 1231) {
                    MediaItem mediaItem = feed.getReplyMediaItem();
                    if (mediaItem.isDeleted()) {
                        return;
                    }
                    if (permissions.canEditItem()) {
                        menuWrapper.add(1, 158, 0, getString(StringRes.edit));
                    }
                    if (permissions.canForward()) {
                        menuWrapper.add(1, 159, 0, getString(StringRes.forward));
                    }
                    if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                        menuWrapper.add(1, 160, 0, getString(StringRes.mark_done));
                    }
                    List<BaseObject> attachments = mediaItem.getAttachments();
                    long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                    // every attachment has to be deletable
                    boolean canDeleteAll = true;
                    if (attachments != null) {
                        for (BaseObject attachment : attachments) {
                            Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                    : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                            if (!FilePermissions.canDeleteFile(file, endTime)) {
                                canDeleteAll = false;
                                break;
                            }
                        }
                    }
                    if (canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                        menuWrapper.add(1, 161, 2, getString(StringRes.delete));
                    }
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Meet rows. A deleted meet gets no menu. Feed type 804 never gets the forward entry,
            // only a log line, but it is the only meet type that can offer select message. Share
            // needs an inviteable meet, write rights on it, the share permission and meetings
            // enabled in the group settings.
            case 9: {
                if (feed.isMeetDeleted()) {
                    return;
                }
                if (flowItem != null && permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }
                if (feed.getFeedType() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (permissions.canSendToChat()) {
                    menuWrapper.add(1, 113, 0, getString(StringRes.forward));
                }
                UserBinder meet = feed.getMeet();
                boolean hasLink = BinderUtil.canWriteMeet(meet);
                boolean isOnline = MepCoreManager.getInstance().getGroupManager().getSettings().isMeetEnabled();
                if (BinderUtil.isInviteable(meet) && permissions.canShare() && hasLink && isOnline) {
                    menuWrapper.add(1, 118, 0, getString(StringRes.share));
                }
                if (!feed.isActorActive() && feedType == 804) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 0, getString(StringRes.add_member));
                }
                break;
            }
            // File and media rows. Only server feeds get a menu, so a message still uploading
            // shows none. Restricted rows skip preview, team feed, reply and bookmark. Move, pin
            // and unpin are withheld for images and videos, and download is offered only to kind
            // 7.
            case 8:
            case 5:
            case 10:
            case 7:
            case 12:
            case 28: {
                if (!feed.isServerFeed()) {
                    return;
                }
                final boolean isImage    = FileRules.isImage(feed.getFirstPage());
                final boolean isVideo    = FileRules.isVideo(feed.getFirstPage());
                if (!item.isRestricted()) {
                    BinderPage page = feed.getFirstPage();
                    if (isSelectable && isImage && FileRules.isPreviewable(page)) {
                        menuWrapper.add(1, 164, 0, getString(StringRes.preview));
                    }
                    if (isSelectable && isImage && MyProfileInteractorImpl.getInstance().getOrganization().isTeamEnabled()) {
                        menuWrapper.add(1, 142, 0, getString(StringRes.add_to_team_feed));
                    }
                    if (flowItem != null) {
                        boolean isNonPreviewFile = feed.getFirstPage() == null;
                        Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type, isNonPreviewFile);
                        // Reply is offered for a feed without a first page only when opening
                        // non-preview files is switched on.
                        if ((FeatureToggles.get().isEnabled(FeatureFlags.OPEN_NON_PREVIEW_FILE) || !isNonPreviewFile) && permissions.canOpenChat()) {
                            menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                        }
                        if (permissions.canToggleBookmark()) {
                            if (bookmarked)
                                menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                            else
                                menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                        }
                    }
                }

                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                // pages.get(0) is cast to BinderPage; with no pages defaultPage stays null and
                // FileRules decides how null is treated for the star and mark-done entries.
                BinderPage defaultPage = null;
                if (feed.getPages().size() > 0) {
                    defaultPage = (BinderPage) feed.getPages().get(0);
                }
                if (FileRules.isDocument(defaultPage) && permissions.canStar()) {
                    menuWrapper.add(1, 115, 0, getString(StringRes.star_page));
                }
                if (type == 7 && permissions.canDownload()) {
                    menuWrapper.add(1, 100, 0, getString(StringRes.download));
                }
                if(permissions.canViewDetails()){
                    menuWrapper.add(1, 140, 0, getString(StringRes.message_info));
                }
                if (permissions.canEditItem()) {
                    menuWrapper.add(1, 117, 0, getString(StringRes.edit));
                }
                if (permissions.canForward()) {
                    menuWrapper.add(1, 113, 0, getString(StringRes.forward));
                }
                if (permissions.canMove() && !isImage && !isVideo) {
                    menuWrapper.add(1, 139, 0, getString(StringRes.move_to));
                }
                if (permissions.canPin() && !isImage && !isVideo) {
                    menuWrapper.add(1, 149, 0, getString(StringRes.pin));
                }
                if (permissions.canUnpin() && !isImage && !isVideo) {
                    menuWrapper.add(1, 150, 0, getString(StringRes.unpin));
                }
                if (!FileRules.isDocument(defaultPage) && permissions.canMarkDone()) {
                    menuWrapper.add(1, 114, 0, getString(StringRes.mark_done));
                }
                if (permissions.canRename()) {
                    String pin = feed.getFile().getPin();
                    menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(pin) ? StringRes.toggle_on : StringRes.toggle_off));
                }
                // The delete check asks FilePermissions about the feed's file using the assign
                // time window and the latest workflow of a Board built from the current binder's
                // id, plus the join permission.
                Board junitBoard = new Board();
                junitBoard.setBoardId(binder.getBoardId());
                if (FilePermissions.canOpenFile(feed.getFile(), hasFileAssign, junitBoard.getLatestWorkflow(), false) && permissions.canJoin()) {
                    menuWrapper.add(1, 136, 2, getString(StringRes.delete));
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // To-do rows. Nothing is added for a read-only row or a feed without a to-do. Reopen,
            // edit item and the reminder entry are offered only when the to-do has no assignee,
            // and the reminder entry only when the edit-item entry was not added; its label
            // depends on whether a reminder time is set.
            case 11: {
                if (!item.isReadOnly()) {
                    final TodoItem todo = feed.getTodo();
                    if (todo != null) {
                        if (permissions.canOpenChat()) {
                            menuWrapper.add(1, 138, 0, getString(StringRes.reply));
                        }
                        boolean hasAssignee = todo.getAssignee() != null;
                        if (canReopenTodo(todo) && !hasAssignee) {
                            menuWrapper.add(1, 167, 0, StringRes.reopen);
                        }
                        boolean hasMenu = false;
                        if (isOpenTodo(todo) && !hasAssignee) {
                            menuWrapper.add(1, 151, 0, StringRes.edit_item);
                            hasMenu = true;
                        }
                        if (canEditOpenTodoRemind(todo) && !hasAssignee
                                && !hasMenu) {
                            if (todo.getReminderTime() > 0L) {
                                menuWrapper.add(1, 152, 0, StringRes.edit_reminder);
                            } else {
                                menuWrapper.add(1, 152, 0, StringRes.set_reminder);
                            }
                        }
                        if ((feedType == 600 ||
                                feedType == 601 ||
                                feedType == 604) && permissions.canToggleFavorite()) {
                            menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                        }
                        if (!todo.isCompleted() && permissions.canEditItem()) {
                            menuWrapper.add(1, 107, 0, getString(StringRes.edit));
                        }
                        if (permissions.canRename() && (feedType == 600 || feedType == 604)) {
                            String note = todo.getNote();
                            menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off));
                        }
                        // Delete needs the to-do delete flag and canTransfer, and either an
                        // unfinished to-do or the reassign permission.
                        if ((!todo.isCompleted() || permissions.canReassign())
                                && FeatureToggles.get().isEnabled(FeatureFlags.TODO_DELETE) && permissions.canTransfer(todo)
                        ) {
                            menuWrapper.add(1, 108, 2, getString(StringRes.delete));
                        }
                        if ((feedType == 600 ||
                                feedType == 601 ||
                                feedType == 604) && !feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                        if (BinderUtil.canAddMember(feed.getOwner())) {
                            menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                        }
                    }
                }
                break;
            }
            // Signature rows. No menu without a signature file. Status 40 with a flow offers
            // reply. The larger set opens for status 0, status 20, or status 30 on a self-sign
            // feed, because && binds tighter than || in the condition below.
            case 22: {
                Binder2 signatureFile = feed.getFeedSignatureFile();
                if(signatureFile == null){
                    return;
                }

                int fileStatus = signatureFile.getStatus();
                if (fileStatus == 40 && flowItem != null && permissions.canViewChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }

                if(fileStatus == 0 ||
                   fileStatus == 20 ||
                    fileStatus == 30 && feed.isFeedSelfSign()){

                    if (flowItem != null) {
                        if (permissions.canViewChat()) {
                            menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                        }
                        if (permissions.canToggleBookmark()) {
                            if (bookmarked)
                                menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                            else
                                menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                        }
                    }
                    // Status 0 gets no favourite entry even inside the larger set.
                    if(fileStatus != 0 && permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }

                    Binder2 fileOriginal = feed.getFeedOriginalSignatureFile();
                    // Whether the binder's host is the signed-in user feeds the edit permission
                    // check below.
                    final boolean hostEnabled = binder.getHost().isSignedInUser();
                    if(WorkflowUtil.canReopenContent(fileOriginal) && isSelectingBinder() && (MepCoreManager.getInstance().getAclManager().isActive() || binder.isBoardType100())){
                        menuWrapper.add(1, 168, 0, StringRes.reopen);
                    }
                    // ACD binders get no edit entries
                    if(!binder.isAcd() && isSelectingBinder() && !fileOriginal.isClosed() && BinderActionUtil.canEditEntity(hostEnabled, fileOriginal) && (binder.isBoardType100() || MepCoreManager.getInstance().getAclManager().isActive())){
                        menuWrapper.add(1, 163, 0, StringRes.edit_item);
                    }
                    if (permissions.canRename() &&
                            (feed.isFeedSelfSign() || fileStatus == 20)) {
                        String desc = fileOriginal.getDescription();
                        menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(desc) ? StringRes.toggle_on : StringRes.toggle_off));
                    }
                    // ACD binders get no delete entry; otherwise it needs view and link rights,
                    // and status 20 or loaded presenter data.
                    if(!binder.isAcd() && FilePermissions.canViewFile(fileOriginal)  && permissions.canLink()
                            && (fileStatus == 20 || isSelectable)){
                        menuWrapper.add(1, 135, 2, getString(StringRes.delete));
                    }
                }
                if((fileStatus == 20 || fileStatus == 30)
                        && !feed.isActorActive()){
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Kind 15 offers reply, favourite, share, delete, select message and add member, each
            // behind its own permission; share also checks that the file under the flow's feed is
            // not restricted.
            case 15: {
                if (permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                if (flowItem != null && !FileRestrictions.isRestricted(FileChecks.getReference(flowItem.getFeed())) && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                    menuWrapper.add(1, 122, 0, getString(StringRes.share));
                }
                if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                    menuWrapper.add(1, 134, 2, getString(StringRes.delete));
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Kind 2: a read-only row keeps only add member; otherwise favourite, download and
            // share depend on the file not being restricted.
            case 2: {
                if (!item.isReadOnly()) {
                    boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                    if (permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (!downloadRestricted && permissions.canDownload()) {
                        menuWrapper.add(1, 100, 0, getString(StringRes.download));
                    }
                    if (!downloadRestricted && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                        menuWrapper.add(1, 123, 0, getString(StringRes.share));
                    }
                    if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                        menuWrapper.add(1, 124, 2, getString(StringRes.delete));
                    }
                    if (!feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Kind 25: feed type 605 gets download, share and delete entries, while other feed
            // types get the to-do attachment entries; those entries need an undeleted attachment
            // item, and delete also needs an unfinished to-do.
            case 25: {
                if (!item.isReadOnly()) {
                    if (permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(item.getFeed().isFavorite() ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (feed.getFeedType() == 605) {
                        boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                        if (!downloadRestricted && permissions.canDownload()) {
                            menuWrapper.add(1, 100, 0, getString(StringRes.download));
                        }
                        if (!downloadRestricted && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                            menuWrapper.add(1, 125, 0, getString(StringRes.share));
                        }
                        if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                            menuWrapper.add(1, 126, 2, getString(StringRes.delete));
                        }
                        if (!feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                    } else {
                        MediaItem mediaItem = feed.getTodoMediaItem();
                        if (mediaItem.isDeleted()) {
                            return;
                        }
                        if (permissions.canEditItem()) {
                            menuWrapper.add(1, 128, 0, getString(StringRes.edit));
                        }
                        if (permissions.canForward()) {
                            menuWrapper.add(1, 130, 0, getString(StringRes.forward));
                        }
                        if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                            menuWrapper.add(1, 132, 0, getString(StringRes.mark_done));
                        }
                        List<BaseObject> attachments = mediaItem.getAttachments();
                        long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                        // every attachment has to be deletable
                        boolean canDeleteAll = true;
                        if (attachments != null) {
                            for (BaseObject attachment : attachments) {
                                Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                        : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                                if (!FilePermissions.canDeleteFile(file, endTime)) {
                                    canDeleteAll = false;
                                    break;
                                }
                            }
                        }
                        if (!feed.getTodo().isCompleted() && canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                            menuWrapper.add(1, 127, 2, getString(StringRes.delete));
                        }
                        if (!feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Transaction rows. The reminder label depends on whether the transaction has more
            // than 0 steps. Reopen, edit and delete need a transaction with a start time other
            // than 0; without one only select message (for feed type 1220) and the note toggle
            // remain.
            case 29:
            case 32: {
                Transaction transaction = feed.getTransaction();
                if (permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, StringRes.reply);
                }
                if(permissions.canViewTransaction(transaction)) {
                    if (transaction.getTotalSteps() > 0L) {
                        menuWrapper.add(1, 165, 0, StringRes.edit_reminder);
                    } else {
                        menuWrapper.add(1, 165, 0, StringRes.set_reminder);
                    }
                }
                if (transaction != null && transaction.getStartTime() != 0) {
                    final boolean hostEnabled = binder.getHost().isSignedInUser();
                    if(isSelectingBinder() && WorkflowUtil.canReopenContent(transaction)){
                        menuWrapper.add(1, 166, 0, StringRes.reopen);
                    }
                    if(isSelectingBinder() && WorkflowUtil.canEditContent(transaction)){
                        menuWrapper.add(1, 162, 0, StringRes.edit_item);
                    }
                    if (permissions.canRename()){
                        String note = feed.getTransaction().getDescription();
                        menuWrapper.add(1, 143, 0, TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off);
                    }
                    // Delete needs no completer, not overdue unless the data is loaded, edit
                    // rights for the host, and a reassignable transaction.
                    if (transaction.getCompletedBy() == null
                            && (!transaction.isOverdue() || isSelectable)
                            && BinderActionUtil.canEditEntity(hostEnabled, transaction)
                            && transaction.isReassignable()) {
                        menuWrapper.add(1, 146, 2, StringRes.delete);
                    }
                    if (feed.getFeedType() == 1220 && !feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, StringRes.select_message);
                    }
                } else {
                    if (feed.getFeedType() == 1220 && !feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, StringRes.select_message);
                    }
                    if (permissions.canRename()){
                        String note = feed.getTransaction().getDescription();
                        menuWrapper.add(1, 143, 0, TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off);
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            // Kind 6 offers only select message and add member.
            case 6:
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            default:
                break;
        }

        // show menu
        menu.show();
    }
    /**
     * Voice playback manager with this fragment as its callback, created on first use by
     * ensureAttachmentHelper and released in onDestroy.
     */
    private AudioPlaybackManager attachmentHelper;
    /**
     * Activity-scoped ChatViewModel obtained in onViewCreated; it carries the draft text, the
     * compose result and the speech-to-text state that the fragment observes.
     */
    private ChatViewModel draftHandler;
    /**
     * Fragment-scoped BinderViewModel that watches the board; onStart observes its request state
     * and member list, and it also adds files and invites the backup user.
     */
    private BinderViewModel chatAdapter;
    /**
     * Wrapped feed that uploadRecording sends the recorded file for; set together with
     * selectedItem in startRecording(Feed).
     */
    private FeedRecord recordingFeedRecord;
    /**
     * True from startRecording(Feed) until stopRecording or discardRecording. Touch handlers use
     * it to tell a press that starts a recording from one that happens during a recording.
     */
    private boolean recording;
    /**
     * Despite its name, holds the Y coordinate of the last ACTION_DOWN seen by onTouch, paired
     * with startY for the drag check.
     */
    private float density;
    private LinearLayout footerLayout;
    /**
     * Unread count of the binder when the chat opened, taken in onCreate when no feed or sequence
     * argument is given. updateUnreadIndicator shows it in the footer, onNewMessagesBarClick
     * compares it with the loaded rows, and setListItems sets it to 0 when no read or access time
     * exists.
     */
    private int initialUnread = 0;
    /**
     * Set by setSendAllowed; isInputEnabled requires it, and through shouldShowPlaceholder it
     * decides whether the toolbar button shows.
     */
    private boolean inputEnabled = true;
    /**
     * Once the user taps the unread footer, selects a message, or scrolls past the last-read row,
     * the unread footer stays hidden for the rest of this view.
     */
    private boolean footerHidden = false;

    /**
     * The item after the finished one is played only when it is from the same actor.
     * Otherwise orientation is unlocked, unless a recording is in progress.
     */
    private void handleDuplicateMessage(FeedRecord existItem) {
        FeedRecord target = messageAdapter.getNextItem(existItem);
        if (target != null && existItem != null) {
            Feed feed = target.getFeed();
            Feed incomingFeed = existItem.getFeed();

            String existActorId = feed.getActorId();
            String incomingActorId = incomingFeed.getActorId();
            // Called from onItemFinished, so consecutive voice messages from one sender play one
            // after another; a different sender, or no next item, ends the chain.
            if (TextUtils.equals(existActorId, incomingActorId)) {
                bindItem(target);
                return;
            }
        }

        // Orientation stays locked while recording; otherwise finishing playback releases it.
        if (!recording) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
    }

    /**
     * Reached when speech-to-text starts listening: the empty area is hidden and the composer is
     * blocked so typing cannot mix with dictated text.
     */
    private void handleSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        AndroidUtils.blockInput(messageInput);
    }

    /**
     * Selection updater handed to EditorViewModel by showMentionPicker: it reads the cursor
     * position from the text the dialog had and puts the composer's cursor at that same index.
     */
    private Unit restoreSelection(CharSequence oldContent) {
        int selection = Selection.getSelectionStart(oldContent);
        Selection.setSelection(messageInput.getText(), selection);
        return null;
    }

    /**
     * force false, reached through confirmAction and onFeedActionDeclined, edits; force true,
     * reached through confirmDelete and onFeedActionAccepted, reopens. Each kind checks its state
     * first: a signature edit needs it not closed and a reopen needs a pending signature; a
     * transaction edit needs it not completed and a reopen needs it reopenable; a to-do edit needs
     * it not done and a reopen needs it done.
     */
    private void openWorkflowAction(int action, Feed feed, boolean force) {
        switch (action) {
            case 163:
            case 168: {
                Binder2 padFile = feed.getFeedOriginalSignatureFile();
                if (padFile == null) {
                    return;
                }
                if (!force && padFile.isClosed()) {
                    return;
                }
                if (force && !padFile.isPendingSignature()) {
                    return;
                }
                Bundle args = new Bundle();
                args.putBoolean("esign_action_reopen", force);
                startActivity(ESignActivity.newEditIntent(requireContext(), padFile.getObjectId(), padFile, null, null, 4,
                        true,
                        args));
                break;
            }
            case 162:
            case 166: {
                Transaction transaction = feed.getTransaction();
                if (transaction == null) {
                    return;
                }
                if (!force && transaction.isCompleted()) {
                    return;
                }
                if (force && !transaction.isReopenable()) {
                    return;
                }
                Intent intent = NewActionActivity.createTransactionReopenIntent(requireContext(), transaction.getObjectId(), transaction, force, false, null);
                startActivity(intent);
                break;
            }
            case 151:
            case 167: {
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    return;
                }
                if (!force && todo.isDone()) {
                    return;
                }
                if (force && !todo.isDone()) {
                    return;
                }
                Intent intent = NewActionActivity.createTodoReopenIntent(requireContext(), todo.getObjectId(), todo, force);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Despite its name, stops voice-message playback and unlocks orientation. It runs before
     * leaving the chat to open a page or attachment, when playback is paused during onPause, and
     * when the playing message is deleted.
     */
    private void resetSttState() {
        if (attachmentHelper != null) {
            attachmentHelper.stopPlayback();
        }
        AndroidUtils.lockOrientation(false, getHostActivity());
    }

    private void handleSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }

    /**
     * Send handler handed to EditorViewModel by showMentionPicker; it ignores its argument and
     * clicks the send button, which reads whatever text is now in the composer.
     */
    private Unit performSendClick(String content) {
        sendButton.performClick();
        return null;
    }

    /**
     * No profile opens for a missing, own, removed or team actor, or for a client or internal user
     * whose names are hidden in the group settings. It then needs the member profile flag, and
     * returns when presenter.canEditItem reports true for the user. Otherwise the member is copied
     * into a BinderMemberVO and sent in a local broadcast that another component handles.
     */
    private void openMemberProfile(FeedRecord feedbox) {
        if (feedbox == null) {
            return;
        }
        Feed feed = feedbox.getFeed();
        BoardUser user = feed.getActor();
        if (user == null || user.isMyself() || user.isRemoved() ||
                user.isTeam() ||
                (user.isClientUser() && !MepCoreManager.getInstance().getGroupManager().getSettings().isClientNameVisible()) ||
                (user.isInternalUser() && !MepCoreManager.getInstance().getGroupManager().getSettings().isUserNameVisible())
        ) {
            Log.w("ChatFragment", "openMemberProfile: invalid member!");
            return;
        }

        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.MEMBER_PROFILE)) {
            return;
        }
        if (presenter != null && presenter.canEditItem(user)) {
            return;
        }

        Intent intent = new Intent(BinderEvents.ACTION_OPEN_MEMBER_PROFILE);
        BinderMemberVO memberVO = new BinderMemberVO();
        memberVO.copyFrom(user);
        intent.putExtra("BinderMemberVO", Parcels.wrap(memberVO));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Only a record with a send state is changed; the whole list is then redrawn, because the row
     * showing the record is not looked up.
     */
    private void setMessageStatus(FeedRecord feedRecord, MessageStatus status) {
        if (feedRecord != null && feedRecord.getSendState() != null) {
            feedRecord.getSendState().setStatus(status);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a presenter whose isPaused reports true and with inputEnabled set; when a
     * ChatController style exists its allowsInput must agree as well.
     */
    private boolean isInputEnabled() {
        if (bannerStyle != null) {
            return presenter != null && presenter.isPaused() && bannerStyle.allowsInput() && inputEnabled;
        } else {
            return presenter != null && presenter.isPaused() && inputEnabled;
        }
    }

    /**
     * Always returns true so the popup treats every click as handled.
     */
    private boolean onMessageMenuItem(FeedRecord feedRecord, MenuItem menuItem) {
        handleChatMenu(menuItem, feedRecord);
        return true;
    }

    /**
     * Opens the transaction as a workflow step preview, with preview type 102 and the step's
     * temporary view token. The step position is 0 when the latest workflow of the current board
     * reports isFirst, otherwise the number WorkflowUtil finds for this transaction.
     */
    private void openTransactionDetails(WorkflowStep step, Transaction tempTransaction) {
        if (tempTransaction == null) {
            return;
        }
        Bundle arguments = new Bundle();
        BinderTransactionVO binderTransactionVO = new BinderTransactionVO();
        binderTransactionVO.copyFrom(tempTransaction);
        arguments.putParcelable("BinderTransactionVO", Parcels.wrap(binderTransactionVO));
        arguments.putString("binderId", tempTransaction.getBoardId());
        arguments.putBoolean("show_toolbar", true);
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putBoolean("workflow_step_object_mock", true);
        arguments.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        arguments.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        arguments.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, tempTransaction));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                ActionDetailsFragment.class.getName(), arguments, "ActionDetailsFragment");
    }

    /**
     * Mode 0 uses the message hint with its icon and 4 dp padding, mode 1 the task hint with its
     * icon, and mode 2 the reply hint with no icon and no padding. Other values leave the composer
     * unchanged, and so does a missing composer.
     */
    private void updateHintAndIcon() {
        switch (inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_MESSAGE);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(DrawableIds.MESSAGE_HINT_ICON), null, null, null);
                    messageInput.setCompoundDrawablePadding(FragmentNavigator.dpToPx(getHostActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_TASK);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(DrawableIds.TASK_HINT_ICON), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_REPLY);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    /**
     * Voice messages need the controller style to allow voice (or no style), an enabled session
     * (true when no ACL manager exists), and voice messages enabled in the app config. The result
     * decides the visibility of the mode button, the send button and the action-container margins.
     */
    private boolean canRecordVoice() {
        boolean isSessionValid = true;
        if (MepCoreManager.getInstance().getAclManager() != null) {
            isSessionValid = MepCoreManager.getInstance().getAclManager().isSessionEnabled();
        }

        return (bannerStyle == null || bannerStyle.isVoiceAllowed()) && isSessionValid && AppConfig.isVoiceMessageEnabled();
    }

    private void startSttRecognition() {
        sttHelper.start();
    }

    /**
     * Opens the e-sign file as a workflow step preview; each signee of the file is copied into a
     * BinderSigneeVO so the details screen receives the real signee list, and the step position is
     * found as in openTransactionDetails.
     */
    private void openSignFlowDetails(WorkflowStep step, Binder2 originalFile) {
        Bundle arguments = new Bundle();
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(originalFile);
        arguments.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        arguments.putString("binderId", binder.getBoardId());
        arguments.putString("workflow_binder_id", binder.getBoardId());
        arguments.putString("workflow_not_started_step_item_id", originalFile.getId());
        arguments.putString("workflow_step_id", step.getId());
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putBoolean("workflow_step_object_mock", true);
        arguments.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        arguments.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        arguments.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, originalFile));
        List<BinderSigneeVO> binderSignees = new ArrayList<>();
        for (Submission signeeObj : originalFile.getSignees()) {
            BinderSigneeVO vo = new BinderSigneeVO();
            vo.copyFrom(signeeObj);
            binderSignees.add(vo);
        }
        arguments.putParcelable("workflow_esign_real_signees", Parcels.wrap(binderSignees));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), arguments, "SignFlowDetailsFragment");
    }

    private void hideHeaderView() {
        if (overlayButton != null) {
            overlayButton.setVisibility(View.GONE);
        }
    }

    private void focusInputAndShowKeyboard() {
        messageInput.requestFocus();
        FragmentNavigator.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void openTodoDetails(WorkflowStep step, TodoItem tempTodoItem) {
        Bundle args = new Bundle();
        BinderTodoVO binderTodoVO = new BinderTodoVO();
        binderTodoVO.copyFrom(tempTodoItem);
        args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        args.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, tempTodoItem));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    /**
     * Update the unread indicator layout if needed.
     */
    private void updateUnreadIndicator() {
        // Without permission for the presenter, the footer is left as it is.
        if (presenter != null && !presenter.hasPermission()) {
            return;
        }

        if (messageList == null || footerLayout == null || messageAdapter == null) {
            Log.e("ChatFragment", "updateUnreadIndicator(), no instances");
            return;
        }

        // The footer hides when the last-read row is on screen or the first row is visible. Trace:
        // rows 10 to 20 visible, last read at 40 and initialUnread 5 with the footer not
        // dismissed: it shows a plural like "5 unread messages" and stores 5 as the view's tag.
        int lastRead = messageAdapter.getScrollPosition();
        if ((lastRead >= messageList.getFirstVisiblePosition() && lastRead <= messageList.getLastVisiblePosition()) || messageList.getFirstVisiblePosition() == 0) {
            footerLayout.setVisibility(View.GONE);
        } else {
            if (initialUnread > 0 && !footerHidden) {
                footerLayout.setVisibility(View.VISIBLE);
                countView.setText(getResources().getQuantityString(PluralsRes.UNREAD_MESSAGES, initialUnread, initialUnread));
                countView.setTag(initialUnread);
            } else {
                footerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazily creates the playback manager, with this fragment receiving its progress and
     * completion callbacks.
     */
    private void ensureAttachmentHelper() {
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlaybackManager(this);
        }
    }

    /**
     * Selects the adapter's last index, counted without header views; posted from the input's
     * focus change.
     */
    private void scrollToBottom() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Reached through onOverflowClicked, which the invite button's click listener calls.
     */
    private void onSttIconClick(View view) {
        Log.d("ChatFragment", "performSttIconClick: ");
        // The idle state starts recognition, after the record permission check; listening stops
        // and has what was heard recognized. Every other state is logged and ignored.
        switch (draftHandler.currentSttState()) {
            case STT_IDLE:
                checkRecordPermission(this::startSttRecognition);
                break;
            case STT_LISTENING:
                sttHelper.stop();
                break;
            default:
                Log.w("ChatFragment", "performSttIconClick: status ignored!");
                break;
        }
    }

    /**
     * Needs the feed from startRecording(Feed) and an attached activity; without either the file
     * is neither uploaded nor discarded. The duration is read from the file's metadata, an empty
     * value counts as 0, and any failure while reading logs and returns. Trace: 650 ms gives 0.65
     * and the recording is discarded; 1200 ms gives 1.2 and it is uploaded with the voice-message
     * title and its status set back to normal.
     */
    private void uploadRecording() {
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (recordingFeedRecord != null && getHostActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration;
            try (FileInputStream stream = new FileInputStream(filePath)) {
                retriever.setDataSource(stream.getFD());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(durationText)) {
                    duration = Long.parseLong(durationText);
                } else {
                    duration = 0L;
                }
            } catch (Throwable e) {
                Log.e("ChatFragment", "uploadRecording()", e);
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // recordings not longer than 0.8 seconds are discarded
            if (duration / 1000.0 > 0.8) {
                if (presenter != null) {
                    presenter.uploadVoiceMessage(recordingFeedRecord.getFeed(), filePath, duration, getHostActivity().getString(StringRes.VOICE_MESSAGE));
                }
                setMessageStatus(recordingFeedRecord, MessageStatus.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    /**
     * Error codes 200, 201 and 606 make checkTwoFactorThenShowMenu run the ChatController's 2FA
     * check before the row's menu opens; any other code opens the menu at once.
     */
    private boolean isTransientError(FeedRecord feedRecord) {
        int errorCode = feedRecord.getErrorCode();
        return errorCode == 200 || errorCode == 201 || errorCode == 606;
    }

    /**
     * Toolbar button click when the presenter uses an action sheet: the ChatController's ready
     * callback receives the view and does the rest, and nothing happens without one.
     */
    private void notifyViewClicked(View view) {
        if (chatController != null && chatController.getReady() != null) {
            chatController.getReady().onCallback(view, null);
        }
    }

    /**
     * Prepares the recorder, shows the voice layout and asks the presenter to start; the presenter
     * answers with startRecording(Feed), which starts the timer. A null file path is only logged
     * and is still passed to the presenter.
     */
    private void startRecording() {
        Log.d("ChatFragment", "preStartRecording");
        AudioRecorder.getInstance().prepareRecording();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (filePath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }
        toggleVoiceLayout(true);
        if (presenter != null) {
            presenter.startVoiceRecording(filePath);
        }
    }

    /**
     * The toolbar button shows only when input is enabled, no message is bound to the composer,
     * and the composer is empty.
     */
    private boolean shouldShowPlaceholder() {
        return isInputEnabled() && currentMessage == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    /**
     * With a ChatController enabled callback and the toolbar collapsed, a TwoFactorCallback
     * decides whether the options open; otherwise the toolbar state flips and the action bar
     * follows it.
     */
    private void onAddFileClick(View view) {
        if (chatController != null && chatController.getEnabled() != null && !toggleButton.isSelected()) {
            // a 2FA check runs before the file options are shown
            chatController.getEnabled().onCallback(toggleButton, new TwoFactorCallback(this));
        } else {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleOption();
            updateControlBarState();
        }
    }

    private void insertMention(Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(TransactionMessages.getDisplayTitle(feed))) {
            return;
        }

        // reset and clear all references first.
        clearCurrentMessage();
        boolean isMyInbox = false;

        if (feed.getActor() != null) {
            isMyInbox = binder.isInbox() && feed.getActor().isTransactionEnabled();
        }
        String name = isMyInbox ? MepCoreManager.getInstance().getGroupManager().getCurrentUser().getDisplayName() : TransactionMessages.getDisplayTitle(feed).trim();
        name = String.format("@%s", name);
        int cursor = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        editable.insert(cursor, cursor > 0 ? String.format(" %s ", name) : String.format("%s ", name));
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        // focus the input after a short delay
        messageInput.postDelayed(() -> {
            focusInputAndShowKeyboard();
        }, 200L);
    }

    private boolean isDefaultStyle() {
        return ChatListener.Style.STYLE_DEFAULT == getChatStyle();
    }

    /**
     * Touch listener on the composer; returning false leaves the event to the text field itself,
     * so typing and selection still work inside the scrolling list.
     */
    private static boolean disallowParentIntercept(View view, MotionEvent motionEvent) {
        // keep the parent from intercepting the touch so the content can scroll
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        FragmentNavigator.hideKeyboard(getHostActivity(), messageInput);
    }

    /**
     * Feed type 200 has an active attachment when any page is annotatable; type 260 when its page
     * comment has media longer than 0; every other type has none. openAttachment requires this
     * before opening anything.
     */
    private boolean hasActiveAttachment(Feed feed) {
        if (feed == null){
            return false;
        }
        int feedType = feed.getFeedType();

        if(feedType == 200) {

            List<BinderPage> pages = feed.getPages();

            if(pages == null){
                return  false;
            }

            for (BinderPage page : pages) {
                if (page != null && page.isAnnotatable()) {
                    return true;
                }
            }

            return false;
        }else if (feedType == 260) {
            MediaItem mediaItem = feed.getPageComment();
            return mediaItem.hasMedia() && mediaItem.getMediaDuration() > 0;
        } else {
            return false;
        }
    }

    /**
     * Long-click on the composer shows the keyboard; returning false lets the platform's own
     * long-click handling, such as text selection, still run.
     */
    private boolean onTouchFocus(View v) {
        FragmentNavigator.showKeyboard(messageInput.getContext(), messageInput);
        return false;
    }

    /**
     * Drafts are stored under "C_" plus the source board id, the same key saveDraft writes in
     * onDestroyView. The stored draft replaces the composer text and is removed afterwards even
     * when the composer is missing, so a draft is restored at most once.
     */
    private void restoreDraft() {
        String sourceId = getSourceBoardId();
        if (TextUtils.isEmpty(sourceId)) {
            return;
        }

        String key = String.format("C_%s",sourceId);
        String content = DraftStore.get(key, null);
        if (messageInput != null && !TextUtils.isEmpty(content)) {
            Editable editable = messageInput.getText();
            editable.replace(0, editable.length(), content);
        }
        DraftStore.remove(key);
    }

    /**
     * Only a BinderPage or a Document2 with an owner board can open; playback stops and
     * orientation unlocks before the Navigator screen chosen by the page type opens.
     */
    private void openPage(Feed feed, PageType type, BaseObject pageObj) {
        if (feed == null || type == null || pageObj == null) {
            return;
        }
        if (!(pageObj instanceof BinderPage) && !(pageObj instanceof Document2)) {
            return;
        }
        Board board = feed.getOwner();
        if (board == null) {
            return;
        }

        resetSttState();
        switch (type) {
            case NORMAL_PAGE:
                Navigator.navigateToPageView(getHostActivity(), board, pageObj);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToCommentAtPageView(getHostActivity(), board, null, pageObj);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageViewOpt(getHostActivity(), board, pageObj, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView(getHostActivity(), board, pageObj, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView(getHostActivity(), board, pageObj);
            default:
                break;
        }
    }

    /**
     * Pressing delete on an empty composer in mode 0 returns to the default mode and its hint.
     */
    private void handleEmptyInput() {
        if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
            resetToDefault();
        }
    }

    /**
     * Only a non-empty composer with no bound message is saved, so text typed for a reply or an
     * edit is never kept as a draft.
     */
    private void saveDraft() {
        String sourceId = getSourceBoardId();
        if (!TextUtils.isEmpty(sourceId)) {
            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText()) && currentMessage == null) {
                DraftStore.put(String.format("C_%s", sourceId), messageInput.getText().toString());
            }
        }
    }

    /**
     * Confirm callback of menu entry 108; the to-do is read again here because it may have been
     * deleted while the dialog was open.
     */
    private void onDeleteTodoConfirmed(Feed feed, DialogInterface dialog, int which) {
        TodoItem todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            Log.w("ChatFragment", "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
            return;
        }
        Transaction txn = feed.getTransaction();
        // A transaction with status code 75 is cancelled before the to-do is deleted.
        if (txn != null && txn.getStatusCode() == 75) {
            EnvelopeManager.cancel(null, txn);
        }
        presenter.deleteTodoOrFeed(feed, false);
    }

    private void onUnreadRefresh() {
        updateUnreadIndicator();
    }
    /**
     * Child fragment placed in child_fragment_container by initChildFragment;
     * updateControlBarState collapses it when the toolbar closes.
     */
    private DialogListenerHost chatSession;
    private RelativeLayout inputActionLayout;

    /**
     * Scrolls the list so that the item {@code offset} positions above the end is centered once laid out.
     */
    private void scrollToPosition(int offset) {
        if (offset < 0) {
            return;
        }
        // Trace: 50 rows including headers and offset 10 give position 40. The scroll waits for
        // the next layout, which notifyDataSetChanged at the end triggers, then another 600 ms;
        // the listener removes itself so it runs once.
        int position = getTotalItemCount() - offset;
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void scrollTo(int index) {
                if (messageAdapter != null) {
                    int top = 0;
                    // Index 0 is never measured and is selected at the top. Otherwise the row is
                    // measured at the list's width to centre it: a 1000 px list and a 200 px row
                    // give a top of 400, while a row at least as tall as the list is simply
                    // selected.
                    if (index > 0) {
                        View view = messageList.getAdapter().getView(index, null, messageList);
                        if (view != null) {
                            view.measure(View.MeasureSpec.makeMeasureSpec(messageList.getWidth(), View.MeasureSpec.AT_MOST),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            top = (messageList.getHeight() - view.getMeasuredHeight()) / 2;
                        }
                    }
                    if (top > 0) {
                        messageList.setSelectionFromTop(index, top);
                    } else {
                        messageList.setSelection(index);
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                messageList.postDelayed(() -> scrollTo(position), 600L);
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * The feed's signature is read again at confirm time, since it may have been deleted while the
     * dialog was open; deletability is judged on the object captured when the menu was used.
     */
    private void onDeleteSignatureConfirmed(Feed feed, Binder2 signatureFile, DialogInterface dialog, int which) {
        Binder2 current = feed.getSignatureFile();
        if (current != null && !current.isDeleted()) {
            if (!signatureFile.isDeletable()) {
                AlertHelper.showMessage(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteSignatureFile(feed);
            }
        } else {
            Log.d("ChatFragment", "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
        }
    }

    /**
     * Flips between voice and text mode in the styles that use a plain click instead of gestures.
     */
    private void onVoiceToggleClick(View view) {
        onTextOrVoiceClicked(!voiceMode);
    }

    /**
     * Closes the status panel before forwarding the click and its menu id to the presenter.
     */
    private void onMenuItemSelected(View view, String menuId) {
        if (connectPanel != null) {
            connectPanel.dismiss();
        }
        if (presenter != null) {
            ((ChatPresenter) presenter).onMenuItemClicked(view, menuId);
        }
    }

    /**
     * Same pattern as the signature case: the transaction is re-read at confirm time and
     * deletability is judged on the captured object.
     */
    private void onDeleteTransactionConfirmed(Feed feed, Transaction transaction, DialogInterface dialog, int which) {
        Transaction current = feed.getTransaction();
        if (current != null && !current.isDeleted()) {
            if (!transaction.isDeletable()) {
                AlertHelper.showMessage(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteTransaction(feed);
            }
        } else {
            Log.w("ChatFragment", "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
        }
    }

    /**
     * Despite its name, this is the positive button of confirmAction and opens the non-forced
     * (edit) path.
     */
    private void onFeedActionDeclined(int action, Feed feed, DialogInterface dialog, int which) {
        openWorkflowAction(action, feed, false);
    }

    /**
     * A null or empty text falls back to the composer's contents, and text that is only whitespace
     * sends nothing. isWorkflow true, used by the edit bar's send, chooses the call from
     * currentMessage's feed type; false chooses it from inputMode. Afterwards the composer is
     * cleared, the mode returns to 2, and the list scrolls to the end once the send is posted.
     */
    private void sendMessage(String text, boolean isWorkflow) {
        if (messageInput == null)
            return;
        if (TextUtils.isEmpty(text))
            text = messageInput.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (null != chatController) {
            chatController.reset();
        }
        if (null != presenter) {
            if (isWorkflow) {
                int actionStatus = currentMessage.getFeedType();
                // Feed type 260 comments on the workflow step, 605 provides more information, and
                // every other type replies to the feed with a link preview built against its media
                // item.
                if (actionStatus == 260) {
                    ((ChatPresenter) presenter).commentOnWorkflowStep(currentMessage,
                            text, MemberListUtils.findMentionedNames(text, chatContext.getMembers(), binder));
                } else if (actionStatus == 605) {
                    ((ChatPresenter) presenter).provideMoreInfo(currentMessage,
                            text, MemberListUtils.findMentionedNames(text, chatContext.getMembers(), binder));
                } else {
                    String linkJson = buildLinkPreviewJson(text, currentMessage.getMediaItem());
                    ((ChatPresenter) presenter).replyToFeed(currentMessage,
                            text, MemberListUtils.findMentionedNames(text, chatContext.getMembers(), binder), true, linkJson);
                    lastMeta = null;
                }
            } else {
                switch (inputMode) {
                    case 0: {
                        ((ChatPresenter) presenter).sendQuickMessage(text,
                                MemberListUtils.findMentionedNames(text, chatContext.getMembers(), binder));
                        break;
                    }
                    case 1:
                    case 2: {
                        String linkJson = buildLinkPreviewJson(text, null);
                        ((ChatPresenter) presenter).sendTextMessage(text, null, 0L, null, MemberListUtils.findMentionedNames(text, chatContext.getMembers(), binder), linkJson);
                        lastMeta = null;
                        break;
                    }
                }
                // The loading flag is cleared only on the non-workflow path.
                setSendingState(false);
            }
        }
        if (messageInput != null) {
            messageInput.setText("");
        }

        // clear the input mode
        inputMode = 2;
        updateHintAndIcon();

        // Always scroll to the last position when you just sent a message
        lastRefreshTime = 0L;
        messageList.post(() -> scrollToBottom());
    }

    /**
     * The option tagged REMIND_DATE_PICKER in the date-time picker clears the reminder by sending
     * a time of 0; other tags do nothing here.
     */
    private void onTransactionRemindOptionSelected(Transaction transaction, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((ChatPresenter) presenter).setTransactionReminder(transaction, 0L);
            }
        }
    }

    /**
     * withoutComment chooses the presenter call that confirms the status action alone; otherwise
     * the comment text is sent with it.
     */
    private void onStatusActionConfirmed(boolean withoutComment, String comment, DialogInterface dialog, int which) {
        if (withoutComment) {
            presenter.confirmStatusAction(connectPanel.feed);
        } else {
            presenter.confirmStatusActionWithComment(connectPanel.feed, comment);
        }
    }

    /**
     * The button starts disabled and is enabled by refreshSendChatUI. Its click handler depends on
     * the presenter: an action sheet hands the click to the ChatController, otherwise
     * onAddFileClick toggles the toolbar, and the action bar is synced to the restored state at
     * once.
     */
    private void setupToolbarButton(View view, boolean toggleStateOn) {
        toggleButton = view.findViewById(ViewIds2.btn_toolbar);
        toggleButton.setEnabled(false);
        updateToolbarButtonState(toggleStateOn);
        toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.CONTENT_SHARING) && isInputEnabled()) {
            // the stored tip flag is read but not used here
            ((Boolean) Preferences.get(AppContext.getAppContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener mode;
        if (presenter.usesActionSheet()) {
            mode = this::notifyViewClicked;
        } else {
            mode = this::onAddFileClick;
            updateControlBarState();
        }
        toggleButton.setOnClickListener(mode);
    }

    private void onTransactionRemindTimeSet(Transaction transaction, long time) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setTransactionReminder(transaction, time);
        }
    }

    private void onDeleteFileConfirmed(MediaItem item, DialogInterface dialog, int which) {
        presenter.deleteFile(item);
    }

    /**
     * Only the selected state and the accessibility description change here; updateControlBarState
     * shows or hides the action bar from that state.
     */
    private void updateToolbarButtonState(boolean pressed) {
        if (toggleButton != null) {
            toggleButton.setSelected(pressed);
            if (pressed) {
                toggleButton.setContentDescription(getResources().getString(StringRes.collapse_toolbar));
            } else {
                toggleButton.setContentDescription(getResources().getString(StringRes.expand_toolbar));
            }
        }
    }

    private void onTodoRemindOptionSelected(TodoItem todo, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((ChatPresenter) presenter).setTodoReminder(todo, 0L);
            }
        }
    }

    private void onFeedActionAccepted(int action, Feed feed, DialogInterface dialog, int which) {
        openWorkflowAction(action, feed, true);
    }

    /**
     * Three cases: after recreation any restored child is replaced by a new one; on first creation
     * a child is added; when the view is rebuilt while chatSession is still set, the existing
     * child is looked up again and gets the listener back.
     */
    private void initChildFragment(Bundle savedInstanceState) {
        // After recreation, any restored child in the container is replaced by a fresh instance
        // bound to the current parent fragment when that implements DialogListener.
        if (null != savedInstanceState) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            DialogListenerHost restoredChild = (DialogListenerHost) FragmentHelper
                    .findFragment(childFragmentManager, ViewIds2.child_fragment_container);
            if (null != restoredChild) {
                FragmentHelper.removeFragment(
                        getChildFragmentManager(), ViewIds2.child_fragment_container);
            }

            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            chatSession = DialogListenerHost.newInstance(fileListener(),
                    getSourceBoardId(), false, args);
            FragmentHelper.addFragment(getChildFragmentManager(), chatSession, null, ViewIds2.child_fragment_container);
        } else if (null == chatSession) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            chatSession = DialogListenerHost.newInstance(fileListener(),
                    getSourceBoardId(), false, args);
            FragmentHelper.addFragment(getChildFragmentManager(), chatSession, null,
                    ViewIds2.child_fragment_container);
        } else {
            chatSession = (DialogListenerHost) FragmentHelper
                    .findFragment(getChildFragmentManager(), ViewIds2.child_fragment_container);
            if (null != chatSession)
                chatSession.setListener(fileListener());
        }
    }

    /** The parent hears of files taken out of the picked-files panel, when it listens for them. */
    private DialogListenerHost.DialogListener fileListener() {
        // Null when the parent fragment does not implement the listener, so the child then reports
        // to nobody.
        return getParentFragment() instanceof DialogListenerHost.DialogListener
                ? (DialogListenerHost.DialogListener) getParentFragment() : null;
    }

    /**
     * Sets the to-do reminder to the time chosen in the picker; the date-time picker delivers it
     * as a timestamp.
     */
    private void onTodoRemindTimeSet(TodoItem todo, long time) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setTodoReminder(todo, time);
        }
    }

    /**
     * Positive button of the 3000 error dialog in setPageIndex; the presenter runs the action it
     * was holding.
     */
    private void onConfirmDialogPositive(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).confirmPendingAction();
        }
    }

    /**
     * Despite the parameter name hidden, true is used when an edit starts (applyDraftText) and
     * hides the send, toolbar, action and mode controls behind the empty view; false, from
     * clearCurrentMessage, restores them. The action container's margin goes on the right in the
     * default style and on the left otherwise.
     */
    private void setControlBarVisible(boolean hidden) {
        if (hidden) {
            onTextOrVoiceClicked(false);
            inputEmptyView.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            if (inputActionLayout != null)
                inputActionLayout.setVisibility(View.INVISIBLE);
            inputModeButton.setVisibility(View.INVISIBLE);
        } else {
            inputEmptyView.setVisibility(View.GONE);
            toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.INVISIBLE);
            if (inputActionLayout != null)
                inputActionLayout.setVisibility(View.VISIBLE);
            inputModeButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();

            if (getChatStyle() == ChatListener.Style.STYLE_DEFAULT) {
                params.setMargins(0, 0, getResources().getDimensionPixelSize(Placeholders.input_margin), 0);
            } else {
                params.setMargins(getResources().getDimensionPixelSize(Placeholders.input_margin), 0, 0, 0);
            }
            actionContainer.setLayoutParams(params);
        }
    }

    /**
     * Permission callback: runs the action at once when there is one. The int argument is the
     * request code handed over from checkRecordPermission and is not used.
     */
    private static void runIfNotNull(Runnable runnable, int delay) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Passes both confirmed options from the showNotice dialog to the presenter.
     */
    private void onOptionsConfirmed(boolean first, boolean second, DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).applyOptions(first, second);
        }
    }

    /**
     * Wires the composer: the mention adapter unless the presenter disables mentions, the mention
     * filter, the text watcher, focus and click listeners, long click, the delete key, the
     * dropdown anchor when the root has one, and the toolbar button with its saved state.
     */
    private void setupControlBar(final View view, Bundle savedInstanceState) {
        attachmentBar = view.findViewById(ViewIds2.layout_attachment_bar);

        messageInput = view.findViewById(ViewIds2.et_message);
        messageInput.setOnTouchListener((view1, event) -> disallowParentIntercept(view1, event));
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(chatContext);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMention(CharSequence prefix) {
                if (null != chatContext) {
                    chatContext.filter(prefix.toString());
                }
            }

            @Override
            public void onMentionClosed() {
                if (null != chatContext) {
                    MemberListUtils.refreshMemberStatus(chatContext);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            private void refreshExpand() {
                updateExpandButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change is pushed to the view model's draft so it survives view recreation.
                if (null != draftHandler)
                    draftHandler.updateDraft(s.toString());

                final boolean messageEntered = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    boolean hasInternetVisible = MepCoreManager.getInstance().getAclManager() != null ?
                            MepCoreManager.getInstance().getAclManager().isConnected() : true;

                    // The send button shows only with no bound message and either text, or no
                    // voice outside the classic style, or no voice in the classic style with input
                    // disabled; it also needs a connection, which counts as present without an ACL
                    // manager. Trace: classic style, voice allowed, empty text: hidden, and the
                    // mic button takes its place.
                    boolean saveButtonVisible = currentMessage == null &&
                            (messageEntered || (!canRecordVoice() && getChatStyle() != ChatListener.Style.STYLE_CLASSIC) || (!canRecordVoice() && getChatStyle() == ChatListener.Style.STYLE_CLASSIC && !isInputEnabled()));
                    sendButton.setVisibility(saveButtonVisible && hasInternetVisible ? View.VISIBLE : View.GONE);
                    sendButton.setEnabled(hasInternetVisible && !TextUtils.isEmpty(s));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
                    // With text, a bound message or no voice the container has no margin;
                    // otherwise the input margin goes on the left in the classic style and on the
                    // right in the others, leaving room for the mic button.
                    if (messageEntered || currentMessage != null || !canRecordVoice()) {
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        if (getChatStyle() == ChatListener.Style.STYLE_CLASSIC) {
                            params.setMargins(getResources().getDimensionPixelSize(Placeholders.input_margin), 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, getResources().getDimensionPixelSize(Placeholders.input_margin), 0);
                        }
                    }
                    actionContainer.setLayoutParams(params);
                }
                if (!messageEntered) {
                    mentionActive = false;
                }

                if (inputModeButton != null)
                    if (canRecordVoice()) {
                        inputModeButton.setVisibility(messageEntered ? View.GONE : View.VISIBLE);
                    }
                if (toggleButton != null)
                    toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
                if (inviteButton != null)
                    inviteButton.setVisibility(!messageEntered && MepCoreManager.getInstance().getGroupManager().getSettings().isInviteEnabled() ? View.VISIBLE : View.GONE);
                // Throttle typing notifications to one per 4 seconds.
                long curTime = System.currentTimeMillis();
                if (curTime - 4000L > lastRefreshTime) {
                    lastRefreshTime = System.currentTimeMillis();
                    if (null != presenter)
                        ((ChatPresenter) presenter).notifyTyping();
                }

                // The first '@' in the text loads mention members once; mentionActive stops later
                // keystrokes from loading again.
                if (!mentionActive && s.toString().contains("@") && null != presenter) {
                    mentionActive = true;
                    ((ChatPresenter) presenter).loadMentionMembers();
                }

                if (inputActionButton != null) {
                    inputActionButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the line count reflects the new layout before the expand button is
                // shown or hidden at four lines.
                messageInput.post(() -> refreshExpand());

                if (MepCoreManager.getInstance().getGroupManager().getConfig().isUrlPreviewEnabled()) {
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 1000L);
                } else {
                    if (handler.hasMessages(5)) {
                        handler.removeMessages(5);
                    }
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);

        messageInput.setOnLongClickListener(view1 -> onTouchFocus(view1));
        messageInput.setDelKeyEventListener(() -> handleEmptyInput());
        boolean viewExist = true;

        // The dropdown anchor is used only when the root view has one, since setting a missing id
        // would leave the mention list without a valid anchor.
        View root = view.getRootView();
        if (null != root) {
            if (root.findViewById(ViewIds2.input_dropdown_anchor) == null) {
                Log.w("ChatFragment", "setControlBar: id <input_dropdown_anchor> not existing");
                viewExist = false;
            }
        }

        Log.d("ChatFragment", "setControlBar: anchorViewExists={}", Boolean.valueOf(viewExist));
        if (viewExist) {
            messageInput.setDropDownAnchor(ViewIds2.input_dropdown_anchor);
        }
        if (null != savedInstanceState)
            setupToolbarButton(view, savedInstanceState.getBoolean("ToolbarState"));
        else
            setupToolbarButton(view, false);
    }

    /**
     * Permission callback from checkOpenIn; the binder captured there is handed to the presenter.
     */
    private void onItemPicked(UserBinder binder, int requestCode) {
        if (null != presenter)
            ((ChatPresenter) presenter).selectBinder(binder);
    }

    /**
     * Selects the adapter's last index, posted so the list has taken in new items first.
     */
    private void selectLastItem() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Adds the folder's files only when the list size is not over the upload limit.
     */
    private void addFilesIfAllowed(List list, Folder item) {
        if (!UploadLimits.isOverLimit(getContext(), list.size())) {
            chatAdapter.addFiles(item.getFiles());
        }
    }

    /**
     * Posted one second after refreshList stops the swipe spinner.
     */
    private void onRefresh() {
        refreshAdapter();
    }

    /**
     * Centres the floating mic badge over inputModeButton in window coordinates. Trace: a button
     * at x 900 with width 120 has centre 960; a badge 264 px wide then gets translationX 828.
     */
    private void updateFloatingIconPosition() {
        inputModeButton.getLocationInWindow(anchorLocation);
        int x = anchorLocation[0] + inputModeButton.getWidth() / 2;
        int y = anchorLocation[1] + inputModeButton.getHeight() / 2;

        float dx = x - badgeView.getWidth() / 2f;
        float dy = y - badgeView.getHeight() / 2f;

        badgeView.setTranslationX(dx);
        badgeView.setTranslationY(dy);
    }

    /**
     * Selection listener of the recurring-meet choice list; it turns on the dialog's loading state
     * when a choice is picked.
     */
    private static void enableForList(LoadingDialog ld) {
        ld.setShowLoading(true);
    }

    /**
     * Invalid entries open nothing. The flag reaches Navigator.openFeed as given: true from the
     * reply entry and FLOW_SHOW_KEYBOARD, false from SIGN and FLOW.
     */
    private void openFeedEntry(FeedRecord entry, boolean flag) {
        if (entry != null && entry.isValid()) {
            Feed feed = entry.getFeed();
            Navigator.openFeed(getHostActivity(), feed, flag);
        }
    }

    /**
     * Keeps the fragment's flag and the presenter's loading-more state the same.
     */
    private void setSendingState(boolean loadingMore) {
        isLoadingMore = loadingMore;
        if (null != presenter)
            ((ChatPresenter) presenter).setLoadingMore(loadingMore);
    }

    /**
     * A null result, for example when the launched screen is cancelled, sends nothing; the bound
     * message is released either way.
     */
    private void sendPendingMessage(String speechToText) {
        if (null != speechToText && null != presenter) {
            ((ChatPresenter) presenter).editMessage(currentMessage,
                    TransactionMessages.buildEditedContent(currentMessage,
                            speechToText, true), false);
        }
        currentMessage = null;
    }

    /**
     * Runs in onResume and showEmptyState. The soft keyboard is hidden first; a selected toolbar
     * shows the action bar and focuses the composer, otherwise the bar hides and the child
     * fragment collapses.
     */
    final void updateControlBarState() {
        if (actionBar != null && toggleButton != null) {
            FragmentNavigator.hideSoftInput(messageInput.getContext(), messageInput);
            if (toggleButton.isSelected()) {
                messageInput.requestFocus();
                actionBar.setVisibility(View.VISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
                if (null != chatSession)
                    chatSession.collapse();
            }
        }
    }
    private static final String TAG = "ChatFragment";

    private static final String TAG_DELETE_POSITION_COMMENT = "tag_delete_position_comment";

    /**
     * Same id as handler case 3, so removeMessages here cancels a pending voice-mode timeout when
     * a new recording starts.
     */
    private static final int MSG_LONG_CLICK = 3;
    /**
     * Same id as handler case 4, posted 300 ms after the finger lifts from a hold recording.
     */
    private static final int MSG_LONG_CLICK_UP = 4;
    /**
     * True during a hands-free recording started by a double tap: it keeps running after the
     * finger lifts until a tap or double tap stops it. Long press is ignored while it is set.
     */
    private boolean isSticky;
    // selection resolved from the tapped message
    FeedRecord pendingFeed = null;

    // Wires the text/voice toggle and the hold-to-record gestures
    private void setupButtons(View view, boolean isConversation) {

        inputModeButton = view.findViewById(ViewIds2.btn_text_or_voice);
        if (!canRecordVoice()) {
            inputModeButton.setVisibility(View.GONE);
        }
        // Styles other than the default get a plain click toggle and return here, so the hint
        // listener, the gesture detector and the floating badge are set up only in the default
        // style.
        if (!isDefaultStyle()) {
            inputModeButton.setOnClickListener(this::onVoiceToggleClick);
            return;
        }

        TextView recordingHint = (TextView) view.findViewById(ViewIds2.tv_recording_hint);

        onTextOrVoiceClicked(false);
        if (null != recordingHint) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(AppContext.getApplicationContext())) {
                    TextViewCompat.setCompoundDrawableTintList(recordingHint, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(recordingHint, null);
                }
            }
            // Despite their names, valueY and downY hold raw X positions. During a hands-free
            // recording, dragging the hint moves inputContainer by the same distance; dragging a
            // third of the screen width (rightward in the classic style, leftward otherwise)
            // discards the recording. Trace: on a 1080 px screen, 360 px of drag discards.
            recordingHint.setOnTouchListener(new View.OnTouchListener() {
                float valueY = 0;
                float downY = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            valueY = event.getRawX();
                            if (downY == 0) {
                                downY = valueY;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (recording && isSticky) {
                                float deltaX = valueY - event.getRawX();
                                animateInputContainerX(deltaX);
                                valueY = event.getRawX();
                                boolean dele = false;
                                if (getChatStyle() == ChatListener.Style.STYLE_CLASSIC) {
                                    dele = (event.getRawX() - downY > (FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                } else {
                                    dele = (event.getRawX() - downY < -(FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                }
                                if (dele) {
                                    // 退出输入，不保存
                                    discardRecording();
                                    if (downY != 0) {
                                        downY = 0;
                                        resetButtonAnimation();
                                    }

                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (downY != 0) {
                                downY = 0;
                                resetButtonAnimation();
                            }
                            break;
                    }
                    return true;
                }
            });
        }

        if (null != inputModeButton) {
            // Long press starts a hold recording only after the permission check; when the
            // permission is missing, checkRecordPermission starts the request and returns false,
            // so nothing records on this press.
            final GestureDetectorCompat belrazoGesture = new GestureDetectorCompat(getHostActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // 如果当前处于粘贴模式，长按无效果
                    if (isSticky) {
                        return;
                    }
                    if (!checkRecordPermission(null)) {
                        return;
                    }
                    handler.removeMessages(MSG_LONG_CLICK);
                    isRecording = true;
                    isSticky = false;
                    autoSend = false;
                    if (!canSendMessages) {
                        onTextOrVoiceClicked(true);
                    }
                    // 103 is the icon state for a hold recording; the floating badge appears over
                    // the button's current position.
                    updateModeIcon(103);
                    startRecording();
                    updateFloatingIconPosition();
                    badgeView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            // A confirmed single tap toggles voice mode, or ends a hands-free recording when one
            // is running; a double tap starts a hands-free recording, or stops and uploads one
            // already running.
            belrazoGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (autoSend) {
                        return false;
                    }
                    autoSend = true;
                    if (isSticky) {
                        if (recording) {
                            stopRecording();
                        }
                        isRecording = false;
                        isSticky = false;
                        autoSend = false;
                        onTextOrVoiceClicked(false);
                    } else {
                        onTextOrVoiceClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkRecordPermission(null)) {
                        return false;
                    }
                    if (recording) {
                        stopRecording();
                        isRecording = false;
                        isSticky = false;
                        autoSend = false;
                        onTextOrVoiceClicked(false);
                        return true;
                    }

                    handler.removeMessages(MSG_LONG_CLICK);
                    isRecording = false;
                    isSticky = true;
                    autoSend = false;
                    if (!canSendMessages) {
                        onTextOrVoiceClicked(true);
                    }
                    updateModeIcon(104);
                    startRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            // The first touch captures the resting X of the button and container for
            // resetButtonAnimation. The local downY and lastY hold raw X positions. Every event
            // also goes to the gesture detector, and returning true consumes it, so no click
            // listener on the button fires.
            inputModeButton.setOnTouchListener(new View.OnTouchListener() {
                float downY = 0;
                float lastY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (alphaValue == 0) {
                        alphaValue = inputModeButton.getX();
                    }
                    if (ChatFragment.this.downY == 0) {
                        ChatFragment.this.downY = inputContainer.getX();
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 这次点击不是录音
                            if (!recording) {
                                lastY = event.getRawX();
                                if (downY == 0) {
                                    downY = lastY;
                                }
                                if (presenter != null) {
                                    presenter.setSendEnabled(true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // During a hold recording the button and container follow the finger;
                            // dragging a third of the screen width toward the discard side throws
                            // the recording away, as in the hint listener.
                            if (recording && isRecording) {
                                float deltaX = lastY - event.getRawX();
                                animateInputX(deltaX);
                                lastY = event.getRawX();
                                boolean dele = false;
                                if (getChatStyle() == ChatListener.Style.STYLE_CLASSIC) {
                                    dele = (event.getRawX() - downY > (FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                } else {
                                    dele = (event.getRawX() - downY < -(FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                }
                                if (dele) {
                                    // 退出输入，不保存
                                    discardRecording();
                                    if (downY != 0) {
                                        downY = 0;
                                        resetButtonAnimation();
                                    }

                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Lifting during a hold recording schedules the stop 300 ms later
                            // through message 4, and the button slides back.
                            if (isRecording) {
                                handler.sendEmptyMessageDelayed(MSG_LONG_CLICK_UP, 300);
                                if (downY != 0) {
                                    downY = 0;
                                    resetButtonAnimation();
                                }
                            }
                            if (!recording && presenter != null) {
                                presenter.setSendEnabled(false);
                            }
                            badgeView.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    belrazoGesture.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }


        // The badge is 88 dp square and added to the window's decor view so it floats above the
        // whole layout; onDestroyView removes it again.
        badgeView = new ImageView(getContext());
        badgeView.setImageResource(DrawableIds.ic_mic);
        badgeView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.hint_bg, null);
        // A LightingColorFilter multiplies by black, giving 0, then adds the theme colour, so the
        // hint background is painted fully in that colour.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(getContext(), ColorRes.badgeBackgroundColor, Color.TRANSPARENT)));
        badgeView.setBackground(drawable);
        badgeView.setColorFilter(ThemeColors.getThemeColor(getContext(), ColorRes.badgeIconColor, Color.TRANSPARENT));
        ViewGroup rootView = (ViewGroup) getHostActivity().getWindow().getDecorView();
        rootView.addView(badgeView, FragmentNavigator.dpToPx(getHostActivity(), 88.0F), FragmentNavigator.dpToPx(getHostActivity(), 88.0F));
        badgeView.setVisibility(View.GONE);
    }

    /**
     * Stops a hold or hands-free recording if either is running.
     */
    private void stopRecordingIfActive() {
        if (isRecording || isSticky) {
            stopRecording();
        }
    }

    /**
     * Toggles playback of the record, creating the playback manager on first use.
     */
    private void bindItem(FeedRecord item) {
        if (attachmentHelper == null) {
            ensureAttachmentHelper();
        }
        if (attachmentHelper != null) {
            attachmentHelper.togglePlay(item);
        }
    }


    /**
     * Posts a bus event with id 215 when the status refresh button is tapped; whoever subscribes
     * to it does the refresh.
     */
    private void postRefreshEvent() {
        BusEvent event = new BusEvent(215);
        EventBus.getDefault().post(event);
    }

    /**
     * Opens whichever target was stored last, with pendingFeed taking priority over
     * pendingResource and pendingPage. Loading is shown while FileOpener works and hidden on
     * finish or dismiss; on error it is hidden only when the fragment is still added, since the
     * dialog belongs to it.
     */
    private void showItemDialog(int position) {
        if (null != pendingFeed) {
            FileOpener.openRecord(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingFeed.getFeed(), new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        } else if (null != pendingResource) {
            FileOpener.openFile(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingResource, new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        } else if (null != pendingPage) {
            FileOpener.openPage(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingPage, new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Avatar long press. Nothing happens during a recording. With a ChatController contact
     * callback, the controller receives the actor; otherwise the actor is mentioned unless the
     * record is already marked as mentioned, the action container shows, and other styles switch
     * to the mic state when voice is allowed.
     */
    private void showItemMenu(FeedRecord info, View anchor) {
        if (info != null && !recording) {
            if (chatController != null && chatController.getContact() != null) {
                BoardUser actor = info.getFeed().getActor();
                UserModel userModel = new UserModel(actor);
                chatController.getContact().onCallback(anchor, userModel);
                return;
            }
            if (!info.isMentioned()) {
                insertMention(info.getFeed());
            }
            actionContainer.setVisibility(View.VISIBLE);
            if (!isDefaultStyle() && canRecordVoice()) {
                footerView.setVisibility(View.VISIBLE);
                audioButton.setVisibility(View.INVISIBLE);
                inputModeButton.setIconResource(DrawableIds.ic_mic);
            }
        }
    }

    /**
     * Enters edit mode: any earlier binding is cleared, the message is bound, speech-to-text stops
     * and the other controls hide. The composer then gets the editable text of the content with
     * the cursor at its end, and the keyboard opens 200 ms later. A null content keeps edit mode
     * but leaves the composer empty.
     */
    private void applyDraftText(FeedRecord item, MediaItem content) {
        clearCurrentMessage();
        currentMessage = item.getFeed();
        if (inputMode == 0) {
            resetToDefault();
        }

        if (sttHelper != null) {
            sttHelper.stop();
        }
        setControlBarVisible(true);
        if (currentMessage != null && messageInput != null && content != null) {
            draftText = CommentUtil.getEditableText(content);
            updateInputVisibility(true);
            messageInput.setText(draftText);
            messageInput.setSelection(draftText.length());

            messageInput.postDelayed(this::showKeyboard, 200);
        }
    }

    private void showKeyboard() {
        messageInput.requestFocus();
        FragmentNavigator.showSoftKeyboard(messageInput.getContext(), messageInput);
    }

    /**
     * The ids stored in the arguments are read back in onDialogResult, and notifyItemsUpdated
     * dismisses this dialog when the same feed arrives from the server.
     */
    private void showCancelUploadDialog(Feed chatMessage) {
        if (chatMessage == null) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        builder.setMessage(AppContext.getString(StringRes.cancel_uploading_message));
        builder.setPositiveButton(StringRes.cancel_upload, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", chatMessage.getObjectId());
        arguments.putString("itemId", chatMessage.getId());
        builder.setArguments(arguments);
        loadingDialog = builder.build();
        super.showDialog(loadingDialog, "cancel_uploading_dlg");
    }

    private void scrollToBottom2() {
        if (null != messageAdapter) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }


    /**
     * Note rows open the first usable page in the auto-recording view.
     */
    private void openRecordingPage(Feed info) {
        if (info == null) {
            return;
        }
        handleTargetAction(info, PageType.RECORDING_PAGE);
    }

    /**
     * show delete option dialog
     */
    private void showDeleteMessageDialog(Feed info) {
        // Tagged "delete_chat_message_dlg"; onDialogResult then deletes the feed by its ids and
        // stops playback if that message was playing.
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_message_title);
        String message = AppContext.getString(StringRes.delete_message_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    private void scrollToPositionNearTop(int position) {
        messageList.setSelectionFromTop(position, 50);
    }

    /**
     * Same tag and result as showDeleteMessageDialog, with the confirm title and text instead.
     */
    private void showDeleteMessageDialogV2(Feed info) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_confirm_title);
        String message = AppContext.getString(StringRes.delete_confirm_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    /**
     * Adds the header at most once and removes it only when it exists, with headerAdded recording
     * the state.
     */
    private void setHeaderVisible(boolean show) {
        if (show) {
            if (emptyHeader == null) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                emptyHeader = inflater.inflate(LayoutRes.chat_list_header, null);
            }
            if (!headerAdded) {
                messageList.addHeaderView(emptyHeader);
                headerAdded = true;
            }
        } else {
            if (emptyHeader != null) {
                messageList.removeHeaderView(emptyHeader);
                headerAdded = false;
            }
        }
    }


    /**
     * Observer of the view model's request state: loading shows while requesting, hides on
     * completion, and on failure an OK alert with no message follows.
     */
    private void onRequestStateChanged(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showLoading();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideLoading();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideLoading();
            AndroidUtils.showOkAlert(getHostActivity(), null);
        }
    }

    /**
     * Picks the first file, or else the first page, referenced by the selected message.
     *
     * @param item references of the selected message
     */
    private void onItemsLoaded(BinderReference item) {
        List<Document2> resourceItems = new ArrayList<>();
        List<BinderPage> pagesItems = new ArrayList<>();
        for (BaseObject baseObject : item.getReferences()) {
            if (baseObject instanceof Document2) {
                resourceItems.add((Document2) baseObject);
            } else if (baseObject instanceof BinderPage) {
                pagesItems.add((BinderPage) baseObject);
            }
        }
        // Files win over pages. Trace: references [page A, file B] give pendingResource B, while
        // [page A] alone gives pendingPage A.
        if (!resourceItems.isEmpty()) {
            pendingResource = resourceItems.get(0);
        } else if (!pagesItems.isEmpty()) {
            pendingPage = pagesItems.get(0);
        }
        pendingFeed = null;
        showSelectionPicker();
    }

    /**
     * show delete comment dialog
     */
    private void showDeleteConfirmDialog(Feed info, String target) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_comment_title);
        String message = AppContext.getString(StringRes.delete_comment_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        // The dialog tag chosen by the caller decides which presenter call onDialogResult makes on
        // confirm.
        super.showDialog(builder.build(), target);
    }

    /**
     * Trace: the button at x 700 with a resting x of 900 gives an offset of -200, and
     * animateViewsX moves it to 700 + 200 = 900; the container returns the same way. The scale
     * animators run from 1 to 1.
     */
    private void resetButtonAnimation() {
        // 如果已经发送了，但是x坐标没有恢复需要重置

        animateViewsX(inputModeButton.getX() - alphaValue, inputContainer.getX() - downY);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(inputModeButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(inputModeButton, "scaleY", 1f, 1f);
        // 2.合成动画
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        // 3.执行动画
        animatorSet.setDuration(500).start();
        updateFloatingIconPosition();
        badgeView.setVisibility(View.GONE);
    }

    /**
     * Observer of the view model's member list: when the away alert's backup user is now among
     * them, the alert is dismissed.
     */
    private void refreshAttachments(List<? extends User> mentions) {
        if (null != attachmentController) {
            User backupUser = attachmentController.getBackupUser();
            if (null != backupUser) {
                if (BinderUtil.containsMember(mentions, backupUser)) {
                    attachmentController.dismiss();
                }
            }
        }
    }

    /**
     * E-sign attachment taps open the first object referenced by the signature reference.
     */
    private void openPage(Feed info, PageType action) {
        if (info == null) {
            return;
        }
        openMessageFile(info, info.getSignatureReference(), action);
    }

    /**
     * show delete comment dialog
     */
    private void showDeleteCommentDialog(Feed info) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = getResources().getString(StringRes.delete_position_comment_title);
        String message = getResources().getString(StringRes.delete_message_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        Bundle arguments = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(info);
        Parcelable bfeed= ParcelUtil.wrap(binderFeedVO);
        arguments.putParcelable("BinderFeedVO",bfeed);
        builder.setArguments(arguments);
        super.showDialog(builder.build(), TAG_DELETE_POSITION_COMMENT);
    }

    /**
     * The activity-scoped EditorViewModel gives the mention dialog the adapter, the current text
     * and three callbacks that write text, restore the cursor and send; the dialog opens at the
     * composer's cursor.
     */
    private void showMentionPicker(View anchor) {
        EditorViewModel viewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        viewModel.setMentionAdapter(chatContext);
        viewModel.setInitialText(messageInput.getText().toString());
        viewModel.setTextUpdater(mention -> setInputText(mention));
        viewModel.setSelectionUpdater(text -> restoreSelection(text));
        viewModel.setSendHandler(text -> performSendClick(text));
        MentionDialog.FACTORY.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    /**
     * Recall confirmation; the tag passed in decides which delete the presenter makes in
     * onDialogResult.
     */
    private void showRecallDialog(Feed info, String target) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_confirm_title);
        String message = AppContext.getString(StringRes.recall_confirm_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), target);
    }

    /**
     * Invite button click; it starts or stops speech-to-text through onSttIconClick.
     */
    private void onOverflowClicked(View view) {
        onSttIconClick(view);
    }

    /**
     * A user removed from the board gets no dialog. Confirming "call back" is handled in
     * onDialogResult under dial_missed_call_dlg, which starts a call or shows the presenter's
     * menu.
     */
    private void showMissedCallDialog(BoardUser userItem) {
        if (userItem == null) {
            return;
        }

        if (userItem.isDeletedFromBoard()) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.missed_call_title);
        String message = AppContext.formatString(StringRes.missed_call_text, DisplayNameUtils.getUserDisplayName(userItem));
        builder.setTitle(title).setMessage(message);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", userItem.getObjectId());
        arguments.putString("itemId", userItem.getId());
        builder.setArguments(arguments);
        builder.setPositiveButton(StringRes.call_back, this);
        builder.setNegativeButton(StringRes.cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }


    /**
     * Checked filters the list to chat messages; unchecked shows all messages.
     */
    private void onCheckChanged(CheckBox checkBox, View anchor) {
        if (checkBox.isChecked()) {
            setAdapterChatMode();
        } else {
            clearAdapterMode();
        }
    }
    private FeedRecord currentFeedRecord;
    private float lastTouchY;
    private TextView titleView;
    private ImageView attachButton;
    private String currentMessageText = null;
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    private boolean layoutInitialized = false;
    private boolean isLoading;
    private int scrollPosition;
    private boolean scrollPending;

    /**
     * Shows the info of the resource at the given position of a feed.
     */
    private void showResourceInfo(Feed feed, Integer position) {
        Document3 resource = getItemAt(feed, position);
        if (resource == null) {
            Log.e("ChatFragment", "No resource");
            return;
        }
        Document2 file = resource.getResourceFile();
        if (file != null) {
            Navigator.navigateToPageView(getHostActivity(), feed.getOwner(), file);
        }
    }

    /**
     * Any other item asks for confirmation before the non-forced edit path opens.
     */
    private void confirmAction(int type, Feed feed) {
        Transaction transaction = feed.getTransaction();
        // e-sign transactions open the envelope screen instead of a confirmation
        if (transaction != null && transaction.getTransactionType() == 75) {
            if (transaction.isCompleted()) {
                return;
            }
            startActivity(NewEnvelopeActivity.createIntent(requireContext(), transaction.getObjectId(), transaction));
            return;
        }
        new AlertDialogBuilder(requireContext()).setTitle(StringRes.COMMON_CONFIRM_TITLE)
                .setMessage(StringRes.COMMON_CONFIRM_MESSAGE)
                .setPositiveButton(StringRes.COMMON_OK, (dialog, which) -> onFeedActionDeclined(type, feed, dialog, which))
                .setNegativeButton(StringRes.COMMON_CANCEL, null).show();
    }

    /**
     * Despite its name, reports whether the presenter has loaded its data; false without a
     * presenter.
     */
    private boolean isSelectingBinder() {
        if (presenter != null) {
            return presenter.isDataLoaded();
        }
        return false;
    }

    /**
     * Should be invoked when the feed changed.
     */
    private void notifyFeedChanged() {
        // Message 2 makes the handler ask the presenter to refresh its feeds.
        handler.sendEmptyMessage(2);
    }

    /**
     * Feeds without email attachments do nothing; otherwise the presenter shows options for the
     * attachment at the position, which may be null when the position is out of range.
     */
    private void shareResourceByEmail(Feed feed, int position) {
        if (feed == null) {
            Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        if (feed.loadEmailAttachments() == null) {
            return;
        }
        notifyItemChanged(feed, getItemAt(feed, position));
    }

    /**
     * The body comes from createRecurringDialogView, and onDialogResult turns the chosen list
     * entry into the edit option.
     */
    private void showRecurringMeetConfirm(Feed feed) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        builder.setTitle(AppContext.getString(StringRes.EDIT_RECURRING_TITLE));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getString(StringRes.EDIT_SERIES), this);
        builder.setNegativeButton(AppContext.getString(StringRes.COMMON_CANCEL), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", feed.getObjectId());
        arguments.putString("itemId", feed.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "edit_recurring_meet_confirm_dlg");
    }

    /**
     * Leaves the mode bound to the current message and hides the soft keyboard.
     */
    private void clearCurrentMessage() {
        // Does nothing when no message is bound, so ordinary text in the composer is kept.
        if (currentMessage == null) {
            return;
        }
        currentMessage = null;
        currentMessageText = null;
        setControlBarVisible(false);
        setReplyBarVisible(false);
        TextView view = messageInput;
        if (view != null) {
            view.setText("");
        }
        ((InputMethodManager) getHostActivity().getSystemService("input_method"))
                .hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /** The bar above the input that names the message being replied to. */
    private void setReplyBarVisible(boolean visible) {
        if (titleText != null) {
            titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Replies to the feed from now on (its text shown in the reply bar); null ends the reply. */
    private void updateReplyView(Feed feed, boolean focus) {
        // A null feed ends the reply through clearCurrentMessage; otherwise the reply bar shows
        // the feed's comment text, or its title when it has no comment.
        if (feed == null) {
            clearCurrentMessage();
            return;
        }
        currentMessage = feed;
        MediaItem comment = feed.getBoardComment();
        if (titleText != null) {
            titleText.setText(comment != null ? comment.getText() : DisplayNameUtils.getFeedTitle(feed));
        }
        setReplyBarVisible(true);
        if (focus && messageInput != null) {
            messageInput.requestFocus();
        }
    }

    /** A completed to-do can be opened again. */
    private boolean canReopenTodo(TodoItem todo) {
        // A to-do can be reopened when it is present, completed and not deleted.
        return todo != null && todo.isCompleted() && !todo.isDeleted();
    }

    /** An open to-do can be edited. */
    private boolean isOpenTodo(TodoItem todo) {
        return todo != null && !todo.isCompleted() && !todo.isDeleted();
    }

    /**
     * The reminder entry uses the same rule as editing an open to-do.
     */
    private boolean canEditOpenTodoRemind(TodoItem todo) {
        return isOpenTodo(todo);
    }

    /** A cancelled workflow step cannot be opened: the user is told so. */
    private void showLockedItemInfo(Feed feed) {
        AlertHelper.showMessage(requireContext(), getString(StringRes.canceled));
    }

    private void onCancelReplyClick(View view) {
        updateReplyView(null, false);
    }

    /**
     * Opens the copy-to-binder picker.
     */
    private void openCopyToBinder(Feed source, List<Document2> files, List<BinderPage> pages) {
        if (source == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getSourceBoardId());
        args.putInt("action_module", 2);
        if (files != null && !files.isEmpty()) {
            args.putString("action_type", "action_copy_feed_resource");
            args.putInt("action_id", 124);
            if (presenter != null) {
                presenter.setFilesToCopy(files);
            }
        }
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
        args.putBoolean("show_current_binder", isSelectingBinder());
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if (presenter != null && presenter.isAttached()) {
            FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), BinderListFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    /**
     * Error 3000 uses its own title and message; any other code the default pair. The positive
     * button confirms the status action with or without the comment.
     */
    private void showActionConfirmDialog(int code, boolean flag, String text) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        if (code == 3000) {
            builder.setTitle(StringRes.CODE_3000_TITLE).setMessage(StringRes.CODE_3000_MESSAGE);
        } else {
            builder.setTitle(StringRes.DEFAULT_TITLE).setMessage(StringRes.DEFAULT_MESSAGE);
        }
        builder.setNegativeButton(StringRes.NEGATIVE_LABEL, null)
                .setPositiveButton(StringRes.POSITIVE_LABEL, (dialog, which) -> onStatusActionConfirmed(flag, text, dialog, which)).show();
    }

    /**
     * Chat item menu handler.
     *
     * @param item The {@link MenuItem}
     */
    private void handleChatMenu(MenuItem item, FeedRecord feedRecord) {
        if (feedRecord == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }
        Feed feed = feedRecord.getFeed();
        int menuId = item.getItemId();
        boolean flagEmpty = true;
        switch (menuId) {
            // Item type 7 copies the feed's error message; every other type copies the display
            // text of the attached record.
            case 100: {
                if (feedRecord.getItemType() == 7) {
                    String text = TransactionMessages.getErrorMessage(feed);
                    ClipboardUtil.copy(getHostActivity(), text);
                    break;
                }
                String text = LaunchWebAppCallback.getDisplayText(TransactionMessages.getAttachedRecord(feed));
                ClipboardUtil.copy(getHostActivity(), text);
                break;
            }
            // With the DELETE_V2 flag a confirmation dialog shows; otherwise the message is
            // deleted at once unless the existing amount check sends it to the comment dialog.
            case 101: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                // A positive amount needs the chat item delete dialog. Otherwise the message is
                // deleted at once.
                if (TransactionMessages.getAmount(feed) > 0) {
                    showDeleteCommentDialog(feed);
                    break;
                }
                if (presenter != null) {
                    presenter.deleteTodoOrFeed(feed, false);
                }
                break;
            }
            case 102:
                openFeedEntry(feedRecord, true);
                break;
            // Forwards the comment text, rich text preferred, to ForwardBinderFragment with action
            // 114, its custom info, and its URL preview when previews are enabled in the group
            // settings.
            case 103: {
                MediaItem record = feed.getBoardComment();
                if (record == null) {
                    break;
                }
                String data = !TextUtils.isEmpty(record.getRichText()) ? record.getRichText() : record.getText();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
                args.putBoolean("show_current_binder", false);
                args.putString("data", data);
                if (MepCoreManager.getInstance().getGroupManager().getSettings().isUrlPreviewEnabled()) {
                    args.putString("url_preview", record.getUrlPreview());
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", record.getCustomInfo());
                FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args,
                        "forward_binder_fragment");
                break;
            }
            case 104:
            case 139:
                startActivity(NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 79, feed));
                break;
            // Like 101 without the amount check; a voice message that is playing stops as it is
            // deleted.
            case 105: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deleteTodoOrFeed(feed, false);
                    }
                }
                AudioPlaybackManager playbackManager = attachmentHelper;
                if (playbackManager != null && playbackManager.isCurrentItem(feedRecord)) {
                    playbackManager.stopPlayback();
                }
                break;
            }
            case 106: {
                if (feed == null) {
                    break;
                }
                TaskEntity todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                String text = todo.getName();
                ClipboardUtil.copy(getHostActivity(), text);
                break;
            }
            case 107: {
                if (feed == null) {
                    break;
                }
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                showForwardBinder(todo);
                break;
            }
            case 108: {
                TodoItem todoItem = feed.getTodo();
                if (todoItem != null && !todoItem.isDeleted()) {
                    BinderActionUtil.showNotifyAlert(requireContext(), todoItem.getName(), (dialog, which) -> onDeleteTodoConfirmed(feed, dialog, which));
                    break;
                }
                Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                break;
            }
            case 110:
                if (feed == null) {
                    break;
                }
                showActorInfo(feed);
                break;
            case 111:
                applyDraftText(feedRecord, feed.getBoardComment());
                break;
            case 112: {
                if (presenter != null) {
                    presenter.updateTargetFlag(feed.getTargetObject(), true);
                }
                break;
            }
            // Meet rows copy a link: feed type 804 asks the presenter to copy the recording link,
            // other meets copy the session link when one can be built. Resource feeds show the
            // resource's options; everything else copies the file's link.
            case 113:
                if (feedRecord.getItemType() == 9) {
                    UserBinder meet = feed.getMeet();
                    if (feedRecord.getFeed().getFeedType() == 804) {
                        presenter.copyRecordingLink(feedRecord.getFeed(), meet, feed.getSessionRecordingSequence());
                        break;
                    }
                    if (meet != null) {
                        boolean forExternalUser = MepCoreManager.getInstance().getGroupManager().getPreferences().isMeetEnabled();
                        String link = MeetLinkBuilder.buildMeetLink(meet.getMeetSessionKey(), forExternalUser);
                        if (!TextUtils.isEmpty(link)) {
                            ClipboardHelper.copy(link);
                        }
                    }
                    break;
                }
                if (feedRecord.isResourceFeed()) {
                    notifyItemChanged(feed, feed.getResource());
                    break;
                }
                copyFileLink(feed.getFile());
                break;
            // Entry 114 opens the tapped message itself after the permission check.
            case 114:
                pendingFeed = feedRecord;
                pendingResource = null;
                pendingPage = null;
                showSelectionPicker();
                break;
            case 115:
                FileRules.validate(feed.getFirstPage());
                break;
            case 116: {
                if (presenter != null) {
                    presenter.updateTargetFlag(feed.getTargetObject(), false);
                }
                break;
            }
            // Picks the files to copy: the first page's file, else the resource's file, else every
            // file of the feed.
            case 117: {
                List<Document2> items = new ArrayList<>();
                List<BinderPage> pages = feed.getPages();
                if (ListUtils.isEmpty(pages)) {
                    Document3 resource = feed.getResource();
                    if (resource != null) {
                        items.add(resource.getResourceFile());
                    } else {
                        items.addAll(feed.getFiles());
                    }
                } else {
                    items.add(pages.get(0).getFile());
                }
                openCopyToBinder(feed, items, pages);
                break;
            }
            // External meets get a confirm dialog. A meet that is neither recurring nor carries an
            // original session key is edited at once with option 10; otherwise the user picks in
            // the recurring dialog.
            case 118: {
                UserBinder meetSession = feed.getMeet();
                if (meetSession.isExternalMeet()) {
                    showEditMeetDialog(feed);
                    break;
                }
                if (!meetSession.isRecurringMeet() && TextUtils.isEmpty(meetSession.getOriginalSessionKey())) {
                    setMeetEditOption(feed, 10);
                    break;
                }
                showRecurringMeetConfirm(feed);
                break;
            }
            // With DELETE_V2 a recall dialog decides; otherwise the reply is deleted at once.
            case 119:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showRecallDialog(feed, "delete_chat_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deleteChatReply(feed);
                    }
                }
                break;
            case 121:
                applyDraftText(feedRecord, TransactionMessages.getAttachedRecord(feed));
                break;
            case 122:
                applyDraftText(feedRecord, feed.getPageComment());
                break;
            case 123:
                applyDraftText(feedRecord, feed.getTodoComment());
                break;
            // Same pattern as 119 for page replies.
            case 124:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showRecallDialog(feed, "delete_page_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deletePageReply(feed);
                    }
                }
                break;
            case 125:
                applyDraftText(feedRecord, feed.getPageComment());
                break;
            // Same pattern as 119 for to-do replies.
            case 126:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showRecallDialog(feed, "delete_todo_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deleteTodoReply(feed);
                    }
                }
                break;
            case 127:
                showDeleteConfirmDialog(feed, "delete_todo_attachment_dlg");
                break;
            // Entries 128, 154 and 158 copy the files of the to-do, signature and transaction
            // references.
            case 128:
                copyReferenceFiles(feed, feed.getTodoReference());
                break;
            // Entries 130, 155 and 159 open the first file of those references.
            case 130:
                openFirstReferenceFile(feed.getTodoReference());
                break;
            // Entries 132, 156 and 160 pick the first referenced file or page and open it after
            // the permission check.
            case 132:
                onItemsLoaded(feed.getTodoReference());
                break;
            case 134:
                showDeleteMessageDialog(feed);
                break;
            // A signature that cannot be deleted shows the denial; otherwise a named confirmation
            // leads to onDeleteSignatureConfirmed.
            case 135: {
                Binder2 signature = feed.getSignature();
                if (signature != null && !signature.isDeleted()) {
                    if (!signature.canDelete()) {
                        BinderActionUtil.showAlert(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
                        break;
                    }
                    BinderActionUtil.showNotifyAlert(requireContext(), signature.getName(), (dialog, which) -> onDeleteSignatureConfirmed(feed, signature, dialog, which));
                    break;
                }
                Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                break;
            }
            case 136:
                showDeleteConfirmDialog(feed, "delete_pages_dlg");
                break;
            case 138:
                dispatchFeedAction(feed.getTodo());
                break;
            // The file to move is the first page's file, else the resource's file, else the first
            // file of the feed.
            case 140: {
                List<BinderPage> pages = feed.getPages();
                Document2 file;
                if (ListUtils.isEmpty(pages)) {
                    Document3 resource = feed.getResource();
                    file = resource != null ? resource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    file = pages.get(0).getFile();
                }
                moveFile(file);
                break;
            }
            // Selecting a message also hides the unread footer for good before the presenter
            // updates the item.
            case 141: {
                if (feed == null) {
                    break;
                }
                View footer = this.footerLayout;
                if (footer != null) {
                    footer.setVisibility(View.GONE);
                    footerHidden = true;
                }
                if (presenter != null) {
                    presenter.onItemUpdated(feed);
                }
                break;
            }
            case 142:
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntent(getContext(), page));
                        break;
                    }
                    Log.w("ChatFragment", "MENU_ID_EDITABLE_BY: invalid page!");
                }
                break;
            case 143: {
                // kind of the item, its id and whether its flag info is empty
                String id;
                String type;
                // Trace: item type 1 uses the comment's pin; 8, 5, 10, 7, 12 and 28 the file's
                // pin; 11 the to-do note; 29 and 32 the transaction description; 22 and 35 the
                // signature description. Any other type sends an empty type and id with flagEmpty
                // true.
                if (feedRecord.getItemType() == 1) {
                    flagEmpty = TextUtils.isEmpty(feed.getBoardComment().getPin());
                    id = feed.getBoardComment().getId();
                    type = "comment";
                } else if (feedRecord.getItemType() != 8 && feedRecord.getItemType() != 5 && feedRecord.getItemType() != 10
                        && feedRecord.getItemType() != 7 && feedRecord.getItemType() != 12 && feedRecord.getItemType() != 28) {
                    if (feedRecord.getItemType() == 11) {
                        flagEmpty = TextUtils.isEmpty(feed.getTodo().getNote());
                        id = feed.getTodo().getId();
                        type = "todo";
                    } else if (feedRecord.getItemType() != 29 && feedRecord.getItemType() != 32) {
                        if (feedRecord.getItemType() != 22 && feedRecord.getItemType() != 35) {
                            id = "";
                            type = "";
                        } else {
                            flagEmpty = TextUtils.isEmpty(feed.getSignature().getDescription());
                            id = feed.getSignature().getId();
                            type = "signature";
                        }
                    } else {
                        flagEmpty = TextUtils.isEmpty(feed.getTransaction().getDescription());
                        id = feed.getTransaction().getId();
                        type = "transaction";
                    }
                } else {
                    flagEmpty = TextUtils.isEmpty(feed.getFile().getPin());
                    id = feed.getFile().getId();
                    type = "file";
                }
                presenter.toggleFlag(type, id, flagEmpty);
                break;
            }
            case 144:
                // The composer takes the message's text; its send saves the edited text (the presenter knows the message).
                applyDraftText(feedRecord, feed.getBoardComment());
                presenter.showCommentEditor(feed.getBoardComment());
                break;
            case 146: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isDeleted()) {
                    if (!transaction.canDelete()) {
                        BinderActionUtil.showAlert(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
                        break;
                    }
                    BinderActionUtil.showNotifyAlert(requireContext(), transaction.getTitle(), (dialog, which) ->
                            onDeleteTransactionConfirmed(feed, transaction, dialog, which));
                    break;
                }
                Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                break;
            }
            // Entries 147 and 149 start the action with code 10, entries 148 and 150 with code 20.
            case 147:
            case 148:
            case 149:
            case 150:
                startActivity(menuId != 147 && menuId != 149 ? NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 20, feed)
                        : NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 10, feed));
                break;
            case 151:
                if (feed == null || feed.getTodo() == null) {
                    break;
                }
                confirmAction(151, feed);
                break;
            // Completed to-dos get no picker; the picker starts at the current user's reminder
            // time.
            case 152: {
                if (feed == null) {
                    break;
                }
                TodoItem todo = feed.getTodo();
                if (todo == null || todo.isCompleted()) {
                    break;
                }
                DateTimePickers.showDateTimePicker(getContext(), this, todo.getMyReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onTodoRemindOptionSelected(todo, tag, view), timestamp -> onTodoRemindTimeSet(todo, timestamp));
                break;
            }
            case 154:
                copyReferenceFiles(feed, feed.getSignatureReference());
                break;
            case 155:
                openFirstReferenceFile(feed.getSignatureReference());
                break;
            case 156:
                onItemsLoaded(feed.getSignatureReference());
                break;
            case 157:
                showDeleteConfirmDialog(feed, "delete_esign_attachment_dlg");
                break;
            case 158:
                copyReferenceFiles(feed, feed.getTransactionReference());
                break;
            case 159:
                openFirstReferenceFile(feed.getTransactionReference());
                break;
            case 160:
                onItemsLoaded(feed.getTransactionReference());
                break;
            case 161:
                showDeleteConfirmDialog(feed, "delete_action_attachment_dlg");
                break;
            case 162: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isCompleted()) {
                    confirmAction(162, feed);
                }
                break;
            }
            case 163: {
                Binder2 signature = feed.getSignature();
                if (signature != null && !signature.isCompleted()) {
                    confirmAction(163, feed);
                }
                break;
            }
            case 164:
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), page));
                        break;
                    }
                    Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                }
                break;
            // A transaction with status 30 gets no picker.
            case 165: {
                if (feed == null) {
                    break;
                }
                Transaction transaction = feed.getTransaction();
                if (transaction == null || transaction.getStatus() == 30) {
                    break;
                }
                DateTimePickers.showDateTimePicker(getContext(), this, transaction.getReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onTransactionRemindOptionSelected(transaction, tag, view), timestamp -> onTransactionRemindTimeSet(transaction, timestamp));
                break;
            }
            // Entries 166, 167 and 168 confirm, then open the forced (reopen) path.
            case 166: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && transaction.isReopenable()) {
                    confirmDelete(166, feed);
                }
                break;
            }
            case 167: {
                if (feed == null) {
                    break;
                }
                TaskEntity todo = feed.getTodo();
                if (todo != null && todo.isCompleted()) {
                    confirmDelete(167, feed);
                }
                break;
            }
            case 168: {
                Binder2 signature = feed.getSignature();
                if (signature != null && WorkflowUtil.canReopenContent(signature)) {
                    confirmDelete(168, feed);
                }
                break;
            }
            // Binds the message and launches the text activity; the result edits the message
            // through sendPendingMessage.
            case 169:
                currentMessage = feed;
                activityLauncher.launch(null);
                break;
            default:
                break;
        }
    }
    private ImageView recordingDot;
    private View bannerContainer;
    private View footerBar;
    private View topBar;
    private LinearLayout newMessagesBar;
    private boolean voiceMode;

    /**
     * The header count is added because list positions include header views while the adapter
     * position does not.
     */
    private void scrollToPosition(int position, int offset) {
        this.messageList.setSelectionFromTop(position + this.messageList.getHeaderViewsCount(), offset);
    }

    /**
     * Pages become their files, so the page list handed on stays empty.
     */
    private void copyReferenceFiles(Feed feed, BinderReference reference) {
        List<Document2> documents = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();

        for (BaseObject item : reference.getReferences()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof BinderPage) {
                documents.add(((BinderPage) item).getFile());
            }
        }

        openCopyToBinder(feed, documents, pages);
    }

    private void showEditMeetDialog(Feed feed) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        builder.setTitle(AppContext.getString(StringRes.editMeetTitle));
        builder.setMessage(AppContext.getString(StringRes.editMeetMessage));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getString(StringRes.okLabel), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancelLabel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "edit_external_meet_confirm_dlg");
    }

    /**
     * The ChatController is looked up by the feed's own board id. Only for error codes 200, 201
     * and 606 with an enabled callback does the menu wait for a successful check; a failure only
     * logs.
     */
    private void checkTwoFactorThenShowMenu(FeedRecord feed, View anchor) {
        Log.i("ChatFragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, anchor);
        if (feed == null) {
            Log.w("ChatFragment", "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }

        String boardId = feed.getFeed().getBoardId();
        ChatController chatController = (ChatController) ObjectCache.getInstance().get(boardId, "ChatController");
        if (chatController != null && chatController.getEnabled() != null && isTransientError(feed)) {
            chatController.getEnabled().onCallback(anchor, new Callback2<Boolean>() {
                @Override
                public void onCompleted(Boolean success) {
                    Log.i("ChatFragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", success);
                    if (success) {
                        buildContextMenu(anchor, feed);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("ChatFragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }
            });
        } else {
            Log.i("ChatFragment", "check2FABeforeShowContextMenu: No 2FA required");
            buildContextMenu(anchor, feed);
        }
    }

    /**
     * Shows the first row 50 px below the top.
     */
    private void scrollToTop() {
        this.messageList.setSelectionFromTop(0, 50);
    }

    /** Copies the link of a file (its original resource's address); a file without one copies nothing. */
    private void copyFileLink(Document2 file) {
        // A missing file or resource copies nothing.
        Document3 resource = file == null ? null : file.getOriginalResource();
        String link = resource == null ? null : resource.getUrl();
        if (!TextUtils.isEmpty(link)) {
            ClipboardHelper.copy(link);
        }
    }

    /**
     * Invites the backup user the away alert offers, when the board has room for one more member
     * (the limit dialog shows otherwise).
     */
    private void addListItem(List<BoardUser> members, User user) {
        if (user == null || chatAdapter == null) {
            return;
        }
        // checkAttendeeLimit returning false lets the invite go through; a null member list counts
        // as 0 members.
        if (!UserCapUtil.checkAttendeeLimit(getContext(), members == null ? 0 : members.size())) {
            chatAdapter.inviteBackupUser(user.getUserId());
        }
    }

    /**
     * Opens the folder picker with move action id 126; the file travels as a BinderFileVO holding
     * only its ids.
     */
    private void moveFile(Document2 file) {
        if (file == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getSourceBoardId());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO vo = new BinderFileVO();
        vo.setItemId(file.getId());
        vo.setObjectId(file.getObjectId());
        args.putParcelable("entity", ParcelUtil.wrap(vo));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        FragmentNavigator.showFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
    }

    private void openBinderSettings() {
        FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class, super.getArguments());
    }

    /**
     * Every call starts a request with code 20190 and returns whether RECORD_AUDIO is granted
     * already. onGranted runs from the callback; callers passing null act only on the returned
     * value.
     */
    private boolean checkRecordPermission(Runnable onGranted) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        PermissionHelper.Callback callback = requestCode -> ChatFragment.runIfNotNull(onGranted, requestCode);
        permissionRequester.request(activity, 20190, callback);
        return PermissionHelper.hasPermission(activity, "android.permission.RECORD_AUDIO");
    }

    private void onNewMessagesBarClick(View view) {
        // The unread row is placed below every bar that is shown. Trace: 16 dp of 48 px plus a
        // shown top bar of 150 px gives a top of 198.
        int offset = FragmentNavigator.dpToPx(getActivity(), 16.0f);
        if (topBar.isShown()) {
            offset += topBar.getHeight();
        }
        if (bannerContainer.isShown()) {
            offset += bannerContainer.getHeight();
        }
        if (actionBanner.isShown()) {
            offset += actionBanner.getHeight();
        }
        if (actionContainer.isShown()) {
            offset += actionContainer.getHeight();
        }
        if (footerBar.isShown()) {
            offset += footerBar.getHeight();
        }
        ChatListViewAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            int position = adapter.getUnreadPosition();
            // Without a loaded unread row: initialUnread 30 with 50 rows loaded gives -20, so the
            // list scrolls to the top; initialUnread 80 asks the presenter for older feeds, and
            // showBatch finishes the scroll.
            if (position != -1) {
                int top = offset;
                messageList.post(() -> scrollToPosition(position, top));
            } else {
                pendingInitialScroll = true;
                if (initialUnread - getTotalItemCount() < 0) {
                    messageList.post(() -> scrollToTop());
                } else if (presenter != null) {
                    ((ChatPresenter) presenter).loadFeeds(true, null, false);
                }
            }
        }
        newMessagesBar.setVisibility(View.GONE);
        footerHidden = true;
    }

    private void openFile(Document2 file) {
        if (presenter != null) {
            ((ChatPresenter) presenter).openDocument(file, null);
        }
    }

    /**
     * Title and message depend on whether the binder is an inbox; only a dismiss button is shown.
     */
    private void showConfirmDialog() {
        String title = AppContext.getString(binder.isInbox() ? StringRes.titleInbox : StringRes.titleDefault);
        String message = AppContext.getString(binder.isInbox() ? StringRes.messageInbox : StringRes.messageDefault);
        new AlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.dismissLabel, null)
                .show();
    }

    private void updateExpandButton() {
        // Four or more lines show the expand button that opens the full-screen editor.
        if (messageInput.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the jump badge clears the presenter's title target and dialog, hides the badge, and
     * makes the next setListItems scroll to the end.
     */
    private void closeChatView(View view) {
        closing = true;
        if (presenter != null) {
            ((ChatPresenter) presenter).setTitleWithId(null, null);
            presenter.dismissDialog();
        }
        setBadge(false, 0);
    }

    /**
     * Pages become their files; the first collected file opens.
     */
    private void openFirstReferenceFile(BinderReference reference) {
        List<Document2> documents = new ArrayList<>();
        for (BaseObject item : reference.getReferences()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof BinderPage) {
                documents.add(((BinderPage) item).getFile());
            }
        }
        openFile(documents.get(0));
    }

    /**
     * 101 and 102 are set when entering text and voice mode, 103 for a hold recording, 104 for a
     * hands-free one; other values change nothing.
     */
    private void updateModeIcon(int mode) {
        MaterialButton button = inputModeButton;
        if (button == null) {
            return;
        }

        switch (mode) {
            case 101:
            case 102:
                button.setBackgroundResource(0);
                inputModeButton.setIconResource(DrawableIds.voiceIcon);
                break;
            case 103:
                button.setIconResource(DrawableIds.voiceIcon);
                break;
            case 104:
                button.setIconResource(DrawableIds.voiceActiveIcon);
                break;
            default:
                break;
        }
    }

    /**
     * true always shows the composer and attachment bar. false follows the ACL manager's view
     * right (allowed when there is none) for the composer, empty area and attachment bar; the mode
     * button needs the meet-link right and live meetings enabled. Without a presenter the false
     * path does nothing.
     */
    private void updateInputVisibility(boolean enabled) {
        if (enabled) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (attachmentBar != null) {
                attachmentBar.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (presenter == null) return;

        // Determine if user has permission
        boolean canUseInput;
        AclManager sessionManager = MepCoreManager.getInstance().getAclManager();
        if (sessionManager != null) {
            canUseInput = MepCoreManager.getInstance().getAclManager().canView();
        } else {
            canUseInput = true;
        }

        // Show or hide based on permission
        if (messageInput != null) {
            messageInput.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }
        if (attachmentBar != null) {
            attachmentBar.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }

        boolean liveMeetAllowed = MepCoreManager.getInstance().getAclManager() == null
                || (MepCoreManager.getInstance().getAclManager().canLinkMeet() && FeatureFlags.isLiveMeetEnabled());

        if (inputModeButton != null) {
            inputModeButton.setVisibility(liveMeetAllowed ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshAdapter() {
        ChatListViewAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setAdapterChatMode() {
        ChatListViewAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setFilter(ChatListViewAdapter.ChatFilter.CHAT);
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A 500 ms fade repeated in reverse gives one full blink per second until cancelled.
     */
    private void startBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(500L);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordingDot.startAnimation(blinkAnimation);
    }

    /**
     * Lists wider than 600 dp get 10 percent side padding: 1600 px gives 160 px each side, while a
     * narrow list gets 0. Only a change re-pads, then the adapter redraws on the next frame.
     */
    private void adjustListPadding(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int screenWidth = right - left;
        int newPadding = 0;

        if (screenWidth > FragmentNavigator.dpToPx(getActivity(), 600.0f)) {
            newPadding = screenWidth * 10 / 100;
        }

        if (sidePadding != newPadding) {
            messageList.setPadding(newPadding, messageList.getPaddingTop(),
                    newPadding, messageList.getPaddingBottom());
            messageList.post(() -> refreshAdapter());
            sidePadding = newPadding;
        }
    }

    private void clearAdapterMode() {
        ChatListViewAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setFilter(ChatListViewAdapter.ChatFilter.NONE);
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    private void toggleVoiceLayout(boolean show) {
        if (statusText != null) {
            statusText.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (inputContainer != null) {
            inputContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The recorder stops and drops the file, all voice flags reset and the composer returns to
     * text mode; orientation unlocks only when nothing is playing.
     */
    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        AudioRecorder.getInstance().stopRecording(true);
        if (attachmentHelper != null && !attachmentHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        selectedItem = null;
        isRecording = false;
        isSticky = false;
        autoSend = false;
        onTextOrVoiceClicked(false);
        toggleVoiceLayout(false);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    /**
     * Stores a per-board flag that showTags reads to decide whether the action bar stays hidden.
     */
    private void hideActionsBar(View view) {
        Preferences.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.TRUE);
    }

    /**
     * Opens the flow's base object: an undeleted page in the chosen view, an undeleted e-sign file
     * in the sign view, or a document.
     */
    private void onItemAction(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        FlowItem flowItem = feed.getFlow();
        if (flowItem == null) {
            return;
        }

        BaseObject flowObject = flowItem.getBaseObject();
        if (flowObject == null) {
            return;
        }

        // Page
        if (flowObject instanceof BinderPage) {
            BinderPage page = (BinderPage) flowObject;
            if (!page.isDeleted()) {
                openPage(feed, pageType, page);
            }
            return;
        }

        if (flowObject instanceof Binder2) {
            Binder2 binder2 = (Binder2) flowObject;
            if (binder2.isDeleted()) {
                return;
            }

            Board board = feed.getOwner();
            Navigator.navigateToSignAtFileView(getContext(), board, binder2, false);
            return;
        }

        // Document
        if (flowObject instanceof Document2) {
            openPage(feed, pageType, flowObject);
        }
    }

    /**
     * Despite its name, confirms a reopen: OK opens the forced path for the given menu id.
     */
    private void confirmDelete(final int position, final Feed feed) {
        new AlertDialogBuilder(requireActivity()).setTitle(StringRes.confirmDeleteTitle).setMessage(StringRes.confirmDeleteMessage).setPositiveButton(StringRes.okLabel, (dialog, which) -> ChatFragment.this.onFeedActionAccepted(position, feed, dialog, which)).setNegativeButton(StringRes.cancelLabel, null).show();
    }

    /**
     * The three archive choices differ only in the two flags handed to setFooterVisible.
     */
    private void onChoiceNo(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(false, false);
        }
    }

    /**
     * Returns "" when link previews are off or the text has no URL. A comment's stored preview is
     * reused when it points at the same normalized URL, then lastMeta is checked the same way;
     * otherwise a minimal JSON holds the URL, quoted by Gson, and the current time in
     * milliseconds.
     */
    private String buildLinkPreviewJson(String text, MediaItem comment) {
        if (MepCoreManager.getInstance().getGroupManager().getOrganization().isLinkPreviewEnabled()) {
            String url = UrlPreviewUtil.findFirstUrl(text);
            if (!TextUtils.isEmpty(url)) {
                // Reuse the stored preview when it still points at the same link
                if (comment != null && !TextUtils.isEmpty(comment.getLinkPreview())) {
                    try {
                        if (TextUtils.equals(new Gson().fromJson(comment.getLinkPreview(), UrlPreviewUtil.LinkPreview.class).getUrl(), UrlPreviewUtil.normalizeUrl(url))) {
                            return comment.getLinkPreview();
                        }
                    } catch (Exception e) {
                        Log.e("ChatFragment", "to json error");
                    }
                }
                return lastMeta != null && TextUtils.equals(UrlPreviewUtil.normalizeUrl(url), lastMeta.getUrl()) ? new Gson().toJson(lastMeta)
                        : "{ \"url\": " + new Gson().toJson(url) + ", \"timestamp\": " + System.currentTimeMillis() + "}";
            }
        }
        return "";
    }

    private void onChoiceYes(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(true, false);
        }
    }

    /**
     * Prefers the page of a page comment, then the page of a position comment, then the file when
     * there is no first page, and finally the first page that is not deleted.
     */
    private void handleTargetAction(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        BinderPage targetPage;
        if (feed.getPageComment() != null) {
            targetPage = feed.getPageComment().getPage();
            if (targetPage != null) {
                openPage(feed, pageType, targetPage);
                return;
            }
        }
        if (feed.getFlow() != null
            && feed.getFlow().getBaseObject() != null
            && feed.getFlow().getBaseObject() instanceof PositionComment) {

            targetPage = ((PositionComment) feed.getFlow().getBaseObject()).getPage();
            if (targetPage != null) {
                openPage(feed, pageType, targetPage);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openPage(feed, pageType, feed.getFile());
            return;
        }
        targetPage = null;
        List<BinderPage> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                targetPage = pages.get(i);
                if (targetPage != null && !targetPage.isDeleted()) {
                    break;
                }
            }
        }
        openPage(feed, pageType, targetPage);
    }

    private void showActorInfo(Feed feed) {
        BoardUser actor = feed.getActor();
        if (actor != null) {
            String name = DisplayNameUtils.getDisplayName(actor);
            new AlertDialogBuilder(requireContext())
                    .setTitle(StringRes.memberInfoTitle)
                    .setMessage(getString(StringRes.memberInfoMessage, name))
                    .setPositiveButton(StringRes.dismissLabel, null)
                    .show();
        }
    }

    /**
     * Null when there are no arguments or no UserBinderVO; used as the draft key and as the
     * ChatController key.
     */
    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder().getBoardId();
        }
        return null;
    }

    private void onChoiceNoNotify(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(false, true);
        }
    }

    /**
     * Despite its name, asks the presenter to show options for the feed and the resource.
     */
    private void notifyItemChanged(Feed feedData, Document3 meetData) {
        if (presenter != null) {
            ((ChatPresenter) presenter).showItemOptions(feedData, meetData);
        }
    }

    /**
     * Moves button and container by the same offset and keeps the badge over the button.
     */
    private void animateInputX(float offset) {
        animateViewsX(offset, offset);
        updateFloatingIconPosition();
        badgeView.setVisibility(View.VISIBLE);
    }

    /**
     * Counts adapter rows plus header views, not the footer; 0 without an adapter or list.
     */
    private int getTotalItemCount() {
        ChatListViewAdapter adapter = this.messageAdapter;
        if (adapter != null && messageList != null) {
            return adapter.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
    }

    private void openChatSettings(View anchor) {
        FragmentActivity activity = requireActivity();
        OpenChatSetting settings = new OpenChatSetting(activity, null, false);
        settings.execute(binder);
    }

    /**
     * false returns to text mode, and in the default style also cancels the pending timeout. true
     * refuses while a meeting holds the audio; otherwise it enters voice mode, and in the default
     * style posts the 3000 ms timeout when autoSend is set.
     */
    private void onTextOrVoiceClicked(boolean isClicked) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (inputModeButton != null) {
            if (!isClicked) {
                voiceMode = false;
                if (isDefaultStyle()) {
                    actionLayout.setVisibility(View.VISIBLE);
                    handler.removeMessages(3);
                    updateModeIcon(101);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    audioButton.setVisibility(View.INVISIBLE);
                    inputModeButton.setIconResource(DrawableIds.voiceIcon);
                }
            } else {
                // Voice input is blocked while a meeting holds the audio
                if (MeetManager.hasActiveMeet() && MeetManager.getInstance().isAudioConnected()) {
                    MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meetInProgressMessage), null);
                    autoSend = false;
                    return;
                }
                voiceMode = true;
                if (isDefaultStyle()) {
                    actionLayout.setVisibility(View.INVISIBLE);
                    updateModeIcon(102);
                    if (autoSend) {
                        handler.sendEmptyMessageDelayed(3, 3000L);
                    }
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    audioButton.setVisibility(View.VISIBLE);
                    inputModeButton.setIconResource(DrawableIds.keyboardIcon);
                }
                if (statusText != null) {
                    statusText.setVisibility(autoSend ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Both moves happen at once since the duration is 0. The button is clamped to the screen, for
     * example a target of -30 becomes 0; the container is not clamped.
     */
    private void animateViewsX(float buttonOffset, float containerOffset) {
        float buttonX = inputModeButton.getX() - buttonOffset;
        if (buttonX < 0.0f) {
            buttonX = 0.0f;
        } else if (buttonX > FragmentNavigator.getScreenSize(getActivity()).width - inputModeButton.getWidth()) {
            buttonX = FragmentNavigator.getScreenSize(getActivity()).width - inputModeButton.getWidth();
        }
        float containerX = inputContainer.getX() - containerOffset;
        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), containerX);
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(inputModeButton, "x", inputModeButton.getX(), buttonX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(buttonAnimator, containerAnimator);
        set.setDuration(0L);
        set.start();
    }

    /**
     * Without arguments or a stored VO an empty UserBinder is returned, so callers get a binder
     * without a board id instead of null.
     */
    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return new UserBinder();
        }
        UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder();
        }
        return new UserBinder();
    }

    /**
     * Audio button of the other styles: pressing starts recording after the permission check, and
     * releasing above the button discards it while releasing on it uploads. Returning false leaves
     * the event to the button.
     */
    private boolean onRecordTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && !recording) {
            if (checkRecordPermission(null)) {
                recordingPopup.show();
                audioButton.setText(StringRes.recordingLabel);
                audioButton.setBackgroundResource(DrawableIds.recordButtonPressedBackground);
                audioButton.setTextColor(getResources().getColor(ColorRes2.recordingColor));
                isRecording = true;
                startRecording();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            recordingPopup.dismiss();
            audioButton.setText(StringRes.holdToRecordLabel);
            audioButton.setBackgroundResource(DrawableIds.recordButtonBackground);
            audioButton.setTextColor(getResources().getColor(ColorRes2.defaultColor));
            if (recording) {
                isRecording = false;
                // Releasing above the button cancels the recording
                if (event.getY() < 0f) {
                    discardRecording();
                } else {
                    stopRecording();
                }
            }
        }
        return false;
    }

    /**
     * Opens the first object referenced by the feed's reference.
     */
    private void openReference(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openMessageFile(feed, feed.getReference(), pageType);
    }

    private void animateInputContainerX(float offset) {
        float containerX = inputContainer.getX() - offset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), containerX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(0L);
        set.start();
    }
    private Handler typingHandler;
    private String initMessage;
    private TextView floatingDateText;
    private LinearLayout countBar;
    private MaterialCardView inviteCard;
    private FlexibleRichTextView inviteNoteText;
    private ChatViewModel2 chatViewModel;
    private long lastSeenTimestamp;

    /**
     * The default style unless a ChatController style says otherwise.
     */
    private ChatListener.Style getChatStyle() {
        ChatListener.Style style = ChatListener.Style.STYLE_DEFAULT;
        if (bannerStyle != null) {
            style = bannerStyle.getStyle();
        }
        return style;
    }

    /**
     * Puts the cursor at the end before focusing, so dictated text can be continued.
     */
    private void focusInput() {
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        FragmentNavigator.showKeyboard(requireContext(), messageInput);
    }

    /**
     * The object is cast to TaskEntity and the delegate opens it; without a delegate nothing
     * happens.
     */
    private void dispatchFeedAction(Object feedAction) {
        if (delegate != null) {
            delegate.openTodoOrFlow((TaskEntity) feedAction, true);
        }
    }

    /**
     * Stops the recording and upload the feed.
     */
    private void stopRecording() {
        // Ends the recorder session, uploads the file and restores the layout; the list then
        // selects its last item on the next frame.
        Log.d("ChatFragment", "stopRecording");
        RecordingSession.getInstance().setActive(false);
        if (attachmentHelper != null && !attachmentHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
        recording = false;
        uploadRecording();
        toggleVoiceLayout(false);
        if (blinkAnimation != null)
            blinkAnimation.cancel();
        messageList.post(this::selectLastItem);
    }

    /**
     * The first annotatable page of a type 200 feed, or null.
     */
    private BinderPage findFirstReadyPart(Feed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getFeedType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isAnnotatable()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A completed compose result replaces the composer text, unblocks it and focuses it 100 ms
     * later; other states are ignored.
     */
    private void onComposeStateChanged(Resource<String> resource) {
        if (resource == null) return;
        switch (resource.getStatus()) {
            case COMPLETED:
                if (messageInput != null) {
                    AndroidUtils.unblockInput(messageInput);
                    messageInput.setText(resource.getData());
                    handler.postDelayed(this::focusInput, 100L);
                }
                break;
            default:
                Log.w("ChatFragment", "onViewCreated: state ignored!");
                break;

        }
    }

    /**
     * Transaction attachment taps open the first object referenced by the transaction reference.
     */
    private void showFeedPage(Feed feed, PageType page) {
        if (feed == null) {
            return;
        }
        openMessageFile(feed, feed.getTransactionReference(), page);
    }

    /**
     * Detaches and destroys the old presenter before building one for the new binder, and stores
     * the binder in the arguments so later lookups see it. ACD binders that are not local and
     * whose channel has no bot get scheduleRefresh(10).
     */
    private void setupBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }
        Bundle args = getArguments();
        if (args != null) {
            args.putParcelable("UserBinderVO", ParcelUtil.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        this.binder = binder;

        presenter = new ChatPresenterImpl();
        presenter.setBinder(binder);
        presenter.setLoading(true);

        chatController = (ChatController) ObjectCache.getInstance().get(binder.getBoardId(), "ChatController");

        if (chatController != null) {
            bannerStyle = chatController.getMemberList();
        }

        ChatViewModelFactory factory = new ChatViewModelFactory(ChatViewModel2.create(binder.getInnerBoard()));
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatViewModel2.class);
        chatViewModel.load();

        if (chatAdapter == null) {
            chatAdapter = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getInstance().getProvider())).get(BinderViewModel.class);
        }

        chatAdapter.observeBinder(binder.getBoardId());

        this.presenter.attachView(this);
        if (binder.isAcd()) {
            if (binder.isLocal()) {
                return;
            }
            TemplateEntity channel = MepChannelUtil.findChannelById(binder.getRoutingChannel());
            if (channel != null && !channel.hasBot()) {
                scheduleRefresh(10);
            }
        }
    }

    /**
     * Flips the toolbar's selected state only; callers then sync the action bar.
     */
    public void toggleOption() {
        if (toggleButton != null) {
            updateToolbarButtonState(!toggleButton.isSelected());
        }
    }

    @Override
    public void onActionWithList(Feed feed, String emoji, List<String> selected) {
        // Opens the list of users who reacted with this emoji.
        startActivity(ReactionUserListActivity.createIntent(getHostContext(), binder.getBoardId(), emoji, selected));
    }

    @Override
    public void onRequestResult(ResultCallback<Void> callback) {
        if (presenter != null) {
            presenter.requestPermission(callback);
        }
    }

    @Override
    public void hideProgressBar() {
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the text from the "message" argument once, only when the ACL manager is active, then
     * clears it so it is not sent twice.
     */
    @Override
    public void sendInitMessage() {
        Log.d("ChatFragment", "sendInitMessage: ");
        if (!TextUtils.isEmpty(initMessage)) {
            if (MepCoreManager.getInstance().getAclManager().isActive()) {
                Log.d("ChatFragment", "refreshSendChatUI: send init message");
                sendMessage(initMessage, false);
                initMessage = null;
            }
        }
    }

    @Override
    public void onItemProgress(FeedRecord record) {
        AudioItemViewHolder holder = null;
        if (messageList != null && messageAdapter != null) {
            if (record.getFeed() != null) {
                int index = messageAdapter.indexOf(record.getFeed().getId());
                if (messageList.getHeaderViewsCount() > 0) {
                    index++;
                }
                if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                    View view = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                    ChatListViewAdapter.ChatItemHolder chatHolder = (ChatListViewAdapter.ChatItemHolder) view.getTag(ViewIds2.holderTag);
                    if (chatHolder != null) {
                        holder = chatHolder.quoteView;
                    }
                }
            }
        }

        if (holder != null && holder.imageView.getTag() == record && record.getFeed() != null) {
            holder.bind(record);
        }
    }

    @Override
    public void onDocumentOpened(Board board) {
        // Only with unread content is the invite header inflated and added, showing the board's
        // description in the style's colours or the theme's primary colour.
        if (presenter.hasUnread()) {
            View view = binderHeader = LayoutInflater.from(requireContext()).inflate(LayoutRes.binderHeaderLayout, null);
            messageList.addHeaderView(view);
            inviteHeader = binderHeader.findViewById(ViewIds2.inviteHeaderId);
            inviteCard = (MaterialCardView) binderHeader.findViewById(ViewIds2.cardId);
            inviteNoteText = (FlexibleRichTextView) binderHeader.findViewById(ViewIds2.noteTextId);
            inviteCard.setCardBackgroundColor(bannerStyle.getBackgroundColor() == Color.TRANSPARENT ?
                    ThemeManager.getInstance().getPrimaryColor() : bannerStyle.getBackgroundColor());
            if (bannerStyle.getTextColor() != Color.TRANSPARENT) {
                inviteNoteText.setTextColor(bannerStyle.getTextColor());
            }
            inviteNoteText.setText(board.getDescription());
        }
    }

    @Override
    public void clearSelection() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the upload progress of a visible row whose progress bar still belongs to this feed;
     * rows off screen are skipped and redraw when they come back.
     */
    public void updateProgress(Feed feed) {
        ProgressBar progressView = null;
        if (messageList != null && messageAdapter != null) {
            int index = messageAdapter.indexOf(feed.getId());
            index += messageList.getHeaderViewsCount();
            if (index >= messageList.getFirstVisiblePosition() && index <= messageList.getLastVisiblePosition()) {
                View view = messageList.getChildAt(index - messageList.getFirstVisiblePosition());
                ChatListViewAdapter.ChatItemHolder holder = (ChatListViewAdapter.ChatItemHolder) view.getTag(ViewIds2.holderTag);
                if (holder != null) {
                    progressView = holder.loadingProgress;
                }
            }

        }
        if (progressView != null) {
            FeedRecord record = (FeedRecord) progressView.getTag();
            if (record.getFeed() == feed) {
                progressView.setProgress((int) feed.getProgressPercent());
            }
        }
    }

    @Override
    public void showSearchResults(List<String> names, List<BoardUser> members) {
        if (attachmentController == null) {
            attachmentController = new PingUserAlertsManager(getHostContext(), chatMaskView);
        }
        attachmentController.checkIfNeedShowAlert(binder, names, members, entity -> {
            addListItem(members, entity);
        }, false);
    }

    /**
     * The banner shows only while pending and when the presenter can load more. Without unread
     * content the empty header is added or removed; with unread content the invite header shows or
     * hides, except that ACD binders keep it. Leaving the pending state resets the view model
     * position to 0.
     */
    @Override
    public void onUserRelationPending(boolean pending) {

        if (bannerContainer != null) {
            boolean canReply = presenter.canLoadMore();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", canReply);
            // The banner shows only while pending and canLoadMore is true.
            bannerContainer.setVisibility((pending && canReply) ? View.VISIBLE : View.GONE);
        }

        if (pending) {
            if (!presenter.hasUnread()) {
                if (emptyHeader == null) {
                    emptyHeader = LayoutInflater.from(requireContext()).inflate(LayoutRes.emptyHeaderLayout, null);
                }
                if (!headerAdded) {
                    messageList.addHeaderView(emptyHeader);
                    headerAdded = true;
                }
            } else {
                if (inviteHeader != null) {
                    inviteHeader.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!presenter.hasUnread()) {
                if (emptyHeader != null) {
                    messageList.removeHeaderView(emptyHeader);
                    headerAdded = false;
                }
            } else {
                if (inviteHeader != null && !binder.isAcd()) {
                    inviteHeader.setVisibility(View.GONE);
                }
            }
        }
        if (pending) {
            if (connectPanel != null) {
                connectPanel.refreshView();
            }
        } else {
            chatViewModel.getPosition().setValue(0);
        }
    }

    @Override
    public void onActionWithFlag(Feed feed, String emoji, boolean selected) {
        // The reaction list is rebuilt with the emoji added or removed; the last flag is the
        // opposite of selected.
        if (presenter != null) {
            presenter.updateReactions(feed, TransactionMessages.addReaction(feed, emoji, selected), !selected);
        }
    }

    @Override
    public void showNotice(int stringRes, String string, boolean confirmReposition, boolean sync) {
        // The dialog's confirm hands both flags back through onOptionsConfirmed.
        AndroidUtils.showConfirmDialog(requireContext(),
                stringRes,
                (dialog, which) -> onOptionsConfirmed(confirmReposition, sync, dialog, which));
    }

    @Override
    public void showError(int errorCode, boolean sync, String extra) {
        Log.d("ChatFragment", "showError: errorCode={}", errorCode);
        showActionConfirmDialog(errorCode, sync, extra);
    }

    @Override
    public void setPageIndex(int errorCode) {
        hideProgress();
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        if (errorCode == 3000) {
            builder.setTitle(StringRes.confirmTitle).setMessage(StringRes.confirmMessage);
            builder.setNegativeButton(StringRes.cancelLabel, null)
                    .setPositiveButton(StringRes.okLabel, (dialog, which) -> onConfirmDialogPositive(dialog, which))
                    .show();
        } else {
            AndroidUtils.showErrorAlert(requireContext(), null);
        }
    }

    @Override
    public void downloadFile(String link, String fileName, Document2 item) {
        // Opens the link with the file name and records the download.
        FileOpener.open(getHostContext(), Uri.parse(link.toString()), fileName);
        DownloadTracker.track(item);
    }

    @Override
    public void onDownloadUrlFailed(int errorCode, String extra) {
        Log.e("ChatFragment", "onRequestDownloadUrlFailed");
    }

    @Override
    public void showHint(String actionUrl) {
        // A link that fails to parse is logged and ignored.
        if (!TextUtils.isEmpty(actionUrl)) {
            URL url = null;
            try {
                url = new URL(actionUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            FragmentNavigator.openUrl(getHostContext(), url);
        }
    }

    // Opens the emoji picker.
    @Override
    public void onAction(Feed message) {
        Log.d("ChatFragment", "openEmojiPicker: ");
        // The launched screen's text result edits this message through sendPendingMessage.
        currentMessage = message;
        activityLauncher.launch(null);
    }

    @Override
    public void updateTimestamp(BoardUser member, long lastTimestamp) {
        // Another member's timestamp becomes a show-typing message with arg1 2, but only when the
        // list is not at the bottom.
        if (member != null && !member.isSignedInUser()) {
            if (presenter == null || !presenter.isAtBottom()) {
                List<BoardUser> members = new ArrayList<>();
                members.add(member);
                Message message = typingHandler.obtainMessage(1, 2, 0, members);
                Bundle data = new Bundle();
                data.putLong("chat_feed_timestamp", lastTimestamp);
                message.setData(data);
                typingHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onItemFinished(final FeedRecord record) {
        // Playback finished; the next message plays when it comes from the same sender.
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        handleDuplicateMessage(record);
    }

    @Override
    public void showUnavailableToast(UserBinder binder) {
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.unavailableMessage);
    }

    @Override
    public void showOverflow(View anchor) {
        // Hands the tapped view, tagged with this fragment, and the binder to the ChatController
        // callback.
        if (chatController != null && chatController.getUserBinder() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            anchor.setTag(ChatFragment.this);
            chatController.getUserBinder().onCallback(anchor, userBinderVO.toUserBinder());
        }
    }

    @Override
    public void setBadge(boolean show, int count) {
        // Showing sets the count text, for example 3 gives a plural "3 new messages"; hiding
        // resets the count and asks the presenter to hide the empty view.
        if (countBar != null)
            countBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (statusText != null) {
            if (show) {
                newMessageCount = count;
                statusText.setText(getResources().getQuantityString(PluralsRes.newMessagesPlural, newMessageCount, newMessageCount));
            } else {
                newMessageCount = 0;
                if (presenter != null) {
                    presenter.hideEmptyView();
                }
            }
        }
    }

    @Override
    public void startRecording(Feed feed) {
        Log.d("ChatFragment", "startRecording");
        // Presenter callback after startVoiceRecording; a null feed leaves nothing to upload into,
        // so no timer starts.
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        // The feed being recorded is the one uploadRecording sends.
        recordingFeedRecord = selectedItem = FeedRecord.wrap(feed);
        if (selectedItem != null) {
            recording = true;
            if (attachmentHelper != null) {
                attachmentHelper.stopPlayback();
            }

            AndroidUtils.lockOrientation(true, getHostActivity());
            // The start stamp is cleared so the first tick, sent now, stamps the real start time.
            RecordingSession.getInstance().start();
            recordStartTime = 0L;
            handler.sendEmptyMessage(0);
            if (isDefaultStyle()) {
                startBlinkAnimation();
            }
        }
    }

    @Override
    public void refreshList() {
        // Stops the spinner, redraws a second later and retries the scroll to lastFeed.
        swipeRefresh.setRefreshing(false);
        messageList.postDelayed(this::onRefresh, 1000);
        updateRecord(lastFeed, false);
    }

    public void setDelegate(ConversationView delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}", delegate);
        this.delegate = delegate;
    }

    @Override
    public void setDocumentLocked(Board board, boolean reload) {
        // ACD boards show the footer bar and an empty or invite header; other boards hide the bar
        // and return before touching the banner helper or the presenter.
        if (board != null) {
            if (footerBar != null) {
                footerBar.setVisibility(board.isAcd() ? View.VISIBLE : View.GONE);
            }
            if (!board.isAcd()) {
                return;
            }

            if (!presenter.hasUnread()) {
                if (messageList != null && messageList.getHeaderViewsCount() < 1) {
                    if (emptyHeader == null) {
                        emptyHeader = LayoutInflater.from(requireContext()).inflate(LayoutRes.emptyHeaderLayout, null);
                    }
                    messageList.addHeaderView(emptyHeader);
                }
            } else {
                if (inviteHeader != null && inviteHeader.getVisibility() != View.VISIBLE) {
                    inviteHeader.setVisibility(View.VISIBLE);
                }
            }
        }

        if (acdBannerHelper != null) {
            acdBannerHelper.setLocked(board, reload);
        }
        if (presenter != null) {
            presenter.clearInput();
        }
    }

    @Override
    public void onModeClick(View anchor, int mode) {
        // Mode 30 without client notifications opens the options screen with request 144, handled
        // in onActivityResult; every other case forwards with no menu id.
        if (mode == 30 && !MepCoreManager.getInstance().getGroupManager().getSettings().isClientNotificationAllowed()) {
            FragmentNavigator.openForResult(requireContext(), this, 144, Navigator.getActivityClass(8), MessageOptionsActivity.class.getName(), null);
        } else {
            onMenuItemSelected(anchor, null);
        }
    }

    @Override
    public void setCount(int count) {
        // The banner shows for 1 or more, with a plural title such as "2 items".
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(PluralsRes.countPlural, count, count));
        }
    }

    @Override
    public void notifyItemsAdded(List<Feed> feeds, boolean change) {
        Log.i("ChatFragment", "notifyItemsAdded {}", feeds);
        if (messageAdapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                // A feed that matches the one being recorded ends any recording still running,
                // posted so it runs after this callback.
                if (selectedItem != null && selectedItem.getFeed() == feed) {
                    if (handler != null) {
                        handler.post(this::stopRecordingIfActive);
                    }
                    selectedItem = null;
                }
            }

            if (change) {
                // While the presenter is not selecting, the feeds are added to the list; otherwise
                // they replace it.
                if (presenter != null && !presenter.isSelecting()) {
                    messageAdapter.addItems(feeds);
                } else {
                    messageAdapter.setItems(feeds);
                }
                messageAdapter.notifyDataSetChanged();
            }

            List<BoardUser> members = new ArrayList<>();
            for (Feed feed : feeds) {
                members.add(feed.getActor());
            }
            if (!members.isEmpty()) {
                // Actors of new messages are sent with arg1 1, which removes them from the typing
                // hint without showing it, unless the list is at the bottom.
                if (presenter == null || !presenter.isAtBottom()) {
                    Message message = typingHandler.obtainMessage(1, 1, 0, members);
                    message.setData(new Bundle());
                    typingHandler.sendMessage(message);
                }
            }

        }
    }

    @Override
    public void scheduleRefresh(long delay) {
        // Despite the names, asks the presenter to scroll to the given time.
        if (presenter != null) {
            presenter.scrollToTime(delay);
        }
    }

    @Override
    public void showNewMessages() {
        ToastUtil.showToast(getContext(), StringRes.newMessagesHint, Toast.LENGTH_SHORT);
    }
    private MeetActionHandler meetActionHandler;
    private View emptyStateView;

    @Override
    public void refreshSendChatUI(boolean canComment, boolean chatPaused, boolean acdEscalated, boolean hasQueuedInfo) {
        // A service request with status 40 or 30 shows a status message and hides the action and
        // inactive views. A paused chat shows the inactive text; an escalated one shows the
        // pending text and the action unless there is queued info. Otherwise the inactive view
        // follows the comment or view right and canComment.
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canComment, chatPaused, acdEscalated);
        if (binder.isBoardType100() && binder.isSr() && (binder.getAcdSrStatus() == 40L
                || binder.getAcdSrStatus() == 30L)) {
            // Service request in status 40 or 30
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }
            if (headerText != null) {
                headerText.setGravity(Gravity.CENTER);
                if (binder.getAcdSrStatus() == 40L) {
                    headerText.setText(AppContext.getString(StringRes.sr_status_40_message));
                } else {
                    headerText.setText(AppContext.getString(StringRes.sr_status_30_message));
                }
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
        } else if (chatPaused || acdEscalated) {
            // Show empty state
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }

            if (chatPaused) {
                if (headerText != null) {
                    headerText.setGravity(Gravity.CENTER);
                    headerText.setText(AppContext.getString(StringRes.inactive_chat_message));
                }
                if (actionButton != null) {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                if (headerText != null) {
                    headerText.setGravity(Gravity.CENTER_VERTICAL);
                    headerText.setText(AppContext.getString(binder.isLiveChat() ? StringRes.pending_live_chat_message : StringRes.pending_chat_message));
                }
                if (actionButton != null) {
                    actionButton.setVisibility(hasQueuedInfo ? View.GONE : View.VISIBLE);
                }
            }

            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
        } else {
            // Default state - hide empty view, inactive view depends on the user's rights
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
            }
            if (inactiveView != null) {
                AclManager aclManager = MepCoreManager.getInstance().getAclManager();
                boolean canCommentOrView = aclManager.canComment() || aclManager.canView();
                inactiveView.setVisibility(canCommentOrView && canComment ? View.VISIBLE : View.GONE);
            }
        }

        // Update action bar visibility based on edit mode
        boolean inEditMode = false;
        // The action bar stays visible only when it already was and commenting is allowed; the
        // toolbar button is enabled and its state follows.
        if (actionBar != null) {
            inEditMode = actionBar.getVisibility() == View.VISIBLE;
            if (inEditMode) {
                actionBar.setVisibility(canComment ? View.VISIBLE : View.GONE);
            }
        }

        if (toggleButton != null) {
            toggleButton.setEnabled(true);
            updateToolbarButtonState(inEditMode);
        }

        if (!canComment) {
            clearCurrentMessage();
        }

        updateInputVisibility(false);
    }

    @Override
    public void showOptions(BinderRepository.BinderMember binderMember) {
        // Tells the adapter that a member entered the binder.
        if (messageAdapter != null) {
            messageAdapter.onUserEnteredBinder(binderMember);
        }
    }

    public void setSendAllowed(boolean allowed) {
        // Also updates the toolbar button, since its visibility depends on this flag.
        inputEnabled = allowed;
        if (toggleButton != null) {
            toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
        }
    }

    public boolean performSelectedActionClick() {
        // Returns true after closing an open toolbar, so a caller such as a back handler can stop
        // there.
        if (actionBar != null && actionBar.getVisibility() == View.VISIBLE
                && toggleButton != null && toggleButton.isSelected()) {
            toggleButton.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void onPlainClick(View anchor) {
        // An active presenter is only logged; otherwise the status panel is marked complete and
        // the presenter shows the overflow at the anchor.
        if (presenter != null && presenter.isActive()) {
            Log.i("ChatFragment", "onSendInvitation: notify callback");
            return;
        }

        if (connectPanel != null) {
            connectPanel.markComplete();
        }

        if (presenter != null) {
            presenter.showOverflow(anchor);
        }
    }

    @Override
    public void dismissPopup() {
        FragmentNavigator.showAlert(AppContext.getCurrentContext(), StringRes.dismiss_popup_message);
    }

    @Override
    public void showEmpty() {
        // Broadcasts locally so another component can show the unarchived text.
        Intent intent = new Intent("com.belrazo.action.SHOW_UNARCHIVED_TEXT");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void scrollToTimestamp(long timestamp) {
        // Highlights the message with this timestamp in the list.
        if (messageAdapter != null) {
            messageAdapter.setHighlightTimestamp(timestamp);
        }
    }

    public void showSelectionPicker() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Permission request 20160; its callback opens the stored target.
        permissionRequester.request(activity, 20160, which -> showItemDialog(which));
    }

    @Override
    public void showAttachmentDetail(MediaItem mediaItem) {
        // Confirming deletes the file through the presenter.
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(requireContext());
        alertBuilder.setTitle(StringRes.delete_file_title).setMessage(StringRes.delete_file_message);
        alertBuilder
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.delete, (dialog, which) -> onDeleteFileConfirmed(mediaItem, dialog, which))
                .show();
    }

    // True when the footer is the last visible child, i.e. the list shows its end.
    @Override
    public boolean isInSelectionMode() {
        // No list, no adapter or no children count as true.
        if (messageList == null || messageAdapter == null) {
            return true;
        }
        int count = messageList.getChildCount();
        if (count <= 0) {
            return true;
        }
        View lastview = messageList.getChildAt(count - 1);
        return lastview == footerView;
    }

    @Override
    public void showTags(List<String> tags, boolean isForceShow) {
        // ACD binders are skipped. The tags are stored joined with commas, for example [a, b]
        // gives "a,b,". While the bar is hidden, growing tags, a forced show, or tags appearing
        // after none unhide it; otherwise the list is cleared so the banner gets 0 items.
        if (binder.isAcd()) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        for (String tag : tags) {
            buffer.append(tag + ",");
        }

        if ((Boolean) Preferences.get(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.FALSE)) {
            String tagsCache = (String) Preferences.get(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List<String> tagsBefore = Arrays.asList(tagsCache.split(","));

            Preferences.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
            if (tags.containsAll(tagsBefore) && !tags.equals(tagsBefore) || isForceShow
                    || !TextUtils.isEmpty(buffer) && TextUtils.isEmpty(tagsCache)) {
                //tag had been changed
                Preferences.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
            } else {
                //tag not change or tag removed,hide binder bar
                tags.clear();
            }
        } else {
            Preferences.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
        }
        if (actionBanner != null) {
            actionBanner.setActionItemsNum(tags.size());
        }
    }

    @Override
    public Context getContext() {
        // The themed context once onCreateView has built it, so views made from getContext use the
        // chat theme.
        return themedContext != null ? themedContext : super.getContext();
    }

    /**
     * Editable when present, not completed, data loaded, and not a type 10 to-do in a public
     * organization.
     */
    protected boolean canEditTodo(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic() && binderTodo.getType() == 10;
        return !(binderTodo.isCompleted() || !isSelectingBinder() || isPublic);
    }

    @Override
    public void setVisible(boolean visible) {
        ToastUtil.show(getHostActivity(), visible ? StringRes.visible_on_message : StringRes.visible_off_message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showCardDetails(Feed flowObjectBinderFeed, String cardId, String name, String contactId) {
        // Opens the card only when the presenter reports it missing; the session cache is reset
        // first.
        if (presenter != null && !presenter.checkExists(cardId, name, contactId)) {
            SessionCache.getInstance().reset();
            SessionCache.getInstance().setCallbacks((AttachmentCallbacks) presenter);
            SessionCache.getInstance().setActivity(getActivity());
            SessionCache.getInstance().setResource(flowObjectBinderFeed.getResource());
            SessionCache.getInstance().open(!flowObjectBinderFeed.isMeetFeed(), false, cardId, 2);
        }
    }

    /**
     * Like canEditTodo without the public-organization rule.
     */
    protected boolean canEditTodoRemind(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        return !(binderTodo.isCompleted() || !isSelectingBinder());
    }

    /**
     * The request goes to the meet handler's listener when the feed's object is owned by a
     * UserBinder.
     */
    public void setMeetEditOption(Feed feed, int editOption) {
        if (feed == null) {
            return;
        }
        FeedObject feedObject = feed.getFeedObject();
        if (feedObject == null) {
            return;
        }
        BaseObject owner = feedObject.getOwner();
        if (owner instanceof UserBinder) {
            if (meetActionHandler != null && meetActionHandler.getListener() != null) {
                MeetEditRequest request = new MeetEditRequest((UserBinder) owner);
                request.setEditOption(editOption);
                meetActionHandler.getListener().onCallback(null, request);
            }
        }
    }

    /**
     * The opposite completion rule of canEditTodo: a completed to-do can be edited when data is
     * loaded and it is not a public type 10.
     */
    protected boolean canEditCompletedTodo(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic() && binderTodo.getType() == 10;
        return !(!binderTodo.isCompleted() || !isSelectingBinder() || isPublic);
    }

    @Override
    public void notifyItemsUpdated(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", items);

        // The cancel-upload dialog closes when its feed arrives from the server. Local feeds with
        // progress type 10 only update their progress bar; any other feed makes the adapter update
        // and rebuild when needed.
        if (messageAdapter == null) {
            return;
        }
        boolean autoScroll = false;
        for (Feed item : items) {
            if (loadingDialog != null && loadingDialog.isAdded()) {
                Bundle args = loadingDialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                if (item.isServerFeed() && item.getObjectId().equals(objectId) && item.getId().equals(itemId)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            if (!item.isServerFeed() && item.getProgressType() == 10) {
                updateProgress(item);
                continue;
            } else {
                autoScroll = true;
            }
        }
        if (autoScroll) {
            messageAdapter.updateItems(items);
            if (messageAdapter.pendingRebuild) {
                messageAdapter.rebuild();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list to its last item.
     */
    @Override
    public void resetState() {
        // Smoothly scrolls to the last row, headers counted.
        if (messageList != null && messageAdapter != null) {
            int lastIndex = getTotalItemCount();
            messageList.smoothScrollToPosition(lastIndex - 1);
        }
    }

    /**
     * Set the muted state.
     */
    @Override
    public void setMuted(boolean isMuted) {
        // Forwards the muted state to the view model.
        if (chatViewModel != null) {
            chatViewModel.setMuted(isMuted);
        }
    }

    @Override
    public void updateRecord(BaseObject obj, boolean isPush) {
        // Only feeds are handled; a feed from another board is skipped. A found feed is
        // highlighted and scrolled to by its distance from the end, for example position 40 of 50
        // gives offset 10, and a local broadcast follows. A push for a feed not loaded yet stores
        // it and asks the presenter to load up to it.
        if (obj == null) {
            return;
        }
        String boardId = "";
        int position = 0;
        if (obj instanceof Feed) {
            Feed binderFeed = (Feed) obj;
            boardId = binderFeed.getObjectId();
            position = messageAdapter.findPosition(binderFeed.getId());
        }
        if (!boardId.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }
        if (position != -1) {
            if (messageAdapter != null) {
                messageAdapter.setCurrentBinder(obj);
            }
            scrollToPosition(messageAdapter.getCount() - position); // its offset from the end
            lastFeed = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (isPush) {
            lastFeed = (Feed) obj;
            presenter.setTitleWithId(null, lastFeed.getFeedSequence());
            presenter.showProgress();
        }
    }

    @Override
    public void onDialogResult(LoadingDialog dialog) {
        // Each tag rebuilds a Feed holding only the object id and item id from the arguments and
        // hands it to the presenter method named for that tag.
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.onItemSent(item);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.showItemDetail(item);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.onItemAdded(item);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.onItemFailed(item);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.deleteTodoOrFeed(item, false);

                if (attachmentHelper != null && attachmentHelper.isPlayingFile(item)) {
                    resetSttState();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.showReplyTo(item);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.onItemMarked(item);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.scrollToItem(item);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.starItem(item);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                presenter.showItemDetails(item);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                BinderFeedVO binderFeedVO = (BinderFeedVO) Parcels.unwrap(args.getParcelable("BinderFeedVO"));
                presenter.onItemMarked(binderFeedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            if (presenter != null) {
                presenter.onItemRemoved(item);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // A missed-call callback starts a call through a local broadcast when the organization
            // is not public, calendar use is allowed and calls are enabled; otherwise the
            // presenter shows its menu for the user.
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            BoardUser item = new BoardUser();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic();
            if (!isPublic && MepCoreManager.getInstance().getAclManager().canUseCalendar() && !AppContext.getConfig().isCallDisabled()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> invitees = new ArrayList<>();
                BinderMemberVO entityVO = new BinderMemberVO();
                entityVO.setObjectId(item.getObjectId());
                entityVO.setItemId(item.getId());
                invitees.add(entityVO);
                bundle.putParcelable("invitees", Parcels.wrap(invitees));
                String defaultMeetTopic = BinderUtil.getMeetDisplayName(this.binder);
                bundle.putString("arg_default_meet_topic", defaultMeetTopic);
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(this.binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                if (presenter != null) {
                    presenter.showMessageMenu(item);
                }
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            Transaction item = feed.getTransaction();
            if (item != null && !item.isDeleted() && item.isCompleted()) {
                presenter.onItemDeleted(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            setMeetEditOption(item, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            // The list choice becomes the edit option through getSttLocaleIndex.
            setMeetEditOption(item, getSttLocaleIndex());
        }

    }
    private static final String EXTRA_INIT_MESSAGE = "message";
    private static final String EXTRA_CONTEXT_TYPE = "sequence_type";
    private static final String EXTRA_CONTEXT_ID = "entity_sequence";
    /**
     * Removed from uiHandler in onPause while recording.
     */
    private static final int MSG_RELOAD = 0;
    /**
     * Removed from uiHandler in onDestroyView.
     */
    private static final int MSG_SCROLL_TO_BOTTOM = 2;
    /**
     * Request code of the connect screen, checked in onActivityResult.
     */
    private static final int REQUEST_CONNECT = 141;
    /**
     * Request code of the message options screen that onModeClick opens.
     */
    private static final int REQUEST_SELECT_INVITATION = 144;
    public static final String EXTRA_ORIGINAL_FEED = "BinderFeedVO";
    public static final String CHAT_OPTION = "chat_option";

    @Override
    public void onClick(View v) {
        // The close button ends edit mode. The send button saves an edit: empty text does nothing,
        // unchanged text only leaves edit mode, and changed text goes through sendMessage with
        // isWorkflow true before edit mode ends, the toolbar resets and the keyboard hides.
        int id = v.getId();
        if (id == ViewIds2.close_button) {
            clearCurrentMessage();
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

            if (messageInput != null && TextUtils.equals(message, draftText)) {
                clearCurrentMessage();
                return;
            }

            sendMessage(null, true);
            // the message is saved: the composer leaves the edit (Cancel/Save) for Send
            clearCurrentMessage();
            draftText = null;

            updateToolbarButtonState(false);
            updateInputVisibility(false);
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
            updateToolbarButtonState(false);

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
        // Resets the static id of the last alert so a new chat can show away alerts again.
        PingUserAlertsManager.lastAlertId = "";

        presenter = new ChatPresenterImpl();

        binder = getUserBinder();
        ((ChatPresenter) presenter).setUserBinder(binder);

        Board board = new Board();
        board.setId(binder.getBoardId());
        ViewModelProvider.Factory factory = new ChatViewModelFactory(ChatViewModel2.createRepository(board));

        // The view model is scoped to the activity with a repository for this board; its position
        // starts at 0.
        chatViewModel =
                new ViewModelProvider(requireActivity(), factory).get(
                        ChatViewModel2.class);
        chatViewModel.init();
        chatViewModel.getPosition().setValue(0);


        // A recreated fragment keeps its mode and does not read or send the initial message again.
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

        chatController = (ChatController) ObjectCache.getInstance().get(getSourceBoardId(), "ChatController");
        if (null != chatController) {
            bannerStyle = chatController.getMemberList();
        }

        final Bundle args = super.getArguments();
        // An original feed argument makes the chat scroll to that feed; a sequence type and id
        // make the presenter target that entity; otherwise the binder's unread count is taken.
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

        // Registers for ActionItem events, which swap the binder through setupBinder; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        ViewModelProvider.Factory vmFactory =
                ViewModelFactory.create(AppContext.getInstance().getDataSource());
        chatAdapter =
                new ViewModelProvider(this, vmFactory).get(
                        BinderViewModel.class);

        chatAdapter.observeBinder(binder.getBoardId());

        Log.d(TAG, "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller may have been cached after onCreate ran, so it is looked up again here.
        if (null == chatController) {
            chatController = (ChatController) ObjectCache.getInstance().get(getSourceBoardId(), "ChatController");
            if (null != chatController) {
                bannerStyle = chatController.getMemberList();
            }
        }

        // Inflates with the chat theme; the footer is inflated separately and added to the list in
        // onViewCreated.
        themedContext = new ContextThemeWrapper(super.getContext(), ThemeManager.getInstance().getThemeResId(super.getContext()));
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        rootView = themedInflater.inflate(LayoutRes.fragment_chat, container, false);
        footerView = themedInflater.inflate(LayoutRes.chat_list_footer, null);
        headerView = footerView.findViewById(ViewIds2.header_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reconnects a description editor that survived recreation to the new presenter.
        Fragment f = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (f instanceof EditDescriptionDialogFragment) {
            EditDescriptionDialogFragment editor = (EditDescriptionDialogFragment) f;
            editor.setListener(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // A successful connect result sets the panel progress to 200 or 0.
            case REQUEST_CONNECT: {
                if (resultCode == Activity.RESULT_OK) {
                    if (connectPanel != null) {
                        connectPanel.setProgress(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                        connectPanel.refreshView();
                    }
                }
            }
            break;
            case REQUEST_SELECT_INVITATION: {
                if (resultCode == Activity.RESULT_OK) {
                    // The selected invitation's reason, when present, is sent as the menu id.
                    final Button actionBtm = connectPanel != null ? connectPanel.actionButton : null;
                    String message = data != null ? data.getStringExtra("reason_to_connect") : null;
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
        // The adapter and playback manager are released before the handler's pending messages and
        // the typing map are cleared.
        if (null != messageAdapter) {
            AdapterUtil.release(messageAdapter);
            messageAdapter.unregisterListeners();
            messageAdapter.cleanup();
            messageAdapter = null;
        }

        lastFeed = null;

        SessionCache.getInstance().clear();

        if (null != attachmentHelper) {
            attachmentHelper.release();
            attachmentHelper = null;
        }

        synchronized (this) {
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
            if (pendingTimes != null) {
                pendingTimes.clear();
            }
        }

        loadingDialog = null;
        EventBus.getDefault().unregister(this);
        if (acdBannerHelper != null) {
            acdBannerHelper.destroy();
        }

        if (sttHelper != null) {
            sttHelper.destroy();
            sttHelper = null;
        }

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Tells the presenter whether chatting is possible from the binder's first unread
        // timestamp.
        if (null != presenter && null != binder) {
            ((ChatPresenter) presenter).setCanChat(binder.getFirstUnreadFeedTimestamp() > 0);
        }

        // The badge lives on the decor view and would outlive this view otherwise.
        AppContext.getInstance().getSettings().removeOnPropertyChangedCallback(officeStatusCallback);
        if (badgeView != null && badgeView.getParent() instanceof ViewGroup) {
            ((ViewGroup) badgeView.getParent()).removeView(badgeView);
        }
        if (acdBannerHelper != null) {
            acdBannerHelper.detach();
        }
        super.onDestroyView();
        if (uiHandler != null)
            uiHandler.removeMessages(MSG_SCROLL_TO_BOTTOM);

        // Saves the draft after the view is torn down, so it can be restored next time.
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus on the composer scrolls to the last row once the keyboard opens.
        if (v.getId() == ViewIds2.input_message) {
            if (hasFocus) {
                messageList.post(() -> scrollToBottom2());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != presenter) {
            ((ChatPresenter) presenter).setLoading(false);
        }
        // A recording still running when the fragment pauses is discarded instead of uploaded.
        if (attachmentHelper != null && attachmentHelper.isPaused()) {
            resetSttState();
        }

        if (recording) {
            discardRecording();
            if (null != uiHandler)
                uiHandler.removeMessages(MSG_RELOAD);
        }
    }

    @Override
    public void onResume() {
        // Syncs the action bar with the toolbar state and resumes loading in the presenter.
        super.onResume();
        updateControlBarState();
        if (null != presenter) {
            ((ChatPresenter) presenter).setLoading(true);
        }

        Log.d(TAG, "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // The toolbar state and the mode are restored in setupToolbarButton and onCreate.
        if (null != toggleButton) {
            boolean selected = toggleButton.isSelected();
            state.putBoolean("ToolbarState", selected);
        }

        state.putInt(CHAT_OPTION, inputMode);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes earlier observers before observing again, so starting twice never doubles them.
        chatAdapter.getRequestState().removeObservers(this);
        chatAdapter.getAttachments().removeObservers(this);
        chatAdapter.getRequestState().observe(this, this::onRequestStateChanged);
        chatAdapter.getAttachments().observe(this, this::refreshAttachments);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Records where the finger went down; a move larger than pageSize on either axis marks a
        // drag until the finger lifts. The event is then passed to the list itself.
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

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }

        return view.onTouchEvent(motionEvent);
    }

    @Override
    public void onItemAction(ChatListViewAdapter.ActionType action, FeedRecord feedRecord, View view, Object object) {
        // Routes row actions to their handlers; the keyboard hides after every action, except for
        // the paths that return early (JOIN_MEET with a controller, or an ACD call).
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
                // The member list opens through the delegate with the board from the arguments.
                if (null != delegate) {
                    final Bundle args = super.getArguments();
                    UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(args.getParcelable("UserBinderVO"));
                    delegate.showBinderDetail(vo.toUserBinder().getInnerBoard());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (null != presenter) {
                    ((ChatPresenter) presenter).showNewMessages();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) object);
                break;
            case PLAY_MEET_RECORDING:
                String recordingUrl = feedRecord.getFeed().getSessionRecordingUrl();
                if (recordingUrl != null) {
                    FragmentNavigator.playRecording(AppContext.getCurrentActivity(), recordingUrl);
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

                        // A ChatController feed-items callback takes over joining; otherwise the
                        // call starts or joins directly.
                        if (chatController != null && chatController.getFeedItems() != null) {
                            MeetInfo meetInfo = new MeetInfo(meet);
                            chatController.getFeedItems().onCallback(null, meetInfo);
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

                // Bot buttons carry their type, text, payload and URL as view tags.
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
                openFeedEntry(feedRecord, false);
                break;

            case FLOW:
                openFeedEntry(feedRecord, false);
                break;

            case FLOW_SHOW_KEYBOARD:
                openFeedEntry(feedRecord, true);
                break;
            case ESIGN_ATTACHMENT:
                openPage(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TRANSACTION_ATTACHMENT:
                showFeedPage(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                openReference(feedRecord.getFeed(), PageType.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openReference(feedRecord.getFeed(), PageType.NORMAL_PAGE);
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
                VCard vCard = (VCard) view.getTag(ViewIds2.tag_value);
                ContactHelper.saveContact(getActivity(), vCard);
                break;

            case INITIATE_AUDIO_CALL:
                // ACD boards get no call; otherwise a controller callback or the missed-call
                // dialog decides.
                if (feedRecord.getFeed().getOwner().isAcd()) {
                    return;
                }
                BoardUser boardUser = feedRecord.getFeed().getMeet().getHost();
                if (chatController != null && chatController.getContactInfo() != null) {
                    chatController.getContactInfo().onCallback(view, new UserModel(boardUser));
                } else {
                    ((MepClientDelegate) AppRegistry.getDelegate()).getMeetingListener();
                    ((MepClientDelegate) AppRegistry.getDelegate()).getUserListener();
                    if (MepCoreManager.getInstance().getAclManager().isCallAvailable()) {
                        showMissedCallDialog(boardUser);
                    }
                }
                break;

            case WORKFLOW_STEP:
                final Feed feed = feedRecord.getFeed();
                final WorkflowStep step = feed.getWorkflowStep();
                // A cancelled step shows the cancelled message. A step not yet started, or whose
                // object is completed, opens a preview by type; a running to-do step opens the
                // to-do, and other running steps open the feed.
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
                                openFeedEntry(feedRecord, false);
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
        // Reloads the mention list with bots.
        MemberListUtils.reloadBots(chatContext, teams);
    }

    private static final int MSG_SHOW_TYPING_HINTS      = 1;
    /**
     * The typing hint is removed 7000 ms after its last update.
     */
    private static final int MSG_REMOVE_TYPING_HINTS    = 2;

    private static final int TYPING_EXPIRE_TIME = 7 * 1000;
    private TextView hintText;
    private int displayMode = 2;
    private boolean listReady = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unregisters an earlier receiver so a recreated view never registers twice.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new ChatBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BinderEvents.ACTION_STT_REFRESH);
        filter.addAction(BinderEvents.ACTION_REFRESH);
        filter.addAction(BinderEvents.ACTION_STT);
        filter.addAction(BinderEvents.ACTION_STT_RESET);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, filter);

        chatMaskView = view.findViewById(ViewIds2.chat_mask_view);

        // Initialize ViewModel
        ViewModelProvider factory = new ViewModelProvider(requireActivity());
        draftHandler = factory.get(ChatViewModel.class);

        // Observe ViewModel LiveData
        draftHandler.getTextResult().observe(getViewLifecycleOwner(), this::onComposeStateChanged);
        draftHandler.getSttState().observe(getViewLifecycleOwner(), this::onSttStateChanged);

        accentColor = ThemeColors.getColor(getContext(), ColorRes.color_primary, 0);

        backgroundContainer = (ViewGroup) view.findViewById(ViewIds2.chat_background);

        if (bannerStyle != null) {
            if (bannerStyle.getBackgroundColor() != 0) {
                backgroundContainer.setBackgroundColor(bannerStyle.getBackgroundColor());
            }
        }

        // The input bar layout depends on the style: the classic bar or the default one.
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

        inputActionLayout = stub.findViewById(ViewIds2.input_action_layout);
        actionContainer = (LinearLayout) stub.findViewById(ViewIds2.input_action_container);

        inactiveView = stub.findViewById(ViewIds2.input_inactive_view);
        inactiveView.setVisibility(View.GONE);

        inputEmptyView = stub.findViewById(ViewIds2.input_empty_view);
        inputEmptyView.setVisibility(View.GONE);
        // The bar shown while a message is edited: onClick ends the edit (close) or saves it (send).
        stub.findViewById(ViewIds2.close_button).setOnClickListener(this);
        stub.findViewById(ViewIds2.send_button).setOnClickListener(this);
        stub.findViewById(ViewIds2.input_more_button).setOnClickListener(this);
        inputActionButton = (Button) stub.findViewById(ViewIds2.input_action_button);
        inputActionButton.setOnClickListener(this);

        messageList = (ListView) view.findViewById(ViewIds2.chat_list);
        messageList.setOnTouchListener(this);
        // Clears a row's image when the list recycles it.
        messageList.setRecyclerListener(ChatFragment::clearImage);
		messageList.addFooterView(footerView);
		headerView.setVisibility(View.GONE);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int topPos = messageList.getFirstVisiblePosition();
                int bottomPos = messageList.getLastVisiblePosition();

                // Touch scrolling hides the keyboard, closes the toolbar and shows the floating
                // date.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    if (toggleButton != null && toggleButton.isSelected()) {
                        toggleButton.performClick();
                    }
                    floatingDateText.setVisibility(View.VISIBLE);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    boolean containsAnchor = false;

                    // At rest, the unread footer hides for good once the last-read row is visible.
                    int anchorPosition = messageAdapter.getLastReadPosition();

                    if (messageList != null && anchorPosition >= topPos && anchorPosition <= bottomPos) {
                        containsAnchor = true;
                    }

                    if (footerLayout != null && containsAnchor) {
                        footerLayout.setVisibility(View.GONE);
                        footerHidden = true;
                    }

                    floatingDateText.setVisibility(View.GONE);

                    // Reaching the last row clears the badge. Otherwise, for example with 100 rows
                    // and 3 new messages, rows 97 to 99 are checked, and any of them being visible
                    // clears it.
                    if (bottomPos == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.setInputEnabled(false);
                        }
                        setBadge(false, 0);
                    } else if (newMessageCount > 0) {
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

                // The floating date shows the date of the first visible row.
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

        // The presenter doubles as the adapter's item view holder.
        messageAdapter = new ChatListViewAdapter(getContext(), (ChatItemViewHolder)presenter);
        messageAdapter.setActionListener(this);
        messageList.setAdapter(messageAdapter);

        actionBar = (LinearLayout) view.findViewById(ViewIds2.chat_action_bar);
        sttHelper = new STTViewHelper(requireContext(), view, draftHandler, getViewLifecycleOwner());
        expandButton = (MaterialButton) view.findViewById(ViewIds2.btn_expand);
        expandButton.setOnClickListener(v -> showMentionPicker(v));
        inviteButton = stub.findViewById(ViewIds2.btn_invite);
        inviteButton.setOnClickListener(v -> onOverflowClicked(v));
        inviteButton.setVisibility(BinderUtil.isCurrentUserLoggedIn() ? View.VISIBLE : View.GONE);

        initChildFragment(savedInstanceState);
        setupControlBar(stub, savedInstanceState);

        recording = false;
        selectedItem = null;

        if(AndroidUtils.isPhone(getHostActivity())) {
            progressBar  = (ProgressBar) view.findViewById(ViewIds2.chat_progress);
        }

        CheckBox checkbox = view.findViewById(ViewIds2.chat_select_all);
        checkbox.setVisibility(View.GONE);
        checkbox.setOnClickListener(v -> onCheckChanged(checkbox, v));

        swipeRefresh = view.findViewById(ViewIds2.chat_swipe_refresh);
        // Swiping posts message 2, which asks the presenter to reload feeds.
        swipeRefresh.setOnRefreshListener(() -> notifyFeedChanged());
        swipeRefresh.setColorSchemeColors(accentColor);

        sendButton = stub.findViewById(ViewIds2.btn_send);
        sendButton.setOnClickListener(v -> sendMessage(null, false));

        // Without voice, the send button shows unless the classic style with input enabled, and
        // the action container loses its margins.
        if (!canRecordVoice()) {
            boolean isOnline = true;
            if (MepCoreManager.getInstance().getAclManager() != null) {
                isOnline = MepCoreManager.getInstance().getAclManager().isMessagingEnabled();
            }
            if (getChatStyle() != ChatListener.Style.STYLE_CLASSIC || getChatStyle() == ChatListener.Style.STYLE_CLASSIC && !isInputEnabled()) {
                sendButton.setVisibility(isOnline ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
        }

        if (savedInstanceState == null) {
            restoreDraft();
        }

        footerLayout = view.findViewById(ViewIds2.new_message_badge);
        GradientDrawable sendDrawable = (GradientDrawable) footerLayout.getBackground();
        sendDrawable.setColor(!FeatureToggles.getInstance().isEnabled(FeatureFlags.use_accent_badge) ? AppContext.getColor(ColorRes2.badge_background) : accentColor);
        countView = view.findViewById(ViewIds2.new_message_count);
        footerLayout.setOnClickListener(v -> onNewMessagesBarClick(v));
        countBar = view.findViewById(ViewIds2.jump_badge);
        GradientDrawable countDrawable = (GradientDrawable) countBar.getBackground();
        countDrawable.setColor(!FeatureToggles.getInstance().isEnabled(FeatureFlags.use_accent_badge) ? AppContext.getColor(ColorRes2.badge_background) : accentColor);

        statusText = view.findViewById(ViewIds2.jump_badge_text);
        countBar.setOnClickListener(v -> closeChatView(v));

        // 48 px of bottom padding keeps the last row above the floating badges.
        messageList.setPadding(0, 0, 0, 48);
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                adjustListPadding(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        bottomBar = (LinearLayout) view.findViewById(ViewIds2.typing_bar);
        typingText = (TextView) view.findViewById(ViewIds2.typing_text);

        // arg1 2 shows hints and arg1 1 only removes users. For each user, at most one entry is
        // removed per pass: their own or the first expired one.
        typingHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_TYPING_HINTS: {
                        @SuppressWarnings("unchecked")
                        List<BoardUser> typingUsers = (ArrayList<BoardUser>) msg.obj;
                        long timestamp = System.currentTimeMillis();

                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            timestamp = bundle.getLong("chat_feed_timestamp",
                                    System.currentTimeMillis());
                        }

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
                                if (showHints) {
                                    removeMessages(MSG_REMOVE_TYPING_HINTS);
                                }

                                // remove the expired users
                                for (final BoardUser u : pendingTimes.keySet()) {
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

                        // Trace: one user gives the typing_one string with their name; two give
                        // typing_two with both names; three or more give typing_many with the
                        // first two names in map order.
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
                        // No names left removes the hint at once.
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

                        // Only a show message re-arms the 7000 ms removal.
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
			closeArchiveButton.setColorFilter(Color.WHITE);
		} else {
			closeArchiveButton.setColorFilter(null);
		}

        overlayButton = view.findViewById(ViewIds2.chat_overlay_button);
        overlayButton.setOnClickListener(this);

        actionBanner = (MXActionBanner) view.findViewById(ViewIds2.action_banner);
        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> hideActionsBar(v));

        archiveBanner = (MXBinderArchiveBanner) view.findViewById(ViewIds2.archive_banner);
        // The archive banner shows only for shared meets.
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
            attachButton.setVisibility(View.INVISIBLE);
        }

        {
            titleText = (TextView) stub.findViewById(ViewIds2.input_title);
            hintText = (TextView) stub.findViewById(ViewIds2.input_hint);
            inputContainer = stub.findViewById(ViewIds2.input_container);
            recordingDot = stub.findViewById(ViewIds2.recordIndicator);
            avatarView = stub.findViewById(ViewIds2.input_avatar);
        }

        floatingDateText = (TextView) view.findViewById(ViewIds2.floating_date);
        floatingDateText.setVisibility(View.GONE);

        emptyView = stub.findViewById(ViewIds2.input_empty_area);

        audioButton = (Button) stub.findViewById(ViewIds2.btn_audio);
        recordingPopup = RecordingPopup.create(requireContext());
        // The audio button exists only in some layouts, so it may be missing.
        if (audioButton != null) {
            audioButton.setOnTouchListener((v, event) -> {
                return onRecordTouch(v, event);
            });
        }

        // After the lookups above: the mode toggle shows or hides the hint layout, the empty area
        // and the audio button.
        setupButtons(stub, true);
        updateHintAndIcon();

        // Without an ACL manager, messaging and voice count as allowed.
        boolean isSessionOnline = true;
        boolean canGetAudio = true;
        if (MepCoreManager.getInstance().getAclManager() != null) {
            isSessionOnline = MepCoreManager.getInstance().getAclManager().isMessagingEnabled();
            canGetAudio = MepCoreManager.getInstance().getAclManager().isVoiceMessageEnabled() && FeatureConfig.isVoiceEnabled();
        }

            sendButton.setEnabled(isSessionOnline && !TextUtils.isEmpty(messageInput.getText().toString()));
        inputModeButton.setEnabled(canGetAudio);
        bannerContainer = view.findViewById(ViewIds2.status_panel);
        connectPanel = new ChatStatusPanel();
        footerBar = view.findViewById(ViewIds2.acd_banner);

        // Initialize ACD banner helper if this is an ACD chat
        if (binder != null && binder.isAcd()) {
            Log.d(TAG, "onViewCreated: initializing ACD banner...");
            acdBannerHelper = new PageListener();
            acdBannerHelper.setAcdMode(true);
            acdBannerHelper.setLocked(new Board(binder.getBoardId()), false);
            acdBannerHelper.attach(getHostActivity(), footerBar, this);

            AppContext.getInstance().getAcdService().addListener(acdListener);
        }

        // init chat status panel
        if (presenter != null) {
            connectPanel.bind(getHostActivity(), chatViewModel, bannerContainer, presenter.getUnreadCount(), this);
            ((ChatPresenter)presenter).setStatusView(this);
            // Attached once the views exist: it loads the chat's messages into the list and sends
            // what the composer gives it (setupBinder attaches a presenter made for another binder).
            presenter.attachView(this);
        }

        if (delegate != null && !delegate.isSearching()) {
            Log.d(TAG, "onViewCreated: fitsSystemWindows is false");
            // When the delegate is not searching, window insets are applied to the inactive view.
            WindowInsetsHelper.apply(this, inactiveView, getView(), null, 0, false, null);
        }
    }

    @Override
    public void updateStatusState(UserBinder binder, boolean isSuspended) {
        // The toast shows every time; when not suspended, the chat opens through the controller or
        // the delegate.
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.binder_unavailable);
        if (!isSuspended) {
            if (chatController != null && chatController.getOpenedChat() != null) {
                chatController.getOpenedChat().open(new app.chat.ChatImpl(binder));
            } else if (delegate != null && FeatureToggles.getInstance().isEnabled(FeatureFlags.open_conversation)) {
                delegate.showConversation(binder);
            }
        }
    }

    @Override
    public View createRecurringDialogView(final LoadingDialog dialog) {
        // Only the recurring-meet dialog gets a custom body: a single-choice list of this event
        // and all events, with the first preselected.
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
        // Stores the feed for a later scroll.
        lastFeed = feed;
    }

    @Subscribe
    public void processEvents(ActionItem event) {
        // The event's binder replaces the current one.
        setupBinder(event.getItem());
    }

    @Override
    public void showBatch(List<Feed> feedList, boolean canEdit, boolean isMineToLoad) {
        if (feedList != null && !feedList.isEmpty()) {
            if (messageAdapter != null) {
                // Older feeds are prepended and the list keeps its place: with 20 rows before and
                // 30 after, position 10 is selected. A pending unread scroll goes to the last-read
                // row, or asks for more when it is still missing.
                if (canEdit) {
                    int oldCount = messageList.getCount();
                    messageAdapter.prependFeeds(feedList);
                    messageAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    if (pendingInitialScroll) {
                        final int lastRead = messageAdapter.getLastReadPosition();
                        if (lastRead != -1) {
                            pendingInitialScroll = false;
                            messageList.post(() -> scrollToPositionNearTop(lastRead));
                        } else {
                            presenter.updateUnreadBadge(true, null, false);
                        }
                    } else {
                        messageList.setSelection(messageList.getCount() - oldCount);
                    }
                } else {
                    // Newer feeds are appended; the list nudges by one pixel first unless they are
                    // the user's own.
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
    private static final String DESC_EDITOR_FRAGMENT_TAG = "descriptionEditor";

    private static final int MODE_NONE = 2;

    /**
     * Refresh messages at list
     */
    @Override
    public void showRefresh() {
        if (null != messageAdapter) {
            // Reloads items only when the list is at the bottom.
            if (presenter.isAtBottom())
                messageAdapter.reloadItems();
            messageAdapter.notifyDataSetChanged();
        }
    }

    public void checkOpenIn() {
        // Shared text fills the composer and a shared binder is picked after permission 20150;
        // both are removed from the arguments so they run once.
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle args = getArguments();
        String sharedText = args.getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(sharedText)) {
            messageInput.setText(sharedText);
            args.remove("extra_open_in_share_text");
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtil.unwrap(args.getParcelable("extra_open_in_binder"));
        UserBinder binder = null;
        if (null != binderVO) {
            binder = binderVO.toUserBinder();
            args.remove("extra_open_in_binder");
        }
        if (null != binder) {
            Log.d(TAG, "checkOpenIn: request storage permissions");
            final UserBinder targetBinder = binder;
            permissionRequester.request(activity, 20150, (code) -> onItemPicked(targetBinder, code));
        }
    }

    @Override
    public void setStatusVisible(UserBinder iconKey, boolean visible) {
        if (null != connectPanel) {
            // Visible sets the panel progress to 200, hidden to 0.
            connectPanel.setProgress(visible ? 200 : 0);
            connectPanel.refreshView();
        }
    }

    @Override
    public void setLocked(boolean locked) {
        if (null != actionLayout) {
            // Locked inbox binders show the hint layout and header; admins get the plain hint,
            // others one naming the organization.
            actionLayout.setVisibility(binder.isInbox() && locked ? View.VISIBLE : View.GONE);
            setHeaderVisible(binder.isInbox() && locked);
        }
        if (locked) {
            boolean isUpgrader = MyProfileInteractorImpl.getInstance().getOrganization().isOrgAdmin();
            if (null != hintView) {
                hintView.setText(!isUpgrader
                        ? AppContext.getFormattedString(StringRes.locked_hint_with_name,
                                MepCoreManager.getInstance().getGroupManager().getOrganization().getName())
                        : AppContext.getString(StringRes.locked_hint));
            }
            if (null != actionText) {
                actionText.setText(AppContext.getString(isUpgrader ? StringRes.locked_action_primary : StringRes.locked_action_secondary));
            }
        }
    }

    @Override
    public void setListItems(List<Feed> items) {
        swipeRefresh.setRefreshing(false);
        if (null != messageAdapter) {
            // The read time, or the access time when no read time exists, marks the unread
            // boundary.
            messageAdapter.findEarliestItem();
            UserBinder binder = getUserBinder();
            if (null != binder) {
                // fall back to the access time when no read time is known
                long readtime = binder.getFirstUnreadFeedTimestamp();
                if (readtime <= 0) {
                    readtime = binder.getAccessTimestamp();
                }
                if (readtime <= 0) {
                    initialUnread = 0;
                }
                messageAdapter.setItems(items, readtime);
            }
            messageAdapter.notifyDataSetChanged();
        }
        messageList.postDelayed(() -> { onUnreadRefresh(); }, 1000);
        // A pending feed is scrolled to first; a close scrolls to the end; otherwise the newest
        // row is selected.
        if (lastFeed != null) {
            updateRecord(lastFeed, false);
        }
        else if (closing) {
            resetState();
            closing = false;
        }
        else {
            // A chat opens at its newest message (posted: the list takes in the items first).
            messageList.post(() -> selectLastItem());
        }
        checkOpenIn();
    }

    public void showDescriptionEditor(final String description) {
        // Removes an earlier editor before showing a new one with the presenter as listener.
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DESC_EDITOR_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EditDescriptionDialogFragment editDescriptionDialogFragment = EditDescriptionDialogFragment.newInstance(description);
        editDescriptionDialogFragment.setListener(presenter);
        editDescriptionDialogFragment.show(ft, DESC_EDITOR_FRAGMENT_TAG);
    }

    public void showForwardBinder(TodoItem item) {
        // The presenter keeps the to-do, and the binder picker opens with action 115.
        if (null != item && null != presenter) {
            presenter.showFile(item);

            Bundle args = new Bundle();
            args.putInt("page_choice_mode", 1);
            args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
            args.putBoolean("show_flow_conversation", false);
            args.putBoolean("show_current_binder", false);
            args.putInt("action_id", 115);
            FragmentNavigator.startFragment(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
        }
    }

    public void resetToDefault() {
        // Mode 2 is the reply mode with no icon.
        inputMode = MODE_NONE;
        updateHintAndIcon();
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // Shows or hides the archive banner and refreshes whether it applies to every member.
        if (null != archiveBanner) {
            archiveBanner.setVisibility(enabled ? View.VISIBLE : View.GONE);
            archiveBanner.setArchiveForAllMembers(ArchiveUtils.isArchivedForAllMembers(binder));
        }
    }

    @Override
    public void showEmptyState() {
        updateToolbarButtonState(false);
        updateControlBarState();
    }

    @Override
    public void showCode(int code, String url) {
        // A menu code the presenter doesn't handle shows a failure toast.
        if (null != presenter) {
            if (!presenter.handleMenu(code, url)) {
                FragmentNavigator.showToast(AppContext.getContext(), StringRes.request_failed);
            }
        }
    }

    @Override
    public void notifyItemsDeleted(List<Feed> items) {
        Log.i(TAG, "notifyItemsDeleted {}", items);
        if (null == messageAdapter) {
            return;
        }
        if (null != items && !items.isEmpty()) {
            // A deleted message that is playing stops playback before it leaves the list.
            for (Feed item:items) {
                if (null != attachmentHelper && attachmentHelper.isPlayingFile(item)) {
                    resetSttState();
                }
                messageAdapter.removeItem(item);
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRoom(Document2 binder, List<BinderPage> pages, String fileId, String fileName, String pageId) {
        if (null != presenter) {
            // Opens the file only when the presenter reports it missing.
            if (!presenter.checkExists(fileId, fileName, pageId)) {
                SessionCache.getInstance().reset();
                SessionCache.getInstance().setCallbacks((AttachmentCallbacks) presenter);
                SessionCache.getInstance().setActivity(getActivity());
                FilePermissions.openFile((AttachmentCallbacks) presenter, binder, fileId);
            }
        }
    }

    @Override
    public void showName(String name) {
    }

    @Override
    public void showKeys(List<BoardUser> users) {
        // Reloads the mention list with the binder's members.
        MemberListUtils.reloadBinderMembers(chatContext, users);
    }

    @Override
    public void setTab(int tab) {
        // The overlay and welcome text show for 1 or more; 1 uses the single text and more the
        // plural one, coloured with the accent colour as hex.
        if (null != overlayButton) {
            overlayButton.setVisibility(tab > 0 ? View.VISIBLE : View.GONE);
        }
        if (null != richTextView && tab > 0) {
            if (tab == 1) {
                String hintText = String.format(getResources().getString(StringRes.welcome_text_single),
                        "#" + Integer.toHexString(accentColor));
                richTextView.setText(hintText);
            } else {
                String hintText = String.format(getResources().getString(StringRes.welcome_text_multiple),
                        "#" + Integer.toHexString(accentColor), tab);
                richTextView.setText(hintText);
            }
        }
    }

    @Override
    public void showResult(int code, String url) {
        // Same as showCode with another failure text.
        if (null != presenter) {
            if (!presenter.handleMenu(code, url)) {
                FragmentNavigator.showToast(AppContext.getContext(), StringRes.action_failed);
            }
        }
    }
}
