/*
 * Hosts one screen for creating, editing, reopening or templating a workflow action. The intent's
 * integer action type picks both the ViewModel and the first fragment. The companion factories
 * encode every input as intent extras, the private getters read those extras back on each access,
 * and the bind methods copy them into the ViewModel before the fragment is added. After recreation
 * the ViewModel is only looked up again, so its state, not the intent, carries what the user has
 * changed. Every back stack change reruns refreshToolbar, which sets the navigation icon and title
 * from the fragment now in the container and from the ViewModel's modes.
 */
package com.belrazo.binder.ui.action

import app.acknowledgement.AcknowledgementViewModel
import app.acknowledgement.AdditionalOptionsFragment
import app.acknowledgement.NewAcknowledgementFragment
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import approval.ApprovalFragment
import approval.ApprovalViewModel
import base.BaseActivity
import binder.R
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.form.NewFormRequestFragment
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import decision.DecisionFragment
import decision.DecisionViewModel
import feed.ActionType
import app.feed.decision.ActivityFormatter
import app.feed.decision.appName
import app.filerequest.FileRequestViewModel
import app.filerequest.NewFileRequestFragment
import app.util2.FilePermissions
import integration.IntegrationFragment
import integration.IntegrationViewModel
import integration.JumioFragment
import integration.JumioInputsFragment
import integration.JumioViewModel
import integration.api.JumioApi
import app.scheduler.MeetRequestFragment
import app.scheduler.MeetRequestViewModel
import app.scheduler.SchedulerFragment
import app.model2.Document2 as BinderFile
import app.model2.Feed
import app.model2.TodoItem
import app.model2.Transaction
import app.model2.Workflow
import app.model2.WorkflowStep
import parcel.ParcelUtil
import integration.core.BaseApi as IntegrationService
import app.datetime.NewTodoFragment
import app.datetime.AdditionalOptionsFragment as NewTodoOptionsFragment
import app.datetime.NewTodoViewModel
import app.callbacks.StepWrapper
import app.todo.ToDoOptionsFragment
import app.todo.NewTodoFragment as TransactionTodoFragment
import app.todo.TodoViewModel as TransactionTodoViewModel

/**
 * Listens to its own back stack so the toolbar follows each fragment push and pop.
 */
class NewActionActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView

    /**
     * Set in onCreate, either while building the first fragment or by findActionViewModel after
     * recreation. It stays null when the action type matches no branch, and refreshToolbar then
     * treats every mode check as false.
     */
    private var viewModel: ActionViewModel<*>? = null

    /**
     * Read from the intent on every access, not cached. API 33 and later use the typed
     * getParcelableExtra and older releases use the untyped form. The value is a wrapped
     * WorkflowStepVO that the bind methods unwrap into the step the new action is inserted at.
     */
    private val currentStep: Parcelable?
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("current_step", Parcelable::class.java)
            else {
                val extra = intent.getParcelableExtra<Parcelable>("current_step")
                if (extra is Parcelable) extra else null
            }

    /**
     * Defaults to 100 when the extra is absent, the same default createIntent gives its
     * newPosition parameter.
     */
    private val newStepPosition: Int
        get() = intent.getIntExtra("new_step_position", 100)

    /**
     * Reads 0 when absent; onCreate maps 0, like any other unlisted code, to no fragment.
     */
    private val actionType: Int
        get() = intent.getIntExtra("action_type", 0)

    /**
     * When set and not empty, refreshToolbar shows this text as it is, with auto-size off, instead
     * of the screen's default title.
     */
    private val actionHeaderTitle: String? get() = intent.getStringExtra("action_header_title")

    private val actionTitle: String?
        get() = intent.getStringExtra("action_title")

    private val actionDescription: String?
        get() = intent.getStringExtra("action_description")

    /**
     * Holds the existing transaction or to-do that the reopen factories put; the bind methods turn
     * it into vm.template.
     */
    private val actionObject: Parcelable?
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra("action_obj", Parcelable::class.java)
            else {
                val extra = intent.getParcelableExtra<Parcelable>("action_obj")
                if (extra is Parcelable) extra else null
            }

    private val actionFileId: String?
        get() = intent.getStringExtra("action_file_id")

    /**
     * Reads the same action_template extra as actionTodoTemplate. Which getter applies depends on
     * the action type, since only type 200 is bound through bindTodoTemplate. The unwrapped object
     * must be a BinderTransactionVO, or the as cast throws ClassCastException. The result becomes
     * vm.draft.
     */
    private val actionTransactionTemplate: Transaction?
        get() {
            val extra =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("action_template", Parcelable::class.java)
                else {
                    val parcelable = intent.getParcelableExtra<Parcelable>("action_template")
                    if (parcelable is Parcelable) parcelable else null
                }
            return extra?.let { (ParcelUtil.unwrap(it) as BinderTransactionVO).toBinderTransaction() }
        }

    /**
     * Counterpart of actionTransactionTemplate for type 200: the extra must unwrap to a
     * BinderTodoVO, and the converted to-do becomes vm.draft.
     */
    private val actionTodoTemplate: TodoItem?
        get() {
            val extra =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("action_template", Parcelable::class.java)
                else {
                    val parcelable = intent.getParcelableExtra<Parcelable>("action_template")
                    if (parcelable is Parcelable) parcelable else null
                }
            return extra?.let { (ParcelUtil.unwrap(it) as BinderTodoVO).toBinderTodo() }
        }

    /**
     * Copies the intent extras into a transaction-based ViewModel. Order matters: the workflow
     * from the edited template's own step is set first, and it is replaced by the new step's root
     * workflow when a new step was passed. A requested insert position therefore wins over the
     * template's workflow.
     */
    private fun bindTransactionTemplate(vm: TransactionViewModel) {
        Log.d("NewActionActivity", "init: ")
        // The kind of transaction the screens create (approval 10, file request 30...).
        vm.workflowInfo.actionType = actionType
        // action_obj is the transaction being reopened or edited and becomes vm.template, while
        // the action_template extra goes to vm.draft further down.
        val template = ParcelUtil.unwrap(actionObject) as BinderTransactionVO?
        val newStep = ParcelUtil.unwrap(currentStep) as WorkflowStepVO?
        vm.template = template?.toBinderTransaction()
        val actionTemplate = vm.template
        val curStep = actionTemplate?.workflowStep
        // A template step carries the workflow settings to reuse. Parallel-with-previous becomes
        // the flag, preparation-enabled becomes owner mode, and the step's editor becomes the
        // workflow user, which is null when the step has no editor.
        if (actionTemplate != null && curStep != null) {
            vm.workflow = Workflow(curStep.id, curStep.workflow)
            vm.setFlagged(curStep.isParallelWithPrevStep)
            vm.setOwnerMode(curStep.isPreparationEnabled)
            vm.workflowUser = curStep.editor?.let { vm.convertToWorkflowRole(it) }
        }
        vm.currentStep = curStep

        // When a new step was passed, its root step's workflow replaces whatever the template set
        // above.
        val newWFStep = newStep?.toWorkflowStep()
        if (newStep != null && newWFStep != null) {
            vm.workflow = newWFStep.rootStep.workflow
        }
        vm.newStep = newWFStep
        vm.newStepPosition = newStepPosition
        vm.binderTitle = actionDescription
        vm.binderNote = actionFileId
        vm.binderDescription = actionTitle
        vm.draft = actionTransactionTemplate
        // Only prepare intents, those with action_prepare true, start the ViewModel dirty.
        vm.setDirty(isPrepareAction)
        vm.workflowTemplate = formTemplate

        // tempTitle is the literal Jumio when the template's appId is Jumio. Otherwise it is the
        // integration_service extra, which the template factories fill from appId. Example: a
        // template with appId Jumio gets tempTitle Jumio and no targetName, while any other appId
        // also sets targetName from the template's appName. Reopenable comes from the template,
        // else from the draft, and is false when neither exists.
        if (vm.template != null) {
            if (vm.template?.appId == "Jumio") {
                vm.tempTitle = "Jumio"
            } else {
                vm.tempTitle = integrationService
                vm.targetName = vm.template?.appName
            }
            // The reopen flag is copied only when a template exists; without one,
            // actionOptions.isReopen keeps whatever value the ViewModel already has.
            vm.actionOptions.isReopen = isReopenAction
            vm.actionOptions.isReopenable = vm.template?.isReopenable ?: false
        } else {
            vm.tempTitle = integrationService
            vm.actionOptions.isReopenable = vm.draft?.isReopenable ?: false
        }
    }

    /**
     * To-do counterpart of bindTransactionTemplate, used only for type 200. It prefills the edited
     * to-do's fields and reuses only the parallel flag from its step. Unlike the transaction path,
     * it sets the reopen flag whether or not a template exists.
     */
    private fun bindTodoTemplate(vm: NewTodoViewModel) {
        val template = ParcelUtil.unwrap(actionObject) as BinderTodoVO?
        val newStep = ParcelUtil.unwrap(currentStep) as WorkflowStepVO?
        vm.template = template?.toBinderTodo()
        // the to-do opened for edit shows its name, due date and assignee (members, read by the assignee page) to be changed
        vm.template?.let { vm.workflowInfo.title = it.name; vm.workflowInfo.dueDate = it.dueDate; it.assignee?.let { a -> vm.members.add(StepWrapper(null, a)) } }
        val actionTemplate = vm.template
        val curStep = actionTemplate?.workflowStep
        if (actionTemplate != null && curStep != null) {
            vm.workflow = Workflow(curStep.id, curStep.workflow)
            vm.setFlagged(curStep.isParallelWithPrevStep)
        }
        vm.currentStep = curStep

        val newWFStep = newStep?.toWorkflowStep()
        // Only newWFStep is tested here, and a non-null newWFStep already implies a non-null
        // newStep.
        if (newWFStep != null) {
            vm.workflow = newWFStep.rootStep.workflow
        }
        vm.newStep = newWFStep
        vm.newStepPosition = newStepPosition

        vm.binderTitle = actionDescription
        vm.binderNote = actionFileId
        vm.binderDescription = actionTitle
        vm.draft = actionTodoTemplate

        vm.actionOptions.isReopen = isReopenAction
    }

    /**
     * Both flags default to false when the extra is missing. Only createTransactionReopenIntent
     * sets action_prepare, and only the two reopen factories set action_reopen.
     */
    private val isPrepareAction: Boolean
        get() = intent.getBooleanExtra("action_prepare", false)

    private val isReopenAction: Boolean
        get() = intent.getBooleanExtra("action_reopen", false)

    /**
     * Form template attached by createTransactionReopenIntent. It becomes vm.workflowTemplate and,
     * like the other template getters, must unwrap to a BinderTransactionVO.
     */
    private val formTemplate: Transaction?
        get() {
            val extra =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("action_form_template", Parcelable::class.java)
                else {
                    val parcelable = intent.getParcelableExtra<Parcelable>("action_form_template")
                    if (parcelable is Parcelable) parcelable else null
                }
            return extra?.let { (ParcelUtil.unwrap(it) as BinderTransactionVO).toBinderTransaction() }
        }

    /**
     * Set to Jumio by createIntent for the JumioApi service class, or to an appId by the other
     * factories. For type 78 the exact value Jumio selects the Jumio screens over the generic
     * integration ones.
     */
    private val integrationService: String?
        get() = intent.getStringExtra("integration_service")

    /**
     * Derives the navigation icon and title from the fragment in the container, so it must run
     * after that fragment is attached. A back arrow shows when there is a back stack entry or the
     * ViewModel is in template mode, has a new step or has a draft; otherwise the close icon
     * shows. A fragment type not listed below leaves the title unchanged.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("NewActionActivity", "refreshToolbar: count=$count")
        val vm = viewModel
        if (count > 0 || (vm?.isTemplateMode == true) || vm?.newStep != null || vm?.draft != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_nav_back)
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_nav_close)
        }
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("NewActionActivity", "refreshToolbar: current=$current")
        val headerTitle = actionHeaderTitle
        // Assignee pickers show no title.
        if (current is ActionAssigneesFragment) {
            mToolbarTitle.text = ""
        } else if (current is ActionMultipleAssigneesFragment) {
            mToolbarTitle.text = ""
        } else if (current is ActionPreviewFragment) {
            // The preview title checks, in order: adding a new step, then editing a dirty step,
            // then a template step, else a new step. Example: a ViewModel that has a new step and
            // is also dirty shows preview_and_add_step, because newStep is checked first.
            setTitleAutoSize(true)
            if (vm?.newStep != null) {
                mToolbarTitle.text = capitalizeWords(getString(R.string.preview_and_add_step))
            } else {
                val titleId = when {
                    vm?.isDirty == true -> R.string.edit_step_title
                    vm?.isTemplateMode == true -> R.string.template_step_title
                    else -> R.string.new_step_title
                }
                mToolbarTitle.text = getString(titleId)
            }
        } else if (current is ApprovalFragment) {
            // Pattern repeated by most create screens: a header title from the intent keeps its
            // own text size; otherwise a capitalized default string is shown with auto-size
            // between 12 and 20 sp.
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = capitalizeWords(getString(R.string.new_approval))
            }
        } else if (current is NewAcknowledgementFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = capitalizeWords(getString(R.string.New_acknowledgement))
            }
        } else if (current is AdditionalOptionsFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = capitalizeWords(getString(R.string.Additional_options))
        } else if (current is NewTodoOptionsFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = capitalizeWords(getString(R.string.Additional_options))
        } else if (current is NewFileRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = capitalizeWords(getString(R.string.New_file_request))
            }
        } else if (current is FolderNameFragment) {
            // The folder name screen replaces the icon chosen above with close, even when the back
            // stack is not empty.
            mToolbar.setNavigationIcon(R.drawable.ic_nav_close)
            setTitleAutoSize(true)
            mToolbarTitle.text = capitalizeWords(getString(R.string.Folder))
        } else if (current is MeetRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                // With no header title, the meeting screen uses the full text formatted for action
                // type 40.
                val feedFormat =
                    ActivityFormatter.Builder.create(ActionType.of(40), this, null).fullText()
                mToolbarTitle.text = feedFormat
            }
        } else if (current is NewTodoFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.new_todo_title)
            }
        } else if (current is CustomDueDateFragment) {
            setTitleAutoSize(true)
            mToolbarTitle.text = capitalizeWords(getString(R.string.Custom_due_date))
        } else if (current is NewFormRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = capitalizeWords(getString(R.string.New_form_request))
            }
        } else if (current is JumioFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                // The Jumio default title uses the type 78 format and passes in the
                // integration_service value.
                mToolbarTitle.text = ActivityFormatter.Builder.create(ActionType.of(78), this, integrationService).fullText()
            }
        } else if (current is JumioInputsFragment) {
            // This branch, the scheduler and options branches below, and the transaction to-do
            // branch without a header never call setTitleAutoSize. The title there keeps whatever
            // auto-size setting the previous screen applied.
            if (vm?.isTemplateMode == true) {
                mToolbarTitle.text = capitalizeWords(getString(R.string.Edit_Jumio_details))
            } else {
                mToolbarTitle.text = capitalizeWords(getString(R.string.Add_Jumio_details))
            }
        } else if (current is SchedulerFragment) {
            if (vm?.isTemplateMode == true) {
                mToolbarTitle.text = getString(R.string.scheduler_template_title)
            } else {
                mToolbarTitle.text = getString(R.string.scheduler_title)
            }
        } else if (current is TransactionTodoFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                // Template mode uses the short type 79 text; otherwise the full text is used.
                if (vm?.isTemplateMode == true) {
                    mToolbarTitle.text = ActivityFormatter.Builder.create(ActionType.of(79), this, null).shortText()
                } else {
                    mToolbarTitle.text = ActivityFormatter.Builder.create(ActionType.of(79), this, null).fullText()
                }
            }
        } else if (current is ToDoOptionsFragment) {
            mToolbarTitle.text = capitalizeWords(getString(R.string.Additional_options))
        } else if (current is IntegrationFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                // Without a header, the integration and decision screens show an empty title.
                mToolbarTitle.text = ""
            }
        } else if (current is DecisionFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                setTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                setTitleAutoSize(true)
                mToolbarTitle.text = ""
            }
        }
    }

    /**
     * Each push or pop changes the current fragment, so the toolbar is rebuilt from scratch.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    /**
     * Sets up the toolbar and, on first creation only, the ViewModel and first fragment. The
     * toolbar is refreshed once before the back stack listener is added, and the listener keeps it
     * current after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the insets listener at the end adds padding
        // back so nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.setContentView(R.layout.activity_new_action)
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        super.setSupportActionBar(mToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Both the back and close icons route through onBackPressed; which icon shows is only
        // visual.
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        // The fragment and ViewModel are set up only on first creation; after recreation the
        // ViewModel is only looked up again. The FragmentManager restores the fragment itself, so
        // adding again would stack a second one in the container.
        if (savedInstanceState == null) {
            Log.d("NewActionActivity", "onCreate: actionType=$actionType")
            // Each branch first gets the activity-scoped ViewModel, stores it and binds the intent
            // into it, and only then builds the fragment. The bound state therefore exists before
            // the fragment is created. The let ignores the ViewModel and passes only
            // dest_binder_id. Example: type 30 gives FileRequestViewModel with
            // NewFileRequestFragment.
            val fragment = when (actionType) {
                10 -> ViewModelProvider(
                    this,
                )[ApprovalViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { ApprovalFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                20 -> ViewModelProvider(
                    this
                )[AcknowledgementViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { NewAcknowledgementFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                30 -> ViewModelProvider(
                    this,
                )[FileRequestViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { NewFileRequestFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                40 -> ViewModelProvider(
                    this,
                )[MeetRequestViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { MeetRequestFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                // Type 200 is the only branch bound through bindTodoTemplate; every other type
                // reads the transaction extras.
                200 -> ViewModelProvider(
                    this,
                )[NewTodoViewModel::class.java].also {
                    this.viewModel = it
                    bindTodoTemplate(it)
                }.let { NewTodoFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                50 -> ViewModelProvider(
                    this,
                )[NewFormViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { NewFormRequestFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                // Type 78 splits on integration_service: exactly Jumio uses the Jumio screens, and
                // anything else, including null, uses the generic integration screens.
                78 -> {
                    if (integrationService == "Jumio")
                        ViewModelProvider(
                            this,
                        )[JumioViewModel::class.java].also {
                            this.viewModel = it
                            bindTransactionTemplate(it)
                        }.let { JumioFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                    else
                        ViewModelProvider(
                            this,
                        )[IntegrationViewModel::class.java].also {
                            this.viewModel = it
                            bindTransactionTemplate(it)
                        }.let { IntegrationFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                }
                79 -> ViewModelProvider(
                    this,
                )[TransactionTodoViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { TransactionTodoFragment.create(intent.getStringExtra("dest_binder_id")) }
                80 -> ViewModelProvider(
                    this
                )[DecisionViewModel::class.java].also {
                    this.viewModel = it
                    bindTransactionTemplate(it)
                }.let { DecisionFragment.newInstance(intent.getStringExtra("dest_binder_id")) }
                else -> null
            }
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment).commit()
                // Runs the add now so that findFragmentById in refreshToolbar below sees the new
                // fragment; after a plain commit the add would still be pending.
                supportFragmentManager.executePendingTransactions()
            }
        } else {
            // ViewModelProvider returns the same activity-scoped instances that first creation
            // bound, so their state carries over without being rebound from the intent.
            viewModel = findActionViewModel()
        }
        refreshToolbar()
        supportFragmentManager.addOnBackStackChangedListener(this)

        // Pad the app bar below the status bar and the content above the system bars and keyboard.
        val rootLayout = findViewById<View>(R.id.root_view)
        // System bars and keyboard are read as one set, so the bottom inset is the larger of the
        // navigation bar and the open keyboard. The top goes to the app bar and the sides and
        // bottom go to the root, and each view keeps its other padding. Returning CONSUMED stops
        // children from applying the same insets again.
        val layout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(
            rootLayout
        ) { _, insetsCompat: WindowInsetsCompat ->
            val systemBars = insetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            layout.setPadding(
                layout.paddingLeft, systemBars.top,
                layout.paddingRight, layout.paddingBottom
            )
            rootLayout.setPadding(
                systemBars.left, rootLayout.paddingTop,
                systemBars.right, systemBars.bottom
            )
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * true sets uniform auto-size from 12 to 20 sp in 1 sp steps, so long default titles shrink to
     * fit. false turns auto-size off, so a header title keeps the view's text size.
     */
    private fun setTitleAutoSize(canAutoSize: Boolean) {
        if (canAutoSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mToolbarTitle,
                12, 20, 1, TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                mToolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }

    /**
     * Must keep the same type-to-class mapping as onCreate, including the Jumio split for 78. If
     * the two differ after recreation, the provider hands back a different ViewModel that this
     * activity never bound.
     */
    private fun findActionViewModel(): ActionViewModel<*>? {
        val provider = ViewModelProvider(this)
        return when (actionType) {
            10 -> provider[ApprovalViewModel::class.java]
            20 -> provider[AcknowledgementViewModel::class.java]
            30 -> provider[FileRequestViewModel::class.java]
            40 -> provider[MeetRequestViewModel::class.java]
            200 -> provider[NewTodoViewModel::class.java]
            50 -> provider[NewFormViewModel::class.java]
            78 -> if (integrationService == "Jumio") provider[JumioViewModel::class.java]
            else provider[IntegrationViewModel::class.java]
            79 -> provider[TransactionTodoViewModel::class.java]
            80 -> provider[DecisionViewModel::class.java]
            else -> null
        }
    }

    companion object {
        /**
         * Base intent for adding a step at a position in a workflow. The current step is copied
         * into a WorkflowStepVO and wrapped so it can travel as a parcelable. integration_service
         * is set only when serviceType is exactly JumioApi; other services leave it unset.
         */
        fun createIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            newPosition: Int = 100,
            serviceType: Class<out IntegrationService>? = null
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", actionType)
            val vo = WorkflowStepVO()
            vo.copyFrom(currentStep)
            result.putExtra("current_step", ParcelUtil.wrap(vo))
            result.putExtra("new_step_position", newPosition)
            if (serviceType == JumioApi::class.java) {
                result.putExtra("integration_service", "Jumio")
            }
            return result
        }

        fun createTransactionTemplateIntent(
            context: Context, destBinderId: String,
            actionType: Int, currentStep: WorkflowStep, template: Transaction,
            newPosition: Int
        ): Intent {
            // Builds on createIntent and then overrides integration_service with the template's
            // appId when it has one. The template goes to action_template, which the activity
            // binds as the draft. Example: a template with an empty title and a set name gets its
            // name as header.
            val result = createIntent(context, destBinderId, actionType, currentStep, newPosition)
            val appId = template.appId
            if (appId != null) {
                result.putExtra("integration_service", appId)
            }
            val vo = BinderTransactionVO()
            vo.copyFrom(template)
            result.putExtra("action_template", ParcelUtil.wrap(vo))
            if (!TextUtils.isEmpty(template.title))
                result.putExtra("action_header_title", template.title)
            else {
                result.putExtra("action_header_title", template.name)
            }
            return result
        }

        /**
         * Same as the transaction template path but fixed to type 200, so the to-do bind path and
         * NewTodoFragment are used. The header prefers the subtitle over the title.
         */
        fun createTodoTemplateIntent(
            context: Context, destBinderId: String, currentStep: WorkflowStep,
            template: TodoItem, newPosition: Int
        ): Intent {
            val result =
                createIntent(context, destBinderId, 200, currentStep, newPosition)
            val vo = BinderTodoVO()
            vo.copyFrom(template)
            result.putExtra("action_template", ParcelUtil.wrap(vo))
            if (!TextUtils.isEmpty(template.subtitle))
                result.putExtra("action_header_title", template.subtitle)
            else {
                result.putExtra("action_header_title", template.title)
            }
            return result
        }

        /**
         * Reopen of an existing to-do. The to-do goes to action_obj, which becomes vm.template,
         * and its title prefills action_title. The description is added only when it is not empty.
         * No current_step is put, so currentStep reads null.
         */
        @JvmStatic
        fun createTodoReopenIntent(
            context: Context, destBinderId: String,
            action: TodoItem, isReopen: Boolean,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", 200)
            val vo = BinderTodoVO()
            vo.copyFrom(action)
            result.putExtra("action_obj", ParcelUtil.wrap(vo))
            result.putExtra("action_title", action.title)
            if (!TextUtils.isEmpty(action.description)) {
                result.putExtra("action_description", action.description)
            }
            result.putExtra("action_header_title", context.getString(R.string.reopen_todo_title))
            result.putExtra("action_reopen", isReopen)
            return result
        }

        /**
         * Reopen or prepare for an existing transaction, typed by the transaction's own type. The
         * header is a fixed string for types 10, 20, 30, 50, 75 and 79, using the prepare variant
         * when isPrepare is set; 75 has no variant. Any other type gets the formatter's short text
         * for the type, app and transaction. Example: type 30 with isPrepare true gives
         * file_request_prepare_title.
         */
        @JvmStatic
        fun createTransactionReopenIntent(
            context: Context, destBinderId: String,
            action: Transaction, isReopen: Boolean,
            isPrepare: Boolean, formTemplate: Transaction? = null,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", action.type)
            val vo = BinderTransactionVO()
            vo.copyFrom(action)
            result.putExtra("action_obj", ParcelUtil.wrap(vo))
            result.putExtra("integration_service", action.appId)
            result.putExtra("action_reopen", isReopen)
            result.putExtra("action_prepare", isPrepare)
            if (formTemplate != null) {
                val voTemplate = BinderTransactionVO()
                voTemplate.copyFrom(formTemplate)
                result.putExtra("action_form_template", ParcelUtil.wrap(voTemplate))
            }
            val feedText = when (action.type) {
                10 -> context.getString(if (isPrepare) R.string.approval_prepare_title else R.string.approval_title)
                20 -> context.getString(if (isPrepare) R.string.acknowledgement_prepare_title else R.string.acknowledgement_title)
                30 -> context.getString(if (isPrepare) R.string.file_request_prepare_title else R.string.file_request_title)
                50 -> context.getString(if (isPrepare) R.string.form_prepare_title else R.string.form_title)
                75 -> context.getString(R.string.form_default_title)
                79 -> context.getString(if (isPrepare) R.string.todo_prepare_title else R.string.todo_title)
                else -> ActivityFormatter.Builder.create(
                    ActionType.of(action.type),
                    context,
                    action.appId,
                )
                    .withTransaction(action).shortText()
            }
            // An empty header is not stored, so refreshToolbar falls back to the screen's default
            // title.
            if (feedText.isNotEmpty())
                result.putExtra("action_header_title", feedText)
            return result
        }

        /**
         * Starts the type 78 flow. A null or empty appId leaves integration_service unset, which
         * selects the generic integration screens.
         */
        fun createJumioIntent(
            context: Context, destBinderId: String,
            appId: String?,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", 78)
            if (!TextUtils.isEmpty(appId))
                result.putExtra("integration_service", appId)
            return result
        }

        /**
         * Bare intent with only the destination and type, so every bind input reads its default.
         */
        fun createTypeIntent(
            context: Context, destBinderId: String,
            transactionType: Int,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", transactionType)
            return result
        }

        /**
         * Prefills from a feed entry. Types 300, 200 and 201 contribute the entry's file id and
         * display name, and type 102 contributes its comment text when that is not empty. The
         * comment becomes action_title for a to-do (type 200) and action_description for any other
         * action. Other feed types add nothing.
         */
        @JvmStatic
        fun createFromFeedIntent(
            context: Context, destBinderId: String,
            actionType: Int, feed: Feed,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", actionType)
            when (feed.feedType) {
                300, 200, 201 -> {
                    val file = feed.file
                    if (file != null) {
                        result.putExtra("action_file_id", file.id)
                        result.putExtra("action_title", FilePermissions.displayName(file))
                    }
                }

                102 -> {
                    val comment = feed.boardComment
                    if (comment != null && !TextUtils.isEmpty(comment.text)) {
                        if (actionType == 200) {
                            result.putExtra("action_title", comment.text)
                        } else {
                            result.putExtra("action_description", comment.text)
                        }
                    }
                }
            }
            return result
        }

        /**
         * Same prefill as a file feed entry, taken directly from the file.
         */
        @JvmStatic
        fun createFromFileIntent(
            context: Context, destBinderId: String,
            actionType: Int, file: BinderFile,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", actionType)
            result.putExtra("action_file_id", file.id)
            result.putExtra("action_title", FilePermissions.displayName(file))
            return result
        }

        /**
         * To-do template without a workflow step. No current_step is put, and the to-do goes to
         * action_template, which is bound as the draft.
         */
        fun createTodoTemplateOnlyIntent(
            context: Context,
            destBinderId: String,
            action: TodoItem,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", 200)
            val vo = BinderTodoVO()
            vo.copyFrom(action)
            result.putExtra("action_template", ParcelUtil.wrap(vo))
            if (!TextUtils.isEmpty(action.subtitle)) {
                result.putExtra("action_header_title", action.subtitle)
            } else {
                result.putExtra("action_header_title", action.title)
            }
            return result
        }

        /**
         * Transaction template without a workflow step. integration_service is set only for type
         * 78, where onCreate needs it to choose between the Jumio and generic integration screens.
         */
        fun createTransactionTemplateOnlyIntent(
            context: Context, destBinderId: String,
            action: Transaction,
        ): Intent {
            val result = Intent(context, NewActionActivity::class.java)
            result.putExtra("dest_binder_id", destBinderId)
            result.putExtra("action_type", action.type)
            val vo = BinderTransactionVO()
            vo.copyFrom(action)
            result.putExtra("action_template", ParcelUtil.wrap(vo))
            if (!TextUtils.isEmpty(action.title)) {
                result.putExtra("action_header_title", action.title)
            } else {
                result.putExtra("action_header_title", action.name)
            }
            if (action.type == 78) {
                result.putExtra("integration_service", action.appId)
            }
            return result
        }
    }
}
