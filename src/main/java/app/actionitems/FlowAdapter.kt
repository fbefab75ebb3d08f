package app.actionitems

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.UserBinder
import app.res.LayoutRes
import app.util2.BinderUtil
import app.util2.TransactionMessages
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.ParticipantViewBinder

/**
 * The user's flows (item_flows rows): cover, title, status and unread count; a tap opens the flow.
 * setFlows replaces the list, addFlows replaces it with the flows given as they changed.
 */
class FlowAdapter(private val context: Context) : RecyclerView.Adapter<FlowViewHolder>() {
    private val flows = ArrayList<UserBinder>()

    fun setFlows(newFlows: List<UserBinder>?) {
        flows.clear()
        if (newFlows != null) {
            flows.addAll(newFlows)
        }
        notifyDataSetChanged()
    }

    fun addFlows(newFlows: Collection<UserBinder>) {
        flows.clear()
        flows.addAll(newFlows)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = flows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowViewHolder =
        FlowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.item_flows, parent, false))

    override fun onBindViewHolder(holder: FlowViewHolder, position: Int) {
        val flow = flows[position]
        ParticipantViewBinder.showBinderCoverForced(holder.coverView, flow)
        holder.titleView.text = BinderUtil.getMeetTitle(flow)
        holder.unreadBadgeView.setUnreadCount(flow.feedUnreadCount.toLong())
        holder.tagView.visibility = View.GONE
        holder.subtitleView.text = TransactionMessages.getBillStatus(flow)
        holder.itemView.setOnClickListener { OpenChat(context, null).open(flow) }
    }
}
