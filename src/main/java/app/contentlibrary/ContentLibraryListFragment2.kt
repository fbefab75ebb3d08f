package app.contentlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.LoadingDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import app.workspace.MepCoreManager
import files.PageElementsDataProvider
import file.browser.ShareFileFolderCallback
import integration.api.JumioApi
import app.res.MepClientInternal
import mep.R
import app.model2.BaseObject
import app.model2.Binder2
import app.model2.Board
import app.model2.Document2
import app.model2.Folder
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.WorkflowStep
import mvp.MvpFragment
import parcel.ParcelUtil
import app.binder.select.BinderListFragment
import session.SessionCache
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import app.util2.FilePermissions

/**
 * The fragment to display content library.
 */
open class ContentLibraryListFragment2 : MvpFragment<ContentListPresenter>(), ContentLibraryView, ContentLibraryAdapter.Callback, ShareFileFolderCallback {


    /**
     * When true, onCreateOptionsMenu returns before inflating, so neither the search item nor the
     * sort item is created.
     */
    var mMenuHidden: Boolean = false
    /**
     * These views and the adapter are assigned only in onViewCreated. Presenter callbacks or
     * Handler messages that arrive before then would throw UninitializedPropertyAccessException.
     */
    lateinit var mProgressBar: View
    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyView: TextView
    lateinit var mCREmptyView: View
    lateinit var mNewActionBtn: MaterialButton
    lateinit var mAdapter: ContentLibraryAdapter
    /**
     * True only while the search action view is expanded. It decides whether item clicks take the
     * board id from binderId or from objectId, whether query text changes start a search, and
     * whether scrolling loads more results.
     */
    private var mIsSearchMode = false
    /**
     * Taken from the BINDER_ID argument. When it is null, it is passed to FormActivity and
     * NewActionActivity as an empty string.
     */
    private var binderId: String? = null
    /**
     * Starts from the argument, defaulting to true. onCreate then ANDs it with the user's e-sign
     * capability whenever the capabilities object exists.
     */
    private var mShowEsign = true
    private var mShowAll = true
    /**
     * This flag and supportsTodo reach the presenter only in plain library mode (not client
     * resource and actionId 0). supportsTransaction is also forwarded to the board detail screen
     * in onBinderObjectClick.
     */
    private var supportsTransaction = false
    private var supportsTodo = false
    /**
     * Unwrapped from the "BinderFolderVO" argument. onFileOperation copies it into the folder VO
     * for the page view, and when it is null the VO is passed on empty.
     */
    private var binderFolder: Folder? = null
    /**
     * 0 means plain browsing. Any other value puts the presenter in add-action mode and picks the
     * template filter, the new-action button text and the target of addNewAction.
     */
    var actionId = 0
        private set
    /**
     * Read from "arg_action_subtype". It is consulted only for actionId 73, where it must equal
     * the string compared in each when block before a filter, button or new action is set up.
     */
    var actionModule: String? = null
        private set
    lateinit var toolbar: MaterialToolbar
    /**
     * In gallery mode the presenter is scoped to the shared content library group. No options menu
     * is built, errors empty the list instead of showing a retry dialog, and showItems adds no
     * shared-library entry.
     */
    private var mIsContentGallery = false
    /**
     * Public and open to callers so they can stop showItems from adding the shared-library entry.
     */
    var mShowGroupItem = true
    var isClientResource = false
        private set
    /**
     * Stays NONE until the sort menu is used, except that client resource mode starts at
     * DESCENDING. showItems and the sort handler pass it to adapter.sort together with mSortField.
     */
    var mOrder = SortOrder.NONE
        private set
    private var mSortField = SortField.DATE
    /**
     * Holds the latest trimmed query. matchesKeyword, the Handler and load-more all read it when
     * they run, so a delayed search uses the newest text rather than the text present when the
     * search was scheduled.
     */
    protected var mKeyword = ""
    /**
     * A copy of the adapter items taken when search expands. showSearchResults filters the Board
     * entries in it by display title to build the chats section locally.
     */
    val mSearchResult: MutableList<BaseObject> = ArrayList()
    /**
     * Guards load-more on scroll. It is set true on expand and on each query change, and false
     * when a load-more page comes back empty or when search collapses.
     */
    var mHasMore = true

    /**
     * onSortMenuItemClick only ever moves away from NONE, to ASCENDING or DESCENDING.
     */
    enum class SortOrder {
        ASCENDING, DESCENDING, NONE
    }

    enum class SortField {
        NAME, DATE
    }

