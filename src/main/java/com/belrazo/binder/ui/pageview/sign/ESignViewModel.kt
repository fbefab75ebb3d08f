/*
 * Commits an e-sign file that the user has prepared with signees and fields, and reports progress
 * on the inherited commitState and commitErrors. commit() first adds signees that are not yet
 * binder members, then takes one of three paths chosen by isEdited and isFlowStep. An edited step
 * goes through commitStep, a workflow step goes through submitSignature, and a plain send goes
 * through commitBinder, which renames the file if needed and then finalizes it. The property
 * template is the file being committed, and signature is the file the user prepared; the two
 * differ only when the preparing was done on a copy. Each server call is an asynchronous callback
 * chain, and most failures post FAILED plus an ActionError and end the chain. saveAndNavigate is a
 * separate save that reports on stateLiveData instead.
 */
package com.belrazo.binder.ui.pageview.sign

import androidx.lifecycle.MutableLiveData
import app.actionobject.ActionObjectSubscriber
import analytics.Analytics
import app.callbacks.DueConfig
import app.data.BoardTemplate
import app.event.BusEvent
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model2.BaseObject
import app.model2.Binder2
import app.model2.Board
import app.model2.BoardUser
import app.model2.PageElement
import app.model2.SigneeElements
import app.model2.Submission
import app.model2.User
import app.model2.WorkflowStep
import app.util2.BinderUtil
import app.util2.DownloadTracker
import app.util2.FilePermissions
import app.util2.SignAction
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.LoadStatus
import com.belrazo.binder.ui.flow.step.FlowStepViewModel
import com.belrazo.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * The generic Binder2 is the action's data type; the board-level state (template, currentStep,
 * workflowUser, isDirty, ownerMode) comes from ActionViewModel.
 */
class ESignViewModel : ActionViewModel<Binder2>() {

    /**
     * States of saveAndNavigate only; the commit paths report ActionState on commitState instead.
     */
    enum class UiState {
        NONE,
        COMMITTING,
        COMMITTED,
        FAILED,
    }

    /**
     * When true and isEdited is false, commit() goes through submitSignature; it also enables the
     * change check in checkForChanges and makes isTemplateMode true.
     */
    var isFlowStep = false

    /**
     * Takes priority over isFlowStep in commit(): the commit goes straight to commitStep, which
     * then builds a new workflow and flow step.
     */
    var isEdited = false

    /**
     * Together with a non-null currentStep, this sends submitSignature to prepareAndSave rather
     * than commitTemplate; isCommitReady also depends on it.
     */
    var isWaitingForOthers = false

    var fillInfoFromFile = true
    /**
     * When true, a successful finalize also counts one use of the content identified by
     * pendingName and pendingId, provided pendingName is set.
     */
    var isPublishAfterSave = false
    /**
     * Set only by updateConfirmState. When true, editOthers reopens the file after updating it, so
     * that signees who already acted or were replaced sign again.
     */
    var needsConfirm: Boolean? = false
        private set

    var signature: Binder2? = null
        set(value) {
            field = value
        }

    var cachedStepOrder: String? = null
    var cachedOwnerId: String? = null
    /**
     * Posted from background callbacks with postValue, so observers receive it on the main thread.
     */
    val stateLiveData = MutableLiveData<UiState>()
    private val eventLiveData = MutableLiveData<Any>()

    /**
     * Identify the content item that the file was made from; a null pendingName skips the use
     * count both in finalizeWithBinder and in onCommitFinished.
     */
    var pendingName: String? = null
    var pendingId: String? = null

    init {
        actionData.requestCode = 210
    }

