package app.binder.create

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.core.InteractorFactory
import app.interactor.BinderFolderService
import app.interactor.BinderInteractor2
import app.interactor.BinderRepository
import app.interactor.BinderTransactionService
import app.interactor.FileInteractor
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.Callback
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderTodoInteractor
import app.interactor.BinderTodoListInteractorImpl
import app.model2.BaseObject
import app.util3.LocalBoardUtils
import org.json.JSONObject
import app.interactor.TodoListInteractor
import app.model2.Board
import app.model2.BoardUser
import app.model2.Document2
import app.model2.Folder
import app.model2.TodoItem
import app.model2.UserBinder
import app.util2.FilePermissions
import app.util2.PhoneFormatUtils
import app.util2.UserCapUtil
import app.res.AppRegistry
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.chat.ChatInteractor
import app.chat.CheckCallback
import app.content.FileContent
import app.protocol.Response
import app.protocol.ResponseData
import app.files.FileInfo

/**
 * Presenter that creates a todo from the submitted request details and uploads its attachments.
 */

class CreatePresenter : FeedbackView, ChatInteractor {
    /**
     * Copy of the files given to the latest submitFeedback call, cleared and refilled on each call
     * and handed to validateAndUploadFiles.
     */
    val files: MutableList<FileInfo> = ArrayList()
    /**
     * Documents imported so far, in completion order; submitTodo attaches every entry.
     */
    private val uploadedFiles: MutableList<Document2> = ArrayList()
    /**
     * Uploads still outstanding, set to the file count before uploads start and lowered by each
     * success or error callback; three files start it at 3 and the third completion brings it to
     * 0.
     */
    private var pendingCount = 0
    /**
     * Assigned by attachView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mView: FeedbackStatusView
    /**
     * These lateinit interactors are assigned only in initInteractors and released in destroy, so
     * initInteractors must run before both.
     */
    lateinit var mUserBinderInteractor: BinderTransactionService
    lateinit var mBinderTodoInteractor: TodoListInteractor
    lateinit var mTodoProfileInteractor: BinderInteractor2
    lateinit var mFileFolderInteractor : BinderFolderService
    lateinit var mBinderInteractor : BinderRepository
    lateinit var mFileImportInteractor : FileInteractor

    private var userBinder: UserBinder? = null
    private var binderTodo: TodoItem? = null
    /**
     * Main-looper handler, so the retries in sendTodoAttachment run on the UI thread and destroy
     * can drop them all with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds submitFeedback's timestamp, which serves both as the channel for createAcdBoard and as
     * the timestamp given to leaveMessage.
     */
    private var channelId: Long = 0
    /**
     * Picks a name not already used in parent, imports the file under it and updates pendingCount;
     * the success that brings the counter to zero starts submitTodo.
     */
    private fun uploadFile(
        parent: Folder?,
        fileInfo: FileInfo,
        callback: ResultCallback<Document2?>?
    ) {
        val name = fileInfo.name
        // If listing the folder fails, the callback gets the error, so this file is skipped and nothing
        // is imported for it.
        subscribeExistingFiles(parent, name, object : ResultCallback<String?> {
            override fun onSuccess(newFileName: String?) {
                // This early return calls neither callback and leaves pendingCount unchanged.
                if (TextUtils.isEmpty(newFileName)) {
                    // Skip files without a usable name
                    return
                }
                // One callback serves both import branches below, so resource and path imports
                // share the same counting.
                val fileCallback: ResultCallback<Document2> =
                    object : ResultCallback<Document2> {
                        override fun onSuccess(response: Document2) {
                            uploadedFiles.add(response)
                            Log.d(
                                TAG,
                                "uploadResourceFile onCompleted"
                            )
                            pendingCount--
                            if (pendingCount <= 0) {
                                submitTodo()
                            }
                            callback?.onSuccess(response)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(
                                TAG,
                                "onError(), errorCode={}, message={}",
                                errorCode,
                                message
                            )
                            // A failed import still counts as finished; when it is the last one,
                            // only the progress is hidden. If the last completion is a success
                            // instead, submitTodo still runs with whatever was uploaded.
                            pendingCount--
                            if (pendingCount <= 0) {
                                mView.hideProgress()
                            }
                            mView.showError(errorCode, message)
                            callback?.onError(errorCode, message)
                        }
                    }
                // A resource takes precedence over a path; when neither is set, no import starts.
                if (fileInfo.resource != null) {
                    mFileImportInteractor.importFile(
                        null,
                        parent,
                        fileInfo.resource,
                        newFileName,
                        false,
                        null,
                        fileCallback

                    )
                } else if (!TextUtils.isEmpty(fileInfo.path)) {
                    mFileImportInteractor.importFileByPath(
                        null,
                        parent,
                        fileInfo.path,
                        newFileName,
                        false,
                        null,
                        fileCallback
                    )
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "onError(), errorCode={}, message={}",
                    errorCode,
                    message
                )
                // A failed name lookup also counts toward pendingCount, and as the last
                // outstanding item it moves the view to its failure state.
                pendingCount--
                if (pendingCount <= 0) {
                    mView.hideProgress()
                    mView.showFailureState()
                }
                mView.showError(errorCode, message)
            }
        })
    }

