package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.PluralsRes;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.binder.presenter.ConversationView;
import app.chat.ChatController;
import app.core.ObjectCache;
import app.workspace.MepCoreManager;
import app.actionobject.AudioItemViewHolder;
import app.actionobject.AudioPlaybackManager;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.TaskEntity;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import app.util2.TransactionMessages;
import app.util2.ViewModelFactory;
import app.util2.DownloadTracker;
import app.util2.FileOpener;
import app.util2.MepChannelUtil;
import app.util2.ToastUtil;
import app.interactor.ResultCallback;
import contact.FeedRecord;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import parcel.ParcelUtil;
import mvp.MvpFragment;
import app.theme.ThemeManager;
import app.dialog.AlertDialogBuilder;
import app.resource.Resource;
import core.AppContext;
import app.style.ChatListener;

/**
 * Chat screen for one binder, which also serves as the view for a ChatPresenter and as the
 * listener for its list, composer, status panel and audio playback; setupBinder must run before
 * most callbacks, since they use binder, presenter and chatViewModel.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ActionListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackCallback,
        ChatStatusPanel.StatusActionListener,
        ComposerView.ComposerListener {

    /**
     * handler runs recording work (message 0) and delayed focus; handler2 receives member updates
     * as message 1, with arg1 1 from showItems and 2 from updateTimestamp.
     */
    private Handler handler;
    private Handler handler2;
    private FeedRecord selectedItem;
    private boolean recording;
    private UserBinder binder;
    private String initMessage;
    private ListView messageList;
    private AudioPlaybackManager attachmentHelper;
    private SwipeRefreshLayout swipeRefresh;
    private TextView floatingDateText;
    private AlphaAnimation blinkAnimation;
    private int newMessageCount;
    private LinearLayout countBar;
    private ViewGroup backgroundContainer;
    private TextView titleView;
    private TextView statusText;
    private View footerBar;
    private ConversationView delegate;
    private ChatController chatController;
    private ComposerView acdBannerHelper;
    private View headerView;
    private View inviteHeader;
    private MaterialCardView inviteCard;
    private FlexibleRichTextView headerText2;
    private MXCommonBanner commonBanner;
    private View emptyView2;
    private PingUserAlertsManager attachmentController;
    private View binderHeader;
    private ChatListener bannerStyle;
    private Button toggleButton;
    private ChatViewModel2 chatViewModel;
    /**
     * Holds the message whose reaction is being picked; onAction sets it just before the picker is
     * launched.
     */
    private Feed currentMessage = null;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private BinderViewModel chatAdapter;
    private boolean headerAdded = false;
    private View emptyHeader;
    private boolean footerHidden = false;
    private boolean canSendMessages;
    private RelativeLayout inputContainer;
    private View bannerContainer;
    private long lastSeenTimestamp;
    private Feed lastFeed;
    private ChatStatusPanel connectPanel;

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private EmojiconAutoMentionedTextView messageInput;
    private ChatEventHandler messageAdapter2;
    private float density;

    /**
     * Falls back to STYLE_DEFAULT when no style source was found for this binder.
     */
    private ChatListener.Style getChatStyle() {
        ChatListener.Style style = ChatListener.Style.STYLE_DEFAULT;
        if (bannerStyle != null) {
            style = bannerStyle.getStyle();
        }
        return style;
    }

    /**
     * Puts the cursor after the existing text before focusing, so typing appends rather than
     * inserts at the start.
     */
    private void focusInput() {
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        FragmentNavigator.showKeyboard(requireContext(), messageInput);
    }

    /**
     * The action must be a TaskEntity or the cast throws; with no delegate it is dropped.
     */
    private void dispatchFeedAction(Object feedAction) {
        if (delegate != null) {
            delegate.handleTask((TaskEntity) feedAction, true);
        }
    }

    /**
     * Stops the recording and upload the feed.
     */
    private void stopRecording() {
        // Order matters: the session is marked inactive before the upload, and the screen is
        // unlocked only when no clip is playing, so ongoing playback keeps orientation locked.
        Log.d("ChatFragment", "stopRecording");
        RecordingSession.getInstance().setActive(false);
        if (attachmentHelper != null && !attachmentHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getHostContext());
        }
        recording = false;
        uploadRecording2();
        toggleVoiceLayout(false);
        if (blinkAnimation != null)
            blinkAnimation.cancel();
        // Posted so the scroll runs after the list has laid out the new item.
        messageList.post(this::scrollToLast);
    }

    /**
     * Only feeds of type 200 are searched; returns the first annotatable non-null page, or null
     * when there is none.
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
     * Only COMPLETED is acted on; the input is unblocked and filled, and focus follows 100 ms
     * later so the cursor lands after the restored text.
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

    private void showFeedPage(Feed feed, PageType page) {
        if (feed == null) {
            return;
        }
        openMessageFile(feed, feed.getTransactionReference(), page);
    }

    /**
     * Any previous presenter is detached and destroyed first so it stops calling into this view.
     * The binder is written back into the arguments so later reads, such as showOverflow, see the
     * current one.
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

        UserBinder binder1 = binder;
        ChatViewModelFactory2 factory = new ChatViewModelFactory2(ChatViewModel2.create(binder1.getInnerBoard()));
        // Scoped to the activity, so fragments in the same activity share this view model;
        // chatAdapter below is scoped to this fragment and created only once.
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatViewModel2.class);
        chatViewModel.load();

        if (chatAdapter == null) {
            chatAdapter = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getInstance().getProvider())).get(BinderViewModel.class);
        }

        chatAdapter.observeBinder(binder.getBoardId());

        this.presenter.attachView(this);
        // For ACD binders, a local one stops here, after the presenter is attached. Otherwise a
        // refresh of 10 is scheduled only when its routing channel exists and has no bot.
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

    public void toggleOption() {
        if (toggleButton != null) {
            updateToolbarButtonState(!toggleButton.isSelected());
        }
    }

    @Override
    public void onActionWithList(Feed feed, String emoji, List<String> selected) {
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

    @Override
    public void showFavorites() {
        Log.d("ChatFragment", "sendInitMessage: ");
        // The initial message is sent once the session is ready and then cleared so it goes out
        // once; if the session is not ready it stays for a later call.
        if (!TextUtils.isEmpty(initMessage)) {
            if (MepCoreManager.getInstance().getSessionManager().isReady()) {
                Log.d("ChatFragment", "refreshSendChatUI: send init message");
                sendMessage(initMessage, false);
                initMessage = null;
            }
        }
    }

    @Override
    public void onItemProgress(FeedRecord record) {
        AudioItemViewHolder holder = null;
        if (messageList != null && messageAdapter2 != null) {
            if (record.getFeed() != null) {
                int index = messageAdapter2.indexOf(record.getFeed().getId());
                // ListView positions count header rows, so the adapter index is shifted by one
                // when a header is present.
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

        // Rows are recycled, so the holder is rebound only if its image still carries this exact
        // record.
        if (holder != null && holder.imageView.getTag() == record && record.getFeed() != null) {
            holder.bind(record);
        }
    }

    @Override
    public void onDocumentOpened(Board board) {
        // The invite header is built only when hasUnread is true; a transparent style color means
        // the theme primary color is used for the card, and a transparent text color leaves the
        // text color unchanged.
        if (presenter.hasUnread()) {
            View view = binderHeader = LayoutInflater.from(requireContext()).inflate(LayoutRes.binderHeaderLayout, null);
            messageList.addHeaderView(view);
            inviteHeader = binderHeader.findViewById(ViewIds2.inviteHeaderId);
            inviteCard = (MaterialCardView) binderHeader.findViewById(ViewIds2.cardId);
            headerText2 = (FlexibleRichTextView) binderHeader.findViewById(ViewIds2.noteTextId);
            inviteCard.setCardBackgroundColor(bannerStyle.getBackgroundColor() == Color.TRANSPARENT ?
                    ThemeManager.getInstance().getPrimaryColor() : bannerStyle.getBackgroundColor());
            if (bannerStyle.getTextColor() != Color.TRANSPARENT) {
                headerText2.setTextColor(bannerStyle.getTextColor());
            }
            headerText2.setText(board.getDescription());
        }
    }

    @Override
    public void clearSelection() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    public void updateProgress(Feed feed) {
        ProgressBar progressView = null;
        if (messageList != null && messageAdapter2 != null) {
            int index = messageAdapter2.indexOf(feed.getId());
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
            // Identity check against the feed, so a recycled row showing another feed keeps its
            // own progress.
            if (record.getFeed() == feed) {
                progressView.setProgress((int) feed.getProgressPercent());
            }
        }
    }

    @Override
    public void showSearchResults(List<String> names, List<BoardUser> members) {
        // Created lazily on first use and reused afterwards.
        if (attachmentController == null) {
            attachmentController = new PingUserAlertsManager(getHostContext(), emptyView2);
        }
        attachmentController.checkIfNeedShowAlert(binder, names, members, entity -> {
            addListItem(members, entity);
        }, false);
    }

    @Override
    public void setSearchMode(boolean searchMode) {

        if (bannerContainer != null) {
            boolean canReply = presenter.canLoadMore();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", canReply);
            // The banner shows only while in this mode and canLoadMore is true.
            bannerContainer.setVisibility((searchMode && canReply) ? View.VISIBLE : View.GONE);
        }

        if (searchMode) {
            if (!presenter.hasUnread()) {
                if (emptyHeader == null) {
                    emptyHeader = LayoutInflater.from(requireContext()).inflate(LayoutRes.emptyHeaderLayout, null);
                }
                // headerAdded keeps emptyHeader from being added twice; removal resets it.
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
                // ACD binders keep the invite header visible when the mode is left.
                if (inviteHeader != null && !binder.isAcd()) {
                    inviteHeader.setVisibility(View.GONE);
                }
            }
        }
        if (searchMode) {
            if (connectPanel != null) {
                connectPanel.refreshView();
            }
        } else {
            // Leaving the mode resets the shared position to 0.
            chatViewModel.getPosition().setValue(0);
        }
    }

    @Override
    public void onActionWithFlag(Feed feed, String emoji, boolean selected) {
        if (presenter != null) {
            presenter.showEditDialog(feed, TransactionMessages.updateTagList(feed, emoji, selected), !selected);
        }
    }

    @Override
    public void showNotice(int stringRes, String string, boolean confirmReposition, boolean sync) {
        AndroidUtils.showConfirmDialog(requireContext(),
                stringRes,
                (dialog, which) -> onWithSettingsConfirmed(confirmReposition, sync, dialog, which));
    }

    @Override
    public void showMessage(int errorCode, boolean sync, String extra) {
        Log.d("ChatFragment", "showError: errorCode={}", errorCode);
        showDeleteConfirm(errorCode, sync, extra);
    }

    @Override
    public void setPageIndex(int errorCode) {
        hideProgress();
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Code 3000 asks for confirmation; every other code shows a generic error alert.
        if (errorCode == 3000) {
            builder.setTitle(StringRes.confirmTitle).setMessage(StringRes.confirmMessage);
            builder.setNegativeButton(StringRes.cancelLabel, null)
                    .setPositiveButton(StringRes.okLabel, (dialog, which) -> onClearConfirmed(dialog, which))
                    .show();
        } else {
            AndroidUtils.showErrorAlert(requireContext(), null);
        }
    }

    @Override
    public void downloadFile(String link, String fileName, Document2 item) {
        FileOpener.open(getHostContext(), Uri.parse(link.toString()), fileName);
        DownloadTracker.track(item);
    }

    @Override
    public void onDownloadUrlFailed(int errorCode, String extra) {
        Log.e("ChatFragment", "onRequestDownloadUrlFailed");
    }

    @Override
    public void showHint(String actionUrl) {
        if (!TextUtils.isEmpty(actionUrl)) {
            URL url = null;
            try {
                url = new URL(actionUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            FragmentNavigator.openUrl(getHostContext(), url);
        }
    }

    // Opens the emoji picker.
    @Override
    public void onAction(Feed message) {
        Log.d("ChatFragment", "openEmojiPicker: ");
        currentMessage = message;
        activityLauncher.launch(null);
    }

    @Override
    public void updateTimestamp(BoardUser member, long lastTimestamp) {
        // Only disabled members are reported, and only when the list is not at the bottom; the
        // timestamp travels in the message data under "chat_feed_timestamp".
        if (member != null && !member.isEnabled()) {
            if (presenter == null || !presenter.isAtBottom()) {
                List<BoardUser> members = new ArrayList<>();
                members.add(member);
                Message message = handler2.obtainMessage(1, 2, 0, members);
                Bundle data = new Bundle();
                data.putLong("chat_feed_timestamp", lastTimestamp);
                message.setData(data);
                handler2.sendMessage(message);
            }
        }
    }

    @Override
    public void onItemFinished(final FeedRecord record) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        handleDuplicateMessage(record);
    }

    @Override
    public void showUnavailableToast(UserBinder binder1) {
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.unavailableMessage);
    }

    @Override
    public void showOverflow(View anchor) {
        if (chatController != null && chatController.getUserBinder() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            anchor.setTag(ChatFragment.this);
            chatController.getUserBinder().bindUserView(anchor, userBinderVO.toUserBinder());
        }
    }

    @Override
    public void setBadge(boolean show, int count) {
        if (countBar != null)
            countBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (statusText != null) {
            // Hiding resets the count to 0 and also hides the presenter's empty view.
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
    public void showItemLocation(Feed feed) {
        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        selectedItem = FeedRecord.wrap(feed);
        if (selectedItem != null) {
            recording = true;
            // Playback is stopped before recording starts, and orientation stays locked until
            // stopRecording.
            if (attachmentHelper != null) {
                attachmentHelper.stopPlayback();
            }

            AndroidUtils.lockOrientation(true, getHostContext());
            RecordingSession.getInstance().start();
            // Reset so the recording pass started by message 0 begins from zero.
            lastSeenTimestamp = 0;
            handler.sendEmptyMessage(0);
            if (isDefaultStyle()) {
                startBlinking();
            }
        }
    }

    @Override
    public void refreshList() {
        swipeRefresh.setRefreshing(false);
        // onSecondaryAction runs 1000 ms after the spinner stops.
        messageList.postDelayed(this::onSecondaryAction, 1000);
        updateRecord(lastFeed, false);
    }

    public void setDelegate(ConversationView delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}", delegate);
        this.delegate = delegate;
    }

    @Override
    public void setDocumentLocked(Board board, boolean reload) {
        if (board != null) {
            if (footerBar != null) {
                // The footer is shown only for ACD boards; non-ACD boards return before the banner
                // lock and input clearing below, while a null board skips straight to them.
                footerBar.setVisibility(board.isAcd() ? View.VISIBLE : View.GONE);
            }
            if (!board.isAcd()) {
                return;
            }

            if (!presenter.hasUnread()) {
                // emptyHeader is added only when the list has no header yet.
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
        // Mode 30 with push disabled opens the options screen for result under request code 144;
        // every other case goes to the menu handler.
        if (mode == 30 && !MepCoreManager.getInstance().getPushManager().getSettings().isPushEnabled()) {
            FragmentNavigator.openForResult(requireContext(), this, 144, Navigator.getActivityClass(8), MessageOptionsActivity.class.getName(), null);
        } else {
            onMenuItemSelected(anchor, null);
        }
    }

    @Override
    public void setCount(int count) {
        // Zero or negative counts hide the banner; the title is set only for 1 and above.
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(PluralsRes.countPlural, count, count));
        }
    }

    @Override
    public void showItems(List<Feed> feeds, boolean change) {
        Log.i("ChatFragment", "notifyItemsAdded {}", feeds);
        if (messageAdapter2 == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                // If the feed being recorded arrives, recording is stopped on the next handler
                // pass and the selection is cleared.
                if (selectedItem != null && selectedItem.getFeed() == feed) {
                    if (handler != null) {
                        handler.post(this::stopRecordingIfActive);
                    }
                    selectedItem = null;
                }
            }

            if (change) {
                // Items are appended when not selecting and replace the list otherwise; nothing
                // changes when change is false.
                if (presenter != null && !presenter.isSelecting()) {
                    messageAdapter2.addItems(feeds);
                } else {
                    messageAdapter2.setItems(feeds);
                }
                messageAdapter2.notifyDataSetChanged();
            }

            // One actor per feed, so this list is non-empty whenever feeds is.
            List<BoardUser> members = new ArrayList<>();
            for (Feed feed : feeds) {
                members.add(feed.getActor2());
            }
            if (!members.isEmpty()) {
                if (presenter == null || !presenter.isAtBottom()) {
                    Message message = handler2.obtainMessage(1, 1, 0, members);
                    message.setData(new Bundle());
                    handler2.sendMessage(message);
                }
            }

        }
    }

    @Override
    public void scheduleRefresh(long delay) {
        if (presenter != null) {
            presenter.scrollToTime(delay);
        }
    }

    @Override
    public void showNewMessages() {
        ToastUtil.showToast(context, StringRes.newMessagesHint, Toast.LENGTH_SHORT);
    }
}
