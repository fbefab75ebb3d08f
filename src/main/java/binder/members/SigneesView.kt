package binder.members

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.model2.BoardUser

/**
 * One members section of the workspace members screen (those assigned in the workflow, or the
 * others). Only a section whose roles may be edited passes taps on its rows to the listener.
 */
class SigneesView(
    private val context: Context,
    private val binder: Board,
    private val canEditRole: Boolean,
    private val listener: MemberListener
) : RecyclerView.Adapter<MemberViewHolder>() {

    private val members = ArrayList<BoardUser>()

    fun setMembers(users: List<BoardUser>?) {
        members.clear()
        if (users != null) {
            members.addAll(users)
        }
    }

    override fun getItemCount(): Int = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return MemberViewHolder(parent)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        holder.bind(context, members[position], binder, !canEditRole, false, listener)
    }
}
