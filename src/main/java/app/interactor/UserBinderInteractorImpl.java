/*
 * Wraps the shared SDK client so that binder (board) operations become named requests, each with a
 * fresh random request id and usually the current user's object id as session key. Most methods
 * send one request and turn the reply into UserBinder or Board objects, or pass it through
 * ApiCallbacks.wrap. The long-lived subscription path is subscribe3: it registers a handler, sends
 * a subscribing timeline request, fills binderCache from the first reply and applies later ADD,
 * UPDATE and DELETE pushes to that cache before notifying the listener. unsubscribeBinders and
 * close undo it, and only then can a new subscription be opened. Board creation goes through
 * handleCreateBinderResponse, which first applies the user's default notification level and may
 * then start a workflow through WorkflowCreateCallback.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;
import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.OrgPublicBoard;
import app.model2.UserBinder;
import app.util3.BoardAccessChecker;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.Response.ResponseStatus;
import app.protocol.ResponseData;
import invite.InviteRequest;

/**
 * The default implementation of {@link BinderTransactionService}
 */
public class UserBinderInteractorImpl implements BinderTransactionService {
    private static final String TAG = "UserBindersInteractorImpl";

    /**
     * Taken from AppContext once, in the constructor. retrieveContentLibraryBinders2 and
     * subscribe3 check it for null and throw; the other methods use it as is.
     */
    private SdkClient binderSdk;
    /**
     * Maps a userboard id (the "id" field of a board entry) to its binder. handleTimelineResponse
     * fills it, handleBindersUpdate adds and removes entries, the create handlers reuse entries
     * from it, and unsubscribeBinders empties it.
     */
    private Map<String, UserBinder> binderCache = new HashMap<>();
    /**
     * Within this class it is only cleared, in unsubscribeConversations.
     */
    private Map<String, OrgPublicBoard> workflowCache = new HashMap<>();
    /**
     * A non-empty value means the binder subscription is active. The same value is the request id
     * of the timeline request, and it is the key used to unsubscribe.
     */
    private String subscriptionId;
    /**
     * Within this class it is only checked, used for unsubscribe and reset, in
     * unsubscribeConversations.
     */
    private String conversationSubscriptionId;
    /**
     * Receives the grouped changes from handleBindersUpdate. unsubscribeBinders resets it to null,
     * so setListener must be called again after a new subscription.
     */
    private TransactionListener listener;

    /**
     * Fetches the client at construction time, so an instance made before AppContext has a client
     * keeps a null client.
     */
    public UserBinderInteractorImpl() {
        binderSdk = AppContext.getSdkClient();
    }

