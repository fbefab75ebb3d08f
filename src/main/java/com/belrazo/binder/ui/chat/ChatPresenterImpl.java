/*
 * Drives one binder's chat screen. On the first attach with a binder, attachView registers the
 * presenter on the EventBus, builds a comment service, hands itself to that service and starts the
 * feed subscription. The service's onStart, onLoaded, onUpdated and onRemoved calls keep the feeds
 * list in creation-time order and pass each change on to the view. User actions such as send,
 * reply, edit, react, delete, pin and reminders go to the comment service or to an interactor made
 * for that one call, and most failures are shown on the attached view when there is one.
 * detachView drops the view and the bus registration but keeps the service; cleanup also clears
 * the service's cache and the feeds.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.event.BusEvent;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import org.parceler.Parcels;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.ChatConfig;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.mvp.BaseView;
import app.res.FeatureFlags;
import app.util2.DisplayNameUtils;
import app.util2.TransactionMessages;
import contact.FeedRecord;
import app.workspace.PinManager;
import core.AppContext;
import app.workspace.MepCoreManager;
import feature.FeatureToggles;
import file.browser.AttachmentCallbacks;

/**
 * The chat of one binder: loads its feeds (oldest first) and keeps the view's list in step with
 * the server's pushes, sends, edits, replies to, deletes, pins and reacts to messages, uploads
 * voice messages, clears the unread badge, forwards text to another chat and sends bot postbacks.
 */
public class ChatPresenterImpl implements ChatPresenter, ChatItemViewHolder, AttachmentCallbacks, CommentService.CommentCallbacks {
    private static final String TAG = "ChatPresenterImpl";

    /**
     * Null between detachView and the next attachView. Uses check it first, because server answers
     * can arrive after the screen has gone.
     */
    private ChatView view;
    private UserBinder binder;
    /**
     * Created on the first attachView that has a binder and kept across detach; while it exists, a
     * later attachView does not subscribe again. It is null after cleanup, and the send, delete
     * and load methods then do nothing.
     */
    private CommentService commentService;
    private ChatStatusPanel.StatusActionListener statusView;
    /**
     * The loaded feeds, sorted by creation time as onLoaded builds them. checkExists searches this
     * list.
     */
    private final List<Feed> feeds = new ArrayList<>();
    private boolean attached;
    /**
     * Together with dataLoaded, this makes canLoadMore true only once the first batch is in and no
     * load is running.
     */
    private boolean loading;
    private boolean loadingMore;
    private boolean dataLoaded;
    private boolean paused;
    private boolean editMode;
    /**
     * Defaults to true. Setting it to false makes isReadOnly true and makes requestPermission
     * answer with error 403.
     */
    private boolean canChat = true;
    private boolean inputEnabled = true;
    private boolean sendEnabled;
    private boolean footerVisible;
    private boolean refreshing;
    /**
     * A non-null value highlights rows through isHighlighted; together with editMode it makes
     * isSelecting true.
     */
    private Feed selected;
    /**
     * Set by showReplyTo, used up by the next sendTextMessage and cleared by clearInput.
     */
    private Feed replyTo;
    /** The message whose text the composer holds for editing (menu 144); its send saves the new text. */
    private MediaItem editing;

    // ---- what other screens use

