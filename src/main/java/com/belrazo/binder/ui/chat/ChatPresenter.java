/*
 * Declares the contract between the chat screen and its presenter. The screen calls these methods
 * for user actions such as sending, replying, editing, deleting, flagging and reminders, and for
 * state queries such as unread counts, focus, scroll position and paging. The ChatStatusPanel
 * listener is handed over through setStatusView. The only behaviour defined here is markFeed,
 * which forwards to onItemMarked.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import java.util.List;

import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.mvp.Presenter;

/**
 * The type arguments bind the generic Presenter base to ChatView, the screen interface declared in
 * this package, and to UserBinder.
 */
public interface ChatPresenter extends Presenter<ChatView, UserBinder> {
    void setEditMode(boolean isEdit);
    void showVoice(TodoItem todoItem, long progress);
    void onItemAdded(Feed item);
    void onItemUpdated(Feed item);
    void showMentions(Feed item, String keyword, List<String> mentions);
    void showReactions(Feed item, String text, long time, String extra);
    void showLinks(String keyword, List<BinderPage> links, boolean checkAndroid);
    void showItemDetail(Feed item);
    void showMessageMenu(BoardUser user);
    boolean canEditItem(BoardUser user);
    void onItemSelected(Feed item);
    void clearInput();
    void setCanChat(boolean canChat);
    void setRefreshing(boolean refreshing);
    void setInputEnabled(boolean enabled);
    void setSendEnabled(boolean enabled);
    void setFooterVisible(boolean shown, boolean animate);
    boolean isFocused();
    boolean isAtBottom();
    void updateItemTime(Transaction transaction, long value);
    void hideKeyboard();
    boolean canLoadMore();
    boolean isLoadingMore();
    boolean isPaused();
    void showProgress();
    void hideLoading();
    void showFileItem(FlowItem item, boolean preview);
    void showNewMessages();
    void dismissDialog();
    void showFile(TodoItem todoItem);
    boolean isDataLoaded();
    void scrollToTime(long time);
    void scrollToItem(Feed item);
    boolean hasUnread();
    void showOptions();
    /**
     * value is a boxed Integer, so a caller may pass null, and an implementation has to check it
     * before unboxing or it throws a NullPointerException.
     */
    void updateUnreadBadge(boolean visible, Integer value, boolean booleanValue);
    boolean isSelecting();
    boolean hasPermission();
    void showGroupMembers(Document2 file, List<BinderPage> pages);
    void showShareDialog(Feed item, String text, List<String> ids,
                         boolean enabled, String extra);
    void showReplyDialog(Feed item, String text, List<String> ids);
    boolean checkExists(String id, String name, String type);
    boolean isActive();
    void saveDescription(String text);
    void openCreateDialog(String name, String message, long expiringDate, String clientId,
            List<String> userIds, String outId);
    boolean handleMenu(int itemId, String menuAction);
    void updateReactions(Feed item, String title, boolean needTodo);
    void showPopup(View anchor, String menuRes);
    void onItemSend(Feed item);
    void onItemMarked(Feed item);

    /** Marks (or unmarks) a message; marking reaches onItemMarked. */
    default void markFeed(Feed item, boolean marked) {
        // Only marked == true reaches onItemMarked. With marked false the default body makes no
        // call, so an implementation that must react to unmarking has to override this method.
        if (marked) {
            onItemMarked(item);
        }
    }
    void startVoiceRecording(String accountName);
    int getUnreadCount();
    void setLoading(boolean loading);
    void onItemRemoved(Feed item);
    void showConfirm(String text, String confirmRequired, boolean requireConfirm);
    void showAttachment(MediaItem mediaItem);
    void showReplyTo(Feed item);
    void starItem(Feed item);
    /**
     * The callback has type ResultCallback<Void>, the same type ChatView.onRequestResult accepts,
     * so the outcome is told only by whether onSuccess or onError is called, not by a value.
     */
    void requestPermission(ResultCallback<Void> callback);
    void onItemDeleted(Feed item);
    void showItemOptions(Feed item, Document3 options);
    void updateItemStatus(Feed item, UserBinder status, long time);
    void showStatus(UserBinder status);
    void setItemPinned(Feed item, boolean pinned);
    void dismissPopup();
    void setFilesToCopy(List<Document2> members);
    void setTitleWithId(String title, Long id);
    void showMembers(String menuRes, List<String> members);
    void showOverflow(View anchor);
    boolean isReadOnly();
    void showError(String errorMessage, Document3 errorObject);
    void deleteTodoOrFeed(Feed item, boolean isInitializing);
    void onItemOpened(Feed item);
    void showItemActions(Feed item);
    void openItemCard(Feed item, String option, String title, String message, String extra);

    // What the chat screen also asks of its presenter.
    void setBinder(UserBinder binder);
    void setUserBinder(UserBinder binder);
    /**
     * This is the listener ChatStatusPanel calls from its action button. It gets onModeClick when
     * the panel's view model is actionable and its status is not 20, and onPlainClick otherwise.
     */
    void setStatusView(ChatStatusPanel.StatusActionListener statusView);
    boolean isAttached();
    boolean isMentionDisabled();
    boolean usesActionSheet();
    /**
     * loadFeeds takes a starting Feed and a direction flag, while refreshFeeds takes only reset.
     * canLoadMore, isLoadingMore and setLoadingMore report and set the paging state around these
     * calls.
     */
    void loadFeeds(boolean reset, Feed from, boolean older);
    void refreshFeeds(boolean reset);
    void setLoadingMore(boolean loadingMore);
    void refreshOfficeStatus();
    void loadMentionMembers();
    void notifyTyping();
    void sendTextMessage(String text, String richText, long timestamp, String extra, List<String> userIds, String linkJson);
    void sendQuickMessage(String text, List<String> userIds);
    void replyToFeed(Feed feed, String text, List<String> userIds, boolean withPreview, String linkJson);
    void commentOnWorkflowStep(Feed feed, String text, List<String> userIds);
    void provideMoreInfo(Feed feed, String text, List<String> userIds);
    void editMessage(Feed feed, String text, boolean notify);
    void uploadVoiceMessage(Feed feed, String path, long duration, String name);
    void deleteChatReply(Feed feed);
    void deletePageReply(Feed feed);
    void deleteTodoReply(Feed feed);
    void deleteTransaction(Feed feed);
    void deleteSignatureFile(Feed feed);
    void deleteFile(MediaItem item);
    void onItemSent(Feed item);
    void onItemFailed(Feed item);
    void showItemDetails(Feed item);
    void showCommentEditor(MediaItem comment);
    void showComposeSheet(Feed feed, String payload, String text, String url, app.model2.ChatConfig user);
    void onMenuItemClicked(View view, String menuId);
    void applyOptions(boolean first, boolean second);
    void confirmPendingAction();
    void confirmStatusAction(Feed feed);
    void confirmStatusActionWithComment(Feed feed, String comment);
    void setTodoReminder(TodoItem todo, long time);
    void setTransactionReminder(Transaction transaction, long time);
    void selectBinder(UserBinder binder);
    void updateTargetFlag(app.model2.BaseObject target, boolean flagged);
    void toggleFlag(String type, String id, boolean flagEmpty);
    void copyRecordingLink(Feed feed, UserBinder meet, long sequence);
    void openDocument(Document2 file, String pageId);
    void hideEmptyView();
    void setBannerVisible(boolean visible);
}
