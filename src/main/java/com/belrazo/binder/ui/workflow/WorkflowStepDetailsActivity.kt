/*
 * Shows one workflow step read-only in a list and offers edit and delete from the toolbar menu.
 * onCreate sets up the view model observer, the toolbar and a ConcatAdapter whose first child,
 * DetailAdapter, draws the step header. loadStep then reads the step from the intent extras and
 * hands it to the view model, and updateAdapters may append a ConditionAdapter for condition
 * steps. Both adapters bind from the activity's step field, so an UPDATED event rebinds them and a
 * DELETED event closes the screen. The edit and delete menu items appear only when previewType is
 * 102, and the menu code relies on step having been loaded in onCreate.
 */
package com.belrazo.binder.ui.workflow

import parcel.ParcelUtil
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.color.ThemeColors
import app.interactor.MyProfileInteractorImpl
import app.model2.Board
import app.model2.WorkflowStep
import app.evreza.RuleViews
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import app.util2.WorkflowUtil
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.WorkflowStepVO
import ddr.DdrUtil
import viewmodel.WorkflowStepDetailsViewModel
import viewmodel.WorkflowStepEvent

class WorkflowStepDetailsActivity : AppCompatActivity() {
    /**
     * Obtained in onCreate before anything else uses it; loadStep pushes the parsed step into it.
     */
    private lateinit var viewModel: WorkflowStepDetailsViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView

    private lateinit var recyclerView: RecyclerView
    private lateinit var detailAdapter: DetailAdapter
    private lateinit var concatAdapter: ConcatAdapter

    /**
     * Read from the workflow_preview_type extra, defaulting to 102. With 102 the title depends on
     * the step type and the edit and delete items can appear; any other value gives the revision
     * title and an empty menu.
     */
    private var previewType: Int = 0
    /**
     * Set only by loadStep; every adapter bind, title update and menu check reads it, so those
     * must run after loadStep has set it.
     */
    private lateinit var step: WorkflowStep

    private fun loadStep() {
        val bundle = intent.extras
        if (bundle != null) {
            // From API 33 the typed getParcelable overload is used, and older releases fall back
            // to the deprecated untyped one, both under the key that createIntent in
            // WorkflowStepEditActivity writes.
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("WorkflowStepVO", android.os.Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<android.os.Parcelable>("WorkflowStepVO")
            }
            // ParcelUtil.unwrap turns the stored wrapper back into the value object that
            // createIntent wrapped; the cast throws unless the result is a WorkflowStepVO.
            val stepVO = ParcelUtil.unwrap(parcelable) as WorkflowStepVO
            step = stepVO.toWorkflowStep()
            // With no workflow_preview_type extra, getInt returns 102, so a caller that passes
            // only the step gets the mode with the edit and delete menu.
            previewType = bundle.getInt(
                "workflow_preview_type",
                102,
            )
            viewModel.setStep(step)
        }
    }

    /**
     * The editor is launched without expecting a result.
     */
    private fun startEdit() {
        val intent = WorkflowStepEditActivity.createIntent(this, step)
        startActivity(intent)
    }

    private fun refresh() {
        viewModel.reload()
    }

    /**
     * Example: previewType 102 with a type 4 step shows the condition-branch title, 102 with any
     * other type clears the title, and any other previewType, say 101, shows the revision-step
     * title.
     */
    private fun updateTitle() {
        if (previewType == 102) {
            // Step type 4 is a conditional branch
            if (step.type == 4) {
                toolbarTitle.text = getString(R.string.wf_condition_branch)
            } else {
                toolbarTitle.text = ""
            }
        } else {
            toolbarTitle.text = getString(R.string.wf_revision_step_detail)
        }
    }

    /**
     * Sets the title and appends the condition section after the detail row, so the header comes
     * first and the rules second. The section is added only when the step is type 4 and the
     * organization has conditional branches enabled. Each call adds another ConditionAdapter, so
     * it is called once, from onCreate.
     */
    private fun updateAdapters() {
        updateTitle()
        if (step.type == 4) {
            if (MyProfileInteractorImpl.getInstance().organization.isConditionalBranchEnabled()) {
                val adapter = ConditionAdapter()
                concatAdapter.addAdapter(adapter)
            }
        }
    }

    /**
     * Confirming runs the view model's reload, which deletes the step. The screen closes when the
     * view model emits DELETED.
     */
    private fun showConfirmDialog() {
        BinderActionUtil.showConfirmAlert(
            this,
            step.name,
        ) { _, _ ->
            refresh()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_step_details)
        viewModel = ViewModelProvider(this).get(WorkflowStepDetailsViewModel::class.java)

        // UPDATED rebinds every child adapter of the ConcatAdapter from the step field, DELETED
        // closes the activity, and other events are ignored.
        viewModel.stepEvents.observe(this) {
            when (it) {
                WorkflowStepEvent.UPDATED -> concatAdapter.notifyDataSetChanged()
                WorkflowStepEvent.DELETED -> finish()
                else -> { /* no-op */ }
            }
        }
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // The up arrow finishes the activity directly instead of going through back handling.
        toolbar.setNavigationOnClickListener { finish() }

        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        detailAdapter = DetailAdapter()
        // DetailAdapter is the first child, so its single row always sits at position 0;
        // updateAdapters may add more children after it.
        concatAdapter = ConcatAdapter(detailAdapter)
        recyclerView.adapter = concatAdapter

        // loadStep must run before updateAdapters, which reads step and previewType.
        loadStep()
        updateAdapters()
    }

