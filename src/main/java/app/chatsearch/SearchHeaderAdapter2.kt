/*
 * Shows a single section header whose text comes from the string resource id given at
 * construction.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes

internal class SearchHeaderAdapter2(
    private val headerText: Int
) : RecyclerView.Adapter<SearchHeaderViewHolder>() {

    /**
     * Always exactly one header row.
     */
    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchHeaderViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            LayoutRes.item_search_header,
            parent,
            false
        )
        return SearchHeaderViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: SearchHeaderViewHolder,
        position: Int
    ) {
        // setText(Int) resolves headerText as a string resource.
        holder.headerView.setText(headerText)
    }
}
