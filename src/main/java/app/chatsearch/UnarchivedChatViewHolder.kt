/*
 * Caches the views of an unarchived-chat row: two cover views, title, subtitle, a checkbox and a
 * divider, so that binding can fill them without looking them up again.
 */
package app.chatsearch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.widget.MXCoverView

internal class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val coverView: MXCoverView = itemView.findViewById(ViewIds2.unarchived_chat_cover)
    val archivedFlowCoverView: MXCoverView = itemView.findViewById(ViewIds2.flow_chat_cover)

    val titleView: TextView = itemView.findViewById(ViewIds2.unarchived_chat_title)
    val subtitleView: TextView = itemView.findViewById(ViewIds2.unarchived_chat_subtitle)
    val checkBox: MaterialCheckBox = itemView.findViewById(ViewIds2.unarchived_chat_check)
    val divider: View = itemView.findViewById(ViewIds2.unarchived_divider)
}