    /** Whether a relation chat is re-invited from its settings (on with invite by email). */
    public static boolean isFeatureEnabled() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.INVITE_BY_EMAIL);
    }

    /** The error code a picker event carries ("error_code" of its extras), 0 when none. */
    public static int getErrorCode(BusEvent event) {
        // A null event, an event without extras or extras without the key all give 0.
        Bundle extras = event == null ? null : event.getBundle();
        return extras == null ? 0 : extras.getInt("error_code", 0);
    }

    /** The text of the forward picker (extras "data") is sent into the chosen chat. */
    public static void handleTextCopyTo(BusEvent event, BaseView view) {
        Object data = event == null ? null : event.getData();
        Bundle extras = event == null ? null : event.getBundle();
        // The text is sent only when the data is a picked chat (a UserBinder) and the event has
        // extras.
        if (!(data instanceof UserBinder) || extras == null) {
            return;
        }
        String text = extras.getString("data");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A new service for the picked chat, separate from this presenter's own, so the text goes
        // to that chat's board.
        CommentService service = serviceFor(((UserBinder) data).getBoardId());
        // The extras' "old_custom_info" fills the same argument slot that sendTextMessage fills
        // with linkJson.
        service.createComment(text, null, null, extras.getString("old_custom_info"), new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed result) {
                Log.i(TAG, "handleTextCopyTo: sent");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "handleTextCopyTo: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /** The files of the picker event (extras "data" as the text) are shared into the chosen chat. */
    public static void handleShareResult(BusEvent event, Board board, UserBinder selBoard, BaseView view) {
        if (selBoard == null || event == null) {
            return;
        }
        Bundle extras = event.getBundle();
        String text = extras == null ? null : extras.getString("data");
        // Without text, the source board's name is sent instead. With neither, nothing is sent.
        if (TextUtils.isEmpty(text)) {
            text = board == null ? null : board.getName();
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        serviceFor(selBoard.getBoardId()).createComment(text, null, null, null, new ResultCallback<Feed>() {
            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Builds a FeedLoaderImpl and binds it to boardId through markRead with null as the second
     * argument. attachView calls markRead again on its own service, this time passing this
     * presenter.
     */
    private static CommentService serviceFor(String boardId) {
        CommentService service = new FeedLoaderImpl();
        service.markRead(new Board(boardId), null);
        return service;
    }

    // ---- life of the presenter

    @Override
    public void initialize(UserBinder data) {
        setBinder(data);
    }

    @Override
    public void setBinder(UserBinder binder) {
        // Only stores the binder. Loading starts in attachView.
        this.binder = binder;
    }

    @Override
    public void setUserBinder(UserBinder binder) {
        setBinder(binder);
    }

    @Override
    public void setStatusView(ChatStatusPanel.StatusActionListener statusView) {
        this.statusView = statusView;
    }

    @Override
    public void attachView(ChatView view) {
        this.view = view;
        attached = true;
        // The guard is needed because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on the first attach only. A re-attach after detachView reuses the running service
        // and the feeds it already holds.
        if (binder != null && commentService == null) {
            // Stays true until onLoaded handles the first batch or a loadFeeds answer arrives.
            loading = true;
            commentService = serviceFor(binder.getBoardId());
            // Hands this presenter to the service, then subscribeFeeds(null) starts the
            // subscription.
            commentService.markRead(new Board(binder.getBoardId()), this);
            commentService.subscribeFeeds(null);
            // Marks the binder read and, for live (ACD) chats, reads office hours once the chat
            // opens.
            markAsRead();
            refreshOfficeStatus();
        }
    }

    @Override
    public void detachView() {
        attached = false;
        view = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void cleanup() {
        // Detaching first stops bus events from reaching a presenter whose service is about to be
        // dropped.
        detachView();
        if (commentService != null) {
            commentService.clearCache();
            commentService = null;
        }
        feeds.clear();
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    private void markAsRead() {
        if (binder == null) {
            return;
        }
        // A failure is only logged.
        binder.markAsRead(false, new ResultCallback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "markAsRead: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private static void sortByTime(List<Feed> list) {
        // Sorts in ascending creation time, so times 30, 10, 20 become 10, 20, 30. Equal times
        // keep their order, because Collections.sort is stable.
        Collections.sort(list, (a, b) -> Long.compare(a.getCreatedTime(), b.getCreatedTime()));
    }

    // ---- the feeds of the binder (CommentCallbacks)

    @Override
    public void onStart() {
        // Empties the list so that the next onLoaded rebuilds it from nothing.
        feeds.clear();
    }

    @Override
    public void onLoaded(List<Feed> loaded) {
        // The first batch after a start or reset replaces the view's whole list; later batches
        // count as new arrivals.
        if (!dataLoaded) {
            dataLoaded = true;
            loading = false;
            // When onStart ran just before, as it does in loadFeeds, this addAll rebuilds the list
            // rather than appending to it.
            feeds.addAll(loaded);
            sortByTime(feeds);
            if (view != null) {
                // Passes a copy, so the view never holds the presenter's own list.
                view.setListItems(new ArrayList<>(feeds));
                view.refreshSendChatUI(isPaused(), paused, false, false); // the composer's Add button takes taps
            }
            return;
        }
        List<Feed> added = new ArrayList<>(loaded);
        // Only the new batch is sorted, then appended. For example, feeds at 10 and 20 plus a
        // batch of 40 and 30 end as 10, 20, 30, 40.
        sortByTime(added);
        feeds.addAll(added);
        if (view != null) {
            view.notifyItemsAdded(added, true);
        }
        // A feed that arrives while the chat is open is marked read at once.
        markAsRead();
    }

    @Override
    public void onUpdated(List<Feed> updated) {
        if (view != null) {
            // Only the view is told; the feeds list is left as it is.
            view.notifyItemsUpdated(updated);
        }
    }

    @Override
    public void onRemoved(List<Feed> removed) {
        // removeAll matches by Feed.equals.
        feeds.removeAll(removed);
        if (view != null) {
            view.notifyItemsDeleted(removed);
        }
    }

    @Override
    public void loadFeeds(boolean reset, Feed from, boolean older) {
        if (commentService == null) {
            return;
        }
        if (reset) {
            dataLoaded = false;
        }
        loading = true;
        // A successful answer clears the list, resets dataLoaded and takes the first-batch path of
        // onLoaded, so the view's whole list is replaced.
        commentService.loadComments(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> result) {
                loading = false;
                onStart();
                dataLoaded = false;
                onLoaded(new ArrayList<>(result));
            }

            @Override
            public void onError(int errorCode, String message) {
                // On error, the current list and dataLoaded stay as they were.
                loading = false;
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void refreshFeeds(boolean reset) {
        loadFeeds(reset, null, false);
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    // ---- sending

    private ResultCallback<Feed> sendCallback() {
        return new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed result) {
                Log.d(TAG, "sent: {}", result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "send: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        };
    }

    /**
     * The what argument names the action in the log line.
     */
    private ResultCallback<Void> voidCallback(String what) {
        return new ResultCallback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "{}: errorCode={}, message={}", what, errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        };
    }

    @Override
    public void sendTextMessage(String text, String richText, long timestamp, String extra, List<String> userIds, String linkJson) {
        // Whitespace-only text is not sent, and null text counts as empty.
        if (commentService == null || TextUtils.isEmpty(text == null ? null : text.trim())) {
            return;
        }
        // A pending reply target is used once and cleared before the post, so a failed post does
        // not keep it for the next send.
        if (replyTo != null) {
            Feed target = replyTo;
            replyTo = null;
            commentService.postComment(text, richText, userIds, linkJson, target, null, null, sendCallback());
            return;
        }
        commentService.createComment(text, richText, userIds, linkJson, sendCallback());
    }

    @Override
    public void sendQuickMessage(String text, List<String> userIds) {
        sendTextMessage(text, null, 0L, null, userIds, null);
    }

    @Override
    public void replyToFeed(Feed feed, String text, List<String> userIds, boolean withPreview, String linkJson) {
        if (commentService == null || TextUtils.isEmpty(text)) {
            return;
        }
        // When the target is the same message whose text the composer holds for editing, the new
        // text replaces that message instead of being posted as a reply.
        if (editing != null && feed != null && feed.getBoardComment() != null
                && TextUtils.equals(editing.getId(), feed.getBoardComment().getId())) {
            editing = null;
            // An edit passes false and no link data, and a failure is logged under "edit".
            commentService.updateComment(feed, text, null, userIds, false, null, null, null, voidCallback("edit"));
            return;
        }
        // linkJson is dropped unless a preview was asked for.
        commentService.postComment(text, null, userIds, withPreview ? linkJson : null, feed, null, null, sendCallback());
    }

    @Override
    public void commentOnWorkflowStep(Feed feed, String text, List<String> userIds) {
        replyToFeed(feed, text, userIds, false, null);
    }

    @Override
    public void provideMoreInfo(Feed feed, String text, List<String> userIds) {
        replyToFeed(feed, text, userIds, false, null);
    }

    @Override
    public void editMessage(Feed feed, String text, boolean notify) {
        // The emoji picker's answer: text is the current user's reactions to the message with the picked one added.
        if (commentService == null || feed == null || TextUtils.isEmpty(text)) {
            return;
        }
        commentService.updateReactions(feed, text, true, voidCallback("react"));
    }

    @Override
    public void uploadVoiceMessage(Feed feed, String path, long duration, String name) {
        // Nothing is uploaded without a recording path or a service.
        if (commentService == null || TextUtils.isEmpty(path)) {
            return;
        }
        // A voice message is a message whose media is the recording (its length in ms).
        commentService.postVoiceComment(name, path, duration, new ResultCallback<Feed>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "uploadVoiceMessage: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /** A bot button: its postback goes to the bot, which answers in the chat. */
    @Override
    public void showComposeSheet(Feed feed, String payload, String text, String url, ChatConfig user) {
        if (feed == null) {
            return;
        }
        // An empty url falls back to the app's server url.
        String orgId = TextUtils.isEmpty(url) ? AppContext.getServerUrl() : url;
        // The user may be null, and its id is then sent as null.
        new BotPostbackTask(feed, text, payload, user == null ? null : user.getId(), orgId, view).execute();
    }

    // ---- acting on one message

    private void deleteFeed(Feed feed) {
        if (commentService != null && feed != null) {
            commentService.deleteComment(feed, voidCallback("delete"));
        }
    }

    @Override
    public void deleteChatReply(Feed feed) {
        deleteFeed(feed);
    }

    @Override
    public void deletePageReply(Feed feed) {
        deleteFeed(feed);
    }

    @Override
    public void deleteTodoReply(Feed feed) {
        deleteFeed(feed);
    }

    /** The feed's action itself (DELETE_TRANSACTION): its chat row goes with it. */
    @Override
    public void deleteTransaction(Feed feed) {
        // A fresh interactor is bound to the transaction's own board rather than this presenter's
        // binder. Both feed and its transaction must be non-null here.
        TransactionListInteractor interactor = new TransactionListInteractor();
        interactor.setBinder(feed.getTransaction().getBoard());
        interactor.deleteTransaction(feed.getTransaction(), voidCallback("deleteTransaction"));
    }

    @Override
    public void deleteSignatureFile(Feed feed) {
        deleteFeed(feed);
    }

    @Override
    public void deleteFile(MediaItem item) {
        if (commentService != null && item != null) {
            commentService.deleteAttachment(item, voidCallback("deleteFile"));
        }
    }

    @Override
    public void onItemDeleted(Feed item) {
        deleteFeed(item);
    }

    @Override
    public void onItemRemoved(Feed item) {
        deleteFeed(item);
    }

    @Override
    public void setItemPinned(Feed item, boolean pinned) {
        if (binder == null || item == null) {
            return;
        }
        // Pins go through the chat's PinManager under the type "feed" and the feed's id.
        new PinManager(AppContext.getSdkClient(), binder.getBoardId()).setPinned("feed", item.getId(), pinned, voidCallback("pin"));
    }

    @Override
    public void starItem(Feed item) {
        if (commentService != null && item != null) {
            commentService.setStarred(item, true, voidCallback("star"));
        }
    }

    /** Adds (or, with "-" before it, takes back) the reaction text to the message. */
    @Override
    public void showReactions(Feed item, String text, long time, String extra) {
        if (commentService == null || item == null || TextUtils.isEmpty(text)) {
            return;
        }
        // For example, "-smile" removes "smile", and "smile" adds it.
        boolean remove = text.startsWith("-");
        commentService.updateReactions(item, remove ? text.substring(1) : text, !remove, voidCallback("react"));
    }

    @Override
    public void deleteTodoOrFeed(Feed item, boolean isInitializing) {
        // A null feed, or a feed without a to-do, goes to deleteFeed, which ignores null.
        TodoItem todo = item == null ? null : item.getTodo();
        if (todo == null) {
            deleteFeed(item);
            return;
        }
        // A to-do's record: the to-do itself is deleted (DELETE_TODO), as its details' Delete does.
        app.interactor.BinderTodoInteractor interactor = new app.interactor.BinderTodoInteractor();
        interactor.addListener(todo, null);
        interactor.deleteTodo(todoCallback(interactor, "deleteTodo"));
    }

    @Override
    public void showReplyTo(Feed item) {
        // Only stored here. The next sendTextMessage posts as a reply to this item.
        replyTo = item;
    }

    @Override
    public void showReplyDialog(Feed item, String text, List<String> ids) {
        replyToFeed(item, text, ids, false, null);
    }

    @Override
    public void onItemSelected(Feed item) {
        selected = item;
    }

    @Override
    public void showItemDetail(Feed item) {
        selected = item;
        if (view != null) {
            view.showItemMenu(item);
        }
    }

    @Override
    public void showItemDetails(Feed item) {
        showItemDetail(item);
    }

    @Override
    public void onItemOpened(Feed item) {
        selected = item;
    }

    @Override
    public void showItemActions(Feed item) {
        showItemDetail(item);
    }

    @Override
    public void showItemOptions(Feed item, Document3 options) {
        showItemDetail(item);
    }

    /** The reactions of the message become the given list (the chat list's reaction tap). */
    @Override
    public void updateReactions(Feed item, String title, boolean needTodo) {
        if (commentService != null && item != null) {
            // The third argument is the same add flag that showReactions passes, so needTodo true
            // takes the reaction away.
            commentService.updateReactions(item, title, !needTodo, voidCallback("react"));
        }
    }

    @Override
    public void showCommentEditor(MediaItem comment) {
        // A null comment leaves edit mode and forgets the message being edited.
        editMode = comment != null;
        editing = comment;
    }

    @Override
    public void onItemSent(Feed item) {
        onItemSend(item);
    }

    @Override
    public void onItemSend(Feed item) {
        if (view != null && item != null) {
            // Makes the same view call as scrollToItem, but with the flag set to true.
            view.updateRecord(item, true);
        }
    }

    @Override
    public void onItemFailed(Feed item) {
        Log.w(TAG, "onItemFailed: {}", item);
    }

    @Override
    public void onItemMarked(Feed item) {
        if (commentService != null && item != null) {
            commentService.setRead(item, true, voidCallback("read"));
        }
    }

    @Override
    public void onItemAdded(Feed item) {
        if (item != null) {
            // A single added feed goes through onLoaded. Before the first batch has arrived, it is
            // taken as that batch and replaces the list.
            onLoaded(new ArrayList<>(Collections.singletonList(item)));
        }
    }

    @Override
    public void onItemUpdated(Feed item) {
        if (item != null) {
            onUpdated(new ArrayList<>(Collections.singletonList(item)));
        }
    }

    @Override
    public void scrollToItem(Feed item) {
        if (view != null && item != null) {
            view.updateRecord(item, false);
        }
    }

    @Override
    public void scrollToTime(long time) {
        if (view != null) {
            view.scrollToTimestamp(time);
        }
    }

    /** Text forwarded from this chat (action 114) or a message's details (179) goes into the chosen chat; a message to show (128) is scrolled to. */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        if (event == null) {
            return;
        }
        // Other event types are ignored.
        switch (event.getType()) {
            case 114:
            case 179:
                handleTextCopyTo(event, view);
                break;
            case 124:
                copyFilesTo(event);
                break;
            case 128:
                // The event's data is cast to Feed, and scrollToItem ignores a null one.
                scrollToItem((Feed) event.getData());
                break;
            default:
                break;
        }
    }

    // ---- state the screen reads

    @Override
    public boolean isMentionDisabled() {
        // With no binder, mentions count as disabled.
        return binder == null || binder.isAcd();
    }

    @Override
    public boolean usesActionSheet() {
        return false;
    }

    @Override
    public boolean canEditItem(BoardUser user) {
        return user != null && user.isMyself();
    }

    @Override
    public boolean isFocused() {
        return attached && !paused;
    }

    @Override
    public boolean isAtBottom() {
        return !loadingMore;
    }

    @Override
    public boolean canLoadMore() {
        return dataLoaded && !loading;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** The screen reads this as "input allowed": true while the chat is not paused. */
    @Override
    public boolean isPaused() {
        return !paused;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean hasUnread() {
        return getUnreadCount() > 0;
    }

    @Override
    public int getUnreadCount() {
        return binder == null ? 0 : binder.getFeedUnreadCount();
    }

    @Override
    public boolean isSelecting() {
        // Needs both a selected row and edit mode. setEditMode(false) clears the selection.
        return selected != null && editMode;
    }

    @Override
    public boolean hasPermission() {
        return canChat;
    }

    @Override
    public boolean isActive() {
        return attached;
    }

    @Override
    public boolean isReadOnly() {
        return !canChat;
    }

    @Override
    public boolean checkExists(String id, String name, String type) {
        // Searches the loaded feeds one by one for an equal id. A null or empty id is never found.
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        for (Feed feed : feeds) {
            if (id.equals(feed.getId())) {
                return true;
            }
        }
        return false;
    }

    // ---- what the screen sets

    @Override
    public void setEditMode(boolean isEdit) {
        editMode = isEdit;
        // Leaving edit mode drops the selected row, so isHighlighted turns false.
        if (!isEdit) {
            selected = null;
        }
    }

    @Override
    public void setCanChat(boolean canChat) {
        this.canChat = canChat;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
    }

    @Override
    public void setFooterVisible(boolean shown, boolean animate) {
        footerVisible = shown;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void clearInput() {
        // Drops a pending reply target and edit mode. The message held in editing is not cleared
        // here; showCommentEditor(null) does that.
        replyTo = null;
        editMode = false;
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void dismissDialog() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /** The description editor's Save (EditDescriptionDialogFragment): stores the text as the chat's description; once stored, the chat is redrawn to show it. */
    @Override
    public void saveDescription(String text) {
        if (binder == null) {
            return;
        }
        // The parameter map has a single key, so only the description changes.
        new app.interactor.BinderController(new Board(binder.getBoardId())).updateBinderParam(
                Collections.singletonMap("description", text), new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.showRefresh();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public void showError(String errorMessage, Document3 errorObject) {
        if (view != null) {
            view.showError(0, errorMessage);
        }
    }

    @Override
    public void showNewMessages() {
        if (view != null) {
            view.showNewMessages();
        }
    }

    /** A voice message starts recording into path (ChatFragment.startRecording): the view records it as its feed. */
    @Override
    public void startVoiceRecording(String path) {
        if (view != null) {
            view.startRecording(new Feed());
        }
    }

    @Override
    public void setTitleWithId(String title, Long id) {
        if (view != null) {
            view.showName(title);
        }
    }

    @Override
    public void updateUnreadBadge(boolean visible, Integer value, boolean booleanValue) {
        if (view != null) {
            // A null value falls back to the binder's unread count, so with 5 unread and value
            // null the badge shows 5.
            view.setBadge(booleanValue, value == null ? getUnreadCount() : value);
        }
    }

    @Override
    public void showStatus(UserBinder status) {
        if (view != null) {
            view.setStatusVisible(status, true);
        }
    }

    @Override
    public void updateItemStatus(Feed item, UserBinder status, long time) {
        if (view != null) {
            view.updateStatusState(status, true);
        }
    }

    @Override
    public void updateItemTime(Transaction transaction, long value) {
        setTransactionReminder(transaction, value);
    }

    @Override
    public void dismissPopup() {
        if (view != null) {
            view.dismissPopup();
        }
    }

    @Override
    public void showOverflow(View anchor) {
        if (view != null) {
            view.showOverflow(anchor);
        }
    }

    @Override
    public void showPopup(View anchor, String menuRes) {
        showOverflow(anchor);
    }

    @Override
    public void showOptions() {
    }

    @Override
    public void showMessageMenu(BoardUser user) {
    }

    /** The files the copy picker was opened for; the chat and folder picked get them (event 124). */
    private List<Document2> filesToCopy;

    @Override
    public void setFilesToCopy(List<Document2> members) {
        filesToCopy = members;
    }

    /** The chat's copy (action module 2) from this chat: the files go into the picked chat and folder. */
    private void copyFilesTo(BusEvent event) {
        Bundle args = event.getArgs();
        // All of these must hold: the args exist, the module is 2, files are waiting, a chat was
        // picked and the copy started from this chat. Any other event of type 124 leaves
        // filesToCopy in place for a later one.
        if (args == null || args.getInt("action_module") != 2 || filesToCopy == null || !(event.getData() instanceof UserBinder)
                || binder == null || !TextUtils.equals(args.getString("sourceBoardId"), binder.getBoardId())) {
            return;
        }
        // A missing folder passes null to copyFiles.
        BinderFolderVO folderVO = Parcels.unwrap(args.getParcelable(BinderFolderVO.NAME));
        BinderFolderService service = new AttachmentManagerImpl();
        // The attachment service is bound to this chat's board before files are copied out of it.
        service.registerListeners(new Board(binder.getBoardId()), null, null);
        List<Document2> files = filesToCopy;
        // The files are taken before the call, so a repeated event does not copy the same files
        // twice.
        filesToCopy = null;
        service.copyFiles(files, (UserBinder) event.getData(), folderVO != null ? folderVO.toBinderFolder() : null, new ResultCallback<List<Document2>>() {
            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void showMembers(String menuRes, List<String> members) {
    }

    @Override
    public void showGroupMembers(Document2 file, List<BinderPage> pages) {
        if (view != null) {
            view.showRoom(file, pages, null, null, null);
        }
    }

    @Override
    public void showMentions(Feed item, String keyword, List<String> mentions) {
    }

    @Override
    public void showLinks(String keyword, List<BinderPage> links, boolean checkAndroid) {
    }

    @Override
    public void showVoice(TodoItem todoItem, long progress) {
    }

    @Override
    public void showFileItem(FlowItem item, boolean preview) {
    }

    @Override
    public void showFile(TodoItem todoItem) {
    }

    @Override
    public void showAttachment(MediaItem mediaItem) {
        if (view != null) {
            view.showAttachmentDetail(mediaItem);
        }
    }

    @Override
    public void showShareDialog(Feed item, String text, List<String> ids, boolean enabled, String extra) {
    }

    @Override
    public void showConfirm(String text, String confirmRequired, boolean requireConfirm) {
    }

    @Override
    public void openCreateDialog(String name, String message, long expiringDate, String clientId, List<String> userIds, String outId) {
    }

    @Override
    public boolean handleMenu(int itemId, String menuAction) {
        return false;
    }

    @Override
    public void openItemCard(Feed item, String option, String title, String message, String extra) {
        if (view != null) {
            view.showCardDetails(item, option, title, message);
        }
    }

    @Override
    public void requestPermission(ResultCallback<Void> callback) {
        if (callback != null) {
            // Answers at once: success when chatting is allowed, otherwise error 403 with "no
            // permission".
            if (canChat) {
                callback.onSuccess(null);
            } else {
                callback.onError(403, "no permission");
            }
        }
    }

    /** A live chat (ACD) reads the org's office status again; the closed-office banner follows it. */
    @Override
    public void refreshOfficeStatus() {
        // Only live (ACD) chats read office hours.
        if (binder == null || !binder.isAcd()) {
            return;
        }
        MepCoreManager.getInstance().getGroupManager().fetchOfficeHour(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                // Posted to the app-wide office status value, which the banner follows.
                AppContext.getInstance().getOfficeStatus().postValue(status);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "refreshOfficeStatus: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** The chat's members, the ones a message can mention, go to the mention list. */
    @Override
    public void loadMentionMembers() {
        if (binder != null && view != null) {
            // A new Board for the same id supplies the members.
            view.showKeys(new Board(binder.getBoardId()).getMembers());
        }
    }

    @Override
    public void notifyTyping() {
    }

    @Override
    public void onMenuItemClicked(View view, String menuId) {
    }

    @Override
    public void applyOptions(boolean first, boolean second) {
    }

    @Override
    public void confirmPendingAction() {
    }

    @Override
    public void confirmStatusAction(Feed feed) {
    }

    @Override
    public void confirmStatusActionWithComment(Feed feed, String comment) {
        // An empty comment does nothing; otherwise the comment is posted as a reply to the feed.
        if (feed != null && !TextUtils.isEmpty(comment)) {
            replyToFeed(feed, comment, null, false, null);
        }
    }

    /** Sets the user's reminder of the to-do (my_reminder_time). */
    @Override
    public void setTodoReminder(TodoItem todo, long time) {
        if (todo == null) {
            return;
        }
        app.interactor.BinderTodoInteractor interactor = new app.interactor.BinderTodoInteractor();
        interactor.addListener(todo, null);
        interactor.setMyReminderTime(time, false, todoCallback(interactor, "setTodoReminder"));
    }

    /** The to-do interactor's one call answered: it is let go; an error is shown, logged under that call's name. */
    private app.interactor.Callback<Void> todoCallback(app.interactor.BinderTodoInteractor interactor, String what) {
        return new app.interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // reset runs on both outcomes, so the interactor is let go whether or not the call
                // worked.
                interactor.reset();
            }

            @Override
            public void onError(int errorCode, String message) {
                interactor.reset();
                // Builds a one-off callback only to reuse its logging and its showError.
                voidCallback(what).onError(errorCode, message);
            }
        };
    }

    /** Sets the transaction's reminder time (TRANSACTION_SET_REMINDER). */
    @Override
    public void setTransactionReminder(Transaction transaction, long time) {
        if (transaction == null) {
            return;
        }
        app.interactor.BinderTransactionInteractor interactor = new app.interactor.BinderTransactionInteractor();
        // Bound to the transaction first, so that setReminderTime acts on it.
        interactor.subscribeBinder(transaction, null);
        interactor.setReminderTime(time, voidCallback("setTransactionReminder"));
    }

    /** The chat chosen for files shared from another app (ShareHandler): they are sent into it as file messages. */
    @Override
    public void selectBinder(UserBinder binder) {
        List<android.net.Uri> files = share.ShareHandler.takeSharedFiles();
        // isEmpty() is called on the result, so takeSharedFiles must return a list, never null.
        if (binder == null || files.isEmpty()) {
            return;
        }
        app.interactor.FileImportInteractorImpl importer = new app.interactor.FileImportInteractorImpl();
        // The importer targets a Board that holds only the picked chat's id.
        Board board = new Board();
        board.setId(binder.getBoardId());
        importer.setBinder(board);
        for (android.net.Uri file : files) {
            // Each file gets a random UUID as its upload id and takes its name from its uri.
            importer.uploadUriFile(java.util.UUID.randomUUID().toString(), null, file,
                    app.util3.FileUriUtil.getFileName(AppContext.getContext(), file), false, null, new ResultCallback<Document2>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            Log.w(TAG, "selectBinder: errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                        }
                    });
        }
    }

    @Override
    public void updateTargetFlag(BaseObject target, boolean flagged) {
    }

    @Override
    public void toggleFlag(String type, String id, boolean flagEmpty) {
        // Pins the item to the chat's pinned list (flagEmpty: it has no pin yet) or unpins it.
        if (binder == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            return;
        }
        // flagEmpty is passed as the pinned flag, so true pins and false unpins.
        new PinManager(AppContext.getSdkClient(), binder.getBoardId()).setPinned(type, id, flagEmpty, voidCallback("pin"));
    }

    /** Copies the link of the meet's recording the feed tells of (a feed without one copies nothing). */
    @Override
    public void copyRecordingLink(Feed feed, UserBinder meet, long sequence) {
        String link = feed == null ? null : feed.getSessionRecordingUrl();
        if (!TextUtils.isEmpty(link)) {
            clipboard.ClipboardHelper.copy(link);
        }
    }

    /** Opens a file of the chat in the viewer, at pageId when given (the page's showRoom). */
    @Override
    public void openDocument(Document2 file, String pageId) {
        if (file != null && view != null) {
            view.showRoom(file, file.getPages(), file.getId(), file.getName(), pageId);
        }
    }

    @Override
    public void hideEmptyView() {
    }

    @Override
    public void setBannerVisible(boolean visible) {
    }

    // ---- the texts of the rows (ChatItemViewHolder)

    @Override
    public String getId() {
        // Null until a binder is set. getBinderId returns this same board id.
        return binder == null ? null : binder.getBoardId();
    }

    @Override
    public String getBinderId() {
        return getId();
    }

    @Override
    public boolean isHighlighted() {
        return selected != null;
    }

    @Override
    public String getFeedTitle(Feed feed) {
        return DisplayNameUtils.getFeedTitle(feed);
    }

    @Override
    public SpannableStringBuilder buildTitle(Context context, FeedRecord record) {
        Feed feed = record == null ? null : record.getFeed();
        // An event row's title is its feed's status message; a missing record or feed gives an
        // empty string.
        return new SpannableStringBuilder(feed == null ? "" : TransactionMessages.buildStatusMessage(feed, true));
    }

    /** A message shows its rich text when it has one, else its text. */
    @Override
    public SpannableStringBuilder buildFeedText(Context context, FeedRecord record) {
        Feed feed = record == null ? null : record.getFeed();
        MediaItem comment = feed == null ? null : feed.getBoardComment();
        if (comment == null) {
            // A feed without a comment, such as an event, falls back to buildTitle.
            return buildTitle(context, record);
        }
        // For example, empty rich text with the text "hi" shows "hi"; when both are null the row
        // is empty.
        String text = !TextUtils.isEmpty(comment.getRichText()) ? comment.getRichText() : comment.getText();
        return new SpannableStringBuilder(text == null ? "" : text);
    }
}
