package com.belrazo.binder.ui.action

import app.actionobject.ActionObjectSubscriber
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import core.AppContext
import app.chat.ChatInteractor
import app.chat.CheckCallback
import app.content.FileContent
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.core.InteractorFactory
import app.call.util.DateTimeUtils
import app.model2.BaseObject
import app.model2.BinderPage
import app.model2.Board
import app.model2.BoardUser
import app.model2.Document2
import app.model2.Folder
import app.model2.toStep
import app.model2.Binder2
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.User
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowRole
import app.model2.WorkflowStep
import app.event.BusEvent
import files.FileUtils
import app.interactor.BinderController
import app.interactor.BinderFolderService
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderRepository
import interactor.FileCopyInteractor
import app.interactor.FileInteractor
import app.interactor.FileInteractorImpl
import app.interactor.NewWorkflowStepData
import app.interactor.ResultCallback
import app.interactor.UserBinderInteractorImpl
import app.interactor.WorkflowInteractor
import kotlinx.coroutines.launch
import media.MediaFiles.ImageInfo
import media.MediaFiles.VideoInfo
import app.util3.LocalBoardUtils
import model.ActionData
import app.files.FileInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import parcel.ParcelUtil
import file.browser.SortItem
import app.callbacks.DueConfig
import app.callbacks.StepWrapper
import transfer.UploadManager
import utils.BinderFileUtil
import app.util2.BinderUtil
import app.util2.FilePermissions
import app.util2.UserCapUtil
import app.util2.WorkflowUtil
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

private const val TAG = "ActionViewModel"

/**
 * 新建动作（待办、审批、流程步骤等）的 ViewModel 基类，负责附件上传、负责人邀请与提交。
 */
abstract class ActionViewModel<T : BaseObject> : ViewModel(), ChatInteractor, BinderFolderService.BinderFileFolderListener, ActionOptions {

    /**
     * Every instance joins the default EventBus here, so onSubscribeEvent receives import events
     * until onCleared unregisters it. A view model that is never cleared stays registered.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Both repositories are owned by this view model and closed in onCleared. tempChatSession is
     * set once the temporary board has been created.
     */
    private var chatSession: BinderRepository? = null
    private var tempChatSession: BinderRepository? = null
    internal var binderTitle: String? = null
    internal var binderDescription: String? = null
    internal var binderNote: String? = null
    /**
     * The target board. Member lookups, team and assignee invites, the workflow id fallback in
     * addFlowStep, and commit's readiness check all read this field.
     */
    internal var binder: Board? = null

    /** The binder the action is created in (the same board as [binder]). */
    val destBinder: Board?
        get() = binder
    internal var draft: T? = null
    internal var originalDraft: T? = null
    /**
     * A non-null template switches the view model into template mode (isTemplateMode) and makes
     * commit() call commitTemplate ahead of every other path.
     */
    internal var template: T? = null
    /**
     * The existing workflow step being edited. isStepChanged, isStepEditable, hasWorkflowStep and
     * canInviteAssignees all read it.
     */
    internal var currentStep: WorkflowStep? = null
    /**
     * A non-null value makes commit() call commitStep (when there is no template). It is also the
     * anchor step that addFlowStep inserts after or near.
     */
    internal var newStep: WorkflowStep? = null
    /**
     * Backs isDirty, which isCommitReady returns unless a subclass overrides it.
     */
    private var dirty = false
    internal var workflowTemplate: Transaction? = null
    /**
     * Null means the parallel flag was never chosen. isStepChanged then treats it as unchanged,
     * and addFlowStep passes it to the new step data as it is.
     */
    internal var flagged: Boolean? = null
    /**
     * uploader and fileService stay null until the temporary board has loaded in
     * createTempConversation. Until then, the upload paths add the attachment and stop before any
     * upload starts.
     */
    internal var uploader: FileInteractor? = null
    internal var fileService: BinderFolderService? = null
    /**
     * Set to the batch size by uploadMultiFiles and decremented once per finished upload. Example:
     * a batch of 3 files posts DISMISS_LARGE_FILE_ALERT on the third completion. Uploads that
     * don't set it start from 0, go negative, and so post the dismiss on every completion.
     */
    private var uploadCount = 0
    /**
     * addFlowStep uses this as the insertion position when newStep is marked deleted. In that case
     * the step's own orderNumber is ignored.
     */
    internal var orderNumber = 0f
    internal var workflowFlow: Workflow? = null
    /**
     * cachedStep and cachedStepIndex describe a previously chosen step. addFlowStep uses them to
     * pick the anchor when newStep has been deleted.
     */
    internal var cachedStep: WorkflowStep? = null
    private var taskList: ActionObjectSubscriber? = null
    internal var alertShown = false
    internal var ownerMode = false
    internal var workflowUser: User? = null
    private var initialized = false
    internal var sourceName: String? = null
    internal var targetName: String? = null
    internal var workflow: Workflow? = null
    /**
     * Starts at 0. In addFlowStep an index of 0 means there is no step before it, so the new step
     * gets no anchor.
     */
    internal var cachedStepIndex: Int? = 0
    /**
     * Supplies actionType, actionName and sourceType. These choose the step order code in
     * addFlowStep and drive the state checks and the error dialog texts.
     */
    internal val workflowInfo = ActionData()
    /** workflowInfo under the name some screens use. */
    internal val actionData: ActionData
        get() = workflowInfo
    /**
     * Read-only view of ownerMode. isStepChanged compares ownerMode with the step's preparation
     * flag.
     */
    val isOwnerMode: Boolean
        get() = ownerMode
    /** Errors of the commit (commitError and commitErrors are the names the screens observe). */
    internal val commitError: MutableLiveData<ActionError>
        get() = errorLiveData
    internal val commitErrors: MutableLiveData<ActionError>
        get() = errorLiveData
    /** The action being committed is an edit of an existing one (a subclass may say more). */
    open val isCommitReady: Boolean
        get() = isDirty
    /**
     * Assignee rows. addFlowStep sends every non-null assignee. The invite helpers split them into
     * teams, roles, team-derived members and individuals.
     */
    internal val members = mutableListOf<StepWrapper>()
    /**
     * The temporary board. Its objectId stays empty until the temporary conversation loads.
     * commit() refuses to run and onCleared skips the delete while it is empty.
     */
    internal val tempBinder = Board()
    /**
     * Chooses the anchor rule in addFlowStep: 200 picks the nearest milestone at or before the
     * step, 300 uses the step or the last entry, and any other value uses the default rule.
     */
    internal var newStepPosition = 100
    /**
     * These are written with postValue from background callbacks. If several posts happen before
     * the main thread runs, observers see only the last value.
     */
    private val alertEvents = MutableLiveData<FileAlertType>()
    private val errorEvents = MutableLiveData<ActionError2>()
    internal val commitState = MutableLiveData<ActionState>()
    private val errorLiveData = MutableLiveData<ActionError>()
    internal val fileUpdates = MutableLiveData<FileInfo>()
    private val addedFiles = MutableLiveData<FileInfo>()
    internal val removedFiles = MutableLiveData<FileInfo>()
    private val limitEvents = MutableLiveData<FileLimitReachedError>()
    private val flowEvents = MutableLiveData<LoadStatus>()
    internal val workflowEvents = MutableLiveData<ActionError>()
    val dueConfig = MutableLiveData<DueConfig>()
    /**
     * Ordered attachment list that holds every state. An attachment is pending while its uuid is
     * in neither map, uploaded once it is in uploadedFiles, and failed once it is in fileErrors.
     */
    internal val attachments = mutableListOf<FileInfo>()
    internal val uploadedFiles = mutableMapOf<String, Document2>()
    internal val fileErrors = mutableMapOf<String, ActionError2>()
    /**
     * Exposed through isAutoSave and setAutoSave. Nothing else in the shown code reads it.
     */
    internal var autoSave = true
    /**
     * When false, onCleared keeps the temporary board and leaves its uploads running. A subclass
     * switches this with setDeleteTempOnClear.
     */
    private var deleteTempOnClear = true

    // 出错的附件排在前面，其余按顺序排列
    private val fileComparator = Comparator<FileInfo> { a, b ->
        val ea = fileErrors[a.uuid] != null
        val eb = fileErrors[b.uuid] != null
        // Failed attachments sort ahead of the others, and ties within each group fall back to
        // order. Example: orders 1, 2, 3 with 3 failed become 3, 1, 2. sortWith is stable, so
        // equal orders keep their positions.
        when {
            ea and eb -> a.order.compareTo(b.order)
            ea -> -1
            eb -> 1
            else -> a.order.compareTo(b.order)
        }
    }

    /**
     * commit() picks exactly one of these four: commitTemplate when there is a template,
     * commitStep when there is a new step, otherwise commitBinder (after a local board sync if the
     * board is local).
     */
    abstract fun commitBinder()
    abstract fun commitStep()
    abstract fun commitWorkflow()
    abstract fun commitTemplate()

