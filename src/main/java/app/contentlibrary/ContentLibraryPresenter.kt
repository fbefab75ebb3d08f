package app.contentlibrary

import kotlinx.coroutines.Dispatchers
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import app.res.FeatureFlags
import app.workspace.AclManager
import app.workspace.MepCoreManager as CoreManager
import app.model2.Document2
import app.model2.BoardUser as BinderMember
import app.model2.Board
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.Group2 as GroupObject
import app.model2.Binder2
import app.model2.TaskEntity as TodoObject
import app.model2.UserBinder
import app.event.BusEvent as ActionEvent
import feature.FeatureToggles as FeatureManager
import files.FileActionHandler
import files.FileShareHelper
import files.FolderActionHandler
import file.browser.ShareFileFolderCallback
import com.belrazo.meetsdk.ApiCallback
import interactor.BinderFileInteractor
import interactor.BinderFileInteractorImpl
import app.interactor.BinderRepository
import interactor.BinderRepositoryImpl
import interactor.ContentLibraryInteractor
import interactor.ContentLibraryInteractorImpl
import interactor.SearchInteractor
import interactor.SearchInteractorImpl
import app.interactor.TodoListInteractor as TodoInteractor
import app.interactor.BinderTodoListInteractorImpl as TodoInteractorImpl
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import upload.UploadManager
import util.BinderRepositoryUtil
import app.util2.FilePermissions as FileNameUtil
import java.util.UUID

/**
 * Open, with protected members, so subclasses can override loadBinders and read binders, orgId and
 * the two services. They cannot replace those services, because the setters are private.
 */
open class ContentLibraryPresenter : IContentLibraryPresenter, FileActionHandler, FolderActionHandler {

    /**
     * Set in onViewCreate and cleared in onViewDestroy. Every callback goes through view?., so
     * results that arrive after the view is gone are dropped silently.
     */
    private var view: ContentLibraryView? = null

    // Services
    protected var binderTransactionService: ContentLibraryInteractor? = null
        private set
    /**
     * Shared by loadLatestBinder, which syncs the default board, and loadTransactions, so
     * transactions always come from the board this repository last loaded.
     */
    protected var binderSyncer: BinderRepository? = null
        private set
    /**
     * This and the two services below are created in initialize. Until then they are null, and
     * every ?. call on them does nothing.
     */
    private var fileService: BinderFileInteractor? = null
    private var todoInteractor: TodoInteractor? = null
    private var searchManager: SearchInteractor? = null

    // Data
    private lateinit var mGroupObject: GroupObject
    /**
     * Set in initialize together with mGroupObject. The filtering in handlerSearchResult and
     * loadDefaultBinderFiles reads both, so those paths throw UninitializedPropertyAccessException
     * if initialize has not run.
     */
    private lateinit var aclManager: AclManager
    // Bit flags of the content types that may be picked
    private var supportTypes: Int = 0
    /**
     * When true, it stands in for every ACL and group-flag check in the filters. The supportTypes
     * bit checks still apply.
     */
    private var inWorkflow: Boolean = false
    /**
     * Read by loadBinders when the board list is requested. Changing it through updateOrgId does
     * not reload by itself.
     */
    protected var orgId: String = ""
        private set
    /**
     * Id of the default board last synced by loadLatestBinder. The open* methods compare an item's
     * objectId with it to decide whether the item's board must be loaded first.
     */
    private var currentBinderId: String = ""
    /**
     * Id of the running search session. A new search cancels the old session by this id before
     * replacing it.
     */
    private var searchId: String? = null
    /**
     * Sum of the response counts of every page fetched so far in the current search. It becomes
     * the offset of the next page.
     */
    private var searchOffset: Int = 0
    /**
     * One request reused across pages. Only its keyword, offset and limit are rewritten per call.
     */
    private var searchRequest: SearchInteractor.Request? = null
    /**
     * True from the start of a new search until its first non-empty page is handled, so that page
     * replaces the results even when it came through the internal loadMore recursion.
     */
    private var searchReplacing: Boolean = false

    /**
     * Holds only the non-default boards from the last load. showAllContents lists them first.
     */
    protected val binders: MutableList<Board> = ArrayList()
    /**
     * This list and the two below are cleared and refilled by each loadDefaultBinderFiles run.
     */
    private val files: MutableList<Document2> = ArrayList()
    private val transactions: MutableList<Transaction> = ArrayList()
    private val todos: MutableList<TodoItem> = ArrayList()

