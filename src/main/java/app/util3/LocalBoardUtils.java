/*
 * Builds local-board requests (create, delete, sync), gives each a fresh UUID request id, sends
 * them through AppContext and turns each response into ResultCallback calls. Create requests
 * report the returned board_id through sendBoardRequest. A sync first queries the binder by id
 * through QueryBinderCallback. That callback may add board_id for an existing private chat and
 * apply default notification levels, and only then does the completion Runnable send the request.
 */
package app.util3;

import android.text.TextUtils;

import core.AppContext;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.Response.ResponseStatus;
import app.protocol.ResponseData;
import app.interactor.BinderTransactionService;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.BinderInfo;
import app.model2.User;
import app.model2.UserBinder;
import app.client.SdkClient.ErrorCallback;
import app.res.AppRegistry;
import app.workspace.ConversationManager;

import com.belrazo.util.Log;

import java.util.UUID;

public class LocalBoardUtils {
    public LocalBoardUtils() {
    }

    /**
     * On SUCCESS, onSuccess receives the response's board_id, or null when the response has no
     * data; any other status goes to onError. A null callback is allowed and the result is then
     * dropped.
     */
    private static void sendBoardRequest(Request request, final ResultCallback<String> callback) {
        AppContext.getInstance().sendRequest(request, new ErrorCallback() {
            @Override
            public void onResponse(Response response, String transactionId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    String boardId = data != null ? data.getString("board_id") : null;
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Only adds a log line and then reuses sendBoardRequest, so a sync reply is reported as its
     * board_id string.
     */
    private static void sendSyncRequest(Request request, ResultCallback callback) {
        Log.d("LocalBoardUtils", "syncLocalBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    /**
     * Looks up the conversation with this user at the notification level ConversationManager
     * derives for them. QueryBinderCallback uses the result to detect an existing private chat.
     */
    static void findPrivateChat(User user, ResultCallback<UserBinder> callback) {
        AppRegistry.getInstance().getConversationManager().queryConversation(user.getUserId(), ConversationManager.getNotificationLevel(user), callback);
    }

    /**
     * Marks the board as ACD and sets its name and routing channel; the callback receives the new
     * board's id.
     */
    public static void createAcdBoard(ResultCallback<String> callback, String boardName, long channel) {
        Request request = new Request("CREATE_LOCAL_BOARD");
        String transactionId = UUID.randomUUID().toString();
        request.setRequestId(transactionId);
        request.put("is_acd", true);
        request.put("name", boardName);
        request.put("routing_channel", channel);
        Log.d("LocalBoardUtils", "createACDBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    public static void createBoard(User user, ResultCallback<String> callback) {
        // A BinderInfo user yields a relation board and any other user a direct conversation, so
        // exactly one of the two flags is true.
        boolean isRelationConversation = user instanceof BinderInfo;
        createLocalBoard2(user, isRelationConversation, !isRelationConversation, callback);
    }

    public static void createLocalBoard2(User user, boolean isRelationConversation, boolean isDirectConversation, ResultCallback<String> callback) {
        Log.d("LocalBoardUtils", "createLocalBoard: isRelationConversation={}, isDirectConversation={}", isRelationConversation, isDirectConversation);
        Request request = new Request("CREATE_LOCAL_BOARD");
        String transactionId = UUID.randomUUID().toString();
        request.setRequestId(transactionId);
        request.put("peer_user_id", user.getUserId());
        // When both flags are set the relation flag wins; when neither is set the request carries
        // no conversation-type flag.
        if (isRelationConversation) {
            request.put("is_relation", true);
        } else if (isDirectConversation) {
            request.put("is_conversation", true);
        }

        request.put("is_external", user.isExternal());
        request.put("invite_directly", false);
        request.put("email_off", true);
        request.putBoolean("supress_invite_feed", true);
        Log.d("LocalBoardUtils", "createLocalBoard(), request={}", request);
        sendBoardRequest(request, callback);
    }

    public static void deleteLocalBoard(String boardId, final ResultCallback<Void> callback) {
        // A null or empty id throws before any request is built, so callers must check it first.
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        } else {
            Request request = new Request("DELETE_LOCAL_BOARD");
            String transactionId = UUID.randomUUID().toString();
            request.setRequestId(transactionId);
            request.put("board_id", boardId);
            Log.d("LocalBoardUtils", "deleteLocalBoard(), request={}", request);
            AppContext.getInstance().sendRequest(request, new ErrorCallback() {
                @Override
                public void onResponse(Response response, String transactionId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            // Deletion reports success with a null result and reads nothing from
                            // the response.
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    public static void syncLocalBoard(String boardId, final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        } else {
            Request request = new Request("SYNC_LOCAL_BOARD");
            String transactionId = UUID.randomUUID().toString();
            request.setRequestId(transactionId);
            request.setBoardId(boardId);
            // The request is not sent here. The Runnable runs once QueryBinderCallback has
            // finished its checks, which may by then have added a board_id to the request.
            Runnable completionBlock = () -> sendSyncRequest(request, callback);
            // A new interactor is created for each call and also passed to the callback, so the
            // same instance applies the notification defaults.
            BinderTransactionService binderService = new UserBinderInteractorImpl();
            binderService.queryBinderById(boardId, new QueryBinderCallback(binderService, completionBlock, request));
        }
    }
}
