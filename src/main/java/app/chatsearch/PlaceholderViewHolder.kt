/*
 * Holds the placeholder row; there are no child views to look up.
 */
package app.chatsearch

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class PlaceholderViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
}
