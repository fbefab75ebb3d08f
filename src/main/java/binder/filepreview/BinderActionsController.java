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
public interface BinderActionsController extends Presenter<BinderActionsView, Board>, FileOperations {
    /**
     * Controller whose view is BinderActionsView and whose model is a Board. It also carries every
     * operation inherited from FileOperations.
     */
    boolean canPreview(BaseObject obj);

    void shareWithEmails(String shareValue, List<String> emailList, Document2 obj);

    ChatWrapper getMeetingController();

    Binder2 getSignFile();

    void renameItem(BinderPage item, String itemId);

    String getBinderId();

    void renameFile2(Document2 obj, String objectId);

    void finishPage();

    int getPageCount();

    boolean isEditable();

    /** Whether this page (or file) may be edited: as the binder. */
    default boolean isEditable(BaseObject page) {
        return isEditable();
    }

    boolean hasPermission(String permission);

    void onSignFileLoaded(Binder2 signFile);

    void deleteFile2(Document2 obj, String action);

    void openItem(BinderPage item);

    void submitSignature(String signValue, Folder folder, Document2 obj);

    void openPage(BaseObject page, Bundle itemId, boolean refresh);

    void refreshPages();

    void lockFile(Document2 obj);

    void placeAnnotation(BinderPage item, PositionComment action, float itemId, float value);

    /**
     * Completion is reported through the callback. Its Void result carries no value.
     */
    void saveSignFile(Binder2 signFile, ResultCallback<Void> callback);

    /**
     * Selection is set on a BaseObject, but isSelected is queried with a BinderPage.
     */
    void setPageSelected(BaseObject page, boolean selected, boolean fromLongPress);

    void downloadSignFile(Binder2 signFile, String path);

    boolean isSelected(BinderPage page);

    void hideKeyboard();

    void shareFile(Document2 obj, String shareValue);

    void exportFile(Document2 obj, String action);

    void commentOnItem(BinderPage item, String value, boolean updateView, String timestamp);

    /**
     * Maps a SignatureElement to its BinderPage, while getPageByUid goes from a uid to a
     * SignatureElement.
     */
    BinderPage resolveItem(SignatureElement signatureElement);

    void addMembers(String shareValue, List<String> emailList, BinderPage page);

    boolean isSignMode();

    void setLoading(boolean value);

    void onItemsLoaded(String itemId, List<BinderPage> itemList, boolean hasMore);

    void selectItem(BinderPage item);

    boolean isReadOnly();

    boolean isOffline();

    boolean isPageLoaded(BaseObject page);

    void removeFile(Document2 obj);

    void moveItem(BinderPage item, String optionValue);

    void onItemChanged(BinderPage item);

    boolean isLoading();

    void showPage(BaseObject page);

    void updateSignFile(Binder2 signFile, String[] itemId, String[] timestamp);

    void applyFilters(String[] arg1, String[] arg2);

    boolean isSaving();

    void attachPage(String shareValue, Document3 obj, BaseObject page);

    void notifyUser(String value, String viewId, boolean silent);

    void removePage(BaseObject page);

    void onItemDeleted(BinderPage item);

    void closeFile(Document2 obj);

    boolean isVisible();

    String getTitle();

    void addAnnotation(BinderPage item, int newCapacity, int itemId, String shareValue, String avatarUrl, long isActive, List<String> bindersList);

    SignatureElement getPageByUid(String uid);

    String getUserId();
}