    /**
     * Raises the global Analytics changed flag when the typed details differ from the saved
     * binder. submitSignature reads and clears that flag. sameAsSaved starts as false, so when
     * there is no currentStep, the flag is always raised.
     */
    private fun checkForChanges(binder: Binder2) {
        val dueConfig = DueConfig(actionData.dueDate, actionData.dueInTimeframe)
        if (isFlowStep) {
            val binderConfig = DueConfig(binder.dueDate, binder.dueInTimeframe)
            // Two due settings count as equal only if both the DueConfig values and the
            // exclude-weekends choice match.
            var useSameDueDate = binderConfig == dueConfig
            useSameDueDate = useSameDueDate && actionData.dueUseTimeframe == binder.isExcludeWeekends
            // The custom folder name is compared only while the folder is enabled, so a stale name
            // on a disabled folder does not count as a change.
            val sameAsCustomFolder = actionData.customFolderEnabled == binder.hasCustomFolder() &&
                (!actionData.customFolderEnabled || actionData.customFolderName == binder.customFolderName)
            var sameAsSaved = false
            currentStep?.let {
                sameAsSaved = (ownerMode == it.isPreparationEnabled)
            }

            if (actionData.title == binder.name && actionData.note == binder.description2
                && useSameDueDate && sameAsCustomFolder && sameAsSaved
            ) {
                return
            }
            // Nothing is cleared here; the flag stays raised until submitSignature resets it.
            Analytics.getInstance().setChanged(true)
        }
    }

    /**
     * Decides whether the file must be reopened after the update, by comparing the saved signees
     * in signature with the new ones in template.
     */
    private fun updateConfirmState() {
        // A dirty board leaves needsConfirm at its current value, as do a missing template and an
        // empty signee list.
        if (isDirty) return
        val _signees = template?.orderedSignees ?: return
        if (_signees.isEmpty()) return

        // If anyone has already submitted, a reopen is always needed.
        if (_signees.any { it.isSubmitted }) {
            needsConfirm = true
            return
        }

        // When the saved file signs in order, only the current signee matters. For example, if the
        // saved current signee is user A and the template's current signee is user B, needsConfirm
        // becomes true. A file with the same current signee keeps its old needsConfirm value.
        signature?.let {
            if (it.isSignByOrder) {
                val savedSigneeId = it.signee?.actor?.userId
                val templateSigneeId = template?.signee?.actor?.userId
                if (savedSigneeId != templateSigneeId) {
                    needsConfirm = true
                }
                return
            }
        }

        val oldUserIds = (signature?.orderedSignees ?: emptyList<Submission>())
            .map { it.actor.userId }.toSet()
        val newUserIds = _signees.map { it.actor.userId }.toSet()
        // In sign-by-order mode, a reopen is needed when more than one old signee existed.
        // Otherwise it is needed when any old signee was dropped. For example, old {A,B} and new
        // {A,C} gives true because B is missing, while old {A} and new {A,C} gives false.
        needsConfirm = if (template?.isSignByOrder == true)
            oldUserIds.size > 1 else oldUserIds.any { it !in newUserIds }
    }

    /**
     * Writes the signature's saved details onto the edited file, together with the due settings
     * from actionData and the pending flag that commitTemplate recorded. It then either reopens
     * the file or goes straight to postSignatureEvent. signature must be non-null here.
     */
    private fun editOthers(editedFile: Binder2) {
        Log.d(TAG, "editOthers: ")
        val interactor = SignatureInteractorImpl()
        val pendingSignature = actionData.pendingSignature
        interactor.updateSignatureFile(
            editedFile,
            signature!!.name,
            signature!!.description2,
            DueConfig(actionData.dueDate, actionData.dueInTimeframe),
            actionData.dueUseTimeframe,
            editedFile.isTemplate,
            signature!!.isSignByOrder,
            true,
            pendingSignature,
            signature!!.hasCustomFolder(),
            signature!!.customFolderName,
            signature!!.isPreparationEnabled,
            workflowUser?.userId,
            workflowUser?.teamId,
            isDirty,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    if (needsConfirm == true) {
                        interactor.reopenSignatureFile(
                            editedFile,
                            pendingSignature,
                            object : ResultCallback<Void?> {
                                override fun onCompleted(response: Void?) {
                                    // The reopened file's workflow step becomes currentStep before
                                    // postSignatureEvent, so the step update that follows acts on
                                    // that step.
                                    if (actionData.attachToBinder) {
                                        attachWorkflowStep(editedFile.workflowStep)
                                    }
                                    postSignatureEvent(editedFile)
                                }

                                override fun onError(errorCode: Int, message: String) {
                                    commitState.postValue(ActionState.FAILED)
                                    commitErrors.postValue(
                                        ActionError(
                                            errorCode,
                                            message
                                        )
                                    )
                                }
                            },
                        )
                    } else {
                        postSignatureEvent(editedFile)
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            },
        )
    }

