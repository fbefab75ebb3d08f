/*
 * Builds requests for a signature file, sends them through the shared SDK client, and keeps a live
 * subscription to the file's references. subscribe only stores the file and the listener, and
 * fetchList needs it to have run first. fetchList drops any earlier subscription, registers
 * handlers under a fresh id, and sends a subscribing request. The first response fills a cache of
 * references keyed by id and goes to the caller's callback. Later updates are sorted into added,
 * updated and deleted lists for the listener, and release ends the subscription. Every other
 * public method builds one request with a new random id and passes the result to its callback.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.util.StringUtils;

import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.callbacks.DueConfig;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderElement;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.PageElement;
import app.model2.SigneeElements;
import app.model2.Submission;
import app.model2.User;

import app.data.BoardTemplate;

/**
 * Holds per-instance subscription state, so one instance follows one signature file's references
 * at a time.
 */
public class SignatureInteractorImpl implements ItemListInteractor {
    private static final String TAG = "SignatureInteractorImpl";

    /**
     * Set only by subscribe. fetchList does nothing while it is null, and the board id of each
     * newly cached reference is taken from it.
     */
    private Binder2 mSignatureFile; // the signature file
    /**
     * Id of the live references subscription, also used as that request's id. It is null or empty
     * when nothing is subscribed.
     */
    private String mSubReferencesId;
    /**
     * Read once when the instance is created. updateSigneeElements, updatePageElements and
     * replacePages fetch the client from AppContext again instead of using this field.
     */
    private final SdkClient mXClient = AppContext.getSdkClient();
    /**
     * Receives update batches from handleReferencesUpdate2. It may be null, and then updates only
     * change the cache.
     */
    private ItemListInteractor.ItemListListener mListener;

    /**
     * Cache of references by id, shared by the response and update handlers. The same id keeps
     * mapping to the same object across responses. Entries come from responses and ADD updates and
     * leave only on DELETE, and release does not clear them.
     */
    private Map<String, BinderReference> mReferences = new HashMap<>();

    /***
     * release the subscription of the references changes
     */
    @Override
    public void release() {
        // Unsubscribes only when an id is held. Clearing the id afterwards makes a second release
        // do nothing.
        if (!StringUtils.isEmpty(mSubReferencesId)) {
            mXClient.unsubscribe(mSubReferencesId);
            mSubReferencesId = null;
        }
    }

    /****
     * prepare subscription of SDK
     * @param signatureFile the signature file
     * @param listener for local notification of item changes
     */
    @Override
    public void subscribe(Binder2 signatureFile, ItemListInteractor.ItemListListener listener) {
        // Sends nothing. It only stores the file and listener that fetchList and the update
        // handler read later.
        mSignatureFile = signatureFile;
        mListener = listener;
    }

