/*
 * Presenter for a transaction details screen. It keeps a BinderTransactionInteractor subscribed to
 * the page's transaction and forwards that interactor's step and content callbacks to the bound
 * view, reloading the attachment list after most changes. Attachments come from loadMembers,
 * filtered to reference types 0 and 5 whose original file still exists. The folder of the first
 * attachment is then listed through a lazily built attachment manager, whose file callbacks fetch
 * the attachments again. Step submissions and reminder updates go through the interactor; an error
 * code 409 asks a view that implements SelectionListener to show a delete confirmation.
 * initWithFlow creates the interactor, and methods that use it without a null check need that to
 * have happened first.
 */
package app.action.api;

import android.text.TextUtils;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.ActionStepUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.actionobject.AbsFlowDetailsPresenter;
import analytics.Analytics;
import app.chat.transaction.ProcessManager;
import app.event.BusEvent;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderActionInteractor;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.BinderTransactionInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.interactor.ViewTokenInteractor;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.FlowItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.evreza.StepViews;
import file.browser.AttachmentCallbacks;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the listener passed to subscribeBinder, as the content listener registered in
 * registerObserver and as the target of attachment callbacks.
 */
public class TransactionContract<V extends TransactionView> extends AbsFlowDetailsPresenter<V, Transaction>
        implements BinderActionInteractor.BinderActionListener, BinderRepository.ContentListener, AttachmentCallbacks {
    private static final String TAG = "TransactionContract";

    /**
     * Set in initWithFlow and nulled in cleanup. saveTitle, setReminder, reloadTransaction,
     * setStepValue, setFieldValue and onUpToDateChanged call it without a null check, so they need
     * it set.
     */
    private BinderActionInteractor actions;
    /**
     * Stays null when binderObject was null at initAttachmentManager time; cleanup releases it and
     * sets it back to null.
     */
    protected BinderFolderService attachmentManager;
    /**
     * Filled only by findTransactionObject; getBinder falls back to binderObject while it is null.
     */
    private Board binder;
    /**
     * Filled only by findTransactionObject; getTransaction falls back to baseObject while it is
     * null.
     */
    private Transaction transaction;
    /**
     * Set by cleanup and never reset; clearBinderListeners does nothing once it is true.
     */
    private boolean disposed;

    /**
     * The meeting listener is added to it in initWithFlow; clearCurrentStep clears its cache.
     */
    private final VendorMeetRepository meetRepository = new UserMeetsInteractor();
    /**
     * While null, meeting callbacks are ignored. setCurrentStep sets it from the first meeting
     * read, which also starts one fetch of the meeting list.
     */
    private UserBinder currentStep = null;
    /**
     * Created, updated and deleted meetings are all handled the same way: the details screen is
     * refreshed when any of them belongs to the current step's board.
     */
    private final VendorMeetRepository.MeetingStateListener stepListener = new VendorMeetRepository.MeetingStateListener() {
        @Override
        public void onMeetingCreated(List<UserBinder> meets) {
            refreshIfCurrentStep(meets);
        }

        @Override
        public void onMeetingUpdated(List<UserBinder> meets) {
            refreshIfCurrentStep(meets);
        }

        @Override
        public void onMeetingDeleted(List<UserBinder> meets) {
            refreshIfCurrentStep(meets);
        }
    };

    /**
     * Collects unneeded references and deletes them in one batch. The rule depends on the
     * transaction type: type 30 checks each attachment against its step, type 50 removes all or
     * none, and every other type removes nothing.
     */
    private void removeInvalidAttachments() {
        List<BinderReference> deletePaperList = new ArrayList<>();
        if (baseObject.getType() == 30) {
            List<Transaction.TransactionStep> stepList = new ArrayList<>();
            for (Transaction.TransactionStep item : baseObject.getSteps()) {
                if (item.getStatus() == 20 && ActionStepUtils.isActionStep(item)) {
                    stepList.add(item);
                }
            }
            // For type 30, only references of type 0 are checked; all other references are left in
            // place.
            List<BinderReference> attachmentList = baseObject.getReferences(TransactionContract::isUnstartedAttachment);
            for (BinderReference attachment : attachmentList) {
                Long stepSeq = attachment.getCustomDataStepSequence();
                boolean valid = false;
                for (Transaction.TransactionStep step : stepList) {
                    // An attachment is kept when its step-sequence custom data matches an action
                    // step with status 20. If it has no sequence, it is kept when its creator is
                    // the assignee of such a step. Example: sequence 3 with qualifying steps 1 and
                    // 2 means the attachment is deleted.
                    if ((stepSeq != null && stepSeq.longValue() == step.getSequence())
                        || (stepSeq == null && attachment.getCreator().equals(step.getAssignee()))) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    deletePaperList.add(attachment);
                }
            }
        } else if (baseObject.getType() == 50) {
            boolean started = false;
            for (Transaction.TransactionStep item : baseObject.getSteps()) {
                if (item.getStatus() == 20) {
                    started = true;
                    break;
                }
            }
            // For type 50, a single step with status 20 keeps every reference.
            if (started) {
                return; // Don't delete attachments if started
            }
            deletePaperList.addAll(baseObject.getReferences(TransactionContract::isUnstartedItem));
        }
        if (!deletePaperList.isEmpty()) {
            // No callback is given, so a failed deletion goes unnoticed here.
            actions.deleteReferences(deletePaperList, null);
        }
    }

    /**
     * Does nothing without binderObject. Both file callbacks reload attachments through
     * fetchFlowAttachments, so any listing done by openFirstAttachmentBinder leads to another
     * fetch.
     */
    private void initAttachmentManager() {
        if (binderObject != null) {
            attachmentManager = new AttachmentManagerImpl();
            attachmentManager.init(binderObject, new BinderFolderService.BinderFileFolderListener() {
                @Override
                public void onFilesRemoved(List<Document2> removedFiles) {
                    Log.d(TAG, "onBinderFilesUpdated = {}", removedFiles);
                    fetchFlowAttachments();
                }

                @Override
                public void onFilesLoaded(List<Document2> loadedFiles) {
                    Log.d(TAG, "onBinderFilesDeleted: ");
                    fetchFlowAttachments();
                }
            }, null);
        }
    }

    /**
     * Predicate for getReferences: true for reference type 0, the same test isUnstartedItem makes.
     */
    private static Boolean isUnstartedAttachment(BinderReference item) {
        return item.getType() == 0;
    }

    private static Boolean isUnstartedItem(BinderReference item) {
        return item.getType() == 0;
    }

    /**
     * Posts only for binders where isTypeOne holds. It dereferences binderObject, so callers such
     * as onContentAdded need the binder set.
     */
    private void postObjectUpdateEvent() {
        if (binderObject.isTypeOne()) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject);
            BusEvent actionObjectPostEvent = new BusEvent(baseObject, 244);
            EventBus.getDefault().post(actionObjectPostEvent);
        }
    }

    /**
     * Static, so it needs no presenter. Nothing is sent when the transaction has no callback URL
     * or the built body is empty.
     */
    public static void sendCallbackRequest(Transaction object, Transaction.TransactionStep item,
                                           Transaction.Action action) {
        final String url = object.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (!TextUtils.isEmpty(url)) {
            final String body = ProcessManager.buildNewActionBody(object, item, action);
            Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
            if (!TextUtils.isEmpty(body)) {
                // If generating the access token succeeds, the request is forwarded with the
                // token. If it fails, the same body is sent without one. Both paths pass null
                // callbacks.
                MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {
                    @Override
                    public void onSuccess(final String accessToken) {
                        ProcessManager.forwardHttpRequest(url, body, accessToken, null);
                    }

                    @Override
                    public void onError(int errorCode, final String errorMsg) {
                        ProcessManager.sendHttpRequest(url, body, null, null);
                    }
                });
            }
        }
    }

    /**
     * Looks only at the first reference of the first attachment. A Document2 gives its parent
     * folder; a BinderPage gives the parent of its file; any other type, or a missing parent,
     * stops here.
     */
    private void openFirstAttachmentBinder(List<BinderReference> attachmentList) {
        if (attachmentList != null && !attachmentList.isEmpty()) {
            List<BaseObject> refList = attachmentList.get(0).getReferences();
            if (!refList.isEmpty()) {
                BaseObject ref = refList.get(0);
                Folder folder = null;
                if (ref instanceof Document2) {
                    folder = ((Document2) ref).getParent();
                } else if (ref instanceof BinderPage) {
                    Document2 pageFile = ((BinderPage) ref).getFile();
                    folder = pageFile != null ? pageFile.getParent() : null;
                }
                if (folder != null) {
                    // Builds the manager lazily. It can still be null afterwards when binderObject
                    // is null, so the second check is needed.
                    if (attachmentManager == null) {
                        initAttachmentManager();
                    }
                    if (attachmentManager != null) {
                        attachmentManager.listFiles(folder, null);
                    }
                }
            }
        }
    }

    /**
     * Compares board IDs with the current step. The loop does not break, so two matching meetings
     * in one list refresh an ActionDetailsFragment view twice.
     */
    private void refreshIfCurrentStep(List<UserBinder> items) {
        if (currentStep == null) {
            return;
        }
        for (UserBinder item : items) {
            if (item.getBoardId().equals(currentStep.getBoardId())) {
                if (view instanceof ActionDetailsFragment) {
                    ((ActionDetailsFragment) view).refreshDetails();
                }
            }
        }
    }

    /**
     * Every member change (loaded, updated, removed) simply reloads the attachment list.
     */
    @Override
    public void onMembersLoaded(List<BinderReference> memberList) {
        fetchFlowAttachments();
    }

    @Override
    public void onMembersUpdated2(List<BinderReference> attachmentList) {
        fetchFlowAttachments();
    }

    @Override
    public void onMembersRemoved2(List<BinderReference> attachmentList) {
        fetchFlowAttachments();
    }

    @Override
    public void onItemsAdded(List<Transaction.TransactionStep> list) {
        if (view != null) {
            view.onStepsAdded(list);
        }
    }

    /**
     * Of the three step callbacks, only updates also reload attachments.
     */
    @Override
    public void onItemsUpdated(List<Transaction.TransactionStep> list) {
        if (view != null) {
            view.onStepsSubmitted(list);
        }
        fetchFlowAttachments();
    }

    @Override
    public void onItemsRemoved(List<Transaction.TransactionStep> list) {
        if (view != null) {
            view.onStepsChanged(list);
        }
    }

    /**
     * Tells the view to redraw its header once per listed item equal to baseObject. The update
     * event is posted even when the list is null or holds no match.
     */
    @Override
    public void onContentAdded(List<Transaction> list) {
        if (list != null) {
            for (Transaction item : list) {
                if (baseObject != null && baseObject.equals(item)) {
                    if (view != null) {
                        view.onHeaderChanged();
                    }
                }
            }
        }
        postObjectUpdateEvent();
    }


    @Override
    public void onContentUpdated(List<Transaction> list) {
    }

    @Override
    public void onContentRemoved(List<Transaction> list) {

    }

    /**
     * The received value goes through setReminder to updateDueTime as the new due time.
     */
    @Override
    public void onTimeUpdated(long itemId) {
        setReminder(itemId);
    }

    @Override
    public void onDueTimeChanged(long time) {
        if (actions != null) {
            actions.setReminderTime(time, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG, "setMyReminderMe onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "setMyReminderMe onError message = " + message);
                    // The instanceof test below also rules out a null view.
                    if (errorCode == 409) {
                        if (view != null && view instanceof SelectionListener) {
                            ((SelectionListener) view).showDeleteConfirm();
                        }
                    }
                }
            });
        }
    }

    /**
     * Subscribes the interactor again once the base class has handled the state change; actions
     * must not be null here.
     */
    @Override
    public void onUpToDateChanged(boolean uptodate) {
        super.onUpToDateChanged(uptodate);
        if (baseObject != null) {
            actions.subscribeBinder(baseObject, this);
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * Merges the given files with the files behind the given pages, skipping pages without a file.
     * With nothing left, it logs and returns. Otherwise it calls updateOwner once per file, e.g. 2
     * files plus 3 pages where one has no file gives 4 calls. Duplicates are not removed.
     */
    @Override
    protected void onFilesAttached(List<Document2> files, List<BinderPage> pages) {
        Log.d(TAG, "createAttachments()");
        if (actions != null) {
            List<Document2> fileList = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                fileList.addAll(files);
            }
            if (pages != null && !pages.isEmpty()) {
                for (BinderPage item : pages) {
                    Document2 file = item.getFile();
                    if (file != null) {
                        fileList.add(file);
                    }
                }
            }
            if (fileList.isEmpty()) {
                Log.e(TAG, "Transaction createAttachments refs can not be null");
                return;
            }
            for (Document2 file : fileList) {
                actions.updateOwner(file, true, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", result);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "createReference onError errorCode = {}, message = {}", errorCode, errorMsg);
                    }
                });
            }
        }
    }

    @Override
    public void bindView(V view) {
        super.bindView(view);
    }

    /**
     * Progress is shown before the request. Completion is handled by the base class callback from
     * createCallback.
     */
    public void deleteActionAttachment(BinderReference item) {
        Log.i(TAG, "deleteActionAttachment: attachment={}", item);
        if (view != null) {
            view.showProgress();
        }
        if (actions != null) {
            actions.deleteReferences(Arrays.asList(item), createCallback(Void.class, TAG));
        }
    }

    /**
     * The base cleanup runs first. Nulling the interactor and manager turns the later null-checked
     * calls into no-ops.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        disposed = true;
        clearCurrentStep();
        if (actions != null) {
            actions.cleanup();
            actions = null;
        }
        if (attachmentManager != null) {
            attachmentManager.cleanup();
            attachmentManager = null;
        }
    }

    /**
     * Keeps references of type 0 or 5 whose original file is not deleted. Example: types 0, 5
     * (original deleted) and 3 leave only the type-0 reference. A null or empty result gives the
     * view an empty list. The first kept reference's folder is then opened. Errors are only
     * logged.
     */
    public void fetchFlowAttachments() {
        if (actions != null) {
            actions.loadMembers(new ResultCallback<List<BinderReference>>() {
                @Override
                public void onSuccess(List<BinderReference> refList) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<BinderReference> deviceItems = new ArrayList<>();
                    if (refList != null && !refList.isEmpty()) {
                        for (BinderReference ref : refList) {
                            int type = ref.getType();
                            if (type == 0 ||
                                type == 5) {
                                if (!ref.isOriginalFileDeleted()) {
                                    deviceItems.add(ref);
                                }
                            }
                        }
                    }
                    if (view != null) {
                        view.onAttachmentsLoaded(deviceItems);
                    }
                    openFirstAttachmentBinder(deviceItems);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    public void saveTitle(String name, final ResultCallback<Void> callback) {
        // removeInvalidAttachments runs right away, without waiting for the callback, so it sees
        // the steps as they are before the result arrives.
        actions.markAsCompleted(name, callback);
        removeInvalidAttachments();
    }

    /**
     * Event 210 passes its data to the view as updated IDs and event 238 as deleted IDs. The data
     * is cast unchecked to List<Long>, and null data reaches the view as null. The base handler
     * runs for every event.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent e) {
        switch (e.getType()) {
            case 210:
                List<Long> updatedList = e.getData() != null ? (List<Long>) e.getData() : null;
                if (view != null) {
                    view.onUpdatedIds(updatedList);
                }
                break;
            case 238:
                List<Long> deletedList = e.getData() != null ? (List<Long>) e.getData() : null;
                if (view != null) {
                    view.onDeletedIds(deletedList);
                }
                break;
            default:
                break;
        }
        super.onSubscribeEvent(e);

    }

    public void clearBinderListeners() {
        // Skipped after cleanup or without a binder. Otherwise it marks the user board read and
        // tracks the board ID.
        if (binderObject != null && !disposed) {
            binderObject.getUserBoard().markAsRead3(null);
            Analytics.getInstance().track(binderObject.getBoardId());
        }
    }

    @Override
    public void initWithFlow(FlowItem flow) {
        super.initWithFlow(flow);
        // Created before the subscriptions below, which need it.
        actions = new BinderTransactionInteractor();
        // the flow's transaction, until setBaseObject gives the page's own (the file lists may answer before)
        if (flow != null && flow.getBaseObject() instanceof Transaction) {
            actions.subscribeBinder((Transaction) flow.getBaseObject(), this);
        } else if (flow != null && !TextUtils.isEmpty(flow.getItemId())) {
            // a transaction given as the page's flow (ApprovalFlowFragment: a page of the approvals pager)
            actions.subscribeBinder(new Transaction(flow.getObjectId(), flow.getItemId()), this);
        }
        // The manager needs binderObject, which the base initWithFlow has had the chance to set.
        initAttachmentManager();
        // From here on, meeting changes reach stepListener; they only act once setCurrentStep has
        // run.
        meetRepository.addMeetingStateListener(stepListener);
    }

    public void submitStepIds(List<String> ids) {
        if (actions != null) {
            actions.removeItemsByIds(ids, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "submitStep onError message = " + message);
                    // Same 409 handling as onDueTimeChanged.
                    if (errorCode == 409) {
                        if (view != null && view instanceof SelectionListener) {
                            ((SelectionListener) view).showDeleteConfirm();
                        }
                    }
                }
            });
        }
    }

    public void submitStepAt(Transaction.TransactionStep item, Transaction.Action status, int position) {
        if (actions != null) {
            actions.setItemStatus(item, status, position, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "submitStep onCompleted 1");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "submitStep onError message 01 = " + errorMsg);
                    // The confirmation appears only for a real position (not -1) and a transaction
                    // type other than 77. Example: position -1 with error 409 only logs.
                    // baseObject must still be set when the error arrives.
                    if (position != -1 && errorCode == 409 &&
                        baseObject.getType() != 77) {
                        if (view != null && view instanceof SelectionListener) {
                            ((SelectionListener) view).showDeleteConfirm();
                        }
                    }
                }
            });
        }
    }

    public void submitStepWithValue(Transaction.TransactionStep item, Transaction.Action status, String field) {
        if (actions != null) {
            // Errors are only logged; no confirmation is shown here.
            actions.moveItem(item, status, field, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "submitStep onError message = " + errorMsg);
                }
            });
        }
    }

    public void submitStepWithFields(Transaction.TransactionStep item, Transaction.Action status,
                                                                int position, String field, String value, String clickable) {
        if (actions != null) {
            // Same as submitStepAt, but it also sends the field, value and clickable arguments
            // plus a fixed false flag, with the same 409 rule.
            actions.updateItemStatus(item, status, position, field, value, clickable, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "submitStep onCompleted 1");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "submitStep onError message 01 = " + errorMsg);
                    if (position != -1 && errorCode == 409 &&
                            baseObject.getType() != 77) {
                        if (view != null && view instanceof SelectionListener) {
                            ((SelectionListener) view).showDeleteConfirm();
                        }
                    }
                }
            });
        }
    }

    public void loadMeetData() {
        // The result is not returned here; changes to meetings arrive through stepListener.
        meetRepository.fetchMeetingList(null);
    }

    /** Removes the action (DELETE_TRANSACTION): its step, its flow and its assignees' action items go with it. */
    public void removeAction(String actionId, ResultCallback<Void> callback) {
        // Deletes baseObject through a new TransactionListInteractor bound to binderObject; the
        // callback receives the outcome.
        TransactionListInteractor interactor = new TransactionListInteractor();
        interactor.setBinder(binderObject);
        interactor.deleteTransaction(baseObject, callback);
    }

    public void refresh(ResultCallback<Void> callback) {
        // Without an interactor the callback is never called.
        if (actions != null) {
            actions.refresh(callback);
        }
    }

    /** Reopens the page's transaction (REOPEN_TRANSACTION); a plain reopen (not a modify) also posts the reopen event. */
    public void reopenObject(String type, String objectId, boolean isReopen) {
        if (actions != null) {
            // Only isReopen reaches the interactor, through setPublic with no callback.
            actions.setPublic(isReopen, null);
        }
    }

    public void setReminder(long timeOreminder) {
        // No null check: needs initWithFlow to have run and cleanup not to have run.
        actions.updateDueTime(timeOreminder, null);
    }

    @Override
    public void setBaseObject(Transaction obj) {
        // The base class stores the object first, so later reads of baseObject see the new
        // transaction.
        super.setBaseObject(obj);
        // The page's transaction: the one the step actions (refresh, submit...) act on.
        if (actions != null && obj != null) {
            actions.subscribeBinder(obj, this);
        }
    }

    public void reloadTransaction() {
        // Subscribes to the current baseObject first and then calls release, in that order. The
        // interactor is used without a null check.
        if (baseObject != null) {
            actions.subscribeBinder(baseObject, this);
        }
        actions.release();
    }

    /** Lists the transaction's steps again; they arrive through onItemsAdded/Updated/Removed. */
    public void loadSteps() {
        if (actions != null) {
            actions.release();
        }
    }

    /**
     * Runs in two stages. It reads the board for the view token and stores it in binder, then
     * looks up the transaction by baseObject's sequence and stores it. A failure in the first
     * stage is logged and skips the second.
     */
    public void findTransactionObject(String viewToken) {
        ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.setViewToken(viewToken);
        interactor.readBinder(null,  new ResultCallback<Board>() {
            @Override
            public void onSuccess(final Board mb) {
                binder = mb;
                interactor.findTransactionObject(baseObject.getSequence(),
                        new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        TransactionContract.this.transaction = transaction;
                        // Only a view implementing SelectionListener learns of the loaded
                        // transaction; getTransaction returns it from then on.
                        if (view != null && view instanceof SelectionListener) {
                            ((SelectionListener) view).onTransactionLoaded(transaction);
                        }
                    }

                    @Override
                    public void onError(int errorCode, final String errorMsg) {
                        Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(int errorCode, final String errorMsg) {
                Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    public void openTransactionPage() {
        // Builds a TransactionListInteractor for the binder and calls deleteTransaction on
        // baseObject without a callback.
        TransactionListInteractor interactor = new TransactionListInteractor();
        interactor.setBinder(binderObject);
        interactor.deleteTransaction(baseObject, null);
    }

    @Override
    public void onSessionsUpdated() {

    }

    public void registerObserver() {
        // Without flowService, nothing is registered. With it, this presenter receives the
        // onContent* callbacks, and templates are fetched with no callback.
        if (flowService != null) {
            flowService.registerContentListener(this);
            flowService.fetchTemplates(null);
        }
    }

    public Board getBinder() {
        return binder != null ? binder : binderObject;
    }

    public Transaction getTransaction() {
        return transaction != null ? transaction : baseObject;
    }

    public void setStepValue(Transaction.TransactionStep item, String name, String content,
                             Boolean action, ResultCallback<Void> callback) {
        // Passed straight to the interactor without a null check.
        actions.updateItemDetail(item, name, content, action, callback);
    }

    /**
     * The first meeting sets the step and fetches the meeting list once. A later meeting replaces
     * it only when its board ID differs, with no new fetch: with board "A" current, another "A" is
     * ignored and "B" replaces it. user must not be null.
     */
    protected void setCurrentStep(UserBinder user) {
        if (currentStep != null) {
            if (!currentStep.getBoardId().equals(user.getBoardId())) {
                currentStep = user;
            }
        } else {
            currentStep = user;
            meetRepository.fetchMeetingList(null);
        }
    }

    /** The meeting of the request was read: its changes refresh the details screen from now on. */
    public void onMeetLoaded(UserBinder meet) {
        setCurrentStep(meet);
    }

    protected void clearCurrentStep() {
        // The cache is cleared only when a step was set, so repeated calls, as from cleanup, do
        // nothing.
        if (currentStep != null) {
            meetRepository.clearCache();
            currentStep = null;
        }
    }

    public void setFieldValue(BoardUser user, String itemId, String content, Boolean action, ResultCallback<Void> callback) {
        // Passed straight to the interactor without a null check.
        actions.updateMember(user, itemId, content, action, callback);
    }

    public void updateTransactionViewTime(ResultCallback<Void> callback) {
        Log.d(TAG, "updateTransactionViewTime: ");
        // For isTypeOne binders, nothing happens unless the latest workflow status is 10.
        if (binderObject != null && binderObject.isTypeOne() &&
            binderObject.getLatestWorkflow().getStatus() != 10) {
            return;
        }
        // Only a transaction that is not completed, has a type other than 0 and has status 10 is
        // checked.
        if (baseObject != null && !baseObject.isCompleted() && baseObject.getType() !=
                0 &&
            baseObject.getStatus() == 10) {
            for (Transaction.TransactionStep step : baseObject.getSteps()) {
                // Marks at most one step: the first unviewed step assigned to the current user.
                // The loop stops there even when actions is null. With no match, the callback is
                // never called.
                if (!step.isViewed() && StepViews.Companion.isAssignedToMe(step.getAssignee())) {
                    if (actions != null) {
                        Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", step.getId());
                        actions.updateViewTime(step.getId(), callback);
                    }
                    break;
                }
            }
        }
    }
}
