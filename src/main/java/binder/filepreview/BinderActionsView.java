package binder.filepreview;

import app.mvp.BaseView;

import android.os.Bundle;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Bot;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.SignatureElement;
import app.model2.UserBinder;

import com.belrazo.binder.ui.chat.ChatActionCallback;
import com.belrazo.binder.ui.chat.ChatViewBase;

import file.browser.ChatLoadingView;
import file.browser.ShareFileFolderCallback;

import java.util.List;

/**
 * Interface contract for binder actions
 */
public interface BinderActionsView extends BaseView, ChatViewBase, ChatActionCallback, ShareFileFolderCallback, ChatLoadingView {
    /**
     * The view contract also inherits the chat, chat-action, share-callback and chat-loading
     * interfaces. An implementer must provide all of them.
     */
    void onItemRemoved(BinderPage item);

    /**
     * showError, showMessage and showWarning share the same (int, String) parameter shape.
     */
    void showError(int errorCode, String message);

    /**
     * Progress, loading and saving each have separate show and hide methods. Hiding one does not
     * hide the others.
     */
    void hideProgress();

    void onSignFileSaved(Binder2 signFile);

    void onRequestSent(UserBinder result);

    void onFileOpened(Document2 file);

    void onSignFileClosed(Binder2 signFile);

    void setSignFileLocked(Binder2 signFile, boolean fromLongPress);

    void onMembersUpdated(List<String> emailList, List<BoardUser> userList);

    void onSignProgressUpdated(boolean mySignDone);

    void onFilesUpdated(List<Document2> files);

    void onSignatureResult(String signature, Folder folder, Document2 file, boolean deviceSign);

    void setBookmarked(boolean bookmarked);

    void onMediaResult(FlowItem flowItem, Bundle args, boolean showInHalfFlow);

    void showEmptyState();

    void onSignFileOpened(Binder2 signFile);

    void showMessage(int errorCode, String message);

    void onPageAdded(BaseObject page);

    void onItemAdded(BinderPage item);

    void onSignFileRenamed(Binder2 signFile, String name);

    void onFileRefreshed(Document2 file);

    void hideLoading();

    void restoreState(Bundle args);

    void dismissDialog();

    void onPageRemoved(BaseObject page);

    void onWebNoteLoaded(BinderPage page, String content, String path);

    void showSignPrompt();

    void confirmExit();

    void setLoadingVisible(boolean pinned);

    void showWarning(int errorCode, String message);

    void onSignFileChanged(Binder2 signFile);

    void clearSelection();

    void scrollToTop();

    void onBotsLoaded(List<Bot> bots);

    void showSaving();

    void hideSaving();

    void refreshUi();

    void resetState();

    void validatePdfPassword(Document2 file, String path, String password);

    void setCommentsCount(int count);

    void onFileDeleted(Document2 file);

    void showSignatureHint();

    void hideSignatureHint();

    void onSessionEnded();

    void onSyncDone();

    void showWebNoteEditor(BinderPage page, String content, String path);

    void onUsersUpdated(List<BoardUser> userList);

    /**
     * Takes BaseObject elements, while the item callbacks take a single BinderPage.
     */
    void onPagesUpdated(List<BaseObject> pages);

    /** A file was picked (event 141 of the binder file list): it is opened. */
    void onFileSelected(BaseObject file);

    /** The signees' colours changed: the sign fields are drawn again. */
    void onSignColorsUpdated();

    /** The sign file was submitted. */
    void onSignSubmitted();

    /** The sign file's pages could not load because the device is offline. */
    void showOfflineError(Binder2 signFile);

    /** A share link of file is ready (url, the name to share it under). */
    void onShareUrlReady(String url, String name, Document2 file);

    /** The pending file finished converting. */
    void onFileConverted(Document2 file);

    /** The presenter's other name for onPagesUpdated. */
    default void onPagesLoaded(java.util.ArrayList<BinderPage> pages) {
        onPagesUpdated(new java.util.ArrayList<BaseObject>(pages));
    }

    /** Shows the file's pages again (reload: the pages are read again, keeping the one shown). */
    void refreshList(boolean reload);

    /** Shows the sign file's signees again. */
    void refreshSignees();

    /** The signature elements selected together as a group on the page shown; null: no group. */
    List<SignatureElement> getSigneeList();

    /** The id of the signature element selected on the page shown; null when none is. */
    String getSelectedSigneeId();

    /** Shows the menu of the page on screen. */
    default void showPageMenu() {
    }
}
