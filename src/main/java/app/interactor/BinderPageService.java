/*
 * Declares the operations on one binder page and its contents (elements, files, position comments
 * and signatures), each reporting through a ResultCallback. registerCallback ties a BinderPage to
 * a PageEventListener, whose nine events line up with the nine log hooks in BinderPageCallbacks.
 * stop and close are the declared lifecycle calls.
 */
package app.interactor;

import java.util.List;

import app.callbacks.DataListener;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.MediaItem;
import app.model2.PositionComment;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.model2.User;
import app.content.FileContent;
import app.upload.ContentUploader;

public interface BinderPageService {

    /**
     * updateFolder and updateBinderPage share their first four arguments; updateFolder also takes
     * a vector flag before the callback.
     */
    void updateFolder(SignatureElement element, String elementId, String mediaHyperlinks, String mediaMultiLanguageHyperlinks, boolean vector, ResultCallback<Void> callback);

    void createFile(String fileUrl, String text, List<String> associatedElements, String mediaHyperlinks, long uploadedTime, ResultCallback<MediaItem> callback);

    /**
     * fetchPage and fetchPageWithFlag take the same page id and client version; only the latter
     * adds a trailing boolean.
     */
    void fetchPage(String pageId, int clientVersion, ResultCallback<BinderElement> callback);

    void updateItem(Submission signee, String signaturePath, String name, String initials, int style, ResultCallback<Void> callback);

    void addPageElements(BinderElement item, String pageData, List<String> elements, List<String> dataObject, ResultCallback<Void> callback);

    void updateFile(MediaItem item, String elementIds, String text, List<String> mentions, ResultCallback<Void> callback);

    void refreshBinders(ResultCallback<Void> resultCallback);

    void rotatePage(long degrees, ResultCallback<Void> resultCallback);

    void stop();

    void addListener(DataListener<ChatMessage> listener);

    void setEventHandler(ContentUploader uploader);

    void close();

    /**
     * Deletion comes in several forms: by Submission, by MediaItem, by a single BinderElement (two
     * methods), by a list of elements, by id string, or by position index through deletePageAt.
     */
    void deletePage(Submission page, ResultCallback<Void> callback);

    void deleteFile(MediaItem item, ResultCallback<Void> resultCallback);

    void deleteElement(BinderElement item, ResultCallback<Void> resultCallback);

    void createPageElement(MediaItem pageAnnotation, int x, int y, String animationData, String canvasData, List<String> anchors, FileContent userInfo, ChatMessage params, ResultCallback<Void> callback);

    void lockBinder(String path, boolean notify, ResultCallback<Void> resultCallback);

    void updatePageElements(BinderElement item, String animationData, List<String> elementIds, List<String> elements, ResultCallback<BinderElement> callback);

    void loadBinders(ResultCallback<Void> resultCallback);

    void moveElement(BinderElement item, Submission beforeSubmission, ResultCallback<Void> callback);

    void fetchPageWithFlag(String pageId, int clientVersion, ResultCallback<BinderElement> callback, boolean isCompanionFeed);

    void createBinderFile(String fileUrl, String fromFileId, List<String> associatedElements, String stylesheet, long uploadedTime, MediaItem fileToDelete, FileContent userInfo, ChatMessage feedName, ResultCallback<MediaItem> callback);

    void updateBinderPage(SignatureElement element, String elementId, String mediaHyperlinks, String mediaMultiLanguageHyperlinks, ResultCallback<Void> callback);

    void deleteById(String id, ResultCallback<Void> resultCallback);

    /** Renames the registered page. */
    void renamePage(String name, ResultCallback<Void> callback);

    /**
     * Like fetchPageWithFlag, this takes its boolean after the callback, so its argument order
     * differs from the other methods.
     */
    void updateBinderPages(String elementId, int page, List<String> annotationCount, List<String> annotationIds, ResultCallback<BinderElement> callback, boolean forceIgnoringSXFDF);

    /**
     * Binds the listener to the given page; events then arrive through the PageEventListener
     * methods below.
     */
    void registerCallback(BinderPage belonging, PageEventListener callback);

    /**
     * The result is a list of PositionComment, not of pages.
     */
    void listPages(ResultCallback<List<PositionComment>> callback);

    void deletePageAt(int position, ResultCallback<Void> resultCallback);

    void listElements(ResultCallback<List<BinderElement>> callback);

    void addComment(int x, int y, String text, String textNlp, String key, long clientSideId, List<String> mentions, FileContent uploaderInfo, ChatMessage aggregateComment, ResultCallback<PositionComment> callback);

    void setPageHidden(BinderPage page, boolean hidden, ResultCallback<Void> callback);

    void loadItem(User user, ResultCallback<Submission> callback);

    void deleteElements(List<BinderElement> items, ResultCallback<Void> resultCallback);

    void deletePageElement(BinderElement item, ResultCallback<Void> resultCallback);

    /**
     * All nine events have empty defaults. The three page events take no arguments, while element
     * and position comment events carry the affected lists.
     */
    public interface PageEventListener {

        default void onPageDeleted() {
        }

        default void onElementsCreated(List<BinderElement> list) {
        }

        default void onPositionCommentsCreated(List<PositionComment> list) {
        }

        default void onPageUpdated() {
        }

        default void onElementsDeleted(List<BinderElement> list) {
        }

        default void onPositionCommentsDeleted(List<PositionComment> list) {
        }

        default void onElementsUpdated(List<BinderElement> list) {
        }

        default void onPageVectorUpdated() {
        }

        default void onPositionCommentsUpdated(List<PositionComment> list) {
        }
    }
}
