package com.belrazo.binder.ui.freemium.memberlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.BoardUser
import app.model2.WorkflowRole
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import base.BaseFragment
import binder.members.BinderShareViewModel
import binder.members.RoleItem
import com.google.android.material.appbar.MaterialToolbar

/**
 * Lets a user who asked to join in, giving them any of the roles nobody holds yet: a tap on a
 * role picks it or drops it, the invite button lets the user in with the picked roles.
 */
class ChatWrapper : BaseFragment() {

    private val viewModel: BinderShareViewModel by activityViewModels()
    private val roles = ArrayList<RoleItem>()
    private val picked = LinkedHashSet<WorkflowRole>()

    private val user: BoardUser
        get() = BoardUser(arguments?.getString(ARG_BINDER_ID), arguments?.getString(ARG_USER_ID))

    private inner class RoleRowAdapter : RecyclerView.Adapter<RoleRowAdapter.RowHolder>() {
        inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(ViewIds2.member_title)
            val badge: ImageView? = view.findViewById(ViewIds2.member_badge)
        }

        override fun getItemCount(): Int = roles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_member, parent, false)
            view.findViewById<View>(ViewIds2.member_cover)?.visibility = View.GONE
            view.findViewById<View>(ViewIds2.member_subtitle)?.visibility = View.GONE
            return RowHolder(view)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val role = roles[position].role
            holder.title.text = role.labelText
            holder.badge?.visibility = if (picked.contains(role)) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                if (!picked.remove(role)) {
                    picked.add(role)
                }
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutRes.fragment_assign_roles, container, false)
        val adapter = RoleRowAdapter()
        val toolbar = root.findViewById<MaterialToolbar>(ViewIds2.toolbar)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        val progress = root.findViewById<View>(ViewIds2.progressBar_action)
        root.findViewById<Button>(ViewIds2.btn_action)?.apply {
            setText(StringRes.invite)
            setOnClickListener {
                viewModel.inviteUser(user, true, picked.toList(), true)
            }
        }
        root.findViewById<RecyclerView>(ViewIds2.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) {
            roles.clear()
            roles.addAll(it.orEmpty())
            picked.retainAll(roles.map { item -> item.role }.toSet())
            adapter.notifyDataSetChanged()
        }
        viewModel.getInviteStatus().observe(viewLifecycleOwner) { status ->
            progress?.visibility = if (status == 100) View.VISIBLE else View.GONE
            if (status == 200) {
                requireActivity().onBackPressed()
            }
        }
        return root
    }

    companion object {
        private const val ARG_BINDER_ID = "binder_id"
        private const val ARG_USER_ID = "user_id"

        fun newInstance(user: BoardUser): ChatWrapper {
            return ChatWrapper().apply {
                arguments = bundleOf(ARG_BINDER_ID to user.objectId, ARG_USER_ID to user.id)
            }
        }
    }
}
