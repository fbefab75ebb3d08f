/*
 * Every request goes through newRequest, which stamps a fresh random request id and, when a page
 * is bound, that page's object and item ids. Calls made before registerCallback therefore reach
 * the server without those ids. send gives the callback one final outcome per request and turns
 * response data into the result through a Mapper. The bound page, the listener and the open
 * subscription ids are shared state: registerCallback replaces them, close ends the subscriptions,
 * and stop also drops the listener. Elements and comments built from server data carry only the
 * object id and their own item id.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.callbacks.DataListener;
import app.client.SdkClient;
import app.content.FileContent;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.MediaItem;
import app.model2.PositionComment;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.model2.User;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.upload.ContentUploader;
import core.AppContext;

/**
 * The page a viewer shows (registerCallback binds it): its annotations ("elements") and its
 * position comments ("position_comments"), both kept as lists of the page on the server. Binding
 * subscribes both lists; the listener hears what was there, then each change. The other calls
 * add, change, move or delete elements and comments of the bound page, or change the page itself
 * (rotation, vector, hidden).
 */
public class BinderPageServiceImpl implements BinderPageService {
    private static final String TAG = "BinderPageServiceImpl";
    /**
     * These names serve both as the property asked for in RETRIEVE_LIST and as the key of the list
     * inside the response data.
     */
    private static final String ELEMENTS = "elements";
    private static final String COMMENTS = "position_comments";

    /**
     * The client is taken from AppContext once, when the service is constructed.
     */
    private final SdkClient sdk = AppContext.getSdkClient();
    /**
     * Holds the ids of the subscriptions opened by subscribe; close unsubscribes each of them and
     * empties the list.
     */
    private final List<String> subscriptions = new ArrayList<>();
    /**
     * Stays null until registerCallback binds a page; while it is null, requests carry no object
     * or item id.
     */
    private BinderPage page;
    private PageEventListener listener;
    private DataListener<ChatMessage> dataListener;
    private ContentUploader uploader;

    // ---- requests ----

    private Request newRequest(String type) {
        // Each request gets a new random UUID as its id. updatePage and setPageHidden set the
        // target ids themselves where they differ from the bound page.
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (page != null) {
            req.setObjectId(page.getObjectId());
            req.setItemId(page.getId());
        }
        return req;
    }

    /**
     * Turns the data of a successful response into the value the callback receives.
     */
    private interface Mapper<T> {
        T map(ResponseData data);
    }