    /**
     * Looks up a meeting's board by its meet key under a session key the caller supplies. That
     * session key is also set as the token of the returned binder.
     */
    @Override
    public void queryMeetByKey(String meetId, String token, String sessionKey, String password, boolean fetchLatest, final ResultCallback<UserBinder> callback) {
        // An empty meetId only logs and returns, so the callback is never called in that case.
        if (TextUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        Request req = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(sessionKey);
        req.put("meet_key", meetId);

        // board_id is sent only when the token is non-empty. For example, queryMeetWithPassword
        // passes null, so that key is left out.
        if (!TextUtils.isEmpty(token))
            req.put("board_id", token);

        if (!TextUtils.isEmpty(password))
            req.put("password", password);

        // fetch_latest is always sent here, even when false. queryMeet2 sends it only when true.
        req.put("fetch_latest", fetchLatest);

        Log.d(TAG, "queryMeet(), req={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                // A success reply with no data still reports success, with a null binder, so
                // callers must check for null.
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String boardId = respData.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(boardId);
                        userBinder.setToken(sessionKey);
                    }

                    if (callback != null)
                        callback.onSuccess(userBinder);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Passes a null token and fetchLatest false. The access token becomes the session key, and
     * through it the token of the binder.
     */
    @Override
    public void queryMeetWithPassword(String meetId, String accessToken, String password, ResultCallback<UserBinder> callback) {
        queryMeetByKey(meetId, null, accessToken, password, false, callback);
    }

    /**
     * The empty token and null password mean neither board_id nor password is sent, and
     * fetch_latest is omitted because it is false.
     */
    @Override
    public void queryMeetById(String meetId, ResultCallback<UserBinder> callback) {
        queryMeet2(meetId, "", null, false, callback);
    }

    /**
     * Same query as queryMeetByKey, except that the session key and the binder token come from the
     * current user's object id, not from a parameter.
     */
    @Override
    public void queryMeet2(String meetId, String token, String password, boolean fetchLatest, final ResultCallback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetId)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        Request req = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("meet_key", meetId);

        if (!TextUtils.isEmpty(token))
            req.put("board_id", token);

        if (!TextUtils.isEmpty(password))
            req.put("password", password);

        // Sent only when true, so the server's default applies otherwise.
        if (fetchLatest)
            req.put("fetch_latest", Boolean.TRUE);

        Log.d(TAG, "queryMeet(), req={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String boardId = respData.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(boardId);
                        userBinder.setToken(binderSdk.getUserObjectId());
                    }

                    if (callback != null)
                        callback.onSuccess(userBinder);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Queries a single userboard by wrapping the token in a one-element board_ids list.
     * only_query_from_local is false so the lookup is not restricted to local data, and the reply
     * is parsed by handleQueryUserBinderResponse.
     */
    @Override
    public void queryUserBinder(String token, final ResultCallback<UserBinder> callback) {
        Request req = new Request("QUERY_USERBOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("only_query_from_local", Boolean.FALSE);
        req.put("board_ids",Collections.singletonList(token));

        Log.d(TAG, "queryUserBinders, req={}", req);

        binderSdk.sendRequest(req, (resp, reqId) -> handleQueryUserBinderResponse(callback, resp, reqId));
    }

    /**
     * Retrieve the content library boards.
     *
     * @param orgId the id of the organization
     * @param boardId the id of the parent board
     * @param retrieveFile if set <code>true</code>, retrieve the file boards, otherwise not
     * @param retrieveFolder if set <code>true</code>, retrieve the action boards, otherwise not
     * @param callback the success or failure callback
     * @throws IllegalStateException if the SDK client is null
     */
    @Override
    public void retrieveContentLibraryBinders2(String orgId, String boardId, boolean retrieveFile, boolean retrieveFolder, boolean filterClientResources, final ResultCallback<List<Board>> callback) {
        if (binderSdk == null)
            throw new IllegalStateException("mBinderSdk must not be null");

        Request req = new Request("READ_CONTENT_LIBRARY_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        // org_id is left out when empty. The file, action and filter flags below are always sent,
        // whether true or false.
        if (!TextUtils.isEmpty(orgId))
            req.put("org_id", orgId);
        req.put("file", retrieveFile);
        req.put("action", retrieveFolder);
        req.put("filter_client_resources", filterClientResources);
        // A parent board narrows the listing to that board's children. Without one,
        // include_default is requested instead, so the two keys never appear together.
        if (!TextUtils.isEmpty(boardId))
            req.put("parent_board_id", boardId);
        else
            req.put("include_default", Boolean.TRUE);

        Log.d(TAG, "retrieveContentLibraryBinders(), request={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                Log.d(TAG, "retrieveContentLibraryBinders(), resp={}", resp);
                handleContentLibraryResponse(resp, callback);
            }
        });
    }

    /**
     * Handle the content library response
     *
     * @param response the response
     * @param callback the callback
     */
    private void handleContentLibraryResponse(Response response, ResultCallback<List<Board>> callback) {
        // Starts empty, so a successful reply without a "result" list reports an empty list, not
        // null.
        List<Board> retBinderList = new ArrayList<>();
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            // On success the data object is assumed non-null here. A success reply without data
            // would throw.
            List<ResponseData> resultVO = data.getObjectList("result");
            if (resultVO != null) {
                for (ResponseData tmpBoardVO : resultVO) {
                    String boardId = tmpBoardVO.getString("board_id");
                    // Only inner_board_id is kept, as the Board's token. board_id is read but not
                    // stored on the Board.
                    String userboardId = tmpBoardVO.getString("inner_board_id");

                    BaseObject binder = new Board();
                    binder.setToken(userboardId);
                    retBinderList.add((Board) binder);
                }
            }
            if (callback != null)
                callback.onSuccess(retBinderList);
        } else {
            if (callback != null)
                callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Never asks for org public boards. Use subscribe3 directly to include them.
     */
    @Override
    public void subscribeBinders(boolean exceptMeet, ResultCallback<Collection<UserBinder>> callback) {
        subscribe3(exceptMeet, false, callback);
    }

    /**
     * Subscribe for the binders of current endpoint user
     *
     * @param callback the success or failure callback
     */
    public void subscribe3(boolean exceptMeet, boolean showOrgPublicBoard, ResultCallback<Collection<UserBinder>> callback) {
        if (binderSdk == null)
            throw new IllegalStateException("mBinderSdk must not be null");

        // Only the first call subscribes. A second call while subscribed sends nothing, ignores
        // its own flags and answers at once with the cached binders, which is an empty collection
        // if the timeline has not arrived yet.
        if (StringUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            // The same callback receives the initial timeline (onResponse) and later pushes
            // (onUpdate). The user callback is tied only to the timeline.
            binderSdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
                @Override
                public void onUpdate(Response resp, String reqId) {
                    handleBindersUpdate(resp);
                }

                @Override
                public void onResponse(Response resp, String reqId) {
                    handleTimelineResponse(resp, callback);
                }
            });

            Request req = new Request("RETRIEVE_TIMELINE_V1");
            // Reusing subscriptionId as the request id ties the timeline reply and later pushes to
            // the handler registered above.
            req.setRequestId(subscriptionId);
            req.setSessionKey(binderSdk.getUserObjectId());
            req.setSubscribe(true);

            if (exceptMeet)
                req.addFlag("except_meet");

            if(showOrgPublicBoard)
                req.putOption("show_org_public_board", Boolean.TRUE);

            // handleTimelineResponse reads is_meet and last_feed_timestamp. is_org_public_board is
            // added to the list only when org public boards are requested.
            List<String> properties = new ArrayList<>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if (showOrgPublicBoard) properties.add("is_org_public_board");

            req.put("properties", properties);

            Log.d(TAG, "subscribe(), request={}", req);

            binderSdk.subscribe(req);
        } else {
            // Still completes the callback, with the live cached values, so callers that did not
            // unsubscribe first receive the current set.
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");

            if (callback != null)
                callback.onSuccess(binderCache.values());
        }
    }

    /**
     * Unsubscribe the binders of current endpoint user
     */
    public void unsubscribeBinders() {
        // The cache is emptied even when no subscription is active. The SDK call and the resets
        // happen only when one is.
        binderCache.clear();
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unsubscribe(subscriptionId);
            subscriptionId = null;

            // Dropping the listener stops handleBindersUpdate from notifying anyone until
            // setListener is called again.
            listener = null;
        }
    }

