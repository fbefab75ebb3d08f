/*
 * Shows one "search more" row that swaps between a button and a progress indicator.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes

internal class SearchMoreAdapter(
    private val listener: View.OnClickListener
) : RecyclerView.Adapter<SearchMoreViewHolder>(
) {
    /**
     * Decides which of the two views is visible on the next bind.
     */
    private var searching = false

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchMoreViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            LayoutRes.item_search_more,
            parent,
            false
        )
        return SearchMoreViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: SearchMoreViewHolder,
        position: Int
    ) {
        if (searching) {
            holder.moreButton.visibility = View.GONE
            holder.progressIndicator.visibility = View.VISIBLE
        } else {
            holder.moreButton.visibility = View.VISIBLE
            holder.progressIndicator.visibility = View.GONE
        }
        // Switching to the indicator before calling the listener hides the button at once, so it
        // cannot be tapped twice.
        holder.moreButton.setOnClickListener {
            setSearching(true)
            listener.onClick(it)
        }
    }

    /**
     * notifyItemChanged(0) rebinds the single row so the change shows. The owner must call this
     * with false when the search ends, or the spinner stays visible.
     */
    fun setSearching(isSearching: Boolean) {
        searching = isSearching
        notifyItemChanged(0)
    }
}