    /**
     * Hook run after a successful commit through CommitMockCallback, before COMMITTED is posted.
     */
    open fun onCommitFinished() {
    }

    /**
     * Hook run after each attachment reaches uploadedFiles: an upload success, a URL file, or a
     * file added from a board.
     */
    open fun onFileAttached(file: Document2) {
    }

    open fun hasReachedFileLimit(): Boolean {
        // Failed attachments count toward the 50 as well. Example: 48 uploaded plus 2 failed
        // already reaches the limit. A subclass can turn the limit off through isLimitEnabled.
        return attachments.size >= 50 && isLimitEnabled()
    }

    open fun isLimitEnabled(): Boolean {
        return true
    }

    /**
     * Returns null when there is no binder or the user is not a member of it.
     */
    fun findMember(userId: String): BoardUser? {
        return binder?.getMember(userId)
    }

    /** A disabled (or deleted) user, or a disabled team, can't be given the action. */
    fun isUnsupportedAssignee(user: User): Boolean {
        // A team whose group is disabled also counts, but only when the user is a BoardUser.
        return user.isDisabled || (user is BoardUser && user.isGroupDisabled)
    }

    /** Roles can be invited as assignees (as the signer picker decides it). */
    val isRoleSupport: Boolean
        get() = canInviteAssignees()

    /** Role rows can be picked, as in the other assignee pickers. */
    val isRoleEnable: Boolean
        get() = true

    /** Teams are listed in the assignee picker (its default). */
    val isShowTeam: Boolean
        get() = true

    /**
     * Default empty description passed to NewWorkflowStepData in addFlowStep. Subclasses override
     * it to fill in template text.
     */
    open fun getTemplateDescription(): String {
        return ""
    }

    /**
     * Default extra info for the new workflow step is null. Subclasses can add a JSON object to
     * it.
     */
    open fun buildExtraInfo(): JSONObject? {
        return null
    }

    /**
     * 将传入的用户转换为 Workflow 角色。
     *
     * @param userObject 需要转换的用户
     * @return 找到的流程角色，否则返回传入的用户
     */
    fun convertToWorkflowRole(userObject: User): User {
        // Only role users are matched. The first workflow role whose roleId occurs anywhere inside
        // the user's userId wins. Without a workflow or a match, the same user object is returned.
        var ret: WorkflowRole? = null
        if (userObject.isRole()) {
            workflow?.let { flow ->
                ret = flow.roles.firstOrNull { userObject.userId.contains(it.roleId) }
            }
        }
        Log.d(TAG, "convertToWorkflowRole userId = " + userObject.userId + " - " + ret + " - " + userObject)
        return ret ?: userObject
    }

    /**
     * 如果存在流程上下文，从中定位某个参与者对应的角色。
     *
     * @param userObject 目标参与者
     * @return 角色不存在时返回 null，否则返回对应角色
     */
    fun findWorkflowRoleOf(userObject: User): WorkflowRole? {
        // Same containment match as convertToWorkflowRole, but it returns null instead of falling
        // back to the user.
        var ret: WorkflowRole? = null
        if (userObject.isRole()) {
            workflow?.let { flow ->
                ret = flow.roles.firstOrNull { userObject.userId.contains(it.roleId) }
            }
        }
        return ret
    }

    /**
     * 根据是否排除周末计算到期时间。
     *
     * @param expiryDate 相对当前时间的期限（毫秒）
     * @param excludeWeekends 是否按工作日计算
     * @return 到期时间戳
     */
    fun computeDueDate(expiryDate: Long, excludeWeekends: Boolean): Long {
        // With excludeWeekends the millisecond span is cut down to whole days before the weekdays
        // are added, so 36 hours counts as 1 day. Otherwise the raw span is added to now and
        // passed to getNineAmOfDay.
        val due = if (excludeWeekends) {
            DateTimeUtils.addWeekdays(System.currentTimeMillis(), expiryDate / (24 * 60 * 60 * 1000))
        } else {
            DateTimeUtils.getNineAmOfDay(System.currentTimeMillis() + expiryDate)
        }
        return due
    }

