/*
 * Sends the actions of transaction steps to each transaction's callback URL over HTTP, or hands
 * them to a host-app transaction callback, and reports progress to registered listeners as counts
 * of tracked, finished and retry-ready actions. processAll, processStep and processPending put
 * PendingAction entries into a shared set, subscribe to transaction changes, post one request per
 * action and arm a per-action timeout message on the ProcessHandler. Update and delete events from
 * the transaction manager, HTTP failures and timeouts then finish or expire those actions, and
 * each outcome ends in notifyProcessResult. processV2 sends a single untracked request and reports
 * failures straight to its listener. Static helpers relay HTTP requests through the app's server
 * request channel, and onChanged tears the singleton down so the next getInstance builds a fresh
 * one.
 */
package app.chat.transaction;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.TransactionManager;


import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountProvider;

import core.AppContext;

import app.model2.BoardUser;
import app.model2.FormWidget;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.sdk.Callback;
import api.ChatTabType;

import app.util2.DisplayNameUtils;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;

import androidx.collection.ArrayMap;
import app.util.array.ListenerSet;

/**
 * Singleton which sends the actions of transaction steps to their callback URLs and tracks their progress.
 */
public final class ProcessManager implements TransactionManager.TransactionListener {
    private static final String TAG = "l";

    /**
     * Set back to null by onChanged, so the next getInstance call creates a new manager that
     * registers itself again.
     */
    private static volatile ProcessManager instance;

    /**
     * Actions being tracked for progress. They are added by processAll and processStep, removed on
     * delete events or by processPending once finished, and cleared when idle or on onChanged.
     * Duplicates are found by linear scans with PendingAction.equals, not by set lookup.
     */
    private final Set<PendingAction> pendingActions = new ListenerSet<>();
    private final ListenerSet<ResultListener> resultListeners = new ListenerSet<>();
    /**
     * Carries two kinds of messages: MSG_PROCESS for a deferred progress notification, and timeout
     * messages whose what value is a PendingAction.messageId. The handler binds to the looper of
     * the thread that first calls getInstance.
     */
    private final ProcessHandler handler = new ProcessHandler();
    /**
     * Recomputed in notifyProcessResult as "some action is still in flight", and forced true
     * whenever requests are sent. When false, processAll and processStep drop stale entries first,
     * and update events are ignored.
     */
    private boolean active = false;

