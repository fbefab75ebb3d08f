/*
 * Shows one status row with a title, a subtitle and two optional buttons, all set through bind().
 * bind() only stores the values and does not notify, so the owner must refresh the adapter for
 * them to show.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes

internal class StatusAdapter : RecyclerView.Adapter<StatusViewHolder>() {
    /**
     * Both ids go straight to setText(Int), so they must be valid string resources before the row
     * is bound.
     */
    private var titleResId = 0
    private var subtitleResId = 0
    private var clearClickListener: View.OnClickListener? = null
    private var createWorkspaceClickListener: View.OnClickListener? = null

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StatusViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            LayoutRes.item_search_status,
            parent,
            false
        )
        return StatusViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: StatusViewHolder,
        position: Int
    ) {
        holder.titleView.setText(titleResId)
        holder.subtitleView.setText(subtitleResId)

        // A null listener both clears the click handler and hides its button, so passing null to
        // bind() removes that action.
        holder.clearButton.setOnClickListener(clearClickListener)
        holder.clearButton.visibility = if (clearClickListener == null) View.GONE else View.VISIBLE
        holder.createWorkspaceButton.setOnClickListener(createWorkspaceClickListener)
        holder.createWorkspaceButton.visibility =
            if (createWorkspaceClickListener == null) View.GONE else View.VISIBLE
    }

    /**
     * Replaces all four values at once; a listener left out of a later call is not kept from an
     * earlier one.
     */
    fun bind(
        titleResId: Int,
        subtitleResId: Int,
        onClearClickListener: View.OnClickListener?,
        onCreateWorkspaceClickListener: View.OnClickListener?
    ) {
        this.titleResId = titleResId
        this.subtitleResId = subtitleResId
        this.clearClickListener = onClearClickListener
        this.createWorkspaceClickListener = onCreateWorkspaceClickListener
    }
}
