/*
 * Holds the five child views of a full-size flow row. They are looked up once when the holder is
 * created, so FlowListAdapter.bindFlow can fill them on every bind without searching the view tree
 * again.
 */
package app.actionitems

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView

class FlowViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val coverView: MXCoverView
    val titleView: TextView
    val tagView: FlowTagTextView
    val subtitleView: TextView
    val unreadBadgeView: ExUnreadBadgeTextView

    init {
        coverView = itemView.findViewById(ViewIds2.iv_flow_cover)
        titleView = itemView.findViewById(ViewIds2.tv_flow_title)
        tagView = itemView.findViewById(ViewIds2.tv_flow_tag)
        subtitleView = itemView.findViewById(ViewIds2.tv_flow_subtitle)
        unreadBadgeView = itemView.findViewById(ViewIds2.tv_flow_unread_badge)
    }
}
