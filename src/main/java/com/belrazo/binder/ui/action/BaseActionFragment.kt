package com.belrazo.binder.ui.action

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.datetime.DateTimePickers
import app.feed.decision.ActivityFormatter
import app.files.FileInfo
import app.model2.Board
import app.model2.Transaction
import app.util2.TimeFormatter
import base.BaseFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import feed.ActionType
import mep.R

/**
 * First screen of a new action (approval, acknowledgement, file request, to-do, form, e-sign...):
 * its name, description, due date and attachments. The subclass supplies the activity-scoped view
 * model, the title and icon and what Next does; the inputs are written into the view model's
 * workflowInfo by saveInputsToViewModel, and advanceToNextScreen opens the assignee screen.
 */
abstract class BaseActionFragment<VM : ActionViewModel<*>> : BaseFragment(), FileActionListener {

    private lateinit var boundViewModel: VM

    /** Set by initViewModel (setViewModel) when the view is created. */
    val viewModel: VM
        get() = boundViewModel

    lateinit var nameEditText: EditText
    lateinit var descriptionEditText: EditText
    lateinit var additionalOptionsButton: View
    lateinit var attachmentsRecyclerView: RecyclerView
    lateinit var attachmentsAdapter: AttachmentAdapter
    lateinit var addFileGroup: View
    private var dueDateText: TextView? = null
    private var templateLoaded = false

    /** The Next item of the options menu; null until the menu is created. */
    var nextMenuItem: MenuItem? = null

    /** The input that has the focus, cleared before the inputs are saved. */
    val focusedView: View?
        get() = activity?.currentFocus

