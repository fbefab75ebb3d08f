/*
 * Shows a two-row, single-choice list for picking a binder's share-link type, backed by a
 * BinderShareViewModel keyed by the binder id. onCreate must obtain the view model before
 * onCreateView, which reads its current link visibility to seed the adapter. A row tap only asks
 * the view model to change the type. The checked row moves when the link visibility emits, or when
 * the share-link status reaches 300. The same status stream also toggles a progress bar.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import binder.members.BinderIdViewModelFactory
import binder.members.BinderShareViewModel
import base.BaseFragment

class FreemiumOptionsFragment : BaseFragment() {

    private lateinit var viewModel: BinderShareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val owner = requireActivity()
        // Without arguments the factory receives an empty id rather than failing here.
        val binderId = arguments?.getString(ARG_BINDER_ID) ?: ""
        val factory = BinderIdViewModelFactory(binderId)
        // Scoping to the activity lets other fragments of the same activity obtain this view model
        // instance.
        viewModel = ViewModelProvider(owner, factory).get(BinderShareViewModel::class.java)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutRes.fragment_freemium_options, container, false)

        v.findViewById<Toolbar>(ViewIds2.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        // The first selection comes from the link visibility value held when the view is built;
        // later changes arrive through the observers below.
        val type = viewModel.getLinkVisibility().value!!
        val adapter = OptionAdapter(type)

        v.findViewById<RecyclerView>(ViewIds2.rv_options).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }

        val pb = v.findViewById<ProgressBar>(ViewIds2.cpi_progress)
        // Status 100 shows the progress bar; status 300 re-syncs the selection with the current type
        viewModel.getShareLinkStatus().observe(viewLifecycleOwner) {
            pb.visibility = if (it == 100) View.VISIBLE else View.GONE
            if (it == 300) {
                adapter.setSelectedType(viewModel.getLinkVisibility().value!!)
            }
        }

        viewModel.getLinkVisibility().observe(viewLifecycleOwner) {
            adapter.setSelectedType(it)
        }

        return v
    }

    private class OptionViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.item_freemium_option, parent, false)
        ) {
        val selectButton: RadioButton = itemView.findViewById(ViewIds2.rb_select)
        val titleView: TextView = itemView.findViewById(ViewIds2.tv_title)
        val subtitleView: TextView = itemView.findViewById(ViewIds2.tv_subtitle)
    }

    private inner class OptionAdapter(type: Int) : RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * Row index of the checked option, derived from a type value; it is the only state the
         * adapter keeps.
         */
        private var selectedPosition = type.positionVelue

        // Position 1 stands for type 100, position 0 for type 0
        private fun Int.positionToType(): Int {
            return when (this) {
                1 -> 100
                else -> 0
            }
        }

        /**
         * Maps type 100 to row 1 and every other type to row 0, so type 0 gives 0 and type 5 also
         * gives 0.
         */
        private val Int.positionVelue: Int
            get() {
                return when (this) {
                    100 -> 1
                    else -> 0
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return 2
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            if (position == 1) {
                holder.titleView.setText(StringRes.second_option_title)
                holder.subtitleView.setText(StringRes.second_option_subtitle)
            } else {
                holder.titleView.setText(StringRes.first_option_title)
                holder.subtitleView.setText(StringRes.first_option_subtitle)
            }

            // Rebinding recomputes the check from selectedPosition, so a recycled holder never
            // keeps a stale check.
            holder.selectButton.isChecked = selectedPosition == position

            // The tap does not move the check itself; it changes only when the view model reports
            // the new type back through setSelectedType.
            holder.itemView.setOnClickListener {
                viewModel.updateShareLinkType(position.positionToType())
            }
        }

        /**
         * Repeated or equivalent types return early. Otherwise only the two affected rows are
         * redrawn: moving from row 0 to type 100 refreshes rows 0 and 1.
         */
        fun setSelectedType(type: Int) {
            val newPosition = type.positionVelue
            if (selectedPosition == newPosition) return

            val previous = selectedPosition
            selectedPosition = newPosition
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)
        }
    }

    companion object {
        private const val ARG_BINDER_ID = "binder_id"

        /**
         * Storing the id in the arguments bundle keeps it available when the system recreates the
         * fragment.
         */
        fun newInstance(binderId: String): FreemiumOptionsFragment {
            return FreemiumOptionsFragment().apply {
                arguments = bundleOf(ARG_BINDER_ID to binderId)
            }
        }
    }
}