    /****
     * subscription of reference changes and return all current references of the signature file
     */
    @Override
    public void fetchList(final ResultCallback<List<BinderReference>> callback) {
        // Returns without calling the callback, so a caller that skipped subscribe never hears
        // back.
        if (mSignatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }

        // Ends any earlier subscription first, so repeated fetchList calls leave one live
        // subscription and the old one stops feeding this cache and listener.
        clearPendingSubscription();
        Request x = new Request("RETRIEVE_LIST"); // action code, that is method
        // The id is made before registering, so the handlers and the request sent below share one
        // id.
        mSubReferencesId = UUID.randomUUID().toString();
        mXClient.registerSubscription(mSubReferencesId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response res, String subscribeId) {
                // Later pushes for this id go to the listener, not to the callback.
                handleReferencesUpdate2(res);
            }

            @Override
            public void onResponse(Response res, String subscribeId) {
                // The direct reply to the subscribe request goes to the caller's callback with the
                // sorted, non-empty references.
                handleReferencesResponse2(res, callback);
            }
        });

        // make request
        x.setRequestId(mSubReferencesId);
        x.setBoardId(mSignatureFile.getBoardId());
        x.setObjectId(mSignatureFile.getId());
        // The subscribe flag and the "references" property ask for ongoing changes to that
        // property rather than one reply.
        x.setSubscribe(true);
        x.addDataItem("property", "references");
        Log.d(TAG, "subscribeReferences(), req={}", x);
        mXClient.subscribe(x);
    }

    /*****
     * copy the specified signature file to another board
     */
    public void copySignatureFile(final String fromSigatureId, final String toBinderId,
                                  String toPath, boolean isTemplate, final ResultCallback<Binder2> callback) {
        // The source id travels as the request's board id, and toPath is sent under
        // "signature_id". The destination board goes in the data.
        Request x = new Request("COPY_BOARD_SIGNATURE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(fromSigatureId);
        x.addDataItem("signature_id", toPath);
        x.addDataItem("to_board_id", toBinderId);
        x.addDataItem("is_template", isTemplate);
        Log.i(TAG, "copySignatureFile, req={}", x);
        // toBinderId is captured so the reply can be turned into a file on the destination board.
        mXClient.sendRequest(x, (res, reqId) -> handleCopySignatureResponse(toBinderId, callback, res, reqId));
    }

    /**
     * Every branch tolerates a null callback. On success with an id, the callback gets a bare
     * Binder2 that holds only the destination board id and the new id.
     */
    private static void handleCopySignatureResponse(String toBinderId,
                                                    ResultCallback<Binder2> callback, Response res, String reqId) {
        Log.i(TAG, "copySignatureFile, response={}", res);
        if (res.isSuccess()) {
            ResponseData d = res.getData();
            String signatureId = d.getString("signature_id");
            // A successful reply with an empty or missing id still completes, but with null, so
            // callers must handle a null file.
            if (!StringUtils.isEmpty(signatureId)) {
                Binder2 signatureFile = new Binder2();
                signatureFile.setBoardId(toBinderId);
                signatureFile.setId(signatureId);
                if (callback != null)
                    callback.onCompleted(signatureFile);
            } else {
                if (callback != null)
                    callback.onCompleted(null);
            }
        } else {
            // On failure the server's error code and message are passed on unchanged.
            if (callback != null)
                callback.onError(res.getErrorCode(), res.getErrorMessage());
        }
    }

    /**
     * Sends only the due date, as given, on the same update action that updateSignatureFile uses.
     */
    @Deprecated
    public void updateSignatureDueDate(Document2 signatureFile, long dueTime, ResultCallback<Void> callback) {
        // make request
        Request x = new Request("UPDATE_BOARD_SIGNATURE");
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        x.addDataItem("due_date", dueTime);
        Log.i(TAG, "updateSignatureFile: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /**
     * Sends one update built from many optional fields. A null Boolean or an empty string leaves
     * that field out of the request, while plain booleans are always sent. Preparation settings
     * decide the editor fields and whether a status is forced.
     */
    public void updateSignatureFile(Binder2 signatureFile, String name, String description, DueConfig dueConfig,
                                    Boolean excludeSatAndSun, boolean isTemplate, boolean isOrdered,
                                    boolean generateCreateFeed, boolean generateReopenFeed,
                                    Boolean hasCustomFolder, String customFolderName,
                                    boolean enablePreparation, String userId, String teamId,
                                    boolean isPrepareReady, ResultCallback<Void> callback) {
        // make request
        Request x = new Request("UPDATE_BOARD_SIGNATURE");
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        // An empty name is left out, but description is sent as given even when null or empty.
        if (!TextUtils.isEmpty(name)) {
            x.addDataItem("name", name);
        }
        x.addDataItem("description", description);
        // A null dueConfig leaves both due fields out. A non-null one sends both together.
        if (dueConfig != null) {
            Log.d(TAG, "updateSignatureFile: due config changed");
            x.addDataItem("due_date", dueConfig.getDueDate());
            x.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        // Boxed so that null means "not changed" and the key is left out.
        if (excludeSatAndSun != null) {
            Log.d(TAG, "updateSignatureFile: exclude weekends option changed");
            x.addDataItem("exclude_weekends", excludeSatAndSun);
        }

        // Template and ordering flags are always sent, so each call overwrites them.
        x.addDataItem("is_template", isTemplate);
        x.addDataItem("sign_by_order", isOrdered);
        // The feed flags are added only when true. False leaves the key out rather than sending
        // false.
        if (generateCreateFeed) {
            x.addDataItem("force_generate_feed", Boolean.TRUE);
        }
        if (generateReopenFeed) {
            x.addDataItem("force_generate_reopen_feed", Boolean.TRUE);
        }

        // Same null-means-unchanged rule as excludeSatAndSun.
        if(hasCustomFolder != null){
            x.addDataItem("has_custom_folder", hasCustomFolder);
        }
        if(!TextUtils.isEmpty(customFolderName)){
            x.addDataItem("custom_folder_name", customFolderName);
        }
        x.addDataItem("enable_preparation", enablePreparation);
        // With preparation on, only non-empty editor ids are sent. With it off, both ids are sent
        // as empty strings.
        if (enablePreparation) {
            if (!TextUtils.isEmpty(userId)) {
                x.addDataItem("editor_user_id", userId);
            }
            if (!TextUtils.isEmpty(teamId)) {
                x.addDataItem("editor_team_id", teamId);
            }
        } else {
            x.addDataItem("editor_user_id", "");
            x.addDataItem("editor_team_id", "");
        }
        x.addDataItem("is_prepare_ready", isPrepareReady);
        // Status 20 is sent only when preparation is off, the file is not prepare-ready, and the
        // file still reports isPreparing. For example, with false, false and isPreparing true the
        // status is sent. If any of the three differs, the status is left out.
        if (!isPrepareReady && !enablePreparation && signatureFile.isPreparing()) {
            x.addDataItem("status", 20);
        }
        Log.i(TAG, "updateSignatureFile: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /*****
     * Update the specified signature file's name and description
     */
    public void updateSignatureFileTitle(Document2 signatureFile, String name, String description, final ResultCallback<Void> callback) {
        // Both name and description are left out when empty, so unlike updateSignatureFile this
        // method cannot set an empty description.
        Request x = new Request("UPDATE_BOARD_SIGNATURE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        if (!StringUtils.isEmpty(name))
            x.addDataItem("name", name);
        if (!StringUtils.isEmpty(description))
            x.addDataItem("description", description);
        Log.i(TAG, "updateSignatureFileTitle: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }


    /**
     * Combines add, update and delete of signees into one request. A null or empty list leaves its
     * section out. A JSON error drops only that section, and the request is still sent with the
     * rest.
     */
    public void updateSigneeElements(Binder2 signatureFile, List<SigneeElements> addList, List<SigneeElements> updateList,
                                     List<SigneeElements> deleteList, final ResultCallback<Void> callback) {
        Request x = new Request("BATCH_UPDATE_SIGNATURE_SIGNEES");
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        // Passed as a request parameter, not as a data item.
        x.addParam("supress_feed", Boolean.TRUE);

        if (addList != null && addList.size() > 0) {
            try {
                JSONArray array = new JSONArray();
                for (SigneeElements al : addList) {
                    JSONObject obj = new JSONObject();
                    // User and team ids are added only when non-empty. putOpt skips null values,
                    // so a null order number leaves its key out.
                    if(!TextUtils.isEmpty(al.getUserId())) {
                        obj.putOpt("user_id", al.getUserId());
                    }
                    if(!TextUtils.isEmpty(al.getTeamId())) {
                        obj.putOpt("team_id", al.getTeamId());
                    }
                    obj.putOpt("order_number", al.getOrderNumber());
                    // Copies the signee's elements into a new JSON array.
                    obj.putOpt("elements", new JSONArray(al.getElements()));
                    array.put(obj);
                }
                x.addDataItem("ADD", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (updateList != null && updateList.size() > 0) {
            try {
                JSONArray array = new JSONArray();
                for (SigneeElements ul : updateList) {
                    JSONObject obj = new JSONObject();
                    // Updates are keyed by signee id. Elements replace the current ones, while a
                    // null or empty element list sends the clear flag instead.
                    obj.putOpt("signee_id", ul.getSigneeId());
                    if (ul.getElements()!=null && ul.getElements().size() > 0) {
                        obj.putOpt("elements", new JSONArray(ul.getElements()));
                    } else {
                        obj.putOpt("clear_signee_elements", Boolean.TRUE);
                    }
                    if(!TextUtils.isEmpty(ul.getUserId())) {
                        obj.putOpt("user_id", ul.getUserId());
                    }
                    if(!TextUtils.isEmpty(ul.getTeamId())) {
                        obj.putOpt("team_id", ul.getTeamId());
                    }
                    // Unlike ADD, the order number is sent only when non-empty.
                    if (!TextUtils.isEmpty(ul.getOrderNumber())) {
                        obj.putOpt("order_number", ul.getOrderNumber());
                    }
                    array.put(obj);
                }
                x.addDataItem("UPDATE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (deleteList != null && deleteList.size() > 0) {
            try {
                JSONArray array = new JSONArray();
                for (SigneeElements dl : deleteList) {
                    JSONObject obj = new JSONObject();
                    // A delete entry carries only the signee id.
                    obj.putOpt("signee_id", dl.getSigneeId());
                    array.put(obj);
                }
                x.addDataItem("DELETE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updateSigneeElements, req={}", x);
        AppContext.getSdkClient().sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /**
     * Updates one workflow step. With isUpdateSelf only name, description and feed suppression are
     * sent. Otherwise the parallel flag is sent, and a non-null template adds its board, token,
     * esign settings and editor.
     */
    public void updateFlowStep(String flowId, String flowStepId, String name, String description, Boolean isParallelWithPrev,
                                BoardTemplate template, Boolean hasCustomFolder, String customFolderName,
                               boolean isUpdateSelf, boolean isPrepareReady, final ResultCallback<Void> callback){
        Request x = new Request("UPDATE_WORKFLOW_STEP");
        x.setRequestId(UUID.randomUUID().toString());

        // The object id is the workflow id read from a Board built from flowId.
        Board flow = new Board(flowId);
        x.setBoardId(flowId);
        x.setObjectId(flow.getWorkflow().getId());
        x.addDataItem("step_id", flowStepId);
        // Name and description are always sent, even when null.
        x.addDataItem("name", name);
        x.addDataItem("description", description);

        if (isUpdateSelf) {
            x.addParam("supress_feed", Boolean.TRUE);
        } else {
            // A null isParallelWithPrev is sent as false.
            x.addDataItem("is_parallel_with_prev_step", isParallelWithPrev != null ? isParallelWithPrev : false);
            if (template != null) {
                x.addDataItem("tmp_board_id", template.getBoardId());
                x.addDataItem("tmp_board_view_token", template.getViewToken());
                JSONObject jsonObject = new JSONObject();

                // The esign settings come from the template's signature file, plus the two
                // custom-folder values passed in.
                Binder2 binderTemplate = template.getSignatureFile();
                try {
                    if(hasCustomFolder != null){
                        jsonObject.put("has_custom_folder", hasCustomFolder);
                    }
                    if(!TextUtils.isEmpty(customFolderName)){
                        jsonObject.put("custom_folder_name", customFolderName);
                    }
                    jsonObject.put("name", binderTemplate.getName());
                    jsonObject.put("description", binderTemplate.getDescription());
                    jsonObject.put("due_date", binderTemplate.getDueDate());
                    jsonObject.put("due_in_timeframe", binderTemplate.getDueInTimeframe());
                    jsonObject.put("exclude_weekends", binderTemplate.isExcludeWeekends());
                    jsonObject.put("sequence", binderTemplate.getSequence());

                    JSONArray jsonArrayBoardSignees = new JSONArray();
                    List<Submission> signees = binderTemplate.getSignees();
                    // Each signee carries its sequence, then the actor's user id. If that user id
                    // is empty, the actor's team id is sent instead.
                    for (Submission signee : signees) {
                        JSONObject jsonObjectSignee = new JSONObject();
                        jsonObjectSignee.put("sequence", signee.getSequence());
                        User user = signee.getActor();

                        String userId = signee.getActor().getUserId();
                        if (TextUtils.isEmpty(userId)) {
                            jsonObjectSignee.put("assignee_team_id", user.getTeamId());
                        } else {
                            jsonObjectSignee.put("assignee_user_id", userId);
                        }
                        jsonArrayBoardSignees.put(jsonObjectSignee);
                    }
                    jsonObject.putOpt("signees", jsonArrayBoardSignees);

                } catch (Exception e) {
                    Log.d(TAG, "", e);
                }
                // Sent as a JSON string, not as a nested object.
                x.addDataItem("esign", jsonObject.toString());
                x.addDataItem("enable_preparation", template.isPreparationEnabled());
                User editorUser = template.getEditor();
                // A group-type BoardUser editor is sent by team id and any other editor by user
                // id. With preparation off or no editor, both ids are sent empty.
                if (template.isPreparationEnabled() && editorUser != null) {
                    if (editorUser instanceof BoardUser && ((BoardUser) editorUser).isGroupType()) {
                        x.addDataItem("editor_team_id", editorUser.getTeamId());
                    } else {
                        x.addDataItem("editor_user_id", editorUser.getUserId());
                    }
                } else {
                    x.addDataItem("editor_team_id", "");
                    x.addDataItem("editor_user_id", "");
                }

                // Sent only when a template is given, so isPrepareReady has no effect otherwise.
                x.addDataItem("is_prepare_ready", isPrepareReady);
            }
        }
        Log.d(TAG, "updateFlowStep: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }


    /****
     * creating a new reference from the signature file to the reply file
     */
    public void createReplyReferences(Binder2 signatureFile, Document2 replyFile, final ResultCallback<Void> callback) {
        // The reply file is referenced by its id alone, inside the signature file's board.
        Request x = new Request("CREATE_SIGNATURE_REFERENCE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        x.addDataItem("file_id", replyFile.getId());
        Log.d(TAG, "createReplyReferences, req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /***
     * delete the given references of the signature file
     */
    public void deleteReferences(Binder2 signatureFile, List<BinderReference> list,
                                 final ResultCallback<Void> callback) {
        // list must not be null, since its size is read. An empty list still sends a request with
        // an empty id list.
        Request x = new Request("DELETE_SIGNATURE_REFERENCE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        // IN signature file's board
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());

        // The ids are collected in list order.
        List<String> referenceIds = new ArrayList<>(list.size());
        for (BinderReference ref : list) {
            referenceIds.add(ref.getId());
        }
        x.addDataItem("references", referenceIds);
        Log.d(TAG, "deleteReferences, req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /*****
     * update the element's svg tag and signed state
     */
    public void updateSignatureElement2(BinderElement element, String tag, boolean isSigned, final ResultCallback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, tag, isSigned, callback);
        // Updates one element's svg tag and signed flag, addressed by the element's own id and
        // board.
        Request x = new Request("LOCAL_UPDATE_SIGNATURE_ELEMENT"); // action code
        x.setRequestId(UUID.randomUUID().toString()); // generate new request id
        x.setObjectId(element.getId());
        x.setBoardId(element.getBoardId());

        x.addDataItem("svg_tag", tag);
        x.addDataItem("is_signed", isSigned);
        // Asks that no updated event be raised for this change.
        x.addDataItem("suppress_updated_event", Boolean.TRUE);
        Log.i(TAG, "updateSignatureElement(), req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /**
     * Batches page-element changes. The signature id is sent as data, not as the object id. ADD
     * entries carry a client uuid, UPDATE and DELETE entries are addressed by page and element id,
     * and empty lists are left out.
     */
    public void updatePageElements(Binder2 signatureFile, List<PageElement> addList, List<PageElement> updateList,
                                   List<PageElement> deleteList, final ResultCallback<List<PageElement>> callback) {
        Request x = new Request("BATCH_UPDATE_PAGE_ELEMENTS");
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.addDataItem("signature_id", signatureFile.getId());
        x.addParam("supress_feed", Boolean.TRUE);

        if (addList != null && !addList.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (PageElement al : addList) {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("page_id", al.getPageId());
                    obj.putOpt("svg_tag", al.getSvgTag());
                    obj.putOpt("type", al.getType());
                    // The client uuid is sent only on ADD, and the response handler reads it back.
                    obj.putOpt("client_uuid", al.getClientUuid());
                    obj.putOpt("readonly", al.isReadonly());
                    array.put(obj);
                }
                x.addDataItem("ADD", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (updateList != null && !updateList.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (PageElement ul : updateList) {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("page_id", ul.getPageId());
                    obj.putOpt("element_id", ul.getElementId());
                    obj.putOpt("svg_tag", ul.getSvgTag());
                    obj.putOpt("type", ul.getType());
                    obj.putOpt("readonly", ul.isReadonly());
                    array.put(obj);
                }
                x.addDataItem("UPDATE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (deleteList != null && !deleteList.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (PageElement dl : deleteList) {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("page_id", dl.getPageId());
                    obj.putOpt("element_id", dl.getElementId());
                    array.put(obj);
                }
                x.addDataItem("DELETE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updatePageElements, req={}", x);
        // Uses a custom handler instead of ApiCallbacks.wrap, because the reply carries element
        // ids.
        AppContext.getSdkClient().sendRequest(x, (res, reqId) -> handleUpdatePageElementsResponse(callback, res, reqId));
    }

    /**
     * A null callback stops after logging. On success each result holds only the item_id and
     * client_uuid from the reply. The client_uuid is the same field that ADD entries send, so
     * results pair with the elements added.
     */
    private static void handleUpdatePageElementsResponse(final ResultCallback<List<PageElement>> callback,
                                                         Response res, String requestId) {
        Log.d(TAG, "updatePageElements, response={}", res);
        if (callback == null) {
            return;
        }
        if (res.isSuccess()) {
            List<ResponseData> elements = res.getData().getList("elements");
            List<PageElement> result = new ArrayList<>();
            for (ResponseData e : elements) {
                PageElement element = new PageElement();
                element.setItemId(e.getString("item_id"));
                element.setClientUuid(e.getString("client_uuid"));
                result.add(element);
            }
            callback.onCompleted(result);
        } else {
            callback.onError(res.getErrorCode(), res.getErrorMessage());
        }
    }

    /******
     * delete the given elements of the signature file
     */
    public void deleteSignatureElements2(String signatureFileBoardId, String signatureFileId, List<BinderElement> elements, final ResultCallback<Void> callback) {
        // Null or empty input returns without calling the callback.
        if(elements == null || elements.isEmpty()){
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        // creating the request
        Request x = new Request("DELETE_PAGE_SIGNATURE_ELEMENT"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setObjectId(signatureFileId);
        x.setBoardId(signatureFileBoardId);
        List<String> elementIds = new ArrayList<>();
        for (BinderElement element : elements) {
            elementIds.add(element.getId());
        }
        // The element ids are sent in input order.
        x.addDataItem("elements", elementIds);
        Log.i(TAG, "deleteSignatureElements(), req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /*****
     * mark the signature file as completed
     */
    public void makeAsCompleted2(Binder2 signatureFile, ResultCallback<Void> callback) {
        // Sets detail status 50 and status 30 together, with no other fields.
        Request x = new Request("UPDATE_BOARD_SIGNATURE");
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());

        x.addDataItem("detail_status", 50);
        x.addDataItem("status", 30);
        Log.i(TAG, "makeAsCompleted(), req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /*****
     * Reopen signature file
     */
    public void reopenSignatureFile(Binder2 signatureFile, boolean forceGenerateReopenEvent,
                                    ResultCallback<Void> callback) {
        // The reopen-event flag is sent only when true.
        Request x = new Request("REOPEN_BOARD_SIGNATURE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());
        if (forceGenerateReopenEvent) {
            x.addDataItem("force_generate_reopen_event", Boolean.TRUE);
        }
        Log.d(TAG, "reopenSignatureFile: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /******
     * transfer the editor of the signature file to another user or team
     */
    public void setEditor2(String signatureBoardId, String signatureId, BoardUser user, String toUserId, String toTeamId,
                           Boolean suppressFeed, ResultCallback<Void> callback) {
        // Transfers the editor role for one signature. A group-type user is the source by group id
        // and any other by user id. The targets are optional and both may be sent. A JSON error
        // reports error 2022 and sends nothing.
        Request x = new Request("TRANSFER_ACTIONS"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureBoardId);
        // A group user is sent by group id, any other user by user id.
        if(user.isGroupType()){
            x.addDataItem("from_team", user.getGroupId());
        }else {
            x.addDataItem("from_user", user.getUserId());
        }
        if (!TextUtils.isEmpty(toUserId)) {
            x.addDataItem("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            x.addDataItem("to_team", toTeamId);
        }

        // suppressFeed is boxed and passed as given, including null.
        x.addParam("supress_feed", suppressFeed);

        // Marks this transfer as an editor transfer. The esigns entry below lists no signees.
        x.addDataItem("is_transfer_editor", Boolean.TRUE);
        JSONArray signatureArray = new JSONArray();
        try {
            JSONObject signatureObject = new JSONObject();
            signatureObject.put("item_id", signatureId);
            signatureArray.put(signatureObject);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null)
                callback.onError(2022, "compose request body error");
            return;
        }
        x.addDataItem("esigns", signatureArray);

        Log.d(TAG, "setEditor(), req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /******
     * transfer the given signee of the signature file to another user or team
     */
    public void setSigner2(String signatureBoardId, String signatureId,
                           Submission submission, String fromUser, String toUser,
                           String fromTeam, String toTeam, boolean suppressFeed,
                           ResultCallback<Void> callback) {
        // Transfers one signee, identified by the submission id. The JSON is built before any
        // field is added, so on a JSON error the callback gets 2022 and nothing is sent. Each from
        // or to value is added only when non-empty.
        Request x = new Request("TRANSFER_ACTIONS"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureBoardId);

        JSONArray signatureArray = new JSONArray();
        try {
            JSONObject signatureObject = new JSONObject();
            signatureObject.put("item_id", signatureId);
            JSONArray signeeArray = new JSONArray();
            signeeArray.put(submission.getId());
            signatureObject.put("signees", signeeArray);
            signatureArray.put(signatureObject);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null)
                callback.onError(2022, "compose request body error");
            return;
        }
        if (!TextUtils.isEmpty(fromUser)) {
            x.addDataItem("from_user", fromUser);
        }
        if (!TextUtils.isEmpty(toUser)) {
            x.addDataItem("to_user", toUser);
        }
        if (!TextUtils.isEmpty(fromTeam)) {
            x.addDataItem("from_team", fromTeam);
        }
        if (!TextUtils.isEmpty(toTeam)) {
            x.addDataItem("to_team", toTeam);
        }
        x.addDataItem("esigns", signatureArray);
        x.addParam("supress_feed", suppressFeed);
        Log.d(TAG, "setSigner(), req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /******
     * reset the signature status
     */
    public void resetSignatureStatus(Binder2 signatureFile, ResultCallback<Void> callback) {
        // Sends only the file's board and id, with no data.
        Request x = new Request("RESET_SIGNATURE_STATUS"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(signatureFile.getBoardId());
        x.setObjectId(signatureFile.getId());

        Log.d(TAG, "resetSignatureStatus: req={}", x);
        mXClient.sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /******
     * replace the signature file's pages with those of the given file
     */
    public void replacePages(String fromBinderId, String oldPath, long replaceSequence,
                             Binder2 newBinder, final ResultCallback<Void> callback) {
        // The request runs on newBinder's board. The old file is named by board, path and
        // sequence, and the new one only by its sequence.
        Request x = new Request("REPLACE_BOARD_SIGNATURE"); // action code
        x.setRequestId(UUID.randomUUID().toString());
        x.setBoardId(newBinder.getBoardId());
        x.addDataItem("from_board_id", fromBinderId);
        x.addDataItem("from_file_spath", oldPath);
        x.addDataItem("from_signature_sequence", replaceSequence);
        x.addDataItem("to_signature_sequence", newBinder.getSequence());
        x.addParam("supress_feed", Boolean.TRUE);
        Log.d(TAG, "replacePages, req={}", x);
        AppContext.getSdkClient().sendRequest(x, ApiCallbacks.wrap(callback));
    }

    /**
     * Despite the name, orders by sequence ascending. Long.compare avoids the overflow that
     * subtracting longs could cause. For example, sequences 5 and 9 give a negative result, so 5
     * comes first.
     */
    private static int compareByTime(BinderReference ref1, BinderReference ref2) {
        return Long.compare(ref1.getSequence(), ref2.getSequence());
    }

    /*****
     * Handle the response of signature's references
     */
    private void handleReferencesResponse2(Response response,
                                           ResultCallback<List<BinderReference>> callback) {
        // A null response is logged and the callback is not called. On success each listed id is
        // looked up in the cache or created with the file's board id and cached. Only references
        // whose getReferences list is non-empty are returned, sorted by sequence.
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderReference> references = new ArrayList<BinderReference>();
            // create a reference list
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> referenceList = data.getList("references");
                if (referenceList != null) {
                    for (ResponseData d : referenceList) {
                        String id = d.getString("id");
                        // Reusing cached objects keeps the same instance for an id across calls
                        // and updates.
                        BinderReference ref = mReferences.get(id);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(id);
                            ref.setBoardId(mSignatureFile.getBoardId());
                            mReferences.put(id, ref);
                        }

                        // Every listed id is cached, but one with a null or empty reference list
                        // is left out of the result.
                        List<BaseObject> list = ref.getReferences();
                        if (list != null && !list.isEmpty())
                            references.add(ref);
                    }
                }
            }

            Collections.sort(references, (final BinderReference ref1, final BinderReference ref2) -> compareByTime(ref1, ref2));

            if (callback != null)
                callback.onCompleted(references);
        } else {
            // On failure the error goes to the callback, and the cache is left as it was.
            if (callback != null)
                callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /*****
     * Handle the response of references update
     */
    private void handleReferencesUpdate2(Response response) {
        // A non-success status is ignored and nothing is notified. ADD creates or reuses a cached
        // reference. UPDATE counts only references already cached, DELETE removes from the cache,
        // and other operations are skipped.
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<BinderReference> added = new ArrayList<>();
            List<BinderReference> updated = new ArrayList<>();
            List<BinderReference> deleted = new ArrayList<>();
            // create a reference list
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> referenceList = data.getList("references");
                if (referenceList != null) {
                    for (ResponseData reference : referenceList) {
                        String id = reference.getString("id");
                        String operation = reference.getString("operation");
                        if ("ADD".equals(operation)) {
                            BinderReference ref = mReferences.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setBoardId(mSignatureFile.getBoardId());
                                mReferences.put(id, ref);
                            }
                            added.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            BinderReference ref = mReferences.get(id);
                            if (ref != null)
                                updated.add(ref);
                        } else if ("DELETE".equals(operation)) {
                            // Removing first means a DELETE for an unknown id adds nothing to the
                            // deleted list.
                            BinderReference ref = mReferences.remove(id);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }

            // Notifies in a fixed order, added then updated then deleted, and skips empty lists.
            // For example, ADD a plus DELETE of a cached b gives onListChanged with a, then
            // onListLoaded with b.
            if (mListener != null) {
                if(!added.isEmpty()) {
                    mListener.onListChanged(added);
                }
                if(!updated.isEmpty()) {
                    mListener.onListCleared(updated);
                }
                if(!deleted.isEmpty()) {
                    mListener.onListLoaded(deleted);
                }
            }
        }
    }

    /**
     * Same as release, but fetchList calls it before subscribing again.
     */
    private void clearPendingSubscription() {
        if (!TextUtils.isEmpty(mSubReferencesId)) {
            mXClient.unsubscribe(mSubReferencesId);
            mSubReferencesId = null;
        }
    }

}
