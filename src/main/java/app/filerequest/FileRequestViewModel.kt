/*
 * Drives the editing and running of a file-request workflow, in which uploaders attach files and
 * optional reviewers reopen or confirm. For editing, reloadData rebuilds workflowInfo's local
 * steps and step groups from members. fillObjStepsRequest compares members with a loaded
 * transaction and writes only the needed create, update and delete entries into JSON arrays
 * supplied by the caller. For running, loadAttachments fills attachments and uploadedFiles from
 * the transaction's references, onFileAttached and onFilesChanged push uploaded files onto the
 * transaction, and submitStep sends a step action while reporting progress through commitState.
 * All of these paths share one lazily built interactor and one file subscription, which onCleared
 * releases.
 */
package app.filerequest

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import app.action.api.TransactionContract
import app.util2.BinderActionUtil
import app.callbacks.AssigneeType
import app.callbacks.CompletionRule
import app.callbacks.ExecutionMode
import app.callbacks.StepGroup
import app.callbacks.StepWrapper
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderActionInteractor
import app.interactor.BinderFolderService
import app.interactor.BinderTransactionInteractor
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.TransactionListInteractor
import app.model2.Board
import app.model2.BinderPage
import app.model2.BinderReference
import app.model2.BoardUser
import app.model2.Document2
import app.model2.Folder
import app.model2.Transaction
import app.model2.Transaction.StepAction
import app.model2.Transaction.TransactionStep
import app.evreza.StepViews
import app.step.ActionStep
import app.files.FileInfo
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionUtils
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Extends TransactionViewModel, whose members, workflowInfo, template, binder, attachments,
 * uploadedFiles, fileErrors and LiveData fields this class reads and writes. uploadedFiles maps a
 * FileInfo uuid to its server Document2.
 */
class FileRequestViewModel : TransactionViewModel() {

    var role = AssigneeType.UPLOADER
    var reviewerEnabled = true
    /**
     * When true, removeAttachment hands off to the base class and onFileAttached returns at once,
     * so the attach-to-transaction flow below is skipped.
     */
    var supportFiles: Boolean = false
    /**
     * Message sent with each file attached by addServerFileAttachment. It may stay null.
     */
    var uploadMessage: String? = null

    /**
     * Set once the first file subscription has started. Later subscribeBinderFiles calls return at
     * once, so only the first folder passed is ever listed.
     */
    private var isSubscribed: Boolean = false
    /**
     * Created on first use by getTransactionInteractor and reused by every submit and reassign.
     */
    private var transactionInteractor: BinderActionInteractor? = null
    private var fileSubscription: BinderFolderService? = null

    /**
     * Set to true after a server-side attachment delete succeeds, or when the subscribed
     * transaction reports references updated or removed.
     */
    val attachmentsChanged = MutableLiveData<Boolean>()

    override var transaction: Transaction? = null

    /**
     * Defaults applied at construction: 30 due days and the ANYONE completion rule.
     */
    init {
        workflowInfo.defaultDueDays = 30
        workflowInfo.completionRule = CompletionRule.ANYONE
    }

    /**
     * Reports a change when reviewerEnabled disagrees with whether the transaction has steps from
     * getAttachmentSteps. That means steps are present with reviewers off, or none are present
     * with reviewers on. When the two agree, the flag stays false.
     */
    override fun stepsChanged(transaction: Transaction): Boolean {
        val changed = Ref.BooleanRef()
        if (hasAttachmentsFor(transaction) && !reviewerEnabled) {
            markContentChanged(changed)
        } else if (!hasAttachmentsFor(transaction) && reviewerEnabled) {
            markContentChanged(changed)
        }

        Log.d(TAG, "stepsChanged: changed=${changed.element}")
        return changed.element
    }