    /**
     * Checks exactly the bits of 0x3bc (0x4|0x8|0x10|0x20|0x80|0x100|0x200), the group
     * setTransactionEnabled sets. For example, supportTypes 0x41 gives false and 0x45 gives true.
     */
    private fun hasNonTodoTypes(): Boolean {
        return (supportTypes and 0x4) != 0 ||
            (supportTypes and 0x8) != 0 ||
            (supportTypes and 0x10) != 0 ||
            (supportTypes and 0x20) != 0 ||
            (supportTypes and 0x80) != 0 ||
            (supportTypes and 0x100) != 0 ||
            (supportTypes and 0x200) != 0
    }

    /**
     * Bit 0x40, the bit setTodoEnabled(true) sets.
     */
    private fun isTodoEnabled(): Boolean = (supportTypes and 0x40) != 0

    /**
     * Folder mode narrows the search to the "file" type. Otherwise it sends ten type names joined
     * by commas. The types are not narrowed by supportTypes here; handlerSearchResult drops
     * unwanted ones afterwards.
     */
    private fun buildFileTypeFilter(): String {
        return if (isFolderMode()) {
            "file"
        } else {
            String.format(
                "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "file",
                "esign",
                "transaction",
                "approval",
                "acknowledge",
                "file_request",
                "form_request",
                "meet_request",
                "todo",
                "intergration"
            )
        }
    }

    // Binder management
    private var binderTempLoader: BinderRepository? = null
    /**
     * Replaced on each openBinderFile call after the previous one is cleaned up, and also cleaned
     * up in cleanup.
     */
    private var binderFileLoader: BinderFileInteractor? = null
    private var tempTodoInteractor: TodoInteractor? = null

    /**
     * Shows the transaction at once when it belongs to the synced default board. Otherwise it
     * waits for the temporary board load, and load failures reach the view through
     * loadTempBinder's listener.
     */
    override fun openTransaction(binderTransaction: Transaction) {
        if (binderTransaction.objectId == currentBinderId) {
            view?.showTransaction(binderTransaction)
        } else {
            // Load temporary binder
            loadTempBinder(binderTransaction.objectId, object : ApiCallback<Void> {
                override fun onCompleted(aVoid: Void?) {
                    view?.showTransaction(binderTransaction)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={},message={}", errorCode, errorMessage)
                }
            })
        }
    }

    /**
     * Keeps at most one temporary board: the previous loader is cleaned up before a new one is
     * made. The callback completes on onLoadSucceeded(true) or on onUpToDate. Load and up-to-date
     * failures go to view.showError.
     */
    private fun loadTempBinder(binderId: String, callback: ApiCallback<Void>) {
        binderTempLoader?.cleanup()
        val loader = BinderRepositoryImpl()
        binderTempLoader = loader
        loader.setListener(object : BinderRepository.Listener {
            override fun onLoadFailed(code: Int, message: String?) {
                view?.showError(code, message)
            }

            override fun onLoadSucceeded(upToDate: Boolean) {
                // A success that is not yet up to date does not complete the callback; completion
                // waits for onUpToDate.
                if (upToDate) {
                    callback.onCompleted(null)
                }
            }

            override fun onUpToDate() {
                callback.onCompleted(null)
            }

            override fun onStatusChanged(status: BinderRepository.Status?) {}
            override fun onRequestsUpdated() {}
            override fun onDeleted() {}
            override fun onUpdated() {}
            override fun onThumbnailUpdated() {}
            override fun onRestored() {}
            override fun onUpToDateFailed(code: Int, message: String?) {
                view?.showError(code, message)
            }
            override fun onTypeChanged(type: Int) {}
            override fun onMembersDeleted(members: List<BinderMember>?) {}
            override fun onMembersUpdated(members: List<BinderMember>?) {}
            override fun onSyncFailed(code: Int, message: String?) {}
            override fun onMembersCreated(members: List<BinderMember>?) {}
            override fun onMemberTyping(member: BinderMember?, timestamp: Long) {}
            override fun onArchived() {}
        })
        // Called after setListener, so the load's callbacks reach the listener above.
        binderTempLoader?.loadBinder(binderId, null)
    }

