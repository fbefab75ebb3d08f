/*
 * Caches the header's TextView so each bind sets the text directly.
 */
package app.chatsearch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2

internal class SearchHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val headerView: TextView = itemView.findViewById(ViewIds2.search_result_header)
}