    /**
     * Writes the edit request for an existing transaction as a delta: steps gets per-step create,
     * update and delete objects, and stepGroups gets group create, update and delete objects. The
     * returned flag is set only through removeSteps and fillAssigneeSteps. The removed-member
     * entries written just below and all group entries do not set it; group changes only open the
     * step rebuild further down.
     */
    override fun fillObjStepsRequest(
        transaction: Transaction,
        steps: JSONArray,
        stepGroups: JSONArray,
        attachmentsChanged: Boolean
    ): Boolean {
        val changed = Ref.BooleanRef()

        // mark the loaded steps that no longer belong to any assignee as deleted
        if (transaction.isStepListLoaded && transaction.steps != null) {
            if (!transaction.steps.isEmpty()) {
                // A step counts as kept when any member carries its id. Members with an empty
                // stepId never match, so a step whose member has no id gets an is_deleted entry.
                for (ts in transaction.steps) {
                    var found = false
                    for (w in members) {
                        if (!TextUtils.isEmpty(w.stepId) && w.stepId == ts.id) {
                            found = true
                            break
                        }
                    }
                    if (!found) {
                        Log.d(TAG, "fillObjStepsRequest: remove $ts from template")
                        val objStep = JSONObject()
                        objStep.put("step_id", ts.id)
                        objStep.put("is_deleted", true)
                        steps.put(objStep)
                    }
                }
            }
        }

        // Steps returned by getAttachmentSteps are deleted only when reviewers have been turned
        // off.
        val attachmentSteps = ActionUtils.getAttachmentSteps(transaction)
        if (attachmentSteps.isNotEmpty() && !reviewerEnabled) {
            removeSteps(steps, changed, attachmentSteps)
        }

        // Execution mode decides the uploader group: parallel keeps or creates one shared group,
        // and sequential deletes any that exists. In sequential mode with no group,
        // uploaderGroupId stays empty, so uploader entries carry an empty step_group_id.
        val isParallel = workflowInfo.executionMode === ExecutionMode.PARALLEL

        val uploaderGroup = ActionUtils.getStepGroup(transaction, AssigneeType.UPLOADER)
        var uploaderGroupId = ""
        var stepGroupChanged = false
        // delete partial step group if parallel steps to partial sequential steps
        if (!isParallel && uploaderGroup != null) {
            Log.d(TAG, "fillObjStepsRequest: deleting $uploaderGroup...")
            stepGroupChanged = true
            val wrapper = JSONObject()
            wrapper.put("step_group_id", uploaderGroup.groupId)
            wrapper.put("is_deleted", true)
            stepGroups.put(wrapper)
        } else if (isParallel) {
            if (uploaderGroup != null) {
                uploaderGroupId = uploaderGroup.groupId
                // Only a differing completion type is sent. An unchanged parallel group adds
                // nothing to stepGroups and does not by itself force the rebuild.
                if (uploaderGroup.completionType != ActionUtils.getCompletionType(this)) {
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    val wrapper = JSONObject()
                    wrapper.put("step_group_id", uploaderGroup.groupId)
                    wrapper.put(
                        "completion_type",
                        ActionUtils.getCompletionType(this)
                    )
                    stepGroups.put(wrapper)
                    stepGroupChanged = true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                }
            }
            // create new step group if parallel steps to partial parallel steps
            else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                // The new group's uuid becomes the step_group_id of every uploader entry written
                // below, in the same request that creates the group.
                val group = ActionUtils.createStepGroup(this, "Uploader Group")
                uploaderGroupId = group.uuid
                stepGroups.put(group.toJson())
                stepGroupChanged = true
            }
        }

