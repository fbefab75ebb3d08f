/*
 * Keeps a creation-time-ordered list of chat items for one live session, fed by server
 * subscriptions and reported to a single event listener. joinChat stores the listener, marks the
 * component valid and subscribes to the session's comments and, when the group config enables chat
 * files, to its files. Responses and updates from those subscriptions go to handlers that add or
 * remove entries in a map and a list, re-sort the list and pass additions and deletions to the
 * listener. Outgoing text goes through a comment sender or a CREATE_COMMENT task, and files go
 * through a lazily built import interactor. cleanup undoes joinChat: it clears state, unsubscribes
 * and drops the SDK and session references.
 */
package app.chat2;

import app.callbacks.DataListener;

import app.client.SdkClient;

import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.MeetSession2;
import app.interactor.ResultCallback;

import app.lifecycle.Lifecycle;

import app.model2.Board;
import app.model2.Document2;
import app.model2.PageEntity;

import app.res.AppRegistry;

import app.chat.ChatInteractor;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.util.StringUtils;

import app.base.StringHelper;

import com.belrazo.meetsdk.MeetError;

import com.belrazo.meetsdk.SessionItem;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.SelectionListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import entity.ChatMessage;
import app.files.FileInfo;

public class ChatProvider implements SelectionListener, Lifecycle {
    private static final String TAG = "ChatProviderImpl";
    private SdkClient binderSdk;
    private MeetSession2 liveSession;
    private QuitCallback quitCallback;
    private SelectionListener.ChatEventListener listener;
    /**
     * True only between joinChat and cleanup; getMessages, sendMessage, quitChat and comment
     * handling each check it first.
     */
    private boolean componentValid;
    /**
     * Holds the same items as chats; every add and remove in the handlers touches both, so the map
     * gives lookup by server id while the list keeps the order.
     */
    private Map<String, SessionItem> chatsById = new HashMap();
    private List<SessionItem> chats = new ArrayList();
    /**
     * Fixed at construction, so the id registered in subscribeMessages is the same one cleanup
     * later unsubscribes.
     */
    private String commentsSubscriptionId;
    /**
     * Null while there is no file subscription; subscribeFiles replaces it with a fresh id each
     * time.
     */
    private String filesSubscriptionId;
    private DataListener<ChatMessage> commentSender;
    private FileInteractor fileUploader;
    private ChatInteractor sessionInteractor;

    /**
     * Orders items by creation time, earliest first; equal times compare as 0, and because
     * Collections.sort is stable such items keep their insertion order.
     */
    private final Comparator<SessionItem> chatComparator = new Comparator<SessionItem>() {
        @Override
        public int compare(SessionItem chat1, SessionItem chat2) {
            // Example: created times 5 and 9 give -1, so the item created at 5 sorts first; 9 and
            // 5 give 1.
            return (chat1.getCreatedTime() < chat2.getCreatedTime()) ? -1 : ((chat1.getCreatedTime() > chat2.getCreatedTime()) ? 1 : 0);
        }
    };


    /**
     * The component stays invalid until joinChat, so messages and sends are refused before that.
     */
    public ChatProvider(SdkClient BinderSdk, MeetSession2 liveSession) {
        this.componentValid = false;
        Log.w(TAG, "ChatProviderImpl ");
        this.binderSdk = BinderSdk;
        this.liveSession = liveSession;
        this.commentsSubscriptionId = UUID.randomUUID().toString();
    }



    /**
     * Handles the initial list answer of the file subscription: each returned id becomes a
     * PageEntity of kind 2 under the session passcode and is added to both collections.
     */
    private void handleChatsResponse(Response response) {
        if (response == null || liveSession == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        String binderId = liveSession.getPasscode();
        List<SessionItem> newChats = new ArrayList();
        boolean needSort = false;
        // A non-success status adds nothing, so newChats stays empty and the listener is not
        // called.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            String[] results = response.getStringArray("data");
            if (results != null) {
                int count = results.length;

                for(int i = 0; i < count; ++i) {
                    String fileId = results[i];
                    PageEntity chat = new PageEntity(this.binderSdk, binderId, fileId, 2);
                    // An item is kept when it has no first page or when its first page type is
                    // anything other than 80.
                    if (chat.getFirstPage() == null || chat.getFirstPage().getPageType() != 80) {
                        newChats.add(chat);
                        this.chatsById.put(fileId, chat);
                        this.chats.add(chat);
                        needSort = true;
                    }
                }
            }
        }

        // The list is only re-sorted when this response added something.
        if (needSort) {
            Collections.sort(this.chats, chatComparator);
        }

        if (this.listener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");

        } else {
            // The listener gets its own sorted list of only the additions; an empty batch produces
            // no call.
            if (newChats.size() > 0) {
                Collections.sort(newChats, chatComparator);
                listener.onChatsAdded(this, newChats);
            }

        }
    }

