package binder.members

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2

/**
 * The roles section of the workspace members screen: a header, one row per role nobody holds
 * yet and, for those who may manage roles, an "add role" row. There, a tap on a role renames it
 * and a long press deletes it.
 */
class RolesSectionAdapter(
    private val context: Context,
    private val canEdit: Boolean,
    private val listener: MeetRequestCallback
) : RecyclerView.Adapter<RolesSectionAdapter.RowViewHolder>() {

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(ViewIds2.section_title)
    }

    private val roles = ArrayList<RoleItem>()
    private var canManage = false

    /** canShareWithOrg is the org-share permission the screen reads with the roles; rows do not use it. */
    @Suppress("UNUSED_PARAMETER")
    fun setItems(items: List<RoleItem>?, canManage: Boolean, canShareWithOrg: Boolean) {
        roles.clear()
        if (items != null) {
            roles.addAll(items)
        }
        this.canManage = canEdit && canManage
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            position <= roles.size -> TYPE_ROLE
            else -> TYPE_ADD
        }
    }

    override fun getItemCount(): Int {
        if (roles.isEmpty() && !canManage) {
            return 0
        }
        return 1 + roles.size + if (canManage) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        return RowViewHolder(LayoutInflater.from(context).inflate(LayoutRes.item_section_header, parent, false))
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.itemView.setOnClickListener(null)
        holder.itemView.setOnLongClickListener(null)
        when (getItemViewType(position)) {
            TYPE_HEADER -> holder.title.setText(StringRes.Unassigned)
            TYPE_ROLE -> {
                val item = roles[position - 1]
                holder.title.text = item.role.labelText
                if (canManage) {
                    holder.itemView.setOnClickListener { listener.onRoleRenameRequested(item.role) }
                    holder.itemView.setOnLongClickListener {
                        listener.onRoleDeleteRequested(item)
                        true
                    }
                }
            }
            else -> {
                holder.title.setText(StringRes.add_role_title)
                holder.itemView.setOnClickListener { listener.onAddRoleRequested() }
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROLE = 1
        private const val TYPE_ADD = 2
    }
}