        var reviewerGroupId = ""
        val reviewerGroup = ActionUtils.getStepGroup(transaction, AssigneeType.REVIEWER)
        // The reviewer group follows reviewerEnabled. An existing group is reused as is, and a
        // missing one is made by createReviewerGroup with a fresh random id. When reviewers are
        // off, any existing group is deleted and reviewerGroupId stays empty.
        if (reviewerEnabled) {
            if (reviewerGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                reviewerGroupId = reviewerGroup.groupId
            } else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val group = createReviewerGroup()
                stepGroups.put(group.toJson())
                stepGroupChanged = true
                reviewerGroupId = group.uuid
            }
        } else {
            reviewerGroupId = ""
            if (reviewerGroup != null) {
                Log.d(TAG, "fillObjStepsRequest: deleting $reviewerGroup...")
                stepGroupChanged = true // let it can be submitted
                val wrapper = JSONObject()
                wrapper.put("step_group_id", reviewerGroup.groupId)
                wrapper.put("is_deleted", true)
                stepGroups.put(wrapper)
            }
        }
        Log.d(
            TAG,
            "fillObjStepsRequest: uploaderGroupId=$uploaderGroupId, reviewerGroupId=$reviewerGroupId, stepGroupChanged=$stepGroupChanged"
        )

        // Steps are rebuilt when a group changed, when assignees differ from the loaded template,
        // when there is no template but a newStep exists, or when the step set, signing order or
        // assignee options changed. Because && binds tighter than ||, the template test reads as
        // (template and assigneeChanged) or (no template and newStep). Otherwise no step entries
        // are written beyond the deletions above.
        val currentTemplate = template
        if (stepGroupChanged || (currentTemplate != null && assigneeChanged(currentTemplate)
                        || currentTemplate == null && newStep != null)
            || stepsChanged(transaction) || signingOrderChanged(transaction) || assigneeOptionsChanged(
                transaction
            )
        ) {
            val order = Ref.IntRef()
            // This is the running order. It starts at 100, and each uploader entry that gets an
            // order moves it to that order plus 100, so reviewers land one slot after the last
            // uploader written.
            order.element = 100
            // Fill data to steps
            // create upload steps
            val uploaderSteps = ArrayList<StepWrapper>()
            for (w in members) {
                if (w.assigneeType === AssigneeType.UPLOADER) {
                    uploaderSteps.add(w)
                }
            }
            // In sequential mode the uploader order is (index+1)*100, so three uploaders get 100,
            // 200 and 300, and order becomes 400. In parallel mode each uploader gets 100, and
            // order becomes 200. An uploader skipped because its step was removed, or one being
            // deleted, does not move order, though the index still advances.
            fillAssigneeSteps(changed,
                transaction,
                steps,
                uploaderSteps,
                uploaderGroupId,
                { ai -> ai.put(uploadAction.toJson()) },
                { index -> if (!isParallel) (index + 1) * 100 else 100 },
                { order.element = it + 100 })

            // create review steps
            val reviewerSteps = ArrayList<StepWrapper>()
            for (w in members) {
                if (w.assigneeType === AssigneeType.REVIEWER) {
                    reviewerSteps.add(w)
                }
            }

            // Reviewer order ignores the index: every reviewer gets the single value left in
            // order, which is 100 when no uploader entry took an order. New reviewer steps get the
            // reopen and confirm actions.
            fillAssigneeSteps(changed,
                transaction,
                steps,
                reviewerSteps,
                reviewerGroupId,
                { it ->
                    it.put(reopenAction.toJson())
                    it.put(confirmAction.toJson())
                },
                { order.element },
                { })
        }

        Log.d(TAG, "fillObjStepsRequest: changed=${changed.element}")
        return changed.element
    }

    /** An uploader's step: the upload action (reviewer steps are built in reloadData). */
    override val actionTemplate: ActionStep
        get() = ActionStep().apply {
            // Each read builds a new ActionStep, so changes made to one returned instance are not
            // seen by later reads.
            actions.add(uploadAction)
        }

    /**
     * Rebuilds workflowInfo's step and group lists from scratch out of members. Uploader steps
     * come first, then, if reviewerEnabled, one reviewer group whose steps all share the next
     * order. Members with no assignee get no step.
     */
    override fun reloadData() {
        Log.d(TAG, "generateSteps: ")
        workflowInfo.steps.clear()
        workflowInfo.stepGroups.clear()

        val isParallel = workflowInfo.executionMode === ExecutionMode.PARALLEL
        Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")

        var group: StepGroup? = null
        // Only parallel mode gets an uploader group. In sequential mode group stays null, so each
        // uploader step's stepGroupId is null.
        if (isParallel) {
            group = ActionUtils.createStepGroup(this, "Uploader Group")
            workflowInfo.stepGroups.add(group)
        }

        val um = ArrayList<StepWrapper>()
        for (w in members) {
            if (w.assignee != null) {
                if (w.assigneeType === AssigneeType.UPLOADER) {
                    um.add(w)
                }
            }
        }

        var order = 0
        for (w in um) {
            val step = ActionStep()
            step.assignee = w.assignee
            // The counter only advances for uploaders with an assignee, so skipped members leave
            // no gaps in the 100, 200, 300 sequence.
            step.orderNumber = if (isParallel) 100 else 100 * (order++ + 1)
            step.stepStatus = 0
            step.stepGroupId = group?.uuid
            step.actions.add(uploadAction)
            workflowInfo.steps.add(step)
        }

        // With no uploader step that has an assignee, the reviewers get 100. Worked example:
        // sequential with three uploaders gives 100, 200, 300, and
        // the reviewers all get 400. Parallel gives 100 for every uploader, and the reviewers get
        // 200.
        if (!reviewerEnabled) {
            return
        }

        // all reviewer steps share the order after the last uploader step
        order = (workflowInfo.steps.lastOrNull()?.orderNumber ?: 0) + 100

        // A reviewer group is added whenever reviewers are enabled, even if no member is a
        // reviewer, and it gets a new random id on each reload.
        group = createReviewerGroup()
        workflowInfo.stepGroups.add(group)

        val rm = ArrayList<StepWrapper>()
        for (w in members) {
            if (w.assignee != null) {
                rm.add(w)
            }
        }

        for (w in rm) {
            if (w.assigneeType === AssigneeType.REVIEWER) {
                val step = ActionStep()
                step.assignee = w.assignee
                step.orderNumber = order
                step.stepStatus = 0
                step.stepGroupId = group.uuid
                step.actions.add(reopenAction)
                step.actions.add(confirmAction)
                workflowInfo.steps.add(step)
            }
        }
    }

    /**
     * The base handling runs first. reviewerEnabled then follows whether the template has
     * attachment steps, which is the state stepsChanged later compares against.
     */
    override fun onTemplateLoaded(template: Transaction) {
        super.onTemplateLoaded(template)
        reviewerEnabled = hasAttachmentsFor(template)
        workflowInfo.title = template.title
        workflowInfo.description = template.description
    }

    /**
     * Every step that isFileRequestStep does not recognise is counted as a reviewer step.
     */
    override fun assigneeTypeOf(step: TransactionStep): AssigneeType =
        if (ActionUtils.isFileRequestStep(step)) AssigneeType.UPLOADER else AssigneeType.REVIEWER

    // ////////////////////FOR EDIT ///////////////////////////////////////

    override fun removeAttachment(fileInfo: FileInfo?) {
        // Removes a file from the request. With supportFiles set, the base class handles it.
        // Otherwise, a file found in one of the transaction's references is deleted on the server,
        // and one with no matching reference is only reported through removedFiles.
        if (supportFiles) {
            Log.d(TAG, "removeAttachment: enable support files")
            super.removeAttachment(fileInfo)
            return
        }
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")

        if(fileInfo==null){
            return
        }

        // With no uploadedFiles entry for the uuid, content is null, no reference matches, and the
        // file goes the removedFiles way.
        val list = ArrayList<BinderReference>()
        val content = uploadedFiles[fileInfo.uuid]
        val references = transaction?.getReferences(null)
        if (references != null) {
            // only the first reference holding the file is deleted
            for (ref in references) {
                if (ref.references.any { it == content }) {
                    list.add(ref)
                    break
                }
            }
        }

        if (!list.isEmpty()) {
            val interactor = TransactionListInteractor()
            interactor.setBinder(binder)
            // transaction is non-null here because the references came from it. Success only sets
            // attachmentsChanged and does not touch attachments or uploadedFiles, and errors are
            // only logged.
            interactor.deleteAttachments(transaction!!, list, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "removeAttachment: success")
                    attachmentsChanged.value = true
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "removeAttachment: errorCode=$errorCode, message=$message")
                }
            })
        } else {
            removedFiles.value = fileInfo
        }
        // The error entry is dropped at once, before the server delete finishes, and on the local
        // path as well.
        fileErrors.remove(fileInfo.uuid)
    }

    /**
     * Calls loadMembers with a null argument through the shared interactor, creating and
     * subscribing the interactor first if needed.
     */
    fun resetTransactionInteractor() {
        getTransactionInteractor().loadMembers(null)
    }

    /**
     * Lazily builds the shared interactor and subscribes it to the transaction held at the first
     * call. Its listener ignores step events and only sets attachmentsChanged when references are
     * updated or removed.
     */
    private fun getTransactionInteractor(): BinderTransactionInteractor {
        if (transactionInteractor == null) {
            transactionInteractor = BinderTransactionInteractor()
            transactionInteractor?.apply {
                subscribeBinder(transaction, object : BinderActionInteractor.BinderActionListener {

                    override fun onMembersLoaded(references: MutableList<BinderReference>) {
                    }

                    override fun onItemsAdded(addedArray: MutableList<TransactionStep>) {

                    }

                    override fun onItemsUpdated(updatedArray: MutableList<TransactionStep>) {

                    }

                    override fun onItemsRemoved(deletedArray: MutableList<TransactionStep>) {
                    }

                    override fun onMembersUpdated2(updatedArray: MutableList<BinderReference>) {
                        Log.d(TAG, "onAttachmentsCreated: $updatedArray")
                        attachmentsChanged.value = true
                    }

                    override fun onMembersRemoved2(deletedArray: MutableList<BinderReference>) {
                        Log.d(TAG, "onAttachmentsDeleted: $deletedArray")
                        attachmentsChanged.value = true
                    }
                })
            }
        }
        // The field is typed as BinderActionInteractor, so it is cast back; the only value ever
        // stored in it is a BinderTransactionInteractor.
        return transactionInteractor as BinderTransactionInteractor
    }

    /**
     * Starts listening for file changes in the binder at most once per view model. A null binder
     * returns without setting isSubscribed, so a later call can still subscribe.
     */
    fun subscribeBinderFiles(folder: Folder?) {
        Log.d(TAG, "subscribeTransactionBinderFileUpdate isSubscribed = {}", isSubscribed)
        if (isSubscribed || binder == null) {
            return
        }
        fileSubscription = AttachmentManagerImpl()
        fileSubscription!!.registerListeners(binder, object : BinderFolderService.BinderFileFolderListener {
            override fun onRefresh() {
            }

            override fun onFoldersUpdated(paramList: MutableList<Folder>?) {
            }

            override fun onFoldersRemoved(paramList: MutableList<BinderPage>?) {
            }

            override fun onFoldersDeleted(paramList: MutableList<Folder>?) {
            }

            override fun onFoldersCreated(paramList: MutableList<Folder>?) {
            }

            override fun onFoldersAdded(pages: MutableList<BinderPage>?) {
            }

            override fun onFolderChanged(paramFolder: Folder?) {
            }

            override fun onFilesLoaded(paramList: MutableList<Document2>) {
            }

            override fun onFilesChanged(paramList: MutableList<Document2>) {
            }

            override fun onFilesAdded(paramList: MutableList<BinderPage>) {
            }

            // Maps a removed server document back to its attachment. The document id is matched to
            // an uploadedFiles entry, that entry's uuid to an attachment, and the first match is
            // posted to fileUpdates.
            override fun onFilesRemoved(paramList: MutableList<Document2>?) {
                if (paramList == null) {
                    return
                }
                // return@breaking leaves the whole run block, so at most one attachment is posted
                // per callback even when several files were removed.
                run breaking@{
                    paramList.forEach { doc ->
                        uploadedFiles.forEach { (uuid, file) ->
                            if (TextUtils.equals(doc.id, file.id)) {
                                attachments.forEach { attachment ->
                                    if (TextUtils.equals(attachment.uuid, uuid)) {
                                        Log.d(TAG, "onBinderFilesUpdated: file=${doc}")
                                        fileUpdates.value = attachment
                                        return@breaking
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, null)
        fileSubscription!!.listFiles(folder, null)
        isSubscribed = true
        Log.d(TAG, "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", isSubscribed)
    }

    /**
     * Files attached before they were on the server. onFilesChanged takes each one out and
     * attaches it once it is reported as a server file.
     */
    private var localFileList = ArrayList<Document2>()

    /**
     * Used as the reviewers-present test: true when getAttachmentSteps finds any step in the
     * transaction.
     */
    private fun hasAttachmentsFor(transaction: Transaction): Boolean {
        return !ActionUtils.getAttachmentSteps(transaction).isEmpty()
    }

    /**
     * Rebuilds attachments and uploadedFiles from the transaction, either for one step or, with
     * showAllFiles, for all of its references. With a null transaction only the errored files
     * remain and fileUpdates is not set.
     */
    fun loadAttachments(step: TransactionStep, showAllFiles: Boolean) {
        // save error status
        val statusCache = ArrayList<FileInfo>()
        attachments.forEach { file ->
            if (fileErrors[file.uuid] != null) {
                statusCache.add(file)
            }
        }

        // Errored FileInfo objects are re-added first so that their fileErrors entries still match
        // listed items. uploadedFiles is cleared without restoring them, so those files have no
        // server document mapped.
        attachments.clear()
        uploadedFiles.clear()
        attachments.addAll(statusCache)
        transaction?.apply {
            val references = if (showAllFiles) {
                getReferences(null)
            } else {
                StepViews.getReferencesForStep(this, step)
            }

            Log.d(TAG, "loadAttachment: ${references}")
            references.forEach { it ->
                it.references.forEach {
                    // Only Document2 references become attachments. A first page of page type 60
                    // yields a FileInfo built from that page's url, and any other document gets
                    // one from FileInfo.create(). Each result is mapped in uploadedFiles under its
                    // uuid.
                    if (it is Document2) {
                        val file = it
                        val page = file.firstPage
                        val fileInfo = if (page != null && page.pageType == 60) {
                            FileInfo.fromUrl(page.url)
                        } else {
                            FileInfo.create()
                        }
                        fileInfo.name = file.name
                        attachments.add(fileInfo)
                        uploadedFiles[fileInfo.uuid] = it
                        val folder = file.parent
                        // This runs for every document, but only the first call that finds a
                        // binder subscribes, so only that document's folder is listed.
                        subscribeBinderFiles(folder)
                    }
                }
            }
            // notify attachment loaded, which file cannot be determined
            fileUpdates.value = null
        }
    }

    /**
     * Attaches an uploaded server file to the transaction with uploadMessage, through an
     * interactor bound to tempBinder with binder also passed in. On success, each uploadedFiles
     * entry holding serverFile is repointed at a returned reference; when several are returned,
     * the last one wins. Errors are only logged.
     */
    private fun addServerFileAttachment(serverFile: Document2) {
        Log.d(TAG, "addAttachmentTo: serverFile = {}", serverFile)
        transaction?.apply {
            val interactor = TransactionListInteractor()
            interactor.setBinder(this@FileRequestViewModel.tempBinder)
            interactor.addAttachmentTo(this@FileRequestViewModel.binder, this, serverFile, 0, uploadMessage, object : ResultCallback<List<BinderReference>>{
                override fun onCompleted(references: List<BinderReference>) {
                    Log.d(TAG, "addAttachmentTo: success")
                    if (!references.isEmpty()) {
                        val references2 = references[0].references
                        if (!references2.isEmpty()) {
                            references2.forEach { r ->
                                uploadedFiles.forEach { (uuid, doc) ->
                                    if (doc == serverFile) {
                                        uploadedFiles[uuid] = r as Document2
                                    }

                                }
                            }
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addAttachmentTo: errorCode=$errorCode, message=$message")
                }
            })
        }
    }

    /**
     * A group-assigned step must be taken over before submitting. The current user is invited to
     * the board for this transaction if needed and the step is reassigned to them, after which the
     * submit runs. A step assigned to a single user is submitted directly.
     */
    fun submitStep(step: TransactionStep, action: Transaction.Action) {
        if (step.assignee.isGroupType) {
            val board = Board(transaction?.objectId)
            val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
            BinderActionUtil.inviteUserIfNeeded(board, userId)
            reassignToMyself(this, step, action)
        } else {
            submitStepWithAction(this, step, action)
        }
    }

    /**
     * After the base handling, each file now reported as a server file that was waiting in
     * localFileList is taken out and attached. A server file not waiting there is ignored, so
     * onFileAttached must have seen it first.
     */
    override fun onFilesChanged(files: List<Document2>?) {
        Log.d(TAG, "onBinderFilesUpdated: files = {}", files)
        super.onFilesChanged(files)

        files?.forEach { f ->
            Log.d(TAG, "onBinderFilesUpdated: f.isServerFile = {}", f.isServerFile)
            Log.d(TAG, "onBinderFilesUpdated localFileList = {}", localFileList)
            if (f.isServerFile) {
                if (localFileList.contains(f)) {
                    localFileList.remove(f)
                    addServerFileAttachment(f)
                }
            }
        }
    }

    /**
     * With supportFiles set, nothing is attached here. A file already on the server is attached at
     * once; any other waits in localFileList until onFilesChanged reports it as a server file.
     */
    override fun onFileAttached(file: Document2) {
        if (supportFiles) {
            Log.d(TAG, "doActionAfterUploadFileSuccess: enable support files")
            return
        }

        Log.d(TAG, "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)
        if (file.isServerFile) {
            addServerFileAttachment(file)
        } else {
            localFileList.add(file)
            Log.d(TAG, "doActionAfterUploadFileSuccess localFileList = {}", localFileList)
        }
    }

    /**
     * Releases the interactor and the file subscription; either may never have been created, hence
     * the ?. calls.
     */
    override fun onCleared() {
        super.onCleared()
        transactionInteractor?.cleanup()
        fileSubscription?.cleanup()
    }

    /**
     * Each call makes a group with a new random UUID, so an existing reviewer group can only be
     * kept by reading it from the transaction.
     */
    private fun createReviewerGroup(): StepGroup {
        val id = UUID.randomUUID().toString()
        return StepGroup(id, 10, "Reviewer Group")
    }

    companion object {
        private const val TAG = "FileRequestViewModel"

        /**
         * Each read of these getters builds a new StepAction, so callers never share one instance.
         */
        val reopenAction: StepAction
            get() {
                return StepAction(
                    "Button1",
                    "normal",
                    "Reopen",
                    "this is payload field",
                    "reopened",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_REOPEN"
                )
            }

        val confirmAction: StepAction
            get() {
                return StepAction(
                    "Button2",
                    "branding",
                    "Confirm",
                    "this is payload field",
                    "Confirmed",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_CONFIRM"
                )
            }

        val uploadAction: StepAction
            get() {
                return StepAction(
                    "Button1",
                    "branding",
                    "Upload Files",
                    "this is payload field",
                    "Uploaded",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_UPLOAD"
                )
            }

        /**
         * Takes a group-assigned step over for the current user, then submits it. With a null
         * transaction nothing happens and commitState is left unchanged. If the reassign fails,
         * commitState becomes FAILED and no submit is made.
         */
        private fun reassignToMyself(
            viewModel: FileRequestViewModel,
            step: TransactionStep,
            action: Transaction.Action
        ) {
            // subscribe transaction
            if (viewModel.transaction != null) {
                val view = viewModel.getTransactionInteractor()
                view.subscribeBinder(viewModel.transaction, null)

                // COMMITTING is set before the reassign and again by submitStepWithAction, so it
                // holds through both calls.
                viewModel.commitState.value = ActionState.COMMITTING
                view.updateItemDetail(
                    step,
                    MyProfileInteractorImpl.getInstance().currentUser.userId, "", true,
                    object : ResultCallback<Void> {
                        override fun onCompleted(response: Void?) {
                            Log.i(TAG, "reassignActionToMyself onCompleted")
                            submitStepWithAction(viewModel, step, action)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.i(TAG, "reassignActionToMyself onError message = $message")
                            viewModel.commitState.value = ActionState.FAILED
                        }

                    })
            }
        }

        /**
         * Sends the chosen action for the step and maps the result onto commitState: COMMITTED on
         * success, FLOW_STEP_INVALID_STATUS for error code 409, and FAILED for any other error.
         */
        private fun submitStepWithAction(
            viewModel: FileRequestViewModel,
            step: TransactionStep,
            action: Transaction.Action
        ) {
            // subscribe transaction
            if (viewModel.transaction != null) {
                val view = viewModel.getTransactionInteractor()
                view.subscribeBinder(viewModel.transaction, null)
                viewModel.commitState.value = ActionState.COMMITTING
                view.submitStepAction(step,action,20,null, object : ResultCallback<Void> {
                    override fun onCompleted(response: Void?) {
                        Log.i(TAG, "submitStep onCompleted")
                        viewModel.commitState.value = ActionState.COMMITTED
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.i(TAG, "submitStep onError message = $message")
                        if (errorCode == 409) {
                            viewModel.commitState.value = ActionState.FLOW_STEP_INVALID_STATUS
                        } else {
                            viewModel.commitState.value = ActionState.FAILED
                        }
                    }
                })
                // The callback request is sent right after the submit starts, without waiting for
                // its result, so it goes out even if the submit later fails.
                TransactionContract.sendCallbackRequest(viewModel.transaction!!, step, action)
            }
        }

        /**
         * Writes one JSON entry per member, in list order. A member with no stepId becomes a
         * new-step entry with its actions serialised as a string. One with a stepId and an
         * assignee updates that step if it is still in transaction.steps, and is skipped
         * otherwise. One with a stepId but no assignee is deleted. Every entry written sets
         * changed.
         */
        private fun fillAssigneeSteps(
            changed: Ref.BooleanRef,
            transaction: Transaction,
            arrSteps: JSONArray,
            members: List<StepWrapper>,
            stepGroupId: String,
            postProcessActions: (JSONArray) -> Unit,
            nextStepOrder: ((Int) -> Int)?,
            takeCurrentOrder: ((Int) -> Unit)?
        ) {
            for ((index, w) in members.withIndex()) {
                val jsonObject = JSONObject()
                // existing steps should be directlyupdated
                if (TextUtils.isEmpty(w.stepId)) {
                    Log.d(TAG, "fillObjStepsRequest: add new assignee")
                    val jsonArray = JSONArray()
                    postProcessActions(jsonArray)
                    jsonObject.put("step_id", "new-step")
                    // order_number is written only when nextStepOrder is given, and
                    // takeCurrentOrder sees each order written, so the caller ends up holding the
                    // last one.
                    if (nextStepOrder != null) {
                        val stepOrder = nextStepOrder(index)
                        jsonObject.put("order_number", stepOrder)
                        takeCurrentOrder?.invoke(stepOrder)
                    }
                    if (w.assignee == null) {
                        Log.w(TAG, "fillObjStepsRequest: assignee at $index is invalid!")
                    }
                    // Team assignees are sent by groupId under assignee_team_id, and all others by
                    // userId under assignee_user_id.
                    if (w.assignee is BoardUser && (w.assignee as BoardUser).isGroupType) {
                        jsonObject.put("assignee_team_id", w.assignee!!.groupId)
                    } else {
                        jsonObject.put("assignee_user_id", w.assignee!!.userId)
                    }
                    jsonObject.put("actions", jsonArray.toString())
                    jsonObject.put("step_group_id", stepGroupId)
                    arrSteps.put(jsonObject)
                    changed.element = true
                } else if (w.assignee != null) {
                    val step = transaction.steps.firstOrNull { it.id == w.stepId }
                    if(step==null){
                        Log.d(TAG, "fillObjStepsRequest: ${w.stepId} is removed, ignored to update it.")
                        continue
                    }
                    Log.d(
                        TAG,
                        "fillObjStepsRequest: update existing assignee"
                    )
                    jsonObject.put("step_id", w.stepId)
                    if (nextStepOrder != null) {
                        val stepOrder = nextStepOrder(index)
                        jsonObject.put("order_number", stepOrder)
                        takeCurrentOrder?.invoke(stepOrder)
                    }
                    if (w.assignee is BoardUser && (w.assignee as BoardUser).isGroupType) {
                        jsonObject.put("assignee_team_id", w.assignee!!.groupId)
                    } else {
                        jsonObject.put("assignee_user_id", w.assignee!!.userId)
                    }
                    jsonObject.put("step_group_id", stepGroupId)
                    arrSteps.put(jsonObject)
                    changed.element = true
                } else {
                    // delete
                    Log.d(TAG, "fillObjStepsRequest: remove assignee")
                    jsonObject.put("step_id", w.stepId)
                    jsonObject.put("is_deleted", true)
                    arrSteps.put(jsonObject)
                    changed.element = true
                }
            }
        }

        /**
         * Only sets the flag and logs.
         */
        private fun markContentChanged(changed: Ref.BooleanRef) {
            Log.d(TAG, "contentChanged: ")
            changed.element = true
        }

        /**
         * Writes an is_deleted entry for each given step and sets changed. An empty list writes
         * nothing and leaves changed as it was.
         */
        private fun removeSteps(
            arrSteps: JSONArray,
            changed: Ref.BooleanRef,
            deleteSteps: List<TransactionStep>
        ) {
            Log.d(TAG, "removeSteps: ")
            for (s in deleteSteps) {
                val jsonObject = JSONObject()
                jsonObject.put("step_id", s.id)
                jsonObject.put("is_deleted", true)
                arrSteps.put(jsonObject)
                changed.element = true
            }
        }
    }
}