    /**
     * Same branching as openTransaction. For another board it then goes through openBinderFile,
     * which loads that board's file list before the file is shown.
     */
    override fun openFile(binderFile: Document2, fileType: Int) {
        if (binderFile.objectId == currentBinderId) {
            view?.showFile(binderFile, fileType)
        } else {
            loadTempBinder(binderFile.objectId, object : ApiCallback<Void> {
                override fun onCompleted(aVoid: Void?) {
                    // A bare Board carrying only the file's objectId is what openBinderFile hands
                    // to the file interactor.
                    val binder = Board()
                    binder.setObjectId(binderFile.objectId)
                    openBinderFile(binder, binderFile, fileType)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={}, message={}", errorCode, errorMessage)
                }
            })
        }
    }

    /**
     * A fresh interactor is made for each call, after the previous one is cleaned up. The loaded
     * list is not used. The file is shown only once its binder's files, or signature files for a
     * Binder2, have finished loading.
     */
    fun openBinderFile(binder: Board, binderFile: Document2, fileType: Int) {
        binderFileLoader?.cleanup()
        binderFileLoader = BinderFileInteractorImpl()
        binderFileLoader?.init(binder, null, null)

        if (binderFile is Binder2) {
            binderFileLoader?.loadSignFiles(object : ApiCallback<List<Binder2>> {
                override fun onCompleted(vector: List<Binder2>) {
                    view?.showFile(binderFile, fileType)
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                }
            })
        } else {
            binderFileLoader?.loadFiles(null, object : ApiCallback<List<Document2>> {
                override fun onCompleted(vector: List<Document2>?) {
                    view?.showFile(binderFile, fileType)
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    view?.showError(errorCode, errorMessage)
                }
            })
        }
    }