    /**
     * Loads the binder summary for the file, adds any team signees as members, and then finalizes.
     * Finalizing is wrapped in a Runnable so that it runs either at once or after the member
     * update succeeds.
     */
    private fun finalizeSignature() {
        val file = signature ?: return
        val binderInteractor = BinderController().apply {
            addBinderListener(null)
            fetchBinderSummary(file.objectId, null)
        }

        val runnable = Runnable { finalizeWithBinder(binderInteractor, file) }

        // Keeps only the signees whose actor is a BoardUser that came from a team. Individual
        // users were already handled by syncMembers in commit().
        val teamIds = signature!!.orderedSignees.mapNotNull {
            it.actor.takeIf { it is BoardUser && it.isFromTeam }?.userId
        }

        if (teamIds.isEmpty()) {
            runnable.run()
        } else {
            binderInteractor.updateMembers(
                teamIds,
                true,
                true,
                false,
                object : ResultCallback<Void?> {
                    override fun onCompleted(response: Void?) {
                        runnable.run()
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(
                            TAG,
                            "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode,
                            message
                        )
                        commitState.postValue(ActionState.FAILED)
                        commitErrors.postValue(ActionError(errorCode, message))
                    }
                },
            )
        }
    }

    /**
     * After finalizing, the file is recorded in DownloadTracker. The commit then ends either with
     * a content use count or by posting COMMITTED directly.
     */
    private fun finalizeWithBinder(binderInteractor: BinderController, binder: Binder2) {
        binderInteractor.finalizeSignatureFile(
            binder,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    val sign = signature!!
                    DownloadTracker.track(sign, sign.objectId)
                    if (isPublishAfterSave) {
                        val obj = Binder2().apply {
                            objectId = pendingName
                            id = pendingId
                        }
                        // obj is a Binder2, so this call resolves to the Binder2 overload of
                        // updateSignatureFile, which posts COMMITTED whatever the outcome.
                        pendingName?.let {
                            updateSignatureFile(obj)
                        } ?: commitState.postValue(ActionState.COMMITTED)
                    } else {
                        commitState.postValue(ActionState.COMMITTED)
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            },
        )
    }

    /**
     * Lists the files of board dstBinderId and hands the callback a title free of duplicates. A
     * listing error is not treated as a failure; the callback receives the name unchanged.
     */
    private fun checkFileName(dstBinderId: String, name: String, callback: ResultCallback<String>) {
        val data = Board(dstBinderId)

        val interactor: AttachmentManagerImpl = AttachmentManagerImpl()
        interactor.setBinder(data, null, null)
        interactor.listFolders(object : ResultCallback<List<Binder2>> {
            override fun onCompleted(existingFiles: List<Binder2>) {
                val titles: List<String> = existingFiles.map { it.name }
                // Two or more matches are needed before renaming, since one match may be the file
                // itself. For example, titles ["Lease","Lease","Memo"] and name "Lease" give a
                // count of 2, so makeUniqueName is used; ["Lease","Memo"] keeps "Lease".
                val newName = if (titles.count { it == name } > 1) {
                    FilePermissions.makeUniqueName(name, titles)
                } else {
                    name
                }
                callback.onCompleted(newName)
                // The manager is released only after the callback has run, on both paths.
                interactor.release()
            }

            override fun onError(errorCode: Int, message: String) {
                callback.onCompleted(name)
                interactor.release()
            }
        })
    }

