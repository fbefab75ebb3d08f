/*
 * Hosts the e-sign setup flow in one fragment container and fills a shared ESignViewModel from the
 * launching intent before the first fragment is shown. On first creation, onCreate copies
 * workflow, step, template and signature extras into the view model. It then picks the starting
 * fragment from "arg_from": the signer list for 1 and the e-sign editor for any other value. Each
 * back stack change reruns refreshToolbar, which chooses the navigation icon and title from the
 * fragment now in the container and from the view model's dirty, edited and flow-step flags. Back
 * presses save the editor's inputs through the view model before the stack is popped or the page
 * is closed.
 */
package com.belrazo.binder.ui.pageview.sign

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import base.BaseActivity
import base.BaseFragment
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.FolderNameFragment
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.event.BusEvent
import app.model2.Board
import app.model2.Binder2
import app.model2.WorkflowStep
import app.acknowledgement.AdditionalOptionsFragment
import org.greenrobot.eventbus.EventBus
import parcel.ParcelUtil
import res.R

/**
 * Listens to its own fragment manager's back stack so the toolbar follows the visible fragment;
 * the listener is registered at the end of onCreate.
 */
class CreateSignActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: Toolbar

    /**
     * Starting mode taken from "arg_from". A value of 1 starts at the signer list and any other
     * value starts at the editor; 0 and 2 also change the back and icon behaviour.
     */
    private var from = 1
    private lateinit var viewModel: ESignViewModel

    /**
     * These four flags read the launching intent on every access and are false when the extra is
     * absent; they are not stored in the view model.
     */
    private val isEditMode: Boolean
        /**
         * Is in edit e-sign mode?
         *
         * @return true if in edit e-sign mode
         */
        get() = intent.getBooleanExtra("e_sign_is_edit", false)

    private val isPrepareAction: Boolean
        /**
         * Is in prepare e-sign mode?
         *
         * @return true if in prepare e-sign mode
         */
        get() = intent.getBooleanExtra("esign_action_prepare", false)

    private val isReopenAction: Boolean
        /**
         * Is it reopen workflow mode?
         *
         * @return true if in reopen workflow mode
         */
        get() = intent.getBooleanExtra("esign_action_reopen", false)

    private val isAddStepMode: Boolean
        /**
         * Is it add a new step mode?
         *
         * @return true if in add a new step mode
         */
        get() = intent.getBooleanExtra("arg_add_step_mode", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_sign)
        val intent = getIntent()
        if (intent != null) {
            // An absent extra keeps 1. This is the case for createTemplateIntent, which sets no
            // "arg_from".
            from = intent.getIntExtra("arg_from", 1)
        }
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
        }

        // The toolbar button goes through onBackPressed, so it saves and closes the same way as
        // the system back key.
        mToolbar.setNavigationOnClickListener(View.OnClickListener { v: View? ->
            onBackPressed()
        })

        // The view model is read on every creation (after recreation the provider gives the one
        // kept across it); the first fragment is set up only on first creation.
        viewModel = ViewModelProvider(this).get(
            ESignViewModel::class.java
        )
        if (savedInstanceState == null) {
            // A workflow binder id seeds the view model with that binder's latest workflow. A step
            // id also loads the step and copies its parallel flag, preparation flag and editor;
            // workflowUser is null when the step has no editor.
            val stepBinderId = intent.getStringExtra("workflow_binder_id")
            if (stepBinderId != null) {
                val binder = Board(stepBinderId)
                val latestWorkflow = binder.getLatestWorkflow()
                viewModel.workflow = latestWorkflow
                val stepId = intent.getStringExtra("workflow_step_id")
                if (stepId != null) {
                    viewModel.currentStep = WorkflowStep(stepBinderId, stepId)
                    viewModel.flagged = viewModel.currentStep!!.isParallelWithPrevStep
                    viewModel.ownerMode = viewModel.currentStep!!.isPreparationEnabled
                    val user = viewModel.currentStep!!.editor
                    viewModel.workflowUser = if (user != null) viewModel.convertToWorkflowRole(user) else null
                }
            }

            // Add-step mode reads a wrapped WorkflowStepVO under the key "WorkflowStepVO", using
            // the typed getter on API 33 and newer and the untyped one below that.
            if (isAddStepMode) { // create new step mode
                val bundle = getIntent().extras

                var wrapperP: Parcelable? = null
                if (bundle != null) {
                    if (Build.VERSION.SDK_INT >= 33)
                        wrapperP = bundle.getParcelable("WorkflowStepVO", Parcelable::class.java)
                    else
                        @Suppress("DEPRECATION")
                        wrapperP = bundle.getParcelable("WorkflowStepVO")
                }

                // The unwrapped value is force-unwrapped, so this mode requires the parcel extra.
                val wsVO = (ParcelUtil.unwrap(wrapperP) as WorkflowStepVO?)!!

                viewModel.isEdited = true
                val step = wsVO.toWorkflowStep()
                if (step != null) {
                    // Replaces any workflow set from "workflow_binder_id" above with the latest
                    // workflow of the new step's binder.
                    viewModel.workflow = (step.binder.latestWorkflow)
                }
                viewModel.newStep = (step)
                viewModel.newStepPosition =
                    getIntent().getIntExtra("step_position", 100)
                viewModel.onBinderLoaded()
            } else if (isEditMode || isPrepareAction) {
                // This is always true inside this branch because it repeats the branch condition.
                // Prepare mode also starts the view model dirty, which later selects the dirty
                // titles in refreshToolbar.
                viewModel.isFlowStep = (isEditMode || isPrepareAction)
                viewModel.setDirty(isPrepareAction)
                val templateId = intent.getStringExtra("edit_org_binder_id")
                val fileId = intent.getStringExtra("edit_org_signature_id")
                // The template is built only when both ids are present.
                if (templateId != null && fileId != null) {
                    val t: Binder2 = Binder2()
                    t.binderId = templateId
                    t.id = fileId
                    viewModel.template = t
                }
                val uid = intent.getStringExtra("workflow_not_started_step_item_id")
                // A non-empty item id means the step's file is signed from the current step's
                // binder, and the view model is marked as waiting for others; binderId is null
                // when no step was loaded. Otherwise the template is added, which requires both
                // template extras because it is force-unwrapped.
                if (!TextUtils.isEmpty(uid)) {
                    val file: Binder2 = Binder2()
                    file.binderId = viewModel.currentStep?.binderId
                    file.id = uid
                    viewModel.isWaitingForOthers = true
                    viewModel.addSignatureFile(file)
                } else {
                    viewModel.addSignatureFile((viewModel.template as Binder2?)!!)
                }
            }

            var current: BaseFragment? = null
            // With from == 1, the page starts at the signer list with publish-after-save on. The
            // original binder id and file id are kept as pendingName and pendingId, and the
            // destination binder is used as the binder.
            if (from == 1) {
                current = ESignSignerFragment.newInstance(intent?.extras)
                viewModel.isPublishAfterSave = true
                viewModel.pendingName = getIntent().getStringExtra("extra_args_content_library_orginal_binder_id")
                viewModel.pendingId = getIntent().getStringExtra("extra_args_content_library_esign_file_id")
                val realBinderId = getIntent().getStringExtra("extra_args_content_library_dst_binder_id")
                viewModel.binder = Board(realBinderId)
            } else {
                val fileId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                val realBinderId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")
                val signature = Binder2()
                signature.id = fileId
                signature.binderId = realBinderId
                // Prefills the workflow info from the signature file's own fields, so the editor
                // opens with its name, folder, description and due settings.
                viewModel.workflowInfo.name = signature.getName()
                viewModel.workflowInfo.hasCustomFolder = signature.hasCustomFolder()
                viewModel.workflowInfo.customFolderName = signature.customFolderName
                viewModel.workflowInfo.description = signature.description
                viewModel.workflowInfo.dueDate = signature.dueDate
                viewModel.workflowInfo.dueInTimeframe = signature.dueInTimeframe
                viewModel.workflowInfo.excludeWeekends = signature.isExcludeWeekends
                viewModel.workflowInfo.reopen = isReopenAction
                // Values already taken from a workflow step take precedence; the signature's
                // editor and preparation flag are used only when no step was loaded.
                if (viewModel.currentStep == null) {
                    val role = signature.editor
                    viewModel.workflowUser = if (role != null) viewModel.convertToWorkflowRole(role) else null
                    viewModel.ownerMode = signature.isPreparationEnabled
                }
                // Set again here because this branch runs for every value other than 1, whether or
                // not the edit or prepare branch ran.
                viewModel.setDirty(isPrepareAction)
                viewModel.signature = signature

                val originalBinder = Board(realBinderId)
                // A sign file prepared on its copy in the signer picker's home folder: the original, in its chat, is
                // sent with what was prepared (ESignViewModel.commitBinder).
                val orgSignatureId = intent.getStringExtra("edit_org_signature_id")
                if (!viewModel.isFlowStep && orgSignatureId != null) {
                    viewModel.template = Binder2().apply {
                        binderId = intent.getStringExtra("edit_org_binder_id")
                        id = orgSignatureId
                    }
                }
                // For a flow step (or a prepared copy) the binder is the template's binder, not the destination binder
                // from the extras.
                if (viewModel.isFlowStep || viewModel.template != null) {
                    val mfileBean = (viewModel.template as Binder2?)
                    val binderId = mfileBean?.binderId
                    viewModel.binder = Board(binderId)
                } else {
                    viewModel.binder = originalBinder
                }

                // The editor receives the destination binder id even when viewModel.binder was
                // switched to the template's binder above.
                current = NewESignFragment.create(realBinderId)
            }
            // The first fragment is added without a back stack entry, so it sits at count 0.
            // executePendingTransactions attaches it at once, so refreshToolbar below finds it in
            // the container.
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    current!!
                )
                .commit()
            supportFragmentManager.executePendingTransactions()
        }
        // Runs on every creation, including recreation, where the restored fragment supplies the
        // title.
        refreshToolbar()
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    /**
     * Saves data in the current fragment.
     */
    override fun onBackPressed() {
        val current = getSupportFragmentManager().findFragmentById(
            R.id.fragment_container
        )
        // Only the editor saves on back: its inputs go into the view model, then
        // saveAndNavigate(true) runs. The isInitialized check covers a back press that arrives
        // before onCreate has set the view model.
        if (current is NewESignFragment) {
            current.saveInputsToViewModel()

            if (::viewModel.isInitialized) {
                viewModel.saveAndNavigate(true)
            }
        }

        // With an empty back stack, from 2 only tracks event 4, while every other nonzero value
        // calls close(). From 0 tracks event 1 on every back press, whatever the count. Example:
        // from = 1 with one pushed fragment gives count 1, so nothing here runs and super pops
        // that fragment.
        val count = getSupportFragmentManager().backStackEntryCount
        if (from != 0 && count <= 0) {
            if (from != 2 && count <= 0) {
                this.close()
            } else {
                Analytics.getInstance().track(4)
            }
        } else if (from == 0) {
            Analytics.getInstance().track(1)
        }

        // Runs in every case, including after close(), so the framework either pops the top
        // fragment or does its default back handling.
        super.onBackPressed()
    }

    private fun close() {
        // The bus event is posted only when the view model is not marked edited; in this class
        // only add-step mode sets that flag. The local broadcast reaches receivers registered in
        // this app process, and then the activity finishes.
        if (!viewModel.isEdited) {
            EventBus.getDefault().post(
                BusEvent(
                    null,
                    213
                )
            )
        }
        val i = Intent("action_close_page_from_content_library")
        LocalBroadcastManager.getInstance(this).sendBroadcast(i)
        finish()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    private fun refreshToolbar() {
        val count = getSupportFragmentManager().backStackEntryCount
        Log.d("CreateSignActivity", "refreshToolbar: count=" + count)

        // The back arrow shows for from 0 or 2, or whenever a fragment is stacked; the close icon
        // shows only at the root for other values. Example: from = 1 shows close, switches to back
        // after the first push, and returns to close when that entry pops.
        if (from == 0 || from == 2 || count > 0) {
            mToolbar.setNavigationIcon(R.drawable.ic_back)
            mToolbar.setNavigationContentDescription(getString(R.string.back))
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
            mToolbar.setNavigationContentDescription(getString(R.string.close))
        }

        val current = getSupportFragmentManager().findFragmentById(
            R.id.fragment_container
        )
        Log.d("CreateSignActivity", "refreshToolbar: current=" + current)
        // The title depends on the fragment type; a type not listed here leaves the previous title
        // in place.
        if (current is NewESignFragment) {
            val title: String?
            if (viewModel.isDirty) {
                title = getString(R.string.esign_title_dirty)
            } else if (viewModel.isFlowStep) {
                title = getString(R.string.esign_title_flow_step)
            } else {
                title = getString(R.string.esign_title_new)
            }
            supportActionBar?.setTitle(title)
        } else if (current is ESignSignerFragment) {
            supportActionBar?.setTitle(getString(R.string.esign_signers_title))
        } else if (current is AdditionalOptionsFragment) {
            supportActionBar?.setTitle(getString(R.string.Additional_options).capitalizeWords())
        } else if (current is FolderNameFragment) {
            // The folder name screen always shows the close icon, overriding the rule above even
            // when fragments are stacked.
            mToolbar.setNavigationIcon(R.drawable.ic_close)
            supportActionBar?.setTitle(getString(R.string.Folder).capitalizeWords())
        } else if (current is ActionAssigneesFragment) {
            supportActionBar?.setTitle("")
        } else if (current is ESignPreviewDetailFragment) {
            val title: String?
            if (viewModel.isDirty) {
                title = getString(R.string.esign_preview_title_dirty)
            } else if (viewModel.isEdited) {
                title = getString(R.string.preview_and_add_step).capitalizeWords()
            } else if (viewModel.isFlowStep) {
                title = getString(R.string.esign_preview_title_flow_step)
            } else {
                title = getString(R.string.esign_preview_title)
            }
            supportActionBar?.setTitle(title)
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(
            isFrom: Int,
            context: Context,
            realBinderId: String,
            signatureFileId: String,
            bundle: Bundle?
        ): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("arg_from", isFrom)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", signatureFileId)
            // Bundle extras are added after the three fixed ones, so a repeated key in the bundle,
            // including "arg_from", replaces the fixed value.
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            return intent
        }

        /**
         * Creates intent for launching the create signature page.
         *
         * @param context          The context to create the intent.
         * @param templateBinderId The template binder id.
         * @param realBinderId     The real binder id.
         * @param templateFileId   The template file id.
         * @param args             The arguments for the create Sign page.
         * @return Intent The intent for creating the create Sign page.
         */
        @JvmStatic
        fun createTemplateIntent(
            context: Context,
            templateBinderId: String,
            realBinderId: String,
            templateFileId: String,
            args: Bundle
        ): Intent {
            // No "arg_from" is set, so onCreate keeps from = 1 and opens the signer list, reading
            // the template binder id into pendingName and the template file id into pendingId.
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("extra_args_content_library_orginal_binder_id", templateBinderId)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", templateFileId)
            intent.putExtras(args)
            return intent
        }
    }
}