    /**
     * Sorts entities by their type string into three lists and applies the same bit and permission
     * rules as loadDefaultBinderFiles, so changes to one filter should be made in both. Kept items
     * get the result's highlight set.
     */
    fun handlerSearchResult(items: List<SearchInteractor.Item>, loadMore: Boolean) {
        Log.d("ContentLibraryList", "handlerSearchResult: loadMore=$loadMore")

        val fileList = ArrayList<Document2>()
        val transactionList = ArrayList<Transaction>()
        val todoList = ArrayList<TodoItem>()

        for (searchResult in items) {
            val type = searchResult.type

            if ("file" == type) {
                val file = searchResult.entity as Document2

                // Because && binds tighter than ||, this skips hidden files, and files whose first
                // page exists and has pageType 20.
                if (file.isHidden() || file.firstPage != null && file.firstPage.pageType == 20) {
                    continue
                }

                // Regular files are kept when the file bit 0x1 or the folder bit 0x400 is set. For
                // example, a mask of 0x400 alone still keeps them.
                if ((supportTypes and 0x1) != 0 || (supportTypes and 0x400) != 0) {
                    fileList.add(file)
                    (file as Document2).setHighlight(searchResult.highlight)
                }
            } else if ("signature" == type) {
                // Signature results need bit 0x2 and no ACL check. They share the file list.
                if ((supportTypes and 0x2) != 0) {
                    val esignAudit = searchResult.entity as Document2
                    fileList.add(esignAudit)
                    (esignAudit as Document2).setHighlight(searchResult.highlight)
                }
            } else if ("transaction" == type) {
                // When no bit of 0x3bc is set, every transaction is dropped before its type is
                // read.
                if (!hasNonTodoTypes()) {
                    continue
                }

                val transaction = searchResult.entity as Transaction
                when (transaction.type) {
                    // Each type needs its own bit plus its permission or inWorkflow. For example,
                    // type 10 with inWorkflow true and mask 0x4 is kept even without
                    // canCreateApproval, but with mask 0x8 it is dropped.
                    10 -> {
                        if ((aclManager.canCreateApproval() || inWorkflow) && (supportTypes and 0x4) != 0) {
                            transactionList.add(transaction)
                            (transaction as Transaction).setHighlight(searchResult.highlight)
                        }
                    }
                    20 -> {
                        if ((aclManager.canCreateAcknowledge() || inWorkflow) && (supportTypes and 0x8) != 0) {
                            transactionList.add(transaction)
                            (transaction as Transaction).setHighlight(searchResult.highlight)
                        }
                    }
                    30 -> {
                        if ((aclManager.canCreateFileRequest() || inWorkflow) && (supportTypes and 0x10) != 0) {
                            transactionList.add(transaction)
                            (transaction as Transaction).setHighlight(searchResult.highlight)
                        }
                    }
                    // Type 40 needs both the ACL grant and the integration switch, or inWorkflow,
                    // and then bit 0x80.
                    40 -> {
                        if ((aclManager.canCreateIntegration() && BinderRepositoryUtil.isIntegrationEnabled()) || inWorkflow) {
                            if ((supportTypes and 0x80) != 0) {
                                transactionList.add(transaction)
                                (transaction as Transaction).setHighlight(searchResult.highlight)
                            }
                        }
                    }
                    50 -> {
                        if ((aclManager.canCreateFormRequest() || inWorkflow) && (supportTypes and 0x20) != 0) {
                            transactionList.add(transaction)
                            (transaction as Transaction).setHighlight(searchResult.highlight)
                        }
                    }
                    // Type 78 is kept only for the one vendor id compared here. Any other vendor
                    // id is dropped whatever the bits.
                    78 -> {
                        val vendorId = transaction.vendorId
                        if ("Jumio" == vendorId) {
                            if ((mGroupObject.isJumioEnabled() || inWorkflow) && (supportTypes and 0x200) != 0) {
                                transactionList.add(transaction)
                                (transaction as Transaction).setHighlight(searchResult.highlight)
                            }
                        }
                    }
                    79 -> {
                        if ((aclManager.canCreateTodo() || inWorkflow) && (supportTypes and 0x100) != 0) {
                            transactionList.add(transaction)
                            (transaction as Transaction).setHighlight(searchResult.highlight)
                        }
                    }
                }
            } else if ("todo" == type) {
                if (!isTodoEnabled()) {
                    continue
                }
                val todo = searchResult.entity as TodoItem
                if (!aclManager.canCreateTodo() && !inWorkflow) {
                    continue
                }
                todoList.add(todo)
            }
        }

        val result = ArrayList<Any>()
        result.addAll(fileList)
        result.addAll(transactionList)
        result.addAll(todoList)

        // Ends the progress that search shows when a new search starts.
        view?.hideProgress()
        view?.showSearchResult(result, loadMore)
    }

    /**
     * Creates fresh services on every call and registers with EventBus. Calling it twice without
     * cleanup registers twice, which the default greenrobot EventBus rejects with an exception.
     */
    override fun initialize(binder: Board?) {
        binderTransactionService = ContentLibraryInteractorImpl()
        binderSyncer = BinderRepositoryImpl()
        fileService = BinderFileInteractorImpl()
        todoInteractor = TodoInteractorImpl()
        searchManager = SearchInteractorImpl()
        mGroupObject = CoreManager.getInstance().groupManager.groupObject
        aclManager = CoreManager.getInstance().aclManager
        EventBus.getDefault().register(this)
    }

    /**
     * Passed to loadBinders. For example, mask 0x1 gives false, and 0x41 or 0x2 give true.
     */
    fun isActionSupported(): Boolean {
        return (supportTypes and 0x2) != 0 || hasNonTodoTypes() || (supportTypes and 0x40) != 0
    }

    /**
     * Restarts the whole chain: loadBinders, then onBindersLoaded, then either loadLatestBinder or
     * showAllContents.
     */
    override fun reload() {
        loadBinders()
    }

    /**
     * Passing false leaves the bit as it is. The other set*Enabled setters behave the same way, so
     * only setSupportType can clear a bit.
     */
    override fun setESignEnabled(isSelectESign: Boolean) {
        if (isSelectESign) {
            supportTypes = supportTypes or 0x2
        }
    }

    override fun setFileEnabled(isSelectFile: Boolean) {
        if (isSelectFile) {
            supportTypes = supportTypes or 0x1
        }
    }

    /**
     * Bit 0x400. It switches the search to folders with the type "file" only, and is also passed
     * to loadBinders.
     */
    fun isFolderMode(): Boolean = (supportTypes and 0x400) != 0

