/*
 * Turns user actions on one transaction (titles, due dates, steps, assignees, references, workflow
 * folders) into requests for the shared SDK client, and relays the server's replies and live
 * change pushes to a listener. subscribeBinder must run first, because nearly every request reads
 * the bound transaction's object id and item id. Most actions build one Request with a fresh
 * random request id and send it once, with the caller's callback wrapped by ApiCallbacks.
 * loadMembersFiltered and release open long-lived subscriptions instead, which feed the private
 * handlers until dispose unsubscribes them. The reference handlers share a cache keyed by
 * reference id and a fetch-all flag.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.SdkClient;

import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.callbacks.DueConfig;

import app.model2.BaseEntity;
import app.model2.BaseObject;
import app.model2.BinderReference;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.Transaction;
import app.model2.TxnResource;
import app.model2.WorkflowStep;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.data.BoardTemplate;

import app.base.StringHelper;

/**
 * Holds one bound transaction and listener at a time, plus the ids of at most one reference
 * subscription and one step subscription, so dispose can cancel both.
 */
public class BinderTransactionInteractor implements BinderActionInteractor {

    private static final String TAG = "BinderTransactionInteractor";

    /**
     * Set only by subscribeBinder; every request builder dereferences it, so calling them before
     * binding fails with a null pointer.
     */
    private Transaction transaction;
    /**
     * May stay null; the update handlers check it before dispatching and simply drop the change
     * sets when no listener is bound.
     */
    private BinderActionListener listener;

    private final SdkClient apiClient;
    private String referencesSubscriptionId;
    /**
     * Cache of reference objects, filled by both the initial list response and later ADD pushes,
     * so an id seen twice maps to the same instance; DELETE pushes remove entries.
     */
    private Map<String, BinderReference> referencesById;
    private String stepsSubscriptionId;

    /**
     * Written by loadMembersFiltered and read later by both reference handlers, so it decides
     * which references they keep until the next load.
     */
    private boolean fetchAll = false;

    /**
     * Takes the client from the global app context once; the same instance is used to send,
     * subscribe and unsubscribe.
     */
    public BinderTransactionInteractor() {
        apiClient = AppContext.getClient();
        this.referencesById = new HashMap<>();
    }

    @Override
    public void subscribeBinder(Transaction binder, BinderActionListener listener) {
        // Only stores the pair; no request or subscription is started here.
        this.transaction = binder;
        this.listener = listener;
    }

