/*
 * Shows one step of a file-request transaction and lets the user attach files and submit. onCreate
 * rebuilds the transaction, step and action from the fragment arguments. onViewCreated wires the
 * toolbar, description, attachment list and buttons to a FileRequestViewModel scoped to the
 * activity. The view model's commit state drives a progress indicator, dialogs and closing the
 * activity, and its attachment-change signal reloads the list. EventBus events that match this
 * transaction or its workflow step show alerts and then finish the activity; the subscription
 * opens in onViewCreated and closes in onDestroyView.
 */
package app.filerequest

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.actionobject.ActionObjectSubscriber
import app.event.BusEvent
import app.files.FileInfo
import app.model2.Board
import app.model2.Transaction
import app.model2.WorkflowStep
import app.res.ColorRes
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds
import app.util2.BinderActionUtil
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.AttachmentAdapter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import org.parceler.Parcels
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ui.callback.DialogListenerHost
import org.json.JSONObject

class FileRequestFragment : BaseActionFragment<FileRequestViewModel>(),
    DialogListenerHost.DialogListener {

    private lateinit var toolbar: Toolbar
    private lateinit var binderTransaction: Transaction
    /**
     * Set only when the arguments hold "step.sequence", yet onViewCreated reads it through
     * buildStepData and loadAttachments, so that key must be supplied.
     */
    private lateinit var step: Transaction.TransactionStep
    /**
     * Stays null when the step has no actions or none matches the id; onNextAction then submits
     * nothing.
     */
    private var action: Transaction.Action? = null
    private lateinit var descriptionView: FlexibleRichTextView
    private lateinit var addFileButton: Button
    /**
     * Created in onViewCreated and released in onDestroyView.
     */
    private var attachmentController: ActionObjectSubscriber? = null
    private lateinit var submitButton: Button

    // 是否显示所有文件
    private val isShowAllFiles: Boolean
        get() = requireArguments().getBoolean("arg_show_all_file", false)

    override fun createViewModel(): FileRequestViewModel {
        // Scoping to the activity gives this fragment the same view model instance as anything
        // else asking the same activity, and the instance outlives fragment recreation.
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }


    override fun updateNextMenuState() {
        // Submit is enabled only while the view model reports at least one uploaded file; an empty
        // collection disables it.
        submitButton.isEnabled = viewModel.getUploadedFiles().isNotEmpty()
    }

    companion object {}

    override fun getTypeIconResId(): Int = DrawableIds.ic_file_request

    override fun getTitleText(): String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // The transaction must be restored first, because the step lookup below reads
        // binderTransaction.steps; without this key, that read hits an uninitialized lateinit and
        // throws.
        if (args.containsKey("BinderTransactionVO")) {
            // API 33 and above use the type-checked getParcelable overload, and older releases
            // fall back to the deprecated one.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("BinderTransactionVO")
            }
            val entityVO: BinderTransactionVO = Parcels.unwrap(parcelable)
            binderTransaction = entityVO.toBinderTransaction()
        }
        if (args.containsKey("step.sequence")) {
            val sequence = args.getLong("step.sequence")
            // The non-null assertion throws if no step has the requested sequence.
            step = binderTransaction.steps
                .find { it.sequence == sequence }!!
        }
        if (args.containsKey("action.mId")) {
            val mId = args.getString("action.mId")
            action = step.actions?.find { it.id == mId }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_file_request, container, false)
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {

    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // The Up arrow closes the whole activity, and the item still goes to the superclass for
        // its return value.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(ViewIds.toolbar)
        (activity as AppCompatActivity?)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setTitle(getString(StringRes.file_request_title))
                setHasOptionsMenu(true)
            }
        }


        // 注册事件总线
        EventBus.getDefault().register(this)
        // 初始化 ViewModel
        initViewModel()
        // The transaction and the step message are stored on the shared view model before
        // attachments are loaded or any commit starts.
        viewModel.transaction = binderTransaction
        // For a step with sequence 3, this stores the JSON text {"step":3}.
        viewModel.uploadMessage = buildStepData()
        viewModel.alertShown = true

        // 初始化视图
        descriptionView = view.findViewById(ViewIds.tv_description)
        descriptionView.setImgClickable(true)
        descriptionView.setTextColor(
            MaterialColors.getColor(
                descriptionView,
                ColorRes.text_primary
            )
        )
        // The content width is the screen width minus the value FragmentNavigator.dpToPx returns
        // for 32.
        descriptionView.setContentWidth(
            FragmentNavigator.getScreenSize(requireContext()).width.toInt() - FragmentNavigator.dpToPx(
                context,
                32f
            )
        )
        descriptionView.setTextSize(16f)

        addFileButton = view.findViewById(ViewIds.tv_add_file)
        attachmentsRecyclerView = view.findViewById(ViewIds.rv_attachments)
        attachmentsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        attachmentsAdapter =
            AttachmentAdapter(requireContext(), viewModel, true, this)
        attachmentsRecyclerView.adapter = attachmentsAdapter

        submitButton = view.findViewById(ViewIds.btn_submit)
        // 设置提交按钮点击事件
        submitButton.setOnClickListener {
            onNextAction()
        }
        // 初始化按钮状态
        updateNextMenuState()


        addFileGroup = view.findViewById(ViewIds.add_file_group)
        // The file group starts hidden; both the select-file button and the add button toggle it
        // through toggleFileSelector.
        addFileGroup.visibility = View.GONE
        view.findViewById<Button>(ViewIds.btn_select_file)
            .setOnClickListener { toggleFileSelector() }
        addFileButton.setOnClickListener {
            // The add button checks the file limit first and shows the limit alert instead of the
            // selector once it is reached.
            if (viewModel.hasReachedFileLimit()) {
                showMaxFilesLimitAlert()
            } else {
                toggleFileSelector()
            }
        }

        // TextUtils.isEmpty is true for both null and "", so the description is hidden in either
        // case.
        descriptionView.visibility =
            if (!TextUtils.isEmpty(binderTransaction.description)) View.VISIBLE else View.GONE
        descriptionView.setText(binderTransaction.description)
        viewModel.resetTransactionInteractor()


        // First load of the step's attachments; later loads come from the attachmentsChanged
        // observer.
        viewModel.loadAttachments(step, isShowAllFiles)

        // 观察 ViewModel LiveData
        viewModel.getCommitState()
            .observe(viewLifecycleOwner) { state ->
                when (state) {
                    ActionState.COMMITTING -> ProgressHelper.showProgress(requireContext())

                    ActionState.COMMITTED -> {
                        ProgressHelper.hideProgress()
                        requireActivity().finish()
                    }

                    ActionState.FAILED -> {
                        ProgressHelper.hideProgress()
                        // A failed commit undoes what onNextAction changed: the add button is
                        // re-enabled, autosave turns back on and the list redraws.
                        nextMenuItem?.actionView = null
                        addFileButton.isEnabled = true
                        viewModel.autoSave = true
                        attachmentsAdapter.notifyDataSetChanged()
                    }

                    // On this state the progress indicator is hidden and the user is prompted
                    // before the activity closes.
                    ActionState.FLOW_STEP_INVALID_STATUS -> {
                        ProgressHelper.hideProgress()
                        showDeleteRequestDialog()
                    }

                    else -> {}
                }
            }
        viewModel.attachmentsChanged.observe(viewLifecycleOwner) { _ ->
            // 在 RecyclerView.post 中延迟调用 loadAttachments
            attachmentsRecyclerView.post {
                viewModel.loadAttachments(step, isShowAllFiles)
            }
        }

        createFileSelector()

        // 初始化 Action 订阅器
        attachmentController = ActionObjectSubscriber()
        // Subscribes to the current transaction; onDestroyView calls cleanup on the same instance.
        attachmentController!!.subscribe(binderTransaction)
    }

    override fun onFileRemoved(fileInfo: FileInfo?) {
        // 获取文件对应的 AttachmentVO
        val attachmentVO = fileInfo?.let { viewModel.getUploadedFiles()[it.id] }
        if (attachmentVO != null) {
            // The board passed to navigation carries only the attachment's board id.
            val board = Board().apply { setId(attachmentVO.boardId) }
            Navigator.navigateToAttachmentsPageView(
                activity,
                board,
                viewModel.transaction,
                attachmentVO,
                null,
                true,
                true,
                false,
                false,
                true
            )
        }
    }

    /**
     * markCompleted true picks the mark-completed title and message, and false picks the no-upload
     * texts; the dialog cannot be cancelled, so its OK button, which finishes the activity, is the
     * only way out.
     */
    private fun showMarkCompletedDialog(markCompleted: Boolean) {
        val dialogTitle =
            if (markCompleted) getString(
                StringRes.mark_completed_title,
                getString(StringRes.File_Request)
            ) else getString(StringRes.no_upload_files)
        val message =
            if (markCompleted) getString(StringRes.mark_completed_msg) else getString(StringRes.no_upload_files_msg)
        MaterialAlertDialogBuilder(requireContext()).setTitle(dialogTitle)
            .setMessage(message).setCancelable(false)
            .setPositiveButton(StringRes.ok, DialogInterface.OnClickListener { _, _ ->
                requireActivity().finish()
            }).show()
    }

    private fun showDeleteRequestDialog() {
        val context = requireContext()
        val hasWorkflowStep = binderTransaction.workflowStep != null
        val title = getString(StringRes.File_Request)
        val markCompleted = BinderActionUtil.isSignatureInProgress(binderTransaction)
        // The prompt's callback posts a BusEvent of type 222 and then finishes the activity, like
        // the alert callbacks in onSubscribeEvent.
        BinderActionUtil.showMarkCompletedPrompt(
            context,
            hasWorkflowStep,
            title,
            markCompleted
        ) { dialog, which ->
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }

    private fun showFinishDialog() {
        BinderActionUtil.showFlowCompletedAlert(requireContext()) {
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.type) {
            223 -> {
                val transaction = event.data as Transaction
                if (transaction == binderTransaction) {
                    BinderActionUtil.showTypeUnableAlert(
                        requireContext(),
                        StringRes.File_Request
                    ) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }

            224 -> {
                val autoStep = event.data as WorkflowStep
                if (autoStep == binderTransaction.workflowStep) {
                    BinderActionUtil.showUnableToSaveAlert(requireContext()) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }

            227 -> {
                val transaction = event.data as Transaction
                if (transaction == binderTransaction) {
                    showFinishDialog()
                }
            }

            // Unlike the other branches, this one compares event.data before casting; step status
            // 40 opens the completion dialog, status 20 finishes at once, and any other status
            // does nothing.
            244 -> {
                if (event.data == binderTransaction) {
                    if (step.status == 40) {
                        val transaction = event.data as Transaction
                        showMarkCompletedDialog(BinderActionUtil.isSignatureInProgress(transaction))
                    } else if (step.status == 20) {
                        requireActivity().finish()
                    }
                }
            }
        }
    }


    /**
     * Unregistering here pairs with the registration in onViewCreated, because EventBus throws if
     * the same subscriber registers twice after the view is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // 清理订阅器
        if (attachmentController != null) {
            attachmentController!!.cleanup()
        }
    }

    /**
     * Uses step, so it must run after onCreate has set the step.
     */
    private fun buildStepData(): String {
        val jsonObject = JSONObject()
        jsonObject.put("step", step.sequence)
        return jsonObject.toString()
    }

    override fun getRequestFrom(): String = "FILE_REQUEST_ADD_FILE"

    override fun onNextAction() {
        // Any file still not uploaded blocks submission and shows an alert instead.
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
        } else {
            action?.let {
                // Before submitting, the add button is disabled, autosave is switched off and the
                // list redraws; the FAILED branch of the commit observer reverses these steps.
                addFileButton.isEnabled = false
                viewModel.autoSave = false
                attachmentsAdapter.notifyDataSetChanged()
                viewModel.submitStep(step, it)
            }
        }
    }
}