    /**
     * Runs after onCreate, so step is already loaded here; when previewType is not 102, no items
     * are added.
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        if (previewType != 102) {
            return super.onCreateOptionsMenu(menu)
        }
        val board = Board(step.id)
        val canWrite = BinderUtil.canWrite(board)
        // Edit needs both canEditStepContent and canWrite to return true for a Board
        // built from the step id.
        if (WorkflowUtil.canEditStepContent(step) && canWrite) {
            // Item ids come from the companion constants so that onOptionsItemSelected can tell
            // the two actions apart.
            menu?.add(0, editMenuId, 0, R.string.Edit)
        }
        if (WorkflowUtil.canRemoveStep(step)) {
            menu?.add(0, deleteMenuId, 0, R.string.Delete)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            editMenuId -> startEdit()
            deleteMenuId -> showConfirmDialog()
        }
        // The result of super is returned even after handling the edit or delete item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adapter with exactly one row, the step header, which is bound from the activity's current
     * step on each bind.
     */
    inner class DetailAdapter : RecyclerView.Adapter<StepViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): StepViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_workflow_step_details,
                parent,
                false,
            )
            return StepViewHolder(view)
        }

        override fun getItemCount(): Int = 1

        override fun onBindViewHolder(
            holder: StepViewHolder,
            position: Int,
        ) {
            holder.bind(step)
        }
    }

    /**
     * Also one row, listing the step's rules; it is created only by updateAdapters, and only for
     * condition steps.
     */
    inner class ConditionAdapter : RecyclerView.Adapter<ConditionViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ConditionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_workflow_step_condition,
                parent,
                false,
            )
            return ConditionViewHolder(view)
        }

        override fun getItemCount(): Int = 1

        override fun onBindViewHolder(
            holder: ConditionViewHolder,
            position: Int,
        ) {
            holder.bind(step)
        }
    }

    inner class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.iv_type)
        private val typeText: TextView = itemView.findViewById(R.id.tv_type)
        private val titleText: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleView: FlexibleRichTextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            // The subtitle colour and content width are set once, when the holder is created, and
            // not on each bind. The width is the screen width less FragmentNavigator.dpToPx of 32.
            subtitleView.setTextColor(
                ThemeColors.getViewColor(subtitleView, R.attr.greyText),
            )
            subtitleView.setContentWidth(
                FragmentNavigator.getScreenSize(itemView.context).width.toInt() -
                    FragmentNavigator.dpToPx(itemView.context, 32f),
            )
        }

        private fun renderSubtitle(step: WorkflowStep) {
            val subtitle = step.description
            // TextUtils.isEmpty treats a null and an empty description alike, so both hide the
            // subtitle with GONE, which also frees its space.
            if (!TextUtils.isEmpty(subtitle)) {
                // DdrUtil replaces the variables in the description, using the organization's
                // highlight flag and three colours read from the subtitle view's theme.
                val replacedSubtitle = DdrUtil.replaceVariablesInStep(
                    subtitle,
                    MyProfileInteractorImpl.getInstance().organization.isVariableHighlightEnabled(),
                    step,
                    ThemeColors.getViewColor(subtitleView, R.attr.textFieldTextColor),
                    ThemeColors.getViewColor(subtitleView, R.attr.greyText),
                    ThemeColors.getViewColor(subtitleView, R.attr.conditioinVariable),
                )
                subtitleView.text = replacedSubtitle
                subtitleView.visibility = View.VISIBLE
            } else {
                subtitleView.visibility = View.GONE
            }
        }

        fun bind(step: WorkflowStep) {
            titleText.text = step.name
            // The icon is chosen from the step type alone, while the type label is built from the
            // whole step.
            icon.setImageResource(BinderActionUtil.getStepDrawableRes(step.type))
            typeText.text = BinderActionUtil.getStepTitle(step)
            renderSubtitle(step)
        }
    }

    inner class ConditionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageText: TextView = itemView.findViewById(R.id.tv_conditions_msg_1)
        private val conditionLayout: LinearLayout = itemView.findViewById(R.id.layout_condition)

        fun bind(step: WorkflowStep) {
            // The whole row is delegated to RuleViews.bindRules with the step, the message view
            // and the container layout.
            RuleViews.bindRules(step, messageText, conditionLayout)
        }
    }

    companion object {
        /**
         * The two ids only need to differ from each other and from any other item in this screen's
         * menu.
         */
        private const val editMenuId = 1001
        private const val deleteMenuId = 1002
    }
}