    /**
     * Checks all files together before any upload, so one disallowed type stops the whole batch.
     */
    private fun validateAndUploadFiles(parent: Folder?, files: List<FileInfo>) {
        val extensions: MutableList<String> = ArrayList()
        for (fileInfo: FileInfo in files) {
            // One extension per file, in the same order as files.
            extensions.add(fileInfo.extension)
        }
        if (!UserCapUtil.areFileTypesAllowed(extensions)) {
            // Reported when a file type is not allowed
            mView.showError(2050, null)
            return
        }
        // Uploads run only when checkFileObjectsTotalLimit returns false; when it returns true,
        // progress is hidden and nothing is uploaded or submitted.
        if (!UserCapUtil.checkFileObjectsTotalLimit(files)) {
            // Points the importer at the user board and registers this presenter as its listener
            // before any import starts.
            mFileImportInteractor.setBoard((Board(userBinder?.boardId)))
            mFileImportInteractor.addListener(this)
            // Set before the loop, so an upload that completes early cannot bring the counter to
            // zero while later files have yet to start.
            pendingCount = files.size
            for (fileInfo : FileInfo in files) {
                uploadFile(parent, fileInfo, null)
            }
        } else {
            mView.hideProgress()
        }
    }

    private fun submitTodo() {

        // Runs once all uploads are done; sendTodoAttachment is reached only if createAttachments
        // succeeds.
        mTodoProfileInteractor.addListener(binderTodo, null)
        // Copies uploadedFiles into a new list typed as BaseObject, the element type
        // createAttachments takes.
        mTodoProfileInteractor.createAttachments(
            ArrayList<BaseObject>(uploadedFiles),
            object : Callback<Void?> {
                override fun onSuccess(data: Void?) {
                    sendTodoAttachment(
                        userBinder?.boardId,
                        binderTodo,
                        channelId
                    )
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    // The view receives true only when the error code is 3000.
                    mView.onNetworkStatus(errorCode == 3000)
                }
            })
    }

