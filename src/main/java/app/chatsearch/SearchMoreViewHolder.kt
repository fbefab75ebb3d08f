/*
 * Caches the row's button and progress indicator so binding toggles them without lookups.
 */
package app.chatsearch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2

internal class SearchMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val moreButton: View = itemView.findViewById(ViewIds2.btn_search_more)
    val progressIndicator: View = itemView.findViewById(ViewIds2.cpi_search_more)
}
