package binder.members

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2

/**
 * The share-link row of the workspace members screen: sharing the binder's link while it is open
 * to share, and for admins editing who may open it.
 */
class ShareLinkAdapter(
    private val context: Context,
    private val binder: Board,
    private val onShare: (View) -> Unit,
    private val onEdit: (View) -> Unit
) : RecyclerView.Adapter<ShareLinkAdapter.LinkViewHolder>() {

    class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: View = view.findViewById(ViewIds2.member_cover)
        val title: TextView = view.findViewById(ViewIds2.member_title)
        val subtitle: TextView = view.findViewById(ViewIds2.member_subtitle)
    }

    private var enabled = false
    private var showLink = false
    private var isAdmin = false

    /**
     * enabled: the org allows workspace links; showLink: the link may be shared; isAdmin: the
     * user may edit it. Returns whether anything changed.
     */
    fun updateState(enabled: Boolean, showLink: Boolean, isAdmin: Boolean): Boolean {
        if (this.enabled == enabled && this.showLink == showLink && this.isAdmin == isAdmin) {
            return false
        }
        this.enabled = enabled
        this.showLink = showLink
        this.isAdmin = isAdmin
        return true
    }

    override fun getItemCount(): Int {
        return if (enabled && !binder.isReadOnly && (showLink || isAdmin)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        return LinkViewHolder(LayoutInflater.from(context).inflate(LayoutRes.item_member, parent, false))
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        holder.cover.visibility = View.GONE
        holder.title.setText(StringRes.share)
        holder.title.isEnabled = showLink
        holder.title.setOnClickListener(if (showLink) View.OnClickListener { onShare(it) } else null)
        holder.subtitle.setText(StringRes.menu_update_share_link)
        holder.subtitle.visibility = if (isAdmin) View.VISIBLE else View.GONE
        holder.subtitle.setOnClickListener(if (isAdmin) View.OnClickListener { onEdit(it) } else null)
    }
}