    /**
     * Works in two steps: creating the board yields its id, and the UserBinder is then fetched by
     * that id. A failure in the first step goes straight to callback.
     */
    private fun loadUserBinder(callback: ResultCallback<UserBinder?>) {
        // The request is left in a temporary live-chat board of the channel, the one
        // ACD_SR_LEAVE_MESSAGE names as temp_board_id (sendTodoAttachment).
        LocalBoardUtils.createAcdBoard(object : ResultCallback<String> {
            override fun onSuccess(boardId: String) {
                // The fetch delivers its result or error directly to the caller's callback.
                AppRegistry.getInstance().conversationManager.fetchUserBinderById(boardId, callback)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        }, null, channelId)
    }

    /**
     * tmpId is the user board id, and timestamp is the channelId from submitFeedback.
     */
    private fun sendTodoAttachment(tmpId: String?, todo: TodoItem?, timestamp: Long) {
        if (todo == null) {
            return
        }
        if (todo.sequence > 0) {
            AppRegistry.getInstance().acdBoardList.leaveMessage(
                tmpId,
                todo.sequence,
                timestamp,
                object : ResultCallback<Response> {
                    override fun onSuccess(response: Response) {
                        val singleBinderId: String =
                            response.getData()?.getString("board_id") ?: ""
                        val todoSequence: Int? = response.getData()?.getInt("todo_sequence")
                        // The view gets a new response holding only these two fields.
                        mView.onDataLoaded(ResponseData(JSONObject().put("board_id", singleBinderId).put("todo_sequence", todoSequence)))
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        mView.onNetworkStatus(errorCode == 3000)
                    }
                })
        } else {
            // The todo has no sequence yet, try again later
            handler.postDelayed(Runnable {
                sendTodoAttachment(
                    tmpId,
                    todo,
                    timestamp
                )
            }, 1000)
        }
    }

    /**
     * Lists the folder's documents and passes the name from FilePermissions.generateUniqueName to
     * callback; a listing error is logged and forwarded unchanged.
     */
    private fun subscribeExistingFiles(
        folder: Folder?,
        newFileName: String,
        callback: ResultCallback<String?>
    ) {
        mFileFolderInteractor.listFiles(folder,
            object : ResultCallback<List<Document2>> {
                override fun onSuccess(existingFiles: List<Document2>?) {
                    val name = FilePermissions.generateUniqueName(newFileName, existingFiles)
                    callback.onSuccess(name)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "subscribeSubFiles(), errorCode={}, message={}",
                        errorCode,
                        message
                    )
                    callback.onError(errorCode, message)
                }
            })
    }

    override fun attachView(view: FeedbackStatusView?) {
        // The non-null assertion makes a null view throw NullPointerException here.
        this.mView = view!!
    }

    override fun destroy() {
        // Pending retries are cancelled first, so none can run against interactors that are
        // already released.
        handler.removeCallbacksAndMessages(null)
        mUserBinderInteractor.close()
        mBinderTodoInteractor.dispose()
        mTodoProfileInteractor.reset()
        mFileFolderInteractor.close()
        mBinderInteractor.release()
        mFileImportInteractor.release()
    }

    override fun initInteractors(data: Void?) {
        // Each call builds a fresh set of interactors, replacing any from an earlier call.
        mUserBinderInteractor =
            InteractorFactory.getInstance().getTransactionService()
        mBinderTodoInteractor =
            BinderTodoListInteractorImpl()
        mTodoProfileInteractor =
            BinderTodoInteractor()
        mFileFolderInteractor =
            AttachmentManagerImpl()
        mBinderInteractor = InteractorFactory.getInstance().createBinderInteractor()
        mFileImportInteractor = InteractorFactory.getInstance().createFileInteractor()
    }

    override fun onPause() {

    }

    /**
     * Size is checked before type. Each rejection reports false to callback; a size failure shows
     * the empty state and a type failure shows content.
     */
    override fun checkPermissions(file: FileContent?, callback: CheckCallback?) {
        if (!AndroidUtils.isContentSizeAccepted(file)) {
            callback?.onChecked(false)
            mView.showEmpty()
            return
        }
        if (!AndroidUtils.isContentTypeAccepted(file)) {
            callback?.onChecked(false)
            mView.showContent()
            return
        }
        callback?.onChecked(true)
    }