    /**
     * Turns each field of each signee on the temporary file into a new element for the original
     * file. Pages are matched by position: an element on the temp file's i-th page goes onto the
     * original's i-th page. This relies on both files having the same pages in the same order.
     */
    private fun buildTempElements(tempSignature: Binder2, orgSignature: Binder2): List<PageElement> {
        val srcPageUUIDs = tempSignature.pages.map { it.id }
        val dstPageUUIDs = orgSignature.pages.map { it.id }
        return tempSignature.orderedSignees.flatMap { signee ->
            signee.elements.map {
                PageElement().apply {
                    pageId = dstPageUUIDs[srcPageUUIDs.indexOf(it.pageId)]
                    svgTag = SignAction.getElementSvgText(it)
                    type = it.svgTagType
                    tempSignee = it.signer
                    // A fresh client id on each new element lets buildMergedElements match the
                    // server-created elements back to the signee they belong to.
                    clientUuid = UUID.randomUUID().toString()
                    flagged = it.isReadonly
                }
            }
        }.toList()
    }

    /**
     * Splits signee actors into the ids that must be added as users and as teams. A team member
     * goes to the team list. Any other actor goes to the user list only if it is not a member, not
     * a workflow role variable, and not in one of the binder's teams. For example, a plain member
     * who is not from a team is dropped, and so is a non-member who is a workflow role.
     */
    private fun splitActorsByMembership(
        actors: List<User>,
        existingMembers: List<BoardUser>,
    ): Pair<List<String>, List<String>> {
        val userList = mutableListOf<String>()
        val teamList = mutableListOf<String>()

        for (actor in actors) {
            val isMember = existingMembers.any { it.userId == actor.userId }
            val isTeamMember = existingMembers.any {
                it.userId == actor.userId && it.isFromTeam
            }
            val isAddedInWorkflow = workflow?.roles?.any { it.variableReference == actor.userId } == true
            val isFromWorkflowTeam = binder?.teams?.any {
                it.teamId == actor.teamId
            } == true

            when {
                isTeamMember -> teamList += actor.userId
                !isMember && !isAddedInWorkflow && !isFromWorkflowTeam -> userList += actor.userId
            }
        }

        return userList to teamList
    }

    /**
     * References every existing field of the original by page and element id.
     * commitSignatureChanges passes this list as the set to remove, while the temp file's fields
     * are added.
     */
    private fun buildOriginalElements(orgSignature: Binder2): List<PageElement> {
        return orgSignature.orderedSignees.flatMap { signee ->
            signee.elements.map {
                PageElement().apply {
                    pageId = it.pageId
                    elementId = it.id
                }
            }
        }.toList()
    }
    /**
     * Only signee ids are carried; updateSigneeElements receives these alongside the merged
     * element assignments.
     */
    private fun buildSigneeList(orgSignature: Binder2): List<SigneeElements> {
        return orgSignature.orderedSignees.map {
            SigneeElements(signee_id = it.id)
        }
    }

    /**
     * Submits a workflow step. If nothing was changed, nothing is attached and the board is not
     * dirty, and the current user is the step's editor, then only the step itself is updated or
     * nothing at all is sent.
     */
    private fun submitSignature() {
        if (!Analytics.getInstance().isChanged() &&
            !actionData.attachToBinder &&
            !isDirty
        ) {
            val editorRole = currentStep?.editor?.let { convertToWorkflowRole(it) }
            // The shortcut applies only to the step editor; any other user falls through to a full
            // save even without changes.
            if (editorRole == workflowUser) {
                if (isStepChanged()) {
                    startFlowStep(null)
                } else {
                    // commit directly without signature file change
                    commitState.postValue(ActionState.COMMITTED)
                }
                return
            }
        }
        // The flag is cleared before saving, so the next check starts from false.
        Analytics.getInstance().setChanged(false)
        // A step that waits for others is saved through prepareAndSave. Otherwise the template is
        // committed if there is one; with neither, nothing is posted.
        if (currentStep != null && isWaitingForOthers) {
            prepareAndSave()
        } else if (template != null) {
            commitTemplate()
        }
    }

    /**
     * A file that belongs to a workflow step finishes through startFlowStep, marked as a started
     * step. A plain file posts a bus event and COMMITTED.
     */
    private fun postSignatureEvent(editSignatureFile: Binder2) {
        if (editSignatureFile.workflowStep != null) {
            startFlowStep(null, true)
        } else {
            val event = BusEvent(
                if (editSignatureFile.workflowStep != null) 230
                else 229,
            )
            EventBus.getDefault().post(event)
            commitState.postValue(ActionState.COMMITTED)
        }
    }