    /**
     * Unsubscribe the conversations of current endpoint user
     */
    public void unsubscribeConversations() {
        workflowCache.clear();
        if (!StringUtils.isEmpty(conversationSubscriptionId)) {
            binderSdk.unsubscribe(conversationSubscriptionId);
            conversationSubscriptionId = null;
        }
    }

    /**
     * Ends both subscriptions and empties both caches, in that order.
     */
    @Override
    public void close() {
        unsubscribeBinders();
        unsubscribeConversations();
    }

    @Override
    public void duplicateBinder2(UserBinder userBinder, String name, final ResultCallback<UserBinder> callback) {
        if (userBinder == null) {
            Log.w(TAG, "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        Request req = new Request("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("name", name);
        // The server-side board id is sent, not the userboard id from getId.
        req.put("id", userBinder.getBoardId());
        req.put("duplicate_with_transactions", Boolean.TRUE);
        req.put("set_assignee_to_owner", Boolean.TRUE);
        req.put("filter_types", "todo");

        Log.d(TAG, "duplicateBinder(), req={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String id = respData.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(id);
                        // The copy's token is the current user's object id, matching binders built
                        // elsewhere in this class.
                        userBinder.setToken(binderSdk.getUserObjectId());
                    }

                    if (callback != null)
                        callback.onSuccess(userBinder);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Delete the specified binder
     *
     * @param userBinder the to-be-deleted binder
     * @param callback   the success or failure callback
     */
    @Override
    public void deleteBinder2(UserBinder userBinder, ResultCallback<Void> callback) {
        // The request has no session key, unlike most requests here. The binder must be non-null
        // because getBoardId is called on it directly.
        String reqId = UUID.randomUUID().toString();
        Request req = new Request("DELETE_BOARD");
        req.setRequestId(reqId);
        req.put("object_id", userBinder.getBoardId());

        Log.d(TAG, "deleteBinder(), request={}", req);

        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Same request as deleteBinder2, but takes the board id directly.
     */
    @Override
    public void deleteBinderById(String boardId, ResultCallback<Void> callback) {
        String reqId = UUID.randomUUID().toString();
        Request req = new Request("DELETE_BOARD");
        req.setRequestId(reqId);
        req.put("object_id", boardId);

        Log.d(TAG, "deleteBinder(), request={}", req);

        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Creates a public, non-temporary board. A null name becomes "" in createBinder2.
     */
    @Override
    public void createBinderByName(String name, ResultCallback<UserBinder> callback) {
        createBinder2(name, false, false, callback);
    }

    /**
     * A temporary board is created with an empty name.
     */
    @Override
    public void createTempBinder(ResultCallback<UserBinder> callback) {
        createBinder2("", false, true, callback);
    }

    /**
     * The private and cover flags are exclusive: private boards send is_restricted, others send
     * is_use_member_avatar_as_cover. is_temp is added only for temporary boards.
     */
    public void createBinder2(String name, boolean isPrivate, boolean isTempBoard, final ResultCallback<UserBinder> callback) {
        Request req = new Request("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("name", name == null ? "" : name);
        if (isPrivate) {
            req.put("is_restricted", Boolean.TRUE);
        } else {
            req.put("is_use_member_avatar_as_cover", Boolean.TRUE);
        }
        if (isTempBoard)
            req.put("is_temp", Boolean.TRUE);
        Log.d(TAG, "createBinder(), request={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                // false means no default workflow is created. The caller still gets the binder
                // only after the default notification level has been tried.
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Creates a board routed to a channel. Name and description default to "" when null. A client
     * board id is sent only when non-empty, and template variables only when a template id is
     * given.
     */
    @Override
    public void createAcdSrBinder(String name, String description, long channelId,
                                  boolean isACD, boolean isSr,
                                  String clientId,
                                  String templateId,
                                  Map<String, String> customVariable,
                                  List<FlowField> flowFields,
                                  final ResultCallback<UserBinder> callback) {
        Request req = new Request("ACD_SR_CREATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("name",name == null ? "" : name);
        req.put("description", description != null ? description : "");
        req.put("routing_channel", channelId);
        req.put("is_acd", isACD);
        req.put("is_sr", isSr);
        if (!TextUtils.isEmpty(clientId))
            req.put("board_id", clientId);
        // With a template the board is created without an owner, and both the custom variables and
        // the flow fields go into one variables array.
        if (!TextUtils.isEmpty(templateId)) {
            req.put("template_board_id", templateId);
            req.put("no_owner", Boolean.TRUE);
            JSONArray variables = new JSONArray();
            if (customVariable != null && !customVariable.isEmpty()) {
                JSONObject var;
                // One try surrounds the whole loop, so a JSONException drops this entry and all
                // remaining map entries. The flow-field loop below catches per field and skips
                // only the failing field.
                try {
                    for (Map.Entry<String,String> entry: customVariable.entrySet()) {
                        var = new JSONObject();
                        var.put("variable_name", entry.getKey());
                        var.put("variable_value", entry.getValue());
                        variables.put(var);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "createACDSRBinder: {}", e.getMessage());
                }
            }

            if (flowFields != null && !flowFields.isEmpty()) {
                JSONObject var;
                for (FlowField field: flowFields) {
                    var = new JSONObject();
                    try {
                        var.put("variable_name", field.getName());
                        var.put("variable_type", field.getType());
                        var.put("variable_value", field.getValue());
                        variables.put(var);
                    } catch (JSONException e) {
                        Log.w(TAG, "createACDSRBinder:variablesAutomationRoleEmail {}", e.getMessage());
                    }
                }
            }

            // An empty array is not sent. For example, a template with no variables and no fields
            // sends only template_board_id and no_owner.
            if (variables.length() > 0) {
                req.put("variables", variables);
            }
        }
        Log.d(TAG, "createACDSRBinder(), request={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                Log.d(TAG, "createACDSRBinder(), response={}", resp);
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData respData = resp.getData();
                    // On success the data is assumed non-null. A cached binder with the same id is
                    // returned as is, otherwise a new one is built.
                    String boardId = respData.getString("id");
                    BaseObject binder = binderCache.get(boardId);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setToken(binderSdk.getUserObjectId());
                    }

                    if (callback != null)
                        callback.onSuccess((UserBinder) binder);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Null binder or invitees only logs and returns without a callback. Each invitee list is added
     * only when non-null and non-empty, and the request is scoped to the board by using its board
     * id as session key.
     */
    @Override
    public void inviteMembers2(UserBinder userBinder, InviteRequest inviteesVO, int memberType, String message, boolean disableEmail, boolean isApply, final ResultCallback<Void> callback) {
        if (userBinder == null || inviteesVO == null) {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        Request req = new Request("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(userBinder.getBoardId());
        // The session-required flag is set only when the client reports a valid session for this
        // board id.
        if (binderSdk.isSessionValid(userBinder.getBoardId())) {
            req.setSessionRequired(true);
        }
        req.put("access_type", memberType);

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty())
            req.put("emails", emails);

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty())
            req.put("user_ids", userIds);

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty())
            req.put("unique_ids", uniqueIds);

        List<String> teamIds = inviteesVO.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty())
            req.put("team_ids", teamIds);

        // The org-to-ids map becomes a list of {org_id, unique_ids} objects. For example, {"o1":
        // ["a","b"]} becomes [{org_id: "o1", unique_ids: ["a","b"]}].
        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> orgIdList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> orgIdMap = new HashMap<>();
                orgIdMap.put("org_id", orgId);
                orgIdMap.put("unique_ids", crossOrgUniqueIds.get(orgId));
                orgIdList.add(orgIdMap);
            }
            req.put("cross_org_unique_ids", orgIdList);
        }

        if (!StringUtils.isEmpty(message))
            req.put("message", message);

        // Both options are always sent, whether true or false.
        req.putOption("email_off", disableEmail);
        req.putOption("invite_directly", isApply);

        Log.d(TAG, "inviteMembers(), request={}", req);

        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Accepts an invite by board id and invite code. No session key is set, unlike acceptBinder2,
     * which uses the binder's session key.
     */
    public void joinBinder(String binderId, String inviteCode, ResultCallback<Void> callback) {
        Request req = new Request("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("id", binderId);
        req.put("invite_code", inviteCode);

        Log.d(TAG, "joinBinder, req={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Sets the push notification level of one userboard. A null binder reports error 404 through
     * the callback, which the create and accept flows then treat as a finished attempt.
     */
    @Override
    public void setNotificationLevel(UserBinder userBinder, int level, final ResultCallback<Void> callback) {
        if (userBinder == null) {
            if (callback != null)
                callback.onError(404, "no user board.");
            return;
        }

        Request req = new Request("UPDATE_NOTIFICATION_LEVEL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        // The object id is the userboard id from getId, not the board id.
        req.setObjectId(userBinder.getId());
        req.put("push_notification_level", level);

        Log.d(TAG, "setNotificationLevel: req={}", req);

        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Accepts the board through sendRequest2. After a successful accept, and only when
     * BoardAccessChecker allows it, the default notification level is applied first. A
     * notification failure is only logged and the caller still gets success.
     */
    @Override
    public void acceptBinder2(UserBinder userBinder, final ResultCallback<Void> callback) {
        Log.d(TAG, "acceptBinder()");

        sendRequest2(userBinder, "ACCEPT_BOARD", new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                Log.d(TAG, "acceptBinder(), response={}", resp);
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (BoardAccessChecker.isAcceptable(userBinder)) {
                        applyDefaultNotificationSettings(userBinder, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d(TAG, "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }

            }
        });
    }

    //应用默认通知设置
    @Override
    public void applyDefaultNotificationSettings(UserBinder userBinder, final ResultCallback<Void> callback) {
        // The level comes from the profile singleton at call time, so changes to the profile
        // default apply to later calls only.
        int defaultNotificationLevel = MyProfileInteractorImpl.getInstance().getDefaultNotificationSettings();
        Log.d(TAG, "applyDefaultNotificationSettings: default notification settings -> {}", defaultNotificationLevel);

        setNotificationLevel(userBinder, defaultNotificationLevel, callback);
    }

    /**
     * create temporary board
     *
     * @param callback the callback
     */
    @Override
    public void createTempBoard2(final ResultCallback<UserBinder> callback) {
        Request req = new Request("CREATE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "createTempBoard(), request={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                Log.d(TAG, "createTempBoard, " + resp);
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData respData = resp.getData();
                    String boardId = respData.getString("id");
                    BaseObject binder = binderCache.get(boardId);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(boardId);
                        binder.setToken(binderSdk.getUserObjectId());
                    }

                    if (callback != null)
                        callback.onSuccess((UserBinder) binder);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * delete temporary board
     *
     * @param callback the callback
     */
    @Override
    public void deleteTempBoard2(ResultCallback<Void> callback) {
        // Sends no board id, so which temporary board is deleted is up to the server.
        Request req = new Request("DELETE_TEMP_BOARD");
        req.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "deleteTempBoard(), request={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * create blank workflow
     *
     * @param name     the name of the blank binder
     * @param callback the callback
     */
    @Override
    public void createBlankWorkflow2(String name, String description, final ResultCallback<UserBinder> callback) {
        Log.d(TAG, "createBlankWorkflow: ");
        Request req = new Request("CREATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("name", name);
        req.put("type", 100);

        if (!TextUtils.isEmpty(description)) {
            req.put("description", description);
        }

        Log.d(TAG, "createBlankWorkflow(), request={}", req);

        binderSdk.sendRequest(req, (resp, reqId) -> handleBlankWorkflowResponse(callback, resp, reqId));
    }

    /**
     * Start conversation
     *
     * @param inviteesVO        the to-be-proceed request
     * @param manuallyAddMember whether to invite the members directly
     * @param callback          the callback
     */
    @Override
    public void startConversation2(InviteRequest inviteesVO, boolean manuallyAddMember, final ResultCallback<UserBinder> callback) {
        // A null argument throws here, while retrieveConversations2 only logs and returns.
        if (inviteesVO == null)
            throw new IllegalArgumentException("invitees must not be null");

        Request req = new Request("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty())
            req.put("emails", emails);

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty())
            req.put("user_ids", userIds);

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty())
            req.put("unique_ids", uniqueIds);

        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> orgIdList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> orgIdMap = new HashMap<>();
                orgIdMap.put("org_id", orgId);
                orgIdMap.put("unique_ids", crossOrgUniqueIds.get(orgId));
                orgIdList.add(orgIdMap);
            }
            req.put("cross_org_unique_ids", orgIdList);
        }

        // invite_directly follows the caller's choice. supress_invite_feed is always on for new
        // conversations.
        req.putOption("invite_directly", manuallyAddMember);
        req.putOption("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                // The new conversation is handled like any created board, with default
                // notifications applied and no workflow.
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Retrieve the available conversations for the current endpoint user based on the invitees information.
     *
     * @param inviteesVO the invitees information
     * @param callback   the callback
     */
    @Override
    public void retrieveConversations2(InviteRequest inviteesVO, final ResultCallback<List<UserBinder>> callback) {
        if (inviteesVO == null) {
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        Request req = new Request("GET_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty())
            req.put("emails", emails);

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty())
            req.put("user_ids", userIds);

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty())
            req.put("unique_ids", uniqueIds);

        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getCrossOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> orgIdList = new ArrayList<>();
            for (String orgId : crossOrgUniqueIds.keySet()) {
                Map<String, Object> orgIdMap = new HashMap<>();
                orgIdMap.put("org_id", orgId);
                orgIdMap.put("unique_ids", crossOrgUniqueIds.get(orgId));
                orgIdList.add(orgIdMap);
            }
            req.put("cross_org_unique_ids", orgIdList);
        }

        Log.d(TAG, "retrieveConversations(), req={}", req);

        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    // A success reply with no data or no boards reports an empty list, not null.
                    List<UserBinder> conversationList = new ArrayList<>();
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        List<ResponseData> boardVOList = respData.getObjectList("boards");
                        if (boardVOList != null) {
                            for (ResponseData userboardVO : boardVOList) {
                                String conversationId = userboardVO.getString("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(conversationId);
                                binder.setToken(binderSdk.getUserObjectId());

                                conversationList.add(binder);
                            }
                        }
                    }

                    if (callback != null)
                        callback.onSuccess(conversationList);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * 标识已读
     *
     * @param userBinder the binder
     * @param callback the callback
     */
    @Override
    public void markBinderAsRead2(UserBinder userBinder, final ResultCallback<Void> callback) {
        // Org public boards are marked by updating their accessed_time. Other boards clear the
        // userboard unread badge under the binder's own session key. userBinder must be non-null.
        Request req;
        if (userBinder.isOrgPublicBoard()) {
            req = buildOrgPublicBoardRequest(userBinder);
        } else {
            String reqId = UUID.randomUUID().toString();
            req = new Request("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            req.setRequestId(reqId);
            req.setSessionKey(userBinder.getSessionKey());
            req.put("userboard_id", userBinder.getId());
        }

        Log.d(TAG, "markBinderAsRead(), request={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * handle the board archive action
     *
     * @param targetBoardIdList current binder
     * @param isArchived        current binder archive flag
     * @param archiveForAll     the archive action apply for all members flag
     * @param archiveForAllInternal 是否将归档权限同步到内部成员
     * @param callback          the callback
     */
    @Override
    public void markBindersArchived(final List<String> targetBoardIdList,
                                    boolean isArchived,
                                    boolean archiveForAll,
                                    boolean archiveForAllInternal,
                                    final ResultCallback<List<String>> callback) {
        // Archives or unarchives several boards in one request. The two archive_for_all flags are
        // always sent, and the reply is handled by handleArchiveResponse.
        String reqId = UUID.randomUUID().toString();
        Request req = new Request("ARCHIVE_BOARD");
        req.setRequestId(reqId);
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("is_archive", isArchived);
        req.put("boards", targetBoardIdList);
        req.put("archive_for_all_board_members", archiveForAll);
        req.put("archive_for_all_internal_members", archiveForAllInternal);

        Log.d(TAG, "markBindersAsArchived(), request={}", req);

        binderSdk.sendRequest(req, (resp, reqId1) -> handleArchiveResponse(callback, targetBoardIdList, resp, reqId1));
    }

    @Override
    public void activateBinder(UserBinder userBinder, boolean isActive, final ResultCallback<Void> callback) {
        // Sets a board's active status using its board id. The binder must be non-null.
        Log.d(TAG, "activateBinder: ");
        Request req = new Request("SET_BOARD_ACTIVE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("board_id", userBinder.getBoardId());
        req.put("is_active", isActive);

        Log.d(TAG, "activateBinder, req={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * handle the board mark as favorite action
     *
     * @param userBinder current binder
     * @param fav        current binder favorite flag
     * @param callback   the callback
     */
    @Override
    public void markBinderAsFavorite2(UserBinder userBinder, boolean fav, final ResultCallback<Void> callback) {

        Log.d(TAG, "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, fav);

        // Org public boards go through UPDATE_ORG_PUBLIC_BOARD with an is_favorite flag. Other
        // boards use the favorite or unfavorite request, chosen by fav, and target the userboard
        // id.
        Request req;
        if (userBinder.isOrgPublicBoard()) {
            req = buildFavoriteRequest(userBinder, fav);
        } else {
            String reqId = UUID.randomUUID().toString();
            req = new Request(fav ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
            req.setRequestId(reqId);
            req.setSessionKey(userBinder.getSessionKey());
            req.setObjectId(userBinder.getId());
        }

        Log.d(TAG, "markBinderAsFavorite(), request={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * set the enabled time of the binder
     *
     * @param userBinder the binder
     * @param timeStamp  the enabled time
     * @param callback   the callback
     */
    @Override
    public void setEnabledTime2(UserBinder userBinder, long timeStamp, final ResultCallback<Void> callback) {
        // The binder's userboard id is sent as item_id of an action-item update together with the
        // timestamp, under the current user's session key.
        String reqId = UUID.randomUUID().toString();
        Request req = new Request("UPDATE_ACTION_ITEM");
        req.setRequestId(reqId);
        req.setSessionKey(binderSdk.getUserObjectId());
        req.put("item_id", userBinder.getId());
        req.put("enabled_time", timeStamp);

        Log.d(TAG, "setEnabledTime(), request={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Set the to-be-listened transaction listener
     *
     * @param listener the listener
     */
    @Override
    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a request of the given type for one binder, with the binder's session key and its
     * board id under "id". An empty type throws before anything is sent.
     */
    private <T> void sendRequest2(UserBinder userBinder, String requestName, SdkClient.ErrorCallback callback) {
        if (StringUtils.isEmpty(requestName)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String reqId = UUID.randomUUID().toString();
        Request req = new Request(requestName);
        req.setRequestId(reqId);
        req.setSessionKey(userBinder.getSessionKey());
        req.put("id", userBinder.getBoardId());

        Log.d(TAG, "sendRequest(), request={}", req);
        binderSdk.sendRequest(req, callback);
    }

    /**
     * Handle the transaction init response
     *
     * @param resp     the response
     * @param callback the callback
     */
    private void handleTimelineResponse(Response resp, final ResultCallback<Collection<UserBinder>> callback) {
        // Builds a binder for each board entry. The id becomes the binder id, real_board_id
        // becomes the board id and board_id becomes the inner board id, and the binder is stored
        // in the cache under its id.
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData respData = resp.getData();
            // On success the data object is assumed non-null, as in the other handlers.
            List<ResponseData> boardVOList = respData.getObjectList("boards");
            if (boardVOList != null) {
                for (final ResponseData userboardVO : boardVOList) {
                    String userboardId = userboardVO.getString("id");
                    String boardId = userboardVO.getString("board_id");
                    String masterboardId = userboardVO.getString("real_board_id");

                    UserBinder binder = new UserBinder();
                    binder.setId(userboardId);
                    binder.setToken(binderSdk.getUserObjectId());
                    binder.setBoardId(masterboardId);
                    binder.setInnerBoardId(boardId);
                    // Optional properties are set only when present, so binders from a request
                    // without those properties keep their defaults.
                    if (userboardVO.hasKey("is_meet")) {
                        binder.setMeet(userboardVO.getBoolean("is_meet"));
                    }
                    if (userboardVO.hasKey("last_feed_timestamp")) {
                        binder.setLastFeedTimestamp(userboardVO.getLong("last_feed_timestamp"));
                    }
                    // A repeated id replaces the earlier binder. Cache entries missing from the
                    // reply are not removed, so the callback sees the union.
                    binderCache.put(userboardId, binder);
                }
            }

            if (callback != null) {
                // values() is a live view of the HashMap, so later pushes change what the caller
                // holds.
                callback.onSuccess(binderCache.values());
            }
        } else {
            if (callback != null)
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Handle the board update result
     *
     * @param resp the response
     */
    private void handleBindersUpdate(Response resp) {
        // Applies one push to the cache and collects changed binders into three lists, created
        // lazily. Unknown operation values are ignored, and nothing is done unless the status is
        // success and a boards list is present.
        Log.i(TAG, "handleBindersUpdate, " + resp);
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            List<ResponseData> boardVOList = data.getObjectList("boards");
            if (boardVOList != null) {
                List<UserBinder> addedBinders = null;
                List<UserBinder> updatedBinders = null;
                List<UserBinder> removedBinders = null;

                for (final ResponseData tempBoardVO : boardVOList) {
                    String userboardId = tempBoardVO.getString("id");

                    String operation = tempBoardVO.getString("operation");
                    // ADD reuses a cached binder or creates and caches a new one, so a repeated
                    // ADD reports the same instance again.
                    if ("ADD".equals(operation)) {
                        UserBinder binder = binderCache.get(userboardId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(userboardId);
                            binder.setToken(binderSdk.getUserObjectId());
                            binderCache.put(userboardId, binder);
                        }

                        if (addedBinders == null) {
                            addedBinders = new ArrayList<UserBinder>();
                        }

                        addedBinders.add(binder);
                    } else if ("UPDATE".equals(operation)) {
                        // UPDATE is reported only for ids already in the cache, and the binder's
                        // cached state is cleared after it is added to the list. Unknown ids are
                        // dropped silently.
                        UserBinder binder = binderCache.get(userboardId);
                        if (binder != null) {
                            if (updatedBinders == null) {
                                updatedBinders = new ArrayList<UserBinder>();
                            }

                            updatedBinders.add(binder);
                            binder.clearCache();
                        }
                    } else if ("DELETE".equals(operation)) {
                        // DELETE always reports a binder. If the id was not cached, a fresh binder
                        // with just id and token stands for the removed one.
                        if (removedBinders == null) {
                            removedBinders = new ArrayList<UserBinder>();
                        }

                        UserBinder binder = binderCache.remove(userboardId);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(userboardId);
                            binder.setToken(binderSdk.getUserObjectId());
                        }

                        removedBinders.add(binder);
                    }
                }

                // Without a listener the cache is still updated. Each non-empty list is passed in
                // a single listener call per push.
                if (listener != null) {
                    if (addedBinders != null && !addedBinders.isEmpty())
                        listener.onTransactionsLoaded(addedBinders);

                    if (updatedBinders != null && !updatedBinders.isEmpty())
                        listener.onTransactionsRemoved(updatedBinders);

                    if (removedBinders != null && !removedBinders.isEmpty())
                        listener.onTransactionsChanged(removedBinders);
                }
            }
        }
    }

    /**
     * Handle board archive reponse
     *
     * @param callback          the callback
     * @param targetBoardIdList the current list of binders
     * @param resp              the response
     */
    private static void handleArchiveResponse(final ResultCallback<List<String>> callback,
                                              final List<String> targetBoardIdList,
                                              Response resp,
                                              String reqId) {
        Log.d(TAG, "markBindersAsArchived(), response={}", resp);
        // With no callback the reply is only logged.
        if (callback == null)
            return;

        if (resp.getStatus() != ResponseStatus.SUCCESS) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        ResponseData respData = resp.getData();
        // The result holds the ids the server returns under "boards", not the requested list. The
        // requested list's size is used only as the initial capacity.
        List<String> result = new ArrayList<>(targetBoardIdList.size());
        if (respData != null) {
            result.addAll(respData.getStringList("boards"));
        }

        callback.onSuccess(result);
    }

    /**
     * handle the query local user binder reponse
     *
     * @param callback the callback
     * @param reqId    the request id
     * @param resp     the response
     */
    private void handleQueryUserBinderResponse(ResultCallback<UserBinder> callback,
                                               Response resp,
                                               String reqId) {
        Log.d(TAG, "queryUserBinders, resp={}", resp);

        // Only the first userboard with a non-empty item_id is returned. For example, entries with
        // item_id "", "u1", "u2" yield the binder for "u1", and no usable entry yields null on
        // success.
        if (resp.isSuccess()) {
            List<UserBinder> resultList = new ArrayList<>();
            ResponseData respData = resp.getData();
            List<ResponseData> boardVOList = null;
            if (respData != null) {
                boardVOList = respData.getObjectList("boards");
            }
            if (boardVOList == null)
                boardVOList = Collections.emptyList();

            for (ResponseData userboardVO : boardVOList) {
                String userboardId = userboardVO.getString("item_id");
                if (!TextUtils.isEmpty(userboardId)) {
                    UserBinder binder = new UserBinder(binderSdk.getUserObjectId(),
                            userboardId);
                    resultList.add(binder);
                }
            }

            UserBinder result = null;
            if (!resultList.isEmpty())
                result = resultList.get(0);

            callback.onSuccess(result);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * create workflow start
     *
     * @param userBinder the binder
     * @param callback   callback
     */
    private void createWorkflow(UserBinder userBinder, ResultCallback<UserBinder> callback) {
        // Wraps the binder's board id in a Board and runs the controller with two empty strings.
        // The result comes back through WorkflowCreateCallback.
        BinderController binderController = new BinderController(new Board(userBinder.getBoardId()));
        binderController.execute("", "", new WorkflowCreateCallback(this, callback, userBinder));
    }

    /**
     * handle create binder response
     *
     * @param resp               the response
     * @param createDefaultFlow  if create default flow
     * @param binderCreateResultCallback the callback
     */
    private void handleCreateBinderResponse(Response resp,
                                            boolean createDefaultFlow,
                                            ResultCallback<UserBinder> binderCreateResultCallback) {
        // Shared by plain board, conversation and blank workflow creation. On success, a cached
        // binder is reused when the id is known, the default notification level is always tried
        // first, and only then is a workflow started or the binder returned.
        Log.d(TAG, "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", resp, createDefaultFlow);
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData respData = resp.getData();
            String boardId = respData.getString("id");
            UserBinder binder = binderCache.get(boardId);
            if (binder == null) {
                binder = new UserBinder();
                binder.setId(boardId);
                binder.setToken(binderSdk.getUserObjectId());
            }
            // A final copy of the binder, needed because the lambda and the anonymous callback
            // capture it.
            UserBinder finalBinder = binder;

            Runnable applyDefaultBoardNotificationsRunnable = () -> createWorkflow(finalBinder, binderCreateResultCallback);

            // Both outcomes continue the same way, so a notification failure never turns a
            // successful creation into an error.
            applyDefaultNotificationSettings(binder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "applyDefaultNotificationSettings: success");
                    if (createDefaultFlow) {
                        applyDefaultBoardNotificationsRunnable.run();
                    } else {
                        if (binderCreateResultCallback != null) {
                            binderCreateResultCallback.onSuccess(finalBinder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                    if (createDefaultFlow) {
                        applyDefaultBoardNotificationsRunnable.run();
                    } else {
                        if (binderCreateResultCallback != null) {
                            binderCreateResultCallback.onSuccess(finalBinder);
                        }
                    }
                }
            });
        } else {
            if (binderCreateResultCallback != null)
                binderCreateResultCallback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * handle create 2 workflow response
     *
     * @param callback callback
     * @param resp     the response
     * @param reqId    the client request id
     */
    private void handleBlankWorkflowResponse(final ResultCallback<UserBinder> callback, Response resp, String reqId) {
        // Passing true makes a successful creation also start the default workflow before the
        // caller is answered.
        handleCreateBinderResponse(resp, true, callback);
    }

    /**
     * Sets an org public board's favorite state by its userboard id under the current user's
     * session key.
     */
    private Request buildFavoriteRequest(UserBinder binder, boolean isFavorite) {
        Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionKey(binderSdk.getUserObjectId());
        request.setObjectId(binder.getId());
        request.put("is_favorite", isFavorite);
        return request;
    }

    /**
     * For org public boards, marking as read is sent as an update with accessed_time 0 instead of
     * clearing a badge.
     */
    private Request buildOrgPublicBoardRequest(UserBinder binder) {
        Request request = new Request("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSessionKey(binderSdk.getUserObjectId());
        request.setObjectId(binder.getId());
        request.put("accessed_time", 0L);
        return request;
    }
}
