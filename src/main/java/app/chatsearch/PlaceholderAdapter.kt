/*
 * Shows one fixed placeholder row inflated from item_placeholder, meant to be chained with other
 * adapters in a list.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes

internal class PlaceholderAdapter : RecyclerView.Adapter<PlaceholderViewHolder>() {

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PlaceholderViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(LayoutRes.item_placeholder, parent, false)
        return PlaceholderViewHolder(itemView)
    }

    /**
     * Nothing to bind because the layout has no data-driven parts.
     */
    override fun onBindViewHolder(
        holder: PlaceholderViewHolder,
        position: Int
    ) {
    }
}