    /**
     * For a step whose status is 10, the due date is fixed to an absolute date, and the template
     * is pointed at the step's own file before it is committed as a template. Any other status
     * updates the step.
     */
    private fun prepareAndSave() {
        if (currentStep?.status == 10) {
            // computeDueDate receives the timeframe choice and returns the due date. Clearing the
            // timeframe fields afterwards keeps the relative timeframe from being applied a second
            // time.
            actionData.dueDate = computeDueDate(actionData.dueDate, actionData.dueUseTimeframe)
            actionData.dueInTimeframe = 0
            actionData.dueUseTimeframe = false
            if (template == null) {
                template = Binder2()
            }
            // setObjectId and setId copy the step's base object, so the commit writes to the
            // step's file even when template was just created empty.
            template!!.setObjectId(currentStep?.baseObject?.objectId)
            template!!.setId(currentStep?.baseObject?.id)
            commitTemplate()
        } else {
            commitStep()
        }
    }

    /**
     * Counts a use of the given content; the commit ends COMMITTED even if the count fails.
     */
    private fun updateSignatureFile(entity: BaseObject) {
        BinderUtil.increaseContentUsedCount(
            entity,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    commitState.postValue(ActionState.COMMITTED)
                }
                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.COMMITTED)
                }
            },
        )
    }

    /**
     * Adds the signees who are not yet members of the board, first as users and then as teams. The
     * callback is told of completion once both updates have finished, or at once when there is
     * nothing to add. Any error is passed on unchanged.
     */
    private fun syncMembers(callback: ResultCallback<Void?>) {
        val currentBoard = binder
        val actors = (signature?.orderedSignees ?: emptyList<Submission>()).map { it.actor }
        val interactor: BinderRepository = BinderController(currentBoard)
        val existing = interactor.getCachedBinders()

        // The existing members come from the repository's cache; no fetch happens here.
        val (userIds, teamIds) = splitActorsByMembership(actors, existing)

        if (userIds.isEmpty() && teamIds.isEmpty()) {
            callback.onCompleted(null)
            return
        }

        // The user update must succeed before teams are added, so a failed user update leaves the
        // teams unadded.
        if (userIds.isNotEmpty()) {
            interactor.updateMembers(userIds, false, false, false, object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    if (teamIds.isNotEmpty()) {
                        interactor.updateMembers(
                            teamIds,
                            true,
                            true,
                            false,
                            object : ResultCallback<Void?> {
                                override fun onCompleted(response: Void?) {
                                    callback.onCompleted(null)
                                }
                                override fun onError(errorCode: Int, message: String?) {
                                    callback.onError(errorCode, message)
                                }
                            },
                        )
                    } else {
                        callback.onCompleted(null)
                    }
                }
                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
        } else if (teamIds.isNotEmpty()) {
            interactor.updateMembers(teamIds, true, true, false, object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    callback.onCompleted(null)
                }
                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * Replaces the template's pages with the signature's original content. It then copies the
     * signature's fields onto the template and hands the callback on to the next step. Both
     * signature and template must be non-null.
     */
    private fun uploadSignature(callback: ResultCallback<Void?>) {
        SignatureInteractorImpl().replacePages(
            signature!!.objectId,
            signature!!.originalResource.contentPath,
            signature!!.sequence,
            template,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    commitSignatureChanges(signature!!, template!!, callback)
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            },
        )
    }

    /**
     * Updates the current step's title, note, custom folder and, when given, its file template.
     * The flag value is sent only if the step changed; otherwise null is sent. On success, a bus
     * event chosen by isDirty is posted, followed by COMMITTED.
     */
    private fun startFlowStep(flowStepTemplate: BoardTemplate?, isStartedStep: Boolean = false) {
        val interactor = SignatureInteractorImpl()
        interactor.updateFlowStep(
            currentStep?.objectId,
            currentStep?.id,
            actionData.title,
            actionData.note,
            if (isStepChanged()) flagged else null,
            flowStepTemplate,
            actionData.customFolderEnabled,
            actionData.customFolderName,
            isStartedStep,
            isDirty,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    val event = if (isDirty) BusEvent(246) else BusEvent(230)
                    EventBus.getDefault().post(event)
                    commitState.postValue(ActionState.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            },
        )
    }

    /**
     * Moves the fields from tempSignature onto orgSignature in two server calls. The first call
     * adds the new elements and removes the old ones. The second call assigns the created elements
     * to their signees.
     */
    private fun commitSignatureChanges(tempSignature: Binder2, orgSignature: Binder2, callback: ResultCallback<Void?>) {
        val signees = buildSigneeList(orgSignature)
        val orgElements = buildOriginalElements(orgSignature)
        val addElements = buildTempElements(tempSignature, orgSignature)
        val interactor = SignatureInteractorImpl()
        interactor.updatePageElements(orgSignature, addElements, null, orgElements, object : ResultCallback<List<PageElement>?> {
            override fun onCompleted(response: List<PageElement>?) {
                // The server's response carries the created elements with their client ids.
                // Without a response, updateSigneeElements is not called.
                response?.let {
                    val merged = buildMergedElements(it, addElements)
                    interactor.updateSigneeElements(orgSignature, merged, null, signees, callback)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }

    /**
     * Builds one SigneeElements for each signee that received at least one created element. Each
     * entry takes the user or team id and the order number from that signee.
     */
    private fun buildMergedElements(
        pageElements: List<PageElement>,
        addPageElements: List<PageElement>,
    ): List<SigneeElements> {
        // Group the created element ids by the signee of the matching added element
        val perSigneeElements = LinkedHashMap<Submission, MutableList<String>>()
        for (pageElement: PageElement in pageElements) {
            val add = addPageElements.find {
                it.clientUuid == pageElement.clientUuid
            }
            add?.let {
                val signee = it.tempSignee
                // Because the map is a LinkedHashMap, signees keep the order in which their first
                // element appears in the server response.
                val elements = perSigneeElements.getOrPut(signee) { mutableListOf() }
                elements.add(pageElement.elementId)
            }
        }

        return perSigneeElements.map { (key, value) ->
            SigneeElements(
                user_id = key.actor.userId,
                teamId = key.actor.teamId,
                elements = value,
                orderNumber = key.orderNumber,
            )
        }
    }

    /**
     * Entry point of the commit. COMMITTING is posted before any network call, and the path chosen
     * below runs only after membership has been synchronized.
     */
    override fun commit() {
        // The fields are placed: the field placing screen's sign state (mode 2) ends as the sign file is sent, so the
        // page viewer the send started from (still open) doesn't take the sign file's updates for a signing under way.
        Analytics.getInstance().setMode(0)
        commitState.postValue(ActionState.COMMITTING)
        syncMembers(object : ResultCallback<Void?> {
            override fun onCompleted(response: Void?) {
                if (isEdited) {
                    commitStep()
                } else if (isFlowStep) {
                    submitSignature()
                } else {
                    commitBinder()
                }
            }
            override fun onError(errorCode: Int, message: String) {
                commitState.postValue(ActionState.FAILED)
                commitErrors.postValue(ActionError(errorCode, message))
            }
        })
    }

    /**
     * A missing template or pages list counts as having pages, so the result is false.
     */
    fun hasNoPages(): Boolean {
        return (template?.pages?.isEmpty() ?: false)
    }

    /**
     * The signature's objectId is the binder whose files are checked for a duplicate title. The
     * file is renamed only when the checked name differs from its name. Nothing happens without a signature.
     */
    override fun commitBinder() {
        val original = template
        // The copy path runs only when signature and template are distinct objects; identity is
        // compared, not equality.
        if (original != null && signature != null && signature !== original) {
            // Prepared on a copy (the signer picker's home folder): its signers and fields go onto the original, then
            // the details typed (title, description, due date) and the copy's sign-in-order (as saveAndNavigate sends
            // them); the original is then named and sent in its own chat.
            commitSignatureChanges(signature!!, original, object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    SignatureInteractorImpl().updateSignatureFile(original, actionData.title, actionData.note,
                        DueConfig(actionData.dueDate, actionData.dueInTimeframe), actionData.dueUseTimeframe, false,
                        signature!!.isSignByOrder, false, false, null, null, ownerMode, workflowUser?.userId,
                        workflowUser?.teamId, isDirty, object : ResultCallback<Void?> {
                            override fun onCompleted(response: Void?) {
                                // After this assignment, signature === original, so the recursive
                                // call skips the copy branch. It checks the title and finalizes
                                // the original instead.
                                signature = original
                                commitBinder()
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                commitState.postValue(ActionState.FAILED)
                                commitErrors.postValue(ActionError(errorCode, message))
                            }
                        })
                }

                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            })
            return
        }
        signature?.let { s ->
            checkFileName(s.objectId, actionData.title.orEmpty(), object : ResultCallback<String> {
                override fun onCompleted(response: String) {
                    // No rename is needed when the checked title already equals the file's name.
                    // Either way, the commit ends in finalizeSignature.
                    if (s.name == response) {
                        finalizeSignature()
                    } else {
                        SignatureInteractorImpl().updateSignatureFileTitle(
                            s,
                            response,
                            null,
                            object : ResultCallback<Void?> {
                                override fun onCompleted(response: Void?) {
                                    finalizeSignature()
                                }

                                override fun onError(errorCode: Int, message: String) {
                                    commitState.postValue(ActionState.FAILED)
                                    commitErrors.postValue(
                                        ActionError(
                                            errorCode,
                                            message
                                        )
                                    )
                                }
                            },
                        )
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            })
        }
    }

    /**
     * Obtains a view token for the signature's board. It then either builds a new workflow with a
     * flow step (when isEdited is set) or updates the current step with a BoardTemplate that
     * carries the signature, the owner mode and the workflow user.
     */
    override fun commitStep() {
        BinderUtil.generateViewToken(
            signature?.objectId,
            object : ResultCallback<String> {
                override fun onCompleted(viewToken: String?) {
                    val flowStepTemplate = BoardTemplate(
                        signature?.objectId,
                        viewToken,
                        null,
                        signature,
                        null,
                        null,
                        null,
                        ownerMode,
                        workflowUser,
                        false,
                    )
                    if (isEdited) {
                        signature?.let { o ->
                            MainScope().launch {
                                // createWorkflow and addFlowStep run one after the other in a
                                // single IO coroutine, so the step is added only after the
                                // workflow has been created. A null token is passed on as an empty
                                // string.
                                launch(Dispatchers.IO) {
                                    createWorkflow()
                                    addFlowStep(o, viewToken ?: "", o.objectId)
                                }
                            }
                        }
                    } else {
                        startFlowStep(flowStepTemplate)
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            },
        )
    }

    override fun commitWorkflow() {}

    override fun createTempConversation() {
        getFlowEvents().postValue(LoadStatus.SUCCESS)
    }

    /**
     * Records whether the template is pending and works out needsConfirm, both before any server
     * call, because editOthers reads both later. Then resets the template's signature status,
     * copies fields or pages onto it, and finishes in editOthers. Nothing happens when signature
     * is null.
     */
    override fun commitTemplate() {
        signature?.let {
            actionData.pendingSignature = template!!.isPendingSignature
            updateConfirmState()
            val editCallback = object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    editOthers(template!!)
                }

                override fun onError(errorCode: Int, message: String) {
                    commitState.postValue(ActionState.FAILED)
                    commitErrors.postValue(ActionError(errorCode, message))
                }
            }

            SignatureInteractorImpl().resetSignatureStatus(
                template,
                object : ResultCallback<Void?> {
                    override fun onCompleted(response: Void?) {
                        // A template without pages first receives the signature's content through
                        // uploadSignature. Otherwise, the signature's fields are copied directly.
                        if (hasNoPages()) {
                            uploadSignature(editCallback)
                        } else {
                            commitSignatureChanges(signature!!, template!!, editCallback)
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        commitState.postValue(ActionState.FAILED)
                        commitErrors.postValue(ActionError(errorCode, message))
                    }
                },
            )
        }
    }

    override val isCommitReady: Boolean
        get() {
        // && binds tighter than ||: the commit is ready when isEdited is set, or when the item is
        // a flow step that waits for others.
        return isEdited || isFlowStep && isWaitingForOthers
    }

    override val isTemplateMode: Boolean
        get() {
        return isFlowStep
    }

    /**
     * Creates the subscriber lazily on first use, and then subscribes the file to it.
     */
    fun addSignatureFile(signatureFile: Binder2) {
        if (getTaskList() == null) {
            setTaskList(ActionObjectSubscriber())
        }
        getTaskList()?.subscribe(signatureFile)
    }

    /**
     * Cleans up the subscriber made by addSignatureFile when the view model goes away.
     */
    override fun onCleared() {
        super.onCleared()
        getTaskList()?.cleanup()
    }

    /**
     * Saves the typed details onto the signature without running the commit chain. Nothing happens
     * when there is no signature. When back is true, a successful save posts no COMMITTED state,
     * so the screen is not navigated from here.
     */
    fun saveAndNavigate(back: Boolean = false) {
        val file = signature ?: return

        val dueConfig = DueConfig(actionData.dueDate, actionData.dueInTimeframe)
        // Runs before the save, so the Analytics changed flag reflects the difference from the
        // values as they were before this save.
        checkForChanges(file)

        stateLiveData.postValue(UiState.COMMITTING)

        val interactor = SignatureInteractorImpl()
        // The custom folder flag and name are sent only when they differ from the file, and null
        // otherwise. The template flag is sent only for flow steps or edited steps whose signature
        // is a template.
        interactor.updateSignatureFile(
            file,
            actionData.title,
            actionData.note,
            dueConfig,
            actionData.dueUseTimeframe,
            (isFlowStep || isEdited) && signature!!.isTemplate,
            signature!!.isSignByOrder,
            false,
            false,
            if (actionData.customFolderEnabled != file.hasCustomFolder()) actionData.customFolderEnabled else null,
            if (actionData.customFolderEnabled &&
                actionData.customFolderName != file.customFolderName
            ) {
                actionData.customFolderName
            } else { null },
            ownerMode,
            workflowUser?.userId,
            workflowUser?.teamId,
            isDirty,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    if (!back) {
                        stateLiveData.postValue(UiState.COMMITTED)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    stateLiveData.postValue(UiState.FAILED)
                }
            },
        )
    }

    /**
     * Counts one use of the content when pendingName is set. With no pendingName, commitState is
     * not touched here.
     */
    override fun onCommitFinished() {
        if (pendingName != null) {
            val obj = Binder2().apply {
                objectId = pendingName
                id = pendingId
            }
            updateSignatureFile(obj)
        }
    }

    /**
     * Copies the step progress and the workflow from the shared FlowStepViewModel, and only while
     * a new step is being created. A missing instance yields a progress of 0.
     */
    fun onBinderLoaded() {
        if (newStep != null) {
            orderNumber = FlowStepViewModel.getInstance()?.stepProgress ?: 0f
            workflowFlow = FlowStepViewModel.getInstance()?.workflow
            Log.d(TAG, "onBinderLoadSuccess: cachedStepOrder=$orderNumber, cachedFlow=$workflowFlow")
        }
    }

    /**
     * The reopened sign file's workflow step becomes the current step, so the step update that
     * follows (postSignatureEvent -> startFlowStep) is made on it.
     */
    private fun attachWorkflowStep(step: WorkflowStep?) {
        currentStep = step
    }

    /**
     * Counts one more use of the content library e-sign this one was made from (pendingName is its
     * board, pendingId its id), then finishes the commit. The count is bookkeeping only: the commit
     * is COMMITTED whether it succeeds or not.
     */
    private fun updateSignatureFile(content: Binder2) {
        BinderUtil.increaseContentUsedCount(content, object : ResultCallback<Void?> {
            override fun onCompleted(response: Void?) {
                commitState.postValue(ActionState.COMMITTED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "updateSignatureFile: errorCode={}, message={}", errorCode, message)
                commitState.postValue(ActionState.COMMITTED)
            }
        })
    }

    companion object {
        private const val TAG = "ESignViewModel"
    }

}