    val isNameEmpty: Boolean
        get() = TextUtils.isEmpty(nameEditText.text?.toString()?.trim())

    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        onFilesPicked(uris)
    }

    /** The value put under "REQUEST_FROM" by the subclass's factory. */
    abstract fun getRequestFrom(): String

    abstract fun createViewModel(): VM

    abstract fun getTypeIconResId(): Int

    abstract fun getTitleText(): String?

    /** The icon of action type [type], for [getTypeIconResId]. */
    protected fun typeIconResId(type: Int, title: String = "") =
        ActionType.of(type).formatter.iconResolver(title).primaryIconRes

    /** The heading of a new action of type [type], for [getTitleText]. */
    protected fun typeTitleText(type: Int, title: String = ""): String =
        ActivityFormatter.Builder.create(ActionType.of(type), requireContext(), title)
            .withTransaction((viewModel.getDraft() ?: viewModel.template) as? Transaction).fullText()

    open fun isBlackListEnabled(): Boolean = true

    open fun isAdditionalOptionsAvailable(): Boolean = false

    open fun isFileAttachmentAllowed(): Boolean = true

    open fun initViewModel() {
        setViewModel(createViewModel())
        bindDestination()
    }

    private var destinationBound = false
    private var filesObservedBy: androidx.lifecycle.LifecycleOwner? = null

    /**
     * The chat the action goes to ("dest_binder_id"), the temporary binder its files are uploaded
     * to first, and the file list and Next/Submit state kept in step with the uploads. Run once,
     * from initViewModel (a subclass that skips onViewCreated, as FileRequestFragment does, calls
     * it itself) or from onViewCreated.
     */
    fun bindDestination() {
        if (!destinationBound) {
            destinationBound = true
            val destBinderId = arguments?.getString("dest_binder_id")
            if (viewModel.binder == null && !destBinderId.isNullOrEmpty()) {
                viewModel.setBinder(Board(destBinderId))
            }
            if (TextUtils.isEmpty(viewModel.tempBinder.objectId)) {
                viewModel.createTempConversation()
            }
        }
        // Once per view (coming back to this screen makes a new one).
        if (filesObservedBy !== viewLifecycleOwner) {
            filesObservedBy = viewLifecycleOwner
            viewModel.fileUpdates.observe(viewLifecycleOwner) {
                if (::attachmentsAdapter.isInitialized) {
                    attachmentsAdapter.notifyDataSetChanged()
                }
                updateNextMenuState()
            }
            // a removed file leaves the list (and the files Next waits for)
            viewModel.removedFiles.observe(viewLifecycleOwner) {
                viewModel.attachments.remove(it)
                if (::attachmentsAdapter.isInitialized) {
                    attachmentsAdapter.notifyDataSetChanged()
                }
                updateNextMenuState()
            }
        }
    }

    /** The options screen (decline allowed, reviewers, folder...) over this one; Back returns here. */
    open fun showAdditionalOptions() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, app.acknowledgement.AdditionalOptionsFragment.newInstance(viewModel), "AdditionalOptionsFragment")
            .addToBackStack(null)
            .commit()
    }

    fun setViewModel(vm: VM) {
        boundViewModel = vm
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_new_action, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        bindDestination()
        view.findViewById<ImageView>(R.id.action_type_icon).setImageResource(getTypeIconResId())
        view.findViewById<TextView>(R.id.action_title).text = getTitleText()
        nameEditText = view.findViewById(R.id.action_name)
        descriptionEditText = view.findViewById(R.id.action_description)
        dueDateText = view.findViewById(R.id.action_due_date)
        dueDateText?.setOnClickListener { showDueDatePicker() }
        additionalOptionsButton = view.findViewById(R.id.action_additional_options)
        additionalOptionsButton.visibility = if (isAdditionalOptionsAvailable()) View.VISIBLE else View.GONE
        // The to-do screens set their own options screen over this.
        additionalOptionsButton.setOnClickListener { showAdditionalOptions() }
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateNextMenuState()
            }
        })

        attachmentsRecyclerView = view.findViewById(R.id.action_attachments)
        addFileGroup = view.findViewById(R.id.action_add_file_group)
        val attachmentsVisible = if (isFileAttachmentAllowed()) View.VISIBLE else View.GONE
        attachmentsRecyclerView.visibility = attachmentsVisible
        addFileGroup.visibility = attachmentsVisible
        if (isFileAttachmentAllowed()) {
            attachmentsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
            attachmentsAdapter = AttachmentAdapter(requireContext(), viewModel, true, this)
            attachmentsRecyclerView.adapter = attachmentsAdapter
            createFileSelector()
        }
        loadDataFromTemplate()
        updateTimeIntervalText()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        nextMenuItem = menu.add(Menu.NONE, R.id.action_menu_next, Menu.NONE, R.string.action_next).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        updateNextMenuState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_menu_next) {
            onNextAction()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Next: saves the inputs and, once no file is still uploading, goes on to the assignees. */
    open fun onNextAction() {
        focusedView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)
        saveInputsToViewModel()
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
            return
        }
        advanceToNextScreen()
    }

    /** Next is enabled once the action has a name. */
    open fun updateNextMenuState() {
        if (::nameEditText.isInitialized) {
            setNextMenuEnabled(!isNameEmpty)
        }
    }

    fun setNextMenuEnabled(enabled: Boolean) {
        nextMenuItem?.isEnabled = enabled
    }

    fun saveInputsToViewModel() {
        viewModel.workflowInfo.title = nameEditText.text?.toString()?.trim()
        viewModel.workflowInfo.description = descriptionEditText.text?.toString()?.trim()
    }

    /** Shows what the view model holds (a draft, a template or what was typed before). */
    fun loadDataFromTemplate() {
        val vm = viewModel
        // Once per screen: coming back to it keeps what was typed since.
        if (vm is TransactionViewModel && !templateLoaded) {
            templateLoaded = true
            vm.template?.let { vm.onTemplateLoaded(it) }
        }
        val info = viewModel.workflowInfo
        if (!TextUtils.isEmpty(info.title)) {
            nameEditText.setText(info.title)
        }
        if (!TextUtils.isEmpty(info.description)) {
            descriptionEditText.setText(info.description)
        }
    }

    fun updateTimeIntervalText() {
        val info = viewModel.workflowInfo
        dueDateText?.text = when {
            info.dueDate > 0 -> TimeFormatter.formatDate(info.dueDate)
            info.dueInTimeframe > 0 -> resources.getQuantityString(R.plurals.action_due_in_days, info.dueInTimeframe, info.dueInTimeframe)
            else -> ""
        }
    }

    /** The due date: a date, then a time of day (DateTimePickers); shown by updateTimeIntervalText. */
    private fun showDueDatePicker() {
        DateTimePickers.showDateTimePicker(context, this, viewModel.workflowInfo.dueDate, "DUE_DATE_PICKER",
            { _, _ ->
                viewModel.workflowInfo.dueDate = 0
                updateTimeIntervalText()
            }) {
            viewModel.workflowInfo.dueDate = it
            updateTimeIntervalText()
        }
    }

    fun advanceToNextScreen() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ActionAssigneesFragment.createFragment(viewModel), "ActionAssigneesFragment")
            .addToBackStack(null)
            .commit()
    }

    /** Files still uploading: the action can't go on without them. */
    fun showNoPermissionAlert() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.action_files_uploading)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showMaxFilesLimitAlert() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.action_max_files_reached)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun createFileSelector() {
        view?.findViewById<View>(R.id.action_add_file)?.setOnClickListener {
            if (viewModel.hasReachedFileLimit()) {
                showMaxFilesLimitAlert()
            } else {
                toggleFileSelector()
            }
        }
    }

    fun toggleFileSelector() {
        filePicker.launch(arrayOf("*/*"))
    }

    private fun onFilesPicked(uris: List<Uri>?) {
        if (uris.isNullOrEmpty()) {
            return
        }
        viewModel.uploadMultiFiles(uris.map { FileInfo.from(requireContext(), it) })
        attachmentsAdapter.notifyDataSetChanged()
    }

    override fun onFileRemoved(fileInfo: FileInfo?) {
        viewModel.removeAttachment(fileInfo)
        attachmentsAdapter.notifyDataSetChanged()
    }
}
