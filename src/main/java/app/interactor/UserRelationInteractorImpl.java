/*
 * Builds relation and social-connection requests, sends them through the stored SdkClient, and
 * maps each reply onto a ResultCallback. sendRequest(client, callback) must run first, because it
 * alone sets client, and every request method sends through it. The reply handlers share one
 * pattern. On success they pass a value read from the response data: a new BinderInfo, a board id,
 * an entry, or null. Otherwise they pass the response's error code and message. A null callback is
 * skipped. confirmRelation also starts a board lookup in the background before it reports.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.client.SdkClient;
import app.model2.BinderInfo;
import app.model2.UserBinder;
import app.util3.BoardAccessChecker;

public final class UserRelationInteractorImpl implements ItemInteractor {
    private static final String LOG_TAG = "UserRelationInteractorImpl";
    /**
     * Assigned only by sendRequest and null until then. Every request method dereferences it.
     */
    private SdkClient client;
    /**
     * unsubscribe cancels this id only when it is non-empty, then clears it.
     */
    private String subscriptionId = null;
    private final Map<String, BinderInfo> relationCache = new HashMap<>();

    /**
     * Unsubscribes before clearing the cache. unsubscribe touches client only while an id is held,
     * so reset also works before sendRequest.
     */
    @Override
    public void reset() {
        unsubscribe();
        relationCache.clear();
    }

    @Override
    public void createRelation(String name, String firstName, String lastName, String displayId, String email, String uniqueId, String phoneNumber, String welcomeMessage, boolean suppressNotifications, final ResultCallback<BinderInfo> callback) {
        // At least one contact channel is required. The check runs before any request is built, so
        // the exception is thrown on the caller's thread and nothing is sent.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        final Request request = new Request("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        // Optional fields are sent only when non-empty, so an empty string counts the same as
        // null.
        if (!TextUtils.isEmpty(name))
            request.put("name", name);
        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        // Unlike the other name fields, last_name is always put, even when it is null or empty.
        request.put("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            request.put("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email))
            request.put("email", email);
        if (!TextUtils.isEmpty(uniqueId)) {
            request.put("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber))
            request.put("phone_number", phoneNumber);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.put("welcome_message", welcomeMessage);
        }
        // Both markers are always present. no_relation_board goes through put, while
        // supress_invite_feed goes through putFlag.
        request.put("no_relation_board", Boolean.TRUE);
        request.putFlag("supress_invite_feed", Boolean.TRUE);
        // One switch turns off both email and SMS. With false, both flags are left out rather than
        // sent as false.
        if (suppressNotifications) {
            request.putFlag("email_off", Boolean.TRUE);
            request.putFlag("sms_off", Boolean.TRUE);
        }
        Log.d(LOG_TAG, "createRelation: req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String errorMessage) {
                Log.i(LOG_TAG, "createRelation(), response={}", response);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    // A success without data still calls onSuccess, with a null relation.
                    BinderInfo relation = null;
                    if (data != null) {
                        String relationId = data.getString("relation_id");
                        // Pairs the current user's object id, read when the reply arrives, with
                        // the returned relation_id, which may itself be null if the field is
                        // absent.
                        relation = new BinderInfo(client.getUserObjectId(), relationId);
                    }
                    if (callback != null) {
                        callback.onSuccess(relation);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createRelation(String name, String firstName, String lastName, String email, String uniqueId, String phoneNumber, String welcomeMessage, final ResultCallback<BinderInfo> callback) {
        // Delegates with an empty displayId, so display_id is never sent. A non-empty
        // welcomeMessage goes out as welcome_message, and
        // notifications are never suppressed. The email/phone precondition of the longer createRelation still
        // applies and throws.
        createRelation(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcomeMessage, false, callback);
    }

    /**
     * Stores the client and sends nothing. The ItemCallback argument is not used.
     */
    @Override
    public void sendRequest(SdkClient client, ItemCallback callback) {
        this.client = client;
    }

    @Override
    public void inviteInternalUser(String name, String firstName, String lastName, String email, String phoneNumber, String displayId, boolean suppressNotifications, final ResultCallback<Void> callback) {
        // Throws unless email or phoneNumber is non-empty.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        final Request req = new Request("INVITE_INTERNAL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        // The access token comes from the AppSession singleton, not from client, yet the request
        // is still sent through client.
        req.setAccessToken(AppSession.getInstance().getUserObjectId());
        if (!TextUtils.isEmpty(name))
            req.put("name", name);
        if (!TextUtils.isEmpty(firstName)) {
            req.put("first_name", firstName);
        }
        // As in createRelation, last_name is sent even when it is empty.
        req.put("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            req.put("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber))
            req.put("phone_number", phoneNumber);
        if (!TextUtils.isEmpty(displayId)) {
            req.put("display_id", displayId);
        }
        // Unlike createRelation, neither no_relation_board nor supress_invite_feed is set here.
        if (suppressNotifications) {
            req.putFlag("email_off", Boolean.TRUE);
            req.putFlag("sms_off", Boolean.TRUE);
        }
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                Log.i(LOG_TAG, "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    // Success carries no value, so onSuccess gets null.
                    if (callback != null) callback.onSuccess(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void confirmRelation(final BinderInfo relation, String welcomeMessage, boolean resendInvitation, final ResultCallback<String> callback) {
        // relation must be non-null because its id is read at once. When resendInvitation is true,
        // resend_email is set and the board follow-up below is skipped.
        final Request req = new Request("CONFIRM_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setAccessToken(client.getUserObjectId());
        req.put("relation_id", relation.getId());
        req.putFlag("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMessage))
            req.put("welcome_message", welcomeMessage);
        if (resendInvitation) {
            req.put("resend_email", Boolean.TRUE);
        }
        Log.d(LOG_TAG, "createZentroChannel, req={}", req);
        // A fresh UserBinderInteractorImpl is made for each call. Only the follow-up chain inside
        // the reply handler uses it.
        final BinderTransactionService binderInteractor = new UserBinderInteractorImpl();
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                Log.i(LOG_TAG, "createZentroChannel(), response={}", response);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    // When board_id is absent, boardId is null, the follow-up is skipped, and the
                    // caller still gets a success with null.
                    final String boardId = data != null ? data.getString("board_id") : null;
                    Log.d(LOG_TAG, "createZentroChannel: boardId={}, isResendInvitation={}", boardId, resendInvitation);
                    // The follow-up runs only when a board id came back and this is not a resend.
                    // It looks the board up and calls applyDefaultNotificationLevel only if BoardAccessChecker
                    // allows it. Outcomes of that chain are only logged.
                    if (!TextUtils.isEmpty(boardId) && !resendInvitation) {
                        binderInteractor.queryBinderById(boardId, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder binder) {
                                Log.d(LOG_TAG, "queryBinder: success==" + binder);
                                if (BoardAccessChecker.canAccess(binder)) {
                                    binderInteractor.applyDefaultNotificationLevel(binder, new ResultCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            Log.d(LOG_TAG, "applyDefaultNotificationSettings: success");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            Log.e(LOG_TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", code, message);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.e(LOG_TAG, "queryBinder: errorCode={}, message={}", code, message);
                            }
                        });
                    }
                    // Runs right after the follow-up query starts, without waiting for it. The
                    // caller therefore gets the board id before the notification level is applied,
                    // and even if that step fails.
                    if (callback != null) {
                        callback.onSuccess(boardId);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void confirmRelation(BinderInfo binderInfo, boolean resendInvitation, final ResultCallback<String> callback) {
        // Same as confirmRelation with no welcome message.
        confirmRelation(binderInfo, null, resendInvitation, callback);
    }

    @Override
    public void fetchItemEntry(String token, final ResultCallback<Map.Entry<BinderInfo, String>> callback) {
        final Request request = new Request("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        // no_relation_board is always true here. The QR token is put as given, even if it is null.
        request.put("no_relation_board", Boolean.TRUE);
        request.put("qr_token", token);
        Log.d(LOG_TAG, "createRelation, req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                // With no callback, the reply is not inspected at all, not even logged.
                if (callback == null) {
                    return;
                }
                if (!response.isSuccess()) {
                    Log.d(LOG_TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                // A success without data becomes an error with code -1. createRelation instead
                // reports a null relation in this case.
                if (data == null) {
                    Log.d(LOG_TAG, "createRelation failed, no data field in response[{}]", response);
                    callback.onError(-1, "no relation nor board found");
                    return;
                }

                String relationId = data.getString("relation_id");
                String boardId = data.getString("board_id");
                // relation_id is required but board_id is not. For example, data with relation_id
                // r1 and no board_id yields an entry of (BinderInfo(current user, r1), null).
                if (TextUtils.isEmpty(relationId)) {
                    Log.d(LOG_TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }

                BinderInfo relation = new BinderInfo(client.getUserObjectId(), relationId);

                // The entry's key is the relation and its value is the board id.
                callback.onSuccess(new AbstractMap.SimpleEntry<BinderInfo, String>(relation, boardId));
            }
        });

    }

    @Override
    public void createRelationAndResend(String email, String phone, final ResultCallback<BinderInfo> callback) {
        // Unlike the longer createRelation, there is no precondition, so a request with neither email nor phone
        // is still sent. It always asks for both email and SMS to be resent.
        final Request request = new Request("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        if (!TextUtils.isEmpty(email)) {
            request.put("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            request.put("phone_number", phone);
        }
        request.put("resend_email", Boolean.TRUE);
        request.put("resend_sms", Boolean.TRUE);
        request.put("no_relation_board", Boolean.TRUE);
        Log.d(LOG_TAG, "createRelation: req={}", request);
        // The reply goes to onCreateRelationResponse, which reads it the same way the longer
        // createRelation does.
        client.sendRequest(request, (response, message) -> onCreateRelationResponse(callback, response, message));
    }

    private void createSocialConnection(String email, String phoneNum, int type, String name,
                                        String firstName, String lastName, String userId, Boolean resendInvitationCode, ResultCallback<String> callback) {
        Request request = new Request("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(client.getUserObjectId());
        // type and email are always put, even when email is null. Each remaining string field is
        // sent only when non-empty.
        request.put("type", type);
        request.put("email", email);
        if (!TextUtils.isEmpty(phoneNum)) {
            // The phone goes out under phone_num, not phone_number as in the relation requests.
            request.put("phone_num", phoneNum);
        }
        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.put("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.put("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.put("user_id", userId);
        }
        // resendInvitationCode has three states. null leaves the field out, and true or false is
        // sent as given.
        if (resendInvitationCode != null) {
            request.put("resend_invitation_code", resendInvitationCode);
        }
        Log.d(LOG_TAG, "createSocialChannel, req={}", request);
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                Log.d(LOG_TAG, "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    // A missing data block or board_id reaches onSuccess as null.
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
     * Passes null for the resend flag, so resend_invitation_code is not sent.
     */
    public void addSocialConnection(String firstName, String lastName, String reasonToConnect, String email, String phone, String userId, int bindingType, ResultCallback<String> callback) {
        createSocialConnection(firstName, phone, bindingType, lastName, reasonToConnect, email, userId, null, callback);
    }

    public void inviteSocialUser(String email, String firstName, String lastName, int type, final ResultCallback<Void> callback) {
        // Adapts the Void callback to a String callback that drops the board id, so a success
        // reports null. With a null callback no adapter is made, and the reply is only logged.
        ResultCallback<String> activityResultCallback = null;
        if (callback != null) {
            activityResultCallback = new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError(int statusCode, String errorMessage) {
                    callback.onError(statusCode, errorMessage);
                }
            };
        }
        // Passes true as the resend flag, so resend_invitation_code is always sent as true.
        createSocialConnection(firstName, lastName, type, null, null, null, email, true, activityResultCallback);
    }

    public void reactivateSocialConnection(String boardId, int type, String reason, final ResultCallback<Void> callback) {
        final Request request = new Request("REACTIVATE_SOCIAL_CONNECTION");
        request.setAccessToken(client.getUserObjectId());
        request.setRequestId(UUID.randomUUID().toString());
        request.put("board_id", boardId);
        request.put("type", type);
        if (!TextUtils.isEmpty(reason)) {
            // Only type 30 accepts a reason. For any other type, a non-empty reason is logged and
            // dropped, and the request still goes out.
            if (type == 30) {
                request.put("reason_to_connect", reason);
            } else {
                Log.d(LOG_TAG, "reactivateSocialConnection: reason to connect not supported for {}", type);
            }
        }
        Log.i(LOG_TAG, "reactivateSocialConnection: req={}", request);
        client.sendRequest(request, (response, message) -> onReactivateResponse(callback, response, message));
    }

    /**
     * Sends the same CONFIRM_RELATION command as confirmRelation. The differences: separate email
     * and SMS resend flags, an explicit no_relation_board value, no welcome message, and no
     * follow-up board query.
     */
    public void resendInvitation(BinderInfo binderInfo, boolean isResendEmail, boolean isResendSms, final boolean noRelationBoard, final ResultCallback<String> callback) {
        final Request req = new Request("CONFIRM_RELATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setAccessToken(client.getUserObjectId());
        // binderInfo must be non-null, because its id is read before anything is sent.
        req.put("relation_id", binderInfo.getId());
        req.putFlag("supress_invite_feed", Boolean.TRUE);
        if (isResendEmail) {
            req.put("resend_email", Boolean.TRUE);
        }
        if (isResendSms) {
            req.put("resend_sms", Boolean.TRUE);
        }
        // Sent whether true or false. Every other request here only ever sends it as true.
        req.put("no_relation_board", noRelationBoard);
        Log.d(LOG_TAG, "resendInvitationForZentroChannel, req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String message) {
                Log.d(LOG_TAG, "resendInvitationForZentroChannel: response={}", response);
                if (response.isSuccess()) {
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

    private static void onReactivateResponse(ResultCallback<Void> callback, Response response, String message) {
        Log.i(LOG_TAG, "reactivateSocialConnection: response={}", response);
        // Compares getStatus() with SUCCESS instead of calling isSuccess(), as the other handlers
        // do.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    public void unsubscribe() {
        Log.d(LOG_TAG, "unsubscribe: ");
        // Calling this again after the id is cleared only logs, so repeated calls are harmless.
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Mirrors the createRelation handler: a success with no data yields a null relation.
     */
    private void onCreateRelationResponse(ResultCallback<BinderInfo> activityResultCallback, Response response, String message) {
        Log.d(LOG_TAG, "createRelation(), response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            BinderInfo binderInfo = null;
            if (data != null) {
                String relationId = data.getString("relation_id");
                binderInfo = new BinderInfo(client.getUserObjectId(), relationId);
            }
            if (activityResultCallback != null) {
                activityResultCallback.onSuccess(binderInfo);
            }
        } else if (activityResultCallback != null) {
            activityResultCallback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }
}