    /**
     * Registered with the transaction manager only while a batch is running. It is removed once
     * every tracked action is done, or in onChanged.
     */
    private final ChangeListener<FormWidget> transactionListener = new ChangeListener<FormWidget>() {
        @Override
        public void onItemsCreated(Collection<FormWidget> items) {

        }

        @Override
        public void onItemsUpdated(Collection<FormWidget> items) {
            if (pendingActions.isEmpty()) {
                return;
            }

            if (!active) {
                return;
            }

            boolean triggerEvent = false;
            for (Iterator<PendingAction> iterator = pendingActions.iterator(); iterator.hasNext(); ) {
                PendingAction pendingAction = iterator.next();
                for (FormWidget updated : items) {
                    // Matching relies on FormWidget.equals, which is why tracked actions always
                    // hold the user copy of a transaction. Any update to a tracked transaction
                    // triggers a notification, whether or not its step finished.
                    if (updated.equals(pendingAction.transaction)) {
                        Transaction.TransactionStep targetStep = pendingAction.step;
                        // Only a finished step cancels its timeout. An unfinished one keeps the
                        // timer armed, so it can still expire.
                        if (isActionFinished(pendingAction.transaction, targetStep)) {
                            // Remove the timeout message.
                            handler.removeMessages(pendingAction.messageId);
                        }
                        triggerEvent = true;
                        // One match per tracked action is enough; the remaining updated items are
                        // skipped for it.
                        break;
                    }
                }
            }

            if (triggerEvent) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }

        @Override
        public void onItemsDeleted(Collection<FormWidget> items) {
            // Deletions are processed even when not active, so deleted transactions never stay in
            // the set.
            if (pendingActions.isEmpty()) {
                return;
            }

            boolean triggerEvent = false;
            for (Iterator<PendingAction> iterator = pendingActions.iterator(); iterator.hasNext(); ) {
                PendingAction pendingAction = iterator.next();
                for (FormWidget deleted : items) {
                    if (deleted.equals(pendingAction.transaction)) {
                        // Removal goes through the iterator because the set is being iterated.
                        iterator.remove();
                        triggerEvent = true;
                        break;
                    }
                }
            }

            // Removal happens either way, but listeners hear about it only while a batch is
            // running.
            if (triggerEvent && active) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProcessResult();
            }
        }
    };
    private final TransactionManager transactionManager;

    /**
     * Subscribes to the transaction manager so that onChanged can reset this singleton.
     */
    private ProcessManager() {
        transactionManager = MepCoreManager.getInstance().getTransactionManager();
        transactionManager.addListener(this);
    }

    /**
     * Builds the text used in log messages and in PendingAction.toString.
     */
    private static String describeAction(Transaction transaction, Transaction.TransactionStep step,
                                         Transaction.Action action) {
        return "ProcessingAction{" +
                "binder=" + transaction.getId() +
                ", id=" + transaction.getTransactionId() +
                ", step=" + step.getId() +
                ", action=" + action.id +
                '}';
    }

    /**
     * Does not call the URL itself. It wraps a POST as a SEND_HTTP_REQUEST server request with a
     * random UUID request id, addressed to the user's org id. The server's reply reaches the
     * callback through handleHttpResponse.
     */
    public static void sendHttpRequest(String url, String payload,
                                       Map<String, String> extraHeaders,
                                       ResultCallback<String> callback) {
        Log.d(TAG, "sendHttpRequest: url={}", url);

        Request req = new Request("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("method", "POST");
        req.addDataItem("url", url);
        req.addDataItem("payload", payload);
        // Headers are attached only when there are some. The fallback path in forwardHttpRequest
        // passes null.
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            req.addDataItem("extra_headers", extraHeaders);
        }

        // The request holds the authorization headers, so only its presence is logged.
        Log.d(TAG, "sendHttpRequest: req prepared");

        AppContext.getInstance().sendRequest(req, (resp, data) -> {
            handleHttpResponse(callback, resp, data);
        });
    }

    /**
     * Wraps the target call in an envelope and posts it to the integration requests endpoint of
     * the account's domain, authorised with the given token. For example, payload {"a":1} for url
     * U becomes
     * {"method":"POST","url":U,"headers":[{"name":"Content-Type","value":"application/json"}],"body":{"json":{"a":1}}}.
     */
    public static void forwardHttpRequest(String url, String payload, String token,
                                          ResultCallback<String> callback) {
        Log.d(TAG, "forwardHttpRequest: url={}", url);

        JSONObject json = new JSONObject();
        try {
            json.put("method", "POST");
            json.put("url", url);
            JSONArray headers = new JSONArray();
            JSONObject header = new JSONObject();
            header.put("name", "Content-Type");
            header.put("value", "application/json");
            headers.put(header);
            json.put("headers", headers);
            JSONObject body = new JSONObject();
            // Payload must be JSON object text. If it is not, the exception is logged and the
            // envelope goes out with only method, url and headers.
            body.put("json", new JSONObject(payload));
            json.put("body", body);
        } catch (JSONException e) {
            Log.e(TAG, "forwardHttpRequest: error={}", e);
            e.printStackTrace();
        }

        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Authorization", String.format("Integration access_token=%s", token));

        sendHttpRequest(String.format("https://%s/integration/requests", AccountProvider.getInstance().getDomain()),
                json.toString(), extraHeaders, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String response) {
                        Log.d(TAG, "forwardHttpRequest: success");
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "forwardHttpRequest: errorCode={}, message={}", errorCode, errorMsg);
                        // If the integration endpoint reports an error, one direct attempt is made
                        // to the original URL with no extra headers. The caller's callback then
                        // receives the outcome of that attempt instead.
                        sendHttpRequest(url, payload, null, callback);
                    }
                });
    }

    /**
     * Differs from buildActionBody in several ways. It uses the transobject_id key and button_type
     * instead of button_id. Payload is included only when non-empty. The assignee also gets a name
     * and phone number. On a JSON failure it returns an empty string rather than null.
     */
    public static String buildNewActionBody(Transaction t, Transaction.TransactionStep s, Transaction.Action a) {
        JSONObject json = new JSONObject();
        try {
            json.put("binder_id", t.getId());
            json.put("transobject_id", String.valueOf(t.getTransactionId()));
            json.put("step_id", String.valueOf(s.getId()));
            String buttonType = a.getType();
            if (!TextUtils.isEmpty(buttonType)) {
                json.put("button_type", buttonType);
            }
            if (!TextUtils.isEmpty(a.payload)) {
                json.put("payload", a.payload);
            }
            JSONObject assignee = buildUserInfo(s, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", assignee);
            if (assignee != null) {
                json.put("assignee", assignee);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(t, s, a), e);
        }
        return "";
    }

    /**
     * Body posted by sendActionRequest and processV2. Null on a JSONException is the signal those
     * callers treat as failure, which expires the action or reports (1,0,1). With org.json,
     * putting a null payload leaves the key out.
     */
    private static String buildActionBody(Transaction t, Transaction.TransactionStep s, Transaction.Action a) {
        try {
            JSONObject json = new JSONObject();
            json.put("binder_id", t.getId());
            json.put("transaction_id", String.valueOf(t.getTransactionId()));
            json.put("step_id", String.valueOf(s.getId()));
            json.put("button_id", a.id);
            json.put("payload", a.payload);
            JSONObject assignee = buildUserInfo(s, false);
            Log.d(TAG, "generateRequestBody: assignee={}", assignee);
            if (assignee != null) {
                json.put("assignee", assignee);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(t, s, a), e);
        }
        return null;
    }

    /**
     * Null only when the step has no assignee. An assignee whose fields are all empty still yields
     * an empty object, which is then sent. Name and phone are added only for the new-action body.
     */
    private static JSONObject buildUserInfo(Transaction.TransactionStep step, boolean isNewAction) {
        Log.d(TAG, "generateUserInfo: isNewAction={}", isNewAction);
        BoardUser assignee = step.getAssignee();
        if (assignee != null) {
            try {
                JSONObject assigneeJson = new JSONObject();

                String id = assignee.getUserId();
                if (!TextUtils.isEmpty(id)) {
                    assigneeJson.put("user_id", id);
                }

                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    assigneeJson.put("email", email);
                }

                String uniqueId = assignee.getUniqueId();
                if (!TextUtils.isEmpty(uniqueId)) {
                    assigneeJson.put("unique_id", uniqueId);
                }

                if (isNewAction) {
                    String displayName = DisplayNameUtils.getDisplayName(assignee);
                    if (!TextUtils.isEmpty(displayName)) {
                        assigneeJson.put("name", displayName);
                    }

                    String phone = assignee.getPhoneNumber();
                    if (!TextUtils.isEmpty(phone)) {
                        assigneeJson.put("phone_number", phone);
                    }
                }

                return assigneeJson;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * On success the callback gets the reply's "content" string. That is null when the response
     * has no data or no such key. On failure the server's error code and message are forwarded. A
     * null callback is tolerated in both branches.
     */
    private static void handleHttpResponse(ResultCallback<String> callback, Response resp,
                                           String body) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (resp.isSuccessful()) {
            String content = null;
            ResponseData data = resp.getData();
            if (data != null) {
                content = data.getStringValue("content");
            }
            Log.d(TAG, "sendHttpRequest: response={}", content);
            if (callback != null) {
                callback.onCompleted(content);
            }
        } else {
            if (callback != null) {
                Log.e(TAG, "sendHttpRequest: error!");
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Created lazily on first call. The constructor subscribes to the transaction manager.
     */
    public static ProcessManager getInstance() {
        if (instance == null) {
            instance = new ProcessManager();
        }
        return instance;
    }

    /**
     * Core of the tracked path. It sends one action's body to the transaction's callback URL,
     * marks the step submitted locally, and arms the action's timeout. Every way the request can
     * fail ends in expireAndProcess, which makes the action retry-ready for processPending. An
     * empty URL returns early, leaving the action tracked but neither expired nor timed.
     */
    private void sendActionRequest(PendingAction pendingAction) {
        String apiUrl = pendingAction.transaction.getCallbackUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", apiUrl);

        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }

        // Clearing the flag makes a retried action count as in flight again. Without it,
        // countActions would keep reporting it as failed during the new attempt.
        pendingAction.expired = false;
        String body = buildActionBody(pendingAction.transaction, pendingAction.step, pendingAction.action);
        if (body == null) {
            expireAndProcess(pendingAction);
            return;
        }

        // The same millisecond value bounds the OkHttp call and delays the handler's timeout
        // message, so both expire at about the same time. In OkHttp, a callTimeout of 0 means no
        // limit, while the handler message would then fire at once.
        long timeoutMillis = pendingAction.transaction.getTimeout();
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(apiUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        // OkHttp runs these callbacks on its own worker threads. expireAndProcess moves the
        // progress notification onto the handler's thread through MSG_PROCESS.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Log.d(TAG, "send request for {}, receive response({})", pendingAction.toString(), response);

                // A late reply for a step already finished by an update event must not expire it
                // again.
                if (isActionFinished(pendingAction.transaction, pendingAction.step)) {
                    // Action has finished before, return immediately.
                    response.close();
                    return;
                }

                if (response.code() != 200) {
                    response.close();
                    expireAndProcess(pendingAction);
                } else {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // A 200 reply is only a failure when it holds an "error" object and no
                        // non-empty "message". For example, {"error":{}} expires the action, while
                        // {"error":{},"message":"x"} leaves it as sent. A reply without "error"
                        // counts as sent.
                        if (json.optJSONObject("error") != null) {
                            String errorMsg = json.optString("message", "");
                            if (TextUtils.isEmpty(errorMsg)) {
                                expireAndProcess(pendingAction);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + pendingAction.toString() + ", parse response caught exception.", e);
                        expireAndProcess(pendingAction);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + pendingAction.toString() + " caught exception, {}", e);

                if (isActionFinished(pendingAction.transaction, pendingAction.step)) {
                    // Action has finished before, return immediately.
                    return;
                }

                expireAndProcess(pendingAction);
            }
        });

        // The step is submitted locally right after the request is queued, without waiting for the
        // HTTP reply.
        pendingAction.transaction.submitStep(pendingAction.step, null);

        // Skipped when the step already finished, or when a fast failure has already expired the
        // action. Either outcome has already been reported.
        if (!isActionFinished(pendingAction.transaction, pendingAction.step) && !pendingAction.isReadyToRetry()) {
            handler.sendEmptyMessageDelayed(pendingAction.messageId, timeoutMillis);
        }
    }

    /**
     * Returns false only when no host callback is registered. Otherwise it packs the binder id,
     * transaction id, step id, action id, payload, callback URL and timeout into a ChatTabType and
     * passes it on. processV2 uses the result to decide whether to send HTTP itself; processAll
     * and processStep ignore it.
     */
    private boolean handleSdkCallback(String binderId, Transaction transaction, Transaction.TransactionStep step,
                                      Transaction.Action action) {
        Callback<ChatTabType> transactionCallback = AccountProvider.getInstance().getTransactionCallback();
        if (transactionCallback == null) {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
            return false;
        }
        ChatTabType chatTabType = new ChatTabType(binderId, transaction.getTransactionId(),
                String.valueOf(step.getId()), action.id, action.payload, transaction.getCallbackUrl(),
                transaction.getTimeout());
        transactionCallback.onCallback(null, chatTabType);
        return true;
    }

    /**
     * Answers whether the binder's transaction list contains the given transaction id, compared as
     * text. A binder that is already loaded is checked directly. Otherwise the binder is fetched
     * with a fresh BinderController and checked once it reports an up-to-date change. A binder
     * that cannot be found answers false rather than an error.
     */
    public static void checkTransactionCompleted(String binderId, String transactionId,
                                                 ResultCallback<Boolean> callback) {
        ResultCallback<UserBinder> queryBinderCallback = new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onCompleted(Boolean.FALSE);
                } else if (userBinder.isLoaded()) {
                    callback.onCompleted(containsTransaction(userBinder.getTransactions()));
                } else {
                    fetchBinderAndListen();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            // Fetches the binder summary and waits for listener events. The controller is released
            // once the transaction list arrives or the fetch fails.
            private void fetchBinderAndListen() {
                BinderRepository controller = new BinderController();

                ResultCallback<List<Transaction>> transactionsCallback = new ResultCallback<List<Transaction>>() {
                    @Override
                    public void onCompleted(List<Transaction> transactions) {
                        boolean contains = containsTransaction(transactions);
                        controller.release();
                        callback.onCompleted(contains);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        controller.release();
                        callback.onError(errorCode, errorMsg);
                    }
                };

                // Only onUpToDateChanged, onFailed and onUpdateFailed affect the answer; every
                // other event is only logged.
                controller.addBinderListener(new BinderRepository.BinderEventListener() {
                    @Override
                    public void onMembersAdded(List members) {
                        BinderCallbackLogger.logMembersDeleted(this, members);
                    }

                    @Override
                    public void onCleared() {
                        BinderCallbackLogger.logUpdated(this);
                    }

                    @Override
                    public void onMembersRemoved(List members) {
                        BinderCallbackLogger.logMembersUpdated(this, members);
                    }

                    @Override
                    public void onErrorReceived(int errorCode, String errorMsg) {
                        BinderCallbackLogger.logUpToDateFailed(this, errorCode, errorMsg);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        controller.release();
                        onError(errorCode, errorMsg);
                    }

                    @Override
                    public void onUpToDateChanged(boolean isUpToDate) {
                        // Runs on every up-to-date change, whatever the flag's value. The fetched
                        // list is then checked by transactionsCallback.
                        controller.fetchTemplates(transactionsCallback);
                    }

                    @Override
                    public void onDeleted() {
                        BinderCallbackLogger.logBinderDeleted(this);
                    }

                    @Override
                    public void onMemberChanged(BinderRepository.BinderMember member) {
                        BinderCallbackLogger.logUserEnterBinder(this, member);
                    }

                    @Override
                    public void onUpdateFailed(int errorCode, String errorMsg) {
                        controller.release();
                        onError(errorCode, errorMsg);
                    }

                    @Override
                    public void onRsvpUpdated() {
                        BinderCallbackLogger.logRoutingStatusUpdated(this);
                    }

                    @Override
                    public void onMembersUpdated(List members) {
                        BinderCallbackLogger.logMembersCreated(this, members);
                    }

                    @Override
                    public void onThumbnailUpdated() {
                        BinderCallbackLogger.logRsvpUpdated(this);
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        BinderCallbackLogger.logContentEdited(this, status);
                    }

                    @Override
                    public void onSessionsUpdated() {
                        BinderCallbackLogger.logSessionsUpdated(this);
                    }

                    @Override
                    public void onTyping(BoardUser typingMember, long timeWhenTyping) {
                        BinderCallbackLogger.logMemberTyping(this, typingMember, timeWhenTyping);
                    }

                    @Override
                    public void onRoutingUpdated() {
                        BinderCallbackLogger.logUpToDate(this);
                    }

                    @Override
                    public void onUpToDate() {
                        BinderCallbackLogger.logThumbnailUpdated(this);
                    }
                });

                controller.fetchBinderSummary(binderId, null);
            }

            // Ids are compared as strings, so transaction id 42 matches "42".
            private boolean containsTransaction(List<? extends Transaction> transactions) {
                for (Transaction item : transactions) {
                    if (String.valueOf(item.getTransactionId()).equals(transactionId)) {
                        return true;
                    }
                }
                return false;
            }
        };

        new UserBinderInteractorImpl().queryUserBinder(binderId, queryBinderCallback);
    }

    /**
     * A step counts as finished when the transaction is completed or the step has any non-zero
     * status. This differs from PendingAction.isFinished, which asks step.isCompleted() instead of
     * the raw status.
     */
    private boolean isActionFinished(Transaction transaction, Transaction.TransactionStep step) {
        if (transaction.isCompleted()) {
            return true;
        }
        return step.getStatus() != 0;
    }

    /**
     * Marks the action as expired and schedules a single progress notification.
     *
     * @param pendingAction The PendingAction which has been expired.
     */
    private void expireAndProcess(PendingAction pendingAction) {
        // The action's own timeout message is not removed here. When it fires, the handler skips
        // this action because isReadyToRetry is now true.
        pendingAction.expired = true;
        handler.removeMessages(PendingAction.MSG_PROCESS);
        handler.sendEmptyMessage(PendingAction.MSG_PROCESS);
    }

    /**
     * Computes the counts, updates active, and ends the batch when everything is done. Counts are
     * taken before any clearing, so listeners still see the final batch, for example (2,2,0).
     */
    private void notifyProcessResult() {
        if (pendingActions.isEmpty() && !active) {
            return;
        }

        int[] result = countActions();

        // If total is bigger than done plus failed, there is at least one step processing.
        active = result[0] > result[1] + result[2];

        // Failed actions keep the set alive so processPending can retry them; only a fully
        // finished batch is dropped. With active true and an empty set, 0 == 0 also takes this
        // branch.
        if (result[0] == result[1]) {
            // No pending actions.
            pendingActions.clear();
            transactionManager.removeTransactionChangeListener(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", result[0], result[1], result[2]);

        for (ResultListener listener : resultListeners) {
            listener.onProgress(result[0], result[1], result[2]);
        }
    }

    /**
     * Reports an untracked processV2 request as one action, none done and one failed.
     */
    private void notifyFailure(ResultListener result) {
        if (result != null) {
            result.onProgress(1, 0, 1);
        }
    }

    /**
     * Returns {total, finished, retry-ready}. notifyProcessResult passes the third value to
     * listeners as the failure count. Actions still in flight appear only in the total.
     */
    public int[] countActions() {
        int all = pendingActions.size();
        int done = 0;
        int pending = 0;
        for (PendingAction action : pendingActions) {
            if (action.isFinished()) {
                done++;
            } else if (action.isReadyToRetry()) {
                pending++;
            }
        }
        return new int[]{all, done, pending};
    }

    /**
     * True only for an action still in flight: not finished, not expired, and matching the binder
     * id, transaction id and step id. The action id is not compared.
     */
    public boolean hasPendingAction(Transaction transaction, Transaction.TransactionStep step) {
        for (PendingAction action : pendingActions) {
            if (action.isFinished()) { // The action has finished.
                continue;
            }

            if (action.isReadyToRetry()) {
                continue;
            }

            if (!action.transaction.getId().equals(transaction.getId())) {
                continue;
            }

            if (action.transaction.getTransactionId() != transaction.getTransactionId()) {
                continue;
            }

            if (action.step.getId() != step.getId()) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Process a list of steps from transactions.
     */
    public void processAll(ArrayMap<FormWidget, Transaction.TransactionStep> allSteps) {
        // For each unfinished step, takes the first action flagged primary. Steps with a callback
        // URL become tracked actions; steps without one go to the host callback untracked.
        // Existing equal entries are reused, so a step is never tracked twice, but every queued
        // action is sent again. If nothing is queued, it returns without subscribing or notifying.
        Log.d(TAG, "Process, size={}", allSteps.size());

        // When idle, entries left from an earlier batch, failed ones included, are dropped. While
        // a batch is running, the new steps join it, so the counts cover both.
        if (!active) {
            pendingActions.clear();
        }

        List<PendingAction> newActions = new ArrayList<>();
        for (Map.Entry<FormWidget, Transaction.TransactionStep> entry : allSteps.entrySet()) {
            FormWidget transaction = entry.getKey();
            Transaction.TransactionStep step = entry.getValue();
            if (isActionFinished(transaction, step)) {
                continue;
            }

            Transaction.Action primaryAction = null;
            for (Transaction.Action action : step.getActions()) {
                if (action.primary) {
                    primaryAction = action;
                    break;
                }
            }

            if (primaryAction == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).",
                        step.getId(), transaction.getId(), transaction.getTransactionId());
                continue;
            }

            if (!TextUtils.isEmpty(transaction.getCallbackUrl())) {
                PendingAction actionItem = new PendingAction(transaction, step, primaryAction);
                PendingAction existingAction = null;
                for (PendingAction pendingAction : pendingActions) {
                    if (pendingAction.equals(actionItem)) {
                        existingAction = pendingAction;
                        break;
                    }
                }

                if (existingAction == null) {
                    newActions.add(actionItem);
                    pendingActions.add(actionItem);
                } else {
                    // Reuse the action which is already tracked.
                    newActions.add(existingAction);
                }
            } else {
                handleSdkCallback(transaction.getId(), transaction, step, primaryAction);
            }
        }

        if (newActions.isEmpty()) {
            return;
        }

        // Subscribed before any request is sent, so completion updates for these steps are
        // observed.
        transactionManager.addTransactionChangeListener(transactionListener);
        active = true;

        for (PendingAction actionItem : newActions) {
            sendActionRequest(actionItem);
        }

        // First progress report for the batch. Later ones come from events, failures and timeouts.
        notifyProcessResult();
    }

    /**
     * Process a single transaction step.
     */
    public void processStep(Transaction transaction, Transaction.TransactionStep step,
                            Transaction.Action action) {
        // Sends one chosen action and tracks it. Version-200 transactions take the untracked
        // processV2 path instead. Others must be plain transactions; the matching user copy is
        // then looked up by binder id, then the step by id, then the action by id. The
        // PendingAction holds the user copies because the change listener matches updates against
        // FormWidget items. Any missing copy logs and returns without a notification.
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})",
                transaction.getId(), transaction.getTransactionId(), step.getId(), action.id);

        // Checked before the idle clean-up and the type check, so version-200 calls leave tracked
        // state untouched.
        if (transaction.getVersion() == 200) {
            processV2(transaction, step, action, null);
            return;
        }

        if (!active) {
            pendingActions.clear();
        }

        if (transaction instanceof FormWidget) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        if (isActionFinished(transaction, step)) {
            // Action has finished, do nothing.
            return;
        }

        if (!TextUtils.isEmpty(transaction.getCallbackUrl())) {
            // Find the corresponding user transaction.
            FormWidget userTransaction = null;
            for (FormWidget item : transactionManager.getUserTransactions()) {
                // Matched by getId alone, the value logged as the binder.
                if (item.getId().equals(transaction.getId())) {
                    userTransaction = item;
                    break;
                }
            }
            if (userTransaction == null) {
                Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                        transaction.getId(), transaction.getTransactionId());
                return;
            }

            // Find the user step from user transaction's steps by step id.
            Transaction.TransactionStep userStep = null;
            for (Transaction.TransactionStep item : userTransaction.getSteps()) {
                if (item.getId() == step.getId()) {
                    userStep = item;
                    break;
                }
            }
            if (userStep == null) {
                Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                        step.getId(), transaction.getId(), transaction.getTransactionId());
                return;
            }

            // Find the user action by action id.
            Transaction.Action userAction = null;
            for (Transaction.Action action1 : userStep.getActions()) {
                if (action1.id.equals(action.id)) {
                    userAction = action1;
                    break;
                }
            }
            if (userAction == null) {
                Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                        action.id, transaction.getId(), transaction.getTransactionId(), step.getId());
                return;
            }

            List<PendingAction> newActions = new ArrayList<>(1);
            PendingAction actionItem = new PendingAction(userTransaction, userStep, userAction);
            // An equal action already tracked is re-sent instead of adding a duplicate.
            for (PendingAction pendingAction : pendingActions) {
                if (pendingAction.equals(actionItem)) {
                    newActions.add(pendingAction);
                    break;
                }
            }
            if (newActions.isEmpty()) {
                pendingActions.add(actionItem);
                newActions.add(actionItem);
            }

            transactionManager.addTransactionChangeListener(transactionListener);
            active = true;
            sendActionRequest(newActions.get(0));
            notifyProcessResult();
        } else {
            handleSdkCallback(transaction.getId(), transaction, step, action);
        }

    }

    /**
     * Process a single transaction step.
     */
    public void processV2(Transaction transaction, Transaction.TransactionStep step,
                          Transaction.Action action, ResultListener result) {
        // The host callback takes priority even when a callback URL exists. With neither, the call
        // returns without telling the listener. No PendingAction or timeout is created, and
        // success reports nothing. Only failures reach the listener, as (1,0,1) through
        // notifyFailure, which ignores a null listener.
        if (handleSdkCallback(transaction.getId(), transaction, step, action)) {
            Log.d(TAG, "processV2: callback to parent app");
            return;
        }

        String apiUrl = transaction.getCallbackUrl();
        if (TextUtils.isEmpty(apiUrl)) {
            return;
        }

        String body = buildActionBody(transaction, step, action);
        if (body == null) {
            notifyFailure(result);
            return;
        }

        long timeoutMillis = transaction.getTimeout();
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(apiUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Log.d(TAG, "processV2 send request for {}, receive response({})", describeAction(transaction, step,
                        action), response);

                // A reply arriving after the step finished is not reported as a failure.
                if (isActionFinished(transaction, step)) {
                    // Action has finished before, return immediately.
                    response.close();
                    return;
                }

                if (response.code() != 200) {
                    response.close();
                    notifyFailure(result);
                } else {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // Same rule as the tracked path: only an "error" object without a
                        // non-empty "message" counts as failure.
                        if (json.optJSONObject("error") != null) {
                            String errorMsg = json.optString("message", "");
                            if (TextUtils.isEmpty(errorMsg)) {
                                notifyFailure(result);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "processV2 send request for " + describeAction(transaction, step, action)
                                + ", parse response caught exception.", e);
                        notifyFailure(result);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "processV2 send request for " + describeAction(transaction, step, action)
                        + " caught exception, {}", e);

                if (isActionFinished(transaction, step)) {
                    // Action has finished before, return immediately.
                    return;
                }

                notifyFailure(result);
            }
        });
    }

    public void addResultListener(ResultListener listener) {
        resultListeners.add(listener);
    }

    /**
     * Drops finished actions and re-sends those that expired; actions still in flight are left
     * alone. Returns without subscribing or notifying when there is nothing to retry.
     */
    public void processPending() {
        Iterator<PendingAction> iterator = pendingActions.iterator();
        List<PendingAction> pendings = new ArrayList<>(pendingActions.size());
        while (iterator.hasNext()) {
            PendingAction pendingAction = iterator.next();
            if (pendingAction.isFinished()) {
                // Removal goes through the iterator because the set is being iterated.
                iterator.remove();
            } else if (pendingAction.isReadyToRetry()) {
                pendings.add(pendingAction);
            }
        }

        if (pendings.isEmpty()) {
            return;
        }

        transactionManager.addTransactionChangeListener(transactionListener);
        active = true;

        for (PendingAction action : pendings) {
            sendActionRequest(action);
        }

        notifyProcessResult();
    }

    public void removeResultListener(ResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Called by the transaction manager. It cancels every timeout, forgets all actions and
     * listeners, unsubscribes from both listener channels, and drops the singleton. A queued
     * MSG_PROCESS that runs afterwards returns early in notifyProcessResult, because the set is
     * empty and active is false.
     */
    @Override
    public void onChanged() {
        for (PendingAction action : pendingActions) {
            handler.removeMessages(action.messageId);
        }
        pendingActions.clear();
        resultListeners.clear();
        transactionManager.removeTransactionChangeListener(transactionListener);
        transactionManager.removeListener(this);
        active = false;
        instance = null;
    }

    /**
     * One tracked request for a step's action. The action is in flight until it finishes, or
     * expires and waits for processPending to retry it.
     */
    public static class PendingAction {
        /**
         * Ids start at 1000 so timeout messages never collide with MSG_PROCESS (1). Each
         * construction takes the next id, including probe instances built only for duplicate
         * lookup. For example, the first action gets 1000 and the second 1001.
         */
        private static int nextMessageId = 1000;

        private static int MSG_PROCESS = 1;

        private final FormWidget transaction;
        private final Transaction.TransactionStep step;
        private final Transaction.Action action;
        private final int messageId;
        /**
         * Set on an HTTP failure, a rejected reply or a timeout; cleared by sendActionRequest
         * before each attempt.
         */
        private boolean expired = false;

        PendingAction(FormWidget transaction, Transaction.TransactionStep step, Transaction.Action action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            messageId = nextMessageId++;
        }

        /**
         * Two actions are equal when the transaction is equal, the step ids match and the action
         * ids match. The duplicate scans in processAll and processStep rely on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingAction that = (PendingAction) o;
            return Objects.equals(transaction, that.transaction) &&
                    step.getId() == that.step.getId() &&
                    Objects.equals(action.id, that.action.id);
        }

        public boolean isFinished() {
            return transaction.isCompleted() || step.isCompleted();
        }

        /**
         * True only for an open transaction, a step with status 0, and an expired flag. For
         * example, an expired action whose step has since received a status returns false.
         */
        public boolean isReadyToRetry() {
            if (transaction.isCompleted()) { // Already finished.
                return false;
            }

            if (step.getStatus() != 0) { // Step status already set.
                return false;
            }

            return expired; // Retry if expired.
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @Override
        public String toString() {
            return describeAction(transaction, step, action);
        }
    }

    /**
     * Progress callbacks carry the total tracked, the number finished, and the number failed and
     * awaiting retry. Untracked processV2 failures arrive as (1,0,1).
     */
    public interface ResultListener {
        /** Listeners override this or reportProcessingResult (the dashboard's name for it). */
        default void onProgress(int total, int processed, int failure) {
            reportProcessingResult(total, processed, failure);
        }

        default void reportProcessingResult(int total, int processed, int failure) {
        }
    }

    /**
     * Runs on the looper of the thread that created the manager. That is where progress
     * notifications and timeout checks happen.
     */
    @SuppressLint("HandlerLeak")
    private class ProcessHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A deferred notification from expireAndProcess, coalesced so that several expirations
            // produce one report.
            if (msg.what == PendingAction.MSG_PROCESS) {
                notifyProcessResult();
                return;
            }

            // Any message other than MSG_PROCESS is a timeout. The tracked action whose message id
            // matches, if neither finished nor already expired, is marked expired, at most one per
            // message, followed by a single notification.
            for (PendingAction pendingAction : pendingActions) {
                if (pendingAction.messageId != msg.what) {
                    continue;
                }

                if (pendingAction.isFinished()) {
                    continue;
                }

                if (pendingAction.isReadyToRetry()) {
                    continue;
                }

                Log.d(TAG, "Processing timeout: {}", pendingAction);

                pendingAction.expired = true;
                notifyProcessResult();
                return;
            }
            // Messages that match no eligible action fall through to the default handling.
            super.handleMessage(msg);
        }
    }
}