    /**
     * Receives both the initial answer and later updates of the comments subscription; each child
     * under "comments" carries an id and an operation.
     */
    private void handleCommentsOperated(ResponseData respData) {
        if (!this.componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
        } else {
            logChat("onChatsOperated respData=" + respData);
            List<ResponseData> dataList = respData.getChildren("comments");
            List<SessionItem> newChats = new ArrayList();
            List<SessionItem> changedChats = new ArrayList();
            List<SessionItem> deletedChats = new ArrayList();
            String binderId = this.liveSession.getPasscode();
            boolean needSort = false;

            for (ResponseData data : dataList) {
                String commentId = data.getString("id");
                String operation = data.getString("operation");
                SessionItem chat = this.chatsById.get(commentId);
                // For an id already known, DELETE removes it from the map and the list and reports
                // it, UPDATE collects it, and any other operation is logged and skipped.
                if (chat != null) {
                    if ("DELETE".equals(operation)) {
                        chat = this.chatsById.remove(commentId);
                        if (chat != null) {
                            this.chats.remove(chat);
                            deletedChats.add(chat);
                        }
                        continue;
                    }

                    if ("UPDATE".equals(operation)) {
                        chat = this.chatsById.get(commentId);
                        if (chat != null) {
                            changedChats.add(chat);
                        }
                        continue;
                    }

                    Log.e(TAG, "onChatsOperated Invalid Chat!!!");
                    continue;
                }

                // Unknown comments create a new chat entry
                chat = new PageEntity(this.binderSdk, binderId, commentId, 1);
                // Any id not yet in the map is added as a PageEntity of kind 1 whatever its
                // operation, so a DELETE for an unknown id also adds an entry.
                newChats.add(chat);
                this.chatsById.put(commentId, chat);
                this.chats.add(chat);
                needSort = true;
            }

            if (needSort) {
                Collections.sort(this.chats, chatComparator);
            }

            if (this.listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
            } else {
                if (newChats.size() > 0) {
                    Collections.sort(newChats, chatComparator);
                    listener.onChatsAdded(this, newChats);
                }

                if (deletedChats.size() > 0) {
                    listener.onChatsDeleted(this, deletedChats);
                }

            }
        }
    }

    /**
     * Error 771 is reported for a missing or nonexistent file and 260 when there is no session;
     * otherwise a URI takes precedence over a path.
     */
    private void uploadFile(FileInfo file, ResultCallback<Document2> callback) {
        if (file == null || !file.exists()) {
            callback.onError(771, "File not exist");
            return;
        }
        if (this.liveSession == null) {
            callback.onError(260, null);
            return;
        }
        // Must run after the session check because initSession reads the session passcode.
        initSession();
        if (file.getUri() != null) {
            fileUploader.uploadUriFile(null, null, file.getUri(), file.getName(), false, null, callback);
        } else if (!StringUtils.isEmpty(file.getPath())) {
            fileUploader.uploadResourceFile(null, null, file.getPath(), file.getName(), false, null, callback);
        }
    }

    /**
     * Only the first call builds and binds the uploader; later calls return at once, so the Board
     * and the listener are attached once per uploader.
     */
    private void initSession() {
        if (this.fileUploader == null) {
            this.fileUploader = new FileImportInteractorImpl();
        } else {
            return;
        }

        Board document = new Board();
        document.setId(this.liveSession.getPasscode());
        this.fileUploader.setBinder(document);
        this.fileUploader.addListener(this.sessionInteractor);
    }