    override fun submitFeedback(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: List<FileInfo>,
        timestamp: Long

    ) {
        // Stored before loadUserBinder, because createAcdBoard reads channelId.
        this.channelId = timestamp
        files.clear()
        files.addAll(mFiles)
        loadUserBinder(object : ResultCallback<UserBinder?> {
            override fun onSuccess(binder: UserBinder?) {
                userBinder = binder
                // Released before the new listener is registered, so state left from an earlier
                // submission is dropped first.
                mBinderInteractor.release()
                mBinderInteractor.addBinderListener(object : BinderRepository.BinderEventListener {
                    override fun onUpToDate() {
                    }

                    override fun onMembersAdded(members: MutableList<BoardUser>?) {
                    }

                    override fun onMembersUpdated(members: MutableList<BoardUser>?) {
                    }

                    override fun onStatusChanged(type: Int) {
                    }

                    override fun onThumbnailUpdated() {
                    }

                    override fun onDeleted() {
                    }

                    override fun onMembersRemoved(members: MutableList<BoardUser>?) {
                    }

                    override fun onUpToDateChanged(uptoDate: Boolean) {
                        val myName = MyProfileInteractorImpl.getInstance().currentUser
                        // For example, the description becomes "Client Name: <name>\nUser ID:
                        // <id>\nEmail: <email>\nPhone: <formatted>\n\n<description>", and the ID
                        // and phone lines are present only when those values are non-empty.
                        val sb = StringBuffer()
                        sb.append("Client Name: " + name)
                        sb.append("\n")

                        if (!myName.uniqueId.isNullOrEmpty()) {
                            sb.append("User ID: " + myName.uniqueId)
                            sb.append("\n")
                        }
                        sb.append("Email: " + email)
                        sb.append("\n")

                        // Falls back to mobileNumber when phoneNumber is null or empty; with both
                        // empty, the Phone line is left out.
                        var phoneNumber = myName.phoneNumber

                        if (phoneNumber.isNullOrEmpty()) {
                            phoneNumber = myName.mobileNumber
                        }
                        if (!phoneNumber.isNullOrEmpty()) {
                            sb.append("Phone: " + PhoneFormatUtils.formatPhoneNumber(phoneNumber))
                            sb.append("\n")
                        }
                        sb.append("\n")
                        sb.append(description)
                        val board = Board(binder?.boardId)
                        mBinderTodoInteractor.init(board, null)
                        mBinderTodoInteractor.createTodoLegacy(
                            topic,
                            sb.toString(),
                            null,
                            0,
                            0,
                            object : Callback<TodoItem?> {
                                override fun onSuccess(todo: TodoItem?) {
                                    binderTodo = todo

                                    // mFiles and files have the same contents here, so either
                                    // decides the branch.
                                    if (mFiles.isEmpty()) {
                                        // No files should be added
                                        sendTodoAttachment(
                                            binder?.boardId,
                                            todo,
                                            timestamp
                                        )
                                    } else {
                                        // Registers the folder interactor on the board before
                                        // uploadFile lists it; every file here is uploaded with a
                                        // null parent folder.
                                        mFileFolderInteractor.registerListeners(board, null, null)
                                        validateAndUploadFiles(null, files)
                                    }

                                }

                                override fun onError(errorCode: Int, errorMessage: String?) {
                                    mView.onNetworkStatus(errorCode == 3000)
                                }
                            }
                        )
                    }

                    override fun onMemberChanged(member: BinderRepository.BinderMember?) {
                    }

                    override fun onSessionsUpdated() {
                    }

                    override fun onRoutingUpdated() {
                    }

                    override fun onTyping(user: BoardUser?, timestamp: Long) {
                    }

                    override fun onErrorReceived(errorCode: Int, errorMsg: String?) {
                    }

                    override fun onFailed(errorCode: Int, errorMsg: String?) {
                        // As with other errors, only code 3000 is reported as true.
                        mView.onNetworkStatus(errorCode == 3000)

                    }

                    override fun onRsvpUpdated() {
                    }

                    override fun onCleared() {
                    }

                    override fun onUpdateFailed(errorCode: Int, errorMsg: String?) {
                    }
                }
                )
                // The summary is requested only for a non-null binder; the listener registered
                // above handles the events that follow.
                if (binder != null) {
                    mBinderInteractor.fetchBinderSummary(binder.boardId, null)
                }

            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                mView.onNetworkStatus(errorCode == 3000)
            }

        })

    }

    companion object {
        /**
         * Tag used for every log line in this presenter.
         */
        private const val TAG = "SRCreatePresenter"
    }

}
