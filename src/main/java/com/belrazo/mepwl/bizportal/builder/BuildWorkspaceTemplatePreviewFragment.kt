/*
 * Previews a workflow template passed in as a fragment argument and, when the user continues,
 * fills the activity-scoped BuildWorkspaceViewModel and asks it to create the flow. newInstance
 * stores the template as a wrapped UserBinderVO, and onViewCreated reads it back, fills the title
 * and description, and builds a list. The list's first row is the template cover, and each later
 * row is a milestone with a nested list of the steps that fall between it and the next milestone.
 * The view model's status drives the progress display and, once committed, opens the chat and
 * finishes the activity; its createResult shows an alert.
 */
package com.belrazo.mepwl.bizportal.builder

import parcel.ParcelUtil
import base.BaseFragment
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.UserBinder
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.interactor.MyProfileInteractorImpl
import app.res.MepClientInternal
import app.util2.BinderActionUtil as WorkflowActionUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import contact.ContactInfo
import flow.ui.CommitState
import workspace.BuildWorkspaceViewModel
import workspace.TemplateFormatter

class BuildWorkspaceTemplatePreviewFragment : BaseFragment() {

    companion object FACTORY {
        /**
         * A null template leaves the bundle empty, so onViewCreated keeps the loading view shown
         * and binds nothing else.
         */
        fun newInstance(template: UserBinder?): BuildWorkspaceTemplatePreviewFragment {
            val bundle = Bundle()
            template?.let {
                val binderVo = UserBinderVO().apply { copyFrom(it) }
                bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(binderVo))
            }
            val fragment = BuildWorkspaceTemplatePreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Taken from the activity's ViewModelProvider, so it is shared with anything else in the same
     * activity that asks for BuildWorkspaceViewModel.
     */
    private lateinit var viewModel: BuildWorkspaceViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var templateTitle: AppCompatTextView
    private lateinit var templateDescription: AppCompatTextView
    private lateinit var btnContinue: MaterialButton
    private lateinit var loading: ConstraintLayout

    private lateinit var milestoneAdapter: MilestoneAdapter
    /**
     * Set only in onViewCreated once the argument is found; MilestoneAdapter and onContinueClicked
     * read it, and both are reached only after that assignment.
     */
    private var binder: UserBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(BuildWorkspaceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_build_workspace_template_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key must match the one newInstance writes under.
        val wrapper = arguments?.getParcelable<Parcelable>("UserBinderVO")
        val userBinderVO: UserBinderVO? = ParcelUtil.unwrap(wrapper)
        loading = view.findViewById(R.id.loading)

        // On this path recyclerView, the text views, btnContinue and milestoneAdapter stay
        // uninitialised, and no observers are registered.
        if (userBinderVO == null) {
            loading.visibility = View.VISIBLE
            return
        } else {
            loading.visibility = View.GONE
        }
        binder = userBinderVO.toUserBinder()

        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // MilestoneAdapter builds its milestones list in its initialiser, so binder must already
        // be set by the line above.
        milestoneAdapter = MilestoneAdapter()
        recyclerView.adapter = milestoneAdapter

        templateTitle = view.findViewById(R.id.tv_template_title)
        templateTitle.text = TemplateFormatter.formatTitle(binder!!.workflow?.name ?: "", requireContext())

        templateDescription = view.findViewById(R.id.tv_template_description)
        templateDescription.text = TemplateFormatter.formatDescription(binder?.workflow?.name ?: "", binder?.workflow?.description ?: "", requireContext())

        btnContinue = view.findViewById(R.id.btn_continue)
        btnContinue.setOnClickListener { onContinueClicked(it) }

        // COMMITTED hides progress, shows the main window, opens the chat titled by titleLiveData
        // (empty if null) with role tips enabled, then finishes the activity; other states besides
        // COMMITTING and FAILED are ignored.
        viewModel.statusLiveData.observe(viewLifecycleOwner, FunctionObserver { state ->
            when (state) {
                CommitState.COMMITTING -> showProgress()
                CommitState.COMMITTED -> {
                    hideProgress()
                    MepClientInternal.showMainWindow(getHostContext())
                    var extrasBundle = Bundle()
                    extrasBundle.putBoolean("extra_show_role_tips", true)
                    MepClientInternal.openChatWithArgs(viewModel.titleLiveData.value ?: "", 0, extrasBundle, null)
                    requireActivity().finish()
                }
                CommitState.FAILED -> hideProgress()
                else -> {}
            }
        })

        // Error code 100 gets showDefaultAlert; every other code gets showDefaultOkAlert.
        viewModel.createResult.observe(viewLifecycleOwner, FunctionObserver { error ->
            Log.d("BuildWorkspaceTemplatePreviewFragment", "onViewCreated: code=${error.code}, message=${error.message}")
            when {
                error.code == 100 -> {
                    AndroidUtils.showDefaultAlert(requireContext())
                }

                else -> AndroidUtils.showDefaultOkAlert(requireContext())
            }
        })
    }

    /**
     * The same binder becomes both template and board before the flow is created.
     */
    private fun onContinueClicked(v: View?) {
        viewModel.template = binder
        viewModel.board = binder

        // Internal roles are assigned to the current user
        binder?.workflow?.roles?.filter { it.labelText == "Internal" }?.forEach {
            viewModel.assignedRoles[it.roleName] = ContactInfo.wrap(MyProfileInteractorImpl.getInstance().currentUser)
        }
        // The flow name uses the same formatting as the header title, but the description comes
        // from welcomeMessage rather than the workflow description shown on screen.
        viewModel.flowName = TemplateFormatter.formatTitle(binder?.workflow?.name ?: "", requireContext())
        viewModel.description = binder?.workflow?.welcomeMessage ?: ""
        viewModel.topic = TemplateFormatter.formatTopic(binder?.workflow?.name ?: "", requireContext())
        // The outcome is handled by the statusLiveData and createResult observers registered in
        // onViewCreated.
        viewModel.createFlow()
    }

    /**
     * Position 0 is the cover header and position n shows milestones[n - 1], so with no milestones
     * only the header appears.
     */
    private inner class MilestoneAdapter :
        RecyclerView.Adapter<MilestoneAdapter.MilestoneViewHolder>() {
        // Each milestone gets the steps ordered between it and the next milestone
        val milestones: List<WorkflowMilestone?> =  ArrayList<WorkflowMilestone>().apply {
            // Example: milestones with orderNumber 10 and 20 and steps 5, 12, 15, 25 give
            // milestone 10 the steps 12 and 15 and milestone 20 the step 25; step 5 and any step
            // whose number equals a milestone's fall in no milestone because both bounds are
            // strict.
            val steps = binder?.workflow?.filteredSteps
            binder?.workflow?.milestones?.let { addAll(it) }
            this.forEachIndexed { index, milestone ->
                val nextMilestone = if (index + 1 < count()) get(index + 1) else null
                if (nextMilestone != null) {
                    milestone?.steps = steps?.filter { it.orderNumber > milestone!!.orderNumber && it.orderNumber < nextMilestone.orderNumber }?.sortedWith(MilestoneStepComparator())
                } else {
                    milestone?.steps = steps?.filter { it.orderNumber > milestone!!.orderNumber }?.sortedWith(TrailingStepComparator())
                }
            }
        }

        override fun getItemCount(): Int {
            return milestones.size + 1
        }

        /**
         * View type 0 selects the header layout in onCreateViewHolder and 1 the milestone layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        override fun onBindViewHolder(holder: MilestoneViewHolder, position: Int) {
            if (position == 0) {
                holder.bindBinder()
            } else {
                // The offset of one skips the header row; entries are expected to be non-null.
                holder.bind(milestones[position - 1]!!)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MilestoneViewHolder {
            val view: View
            if (viewType == 0) {
                view = layoutInflater.inflate(
                    R.layout.layout_build_workspace_preview_parent,
                    parent,
                    false
                )
            } else {
                view = layoutInflater.inflate(
                    R.layout.item_build_flow_preview_milestone,
                    parent,
                    false
                )
            }
            return MilestoneViewHolder(view)
        }

        /**
         * One holder class serves both layouts, so each view is nullable and the bind methods skip
         * views the inflated layout lacks.
         */
        internal inner class MilestoneViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            private val coverIcon: AppCompatImageView? = itemView.findViewById(R.id.cover_icon)
            private val coverView: MXCoverView? = itemView.findViewById(R.id.cover_view)
            private val milestoneName: AppCompatTextView? = itemView.findViewById(R.id.tv_milestone_name)
            private val stepList: RecyclerView?

            init {
                val nullable: RecyclerView? = itemView.findViewById(R.id.step_list)
                stepList = nullable
                if (nullable != null) {
                    nullable.setLayoutManager(LinearLayoutManager(requireContext()))
                }
            }

            fun bind(milestone: WorkflowMilestone) {
                if (milestoneName != null) {
                    milestoneName.setText(milestone.name)
                }
                // A fresh step adapter is made on every bind; a milestone with null steps gets an
                // empty list.
                val adapter: WorkflowStepAdapter = WorkflowStepAdapter()
                adapter.setWorkflowSteps((if (milestone.steps != null) milestone.steps!! else ArrayList<WorkflowStep>()).toMutableList())
                if (stepList != null) {
                    stepList.setAdapter(adapter)
                }
            }

            fun bindBinder() {
                if (coverIcon != null) {
                    coverIcon.setImageResource(
                        TemplateFormatter.templateIcon(
                            binder?.workflow?.name
                                ?: "", requireContext()
                        )
                    )
                }
                if (coverView != null) {
                    ParticipantViewBinder.showBinderCoverPlain(coverView, binder ?: UserBinder())
                }
            }
        }

        inner class WorkflowStepAdapter :
            RecyclerView.Adapter<WorkflowStepAdapter.WorkflowStepViewHolder>() {
            /**
             * Refilled in place by setWorkflowSteps: cleared, then given every element of the
             * passed list.
             */
            private val workflowSteps: MutableList<WorkflowStep?> = ArrayList()

            override fun getItemCount(): Int {
                return workflowSteps.size
            }

            public override fun onBindViewHolder(holder: WorkflowStepViewHolder, position: Int) {
                holder.bind(workflowSteps[position]!!, position)
            }

            public override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): WorkflowStepViewHolder {
                val view: View =
                    layoutInflater.inflate(R.layout.item_build_flow_preview_step, parent, false)
                return WorkflowStepViewHolder(view)
            }

            fun setWorkflowSteps(workflowSteps: List<WorkflowStep?>?) {
                this.workflowSteps.clear()
                this.workflowSteps.addAll(workflowSteps!!)
                // The whole list is redrawn, since the item count can change completely.
                notifyDataSetChanged()
            }

            inner class WorkflowStepViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView) {
                private val stepNumber: AppCompatTextView

                private val typeIcon: ImageView

                private val actionTitle: AppCompatTextView

                private val actionType: AppCompatTextView

                private val divider1: MaterialDivider

                private val divider2: MaterialDivider

                init {
                    this.stepNumber = itemView.findViewById(R.id.tv_step)
                    this.typeIcon = itemView.findViewById(R.id.iv_type)
                    this.actionTitle = itemView.findViewById(R.id.tv_action_title)
                    this.actionType = itemView.findViewById(R.id.tv_action_type)
                    this.divider1 = itemView.findViewById(R.id.divider_1)
                    this.divider2 = itemView.findViewById(R.id.divider_2)
                }

                fun bind(workflowStep: WorkflowStep, position: Int) {
                    // The number shown is the step's 1-based rank among all filtered steps by
                    // orderNumber, not its row in this milestone; with steps 5, 12, 15, 25, step
                    // 25 shows 4 although it is first under its milestone.
                    val orderedSteps = binder?.workflow?.filteredSteps?.sortedWith(WorkflowStepOrderComparator())
                    // indexOf uses equality, so a step not found gives -1 + 1 = 0, and a missing
                    // step list makes the text the string null.
                    val stepNumberText = orderedSteps?.indexOf(workflowStep)?.plus(1)
                    stepNumber.text = stepNumberText.toString()

                    typeIcon.setImageResource(WorkflowActionUtil.getStepDrawableRes(workflowStep.type, workflowStep.baseObject))
                    actionTitle.text = WorkflowActionUtil.getStepName(workflowStep)
                    actionType.text = WorkflowActionUtil.getStepTitle(workflowStep, false)

                    // divider2 is hidden on the first row and divider1 on the last, so a
                    // single-step list shows neither.
                    if (position == 0) {
                        divider2.visibility = View.GONE
                    } else {
                        divider2.visibility = View.VISIBLE
                    }

                    if (position == this@WorkflowStepAdapter.itemCount - 1) {
                        divider1.visibility = View.GONE
                    } else {
                        divider1.visibility = View.VISIBLE
                    }
                }

                internal inner class WorkflowStepOrderComparator : Comparator<WorkflowStep> {
                    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
                        return compareValues(o1.orderNumber, o2.orderNumber)
                    }
                }
            }
        }

        /**
         * Orders by orderNumber ascending, the same ordering TrailingStepComparator and
         * WorkflowStepOrderComparator use.
         */
        internal inner class MilestoneStepComparator : Comparator<WorkflowStep> {
            override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
                return compareValues(o1.orderNumber, o2.orderNumber)
            }
        }

        internal inner class TrailingStepComparator : Comparator<WorkflowStep> {
            override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
                return compareValues(o1.orderNumber, o2.orderNumber)
            }
        }
    }
}