    @Override
    public void dispose() {
        // Each id is cleared after unsubscribing, so a second dispose call does nothing.
        if (!StringHelper.isEmpty(stepsSubscriptionId)) {
            this.apiClient.unsubscribe(stepsSubscriptionId);
            stepsSubscriptionId = null;
        }
        if (!StringHelper.isEmpty(referencesSubscriptionId)) {
            this.apiClient.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /**
     * Sends a reference-creation request that links the given file to the bound transaction,
     * flagged with whether it is a reply. The client is fetched again from the app context here
     * rather than read from the field.
     */
    @Override
    public void updateOwner(Document2 file, boolean isReply, ResultCallback<Void> callback) {
        final Request req = new Request("CREATE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("file_id", file.getId());
        req.addDataItem("is_reply", isReply);

        Log.d(TAG, "createReferences, req={}", req);
        AppContext.getClient().sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Records a view time for one step of the bound transaction; the server fills in the time, as
     * only the step id is sent.
     */
    @Override
    public void updateViewTime(String stepId, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_TRANSACTION_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("step_id", stepId);

        Log.d(TAG, "updateTransactionViewTime, req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void loadMembers(final ResultCallback<List<BinderReference>> callback) {
        // Shorthand that keeps only the default reference kinds (the handlers' type 0 and 5
        // filter) by passing fetchAll as false.
        loadMembersFiltered(false, callback);
    }

    @Override
    public void loadMembersFiltered(boolean fetchAll, final ResultCallback<List<BinderReference>> callback) {
        // Stored before the subscription opens, because the handlers read the flag when the first
        // response arrives.
        this.fetchAll = fetchAll;
        // cancel current reference subscription if any
        cancelReferenceSubscription();

        final Request req = new Request("RETRIEVE_LIST");
        // The subscription id doubles as the request id, which is how the client routes the
        // initial reply to onResponse and later pushes to onUpdate on this callback.
        referencesSubscriptionId = UUID.randomUUID().toString();
        // The callback must be registered before subscribe sends the request, otherwise an early
        // reply would find no registered handler.
        apiClient.registerSubscription(referencesSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String s) {
                handleReferencesUpdate(response);
            }

            @Override
            public void onResponse(Response response, String s) {
                handleReferencesResponse(response, callback);
            }
        });

        req.setRequestId(referencesSubscriptionId);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        apiClient.subscribe(req);
    }

    @Override
    public void removeItemsByIds(List<String> itemIds, ResultCallback<Void> callback) {
        // Asks the server to reopen the listed steps; all ids go in one request, and an empty list
        // is sent as is.
        Request request = new Request("REOPEN_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.addDataItem("step_ids", itemIds);

        Log.d(TAG, "reopen step, req={}", request);
        apiClient.sendRequest(request, ApiCallbacks.wrap(callback));

    }

    @Override
    public void createItem(String title, String subTitle, long dueSec, int status, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, final ItemMerger steps, boolean forceGeneratingFeed, boolean forceGeneratingReopenFeed, boolean enableBoardPreparation, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback) {
        DueConfig dueConfig = null;
        // The value -1 means no due date change; any other value, 0 included, becomes a due config
        // with that expiration and a zero timeframe.
        if(dueSec != -1) {
            dueConfig = new DueConfig(dueSec, 0);
        }
        // Weekends are passed as false rather than null, so the exclude_weekends field is always
        // part of the resulting update.
        updateItem(title, subTitle, dueConfig, false, status, hasCustomFolder, customFolderName, createAttachmentFolder, customData, steps, forceGeneratingFeed, forceGeneratingReopenFeed, enableBoardPreparation, isEnablePreparation, editor, isEnableDecline, callback);
    }

    @Override
    public void removeItem(Folder folder, ResultCallback<Void> callback) {
        // Moves the transaction's attachments into the given folder; only the target folder id is
        // sent.
        Request request = new Request("MOVE_TRANSACTION_ATTACHMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.addDataItem("to_folder_id", folder.getId());

        Log.d(TAG, "moveAttachments: req={}", request);
        apiClient.sendRequest(request, ApiCallbacks.wrap(callback));

    }

    @Override
    public void updateItem(String title, String subTitle, DueConfig dueConfig, Boolean excludeWeekends, int status, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, final ItemMerger steps, boolean forceGeneratingFeed, boolean forceGeneratingReopenFeed, boolean enableBoardPreparation, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback) {
        // Builds a single partial update: each optional argument adds its field only when set
        // (non-null, non-empty, nonzero or true), and dataChanged tracks whether any did.
        final Request req = new Request("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        boolean dataChanged = false;
        // title changed?
        if (title != null) {
            Log.d(TAG, "updateBaseObj: title changed");
            dataChanged = true;
            req.addDataItem("title", title);
        }

        // description changed?
        if (subTitle != null) {
            Log.d(TAG, "updateBaseObj: description changed");
            dataChanged = true;
            req.addDataItem("sub_title", subTitle);
        }

        // dueConfig changed?
        if (dueConfig != null) {
            Log.d(TAG, "updateBaseObj: due config changed");
            dataChanged = true;
            req.addDataItem("expiration_date", dueConfig.getExpirationDate());
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }

        // exclude weekends option changed?
        if (excludeWeekends != null) {
            Log.d(TAG, "updateBaseObj: exclude weekends option changed");
            dataChanged = true;
            req.addDataItem("exclude_weekends", excludeWeekends);
        }

        // status changed?
        if (status != 0) {
            Log.d(TAG, "updateBaseObj: set status");
            dataChanged = true;
            req.addDataItem("status", status);
        }

        if (hasCustomFolder != null) {
            req.addDataItem("has_custom_folder", hasCustomFolder);
            dataChanged = true;
        }

        if (isEnableDecline != null) {
            req.addDataItem("enable_decline", isEnableDecline);
            dataChanged = true;
        }

        if(!TextUtils.isEmpty(customFolderName)) {
            req.addDataItem("custom_folder_name", customFolderName);
            dataChanged = true;
        }

        if(createAttachmentFolder) {
            req.addDataItem("create_attachment_folder", Boolean.TRUE);
            dataChanged = true;
        }

        // customData changed?
        if (!TextUtils.isEmpty(customData)) {
            Log.d(TAG, "updateBaseObj: set custom data");
            dataChanged = true;
            req.addDataItem("custom_data", customData);
        }

        // Always added, yet it does not count as a change; it is sent only when another field
        // changed or this flag is true.
        req.addDataItem("is_prepare_ready", enableBoardPreparation);

        // Sent only when it differs from the transaction's current setting, so repeating the
        // current value adds nothing.
        if (isEnablePreparation != null && isEnablePreparation != transaction.isPreparationEnabled()) {
            req.addDataItem("enable_preparation", isEnablePreparation);
            dataChanged = true;
        }

        // Turning preparation off clears both editor ids with empty strings, but only when the
        // transaction currently has an editor.
        if (isEnablePreparation != null && !isEnablePreparation && transaction.getEditor() != null) {
            req.addDataItem("editor_user_id", "");
            req.addDataItem("editor_team_id", "");
            dataChanged = true;
        } else if (isEnablePreparation != null && isEnablePreparation && editor != transaction.getEditor()) {

            // Only a team BoardUser is addressed by team id; every other editor is sent by user
            // id.
            if (editor instanceof BoardUser && ((BoardUser) editor).isTeam()) {
                req.addDataItem("editor_team_id", editor.getTeamId());
            } else {
                req.addDataItem("editor_user_id", editor.getUserId());
            }
            dataChanged = true;
        }

        // steps or groups changed?
        if (steps != null && !enableBoardPreparation) {

            JSONArray stepsData = new JSONArray();
            JSONArray groupsData = new JSONArray();

            // The merger fills both arrays from the current transaction and returns whether
            // anything differs; empty arrays are left out of the request.
            if (steps.merge(this.transaction, stepsData, groupsData)) {

                if (stepsData.length() > 0) {
                    req.addDataItem("steps", stepsData);
                }

                if (groupsData.length() > 0) {
                    req.addDataItem("step_groups", groupsData);
                }

                // Ensures the request carries a data object, even an empty one, whenever the
                // merger reported a change.
                if (!req.hasData()) {
                    req.setData(new JSONObject());
                }

                dataChanged = true;
            }
        }

        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", Boolean.valueOf(forceGeneratingFeed));
        if (forceGeneratingFeed) {
            req.addDataItem("force_generate_feed", Boolean.TRUE);
            dataChanged = true;
        }

        if (forceGeneratingReopenFeed) {
            req.addDataItem("force_generate_reopen_feed", Boolean.TRUE);
            dataChanged = true;
        }

        // Example: all optional arguments null, status 0, no flags set and preparation off, so
        // nothing is sent and the callback receives false. With preparation on, the request goes
        // out even with no other change.
        if (!dataChanged && !enableBoardPreparation) {
            // data is not changed
            if (callback != null) {
                Log.d(TAG, "updateBaseObj: no data changed");
                callback.onCompleted(false);
            }
        } else {
            Log.d(TAG, "updateBaseObj: req={}", req);
            // Replies go to handleBaseObjResponse, which turns success into true for the caller.
            this.apiClient.sendRequest(req, (response, s) -> handleBaseObjResponse(callback, response, s));
        }

    }

    @Override
    public void updateItemDetail(final Transaction.TransactionStep step, String toUserId, String toTeamId, Boolean suppressFeed, final ResultCallback<Void> callback) {
        // Moves the assignment of one step from its current assignee to the given user and/or
        // team; both targets are optional and both are sent when both are given.
        final Request request = new Request("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getObjectId());

        final JSONArray items = new JSONArray();
        final JSONObject item = new JSONObject();
        try {
            item.put("item_id", transaction.getId());
            final JSONArray steps = new JSONArray();
            steps.put(step.getId());
            item.put("steps", steps);
            items.put(item);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // With no current assignee, neither from_user nor from_team is sent.
        BoardUser fromUser = step.getAssignee();
        if (fromUser != null) {
            if (fromUser.isTeam()) {
                request.addDataItem("from_team", fromUser.getTeamId());
            } else {
                request.addDataItem("from_user", fromUser.getUserId());
            }
        }

        if (!TextUtils.isEmpty(toUserId)) {
            request.addDataItem("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(toTeamId)) {
            request.addDataItem("to_team", toTeamId);
        }

        request.addDataItem("transactions", items);

        // Sent as a request argument rather than in the data body, and passed through even when
        // null.
        request.addArg("supress_feed", suppressFeed);

        Log.d(TAG, "setAssignee(), req={}", request);
        apiClient.sendRequest(request, ApiCallbacks.wrap(callback));

    }

    @Override
    public void updateDueTime(long dueTime, ResultCallback<Boolean> callback) {
        // Example trace: this goes through createBinderWithOptions and createItem to updateItem
        // with status 0. Since decline is passed as false rather than null, enable_decline is
        // always added, so even updateDueTime(-1) sends a request instead of answering false.
        createBinderWithOptions(null, null, dueTime, null, null, false, null, null, false, false, false, null, null, Boolean.FALSE, callback);
    }

    @Override
    public void createBinderWithOptions(String title, String subTitle, long dueTime, Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData, final ItemMerger mergeSteps, boolean forceGenerateFeed, boolean forceGenerateReopenFeed, boolean isPrepared, Boolean isEnablePreparation, BaseEntity editor, Boolean isEnableDecline, ResultCallback<Boolean> callback) {
        // Status 0 makes updateItem leave the status field out.
        createItem(title, subTitle, dueTime, 0, hasCustomFolder, customFolderName, createAttachmentFolder, customData, mergeSteps, forceGenerateFeed, forceGenerateReopenFeed, isPrepared, isEnablePreparation, editor, isEnableDecline, callback);

    }

    @Override
    public void markAsCompleted(String customResult, ResultCallback<Void> callback) {
        // Completes the whole transaction by sending fixed detail-status and status values; the
        // custom result is added only when non-empty.
        Request req = new Request("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("detail_status", 50);
        req.addDataItem("status", 30);
        if (!TextUtils.isEmpty(customResult)) {
            req.addDataItem("custom_result", customResult);
        }
        Log.i(TAG, "markAsCompleted(), req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    /**
     * Submits a step action with no custom action or custom result and with feed suppression off.
     */
    public void submitStepAction(Transaction.TransactionStep step, Transaction.Action action, int status, String customData, ResultCallback<Void> callback) {
        updateItemStatus(step, action, status, null, customData,null,false, callback);
    }

    @Override
    public void updateItemStatus(Transaction.TransactionStep step, Transaction.Action action, int status, String customAction, String customData, String customResult,boolean supressFeed, final ResultCallback<Void> callback) {
        Request req = new Request("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("step_id", step.getId());
        // a manual completion is not bound to a button
        if (TextUtils.isEmpty(customAction)
                || !customAction.contains("MANUAL_COMPLETE_ACTION")) {
            req.addDataItem("btn_id", action.id);
        }
        // A negative status leaves the field out, which lets callers submit without changing the
        // step status.
        if (status >= 0) {
            req.addDataItem("status", status);
        }
        if (!TextUtils.isEmpty(customAction)) {
            req.addDataItem("custom_action", customAction);
        }
        if (!TextUtils.isEmpty(customData)) {
            req.addDataItem("custom_data", customData);
        }
        if (!TextUtils.isEmpty(customResult)){
            req.addDataItem("custom_result", customResult);
        }
        req.addArg("supress_feed",supressFeed);
        Log.d(TAG, "submit step, req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void setItemStatus(final Transaction.TransactionStep step, final Transaction.Action action, final int status, final ResultCallback<Void> callback) {
        // Sends the same transaction-level values as markAsCompleted, plus a fixed status for the
        // given step. The action and status parameters are not part of the request.
        final Request req = new Request("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("detail_status", 50);
        req.addDataItem("status", 30);

        try {
            final JSONArray items = new JSONArray();
            final JSONObject item = new JSONObject();
            item.put("step_id", step.getId());
            // The step's status is fixed at 20 regardless of the status argument.
            item.put("status", 20);
            items.put(item);
            req.addDataItem("steps", items);
        } catch (JSONException e) {
            // Failures here are rethrown unchecked, unlike the transfer methods, which report them
            // through the callback.
            throw new RuntimeException(e);
        }

        Log.d(TAG, "reviewerCompletedStep(), req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }


    /**
     * Attaches an external resource by name and URL; the client uuid is sent alongside so the
     * client side can match the resource to its local entry.
     */
    public void uploadResource(final TxnResource resource, final ResultCallback<Void> callback) {
        final Request req = new Request("UPLOAD_TRANSACTION_RESOURCE_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("name", resource.getName());
        req.addDataItem("url", resource.getUrl());
        req.addDataItem("client_uuid", resource.getClientUuid());

        Log.d(TAG, "uploadResource: req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void updateMember(final BoardUser member, final String toUserId, final String toTeamId, Boolean supressFeed, final ResultCallback<Void> callback) {
        final Request request = new Request("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getObjectId());

        // The member must be non-null; a team member is identified by team id, anyone else by user
        // id.
        if (member.isTeam()) {
            request.addDataItem("from_team", member.getTeamId());
        } else {
            request.addDataItem("from_user", member.getUserId());
        }

        if (!TextUtils.isEmpty(toUserId)) {
            request.addDataItem("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(toTeamId)) {
            request.addDataItem("to_team", toTeamId);
        }

        request.addArg("supress_feed", supressFeed);
        request.addDataItem("is_transfer_editor", Boolean.TRUE);
        // Unlike a step transfer, the transaction entry carries only the item id and no step list.
        final JSONArray items = new JSONArray();
        final JSONObject item = new JSONObject();
        try {
            item.put("item_id", transaction.getId());
            items.put(item);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }

            return;
        }
        request.addDataItem("transactions", items);

        Log.d(TAG, "setEditor(), req={}", request);
        apiClient.sendRequest(request, ApiCallbacks.wrap(callback));
    }

    @Override
    public void refresh(ResultCallback<Void> callback) {
        // Asks the server to reset the transaction's status; only the ids are sent.
        Request req = new Request("RESET_TRANSACTION_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        Log.d(TAG, "reset: req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void moveItem(Transaction.TransactionStep step, Transaction.Action action, String customData, ResultCallback<Void> callback) {
        // Submits a step with only custom data: no button id and no status are sent, and the feed
        // is always suppressed.
        Request req = new Request("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("step_id", step.getId());
        req.addDataItem("custom_data", customData);
        req.addArg("supress_feed", Boolean.TRUE);

        Log.d(TAG, "submitStepCustomData, req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void setPublic(boolean isGenerateReopenEvent, ResultCallback<Void> callback) {
        // Reopens the whole transaction; the flag only decides whether the server is asked to
        // force a reopen event.
        Request req = new Request("REOPEN_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        if (isGenerateReopenEvent) {
            req.addDataItem("force_generate_reopen_event", Boolean.TRUE);
        }

        Log.d(TAG, "reopen: req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void replaceTransaction(String fromBoardId, long fromSequence, String title, String subTitle, DueConfig dueConfig, Boolean excludeWeekends, ResultCallback<Void> callback) {
        // Names the target by sequence instead of item id: the transaction with the given sequence
        // on the source board replaces the bound one, and the feed is always suppressed.
        Request req = new Request("REPLACE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.addDataItem("from_board_id", fromBoardId);
        req.addDataItem("from_transaction_sequence", fromSequence);
        req.addDataItem("to_transaction_sequence", transaction.getSequence());
        req.addArg("supress_feed", Boolean.TRUE);
        // A title is sent only when non-empty, while a non-null subtitle is sent even when empty,
        // so a subtitle can be cleared but a title cannot.
        if (!TextUtils.isEmpty(title)) {
            req.addDataItem("title", title);
        }
        if (subTitle != null) {
            req.addDataItem("sub_title", subTitle);
        }
        if (dueConfig != null) {
            req.addDataItem("expiration_date", dueConfig.getExpirationDate());
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        if (excludeWeekends != null) {
            req.addDataItem("exclude_weekends", excludeWeekends);
        }

        Log.d(TAG, "replaceTransaction: req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void setReminderTime(long alarmTime, ResultCallback<Void> callback) {
        // Sends the reminder time unchanged; its unit is whatever the caller and server agree on.
        Request req = new Request("TRANSACTION_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("reminder_time", alarmTime);

        Log.d(TAG, "setReminderTime, req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void createFolder(WorkflowStep step, String name, String description, DueConfig dueConfig, Boolean excludeWeekends, Boolean hasCustomFolder, String customFolderName, Boolean parallelWithPreviousFolder, BoardTemplate template, boolean suppressFeed, boolean enableBoardPreparation, boolean isEnableDecline, ResultCallback<Void> callback) {

        // Updates a workflow step, addressed through its workflow rather than through the bound
        // transaction.
        Request req = new Request("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // A null step falls back to the bound transaction's workflow step.
        if (step == null) {
            step = transaction.getWorkflowStep();
        }
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflowId());
        req.addDataItem("step_id", step.getId());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        req.addDataItem("description", description);

        // With feed suppression on, only the step id, name and description are sent, and template,
        // due, folder and preparation settings are ignored.
        if (suppressFeed) {
            req.addArg("supress_feed", Boolean.TRUE);
        } else {
            // A null parallel flag is sent as false.
            req.addDataItem("is_parallel_with_prev_step", parallelWithPreviousFolder != null && parallelWithPreviousFolder.booleanValue());

            // The transaction settings are gathered into a nested JSON object and sent as a string
            // field rather than as nested data.
            final JSONObject content = new JSONObject();
            try {
                if (!TextUtils.isEmpty(name)) {
                    content.put("title", name);
                }

                if (description != null) {
                    content.put("sub_title", description);
                }

                if (dueConfig != null) {
                    content.put("expiration_date", dueConfig.getExpirationDate());
                    content.put("due_in_timeframe", dueConfig.getDueInTimeframe());
                }

                if (excludeWeekends != null) {
                    content.put("exclude_weekends", excludeWeekends);
                }

                if(hasCustomFolder != null) {
                    content.put("has_custom_folder", hasCustomFolder);
                }

                if(!TextUtils.isEmpty(customFolderName)) {
                    content.put("custom_folder_name", customFolderName);
                }

                content.put("enable_decline", isEnableDecline);

                final JSONArray arr = new JSONArray();
                // Template must be non-null on this path. A template board id makes the server
                // copy from that board, so its view token and the template transaction's sequence
                // and sorted steps go with it.
                if (!TextUtils.isEmpty(template.getTemplateBoardId())) {
                    req.addDataItem("tmp_board_id", template.getTemplateBoardId());
                    req.addDataItem("tmp_board_view_token", template.getViewToken());

                    Transaction txn = template.getTransaction();
                    if (txn != null) {
                        content.put("sequence", txn.getSequence());

                        fillFlowStepRequest(txn, arr);
                        content.put("steps", arr);
                    } else {
                        Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                    }
                }

                if (!TextUtils.isEmpty(template.getCustomData())) {
                    content.put("custom_data", template.getCustomData());
                }

                if (!TextUtils.isEmpty(template.getSubType())) {
                    content.put("sub_type", template.getSubType());
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            // Keeps the transaction field out when nothing was put into the object.
            if (content.length() > 0) {
                req.addDataItem("transaction", content.toString());
            }

            // Without board preparation, the preparation switch and editor come from the template;
            // a template with preparation disabled clears both editor ids.
            if (!enableBoardPreparation) {
                req.addDataItem("enable_preparation", template.isPreparationEnabled());
                BaseEntity editor = template.getEditor();
                if (!template.isPreparationEnabled()) {
                    req.addDataItem("editor_team_id", "");
                    req.addDataItem("editor_user_id", "");
                } else if (template.isPreparationEnabled()&& editor != null) {

                    if (editor instanceof BoardUser && ((BoardUser) editor).isTeam()) {
                        req.addDataItem("editor_team_id", editor.getTeamId());
                    } else {
                        req.addDataItem("editor_user_id", editor.getUserId());
                    }
                }
            }

            // Always sent on this path, true or false.
            req.addDataItem("is_prepare_ready", enableBoardPreparation);
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void deleteReferences(List<BinderReference> references, ResultCallback<Void> callback) {
        // Only the reference ids are sent; an empty list produces a request with an empty id list.
        List<String> ids = new ArrayList<String>(references.size());
        for (BinderReference reference : references) {
            ids.add(reference.getId());
        }

        Request req = new Request("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("references", ids);
        Log.d(TAG, "delete references, req={}", req);
        apiClient.sendRequest(req, ApiCallbacks.wrap(callback));
    }

    @Override
    public void release() {
        // Subscribes to step changes of the bound transaction; the initial reply is ignored and
        // only later pushes reach handleFoldersUpdate.
        stepsSubscriptionId = UUID.randomUUID().toString();
        this.apiClient.registerSubscription(stepsSubscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String s) {
                handleFoldersUpdate(response);
            }

            @Override
            public void onResponse(Response response, String s) {
            }
        });

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(stepsSubscriptionId);
        req.setItemId(transaction.getId());
        req.setObjectId(transaction.getObjectId());
        req.addDataItem("property", "steps");
        req.setSubscribe(true);
        apiClient.subscribe(req);
    }

    /**
     * Turns a reference push into added, updated and removed sets. Non-success pushes are dropped
     * silently.
     */
    private void handleReferencesUpdate(Response response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderReference> added = new ArrayList<>();
            List<BinderReference> updated = new ArrayList<>();
            List<BinderReference> removed = new ArrayList<>();

            final ResponseData content = response.getContent();
            if (content != null) {
                final List<ResponseData> items = content.getList("transaction_references");
                if (items != null) {
                    for (final ResponseData item : items) {
                        String id = item.getString("id");
                        String op = item.getString("operation");
                        if ("ADD".equals(op)) {
                            // An ADD for an id already cached reuses that instance, so repeated
                            // ADDs report the same object.
                            BinderReference ref = this.referencesById.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(this.transaction.getObjectId());

                                // The type test runs on a freshly created reference. When it
                                // fails, the reference is neither cached nor reported, so later
                                // UPDATE or DELETE pushes for that id are ignored.
                                if (fetchAll || ref.getType() == 0 || ref.getType() == 5) {
                                    this.referencesById.put(id, ref);
                                }
                            }

                            if (fetchAll || ref.getType() == 0 || ref.getType() == 5) {
                                added.add(ref);
                            }

                        } else if ("UPDATE".equals(op)) {

                            // Only cached references are reported as updated; unknown ids are
                            // skipped.
                            final BinderReference ref = this.referencesById.get(id);
                            if (ref != null) {

                                // update
                                updated.add(ref);
                            }

                        } else if ("DELETE".equals(op)) {

                            // Removing from the cache here keeps it in step with the server, so a
                            // later ADD for the same id builds a new object.
                            final BinderReference ref = this.referencesById.remove(id);
                            if (ref != null) {

                                // remove
                                removed.add(ref);
                            }
                        }
                    }
                }
            }

            // Each non-empty set goes to its own listener call in the fixed order added, updated,
            // removed: added to onMembersUpdated2, updated to onMembersRemoved2, removed to
            // onMembersLoaded.
            if (this.listener != null) {
                if (!added.isEmpty()) {
                    this.listener.onMembersUpdated2(added);
                }

                if (!updated.isEmpty()) {
                    this.listener.onMembersRemoved2(updated);
                }

                if (!removed.isEmpty()) {
                    this.listener.onMembersLoaded(removed);
                }
            }
        }
    }

    /**
     * Unlike the reference handler, keeps no cache: every pushed id becomes a new step object
     * bound to the transaction's object id.
     */
    private void handleFoldersUpdate(Response response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<Transaction.TransactionStep> updated = new ArrayList<>();
            List<Transaction.TransactionStep> added = new ArrayList<>();
            List<Transaction.TransactionStep> removed = new ArrayList<>();

            final ResponseData content = response.getContent();
            if (content != null) {
                final List<ResponseData> items = content.getList("steps");
                if (items != null) {
                    for (final ResponseData item : items) {
                        String id = item.getString("id");
                        // The step is built before the operation is read, so items with an unknown
                        // operation create a step that is then discarded.
                        Transaction.TransactionStep step = new Transaction.TransactionStep(transaction.getObjectId(), id);

                        String op = item.getString("operation");
                        if ("ADD".equals(op)) {

                            // added
                            added.add(step);

                        } else if ("UPDATE".equals(op)) {

                            // update
                            updated.add(step);

                        } else if ("DELETE".equals(op)) {

                            // removed
                            removed.add(step);

                        }
                    }
                }
            }

            // The sets are dispatched in the fixed order added, updated, removed, and empty sets
            // are not reported.
            if (this.listener != null) {
                if (!added.isEmpty()) {
                    this.listener.onItemsAdded(added);
                }

                if (!updated.isEmpty()) {
                    this.listener.onItemsUpdated(updated);
                }

                if (!removed.isEmpty()) {
                    this.listener.onItemsRemoved(removed);
                }
            }
        }
    }

    /**
     * Handles the first reply of the reference subscription and answers the loadMembersFiltered
     * callback. A null response returns without calling the callback at all.
     */
    private void handleReferencesResponse(Response response, final ResultCallback<List<BinderReference>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderReference> items = new ArrayList<>();

            final ResponseData content = response.getContent();
            if (content != null) {
                final List<ResponseData> members = content.getList("transaction_references");
                if (members != null) {
                    for (final ResponseData item : members) {
                        final String id = item.getString("id");
                        BinderReference ref = this.referencesById.get(id);
                        if (ref == null) {
                            // create the new reference
                            ref = new BinderReference();
                            ref.setId(id);
                            ref.setObjectId(this.transaction.getObjectId());
                            // The same type filter as for pushes decides what is cached, so both
                            // handlers agree on the visible set.
                            if (fetchAll || ref.getType() == 0 || ref.getType() == 5) {
                                this.referencesById.put(id, ref);
                            }
                        }

                        if (fetchAll || ref.getType() == 0 || ref.getType() == 5) {

                            // References with no linked objects are cached but left out of the
                            // result.
                            List<BaseObject> objects = ref.getReferences();
                            if (objects != null && !objects.isEmpty()) {
                                items.add(ref);
                            }
                        }
                    }
                }
            }

            // Sorted ascending by sequence; Long.compare avoids the overflow a subtraction of two
            // longs could cause.
            Collections.sort(items, new Comparator<BinderReference>() {
                @Override
                public int compare(BinderReference lhs, BinderReference rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });

            if (callback != null) {
                callback.onCompleted(items);
            }

        } else {
            if (callback != null) {
                // The server's error code and message are passed through unchanged.
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Called before each new reference load, so only one reference subscription is live at a time.
     */
    private void cancelReferenceSubscription() {
        if (!StringHelper.isEmpty(referencesSubscriptionId)) {
            this.apiClient.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }


    /**
     * Raw-typed callback: success always reports true, since a response means the update was sent
     * and applied.
     */
    private static void handleBaseObjResponse(final ResultCallback callback, final Response resp, final String s) {
        Log.d(TAG, "updateBaseObj: resp={}", resp);
        if (callback == null) return;
        if (resp.isSuccessful()) {
            callback.onCompleted(true);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Appends one JSON entry per template step, in ascending sequence order. The list returned by
     * getSteps is sorted in place.
     */
    public static void fillFlowStepRequest(Transaction txn, JSONArray arrContainer) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            List<Transaction.TransactionStep> steps = txn.getSteps();
            Collections.sort(steps, (step1, step2) -> BinderTransactionInteractor.compareStepsBySequence(step1, step2));

            for (Transaction.TransactionStep step : steps) {
                final JSONObject stepobj = new JSONObject();
                stepobj.put("sequence", step.getSequence());
                // The order number is sent as a string, unlike the numeric sequence.
                stepobj.put("order_number", String.valueOf(step.getOrderNumber()));
                // A step counts as team-assigned when its assignee is a team or merely carries a
                // team id; every step must have an assignee.
                if (step.getAssignee().isTeam() || !TextUtils.isEmpty(step.getAssignee().getTeamId())) {
                    stepobj.put("assignee_team_id", step.getAssignee().getTeamId());
                } else {
                    stepobj.put("assignee_user_id", step.getAssignee().getUserId());
                }
                stepobj.put("actions", step.getActions());
                stepobj.put("type", step.getType());
                arrContainer.put(stepobj);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Long.compare avoids the int overflow that subtracting two sequences could cause.
     */
    private static int compareStepsBySequence(Transaction.TransactionStep lhs, Transaction.TransactionStep rhs) {
        return Long.compare(lhs.getSequence(), rhs.getSequence());
    }
}