    /**
     * Bound to the main looper, so handleMessage can touch the adapter. MSG_SEARCH_AFTER_DELAY is
     * the only message it acts on, and searchKeyword keeps at most one of them pending.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_SEARCH_AFTER_DELAY) {
                // The list is emptied here without a notify. The presenter's showSearchResults
                // call with isLoadMore false clears it again and notifies.
                mAdapter.items.clear()
                presenter.search(mKeyword, false)
            }
        }
    }

    /**
     * Re-read from the arguments on every access. It is null when the arguments or the
     * "WorkflowStepVO" parcel are missing, and in that case each template or new-action path that
     * needs a step does nothing.
     */
    private val workflowStep: WorkflowStep?
        get() {
            val args: Bundle? = arguments
            val vo: WorkflowStepVO? = ParcelUtil.unwrap(
                args?.let {
                    // From API 33 the typed getParcelable overload is used. Older releases fall
                    // back to the deprecated untyped overload, and the same split appears in
                    // onActivityResult and onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        it.getParcelable("WorkflowStepVO", Parcelable::class.java)
                    } else {
                        @Suppress("DEPRECATION") it.getParcelable<Parcelable>("WorkflowStepVO")
                    }
                }
            )
            return vo?.toWorkflowStep()
        }

    /**
     * Falls back to 100 when "step_position" is absent. requireArguments throws if the fragment
     * has no arguments bundle at all.
     */
    private val stepPosition: Int
        get() = if (requireArguments().containsKey("step_position")) {
            requireArguments().getInt("step_position", 100)
        } else {
            100
        }

    /**
     * Finishes the host activity instead of popping a fragment, so the whole stacked screen
     * closes.
     */
    private fun onNavigationClick(v: View) {
        val a: Activity? = activity
        if (a != null) {
            a.finish()
        }
    }

    private fun onNewActionClick(v: View) {
        addNewAction()
    }


    /**
     * Used for templates whose transactionType is 50. The full arguments bundle goes along as
     * extras, and step is null when this runs outside add-step mode.
     */
    private fun openFormPreview(transaction: Transaction, step: WorkflowStep?) {
        Log.d(TAG, "openTransaction: opening form preview...")
        startActivity(
            FormActivity.createIntent(
                requireContext(),
                ViewType.TEMPLATE_PREVIEW,
                binderId ?: "",
                transaction,
                step,
                stepPosition = stepPosition,
                extras = requireArguments()
            )
        )
    }

    /**
     * Repeats the request that failed. In search mode it replays the current keyword through the
     * debounce; otherwise it reloads the whole list.
     */
    private fun onErrorRetryClick(dialog: DialogInterface?, which: Int) {
        if (mIsSearchMode) {
            searchKeyword(mKeyword)
        } else {
            presenter.loadItems()
        }
    }
    /**
     * Shows an alert with the generic error title and message. Whatever closes it, the dismiss
     * listener passes the returned board into the adapter.
     */
    private fun showBinderObjectDialog(binderObj: Board?) {
        hideProgress()
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.error_title).setMessage(R.string.error_message)
        builder.setPositiveButton(R.string.btn_ok) { dialog: DialogInterface?, which: Int -> ignoreDialogClick(dialog, which) }
            .setCancelable(true)
            .setOnDismissListener { dialog: DialogInterface -> onBinderObjectDialogDismiss(binderObj, dialog) }
        builder.show()
    }

    private fun ignoreDialogClick(dialog: DialogInterface?, which: Int) {
        // Do nothing
    }

    /**
     * A null board, for example when the result carried no parcel, leaves the list untouched.
     * Otherwise the adapter merges the board through updateItems and redraws.
     */
    private fun onBinderObjectDialogDismiss(binderObj: Board?, dialog: DialogInterface) {
        if (binderObj != null) {
            mAdapter.updateItems(listOf(binderObj))
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The popup is anchored to the menu_sort view found in the activity, so the sort action must
     * be laid out in the toolbar. It is visible only in client resource mode. MenuBuilder is a
     * restricted AppCompat API, hence the lint suppression needed to show icons.
     */
    @SuppressLint("RestrictedApi")
    private fun showSortMenu() {
        val anchor: View = requireActivity().findViewById<View>(R.id.menu_sort)
        val popupMenu: PopupMenu = PopupMenu(requireContext(), anchor)
        popupMenu.menuInflater.inflate(R.menu.menu_content_library_sort, popupMenu.menu)
        val mapMenu: Menu = popupMenu.menu
        if (mapMenu is MenuBuilder) {
            mapMenu.setOptionalIconsVisible(true)
            // Both entries show the same arrow, chosen from mOrder. Only the active field gets the
            // theme's sortIconTint, and the other gets tint 0, which is fully transparent in ARGB.
            // Example: DATE with DESCENDING gives two down arrows with only the date arrow
            // visible.
            var item: MenuItem = mapMenu.findItem(R.id.sort_by_name)
            item.icon =
                if (mOrder == SortOrder.DESCENDING) resources.getDrawable(R.drawable.ic_sort_down) else resources.getDrawable(
                    R.drawable.ic_sort_up
                )
            item.icon!!.setTint(if (mSortField == SortField.DATE) 0 else com.google.android.material.color.MaterialColors.getColor(anchor, R.attr.sortIconTint, 0))
            item = mapMenu.findItem(R.id.sort_by_date)
            item.icon =
                if (mOrder == SortOrder.DESCENDING) resources.getDrawable(R.drawable.ic_sort_down) else resources.getDrawable(
                    R.drawable.ic_sort_up
                )
            item.icon!!.setTint(if (mSortField != SortField.NAME) com.google.android.material.color.MaterialColors.getColor(anchor, R.attr.sortIconTint, 0) else 0)
        }
        popupMenu.setOnMenuItemClickListener { item: MenuItem -> onSortMenuItemClick(item) }
        popupMenu.show()
    }

    /**
     * Picking a different field starts it at ASCENDING, and picking the current field flips the
     * order. Example: DATE with NONE, tap date gives DESCENDING, tap date again gives ASCENDING,
     * then tap name gives NAME with ASCENDING.
     */
    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        val id: Int = item.itemId
        if (id == R.id.sort_by_date) {
            mOrder = if (mSortField == SortField.NAME) SortOrder.ASCENDING else if (mOrder == SortOrder.DESCENDING) SortOrder.ASCENDING else SortOrder.DESCENDING
            mSortField = SortField.DATE
            mAdapter.sort(mSortField, mOrder)
            mAdapter.notifyDataSetChanged()
            return true
        } else if (id == R.id.sort_by_name) {
            // This mirrors the date branch. Coming from DATE resets the order to ASCENDING, while
            // repeating NAME toggles it, so NAME with ASCENDING becomes DESCENDING.
            mOrder = if (mSortField == SortField.DATE) SortOrder.ASCENDING else if (mOrder == SortOrder.DESCENDING) SortOrder.ASCENDING else SortOrder.DESCENDING
            mSortField = SortField.NAME
            mAdapter.sort(mSortField, mOrder)
            mAdapter.notifyDataSetChanged()
            return true
        }
        return false
    }

    /**
     * Passes this fragment as the button listener and reuses the tag from showNoAccessDialog, so
     * only one of the two dialogs is tracked under that tag.
     */
    private fun showTemplateDeleteDialog() {
        Log.d(TAG, "showTemplateDeleteDialog: ")
        val builder = LoadingDialog.Builder(activity)
        builder.setMessage(AppContext.getString(R.string.msg_template_deleted))
        builder.setPositiveButton(AppContext.getString(R.string.btn_ok), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    private fun createTodoFromTemplate(template: TodoItem) {
        Log.d(TAG, "createTodoFromTemplate: ")
        val step: WorkflowStep? = workflowStep
        if (step != null) {
            Log.d(TAG, "createTodoFromTemplate: step=$step")
            startActivity(NewActionActivity.createTodoTemplateIntent(requireContext(), step.objectId, step, template, stepPosition))
        }
    }

    private fun createTransactionFromTemplate(template: Transaction) {
        Log.d(TAG, "createTransactionFromTemplate: template=$template")
        val step: WorkflowStep? = workflowStep
        if (step != null) {
            Log.d(TAG, "createTransaction: step=$step")
            startActivity(
                NewActionActivity.createTransactionTemplateIntent(
                    requireContext(),
                    step.objectId, template.transactionType, step, template, stepPosition
                )
            )
        }
    }

    /**
     * Builds a bare Document2 carrying only a board id and an item id for the presenter. In search
     * mode the board id comes from binderId, otherwise from objectId. Callers pass operation 0 for
     * a tap, 10 for copy and 20 for open.
     */
    private fun copyBinderFile(binderFile: Document2, operation: Int) {
        val file = Document2()
        if (mIsSearchMode) file.setObjectId(binderFile.binderId)
        else file.setObjectId(binderFile.objectId)
        file.setId(binderFile.id)
        presenter.performFileOperation(file, operation)
    }

    /**
     * Opens BinderListFragment in a stacked activity, limited to folders and set up for a copy.
     * The arguments carry the source board and a BinderFileVO naming the file to copy; the action
     * id and module values are fixed constants.
     */
    private fun selectBinderForCopy(file: Document2) {
        val args = Bundle()
        args.putString("sourceBoardId", file.objectId)
        args.putBoolean("only_show_folders", true)
        args.putString("action_type", "action_copy")
        args.putInt("action_id", 247)
        args.putInt("action_module", 0)
        val objToCopy: EntityVO = BinderFileVO()
        objToCopy.setItemId(file.id)
        objToCopy.setObjectId(file.objectId)
        args.putParcelable("entity", ParcelUtil.wrap(objToCopy))
        FragmentNavigator.startFragment(
            activity, MXStackActivity::class.java,
            BinderListFragment::class.java.name, args, FRAGMENT_TAG_FOR_SELECT_FOLDER
        )
    }


    /**
     * Opens the chosen board with no extra arguments, then finishes this activity so the library
     * does not stay beneath it.
     */
    override fun onBinderSelected(targetBinder: UserBinder) {
        MepClientInternal.openBinder(targetBinder.boardId, 0L, null, null)
        val a = activity
        if (a != null) {
            a.finish()
        }
    }

    /**
     * In gallery mode a failure quietly leaves an empty list, and the data observer then shows the
     * empty state. Elsewhere the retry dialog from onLoadError appears.
     */
    override fun onError(errorCode: Int, message: String?) {
        if (mIsContentGallery) {
            hideProgress()
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
        } else {
            onLoadError(errorCode, message)
        }
    }

    override fun onBinderObjectReady(binderObj: Board) {
        // Do nothing
    }

    /**
     * The deleted check comes first, so a deleted file never reaches the copy picker, the opener
     * or a viewer. Operation 10 opens the picker, 20 asks the presenter to open the file, and any
     * other code, such as the 0 from onFileClick, opens a viewer screen.
     */
    override fun onFileOperation(binderFile: Document2, operation: Int) {
        if (binderFile.isDeleted) {
            showNoAccessDialog()
        } else if (operation == 10) {
            selectBinderForCopy(binderFile)
        } else if (operation == 20) {
            presenter?.openFile(binderFile)
        } else {
            if (binderFile is Binder2) {
                val args = Bundle()
                args.putAll(arguments)
                args.putString("extra_args_content_library_dst_binder_id", binderId)
                // Binder files go to the sign-at-file screen with the current arguments plus the
                // destination binder id.
                Navigator.navigateToSignAtFileWithComment(context, Board(binderFile.objectId), binderFile, false, false, args)
            } else {
                val binderFolderVO = BinderFolderVO()
                val folder = binderFolder
                if (folder != null) {
                    binderFolderVO.copyFrom(folder)
                }
                val args = Bundle()
                // Other files open read-only in the folder page view, with position comments
                // turned off and the client-resource flag passed through.
                args.putBoolean("extra_can_do_position_comments", false)
                args.putBoolean("extra_is_view_only", true)
                args.putBoolean("extra_is_from_client_resources", isClientResource)
                Navigator.navigateToPageViewInFolderWithArgs(
                    context, Board(binderFile.objectId), binderFile, false,
                    binderId, binderFolderVO, args
                )
            }
        }
    }

    /**
     * Sends the presenter a bare Transaction holding just the board id and item id. As in
     * copyBinderFile, the board id comes from binderId only in search mode.
     */
    override fun onTransactionItemClick(binderTransaction: Transaction) {
        Log.d(TAG, "onTransactionItemClick: mIsSearchMode=$mIsSearchMode")
        val transaction = Transaction()
        transaction.setObjectId(if (mIsSearchMode) binderTransaction.binderId else binderTransaction.objectId)
        transaction.setId(binderTransaction.id)
        presenter.showTransaction(transaction)
    }

    /**
     * Open so that subclasses can supply another presenter. onCreate calls it before any presenter
     * setter, so the presenter must be assigned and initialized here.
     */
    open fun initPresenter() {
        presenter = ContentLibraryPresenter()
        presenter.initialize(null)
    }


    override fun addNewAction() {
        when (actionId) {
            30 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 30, stepPosition)
                }
            }

            31 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 40, stepPosition)
                }
            }

            40 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 10, stepPosition)
                }
            }

            41 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 20, stepPosition)
                }
            }

            60 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTodo(context, step, stepPosition)
                }
            }

            // Only the module string compared here enables this action. Any other subtype makes id
            // 73 a no-op, just as in setupNewActionItem and onViewCreated.
            73 -> if (actionModule == "Jumio") {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 78, stepPosition, JumioApi::class.java)
                }
            }

            74 -> {
                val step: WorkflowStep? = workflowStep
                if (step != null) {
                    val context: Context = requireContext()
                    BinderActionUtil.openNewTransaction(context, step, 79, stepPosition)
                }
            }

            else -> {}
        }
    }

    /**
     * Case-insensitive substring match of mKeyword against type-specific fields, where any one
     * matching field is enough. Binder2 is tested before Document2 because binder files are passed
     * as Document2 elsewhere, and a Binder2 with no hit returns false without trying the name
     * rule. Example: keyword "Tax" against the name "tax form" matches. Types not listed return
     * false.
     */
    protected fun matchesKeyword(entity: BaseObject): Boolean {
        if (entity is Binder2) {
            if (entity.name.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if (entity.originalName.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if (entity.description.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if (entity.templateName.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if (entity.templateDescription.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
        } else if (entity is Document2) {
            // Client-resource documents are matched on displayName and all others on name, and
            // only that one field counts.
            return if ((entity as Document2).isClientResource) {
                (entity as Document2).displayName.lowercase().contains(mKeyword.lowercase(), false)
            } else {
                (entity as Document2).name.lowercase().contains(mKeyword.lowercase(), false)
            }
        } else if (entity is Transaction) {
            if ((entity as Transaction).title.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if ((entity as Transaction).subtitle.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if ((entity as Transaction).templateName.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            if ((entity as Transaction).templateDescription.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
        } else if (entity is TodoItem) {
            var content = (entity as TodoItem).name
            if (content != null && content.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            content = (entity as TodoItem).note
            if (content != null && content.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            content = (entity as TodoItem).templateName
            if (content != null && content.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
            content = (entity as TodoItem).templateDescription
            if (content != null && content.lowercase().contains(mKeyword.lowercase(), false)) {
                return true
            }
        } else if (entity is Board) {
            // Boards are matched on the same display title that showSearchResults uses for the
            // chats section.
            return BinderUtil.getDisplayTitle(entity as Board).lowercase().contains(mKeyword.lowercase(), false)
        }
        return false
    }

    /**
     * Resets the SessionCache singleton and then fills it with the activity and the presenter as
     * data provider before the viewer opens. The presenter must also implement
     * PageElementsDataProvider, otherwise both casts throw ClassCastException. Only Document2
     * entities are opened.
     */
    override fun <T> onFileUrlsLoaded(entity: T, viewUrl: String?, pictureUrl: String?, downloadUrl: String?) {
        if (presenter != null) {
            SessionCache.getInstance().clear()
            SessionCache.getInstance().setActivity(activity)
            SessionCache.getInstance().setDataProvider(presenter as PageElementsDataProvider)
            if (entity is Document2) {
                FilePermissions.viewFile(presenter as PageElementsDataProvider, (entity as Document2), viewUrl)
            }
        }
    }

    /**
     * Same id rule as onTransactionItemClick. Only the board id and item id reach
     * presenter.showTodo.
     */
    override fun onTodoItemClick(binderTodo: TodoItem) {
        Log.d(TAG, "onTodoItemClick: mIsSearchMode=$mIsSearchMode")
        val todo = TodoItem()
        todo.setObjectId(if (mIsSearchMode) binderTodo.binderId else binderTodo.objectId)
        todo.setId(binderTodo.id)
        presenter.showTodo(todo)
    }

    /**
     * Binder files go straight to the presenter as a bare Binder2 with operation 0. Other files
     * take the same route through copyBinderFile with operation 0.
     */
    override fun onFileClick(binderFile: Document2) {
        if (binderFile is Binder2) {
            val binder = Binder2()
            if (mIsSearchMode) binder.setObjectId((binderFile as Binder2).binderId)
            else binder.setObjectId(binderFile.objectId)
            binder.setId((binderFile as Binder2).id)
            presenter.performFileOperation(binder, 0)
        } else {
            val binderFolderVO = BinderFolderVO()
            val folder = binderFolder
            if (folder != null) {
                binderFolderVO.copyFrom(folder)
            }
            copyBinderFile(binderFile, 0)
        }

    }

    /**
     * Runs after onViewCreated sets its title, so it can override it. Client resources get their
     * own title. In plain library mode the toolbar keeps its title and only swaps the navigation
     * icon to close.
     */
    open fun updateToolbarTitle() {
        if (isClientResource) {
            toolbar.setTitle(getString(R.string.title_client_resources))
        } else if (actionId == 0) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
            toolbar.setNavigationContentDescription(R.string.navigation_close)
        }
    }

    override fun <T> onFileUrlsLoadFailed(entity: T, code: Int, message: String?) {
        // Do nothing
    }

    /**
     * Shown from onFileOperation when the file is marked deleted, in place of any open or copy.
     */
    fun showNoAccessDialog() {
        val builder = LoadingDialog.Builder(activity)
        builder.setMessage(AppContext.getString(R.string.msg_file_deleted))
        builder.setPositiveButton(AppContext.getString(R.string.btn_ok), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    override fun close() {
        activity?.finish()
    }

    /**
     * Only reveals the progress bar. hideProgress is what makes the list visible again.
     */
    override fun showProgress() {
        mProgressBar.setVisibility(View.VISIBLE)
    }

    /**
     * A fresh search replaces the list, while a load-more page appends to it. An empty load-more
     * page ends paging by clearing mHasMore. Server results are filtered again through
     * matchesKeyword.
     */
    override fun showSearchResults(result: List<BaseObject>, isLoadMore: Boolean) {
        if (!isLoadMore) {
            mAdapter.items.clear()
        } else if (result.isEmpty()) {
            mHasMore = false
        }

        val hits = ArrayList<BaseObject>()
        for (item in result) {
            if (matchesKeyword(item)) {
                hits.add(item)
            }
        }

        // Chats come from the snapshot taken on expand, not from the server result, and match on
        // display title.
        val chats = ArrayList<BaseObject>()
        for (item in mSearchResult) {
            if (item is Board) {
                val title: String = BinderUtil.getDisplayTitle(item as Board)
                if (title.lowercase().contains(mKeyword.lowercase(), false)) {
                    chats.add(item)
                }
            }
        }

        // The chats block goes in only once, while the header is missing. Example: the first page
        // with two hits and one matching board gives chatsHeader, board, filesHeader, hit1, hit2.
        // A later page with one hit appends only hit3.
        if (chats.isNotEmpty() && !mAdapter.items.contains(mAdapter.chatsHeader)) {
            mAdapter.items.add(mAdapter.chatsHeader)
            mAdapter.items.addAll(chats)
        }

        if (hits.isNotEmpty()) {
            if (!mAdapter.items.contains(mAdapter.filesHeader)) {
                mAdapter.items.add(mAdapter.filesHeader)
            }
            mAdapter.items.addAll(hits)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Also shows the RecyclerView, because searchKeyword and the expand listener may have hidden
     * it.
     */
    override fun hideProgress() {
        mProgressBar.setVisibility(View.GONE)
        mRecyclerView.setVisibility(View.VISIBLE)
    }

    /**
     * Uses the same actionId mapping as onViewCreated, filling the list row and the floating
     * button together. 60 and 74 share one icon and text. For 73 the background set above is
     * removed and the icon is fitted to the view.
     */
    override fun setupNewActionItem(icon: ImageView?, title: TextView?) {
        icon?.setBackgroundColor(com.google.android.material.color.MaterialColors.getColor(icon, R.attr.actionIconBackground))
        icon?.setScaleType(ImageView.ScaleType.CENTER)
        when (actionId) {
            30 -> {
                icon?.setImageResource(R.drawable.ic_new_action_30)
                title?.setText(R.string.new_action_30)
                mNewActionBtn.setText(R.string.new_action_30)
            }

            31 -> {
                icon?.setImageResource(R.drawable.ic_new_action_31)
                title?.setText(R.string.new_action_31)
                mNewActionBtn.setText(R.string.new_action_31)
            }

            40 -> {
                icon?.setImageResource(R.drawable.ic_new_action_40)
                title?.setText(R.string.new_action_40)
                mNewActionBtn.setText(R.string.new_action_40)
            }

            41 -> {
                icon?.setImageResource(R.drawable.ic_new_action_41)
                title?.setText(R.string.new_action_41)
                mNewActionBtn.setText(R.string.new_action_41)
            }

            60 -> {
                icon?.setImageResource(R.drawable.ic_new_action_60_74)
                title?.setText(R.string.new_action_60_74)
                mNewActionBtn.setText(R.string.new_action_60_74)
            }

            73 -> if (actionModule == "Jumio") {
                icon?.setBackground(null)
                icon?.setScaleType(ImageView.ScaleType.FIT_CENTER)
                icon?.setImageResource(R.drawable.ic_new_action_jumio)
                title?.setText(R.string.new_action_jumio)
                mNewActionBtn.setText(R.string.new_action_jumio)
            }

            74 -> {
                icon?.setImageResource(R.drawable.ic_new_action_60_74)
                title?.setText(R.string.new_action_60_74)
                mNewActionBtn.setText(R.string.new_action_60_74)
            }

            else -> {}
        }
    }

    /**
     * A deleted template only shows the deleted dialog. In add-step mode the template is bound to
     * the workflow step, otherwise a standalone action is created in binderId. Type 50 opens the
     * form preview in both modes, with the step or with null.
     */
    override fun openTransaction(template: Transaction) {
        if (template.isDeleted) {
            showTemplateDeleteDialog()
        } else if (actionId != 0) {
            Log.d(TAG, "openTransaction: add step")
            if (template.transactionType == 50) {
                openFormPreview(template, workflowStep)
            } else {
                createTransactionFromTemplate(template)
            }
        } else {
            Log.d(TAG, "openTransaction: new action")
            if (template.transactionType == 50) {
                openFormPreview(template, null)
            } else {
                Log.d(TAG, "openTransaction: add from template")
                startActivity(
                    NewActionActivity.createTransactionTemplateOnlyIntent(
                        requireContext(),
                        binderId ?: "", template
                    )
                )
            }
        }
    }

    /**
     * Uses the same three-way split as openTransaction, without the form-preview case.
     */
    override fun openTodo(binderTodo: TodoItem) {
        Log.d(TAG, "openTodo: binderTodo=$binderTodo")
        if (binderTodo.isDeleted) {
            Log.d(TAG, "openTodo: template is deleted!")
            showTemplateDeleteDialog()
        } else if (actionId != 0) {
            Log.d(TAG, "openTodo: add step")
            createTodoFromTemplate(binderTodo)
        } else {
            Log.d(TAG, "openTodo: add from template")
            startActivity(
                NewActionActivity.createTodoTemplateOnlyIntent(
                    requireContext(),
                    binderId ?: "", binderTodo
                )
            )
        }
    }

    /**
     * Error code 3000 gets its own title and message pair, and every other code gets the generic
     * pair. Retry goes through onErrorRetryClick, and cancel only closes the dialog.
     */
    override fun onLoadError(error: Int, message: String?) {
        hideProgress()
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(requireActivity())
        if (error == 3000) {
            builder.setTitle(R.string.error_3000_title).setMessage(R.string.error_3000_message)
        } else {
            builder.setTitle(R.string.error_title).setMessage(R.string.error_message)
        }
        builder.setNegativeButton(R.string.btn_cancel, null)
            .setPositiveButton(R.string.btn_retry) { dialog: DialogInterface?, which: Int -> onErrorRetryClick(dialog, which) }
            .show()
    }


    /**
     * Debounce: each call drops the pending message and schedules a new one after
     * MSEC_TO_DELAY_ON_TEXT_CHANGED. Example: typing "a" at 0 ms schedules 800 ms, then "b" at 300
     * ms cancels that and schedules 1100 ms, so one search for "ab" runs.
     */
    open fun searchKeyword(keyword: String) {
        mKeyword = keyword
        mHandler.removeMessages(MSG_SEARCH_AFTER_DELAY)
        if (mKeyword.isEmpty()) {
            // notifyDataSetChanged runs the data observer synchronously, which may show the empty
            // view or the button. The GONE calls after it must stay in this order to hide them
            // again for an empty query.
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.setVisibility(View.GONE)
            mEmptyView.setVisibility(View.GONE)
            mNewActionBtn.setVisibility(View.GONE)
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_AFTER_DELAY, MSEC_TO_DELAY_ON_TEXT_CHANGED.toLong())
        }
    }

    /**
     * Operation 20 comes back through onFileOperation as presenter.openFile, unless the file is
     * deleted.
     */
    override fun onFileOpenClick(binderFile: Document2) {
        copyBinderFile(binderFile, 20)
    }

    /**
     * Operation 10 comes back through onFileOperation as the folder picker for the copy target.
     */
    override fun onFileCopyClick(item: Document2) {
        copyBinderFile(item, 10)
    }

    /**
     * Opens a new instance of this fragment with the same arguments plus the gallery flag. That
     * instance is then scoped to the shared group and hides its menu.
     */
    override fun openContentGallery() {
        val args = Bundle()
        args.putAll(arguments)
        args.putBoolean("arg_is_content_gallery", true)
        FragmentNavigator.startFragment(
            activity, MXStackActivity::class.java,
            ContentLibraryListFragment2::class.java.name, args, ContentLibraryListFragment2::class.java.name
        )
    }

    /**
     * Only the board detail request with RESULT_OK is handled. A missing extras bundle or parcel
     * still shows the dialog, but with a null board, so dismissing it changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_BINDER_OBJECT_DETAIL && resultCode == Activity.RESULT_OK) {
            val vo: BinderObjectVO? = ParcelUtil.unwrap(
                if (data != null && data.extras != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.extras?.getParcelable("BinderObjectVO", Parcelable::class.java)
                    } else {
                        @Suppress("DEPRECATION") data.extras?.getParcelable<Parcelable>("BinderObjectVO")
                    }
                } else null
            )

            showBinderObjectDialog(vo?.toBinderObject())
        }
    }

    /**
     * Steps that depend on order: the e-sign flag is read first and then limited by the user's
     * capabilities, and the presenter is created before any setter. The modes are exclusive, and
     * client resource mode wins over a nonzero actionId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            binderId = args.getString(BINDER_ID)
            mShowEsign = args.getBoolean("arg_enable_esign_in_content_library", true)
            mShowAll = args.getBoolean("arg_enable_file_in_content_library", true)
            // The parcel is unwrapped only when the key is present, so binderFolder stays null
            // otherwise.
            if (args.containsKey("BinderFolderVO")) {
                binderFolder = ParcelUtil.unwrap<BinderFolderVO>(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        args.getParcelable("BinderFolderVO", Parcelable::class.java)
                    } else {
                        @Suppress("DEPRECATION") args.getParcelable<Parcelable>("BinderFolderVO")
                    }
                ).toBinderFolder()
            }
            supportsTransaction =
                args.getBoolean("arg_is_support_transaction", false)
            supportsTodo = args.getBoolean("arg_enable_todo_in_content_library", false)
            // getInt defaults to 0 when the key is missing, which selects plain library mode.
            actionId = args.getInt("arg_action_type")
            actionModule = args.getString("arg_action_subtype")
            mIsContentGallery = args.getBoolean("arg_is_content_gallery", false)
            isClientResource = args.getBoolean("arg_is_client_resource", false)
        }
        if (MepCoreManager.getInstance().userCaps != null) {
            mShowEsign = mShowEsign && MepCoreManager.getInstance().userCaps.isESignEnabled
        }
        initPresenter()

        if (isClientResource) {
            mOrder = SortOrder.DESCENDING
            presenter.setClientResourceMode(true)
        } else if (actionId == 0) {
            presenter.setEsignEnabled(mShowEsign)
            presenter.setFileEnabled(mShowAll)
            presenter.setTransactionEnabled(supportsTransaction)
            presenter.setTodoEnabled(supportsTodo)
        } else {
            presenter.setForAddAction(true)
            when (actionId) {
                20 -> presenter.setFilterType(32)
                50 -> presenter.setFilterType(2)
                60 -> presenter.setFilterType(64)
                30 -> presenter.setFilterType(16)
                31 -> presenter.setFilterType(128)
                40 -> presenter.setFilterType(4)
                41 -> presenter.setFilterType(8)
                73 -> if (actionModule == "Jumio") {
                    presenter.setFilterType(512)
                }

                74 -> {
                    presenter.setFilterType(256)
                    presenter.setTodoEnabled(true)
                }

                else -> {}
            }
        }

        // Applied after the mode setup, so gallery scoping stacks on top of whichever mode was
        // chosen.
        if (mIsContentGallery) {
            val groupId = MepCoreManager.getInstance().groupManager.group.sharedContentLibraryGroupId
            presenter.setGroupId(groupId)
        }
    }



    /**
     * The sort item exists but is hidden unless in client resource mode. The search view is kept
     * expanded, with the magnifier icon and the plate background removed. The hint depends on
     * client resource mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (mMenuHidden || mIsContentGallery) return
        inflater.inflate(R.menu.menu_content_library, menu)
        val searchItem = menu.findItem(R.id.menu_search)
        val sortItem = menu.findItem(R.id.menu_sort)
        if (!isClientResource) {
            sortItem.setVisible(false)
        }
        val searchView = searchItem.actionView as SearchView
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val icon = searchView.findViewById<View>(R.id.search_mag_icon) as ImageView
        icon.setVisibility(View.GONE)
        icon.setImageDrawable(null)
        searchView.setQueryHint(
            if (isClientResource) getString(R.string.hint_search_client_resources) else getString(
                R.string.hint_search_content_library
            )
        )
        val searchCloseBtn = searchView.findViewById<View?>(androidx.appcompat.R.id.search_plate)
        searchCloseBtn?.setBackground(null)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Text changes trigger a search only while the search item is expanded, and each
                // change re-enables paging.
                if (mIsSearchMode) {
                    mHasMore = true
                    searchKeyword(newText.trim().toString())
                }
                return true
            }

            // Submit is consumed without further action, because searching already happens on each
            // text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })
        // The expand listener gets the sort item so it can hide it when search opens.
        searchItem.setOnActionExpandListener(SearchExpandListener(sortItem))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_content_library, container, false)
    }

    /**
     * Only the sort action is handled here. Other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_sort) {
            showSortMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Switches the fragment into and out of search mode. Expanding hides the sort item and the
     * list and snapshots the current items for the chats section before any search clears them.
     * Collapsing cancels a pending search, reloads the full list and rebuilds the menu, which
     * recomputes the sort item's visibility.
     */
    inner class SearchExpandListener(private val item: MenuItem) : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
            mHandler.removeMessages(MSG_SEARCH_AFTER_DELAY)
            mRecyclerView.setVisibility(View.VISIBLE)
            mIsSearchMode = false
            mHasMore = false
            mEmptyView.setText(R.string.empty_content_library)
            presenter.loadItems()
            activity?.invalidateOptionsMenu()
            return true
        }

        override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
            item.setVisible(false)
            mRecyclerView.setVisibility(View.GONE)
            mIsSearchMode = true
            mHasMore = true
            mEmptyView.setText(R.string.empty_search_result)
            mSearchResult.clear()
            mSearchResult.addAll(mAdapter.items)
            return true
        }
    }

    /**
     * The toolbar is wired only when there is a host activity, and the options menu is enabled
     * only once the action bar exists. updateToolbarTitle runs last, so it can override the title
     * set here. The adapter is created with the client-resource flag.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val a = activity as AppCompatActivity?
        if (a != null) {
            toolbar = view.findViewById<View>(R.id.toolbar) as MaterialToolbar
            a.setSupportActionBar(toolbar)
            val ab = a.getSupportActionBar()
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
            toolbar.setNavigationOnClickListener { v: View -> onNavigationClick(v) }
            if (actionId != 0) {
                toolbar.setTitle(getString(R.string.title_select_template))
            } else if (mIsContentGallery) {
                toolbar.setTitle(getString(R.string.title_content_gallery))
            }
            updateToolbarTitle()
        }
        mProgressBar = view.findViewById(R.id.progressbar)
        mEmptyView = view.findViewById<View>(R.id.tv_empty) as TextView
        mCREmptyView = view.findViewById<View>(R.id.cr_empty_layout)
        mNewActionBtn = view.findViewById<View>(R.id.btn_new_action) as MaterialButton
        mNewActionBtn.setOnClickListener { v: View -> onNewActionClick(v) }
        mRecyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        mRecyclerView.setLayoutManager(LinearLayoutManager(a))
        mAdapter = ContentLibraryAdapter(activity, this, isClientResource)
        // Every supported actionId puts the adapter in action mode, which makes showItems append
        // the action item. The button text matches setupNewActionItem.
        when (actionId) {
            30 -> {
                mNewActionBtn.setText(R.string.new_action_30)
                mAdapter.setActionMode(true)
            }

            31 -> {
                mNewActionBtn.setText(R.string.new_action_31)
                mAdapter.setActionMode(true)
            }

            40 -> {
                mNewActionBtn.setText(R.string.new_action_40)
                mAdapter.setActionMode(true)
            }

            41 -> {
                mNewActionBtn.setText(R.string.new_action_41)
                mAdapter.setActionMode(true)
            }

            60 -> {
                mNewActionBtn.setText(R.string.new_action_60_74)
                mAdapter.setActionMode(true)
            }

            73 -> if (actionModule == "Jumio") {
                mNewActionBtn.setText(R.string.new_action_jumio)
                mAdapter.setActionMode(true)
            }

            74 -> {
                mNewActionBtn.setText(R.string.new_action_60_74)
                mAdapter.setActionMode(true)
            }

            else -> {}
        }
        mRecyclerView.setAdapter(mAdapter)
        // When the list is empty or holds only the action item, the empty state shows instead of
        // the list. Client resources outside search use their own empty layout.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                val dataSet = mAdapter.items
                val actionItem = mAdapter.actionItem
                // Only the action item (or nothing) left: show the empty state
                if (dataSet.isEmpty() || dataSet.all { it == actionItem }) {
                    if (isClientResource && !mIsSearchMode) {
                        mCREmptyView.setVisibility(View.VISIBLE)
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE)
                    }
                    mRecyclerView.setVisibility(View.GONE)
                    // The new-action button follows the same id rules as addNewAction: ids 30, 31,
                    // 40, 41, 60 and 74, and 73 only with the matching subtype. Any other id hides
                    // it.
                    when (actionId) {
                        30, 31, 40, 41, 60 -> mNewActionBtn.setVisibility(
                            View.VISIBLE
                        )

                        73 -> if (actionModule == "Jumio") {
                            mNewActionBtn.setVisibility(View.VISIBLE)
                        } else {
                            mNewActionBtn.setVisibility(View.GONE)
                        }

                        74 -> mNewActionBtn.setVisibility(
                            View.VISIBLE
                        )

                        else -> mNewActionBtn.setVisibility(View.GONE)
                    }
                } else {
                    mEmptyView.setVisibility(View.GONE)
                    mCREmptyView.setVisibility(View.GONE)
                    mNewActionBtn.setVisibility(View.GONE)
                    mRecyclerView.setVisibility(View.VISIBLE)
                }
            }
        })
        // Load-more fires when scrolling stops with the last item visible, only in search mode and
        // while mHasMore holds. Example: with 25 items, a last visible position of 24 requests the
        // next page for mKeyword.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mIsSearchMode && mHasMore) {
                    val lastVisiblePosition: Int =
                        if (rv.layoutManager is LinearLayoutManager) (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() else RecyclerView.NO_POSITION
                    if (lastVisiblePosition == rv.layoutManager!!.itemCount - 1) {
                        presenter.search(mKeyword, true)
                    }
                }
            }
        })
        // The view is attached last, so every lateinit view and the adapter exist before the
        // presenter's first callback.
        presenter.attachView(this)
    }

    override fun onShareError(errorCode: Int, msg: String) {
        // Do nothing
    }

    /**
     * Replaces the list with the presenter's items. The shared-library entry is added once, only
     * when a shared group id exists and neither client resource nor gallery mode is on. The action
     * item is added once in action mode. Sorting runs afterwards, so where the added entries land
     * depends on adapter.sort.
     */
    override fun showItems(result: List<BaseObject>) {
        mAdapter.items.clear()
        mAdapter.items.addAll(result)

        if (!isClientResource and mShowGroupItem and !mIsContentGallery) {
            val groupId: CharSequence = MepCoreManager.getInstance().groupManager.group.sharedContentLibraryGroupId
            if (groupId.isNotEmpty() && !mAdapter.items.contains(mAdapter.sharedLibraryItem)) {
                mAdapter.items.add(mAdapter.sharedLibraryItem)
            }
        }

        if (mAdapter.isActionMode && !mAdapter.items.contains(mAdapter.actionItem)) {
            mAdapter.items.add(mAdapter.actionItem)
        }
        mAdapter.sort(mSortField, mOrder)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Opens the board's contents in ContentLibraryListFragment, for a result matched by
     * REQUEST_BINDER_OBJECT_DETAIL. The arguments carry the current ones plus the mode flags and
     * title, and the tag includes the board id so each board gets its own stack entry.
     */
    override fun onBinderObjectClick(binderObj: Board) {
        val binderName: String = BinderUtil.getDisplayTitle(binderObj)
        val args = Bundle()
        args.putAll(arguments)
        val binderObjVO = BinderObjectVO()
        binderObjVO.copyFrom(binderObj)
        args.putParcelable("BinderObjectVO", ParcelUtil.wrap(binderObjVO))
        args.putBoolean("KEY_SIGN_FILE", mShowEsign)
        args.putBoolean("key_is_search", mIsSearchMode)
        args.putBoolean("arg_is_support_transaction", supportsTransaction)
        args.putBoolean("arg_enable_file_in_content_library", mShowAll)
        args.putBoolean("arg_is_content_gallery", mIsContentGallery)
        args.putString("title", binderName)
        FragmentNavigator.startFragmentForResult(
            requireActivity(), this, REQUEST_BINDER_OBJECT_DETAIL,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name, args,
            "ContentLibraryFileListFragment-" + binderObj.objectId
        )
    }

    companion object {
        private const val TAG = "ContentLibraryList"
        private const val BINDER_ID = "binder_id"
        private const val FRAGMENT_TAG_FOR_SELECT_FOLDER = "select_binder_fragment"
        /**
         * Used as the Handler message code for the debounced search. The delay below is in
         * milliseconds.
         */
        private const val MSG_SEARCH_AFTER_DELAY = 2000
        private const val MSEC_TO_DELAY_ON_TEXT_CHANGED = 800
        /**
         * Links startFragmentForResult in onBinderObjectClick to the check in onActivityResult.
         */
        private const val REQUEST_BINDER_OBJECT_DETAIL = 1001
    }
}
