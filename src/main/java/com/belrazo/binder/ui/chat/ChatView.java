/*
 * Declares what the chat presenter asks of the screen: list changes (adding, updating, deleting or
 * replacing feed items), scrolling, badges, notices and errors, status display, downloads and
 * permission results. It also extends BaseView, ChatViewBase and ChatLoadingView, so an
 * implementing screen must provide their methods too.
 */
package com.belrazo.binder.ui.chat;

import app.mvp.BaseView;

import android.view.View;

import java.util.List;

import app.interactor.BinderRepository;
import app.interactor.ResultCallback;
import app.model2.Bot;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.UserBinder;

import file.browser.ChatLoadingView;

public interface ChatView extends BaseView, ChatViewBase, ChatLoadingView {
    void setTab(int tab);
    void notifyItemsDeleted(List<Feed> items);
    void notifyItemsAdded(List<Feed> items, boolean canLoadMore);
    boolean isInSelectionMode();
    void showCode(int code, String message);
    void showName(String name);
    void setLocked(boolean locked);
    void showBatch(List<Feed> items, boolean append, boolean scroll);
    void setCount(int unreadCount);
    void showOptions(BinderRepository.BinderMember binderMember);
    void refreshSendChatUI(boolean isBinder, boolean canEdit, boolean isAddUser,
                         boolean enabled);
    void showNotice(int code, String message, boolean isDismiss, boolean persistent);
    void clearSelection();
    void showItemMenu(Feed item);
    void showOverflow(View view);
    void showKeys(List<BoardUser> authorizedKeys);
    void showCardDetails(Feed item, String option, String title, String message);
    void refreshList();
    void showSearchResults(List<String> itemIds, List<BoardUser> users);
    /**
     * showError and showNotice both take a code, a message and an isDismiss flag, but in different
     * orders, and showNotice adds persistent. Each call must follow its own signature.
     */
    void showError(int code, boolean isDismiss, String message);
    void setStatusVisible(UserBinder status, boolean visible);
    void dismissPopup();
    void showHint(String hint);
    void setPageIndex(int index);
    void updateStatusState(UserBinder binder, boolean isSuspended);
    void setListItems(List<Feed> items);
    void setEnabledState(boolean enabled);
    void showAttachmentDetail(MediaItem mediaItem);
    void showEmpty();
    void showRefresh();
    void setDocumentLocked(Board board, boolean reload);
    void showEmptyState();
    void resetState();
    void updateRecord(BaseObject record, boolean saved);
    void showRoom(Document2 file, List<BinderPage> pages, String fileId, String fileName,
                  String pageId);
    void setVisible(boolean visible);
    void scrollToTimestamp(long time);
    void showTeams(List<Bot> team);
    void sendInitMessage();
    void showNewMessages();
    void setMuted(boolean muted);
    void showResult(int resultCode, String message);
    void hideProgressBar();
    void updateTimestamp(BoardUser user, long time);
    void setBadge(boolean mentioned, int unreadCount);
    void startRecording(Feed item);
    void onUserRelationPending(boolean pending);
    void onDocumentOpened(Board document);
    void notifyItemsUpdated(List<Feed> items);
    void showTags(List<String> tags, boolean visible);
    /**
     * Takes the same ResultCallback<Void> type that ChatPresenter.requestPermission receives, so
     * one callback can pass between presenter and screen.
     */
    void onRequestResult(ResultCallback<Void> callback);
    /**
     * downloadFile gets the resolved link, file name and source Document2. onDownloadUrlFailed
     * gets an error code and extra text instead.
     */
    void downloadFile(String link, String fileName, Document2 item);
    void onDownloadUrlFailed(int errorCode, String extra);
    void showUnavailableToast(UserBinder binder);
    void scheduleRefresh(long delay);
    void showLoadError();
}