    /**
     * Applies incremental file changes: ADD creates a kind-2 item, UPDATE collects an existing one
     * and DELETE removes it from both collections; other operations are ignored.
     */
    private void handleFilesUpdate(Response response) {
        if (response == null || liveSession == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        boolean needSort = false;
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<SessionItem> newChats = new ArrayList();
            List<SessionItem> changedChats = new ArrayList();
            List<SessionItem> deletedChats = new ArrayList();

            ResponseData respData = response.getData();
            String binderId = this.liveSession.getPasscode();

            if (respData != null) {

                List<ResponseData> dataList = respData.getChildren("files");
                if (dataList != null) {
                    for (ResponseData data : dataList) {
                        String id = data.getString("id");
                        String operation = data.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already present is skipped, so a repeated ADD never
                            // creates a duplicate entry.
                            if (this.chatsById.containsKey(id)) {
                                continue;
                            }
                            PageEntity newChat = new PageEntity(this.binderSdk, binderId, id, 2);
                            // Same rule as the initial response: items whose first page type is 80
                            // are left out.
                            if (newChat.getFirstPage() != null && newChat.getFirstPage().getPageType() == 80) {
                                continue;
                            }
                            newChats.add(newChat);
                            this.chatsById.put(id, newChat);
                            this.chats.add(newChat);
                            needSort = true;
                        } else if ("UPDATE".equals(operation)) {
                            SessionItem chat = this.chatsById.get(id);
                            if (chat != null) {
                                changedChats.add(chat);
                            }
                        } else if ("DELETE".equals(operation)) {
                            SessionItem chat = this.chatsById.remove(id);
                            if (chat != null) {
                                this.chats.remove(chat);
                                deletedChats.add(chat);
                            }
                        }
                    }
                }
            }

            if (needSort) {
                Collections.sort(this.chats, chatComparator);
            }

            if (this.listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
            } else {
                if (newChats.size() > 0) {
                    Collections.sort(newChats, chatComparator);
                    listener.onChatsAdded(this, newChats);
                }

                if (deletedChats.size() > 0) {
                    listener.onChatsDeleted(this, deletedChats);
                }

            }
        }
    }

    /**
     * Cancels any earlier file subscription first, so at most one is active and its callbacks stop
     * before new ones are registered.
     */
    private void subscribeFiles() {
        logChat("subscribeChatFile");
        unsubscribeFiles();
        Request req = new Request("RETRIEVE_LIST");
        filesSubscriptionId = UUID.randomUUID().toString();
        // The callbacks are registered under the new id before the request carrying that id is
        // handed to subscribe.
        binderSdk.registerSubscription(filesSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                handleFilesUpdate(response);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // The first answer is the full list and goes to handleChatsResponse; later pushes
                // arrive through onUpdate as operations.
                handleChatsResponse(response);
            }
        });
        // The request asks for the session's "files" property as a subscription, keyed by the id
        // just registered.
        req.setRequestId(this.filesSubscriptionId);
        req.setObjectId(this.liveSession.getPasscode());
        req.setSubscribe(true);
        req.addParam("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", req);
        this.binderSdk.subscribe(req);
    }

    /**
     * Unlike subscribeFiles, this reuses the constructor's id and does not unsubscribe first.
     */
    private void subscribeMessages() {
        logChat("subscribeChatMessages");
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(commentsSubscriptionId);
        req.setObjectId(liveSession.getPasscode());
        req.setSubscribe(true);
        req.addParam("property", "comments");
        binderSdk.registerSubscription(commentsSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                // Both the initial answer and pushed updates go to handleCommentsOperated when
                // successful; failures are only logged.
                if (response.isSuccess()) {
                    handleCommentsOperated(response.getData());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }

            }

            @Override
            public void onResponse(Response response, String s) {
                if (response.isSuccess()) {
                    handleCommentsOperated(response.getData());
                } else {
                    Log.w(TAG, "onExecute error!");
                }

            }
        });
        binderSdk.subscribe(req);
    }

    /**
     * Clearing the id after unsubscribe makes repeated calls do nothing.
     */
    private void unsubscribeFiles() {
        if (!StringHelper.isEmpty(this.filesSubscriptionId)) {
            this.binderSdk.unsubscribe(this.filesSubscriptionId);
            this.filesSubscriptionId = null;
        }

    }

    /**
     * Returns a new sorted copy, so callers can change it without touching the internal list; when
     * the component is invalid it returns a new empty list.
     */
    @Override
    public List<SessionItem> getMessages() {
        if (!this.componentValid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList();
        } else {
            List<SessionItem> newChats = new ArrayList(this.chats);
            Collections.sort(newChats, this.chatComparator);
            return newChats;
        }
    }

    @Override
    public void setCommentSender(DataListener<ChatMessage> commentSender) {
    }

    /**
     * Adapts the upload result to the caller's callback: the created page is dropped, and errors
     * keep their code and message inside a MeetError. A null callback is allowed.
     */
    @Override
    public void sendFile(FileInfo file, final MeetCallback<Void> callback) {
        this.uploadFile(file, new ResultCallback<Document2>() {
            @Override
            public void onCompleted(Document2 page) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                if (callback != null) {
                    callback.onError(new MeetError(errCode, msg));
                }
            }
        });
    }

    /**
     * Refused with error 260 when the component is invalid. The comment sender is used only when
     * one is set and msgObj is null, in which case a ChatMessage is built from the text; otherwise
     * a CREATE_COMMENT task with a fresh request id and a "text" param is started. For example, a
     * non-null msgObj always takes the request path.
     */
    @Override
    public void sendMessage(String msg, ChatMessage msgObj, final MeetCallback<Void> callback) {
        this.logChat("sendMessage msg=" + msg + " mComponentValid=" + this.componentValid);
        if (!this.componentValid) {
            if (callback != null) {
                callback.onError(new MeetError(260, null));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
        } else {
            if (this.commentSender != null && msgObj == null) {
                msgObj = new ChatMessage(msg);
                this.commentSender.deliver(msgObj, new ChatSendCallback(this, msg, msgObj, callback));
            } else {
                Request req = new Request("CREATE_COMMENT");
                req.setRequestId(UUID.randomUUID().toString());
                req.setObjectId(this.liveSession.getPasscode());
                req.addParam("text", msg);
                this.binderSdk.startTask(req, new SdkClient.ErrorCallback() {
                    @Override
                    public void onResponse(Response response, String requestId) {
                        // Success completes the callback and failure passes the server's code and
                        // message; the failure is only logged when there is no callback.
                        if (response.isSuccess()) {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        } else if (callback != null) {
                            callback.onError(new MeetError(response.getErrorCode(), response.getErrorMessage()));
                        } else {
                            Log.e(ChatProvider.TAG, "sendChat failed to send response=" + response);
                        }
                    }
                });
            }

        }
    }

    public void joinChat(SelectionListener.ChatEventListener listener, MeetCallback<Void> callback) {
        Log.w(ChatProvider.TAG, "setOnChatEventListener listener=" + listener);
        this.logChat("joinChat");
        // Listener and validity are set before subscribing, so comment answers that arrive after
        // subscribe are not dropped by the validity check and find a listener.
        this.listener = listener;
        this.componentValid = true;
        this.subscribeMessages();
        if (AppRegistry.getInstance().getGroupManager().getConfig().isChatFileEnabled()) {
            this.subscribeFiles();
        }

        // Completes at once, without waiting for any subscription answer.
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Marks the component invalid first so comment updates arriving afterwards are ignored. The
     * unsubscribes run before binderSdk is nulled because they need it, and a second call skips
     * them because binderSdk is already null.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + this.listener + " mLiveSessionInteractor=" + this.liveSession + " mBinderSdk=" + this.binderSdk);
        this.logChat("cleanup");
        this.componentValid = false;
        this.listener = null;
        this.chatsById.clear();
        this.chats.clear();
        if (this.binderSdk != null) {
            this.unsubscribeFiles();
            this.binderSdk.unsubscribe(this.commentsSubscriptionId);
            this.binderSdk = null;
        }

        this.liveSession = null;
        if (this.fileUploader != null) {
            this.fileUploader.release();
            this.fileUploader = null;
        }
        this.sessionInteractor = null;
    }

    /**
     * Routes through the session while one exists; after cleanup the message goes to the plain
     * log.
     */
    public void logChat(String msg) {
        if (this.liveSession != null) {
            this.liveSession.setTitleAndId(TAG, msg);
        } else {
            Log.w(TAG, msg);
        }
    }

    /**
     * When the component is invalid it reports error 260 and leaves the quit callback untouched.
     * Otherwise the quit callback fires at most once per registration, because it is cleared after
     * use.
     */
    public void quitChat(MeetCallback<Void> callback) {
        this.logChat("quitChat");
        if (!this.componentValid) {
            if (callback != null) {
                callback.onError(new MeetError(260, null));
            }

            Log.e(TAG, "quitChat failed because of invalid component");
        } else {
            if (this.quitCallback != null) {
                this.quitCallback.onQuit();
                this.quitCallback = null;
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        }

    }

    /**
     * Replaces any previously set callback.
     */
    public void setQuitCallback(QuitCallback quitCallback) {
        this.quitCallback = quitCallback;
    }

    /**
     * Empty; state and subscriptions are cleared by cleanup instead.
     */
    @Override
    public void release() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void reset() {

    }

    /**
     * Called by quitChat on a successful quit.
     */
    public interface QuitCallback {
        void onQuit();
    }
}