    /**
     * 从文件信息填充附件列表，并在回调中返回结果。
     *
     * @param info     文件描述
     * @param callback 上传结束回调
     */
    private fun uploadFile(info: FileInfo, callback: ResultCallback<Document2>?) {
        // Flow: validate, then list the file, then run two size checks, then pick a free name,
        // then upload by uri or else by path. Every failure goes through handleFileUploadError, so
        // the file shows up as failed and the callback gets the code.
        Log.d(TAG, "uploadFile(), file={}", info)
        // Invalid files are reported as 404 and never enter attachments, so no row appears for
        // them.
        if (!FilePermissions.isValid(info)) {
            Log.w(TAG, "uploadFile: invalid path")
            callback?.onError(404, "invalid file")
            return
        }
        // The file is listed before the size checks so that an oversized file still appears, as a
        // failed row.
        attachments.add(info)
        addedFiles.postValue(info)

        // 检查文件大小限制
        if (!UserCapUtil.isFileSizeAllowed(info.fileSize)) {
            // The allowance check uses FILE_SIZE_LIMITATION_ALERT. The exceed check below uses
            // FILE_SIZE_LIMITATION, so the screen can tell the two cases apart by code.
            handleFileUploadError(info, FileUploadError(OmErrorCode.FILE_SIZE_LIMITATION_ALERT, ""), callback)
            return
        }
        if (UserCapUtil.exceedsFileSizeLimit(info)) {
            Log.w(TAG, "uploadFile: exceed file size limit!")
            handleFileUploadError(info, FileUploadError(OmErrorCode.FILE_SIZE_LIMITATION, ""), callback)
            return
        }

        // 获取新文件名
        findNextFileName(info.name, object : ResultCallback<String> {
            // An empty name or a missing uploader ends the upload here. The attachment then stays
            // pending and the callback is never called.
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }
                val fileInteractor = uploader ?: return
                // A uri takes precedence over a path. If a file has neither, only a warning is
                // logged.
                if (info.uri != null) {
                    val resp = fileInteractor.uploadFileFromUri(null, null, info.uri, newFileName, false, null,
                        object : ResultCallback<Document2> {
                            override fun onSuccess(response: Document2?) {
                                handleFileUploadSuccess(info, response!!, callback)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                handleFileUploadError(info, FileUploadError(errorCode, message), callback)
                            }
                        })
                    // The request id is stored so that onCleared can cancel the transfer through
                    // UploadManager.
                    if (resp != null) {
                        info.setRequestId(resp.requestId)
                    }
                } else if (!TextUtils.isEmpty(info.path)) {
                    val resp = fileInteractor.uploadFileFromPath(null, null, info.path, newFileName, false, null,
                        object : ResultCallback<Document2> {
                            override fun onSuccess(response: Document2?) {
                                handleFileUploadSuccess(info, response!!, callback)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                handleFileUploadError(info, FileUploadError(errorCode, message), callback)
                            }
                        })
                    if (resp != null) {
                        info.setRequestId(resp.requestId)
                    }
                } else {
                    Log.w(TAG, "uploadFile: invalid uri or path")
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                handleFileUploadError(info, FileUploadError(errorCode, message), callback)
            }
        })
    }

    /**
     * 将文件错误收集起来并实时通知订阅者。
     *
     * @param info  对应的文件对象
     * @param error 发生的错误
     */
    internal fun addErrorFile(info: FileInfo, error: ActionError2) {
        // The error is recorded by uuid and the list is re-sorted so the failure moves to the
        // front. fileUpdates lets the row redraw as failed.
        errorEvents.postValue(error)
        fileErrors[info.uuid] = error
        attachments.sortWith(fileComparator)
        fileUpdates.postValue(info)
    }

    private fun handleFileUploadError(info: FileInfo, error: ActionError2, callback: ResultCallback<Document2>?) {
        // This shares the batch counter with the success path, so a batch's large-file alert is
        // dismissed after its last upload, whether that upload failed or succeeded.
        if (--uploadCount <= 0) {
            alertEvents.postValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        }
        addErrorFile(info, error)
        callback?.onError(error.code, error.message)
    }

    private fun handleFileUploadSuccess(info: FileInfo, response: Document2, callback: ResultCallback<Document2>?) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        if (--uploadCount <= 0) {
            alertEvents.postValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        }
        // Recording the document under the uuid moves the attachment out of pending.
        // removeAttachment later relies on this map to delete the remote file.
        uploadedFiles[info.uuid] = response
        fileUpdates.postValue(info)
        callback?.onSuccess(response)
        onFileAttached(response)
    }

    /**
     * 删除附件及其远端文件，若未能上传则仅在本地移除。
     *
     * @param info 待删除的附件
     */
    open fun removeAttachment(info: FileInfo?) {
        // Nothing happens without a fileService or an info. This method does not remove the entry
        // from attachments; it only posts removedFiles.
        Log.d(TAG, "removeAttachment: fileInfo=$info")
        val thisFileService = fileService
        if (thisFileService != null && info != null) {
            val document2 = uploadedFiles[info.uuid]
            // Uploaded files are deleted on the server first, and removedFiles is posted only once
            // that succeeds. On failure the error is logged and the file stays in uploadedFiles.
            if (document2 != null) {
                thisFileService.deleteFile(document2, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "deleteFiles: success")
                        uploadedFiles.remove(info.uuid)
                        removedFiles.postValue(info)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "deleteFiles: errorCode=$errorCode, message=$message")
                    }
                })
            } else {
                // Pending or failed attachments have no remote copy, so they are reported removed
                // at once.
                removedFiles.postValue(info)
            }
            // The error entry is dropped straight away, even while the remote delete is still
            // running.
            fileErrors.remove(info.uuid)
        }
    }

    /**
     * 批量上传多个待添加的文件。
     *
     * @param infoList 需要上传的文件集合
     */
    fun uploadMultiFiles(infoList: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=$infoList")
        // The counter takes the full list size even when the limit stops the loop early. Example:
        // with 48 attachments and 5 valid files, two are uploaded and FileLimitReachedError(3) is
        // posted.
        uploadCount = infoList.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=$uploadCount")
        // The limit is checked before each file. uploadFile adds the file to attachments
        // synchronously, so each accepted file counts toward the limit for the next one.
        infoList.forEachIndexed { index, item ->
            // 达到附件数量上限后停止
            if (hasReachedFileLimit()) {
                limitEvents.postValue(FileLimitReachedError(infoList.size - index))
                return
            }
            uploadFile(item, null)
        }
    }

    /**
     * The scanned file goes through the same checks as other uploads. Its result is only logged.
     */
    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=$file")
        val fileInfo = FileInfo.fromPath(file.path)
        uploadFile(fileInfo, object : ResultCallback<Document2> {
            override fun onSuccess(response: Document2?) {
                Log.d(TAG, "uploadScanDoc: success")
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "uploadScanDoc: errorCode=$errorCode, message=$message")
            }
        })
    }

    fun uploadImageList(imgList: List<ImageInfo>) {
        Log.d(TAG, "uploadImageList: ")
        // A single image is limit-checked here. A list goes to createImageFiles, which checks
        // before each image, and an empty list goes there too and adds nothing.
        if (imgList.size == 1) {
            if (hasReachedFileLimit()) {
                limitEvents.postValue(FileLimitReachedError(1))
                return
            }
            // 上传单张图片
            createImageFile(imgList[0])
        } else {
            // 上传多张图片
            createImageFiles(imgList)
        }
    }

    /**
     * 创建图片文件并加入附件列表。
     *
     * @param info 待写入的图片信息
     */
    private fun createImageFile(info: ImageInfo) {
        // Works like uploadFile, but the size allowance is checked against the ImageInfo's
        // fileSize while the exceed check uses the new FileInfo. The upload sends the width,
        // height and thumbnail path.
        Log.d(TAG, "createImageFile(), path=${info.path}")
        val fileInfo = FileInfo.fromPath(info.path)
        attachments.add(fileInfo)
        addedFiles.postValue(fileInfo)

        // 检查文件大小限制
        if (!UserCapUtil.isFileSizeAllowed(info.fileSize)) {
            addErrorFile(fileInfo, FileUploadError(OmErrorCode.FILE_SIZE_LIMITATION_ALERT, ""))
            return
        }
        if (UserCapUtil.exceedsFileSizeLimit(fileInfo)) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            addErrorFile(fileInfo, ImageUploadError(OmErrorCode.FILE_SIZE_LIMITATION, ""))
            return
        }

        // 获取新文件名
        val newName = FileUtils.getFileName(info.path)
        findNextFileName(newName, object : ResultCallback<String> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }
                val fileUploader = uploader ?: return
                // useOriginal is only ever set to true here. A value that is already true is kept
                // even when the original file is missing.
                if (!TextUtils.isEmpty(info.originalPath) && AndroidUtils.fileExists(info.originalPath)) {
                    info.useOriginal = true
                }
                val res = fileUploader.uploadImage(null, null,
                    info.path, newFileName, info.width, info.height, info.thumbnailPath,
                    if (info.useOriginal) info.originalPath else null, false, null,
                    object : ResultCallback<Document2> {
                        override fun onSuccess(response: Document2?) {
                            handleFileUploadSuccess(fileInfo, response!!, null)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            handleFileUploadError(fileInfo, ImageUploadError(errorCode, message), null)
                        }
                    })
                // Kept for cancellation in onCleared, as with the other upload paths.
                if (res != null) {
                    fileInfo.setRequestId(res.requestId)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName: errorCode=$errorCode, message=$message")
                handleFileUploadError(fileInfo, ImageUploadError(errorCode, message), null)
            }
        })
    }

    /**
     * 批量创建图片附件，超出上限时提示用户。
     *
     * @param pics 待转换的图片列表
     */
    private fun createImageFiles(pics: List<ImageInfo>?) {
        Log.d(TAG, "createImageFiles()")
        // A null list is logged and ignored, and no limit event is posted.
        if (pics == null) {
            Log.w(TAG, "createImageFiles: empty image list!")
            return
        }
        // Stops at the first image that meets the limit and posts how many images were not added.
        // Example: 3 images when 49 are attached adds 1 and posts 2.
        pics.forEachIndexed { index, picture ->
            // 达到附件数量上限后停止
            if (hasReachedFileLimit()) {
                limitEvents.postValue(FileLimitReachedError(pics.size - index))
                return
            }
            createImageFile(picture)
        }
    }

    /**
     * 基于远端文件夹列表找到未冲突的文件名称。
     *
     * @param fileName 原始文件名
     * @param callback 读取完成后的回调
     */
    private fun findNextFileName(fileName: String, callback: ResultCallback<String>) {
        // With no fileService the caller gets a null name and stops, so nothing is uploaded.
        if (fileService == null) {
            callback.onSuccess(null)
            return
        }
        fileService!!.listFiles(null, object : ResultCallback<List<Document2>> {
            override fun onSuccess(response: List<Document2>?) {
                // 与已有文件重名时追加序号
                val existingNames = response.orEmpty().map { it.name }
                // The suffix goes before the last dot. Example: with "report.pdf" taken the result
                // is "report (1).pdf", then "report (2).pdf". "notes" becomes "notes (1)", and
                // ".bashrc" becomes " (1).bashrc".
                val baseName = fileName.substringBeforeLast('.')
                val extension = fileName.substring(baseName.length)
                var newFileName = fileName
                var index = 1
                while (existingNames.contains(newFileName)) {
                    newFileName = "$baseName ($index)$extension"
                    index++
                }
                callback.onSuccess(newFileName)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }

    /**
     * 基于视频信息创建文件。
     *
     * @param info 视频基础数据
     */
    fun uploadVideo(info: VideoInfo) {
        // A uri takes precedence over a path. With neither, nothing is listed. The same size
        // checks as uploadFile apply, but failures use ActionErrorOne.
        Log.d(TAG, "uploadVideo: ")
        var file: FileInfo? = null
        if (info.uri != null) {
            file = FileInfo.fromUri(AppContext.getContext(), info.uri)
        } else if (!TextUtils.isEmpty(info.path)) {
            file = FileInfo.fromPath(info.path)
        }
        if (file == null) {
            Log.w(TAG, "uploadVideo: invalid file info")
            return
        }
        attachments.add(file)
        addedFiles.postValue(file)

        // 检查文件大小限制
        if (!UserCapUtil.isFileSizeAllowed(info.fileSize)) {
            addErrorFile(file, FileUploadError(OmErrorCode.FILE_SIZE_LIMITATION_ALERT, ""))
            return
        }
        if (UserCapUtil.exceedsFileSizeLimit(file)) {
            Log.w(TAG, "uploadVideo: exceed max file size!")
            addErrorFile(file, ActionErrorOne(OmErrorCode.FILE_SIZE_LIMITATION, ""))
            return
        }

        // 获取新文件名
        findNextFileName(info.name, object : ResultCallback<String> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }
                // A missing uploader stops silently and leaves the attachment pending.
                if (uploader == null) {
                    return
                }
                val cb = object : ResultCallback<Document2> {
                    override fun onSuccess(response: Document2?) {
                        handleFileUploadSuccess(file!!, response!!, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        handleFileUploadError(file!!, ActionErrorOne(errorCode, message ?: ""), null)
                    }
                }
                // The file name comes from info.name, but the source follows the same
                // uri-then-path order as the FileInfo was built from.
                val res = if (info.uri != null) {
                    uploader!!.uploadFileFromUri(null, null, info.uri, newFileName, false, null, cb)
                } else if (!TextUtils.isEmpty(info.path)) {
                    uploader!!.uploadFileFromPath(null, null, info.path, newFileName, false, null, cb)
                } else {
                    null
                }
                if (res != null) {
                    file!!.setRequestId(res.requestId)
                }
            }

            // Unlike the other upload paths, a naming failure posts to errorEvents without a
            // fileErrors entry. The video then stays pending in attachments.
            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "createVideoFile(), errorCode=$errorCode, message=$message")
                alertEvents.postValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
                errorEvents.postValue(ActionErrorOne(errorCode, message))
            }
        })
    }

    fun createUrlFile(url: String) {
        Log.d(TAG, "createUrlFile: url=$url")
        // Without an uploader the URL is dropped entirely and no attachment row is added.
        val fileInteractor = uploader
        if (fileInteractor != null) {
            val fileInfo = FileInfo.fromUrl(url)
            attachments.add(fileInfo)
            addedFiles.postValue(fileInfo)
            // URL attachments skip the name and size checks and do not touch uploadCount. Errors
            // are recorded through addErrorFile.
            val resp = fileInteractor.createUrlFile(null, null, url, null, false, null, false, object : ResultCallback<Document2> {
                // On success the document is recorded and the hook runs, but uploadCount is left
                // alone, so no dismiss alert is posted.
                override fun onSuccess(response: Document2?) {
                    uploadedFiles[fileInfo.uuid] = response!!
                    fileUpdates.postValue(fileInfo)
                    onFileAttached(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "createUrlFile errorCode = $errorCode, message = $message")
                    addErrorFile(fileInfo, UrlFileError(errorCode, message))
                }
            })
            if (resp != null) {
                fileInfo.setRequestId(resp.requestId)
            }
        }
    }

    /**
     * 把对象作为新步骤插入到流程里。
     *
     * @param baseObj 目标对象
     * @param tempBinderViewToken 临时 binder 的访问令牌
     * @param tempBinderId 临时 binder Id，为空时使用当前临时 binder
     * @return 插入成功时返回 true
     */
    protected suspend fun addFlowStep(
        baseObj: BaseObject?,
        tempBinderViewToken: String?,
        tempBinderId: String? = ""
    ): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "addFlowStep: baseObj=$baseObj, tempBinderId=$tempBinderId")
        // Everything happens inside this block. The coroutine resumes true or false from the
        // addFlowStepAfter callback once newStep is set.
        val stepInfo = newStep
        if (stepInfo != null) {
            val binderId = binder?.objectId ?: ""
            // An empty workflowId on the step falls back to the id of the binder's workflow. If
            // neither exists, an empty id is used.
            val flowId = stepInfo.workflowId.ifEmpty { binder?.workflow?.id }
            val flow = Workflow(binderId, flowId ?: "")
            Log.d(TAG, "addFlowStep: flow=$flow")
            val flowCtl = WorkflowInteractor()
            flowCtl.init(flow, null)
            // The step's input text comes from the object's title or name; other types get an
            // empty string.
            val inputType = when (baseObj) {
                is Transaction -> baseObj.title ?: ""
                is TodoItem -> baseObj.name ?: ""
                is Binder2 -> baseObj.name ?: ""
                else -> ""
            }
            // Maps the action type to the step order code. Example: actionType 50 gives 20 and 210
            // gives 50. Any type not listed gives 0.
            val order = when (workflowInfo.actionType) {
                10 -> 40
                20 -> 41
                30 -> 30
                40 -> 31
                50 -> 20
                75 -> 70
                200 -> 60
                210 -> 50
                78 -> 73
                79 -> 74
                else -> 0
            }
            // A deleted anchor step no longer has a meaningful order, so the saved orderNumber is
            // used instead.
            val pos = if (stepInfo.isDeleted) {
                Log.d(TAG, "addFlowStep: using cached order number -> $orderNumber")
                orderNumber
            } else {
                Log.d(TAG, "addFlowStep: add after the current step.")
                stepInfo.orderNumber
            }

            // 合并流程中的步骤与里程碑，按顺序排列
            val combineSteps = mutableListOf<WorkflowStep>()
            // Steps and milestones are merged into one list sorted by orderNumber, so the anchor
            // can be either kind of entry.
            combineSteps.addAll(flowCtl.steps)
            combineSteps.addAll(flowCtl.milestones.map { it.toStep() })

            val stepsBeforeAdded = combineSteps.sortedBy { it.orderNumber }
            Log.d(TAG, "addFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$pos, newStepPosition=$newStepPosition")

            var nearestMilestone: WorkflowStep? = null
            // An empty flow has no anchor, so the new step is added with a null afterSequence.
            val stepBeAddedAfter = if (stepsBeforeAdded.isNotEmpty()) {
                when (newStepPosition) {
                    // Anchors on the last milestone at or before the step's order. If there is
                    // none, the anchor is null.
                    200 -> {
                        nearestMilestone =
                            stepsBeforeAdded.lastOrNull { it.isMilestone() && stepInfo.orderNumber >= it.orderNumber }
                        Log.d(TAG, "addFlowStep: the nearest milestone is $nearestMilestone")
                        nearestMilestone
                    }

                    // If any milestone lies at or after the step, the step itself is the anchor.
                    // Otherwise the last entry of the flow is.
                    300 -> {
                        nearestMilestone =
                            stepsBeforeAdded.firstOrNull { it.isMilestone() && stepInfo.orderNumber <= it.orderNumber }
                        if (nearestMilestone == null) {
                            stepsBeforeAdded.last()
                        } else {
                            stepInfo
                        }
                    }

                    else -> {
                        // In this default branch, nearestMilestone is computed from pos but is
                        // only used for logging.
                        nearestMilestone =
                            stepsBeforeAdded.lastOrNull { it.isMilestone() && pos >= it.orderNumber }
                        // Both the new step and the cached step are deleted, so the anchor comes
                        // from the saved index. Example: with 4 entries, index 2 anchors on entry
                        // 1, index 4 or more on the last entry, and index 0 gives no anchor.
                        if (stepInfo.isDeleted && cachedStep != null && cachedStep!!.isDeleted) {
                            Log.d(TAG, "addFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                            if (cachedStepIndex != null && stepsBeforeAdded.isNotEmpty()) {
                                if (cachedStepIndex!! >= stepsBeforeAdded.size) {
                                    stepsBeforeAdded.last()
                                } else if (cachedStepIndex!! - 1 >= 0) {
                                    stepsBeforeAdded[cachedStepIndex!! - 1]
                                } else {
                                    null
                                }
                            } else {
                                stepInfo
                            }
                        } else if (stepInfo.isDeleted && cachedStep != null) {
                            // The cached step still exists, so the anchor is the last entry
                            // ordered strictly before it.
                            Log.d(TAG, "addFlowStep: run into case 1")
                            stepsBeforeAdded.lastOrNull { it.orderNumber < cachedStep!!.orderNumber }
                        } else {
                            // In the normal case the new step goes right after the current step.
                            stepInfo
                        }
                    }
                }
            } else {
                Log.d(TAG, "addFlowStep: stepBeAddedAfter is empty.")
                null
            }
            Log.d(TAG, "addFlowStep: stepBeAddedAfter=$stepBeAddedAfter")

            // actionName names the new step. afterSequence is the anchor's id, or null.
            val actionName = workflowInfo.actionName
            val afterSequence = stepBeAddedAfter?.id
            // All assignees go into the new step as they are, including teams and roles.
            val assignees = members.filter { it.assignee != null }.map { it.assignee!! }
            // A null or empty tempBinderId (the default "") falls back to the temporary board's
            // own objectId.
            flowCtl.addFlowStepAfter(stepInfo, NewWorkflowStepData(order,
                actionName,
                inputType,
                afterSequence, assignees,
                if (TextUtils.isEmpty(tempBinderId)) tempBinder.objectId else tempBinderId,
                tempBinderViewToken,
                baseObj,
                getTemplateDescription(),
                flagged,
                buildExtraInfo()),
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "addFlowStep: success, step=$response, nearestMilestone=$nearestMilestone, flow=$flow")
                        // The interactor is cleaned up on both paths before the coroutine resumes.
                        flowCtl.cleanup()
                        continuation.resume(true)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
                        flowCtl.cleanup()
                        continuation.resume(false)
                    }
                })
        }
    }

    protected suspend fun createWorkflow(): Workflow? = suspendCoroutine { continuation ->
        Log.d(TAG, "createWorkflow: ")
        // Returns the binder's existing workflow if there is one. Otherwise one is created through
        // BinderController, and any error resumes with null.
        val existing = binder?.workflow
        if (existing != null) {
            Log.d(TAG, "createWorkflow: workflow already existing.")
            continuation.resume(existing)
        } else {
            BinderController(binder).execute("", "", object : ResultCallback<Workflow> {
                override fun onSuccess(response: Workflow?) {
                    continuation.resume(response)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
                    continuation.resume(null)
                }
            })
        }
    }

    protected suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { continuation ->
        Log.d(TAG, "generateTempBinderViewToken: ")
        // The token is for the temporary board, so its objectId must be set first. Errors resume
        // with null.
        BinderUtil.generateViewToken(tempBinder.objectId, object : ResultCallback<String> {
            override fun onSuccess(response: String?) {
                continuation.resume(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "generateTempBinderViewToken: errorCode=$errorCode, message=$message")
                continuation.resume(null)
            }
        })
    }

    /**
     * Creates a temporary board and opens it. Only after it loads are the ids set and fileService
     * and uploader built, and no upload path runs before that. A load failure is only logged,
     * which leaves both null.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")
        UserBinderInteractorImpl().createTempBinder(object : ResultCallback<UserBinder> {
            override fun onSuccess(response: UserBinder?) {
                Log.d(TAG, "createTempConversation: success")
                // The repository is kept in tempChatSession so that onCleared can close it.
                setTempChatSession(BinderController())
                getTempChatSession()!!.setListener(object : BinderRepository.Listener {
                    override fun onLoadSucceeded(upToDate: Boolean) {
                        tempBinder.setObjectId(response!!.id)
                        // The uploader (FileImportInteractorImpl) names its binder by getId().
                        tempBinder.setId(response.id)
                        // fileService gets this view model as its listener, so onFilesCreated and
                        // onFilesChanged report changes in the temporary board.
                        val folderService = AttachmentManagerImpl()
                        folderService.initialize(tempBinder, this@ActionViewModel)
                        fileService = folderService
                        val fileInteractor = FileInteractorImpl()
                        fileInteractor.setBinder(tempBinder)
                        uploader = fileInteractor
                    }

                    override fun onLoadFailed(errorCode: Int, message: String?) {
                        Log.e(TAG, "createTempConversation: errorCode=$errorCode, message=$message")
                    }
                })
                getTempChatSession()!!.open(response!!.id, null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * 发出邀请，若有团队分配的情况需要自动邀请成员。
     *
     * @param onSuccess 成功后的回调
     */
    protected fun sendInviteRequest(onSuccess: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")
        // Team-derived member ids are computed once. They are invited as individuals and are then
        // excluded from the plain assignee invite.
        val assigneesFromTeam = collectWorkflowMemberIds()
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=$assigneesFromTeam")
        // The three invites run one after another in the view model scope. onSuccess runs only if
        // all three report true, and a false result posts nothing.
        viewModelScope.launch {
            val teamsInvited = inviteTeams()
            // A null or empty list skips the individual invite and counts it as done.
            val individualsInvited = if (assigneesFromTeam.isNullOrEmpty()) {
                true
            } else {
                inviteTeamMembersAsIndividual(assigneesFromTeam)
            }
            // A null team list becomes an empty exclusion list, because inviteAssignees invites
            // nobody when given null.
            val assigneesInvited = inviteAssignees(assigneesFromTeam ?: emptyList())
            if (teamsInvited && individualsInvited && assigneesInvited) {
                onSuccess?.invoke()
            }
        }
    }

    /**
     * 执行实际的提交逻辑，会检查参数后处理 Template/步骤等不同场景。
     */
    open fun commit() {
        Log.d(TAG, "commit: ")
        // Both checks return quietly, before COMMITTING is posted, so the screen sees no state
        // change when a board is not ready.
        if (TextUtils.isEmpty(tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }
        if (TextUtils.isEmpty(binder?.objectId)) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }
        commitState.postValue(ActionState.COMMITTING)
        // Template mode wins even when a new step is also set.
        if (template != null) {
            commitTemplate()
        } else if (newStep != null) {
            commitStep()
        } else {
            // A local board is synced to the server first. The callback then commits into the
            // synced board.
            val target = binder
            // A local binder is first synced to the server (SyncLocalBoardCallback); QueryBinderCallback
            // then commits again into the synced binder.
            if (target != null && target.isLocal()) {
                Log.d(TAG, "commit: in mock binder")
                LocalBoardUtils.syncLocalBoard(target.objectId, SyncLocalBoardCallback(target, this))
            } else {
                commitBinder()
            }
        }
    }

    override fun checkPermissions(chatContent: FileContent?, filter: CheckCallback?) {
        // The length check runs before the type check. Each rejection reports false and posts its
        // own alert. A null filter is allowed.
        if (!AndroidUtils.isContentLengthAllowed(chatContent)) {
            filter?.onChecked(false)
            alertEvents.postValue(FileAlertType.CONTENT_LENGTH_NOT_ALLOWED)
            return
        }
        if (!AndroidUtils.isContentTypeAllowed(chatContent)) {
            filter?.onChecked(false)
            alertEvents.postValue(FileAlertType.CONTENT_TYPE_NOT_ALLOWED)
            return
        }
        filter?.onChecked(true)
    }

    /**
     * 将文件从源 binder 复制到目标 binder。
     *
     * @param fromBinderId 源 binder
     * @param files 需要复制的文件
     * @param newFileNames 复制后命名
     * @param toBinderId 目标 binder
     * @param toFolder 目标文件夹
     * @param suppressFeedNew 是否抑制新建通知
     * @param suppressFeed 是否抑制变更通知
     * @param callback 完成后的回调
     */
    internal fun copyFilesFrom(
        fromBinderId: String,
        files: List<Document2>,
        newFileNames: List<String>?,
        toBinderId: String,
        toFolder: Folder?,
        suppressFeedNew: Boolean = true,
        suppressFeed: Boolean = false,
        callback: ResultCallback<List<Document2>>? = null
    ) {
        Log.d(TAG, "copyFilesFrom: fromBinderId=$fromBinderId, toBinderId=$toBinderId")
        // The copy interactor gets a bare Board with only the source id set.
        val board = Board()
        board.setObjectId(fromBinderId)
        val hasListener = ClientListeners.getFileCopyListener() != null
        Log.d(TAG, "copyFilesFrom: hasListener=$hasListener")
        // When a file copy listener is registered, the source binder is opened first and the copy
        // starts once it has loaded. The controller is cleaned up after the copy ends or when the
        // load fails.
        if (hasListener) {
            val binderController = BinderController(board)
            binderController.setListener(object : BinderRepository.Listener {
                override fun onLoadSucceeded(upToDate: Boolean) {
                    onBinderUpToDate(board, hasListener, files, toBinderId, toFolder, newFileNames,
                        suppressFeedNew, suppressFeed, callback) {
                        binderController.cleanup()
                    }
                }

                override fun onLoadFailed(errorCode: Int, message: String?) {
                    Log.e(TAG, "copyFilesFrom: errorCode=$errorCode, message=$message")
                    callback?.onError(errorCode, message)
                    binderController.cleanup()
                }
            })
            binderController.open(fromBinderId, null)
        } else {
            // Without a listener the copy starts at once on the bare board.
            onBinderUpToDate(board, hasListener, files, toBinderId, toFolder, newFileNames,
                suppressFeedNew, suppressFeed, callback)
        }
    }

    /**
     * 将 binder 中已有的文件加入附件列表。
     */
    internal fun addAttachmentFrom(file: Document2) {
        Log.d(TAG, "addAttachmentFrom: f=$file")
        // Wraps an existing board file as an already uploaded attachment. No upload happens, and
        // the file counts toward the limit.
        val info = FileInfo.create()
        info.setName(file.name)
        val page: BinderPage? = file.firstPage
        // A first page of type 60 with a URL marks the attachment as a video playing from that
        // URL.
        if (page != null && page.pageType == 60 && !TextUtils.isEmpty(page.url)) {
            // 视频页面
            info.setUri(Uri.parse(page.url))
            info.setVideo(true)
        }
        attachments.add(info)
        uploadedFiles[info.uuid] = file
        addedFiles.postValue(info)
        onFileAttached(file)
    }

    /**
     * 收集来自团队的负责人的用户 ID。
     *
     * @return 用户 ID 列表，binder 或成员不可用时返回 null
     */
    private fun collectWorkflowMemberIds(): List<String>? {
        // Keeps only assignees who are members of the binder and are flagged as from a team.
        // Returns null when there is no binder.
        val assignees = members.filter { it.assignee != null }.map { it.assignee!!.userId }
        return binder?.members
            ?.filter { assignees.contains(it.userId) }
            ?.filter { it.isFromTeam() }
            ?.map { it.userId }
    }

    /**
     * 邀请尚未加入 binder 的个人负责人。
     *
     * @param excludedUsers 不需要邀请的用户 ID
     * @return true 表示邀请成功或无需邀请
     */
    private suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteAssignees: excludedUsers=$excludedUsers")
        val board = binder
        if (board != null) {
            // Filters out teams, roles, current members and excluded ids. Because of the `==
            // false` comparison, a null exclusion list filters everyone out.
            val memberIds = board.getMembers().map { it.userId }
            val inviteeUserIds = members
                .filter { it.assignee != null }
                .filterNot { it.assignee is BoardUser && (it.assignee as BoardUser).isTeam() }
                .filter { !it.assignee!!.isRole() }
                .filter { !memberIds.contains(it.assignee!!.userId) && excludedUsers?.contains(it.assignee!!.userId) == false }
                .map { it.assignee!!.userId }
            Log.d(TAG, "inviteAssignees: inviteeUserIds=$inviteeUserIds")
            // An empty invite list counts as success with no request sent.
            if (inviteeUserIds.isNotEmpty()) {
                BinderController(board).inviteUsers(inviteeUserIds, true, true, true, InviteAssigneesCallback(continuation))
            } else {
                Log.d(TAG, "inviteAssignees: already binder member")
                continuation.resume(true)
            }
        }
    }

    /**
     * 按照用户 ID 列表逐个邀请成员加入 binder。
     *
     * @param inviteeUserIds 需要邀请的用户标识集合
     * @return true 表示邀请成功
     */
    private suspend fun inviteTeamMembersAsIndividual(inviteeUserIds: List<String>): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteTeamMembersAsIndividual: ")
        val board = binder
        if (board != null) {
            // Invites the given ids directly, with no filtering by membership.
            BinderController(board).inviteUsers(
                inviteeUserIds,
                true,
                true,
                false,
                InviteIndividualsCallback(continuation)
            )
        }
    }

    /**
     * 邀请尚未加入 binder 的团队负责人。
     *
     * @return true 表示邀请成功或无需邀请
     */
    private suspend fun inviteTeams(): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteTeams")
        val board = binder
        if (board != null) {
            // Only team assignees whose teamId is not already among the board's teams are invited.
            val teamIds = board.teams.map { it.teamId }
            val inviteeTeamIds = members
                .filter { it.assignee != null }
                .filter { it.assignee is BoardUser && (it.assignee as BoardUser).isTeam() }
                .filter { !teamIds.contains(it.assignee!!.teamId) }
                .map { it.assignee!!.teamId }
            Log.d(TAG, "inviteTeams: inviteeTeamIds=$inviteeTeamIds")
            if (inviteeTeamIds.isNotEmpty()) {
                BinderController(board).inviteTeams(inviteeTeamIds, true, true, true, InviteTeamsCallback(continuation))
            } else {
                Log.d(TAG, "inviteTeams: already binder member")
                continuation.resume(true)
            }
        }
    }

    /**
     * 检测负责人是否为 binder 的管理员。
     *
     * @param assignee 对应负责人对象
     * @return 标记负责人是管理员时返回 true
     */
    fun isAssigneeManager(assignee: User): Boolean {
        // For a team row, the owner flag of the team row itself decides. For a user, the binder
        // membership must be editor or owner, and a non-member is never a manager.
        if (assignee is BoardUser && assignee.isTeam()) {
            return assignee.isOwner()
        }
        val binderBoardUser = findMember(assignee.userId)
        return binderBoardUser != null && (binderBoardUser.isEditor() || binderBoardUser.isOwner())
    }

    open val isTemplateMode: Boolean
        get() {
        return template != null
    }

    /**
     * Either a valid template or a pending new step counts as editing a step.
     */
    open fun isEditingStep(): Boolean {
        return template?.isValid() == true || newStep != null
    }

    /**
     * 判断当前步骤的标记、所有者模式或负责人是否已被修改。
     */
    protected fun isStepChanged(): Boolean {
        // Always false outside template mode or without a current step. Otherwise it is unchanged
        // only when the parallel flag, the owner mode and the editor (converted to its workflow
        // role) all still match.
        if (isTemplateMode && currentStep != null) {
            if ((flagged == null || currentStep!!.isParallelWithPrevStep == flagged) &&
                currentStep!!.isPreparationEnabled == ownerMode &&
                currentStep!!.editor?.let { convertToWorkflowRole(it) } == workflowUser
            ) {
                return false
            }
            return true
        }
        return false
    }

    val isStepEditable: Boolean
        get() {
        return WorkflowUtil.canEditStep(currentStep)
    }

    open fun canInviteAssignees(): Boolean {
        val assignBinder = binder
        // Needs a binder whose members can be invited. In template mode the step type must also be
        // at most 10, and a missing step counts as Int.MAX_VALUE, so it fails.
        return assignBinder != null && assignBinder.canInviteMembers() && (!isTemplateMode || (currentStep?.stepType
            ?: Int.MAX_VALUE) <= 10)
    }

    /**
     * True for action types 10, 20, 30, 50, 75 and 79; every other type gives false.
     */
    protected fun isProtectedState(): Boolean {
        val info = workflowInfo
        return info.actionType == 10 ||
                info.actionType == 20 ||
                info.actionType == 79 ||
                info.actionType == 75 ||
                info.actionType == 30 ||
                info.actionType == 50
    }

    /**
     * False only for action types 75, 77 and 78.
     */
    open fun isNotSpecialState(): Boolean {
        val info = workflowInfo
        return info.actionType != 75 &&
                info.actionType != 77 &&
                info.actionType != 78
    }

    /**
     * Only action type 75 is not treated as the last step.
     */
    open val isLastStep: Boolean
        get() {
        return workflowInfo.actionType != 75
    }

    /**
     * Needs both a current step and that step being active.
     */
    fun hasWorkflowStep(): Boolean {
        return currentStep != null && currentStep!!.isActive()
    }

    /**
     * 是否存在未出错的附件。
     */
    fun hasValidAttachments(): Boolean {
        // Pending uploads count as valid here as well as finished ones.
        return attachments.filter { fileErrors[it.uuid] == null }.isNotEmpty()
    }

    /**
     * 是否仍有附件既未出错也未上传完成。
     */
    fun isUploading(): Boolean {
        // True as soon as one attachment is in neither map, that is, still pending.
        for (info in attachments) {
            if (fileErrors[info.uuid] != null || uploadedFiles[info.uuid] != null) {
                continue
            }
            return true
        }
        return false
    }

    /** Attachments that have neither failed nor finished uploading. */
    fun hasUnuploadedFiles(): Boolean = isUploading()

    /** Attachments that are (or will be) saved with the action: the ones without an error. */
    fun hasUnsavedFiles(): Boolean = hasValidAttachments()

    /** The flow the step was added to is up to date. */
    fun onFlowUpdated() {
        flowEvents.postValue(LoadStatus.SUCCESS)
    }

    /**
     * Marks the flow load as failed and also publishes the error for the commit-error observers.
     */
    fun postError(errorCode: Int, message: String?) {
        flowEvents.postValue(LoadStatus.FAILURE)
        errorLiveData.postValue(ActionError(errorCode, message))
    }

    /**
     * 将流程步骤出口中的动作结果清除后同步到服务端。
     *
     * @param workflowStep 流程步骤
     * @param onSuccess 完成后的回调
     */
    fun updateWorkflowStepOutgoings(workflowStep: WorkflowStep?, onSuccess: (() -> Unit)? = null) {
        val steps = JSONArray()
        // A null step or a step without outgoings leaves the steps array empty, so onSuccess runs
        // at once.
        workflowStep?.outgoings?.let { outgoings ->
            val outgoingArray = JSONArray()
            for (outgoing in outgoings) {
                // integrations is stored as a JSON string. It is parsed here, and every action
                // that carries a "result" has that key removed.
                val integrations = JSONArray(outgoing.integrations)
                var changed = false
                for (i in 0 until integrations.length()) {
                    val actions = integrations.getJSONObject(i).optJSONArray("actions")
                    for (j in 0 until actions.length()) {
                        val action = actions.getJSONObject(j)
                        if (action.has("result")) {
                            action.remove("result")
                            changed = true
                        }
                    }
                }
                // Only outgoings that actually lost a result are sent, written back as a string in
                // the same format they were read in.
                if (changed) {
                    val outgoingObject = JSONObject()
                    outgoingObject.put("sequence", outgoing.sequence)
                    outgoingObject.put("integrations", integrations.toString())
                    outgoingArray.put(outgoingObject)
                }
            }
            // All changed outgoings of this one step are sent together under the step's sequence.
            if (outgoingArray.length() > 0) {
                val stepObject = JSONObject()
                stepObject.put("sequence", workflowStep.sequence)
                stepObject.put("outgoings", outgoingArray)
                steps.put(stepObject)
            }
        }
        if (steps.length() > 0) {
            Log.d(TAG, "updateWorkflowStepOutgoings steps = $steps")
            // If there are changes but no workflow, nothing is sent and onSuccess is not called.
            // On a server error it is not called either.
            workflow?.let { flow ->
                val flowCtl = WorkflowInteractor()
                flowCtl.init(flow, null, null)
                flowCtl.updateWorkflowOutgoing(steps, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "updateWorkflowStepOutgoings: success")
                        flowCtl.cleanup()
                        onSuccess?.invoke()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "updateWorkflowStepOutgoings: errorCode=$errorCode, message=$message")
                        flowCtl.cleanup()
                    }
                })
            }
        } else {
            onSuccess?.invoke()
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only the import-pages code is handled. data must be a list of SortItem wrapping
        // Document2, and args a Bundle carrying "binder_id".
        if (event.code == EventCode.ACTION_NEW_ACTION_IMPORT_BINDER_PAGES) {
            val items = event.data as? List<*>
            val binderId = (event.args as Bundle).getString("binder_id", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=$binderId")
            if (items == null || binderId == null) {
                Log.e(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder.")
                return
            }
            val srcBinder = (event.args as Bundle).getString("sourceBoardId", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=$srcBinder")
            val files = mutableListOf<Document2>()
            for (item in items) {
                files.add((item as SortItem).item as Document2)
            }
            val existingNames = mutableListOf<String>()
            for (info in attachments) {
                if (!info.name.isNullOrEmpty()) {
                    existingNames.add(info.name)
                }
            }
            // The new names avoid the names of attachments already listed, so the copies don't
            // clash with them.
            val newFileNames = BinderFileUtil.getNewFileNames(files, existingNames)
            val bundle = event.args as Bundle
            // From API 33 the typed getParcelable is used; older versions use the deprecated
            // untyped one.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>("BinderFolderVO") as? Parcelable
            }
            val folderVO: BinderFolderVO? = ParcelUtil.unwrap(parcelable)
            // Copies from the "binder_id" board into the board named by "sourceBoardId", into the
            // unwrapped folder when there is one.
            copyFilesFrom(binderId, files, newFileNames, srcBinder, folderVO?.toBinderFolder())
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared: deleteTempBinderAtLast=$deleteTempOnClear")
        // Only a temporary board that was actually created is cleaned up, and only when
        // deleteTempOnClear allows it. Pending transfers are cancelled before the board is
        // deleted.
        if (!TextUtils.isEmpty(tempBinder.objectId) && deleteTempOnClear) {
            for (info in attachments) {
                UploadManager.cancel(info.requestId)
            }
            BinderController(tempBinder).delete(DeleteBinderCallback())
        }
        // Every helper is cleaned up and set to null, so no callback can reach this instance
        // through them later.
        uploader?.cleanup()
        uploader = null
        fileService?.cleanup()
        fileService = null
        tempChatSession?.cleanup()
        tempChatSession = null
        chatSession?.cleanup()
        chatSession = null
        uploadCount = 0
        attachments.clear()
        uploadedFiles.clear()
        // Matches the registration in init, so the bus drops its reference to this instance.
        EventBus.getDefault().unregister(this)
        binderNote = null
        binderTitle = null
        binderDescription = null
        taskList?.cleanup()
        taskList = null
        super.onCleared()
    }

    fun setBinderTitle(value: String?) { binderTitle = value }
    fun setBinderDescription(value: String?) { binderDescription = value }
    fun setBinderNote(value: String?) { binderNote = value }
    fun setSourceName(value: String?) { sourceName = value }
    fun setTargetName(value: String?) { targetName = value }
    fun setDraft(value: T?) { draft = value }
    fun setOriginalDraft(value: T?) { originalDraft = value }
    fun setBinder(value: Board?) { binder = value }
    fun setTemplate(value: T?) { template = value }
    fun setWorkflowTemplate(value: Transaction?) { workflowTemplate = value }
    internal fun setTaskList(value: ActionObjectSubscriber?) { taskList = value }
    fun setFlagged(value: Boolean?) { flagged = value }
    /**
     * isDirty and the default isCommitReady report this flag.
     */
    fun setDirty(value: Boolean) { dirty = value }
    fun setAutoSave(value: Boolean) { autoSave = value }
    fun setOwnerMode(value: Boolean) { ownerMode = value }
    fun setWorkflow(value: Workflow?) { workflow = value }
    fun setWorkflowUser(value: User?) { workflowUser = value }
    fun setCurrentStep(step: WorkflowStep?) { currentStep = step }
    fun setNewStep(value: WorkflowStep?) { newStep = value }
    fun setNewStepPosition(value: Int) { newStepPosition = value }
    fun setAlertShown(value: Boolean) { alertShown = value }
    fun setInitialized(value: Boolean) { initialized = value }
    protected fun setOrderNumber(value: Float) { orderNumber = value }
    protected fun setCachedStepIndex(value: Int?) { cachedStepIndex = value }
    /**
     * Lets a subclass keep the temporary board and its uploads when the view model is cleared.
     */
    protected fun setDeleteTempOnClear(value: Boolean) { deleteTempOnClear = value }
    protected fun setWorkflowFlow(value: Workflow?) { workflowFlow = value }
    protected fun setCachedStep(value: WorkflowStep?) { cachedStep = value }
    protected fun setChatSession(value: BinderRepository?) { chatSession = value }
    protected fun setTempChatSession(value: BinderRepository?) { tempChatSession = value }

    val isDirty: Boolean get() = dirty
    fun isAutoSave(): Boolean = autoSave
    fun isInitialized(): Boolean = initialized
    fun getAlertShown(): Boolean = alertShown
    protected fun getOrderNumber(): Float = orderNumber
    protected fun getCachedStep(): WorkflowStep? = cachedStep
    protected fun getCachedStepIndex(): Int? = cachedStepIndex
    fun getNewStep(): WorkflowStep? = newStep
    fun getCurrentStep(): WorkflowStep? = currentStep
    fun getWorkflow(): Workflow? = workflow
    protected fun getWorkflowFlow(): Workflow? = workflowFlow
    fun getWorkflowUser(): User? = workflowUser
    fun getWorkflowTemplate(): Transaction? = workflowTemplate
    fun getTemplate(): T? = template
    fun getDraft(): T? = draft
    fun getOriginalDraft(): T? = originalDraft
    fun getBinder(): Board? = binder
    fun getTempBinder(): Board = tempBinder
    protected fun getChatSession(): BinderRepository? = chatSession
    protected fun getTempChatSession(): BinderRepository? = tempChatSession
    /**
     * Returns the live list itself. Observers see later additions and re-sorts.
     */
    fun getAttachments(): List<FileInfo> = attachments
    /**
     * The same map the upload paths write to, so changes made through it affect the pending
     * checks.
     */
    fun getUploadedFiles(): MutableMap<String, Document2> = uploadedFiles
    fun getFileErrors(): Map<String, ActionError2> = fileErrors
    override fun getWorkflowInfo(): ActionData = workflowInfo
    fun getBinderTitle(): String? = binderTitle
    fun getBinderNote(): String? = binderNote
    fun getBinderDescription(): String? = binderDescription
    fun getSourceName(): String? = sourceName
    fun getTargetName(): String? = targetName
    fun getFlagged(): Boolean? = flagged
    fun getAlertEvents(): MutableLiveData<FileAlertType> = alertEvents
    fun getErrorEvents(): MutableLiveData<ActionError2> = errorEvents
    fun getErrorLiveData(): MutableLiveData<ActionError> = errorLiveData
    fun getCommitState(): MutableLiveData<ActionState> = commitState
    fun getFileUpdates(): MutableLiveData<FileInfo> = fileUpdates
    fun getAddedFiles(): MutableLiveData<FileInfo> = addedFiles
    fun getRemovedFiles(): MutableLiveData<FileInfo> = removedFiles
    fun getLimitEvents(): MutableLiveData<FileLimitReachedError> = limitEvents
    fun getFlowEvents(): MutableLiveData<LoadStatus> = flowEvents
    fun getWorkflowEvents(): MutableLiveData<ActionError> = workflowEvents
    internal fun getTaskList(): ActionObjectSubscriber? = taskList
    fun getMembers(): MutableList<StepWrapper> = members
    fun getOwnerMode(): Boolean = ownerMode
    fun getNewStepPosition(): Int = newStepPosition

    // ---- binder file folder callback ----
    fun onPagesCreated(pages: List<BinderPage>?) {
    }

    fun onPagesUpdated(pages: List<BinderPage>?) {
    }

    fun onPagesDeleted(pages: List<BinderPage>?) {
    }

    fun onFilesReloaded() {
    }

    /**
     * Runs when files appear in the temporary board. Only converted files are added, and files
     * this view model already recorded, matched by document id, are skipped. At the limit it posts
     * how many files were left. Example: 4 files with 49 attached adds 1 and posts 3.
     */
    override fun onFilesCreated(files: List<Document2>?) {
        if (files != null) {
            var count = 0
            for (file in files) {
                if (!file.isFileConverted()) {
                    continue
                }
                // 根据上限控制是否继续导入文件。
                if (hasReachedFileLimit()) {
                    limitEvents.postValue(FileLimitReachedError(files.size - count))
                    return
                }
                if (uploadedFiles.values.none { TextUtils.equals(it.id, file.id) }) {
                    addAttachmentFrom(file)
                    count += 1
                }
            }
        }
    }

    override fun onFilesChanged(files: List<Document2>?) {
        if (files != null) {
            for (file in files) {
                // Each changed document is matched to its attachment through the uuid key, so its
                // row can redraw.
                for ((key, value) in uploadedFiles) {
                    if (TextUtils.equals(file.id, value.id)) {
                        val info = attachments.firstOrNull { TextUtils.equals(it.uuid, key) }
                        if (info != null) {
                            Log.d(TAG, "onBinderFilesUpdated: file=$file")
                            fileUpdates.postValue(info)
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onFilesRemoved(files: List<Document2>?) {
    }

    fun onCurrentFolderDeleted(folder: Folder?) {
    }

    override fun onFoldersCreated(folders: List<Folder>?) {
    }

    override fun onFoldersUpdated(folders: List<Folder>?) {
    }

    override fun onFoldersDeleted(folders: List<Folder>?) {
    }

    /**
     * mock binder 持久化完成后的回调，通知提交结果。
     */
    private class CommitMockCallback(
        private val binder: Board,
        private val viewModel: ActionViewModel<*>
    ) : ResultCallback<Void> {
        /**
         * A successful commit runs the hook, posts COMMITTED and broadcasts ACTION_WORKFLOW_ADDED
         * on the bus, in that order.
         */
        override fun onSuccess(response: Void?) {
            Log.d(TAG, "commit: mock binder committed, binder=$binder")
            viewModel.onCommitFinished()
            viewModel.commitState.postValue(ActionState.COMMITTED)
            EventBus.getDefault().post(BusEvent(EventCode.ACTION_WORKFLOW_ADDED))
        }

        /**
         * A failed commit posts FAILED and the error for the commit-error dialog.
         */
        override fun onError(errorCode: Int, message: String?) {
            viewModel.commitState.postValue(ActionState.FAILED)
            viewModel.errorLiveData.postValue(ActionError(errorCode, message))
        }
    }

    /**
     * 删除临时 binder 时使用的回调。
     */
    private class DeleteBinderCallback : ResultCallback<Void> {
        /**
         * The result of deleting the temporary board is only logged.
         */
        override fun onSuccess(result: Void?) {
            Log.d(TAG, "onSuccess: ")
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
        }
    }

    /**
     * 邀请个人负责人的回调，恢复挂起的协程。
     */
    private class InviteAssigneesCallback(private val continuation: Continuation<Boolean>) : ResultCallback<Void> {
        /**
         * Each invite callback resumes its suspended invite exactly once, with true on success and
         * false on error.
         */
        override fun onSuccess(result: Void?) {
            Log.d(TAG, "onInvitesSent: ")
            continuation.resume(true)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            Log.e(TAG, "onError: errorCode=$errorCode, errorMessage=$errorMessage")
            continuation.resume(false)
        }
    }

    /**
     * 逐个邀请团队成员的回调，恢复挂起的协程。
     */
    private class InviteIndividualsCallback(private val continuation: Continuation<Boolean>) : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            Log.d(TAG, "onInvitesSent: ")
            continuation.resume(true)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            Log.e(TAG, "onError: errorCode=$errorCode, errorMessage=$errorMessage")
            continuation.resume(false)
        }
    }

    /**
     * 针对团队的邀请回调，恢复挂起的协程。
     */
    private class InviteTeamsCallback(private val continuation: Continuation<Boolean>) : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            Log.d(TAG, "onInvitesSent: ")
            continuation.resume(true)
        }

        override fun onError(errorCode: Int, errorMessage: String?) {
            Log.e(TAG, "onError: errorCode=$errorCode, errorMessage=$errorMessage")
            continuation.resume(false)
        }
    }

    /**
     * Holds the copy helper that the instance and other listeners share, plus the event and error
     * codes used above.
     */
    companion object {
        internal const val TAG: String = "ActionViewModel"

        /**
         * Copies the files once the source binder is up to date (AttachFilesBinderListener, copyFilesFrom);
         * onDone runs after the copy ends either way.
         */
        internal fun onBinderUpToDate(
            board: Board,
            hasListener: Boolean,
            files: List<Document2>,
            toBinderId: String,
            toFolder: Folder?,
            newFileNames: List<String>?,
            suppressFeedNew: Boolean,
            suppressFeed: Boolean,
            callback: ResultCallback<List<Document2>>?,
            onDone: (() -> Unit)? = null
        ) {
            Log.d(TAG, "doCopyFiles: ")
            // The interactor is built on the source board. With a listener it first syncs the
            // board of the first file. On both outcomes the caller's callback runs, then cleanup,
            // then onDone.
            val fileCopyInteractor = FileCopyInteractor()
            fileCopyInteractor.init(board, null, null)
            if (hasListener) {
                files.firstOrNull()?.let {
                    fileCopyInteractor.syncBinder(it.binderId, null)
                }
            }
            fileCopyInteractor.setListener(ClientListeners.getFileCopyListener())
            fileCopyInteractor.copyFiles(
                files, toBinderId, toFolder, newFileNames, suppressFeedNew, suppressFeed, null,
                object : ResultCallback<List<Document2>> {
                    override fun onSuccess(response: List<Document2>?) {
                        Log.d(TAG, "copyFiles: success")
                        callback?.onSuccess(response)
                        fileCopyInteractor.cleanup()
                        onDone?.invoke()
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "copyFiles: errorCode=$errorCode, message=$message")
                        callback?.onError(errorCode, message)
                        fileCopyInteractor.cleanup()
                        onDone?.invoke()
                    }
                })
        }

        /**
         * Codes compared against BusEvent.code, on the bus event this class receives and the one
         * it posts.
         */
        internal object EventCode {
            const val ACTION_WORKFLOW_ADDED: Int = 228
            const val ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: Int = 216
        }

        /**
         * LIMITATION_ALERT is the code used when isFileSizeAllowed fails; LIMITATION is the code
         * used when exceedsFileSizeLimit is true.
         */
        internal object OmErrorCode {
            const val FILE_SIZE_LIMITATION: Int = 160
            const val FILE_SIZE_LIMITATION_ALERT: Int = 2050
        }
    }


    /**
     * Runs the three invites in order, ignores their results and always calls onFinish afterwards.
     * The users list is both the exclusion list for plain assignees and the list of individuals
     * invited.
     */
    private fun sendInviteRequest(
        users: List<String?>?,
        onFinish: (() -> Unit)?
    ) {
        viewModelScope.launch {
            if (!users.isNullOrEmpty()) {
                inviteAssignees(users.filterNotNull())
            }
            inviteTeamMembersAsIndividual(users.orEmpty().filterNotNull())
            inviteTeams()
            onFinish?.invoke()
        }
    }

    /**
     * Only logs the outcome, so nothing is recorded in the maps.
     */
    class FileUploadCallback : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2?) {
            Log.d(TAG, "uploadFile: success")
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadFile: errorCode=$errorCode, message=$errorMessage")
        }
    }

    /**
     * Sends the result through the shared success and error handlers, so uploadCount and the maps
     * stay consistent.
     */
    class ResourceFileUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: ResultCallback<Document2>,
    ) : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.handleFileUploadSuccess(fileInfo, doc, callback)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadResourceFile() onError, errorCode={}, message={}", errorCode, errorMessage)
            viewModel.handleFileUploadError(fileInfo, FileUploadError(errorCode, errorMessage), callback)
        }
    }

    /**
     * Same routing as ResourceFileUploadCallback; only the log text differs.
     */
    class MxFileUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: ResultCallback<Document2>,
    ) : ResultCallback<Document2> {
        override fun onCompleted(doc: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.handleFileUploadSuccess(fileInfo, doc, callback)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadMXFile() onError, errorCode=$errorCode, message=$errorMessage")
            viewModel.handleFileUploadError(fileInfo, FileUploadError(errorCode, errorMessage), callback)
        }
    }

    /**
     * Success runs the callback and then unsubscribes. An error unsubscribes and then uses
     * setValue, which must happen on the main thread, to mark the commit FAILED and publish the
     * error.
     */
    class WorkflowOutgoingCallback(
        private val callback: (() -> Unit)?,
        private val workflowInteractor: WorkflowInteractor,
        private val viewModel: ActionViewModel<*>
    ) : ResultCallback<Void> {

        override fun onCompleted(resp: Void?) {
            callback?.invoke()
            workflowInteractor.unsubscribeAll()
        }

        override fun onError(errorCode: Int, message: String?) {
            workflowInteractor.unsubscribeAll()
            Log.e(TAG, "updateWorkflowOutgoing: errorCode=$errorCode, message=$message")
            viewModel.commitState.value = ActionState.FAILED
            viewModel.workflowEvents.value = ActionError(errorCode, message)
        }
    }

    class VideoUploadCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: Ref.ObjectRef<FileInfo>,
    ) : ResultCallback<Document2> {
        /**
         * On success the alert is dismissed without touching uploadCount. The document is recorded
         * and the hook runs, and setValue requires the main thread.
         */
        override fun onCompleted(doc: Document2?) {
            viewModel.alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
            viewModel.uploadedFiles[fileInfo.element.uuid] = doc!!
            viewModel.fileUpdates.value = fileInfo.element
            viewModel.onFileAttached(doc)
        }

        /**
         * The error path dismisses the alert and then goes through handleFileUploadError, which
         * also decrements uploadCount.
         */
        override fun onError(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "uploadVideo(), errorCode=$errorCode, message=$errorMessage")
            viewModel.alertEvents.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
            viewModel.handleFileUploadError(fileInfo.element, ActionErrorOne(errorCode, errorMessage), null)
        }
    }
}