    /**
     * Loads at once, so supportTypes, inWorkflow and orgId should be set before the view is
     * attached.
     */
    override fun onViewCreate(contentView: ContentLibraryView?) {
        view = contentView
        reload()
    }

    /**
     * Cleans up the long-lived services and the temporary loaders, then unregisters from EventBus,
     * which pairs with the registration in initialize.
     */
    override fun cleanup() {
        binderTransactionService?.cleanup()
        fileService?.cleanup()
        todoInteractor?.cleanup()
        binderSyncer?.cleanup()
        searchManager?.cleanup()
        binderTempLoader?.cleanup()
        binderFileLoader?.cleanup()
        tempTodoInteractor?.cleanup()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Open for subclasses. On success the list goes to onBindersLoaded. On failure the view gets
     * onLoadBindersFailed.
     */
    open fun loadBinders() {
        view?.showProgress()
        binderTransactionService?.loadBinders(orgId, null, isFileEnabled(), isActionSupported(), isFolderMode(), object : ApiCallback<List<Board>> {
            override fun onCompleted(binders: List<Board>?) {
                onBindersLoaded(binders)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                view?.onLoadBindersFailed(errorCode, errorMessage)
            }
        })
    }

    /**
     * Only drops the view. Loads already running keep going, and their results are ignored through
     * view?.
     */
    override fun onViewDestroy() {
        view = null
    }

    override fun setFolderEnabled(isSelectFolders: Boolean) {
        if (isSelectFolders) {
            supportTypes = supportTypes or 0x400
        }
    }

    /**
     * For example, boards [A default, B, C default] give binders = [B], and C, the last default
     * board in list order, is synced. With no default boards, the list is shown right away without
     * loading board contents.
     */
    fun onBindersLoaded(binders: List<Board>?) {
        this.binders.clear()
        val hasFileBinders = binders?.filter { it.isDefaultBinder() }
        val notHasFileBinders = binders?.filter { !it.isDefaultBinder() }
        this.binders.addAll(notHasFileBinders as List<Board>)

        if (hasFileBinders != null && hasFileBinders.isNotEmpty()) {
            loadLatestBinder(hasFileBinders[hasFileBinders.size - 1])
        } else {
            showAllContents()
        }
    }

    /**
     * Bit 0x1, the bit setFileEnabled(true) sets.
     */
    fun isFileEnabled(): Boolean = (supportTypes and 0x1) != 0

    /**
     * A new search, with loadMore false, resets the offset, cancels the previous session, starts a
     * new id and request, and shows progress. The first page asks for 60 items and later pages for
     * 40.
     */
    override fun search(keyword: String, loadMore: Boolean) {
        Log.d("ContentLibraryList", "search: keyword=$keyword, loadMore=$loadMore")

        if (!loadMore) {
            searchOffset = 0
            if (searchId != null) {
                searchManager?.cancel(searchId!!)
            }
            searchId = UUID.randomUUID().toString()
            searchReplacing = true
            searchRequest = SearchInteractor.Request(searchId!!)
                .setTypes(buildFileTypeFilter())
                ?.also {
                    if (isFolderMode()) {
                        it.setSearchFolders(true)
                    } else {
                        it.setSearchFiles(true)
                    }
                }
            view?.showProgress()
        }

        // Only reached when loadMore is true and no request exists yet. It then needs searchId, so
        // a loadMore call before any new search fails at searchId!!.
        if (searchRequest == null) {
            searchRequest = SearchInteractor.Request(searchId!!)
                .setTypes(buildFileTypeFilter())
                .also {
                    if (isFolderMode()) {
                        it.setSearchFolders(true)
                    } else {
                        it.setSearchFiles(true)
                    }
                }
        }

        searchRequest!!.setKeyword(keyword).setOffset(searchOffset)
        searchRequest!!.setLimit(if (loadMore) 40 else 60)

        searchManager?.search(searchRequest, object : ApiCallback<SearchInteractor.Response> {
            override fun onCompleted(searchResult: SearchInteractor.Response?) {
                if (searchResult != null) {
                    // For example, a first page with count 60 and no kept items triggers
                    // search(keyword, true) at offset 60 with limit 40. If that page has items,
                    // they go out with loadMore false, because searchReplacing is still true.
                    searchOffset += searchResult.count

                    // Nothing matched in this page although items were scanned: fetch the next page
                    if (searchResult.items().isEmpty() && searchResult.count != 0) {
                        search(keyword, true)
                    } else {
                        // Passing loadMore false makes the view replace its list. Later pages
                        // append.
                        handlerSearchResult(searchResult.items(), loadMore && !searchReplacing)
                        searchReplacing = false
                    }
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                view?.showError(errorCode, errorMessage)
            }
        })
    }

    /**
     * Starts loading the file's board on a new repository with no listener and hands it to
     * FileShareHelper. The view must also implement ShareFileFolderCallback, or the cast throws
     * ClassCastException.
     */
    override fun shareFile(binderFile: Document2) {
        view?.let { activity ->
            val noteInteractor = BinderRepositoryImpl()
            noteInteractor.setListener(null)
            noteInteractor.loadBinder(binderFile.objectId, null)
            FileShareHelper.shareFile(noteInteractor, binderFile, true, activity, activity as ShareFileFolderCallback)
        }
    }

    override fun setSupportType(type: Int) {
        Log.d("ContentLibraryList", "setSupportType: type=$type")
        supportTypes = type
    }

    override fun setTodoEnabled(isSetFolder: Boolean) {
        Log.d("ContentLibraryList", "setTodoEnabled: enable=$isSetFolder")
        if (isSetFolder) {
            supportTypes = supportTypes or 0x40
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionEvent) {
        when (event.type) {
            213, 228 -> view?.close()
            247 -> {
                // copyFile reads event.source synchronously; clearing it after makes the other open
                // library screens' presenters skip the event, so the file is copied once.
                copyFile(event)
                event.setSource(null)
            }
        }
    }

    /**
     * Returns silently unless the bundle exists, action_module is 0, the entity is a BinderFileVO
     * and the event source is a UserBinder. The copy goes to that UserBinder's boardId, and into
     * the unwrapped folder when one is present.
     */
    private fun copyFile(event: ActionEvent) {
        val bundle = event.bundle ?: return
        if (bundle.getInt("action_module") != 0) return

        val bundleEntity = Parcels.unwrap<Any>(bundle.getParcelable("entity")) ?: return
        if (bundleEntity is BinderFileVO) {
            val binderFile = Document2()
            binderFile.setItemId(bundleEntity.itemId)
            binderFile.setObjectId(bundleEntity.objectId)

            val binderFolderVO = Parcels.unwrap<BinderFolderVO>(bundle.getParcelable("BinderFolderVO"))
            val binderFolder = binderFolderVO?.toBinderFolder()

            // Read here, before onSubscribeEvent clears the source after this method returns.
            val binderTransaction = event.source as? UserBinder ?: return

            val serviceOwner = FeatureManager.getInstance().isEnabled(FeatureFlags.COPY_FILE)
            // A one-off interactor for this copy, cleaned up in both callbacks so each copy
            // releases its own.
            val fileService = BinderFileInteractorImpl()
            fileService.init(binderFile.binder, null, null)
            fileService.setUploadManager(UploadManager.getInstance())

            // Makes the copy's name unique among the names in the bundle's arg_file_list.
            val keys = FileNameUtil.getUniqueName(binderFile.name, bundle.getStringArrayList("arg_file_list"))
            fileService.copyFiles(
                listOf(binderFile),
                binderTransaction.boardId,
                binderFolder,
                listOf(keys),
                serviceOwner,
                false,
                null,
                object : ApiCallback<List<Document2>> {
                    override fun onCompleted(response: List<Document2>?) {
                        fileService.cleanup()
                        view?.onFileCopied(binderTransaction)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        fileService.cleanup()
                        view?.onCopyFailed(errorCode, message)
                    }
                }
            )
        }
    }

    override fun openTodo(binderTodo: TodoItem) {
        if (binderTodo.objectId == currentBinderId) {
            view?.showTodo(binderTodo)
        } else {
            loadTempBinder(binderTodo.objectId, object : ApiCallback<Void> {
                override fun onCompleted(aVoid: Void?) {
                    val todoInteractor = TodoInteractorImpl()
                    tempTodoInteractor?.cleanup()
                    tempTodoInteractor = todoInteractor
                    todoInteractor.init(Board(binderTodo.objectId), null)
                    todoInteractor.subscribe(null)
                    view?.showTodo(binderTodo)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e("ContentLibraryList", "loadTempBinder errorCode={}, message={}", errorCode, errorMessage)
                }
            })
        }
    }

    fun showAllContents() {
        val result = ArrayList<Any>()
        result.addAll(binders)
        result.addAll(files)
        result.addAll(transactions)
        result.addAll(todos)

        view?.hideProgress()
        view?.showContents(result)
    }

    /**
     * 0x3bc is 0x4|0x8|0x10|0x20|0x80|0x100|0x200, which is exactly the bit set hasNonTodoTypes
     * tests.
     */
    override fun setTransactionEnabled(isSelectShare: Boolean) {
        if (isSelectShare) {
            supportTypes = supportTypes or 0x3bc
        }
    }

    /**
     * Read by both filters, so a change shows only after the next load or search.
     */
    override fun setInWorkflow(isInWorkflow: Boolean) {
        inWorkflow = isInWorkflow
    }

    /**
     * Takes effect on the next loadBinders. It does not reload by itself.
     */
    override fun updateOrgId(orgId: String) {
        this.orgId = orgId
    }

    /**
     * Reuses the shared binderSyncer, cleaned up first so the listener set here replaces the last one
     * (a reload would otherwise load the files once per listener). currentBinderId is
     * set only once the binder is synced, through either onLoadSucceeded(true) or onUpToDate.
     */
    private fun loadLatestBinder(latestFileBinder: Board) {
        binderSyncer?.cleanup()
        binderSyncer?.setListener(object : BinderRepository.Listener {
            override fun onLoadFailed(i: Int, errorMessage: String?) {
                view?.showError(i, errorMessage)
            }

            // A false result does not load files; the load then waits for onUpToDate.
            override fun onLoadSucceeded(syncResult: Boolean) {
                if (syncResult) {
                    val binder = Board()
                    binder.setObjectId(latestFileBinder.binderId)
                    // Set before the files load, so items opened later from this board skip the
                    // temporary board load.
                    currentBinderId = latestFileBinder.binderId
                    loadDefaultBinderFiles(binder)
                }
            }

            override fun onUpToDate() {
                val binder = Board()
                binder.setObjectId(latestFileBinder.binderId)
                currentBinderId = latestFileBinder.binderId
                loadDefaultBinderFiles(binder)
            }

            override fun onStatusChanged(status: BinderRepository.Status?) {}
            override fun onRequestsUpdated() {}
            override fun onDeleted() {}
            override fun onUpdated() {}
            override fun onThumbnailUpdated() {}
            override fun onRestored() {}
            override fun onUpToDateFailed(errorCode: Int, message: String?) {
                view?.showError(errorCode, message)
            }
            override fun onTypeChanged(i: Int) {}
            override fun onMembersDeleted(vector: List<BinderMember>?) {}
            override fun onMembersUpdated(vector: List<BinderMember>?) {}
            override fun onSyncFailed(i: Int, s: String?) {}
            override fun onMembersCreated(vector: List<BinderMember>?) {}
            override fun onMemberTyping(member: BinderMember?, i: Long) {}
            override fun onArchived() {}
        })
        binderSyncer?.loadBinder(latestFileBinder.binderId, null)
    }

    /**
     * The running loadDefaultBinderFiles coroutine. Cancelling it also cancels its child launch.
     */
    private var loadJob: Job? = null

    fun loadDefaultBinderFiles(binder: Board) {
        fileService?.init(binder, null, null)
        todoInteractor?.init(binder, null)

        files.clear()
        transactions.clear()
        todos.clear()

        // Loads files, signature files, transactions and todos of the binder one after another; a new load replaces
        // the one still running (the board's up-to-date and routing callbacks both reload), so nothing is listed twice
        loadJob?.cancel()
        loadJob = MainScope().launch {
            launch(Dispatchers.Main) {
                // Uses the same file rule as the search: bit 0x1 or 0x400. Signature files are
                // added to the same list after the regular files.
                if ((supportTypes and 0x1) != 0 || (supportTypes and 0x400) != 0) {
                    loadFiles()?.let { files.addAll(it) }
                }
                if ((supportTypes and 0x2) != 0) {
                    loadSignFiles()?.let { files.addAll(it) }
                }
                // These per-type rules match handlerSearchResult and must be kept in step with it.
                if (hasNonTodoTypes()) {
                    loadTransactions()?.let { list ->
                        for (binderTransaction in list) {
                            when (binderTransaction.type) {
                                10 -> {
                                    if ((aclManager.canCreateApproval() || inWorkflow) && (supportTypes and 0x4) != 0) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                                20 -> {
                                    if ((aclManager.canCreateAcknowledge() || inWorkflow) && (supportTypes and 0x8) != 0) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                                30 -> {
                                    if ((aclManager.canCreateFileRequest() || inWorkflow) && (supportTypes and 0x10) != 0) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                                40 -> {
                                    if ((aclManager.canCreateIntegration() && BinderRepositoryUtil.isIntegrationEnabled() || inWorkflow) &&
                                        (supportTypes and 0x80) != 0
                                    ) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                                50 -> {
                                    if ((aclManager.canCreateFormRequest() || inWorkflow) && (supportTypes and 0x20) != 0) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                                78 -> {
                                    if ("Jumio" == binderTransaction.vendorId) {
                                        if ((mGroupObject.isJumioEnabled() || inWorkflow) && (supportTypes and 0x200) != 0) {
                                            transactions.add(binderTransaction)
                                        }
                                    }
                                }
                                79 -> {
                                    if ((aclManager.canCreateTodo() || inWorkflow) && (supportTypes and 0x100) != 0) {
                                        transactions.add(binderTransaction)
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d("ContentLibraryList", "loadDefaultBinderFiles: isTodoSupported=" + isTodoEnabled())
                if (!isTodoEnabled()) {
                    showAllContents()
                    return@launch
                }
                loadTodos()?.let { list ->
                    for (todo in list) {
                        if (!aclManager.canCreateTodo() && !inWorkflow) {
                            continue
                        }
                        todos.add(todo as TodoItem)
                    }
                }
                showAllContents()
            }
        }
    }

    /**
     * Turns the callback into a suspend call and filters out hidden files. On error it shows the
     * error and resumes with null, so the sequence in loadDefaultBinderFiles moves on instead of
     * stopping.
     */
    private suspend fun loadFiles(): List<Document2>? = suspendCancellableCoroutine { continuation ->
        fileService?.loadFiles(null, object : ApiCallback<List<Document2>> {
            override fun onCompleted(response: List<Document2>?) {
                continuation.resume(response?.filter { !it.isHidden() }, null)
            }

            override fun onError(errorCode: Int, message: String) {
                view?.showError(errorCode, message)
                continuation.resume(null, null)
            }
        })
    }

    /**
     * Same bridge for signature files. The Binder2 list is returned as the Document2 list that
     * goes into files.
     */
    private suspend fun loadSignFiles(): List<Document2>? = suspendCancellableCoroutine { continuation ->
        fileService?.loadSignFiles(object : ApiCallback<List<Binder2>> {
            override fun onCompleted(response: List<Binder2>) {
                continuation.resume(response, null)
            }

            override fun onError(errorCode: Int, message: String) {
                view?.showError(errorCode, message)
                continuation.resume(null, null)
            }
        })
    }

    private suspend fun loadTodos(): List<TodoObject>? = suspendCancellableCoroutine { continuation ->
        todoInteractor?.loadTodos(object : ApiCallback<List<TodoObject>> {
            override fun onCompleted(response: List<TodoObject>?) {
                continuation.resume(response, null)
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.showError(errorCode, message)
                continuation.resume(null, null)
            }
        })
    }

    /**
     * Reads from binderSyncer, so it returns the transactions of the board loadLatestBinder last
     * synced. An error resumes with null, like the other loads.
     */
    private suspend fun loadTransactions(): List<Transaction>? = suspendCancellableCoroutine { continuation ->
        binderSyncer?.loadTransactions(object : ApiCallback<List<Transaction>> {
            override fun onCompleted(response: List<Transaction>) {
                continuation.resume(response, null)
            }

            override fun onError(errorCode: Int, message: String) {
                view?.showError(errorCode, message)
                continuation.resume(null, null)
            }
        })
    }

    companion object
}