    /**
     * PENDING responses are skipped, so the callback hears only the final success or error. The
     * mapper runs only on success. A null callback still sends the request, and its response is
     * then ignored.
     */
    private <T> void send(Request req, ResultCallback<T> callback, Mapper<T> mapper) {
        Log.d(TAG, "send: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            if (response.getStatus() == Response.ResponseStatus.PENDING || callback == null) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(mapper.map(response.getData()));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /**
     * The callback's result is always null; only success or failure is reported.
     */
    private void sendVoid(Request req, ResultCallback<Void> callback) {
        send(req, callback, data -> null);
    }

    /**
     * The element gets only the bound page's object id and the given item id, or a null object id
     * when no page is bound.
     */
    private BinderElement elementOf(String id) {
        BinderElement element = new BinderElement();
        element.setObjectId(page != null ? page.getObjectId() : null);
        element.setItemId(id);
        return element;
    }

    private PositionComment commentOf(String id) {
        PositionComment comment = new PositionComment();
        comment.setObjectId(page != null ? page.getObjectId() : null);
        comment.setItemId(id);
        return comment;
    }

    /**
     * Missing data yields a null id instead of an exception.
     */
    private static String idOf(ResponseData data) {
        return data == null ? null : data.getString("id");
    }

    /**
     * Entries with a null or empty "id" are skipped. For example, three entries where one has ""
     * give two items. A missing list gives an empty list, never null.
     */
    private <T> List<T> itemsOf(ResponseData data, String list, Mapper<T> maker) {
        List<T> items = new ArrayList<>();
        List<ResponseData> entries = data == null ? null : data.getList(list);
        if (entries != null) {
            for (ResponseData entry : entries) {
                if (!TextUtils.isEmpty(entry.getString("id"))) {
                    items.add(maker.map(entry));
                }
            }
        }
        return items;
    }

    private Request listRequest(String list) {
        // RETRIEVE_LIST with the property name selects which list of the page comes back.
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", list);
        return req;
    }

    // ---- binding ----

    @Override
    public void registerCallback(BinderPage belonging, PageEventListener callback) {
        // Earlier subscriptions are closed first, so rebinding never leaves the old page's lists
        // streaming. Page and listener are stored even when null, which leaves the service unbound
        // with nothing subscribed.
        close();
        this.page = belonging;
        this.listener = callback;
        if (belonging == null || callback == null) {
            return;
        }
        subscribe(ELEMENTS);
        subscribe(COMMENTS);
    }

    private void subscribe(String list) {
        // This id is also used as the subscribe request's id (below), which ties the server's
        // responses to the callback registered here.
        String id = UUID.randomUUID().toString();
        subscriptions.add(id);
        sdk.registerSubscription(id, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // The first response carries the current list; failures and pending responses are
                // dropped without telling anyone.
                if (response.getStatus() == Response.ResponseStatus.PENDING || !response.isSuccess()) {
                    return;
                }
                if (ELEMENTS.equals(list)) {
                    List<BinderElement> loaded = itemsOf(response.getData(), list, e -> elementOf(idOf(e)));
                    // An empty initial list does not notify the listener.
                    if (listener != null && !loaded.isEmpty()) listener.onElementsCreated(loaded);
                } else {
                    List<PositionComment> loaded = itemsOf(response.getData(), list, e -> commentOf(idOf(e)));
                    if (listener != null && !loaded.isEmpty()) listener.onPositionCommentsCreated(loaded);
                }
            }

            @Override
            public void onUpdate(Response response, String requestId) {
                // Change pushes need a listener, success and data; otherwise they are dropped
                // whole.
                if (!response.isSuccess() || response.getData() == null || listener == null) {
                    return;
                }
                List<ResponseData> entries = response.getData().getList(list);
                if (entries == null) {
                    return;
                }
                List<String> added = new ArrayList<>();
                List<String> updated = new ArrayList<>();
                List<String> deleted = new ArrayList<>();
                for (ResponseData entry : entries) {
                    // Any operation other than DELETE or ADD, including a missing one, counts as
                    // an update. For example, entries ADD a, UPDATE b, (none) c, DELETE d give
                    // added [a], updated [b, c] and deleted [d]. The listener then hears created,
                    // updated and deleted in that order.
                    String op = entry.getString("operation");
                    if ("DELETE".equals(op)) {
                        deleted.add(idOf(entry));
                    } else if ("ADD".equals(op)) {
                        added.add(idOf(entry));
                    } else {
                        updated.add(idOf(entry));
                    }
                }
                if (ELEMENTS.equals(list)) {
                    if (!added.isEmpty()) listener.onElementsCreated(map(added, true));
                    if (!updated.isEmpty()) listener.onElementsUpdated(map(updated, true));
                    if (!deleted.isEmpty()) listener.onElementsDeleted(map(deleted, true));
                } else {
                    if (!added.isEmpty()) listener.onPositionCommentsCreated(map(added, false));
                    if (!updated.isEmpty()) listener.onPositionCommentsUpdated(map(updated, false));
                    if (!deleted.isEmpty()) listener.onPositionCommentsDeleted(map(deleted, false));
                }
            }
        });
        // The callback is registered under the id first; then the list request is sent with that
        // id and the subscribe flag.
        Request req = listRequest(list);
        req.setRequestId(id);
        req.setSubscribe(true);
        sdk.subscribe(req);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> map(List<String> ids, boolean elements) {
        List<Object> items = new ArrayList<>();
        for (String id : ids) {
            items.add(elements ? elementOf(id) : commentOf(id));
        }
        return (List<T>) items;
    }

    @Override
    public void addListener(DataListener<ChatMessage> listener) {
        this.dataListener = listener;
    }

    @Override
    public void setEventHandler(ContentUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void close() {
        // Each open subscription is ended and the ids are forgotten; the page and the listener
        // stay set.
        for (String id : subscriptions) {
            sdk.unsubscribe(id);
        }
        subscriptions.clear();
    }

    @Override
    public void stop() {
        // After stop, pushes and the page-level notices (rotate, vector, delete) no longer reach a
        // listener.
        close();
        listener = null;
    }

    // ---- lists ----

    @Override
    public void listElements(ResultCallback<List<BinderElement>> callback) {
        // This is a one-time list request, not a subscription, so later changes are not pushed
        // from it.
        send(listRequest(ELEMENTS), callback, data -> itemsOf(data, ELEMENTS, e -> elementOf(idOf(e))));
    }

    /** The page's position comments. */
    @Override
    public void listPages(ResultCallback<List<PositionComment>> callback) {
        send(listRequest(COMMENTS), callback, data -> itemsOf(data, COMMENTS, e -> commentOf(idOf(e))));
    }

    /** Lists both again and tells the listener what is there. */
    @Override
    public void refreshBinders(ResultCallback<Void> resultCallback) {
        // The two lists are fetched one after the other: comments are asked for only after the
        // elements arrive. An error at either step ends the chain, and resultCallback hears
        // exactly one outcome. The listener is told of every listed item as created, even items it
        // already had.
        listElements(new ResultCallback<List<BinderElement>>() {
            @Override
            public void onSuccess(List<BinderElement> elements) {
                if (listener != null && !elements.isEmpty()) listener.onElementsCreated(elements);
                listPages(new ResultCallback<List<PositionComment>>() {
                    @Override
                    public void onSuccess(List<PositionComment> comments) {
                        if (listener != null && !comments.isEmpty()) listener.onPositionCommentsCreated(comments);
                        if (resultCallback != null) resultCallback.onSuccess(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (resultCallback != null) resultCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (resultCallback != null) resultCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void loadBinders(ResultCallback<Void> resultCallback) {
        refreshBinders(resultCallback);
    }

    /** One element of the page by its id. */
    @Override
    public void fetchPage(String pageId, int clientVersion, ResultCallback<BinderElement> callback) {
        // The whole element list is fetched and scanned for the id. An absent element is reported
        // as error 404 with "no such element".
        listElements(new ResultCallback<List<BinderElement>>() {
            @Override
            public void onSuccess(List<BinderElement> elements) {
                for (BinderElement e : elements) {
                    if (e.getId() != null && e.getId().equals(pageId)) {
                        callback.onSuccess(e);
                        return;
                    }
                }
                callback.onError(404, "no such element");
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void fetchPageWithFlag(String pageId, int clientVersion, ResultCallback<BinderElement> callback,
                                  boolean isCompanionFeed) {
        fetchPage(pageId, clientVersion, callback);
    }

    // ---- annotations (elements) ----

    @Override
    public void addPageElements(BinderElement item, String pageData, List<String> elements, List<String> dataObject,
                                ResultCallback<Void> callback) {
        // pageData is sent as the svg_tag; the anchors are sent only when the list is non-null.
        Request req = newRequest("CREATE_PAGE_ELEMENT");
        req.addParam("svg_tag", pageData);
        if (elements != null) req.addParam("anchors", elements);
        sendVoid(req, callback);
    }

    /**
     * A position comment that already has an id is moved to (x, y); anything else becomes a new
     * annotation drawn with canvasData.
     */
    @Override
    public void createPageElement(MediaItem pageAnnotation, int x, int y, String animationData, String canvasData,
                                  List<String> anchors, FileContent userInfo, ChatMessage params,
                                  ResultCallback<Void> callback) {
        // The branch depends only on whether pageAnnotation has a non-empty id. An existing
        // comment keeps its content and gets only its new x and y.
        if (pageAnnotation != null && !TextUtils.isEmpty(pageAnnotation.getId())) {
            Request req = newRequest("UPDATE_POSITION_COMMENT");
            req.addParam("position_comment_id", pageAnnotation.getId());
            req.addParam("x", x);
            req.addParam("y", y);
            sendVoid(req, callback);
            return;
        }
        Request req = newRequest("CREATE_PAGE_ELEMENT");
        req.addParam("svg_tag", canvasData);
        req.addParam("x", x);
        req.addParam("y", y);
        if (anchors != null) req.addParam("anchors", anchors);
        sendVoid(req, callback);
    }

    @Override
    public void updatePageElements(BinderElement item, String animationData, List<String> elementIds,
                                   List<String> elements, ResultCallback<BinderElement> callback) {
        // The callback receives the same item that was passed in, not anything read from the
        // response.
        Request req = newRequest("UPDATE_PAGE_ELEMENT");
        req.addParam("element_id", item.getId());
        req.addParam("svg_tag", animationData);
        send(req, callback, data -> item);
    }

    @Override
    public void updateBinderPages(String elementId, int pageIndex, List<String> annotationCount,
                                  List<String> annotationIds, ResultCallback<BinderElement> callback,
                                  boolean forceIgnoringSXFDF) {
        Request req = newRequest("UPDATE_PAGE_ELEMENT");
        req.addParam("element_id", elementId);
        if (annotationIds != null) req.addParam("anchors", annotationIds);
        // The result is a fresh element holding only elementId and the bound page's object id.
        send(req, callback, data -> elementOf(elementId));
    }

    /** Puts the element before another one (null: at the end). */
    @Override
    public void moveElement(BinderElement item, Submission beforeSubmission, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_PAGE_ELEMENT");
        req.addParam("element_id", item.getId());
        // With no submission, an empty before_id is sent.
        req.addParam("before_id", beforeSubmission != null ? beforeSubmission.getId() : "");
        sendVoid(req, callback);
    }

    /**
     * Signs a signee's fields with the signature (FilePresenter.upload, its only caller: the signer adopts the saved
     * signature, signaturePath, named name): each field of the signee gets an image of it and is signed, as
     * SignatureInteractorImpl.updateSignatureElement2 saves a field (LOCAL_UPDATE_SIGNATURE_ELEMENT). The callback
     * hears when every field is saved, or the first error. (The caller saved the initials text before; style is not read.)
     */
    @Override
    public void updateItem(Submission signee, String signaturePath, String name, String initials, int style,
                           ResultCallback<Void> callback) {
        // A null signee is treated as having no fields. The pending count lives in a one-slot
        // array so the anonymous callbacks can change it.
        List<SignatureElement> fields = signee != null ? signee.getElements() : new ArrayList<>();
        int[] left = {fields.size()};
        // With no fields, the loop never runs, so success is reported here straight away.
        if (fields.isEmpty() && callback != null) {
            callback.onSuccess(null);
        }
        for (SignatureElement field : fields) {
            // The same tag is built for every field, with the path and the name placed as they are
            // inside the attribute quotes.
            String tag = "<image href=\"" + signaturePath + "\" data-name=\"" + name + "\"/>";
            new SignatureInteractorImpl().updateSignatureElement2(field, tag, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // For example, with 3 fields, the third success brings the count from 1 to 0
                    // and reports success once.
                    if (--left[0] == 0 && callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The first error sets the count to 0. Later successes then go to -1 and below
                    // and never match 0, and later errors fail the check, so the callback hears
                    // only one outcome.
                    if (left[0] > 0 && callback != null) {
                        left[0] = 0;
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /** The links of a signature field. */
    @Override
    public void updateBinderPage(SignatureElement element, String elementId, String mediaHyperlinks,
                                 String mediaMultiLanguageHyperlinks, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_PAGE_ELEMENT");
        // The element's own id takes precedence over elementId; elementId is used only when
        // element is null.
        req.addParam("element_id", element != null ? element.getId() : elementId);
        req.addParam("hyperlinks", mediaHyperlinks);
        req.addParam("multi_language_hyperlinks", mediaMultiLanguageHyperlinks);
        sendVoid(req, callback);
    }

    @Override
    public void updateFolder(SignatureElement element, String elementId, String mediaHyperlinks,
                             String mediaMultiLanguageHyperlinks, boolean vector, ResultCallback<Void> callback) {
        updateBinderPage(element, elementId, mediaHyperlinks, mediaMultiLanguageHyperlinks, callback);
    }

    @Override
    public void deleteElement(BinderElement item, ResultCallback<Void> resultCallback) {
        // Both deleteElement and deletePageElement delete by the element's id through deleteById.
        deleteById(item.getId(), resultCallback);
    }

    @Override
    public void deletePageElement(BinderElement item, ResultCallback<Void> resultCallback) {
        deleteById(item.getId(), resultCallback);
    }

    @Override
    public void deleteById(String id, ResultCallback<Void> resultCallback) {
        Request req = newRequest("DELETE_PAGE_ELEMENT");
        req.addParam("element_id", id);
        sendVoid(req, resultCallback);
    }

    /** Sets one property of a page (UPDATE_PAGE), the page given rather than the registered one. */
    public void updatePage(BinderPage target, String key, Object value, ResultCallback<Void> callback) {
        // Built directly instead of through newRequest so that the bound page's ids never apply.
        // target must be non-null, since its ids are read.
        Request req = new Request("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(target.getObjectId());
        req.setItemId(target.getId());
        req.addParam(key, value);
        sendVoid(req, callback);
    }

    @Override
    public void renamePage(String name, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_PAGE");
        req.addParam("name", name);
        sendVoid(req, callback);
    }

    @Override
    public void deleteElements(List<BinderElement> items, ResultCallback<Void> resultCallback) {
        // All the ids go in one request under the "elements" parameter, not one element_id each.
        List<String> ids = new ArrayList<>();
        for (BinderElement e : items) {
            ids.add(e.getId());
        }
        Request req = newRequest("DELETE_PAGE_ELEMENT");
        req.addParam(ELEMENTS, ids);
        sendVoid(req, resultCallback);
    }

    /** Deletes the element at that place of the page's list. */
    @Override
    public void deletePageAt(int position, ResultCallback<Void> resultCallback) {
        // position indexes the freshly listed elements, after entries without an id have been
        // dropped.
        listElements(new ResultCallback<List<BinderElement>>() {
            @Override
            public void onSuccess(List<BinderElement> elements) {
                // For example, with 3 elements, position 3 or -1 is reported as error 404 and
                // nothing is deleted.
                if (position < 0 || position >= elements.size()) {
                    resultCallback.onError(404, "no such element");
                    return;
                }
                deleteById(elements.get(position).getId(), resultCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                resultCallback.onError(errorCode, message);
            }
        });
    }

    // ---- position comments ----

    /** A comment at (x, y) of the page, with the members it mentions. */
    @Override
    public void addComment(int x, int y, String text, String textNlp, String key, long clientSideId,
                           List<String> mentions, FileContent uploaderInfo, ChatMessage aggregateComment,
                           ResultCallback<PositionComment> callback) {
        // Optional text_nlp and key are sent only when non-empty, and mentions only when non-null.
        Request req = newRequest("CREATE_POSITION_COMMENT");
        req.addParam("x", x);
        req.addParam("y", y);
        req.addParam("text", text);
        if (!TextUtils.isEmpty(textNlp)) req.addParam("text_nlp", textNlp);
        if (!TextUtils.isEmpty(key)) req.addParam("key", key);
        // The numeric client-side id is sent as a string under client_uuid.
        req.addParam("client_uuid", String.valueOf(clientSideId));
        if (mentions != null) req.addParam("mentions", mentions);
        // The callback's comment holds only the id the server returned, or a null id if the
        // response has none.
        send(req, callback, data -> commentOf(idOf(data)));
    }

    /** A comment that carries an uploaded media (its url). */
    @Override
    public void createFile(String fileUrl, String text, List<String> associatedElements, String mediaHyperlinks,
                           long uploadedTime, ResultCallback<MediaItem> callback) {
        // Only url, text and uploaded_time are sent; the result is a comment carrying the returned
        // id.
        Request req = newRequest("CREATE_POSITION_COMMENT");
        req.addParam("url", fileUrl);
        req.addParam("text", text);
        req.addParam("uploaded_time", uploadedTime);
        send(req, callback, data -> commentOf(idOf(data)));
    }

    /** As createFile; the media comment given (if any) is deleted once the new one exists. */
    @Override
    public void createBinderFile(String fileUrl, String fromFileId, List<String> associatedElements, String stylesheet,
                                 long uploadedTime, MediaItem fileToDelete, FileContent userInfo, ChatMessage feedName,
                                 ResultCallback<MediaItem> callback) {
        // The new comment is created with no text.
        createFile(fileUrl, null, associatedElements, null, uploadedTime, new ResultCallback<MediaItem>() {
            @Override
            public void onSuccess(MediaItem created) {
                if (fileToDelete != null) {
                    // The deletion is sent without a callback and without waiting. Success is
                    // reported as soon as the new comment exists, whatever becomes of the
                    // deletion.
                    deleteFile(fileToDelete, null);
                }
                if (callback != null) callback.onSuccess(created);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The comment's text (and the members it mentions). */
    @Override
    public void updateFile(MediaItem item, String elementIds, String text, List<String> mentions,
                           ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_POSITION_COMMENT");
        req.addParam("position_comment_id", item.getId());
        req.addParam("text", text);
        // Mentions are sent only when the list is non-null; the text is always sent.
        if (mentions != null) req.addParam("mentions", mentions);
        sendVoid(req, callback);
    }

    @Override
    public void deleteFile(MediaItem item, ResultCallback<Void> resultCallback) {
        Request req = newRequest("DELETE_POSITION_COMMENT");
        req.addParam("position_comment_id", item.getId());
        sendVoid(req, resultCallback);
    }

    // ---- the page itself ----

    /** Turns the page by the given degrees (e.g. 90). */
    @Override
    public void rotatePage(long degrees, ResultCallback<Void> resultCallback) {
        // The new angle is the bound page's stored rotation plus degrees, modulo 360, with 0 as
        // the base when no page is bound. For example, 270 + 180 = 450 becomes 90. A negative sum
        // stays negative under Java's %: 0 + (-90) gives -90.
        long rotate = page != null ? page.getRotate() : 0;
        Request req = newRequest("UPDATE_PAGE");
        req.addParam("rotate", (rotate + degrees) % 360);
        sendVoid(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The listener is notified before the caller's callback runs.
                if (listener != null) listener.onPageUpdated();
                if (resultCallback != null) resultCallback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (resultCallback != null) resultCallback.onError(errorCode, message);
            }
        });
    }

    /** Sets the page's vector content (a web note) to the file at path. */
    @Override
    public void lockBinder(String path, boolean notify, ResultCallback<Void> resultCallback) {
        Request req = newRequest("UPDATE_PAGE");
        req.addParam("vector_path", path);
        sendVoid(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The listener hears of the vector change only when notify is true and the update
                // succeeded.
                if (notify && listener != null) listener.onPageVectorUpdated();
                if (resultCallback != null) resultCallback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (resultCallback != null) resultCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void setPageHidden(BinderPage target, boolean hidden, ResultCallback<Void> callback) {
        Request req = newRequest("UPDATE_PAGE");
        // A given target replaces the bound page's ids; a null target falls back to the bound
        // page.
        if (target != null) {
            req.setObjectId(target.getObjectId());
            req.setItemId(target.getId());
        }
        req.addParam("is_hidden", hidden);
        sendVoid(req, callback);
    }

    @Override
    public void deletePage(Submission target, ResultCallback<Void> callback) {
        // The request carries the bound page's ids from newRequest; on success the listener hears
        // onPageDeleted before the callback.
        Request req = newRequest("DELETE_PAGE");
        sendVoid(req, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (listener != null) listener.onPageDeleted();
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The user's signee entry on the page's file. */
    @Override
    public void loadItem(User user, ResultCallback<Submission> callback) {
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", "signee");
        // The first signee entry whose user_id matches the user's id wins. When there is no match,
        // no list or no user, the callback's onSuccess receives null.
        send(req, callback, data -> {
            List<ResponseData> entries = data == null ? null : data.getList("signee");
            if (entries != null && user != null) {
                for (ResponseData entry : entries) {
                    if (TextUtils.equals(entry.getString("user_id"), user.getId())) {
                        Submission s = new Submission();
                        s.setObjectId(page != null ? page.getObjectId() : null);
                        s.setItemId(entry.getString("id"));
                        return s;
                    }
                }
            }
            return null;
        });
    }
}
