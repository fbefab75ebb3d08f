package app.actionitems

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepwl.R

/** A flow found by one of its members (item_flows_filter): cover, title, members, unread count. */
class FlowCompactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cover: MXCoverView = view.findViewById(R.id.flow_compact_cover)
    val title: TextView = view.findViewById(R.id.flow_compact_title)
    val subtitle: TextView = view.findViewById(R.id.flow_compact_subtitle)
    val unreadBadge: ExUnreadBadgeTextView = view.findViewById(R.id.flow_compact_unread)
}
