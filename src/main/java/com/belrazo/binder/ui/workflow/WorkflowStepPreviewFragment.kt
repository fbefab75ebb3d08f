/*
 * Shows a read-only preview of the workflow step entered on the edit screen and sends it when the
 * toolbar's Send action is tapped. It reads the activity-scoped WorkflowStepViewModel, so
 * actionData holds what the edit fragment synced. Sending first asks
 * BinderActionUtil.checkEditingStatus and calls viewModel.commit only when that reports the case
 * unhandled. The status and error LiveData then drive the menu and close the activity. The list is
 * a ConcatAdapter: a one-row details adapter, followed by a one-row conditions adapter for type 4
 * steps when the user's conditional flag is set.
 */
package com.belrazo.binder.ui.workflow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import base.BaseFragment
import app.color.ThemeColors
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log
import app.interactor.MyProfileInteractorImpl
import app.model2.WorkflowStep
import app.evreza.RuleViews
import app.util2.BinderActionUtil
import viewmodel.WorkflowStepViewModel

class WorkflowStepPreviewFragment : BaseFragment() {
    private lateinit var viewModel: WorkflowStepViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var detailsAdapter: DetailsAdapter
    private var sendMenuItem: MenuItem? = null
    /**
     * This value is applied again each time the menu is rebuilt in onCreateOptionsMenu.
     */
    private var sendEnabled: Boolean = true

    private fun initViewModel() {
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(WorkflowStepViewModel::class.java)
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d(TAG, "updateSendMenu: enabled=$enabled")
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val menuRes = R.menu.b; inflater.inflate(menuRes, menu)
        sendMenuItem = menu.findItem(R.id.Wn)
        sendMenuItem?.let { item ->
            val actionView = ActionTextView(requireContext())
            actionView.setText(getString(R.string.Vo))
            // A custom action view does not route clicks to onOptionsItemSelected, so the click is
            // forwarded there by hand with the same menu item.
            actionView.setOnClickListener(View.OnClickListener { onOptionsItemSelected(sendMenuItem!!) })
            item.actionView = actionView
        }
        updateSendMenu(sendEnabled)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutRes = R.layout.b4
        rootView = inflater.inflate(layoutRes, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.Wn) {
            val context = requireContext()
            val step = viewModel.step
            // checkEditingStatus gets a callback that finishes the activity. A true result skips
            // the commit, and only false falls through to viewModel.commit.
            val handled = BinderActionUtil.checkEditingStatus(context, step, step.type) {
                requireActivity().finish()
            }
            Log.d(TAG, "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                viewModel.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initViewModel()
        viewModel.status.observe(
            viewLifecycleOwner,
            Observer { status: ActionState? ->
                when (status) {
                    ActionState.COMMITTING -> if (sendMenuItem != null) {
                        // Swapping in another layout replaces the ActionTextView, so its click
                        // listener is gone while the commit runs.
                        sendMenuItem!!.setActionView(R.layout.jd)
                    }
                    ActionState.COMMITTED -> requireActivity().finish()
                    // Invalidating rebuilds the menu through onCreateOptionsMenu, which puts back
                    // a fresh Send ActionTextView with its click listener.
                    ActionState.FAILED -> activity?.invalidateOptionsMenu()
                    else -> Log.d(WorkflowStepPreviewFragment.tag, "onViewCreated: unknown status!")
                }
            }
        )
        viewModel.error.observe(
            viewLifecycleOwner,
            Observer { actionError: ActionError? ->
                val context = requireContext()
                // The trailing lambda finishes the activity; showActionError decides whether to
                // call it.
                showActionError(
                    actionError,
                    context,
                    viewModel
                ) { requireActivity().finish() }
            }
        )
        recyclerView = view.findViewById(R.id.Zt)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        detailsAdapter = DetailsAdapter()
        // Details always come first. Each child adapter reports exactly one item, so the list
        // holds one or two rows.
        concatAdapter = ConcatAdapter(detailsAdapter)
        recyclerView.setAdapter(concatAdapter)
        // The conditions section is only shown for step type 4 when the current user has it enabled
        if (viewModel.step.type == 4 && MyProfileInteractorImpl.getInstance()
                .getCurrentUser().isConditionalStepEnabled()
        ) {
            val conditionsAdapter = ConditionsAdapter()
            concatAdapter.addAdapter(conditionsAdapter)
        }
    }

    companion object {
        /**
         * Also exposed through tag, which the edit fragment uses as the transaction tag when
         * adding this fragment.
         */
        private val TAG: String = "WorkflowStepPreviewFragment"

        fun newInstance(): Fragment {
            return WorkflowStepPreviewFragment()
        }

        val tag: String
            get() = TAG
    }

    /**
     * Binds straight from the view model instead of a backing list, so its single row shows the
     * step as it is at bind time.
     */
    inner class ConditionsAdapter : RecyclerView.Adapter<ConditionsViewHolder>() {
        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConditionsViewHolder {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.b5, parent, false)
            return ConditionsViewHolder(view)
        }

        override fun onBindViewHolder(holder: ConditionsViewHolder, position: Int) {
            holder.bind(viewModel.step)
        }
    }

    inner class ConditionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvMessage: TextView = itemView.findViewById(R.id.NC)
        private val layoutCondition: LinearLayout = itemView.findViewById(R.id.Cj)

        fun bind(step: WorkflowStep) {
            RuleViews.bindRules(step, tvMessage, layoutCondition)
        }
    }

    /**
     * Like ConditionsAdapter, its single row reads the title, type and description from the view
     * model when bound.
     */
    inner class DetailsAdapter : RecyclerView.Adapter<DetailsViewHolder>() {
        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailsViewHolder {
            val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.T6, parent, false)
            return DetailsViewHolder(view)
        }

        override fun onBindViewHolder(holder: DetailsViewHolder, position: Int) {
            holder.bind()
        }
    }

    inner class DetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivType: ImageView = itemView.findViewById(R.id.yi)
        private val tvType: TextView = itemView.findViewById(R.id.mI)
        private val tvTitle: TextView = itemView.findViewById(R.id.bI)
        private val tvSubtitle: FlexibleRichTextView = itemView.findViewById(R.id.IH)

        init {
            tvSubtitle.setTextColor(ThemeColors.getViewColor(tvSubtitle, R.attr.j))
            // Sets the rich text view's width to the screen width minus 32 dp in pixels. For
            // example, if 32 dp converts to 96 px on a 1080 px screen, the width is 984.
            tvSubtitle.setContentWidth(FragmentNavigator.getScreenSize(itemView.getContext()).width.toInt() - FragmentNavigator.dpToPx(itemView.getContext(), 32f))
        }

        private fun setSubtitle(subtitle: String?) {
            // A null or empty description collapses the view with GONE, so no blank gap is left
            // under the title.
            if (!TextUtils.isEmpty(subtitle)) {
                tvSubtitle.setText(subtitle)
                tvSubtitle.setVisibility(View.VISIBLE)
            } else {
                tvSubtitle.setVisibility(View.GONE)
            }
        }

        fun bind() {
            // The title and description come from actionData as synced from the edit fields, while
            // the icon and type label come from step.
            tvTitle.setText(viewModel.actionData.title)
            ivType.setImageResource(BinderActionUtil.getStepDrawableRes(viewModel.step.type))
            tvType.setText(BinderActionUtil.getStepTitle(viewModel.step))
            val description = viewModel.actionData.description
            setSubtitle(description)
        }
    }
}
