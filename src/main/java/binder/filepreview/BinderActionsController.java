package binder.filepreview;

import app.mvp.Presenter;

import android.os.Bundle;

import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Folder;
import app.model2.PositionComment;
import app.model2.SignatureElement;

import wrapper.ChatWrapper;

import file.browser.FileOperations;

import java.util.List;

/**
 * Interface contract for binder actions
 */
public interface BinderActionsController extends mvp.ObjectPresenter<BinderActionsView, Board>, FileOperations {
    /**
     * Controller whose view is BinderActionsView and whose model is a Board. It also carries every
     * operation inherited from FileOperations.
     */
    boolean canPreview(BaseObject obj);

    /** The viewer hands the binder over as the presenter's data (initialize): initBinder takes it. */
    @Override
    default void initialize(Board data) {
        initBinder(data);
    }

    ChatWrapper getMeetingController();

    Binder2 getSignFile();

    void renameItem(BinderPage item, String itemId);

    String getBinderId();

    void onSelfSignSubmit(Document2 file, String objectId);

    void finishPage();

    int getPageCount();

    boolean isEditable();

    /** Whether this page (or file) may be edited: as the binder. */
    default boolean isEditable(BaseObject page) {
        return isEditable();
    }

    boolean hasPermission(String permission);

    void reloadPages(Binder2 signFile);

    void onSignConfirm(Document2 file, String action);

    void openItem(BinderPage item);

    void submitSignature(String signValue, Folder folder, Document2 file);

    /** Opens the flow (the to-do, sign request...) the page or file belongs to. */
    void fetchFlow(BaseObject page, Bundle args, boolean scrollPage);

    void refreshPages();

    void placeAnnotation(BinderPage page, PositionComment comment, float x, float y);

    /**
     * Completion is reported through the callback. Its Void result carries no value.
     * Starts signing the sign file (initSign).
     */
    default void saveSignFile(Binder2 signFile, ResultCallback<Void> callback) {
        initSign(signFile, callback);
    }

    void startSignWithAnnotation(BaseObject file, boolean withAnnotation, boolean isSelfSign);

    boolean isSelected(BinderPage page);

    void resetSignedElements();

    /** Shares the file: its share link is fetched ("fetchPublicViewUrlForShare", attachPage). */
    default void shareFile(Document2 file, String shareValue) {
        fetchPublicViewUrlForShare(shareValue, file != null ? file.getOriginalResource() : null, file);
    }

    void exportFile(Document2 file, String action);

    void lockWebEditor(BinderPage page, String content, boolean lock, String path);

    /**
     * Maps a SignatureElement to its BinderPage, while getPageByUid goes from a uid to a
     * SignatureElement.
     */
    BinderPage resolveItem(SignatureElement signatureElement);

    boolean isUserBlocked();

    /** The binder's local mode (SET_LOCAL_MODE, is_local_mode) is on while a clip is recorded. */
    void setLocalMode(boolean localMode);

    void onItemsLoaded(String viewUrl, List<BinderPage> pages, boolean readOnly);

    void selectItem(BinderPage item);

    boolean canWrite();

    boolean isOffline();

    boolean isPageLoaded(BaseObject page);

    void removeFile(Document2 file);

    void moveItem(BinderPage item, String optionValue);

    boolean isLoading();

    void updateSignFile(Binder2 signFile, String[] signColors, String[] textColors);

    void applyFilters(String[] signColors, String[] signTextColors);

    boolean isSaving();

    void fetchPublicViewUrlForShare(String shareValue, Document3 resource, BaseObject page);

    void removePage(BaseObject page);

    void onItemDeleted(BinderPage item);

    void closeFile(Document2 file);

    boolean isVisible();

    void addAnnotation(BinderPage page, int x, int y, String text, String key, long dir2, List<String> mentionIds);

    /** A text comment placed on the page at (x, y); the view's name for addAnnotation. */
    default void addTextNote(BinderPage page, int x, int y, String text, String key, long dir2, List<String> mentionIds) {
        addAnnotation(page, x, y, text, key, dir2, mentionIds);
    }

    SignatureElement getPageByUid(String uid);

    String getUserId();

    /** Opens a password-protected file with the password the user gave. */
    default void openWithPassword(Document2 file, String password) {
        validatePassword(file, password);
    }

    /** Declines to sign the sign file, with the user's reason. */
    void declineSign(Binder2 signFile, String reason);

    /** Deletes the file (a sign file through the file service). */
    void deleteFile(Document2 file);

    /** Rotates the page by 90 degrees (confirmed by the user already). */
    void rotatePage(BinderPage page);

    /** Pins (pin = true) or unpins the object of the given type ("file", "signature"). */
    void toggleArchive(String objectType, String objectId, boolean pin);

    /** Creates a to-do about the file (the file attached to it). */
    void createFileTodo(String title, List<String> assignees, Document2 file);

    /** Creates a to-do about the page (its file attached to it). */
    void createPageTodo(String title, List<String> assignees, BinderPage page);

    /** The path of the user's signature picture (null until the profile is loaded). */
    String getSignaturePath();

    /** Uploads the edited web note (the HTML file at path) as the page's new content. */
    void uploadWebNote(BinderPage page, String path);

    /** The full name written into a "full name" field: the signer's name. */
    default String getFullName() {
        return analytics.Analytics.getInstance().getSigneeName();
    }

    /** The path of the user's initials picture (made by the presenter's createInitialsImage). */
    default String getInitialsPath() {
        return analytics.Analytics.getInstance().getInitials();
    }

    /** Subscribes to the binder's signers (the view gets onUsersUpdated). */
    void subscribeSignees();

    default void refreshSigners() {
        subscribeSignees();
    }

    /** Signs the file oneself: a sign file is made from it (self-sign). position: where the
     *  signature goes, null when the sign editor decides. */
    default void signFile(Document2 file, String position) {
        startSignWithAnnotation(file, isPageLoaded(file), true);
    }

    /** The page on screen changed: its state (bookmark) is fetched for the view. */
    void setCurrentPage(BaseObject page);

    /** Whether the page (or file) may be signed: there is one, the binder is writable and the
     *  user is not blocked (suspended or restricted, isUserBlocked). */
    default boolean canSign(BaseObject page) {
        return page != null && canWrite() && !isUserBlocked();
    }

    /** Whether the sign file may be signed. */
    default boolean canSign() {
        return canSign(getSignFile());
    }

    /** How many of the user's signature fields in the sign file are signed. */
    int getMySignedCount();

    /** Annotating is locked for the binder (the app-wide lock setting). */
    default boolean isAnnotationLocked() {
        return config.AppConfig.isAnnotationLocked();
    }

    /** What the user may do on the open page: sign it when the binder is writable and the user not blocked
     *  (the page itself needs no sign file yet). */
    default entity.PageAccess getPageAccess() {
        return new entity.PageAccess(canWrite() && !isUserBlocked());
    }

    /** The view shows the page's menu (the action popup for a flow's signer). */
    void showPageMenu(BinderPage page);

    /** The presenter downloads the file itself (true) or leaves it to the view (false). */
    default boolean handleDownload(String url, String fileName, String logoUrl) {
        return false;
    }

    /** The presenter shows the error itself (true) or leaves it to the view (false). */
    default boolean handleError(int errorCode, String message) {
        return false;
    }

    /** The viewer enters (true) or leaves sign mode: the shared sign state's mode 3. */
    default void setSigningMode(boolean signing) {
        analytics.Analytics.getInstance().setMode(signing ? 3 : 0);
    }
}
