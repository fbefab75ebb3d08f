/*
 * Builds transaction requests for one binder and sends them through the SdkClient taken from
 * AppContext. The requests create a transaction or template, copy one to another board, delete
 * one, or add and remove file attachments. Each sending call fills a Request with a fresh random
 * request id and the binder field's object id. It then hands sendRequest a lambda whose handler
 * turns the Response into a ResultCallback completion or error. setBinder must run before these
 * calls. The binder field is read both when a request is sent and, for creation, again when its
 * response arrives.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import core.AppContext;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Transaction;
import app.model2.User;
import model.ActionData;

public class TransactionListInteractor implements CommentLoader {

    /**
     * Taken once at construction; every request in this class goes out through it.
     */
    private final SdkClient requestDispatcher;

    /**
     * Supplies every request's object id. addAttachmentsTo and createTemplateOrTransaction answer
     * 406 when it is null. copyTransactionTo, deleteAttachments and deleteTransaction read it
     * directly, so they throw NullPointerException if setBinder has not run.
     */
    private Board binder;

    public TransactionListInteractor() {

        requestDispatcher = AppContext.getSdkClient();
    }

    /**
     * An instance method because it reads the binder field when the response arrives, not when the
     * request was sent. The new Transaction pairs that binder's object id with the returned
     * transaction_id. A success with no content completes with null.
     */
    private void onTransactionCreated(final ResultCallback<Transaction> callback, Response response, String requestId) {

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {

            Transaction transaction = null;

            ResponseData responseData = response.getContent();

            if (responseData != null) {

                String id = responseData.getString("transaction_id");

                transaction = Transaction.fromIds(binder.getObjectId(), id);
            }

            if (callback != null) {

                callback.onCompleted(transaction);
            }
        } else {

            if (callback != null) {

                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Static because the Transaction is built from the destination board passed in, so the copy is
     * identified within the board it was copied to. The response is parsed only when a callback
     * exists.
     */
    private static void onTransactionCopied(final ResultCallback<Transaction> callback, Board binder, Response response, String requestId) {

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {

            if (callback != null) {

                ResponseData responseData = response.getContent();

                Transaction transaction = null;

                if (responseData != null) {

                    String id = responseData.getString("transaction_id");

                    transaction = Transaction.fromIds(binder.getObjectId(), id);
                }

                callback.onCompleted(transaction);
            }
        } else {

            if (callback != null) {

                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Logs the response, then completes with null on success or forwards the error code and
     * message. With no callback it only logs.
     */
    private static void onAttachmentDeleted(final ResultCallback<Void> callback, Response response, String requestId) {

        Log.d("TransactionListInteractor", "delete attachment, resp={}", response);

        if (callback != null) {

            if (response.isSuccess()) {

                callback.onCompleted(null);
            } else {

                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Same shape as onAttachmentDeleted, with its own log message.
     */
    private static void onTransactionDeleted(final ResultCallback<Void> callback, Response response, String requestId) {

        Log.d("TransactionListInteractor", "delete transaction, resp={}", response);

        if (callback != null) {

            if (response.isSuccess()) {

                callback.onCompleted(null);
            } else {

                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Turns each id in transaction_references into a BinderReference carrying the transaction's
     * object id; for ids ["a", "b"] the callback gets two references. Missing content or a missing
     * list yields an empty list rather than null.
     */
    private static void onAttachmentsAdded(Transaction transaction, final ResultCallback<List<BinderReference>> callback, Response response, String requestId) {

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {

            List attachments = new ArrayList<>();

            ResponseData responseData = response.getContent();

            if (responseData != null) {

                List<String> feedIds = responseData.getStringList("transaction_references");

                if (feedIds != null) {

                    for (String feedId : feedIds) {

                        BaseObject attachment = new BinderReference();

                        attachment.setId(feedId);

                        attachment.setObjectId(transaction.getObjectId());

                        attachments.add(attachment);
                    }
                }
            }

            if (callback != null) {

                callback.onCompleted(attachments);
            }
        } else {

            if (callback != null) {

                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void addAttachmentTo(Board binder, Transaction transaction, Document2 fileObject, int source, String feedName, final ResultCallback<List<BinderReference>> callback) {

        Log.d("TransactionListInteractor", "addAttachmentTo: ");

        // Wraps the one file in a single-element list and shares all validation and sending with
        // addAttachmentsTo.
        addAttachmentsTo(binder, transaction, Collections.singletonList(fileObject), source, feedName, callback);
    }

    /**
     * Validation order: a null binder field gives 406 before the file list is examined, then an
     * empty list gives 400. A null list throws at isEmpty.
     */
    public void addAttachmentsTo(Board binder, Transaction transaction, List<Document2> fileObjects, int source, String feedName, final ResultCallback<List<BinderReference>> callback) {

        Log.d("TransactionListInteractor", "addAttachmentTo: ");

        if (this.binder == null) {

            Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");

            if (callback != null) {

                callback.onError(406, "invalid binder object");
            }
        } else {

            if (fileObjects.isEmpty()) {

                Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");

                if (callback != null) {

                    callback.onError(400, "invalid file objects");
                }
            } else {

                Request request = new Request("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");

                request.setRequestId(UUID.randomUUID().toString());

                // The request is always addressed to the binder field. The to_board_id below names
                // the target board, which falls back to that same binder when the argument is
                // null.
                request.setObjectId(this.binder.getObjectId());

                if (binder == null) {

                    binder = this.binder;
                }

                request.addDataItem("to_board_id", binder.getObjectId());

                request.addDataItem("transaction_sequence", transaction.getSequence());

                if (feedName != null) {

                    request.addDataItem("custom_data", feedName);
                }

                // Only source 5 marks the files as support files; any other value sends false.
                request.addDataItem("is_support_file", source == 5);

                List<String> ids = new ArrayList<>();

                // File ids are sent in list order, and duplicates pass through as given.
                for (Document2 fileObject : fileObjects) {

                    ids.add(fileObject.getId());
                }

                request.addDataItem("files", ids);

                // The lambda captures transaction so that the returned references get its object
                // id.
                requestDispatcher.sendRequest(request, (response, requestId) ->
                    onAttachmentsAdded(transaction, callback, response, requestId)
                );
            }
        }
    }

    /**
     * Copies the transaction into the given board, optionally reassigning steps whose status is
     * not 200, and reports the copy through onTransactionCopied.
     */
    @Override
    public void copyTransactionTo(Transaction transaction, Board binder, List<User> users, boolean suppressUserActivity, long reminderTime, final ResultCallback<Transaction> callback) {

        Log.d("TransactionListInteractor", "copyTransactionTo: ");

        Request request = new Request("COPY_TRANSACTION");

        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(this.binder.getObjectId());

        request.addDataItem("transaction_id", transaction.getId());

        // Users are handed out in order, one per step whose status is not 200, until the users run
        // out. Example: step statuses [200, 10, 10] with users [A] assign A to the second step and
        // leave the third unassigned. Users beyond the number of eligible steps are left out.
        if (users != null && !users.isEmpty()) {

            List<Transaction.TransactionStep> steps = transaction.getSteps();

            // If every step has status 200, steps is still sent, as an empty array.
            if (!steps.isEmpty()) {

                JSONArray stepsJson = new JSONArray();

                try {

                    int userCounts = 0;

                    for (Transaction.TransactionStep step : steps) {

                        if (step.getStatus() != 200 && userCounts < users.size()) {

                            JSONObject masterStepData = new JSONObject();

                            masterStepData.put("step_id", step.getId());

                            User userData = users.get(userCounts);

                            // A BoardUser that is a team is assigned by team id; every other user
                            // is assigned by user id.
                            if (userData instanceof BoardUser && ((BoardUser) userData).isTeam()) {

                                masterStepData.put("assignee_team_id", userData.getTeamId());
                            } else {

                                masterStepData.put("assignee_user_id", userData.getUserId());
                            }

                            stepsJson.put(masterStepData);

                            userCounts += 1;
                        }
                    }

                    request.addDataItem("steps", stepsJson);

                } catch (JSONException e) {
                    // A JSON failure is only logged. Because steps is added inside the try, the
                    // request then goes out with no steps entry.
                    Log.w("TransactionListInteractor", "", e);
                }
            }
        }

        // The destination board's object id is read directly, so the board argument must be
        // non-null.
        request.addDataItem("to_board_id", binder.getObjectId());

        if (suppressUserActivity) {

            request.addArgument("supress_user_activity", Boolean.TRUE);
        }

        // Only transactions of type 79 send reminder_time; for other types the reminderTime
        // argument is left out.
        if (transaction.getType() == 79) {

            request.addDataItem("reminder_time", reminderTime);
        }

        Log.d("TransactionListInteractor", "copyTransactionTo: req={}", request);

        requestDispatcher.sendRequest(request, (response, requestId) ->
            onTransactionCopied(callback, binder, response, requestId)
        );
    }

    /**
     * Sends one DELETE_TRANSACTION_REFERENCE request for all attachments, with their ids in list
     * order and the transaction id as the item id. An empty list still sends a request with no
     * references.
     */
    public void deleteAttachments(Transaction transaction, List<BinderReference> attachments, final ResultCallback<Void> callback) {

        List<String> feedIds = new ArrayList<>(attachments.size());

        for (BinderReference attachment : attachments) {

            feedIds.add(attachment.getId());
        }

        Request request = new Request("DELETE_TRANSACTION_REFERENCE");

        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(binder.getObjectId());

        request.setItemId(transaction.getId());

        request.addDataItem("references", feedIds);

        Log.d("TransactionListInteractor", "delete attachment, req={}", request);

        requestDispatcher.sendRequest(request, (response, requestId) ->
            onAttachmentDeleted(callback, response, requestId)
        );
    }

    public void setBinder(Board binder) {

        this.binder = binder;
    }

    public void createTransaction(ActionData actionData, final ResultCallback<Transaction> callback) {

        createTemplateOrTransaction(actionData, false, callback);
    }

    /**
     * When template is true the request adds is_template; otherwise it is built the same way as a
     * plain transaction.
     */
    public void createTemplateOrTransaction(ActionData actionData, boolean template, final ResultCallback<Transaction> callback) {

        Log.d("TransactionListInteractor", "createTransaction: actionData={}", actionData);

        if (binder == null) {

            Log.w("TransactionListInteractor", "createTransaction: invalid binder object");

            if (callback != null) {

                callback.onError(406, "invalid binder object");
            }
        } else {

            Request request = new Request("CREATE_TRANSACTION");

            request.setRequestId(UUID.randomUUID().toString());

            request.setObjectId(binder.getObjectId());

            if (template) {

                request.addDataItem("is_template", Boolean.TRUE);
            }

            request.addDataItem("type", actionData.type);

            if (!TextUtils.isEmpty(actionData.subType)) {

                request.addDataItem("sub_type", actionData.subType);
            }

            // title and subTitle are trimmed, so both must be non-null; the other scalar fields
            // are sent as given.
            request.addDataItem("title", actionData.title.trim());

            request.addDataItem("sub_title", actionData.subTitle.trim());

            request.addDataItem("expiration_date", actionData.expirationDate);

            request.addDataItem("due_in_timeframe", actionData.dueInTimeframe);

            request.addDataItem("exclude_weekends", actionData.excludeWeekends);

            // Every create request built here sends status 10.
            request.addDataItem("status", 10);

            request.addDataItem("steps", actionData.getStepsJson());

            request.addDataItem("enable_decline", actionData.enableDecline);

            // The folder name is sent only when hasCustomFolder is set; otherwise customFolderName
            // is left out.
            if (actionData.hasCustomFolder) {

                request.addDataItem("has_custom_folder", Boolean.TRUE);

                request.addDataItem("custom_folder_name", actionData.customFolderName);
            }

            // Optional string fields (sub_type above, custom_data and card) are skipped when null
            // or empty, as TextUtils.isEmpty decides.
            if (!TextUtils.isEmpty(actionData.customData)) {

                request.addDataItem("custom_data", actionData.customData);
            }

            if (!TextUtils.isEmpty(actionData.card)) {

                request.addDataItem("card", actionData.card);
            }

            // A reminder time of zero or less is left out.
            if (actionData.getRemindTime() > 0) {

                request.addDataItem("reminder_time", actionData.getRemindTime());
            }

            // step_groups is optional; a null result is only logged.
            JSONArray stepGroups = actionData.getStepGroupsJson();

            if (stepGroups != null) {

                request.addDataItem("step_groups", stepGroups);
            } else {

                Log.d("TransactionListInteractor", "createTransaction: no step groups");
            }

            Log.d("TransactionListInteractor", "createTransaction: req={}", request);

            requestDispatcher.sendRequest(request, (response, requestId) ->
                onTransactionCreated(callback, response, requestId)
            );
        }
    }

    /**
     * Reads the binder field directly, with no 406 check, and sends only the transaction id.
     */
    public void deleteTransaction(Transaction transaction, final ResultCallback<Void> callback) {

        Request request = new Request("DELETE_TRANSACTION");

        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(binder.getObjectId());

        request.addDataItem("transaction_id", transaction.getId());

        Log.d("TransactionListInteractor", "delete transaction, req={}", request);

        requestDispatcher.sendRequest(request, (response, requestId) ->
            onTransactionDeleted(callback, response, requestId)
        );
    }

    public void copyTransactionToBoard(Transaction transaction, Board board, boolean suppressUserActivity, final ResultCallback<Transaction> callback) {

        // Passes no users, so no step reassignment is sent. It reuses the transaction's own
        // reminder time, which copyTransactionTo sends only for type 79.
        copyTransactionTo(transaction, board, null, suppressUserActivity, transaction.getReminderTime(), callback);
    }
}
