/*
 * Caches the status row's title, subtitle, clear and create-workspace buttons for StatusAdapter to
 * fill in.
 */
package app.chatsearch

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2

internal class StatusViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(ViewIds2.tv_title)
    val subtitleView: TextView = view.findViewById(ViewIds2.tv_subtitle)
    val clearButton: Button = view.findViewById(ViewIds2.btn_clear)
    val createWorkspaceButton: Button = view.findViewById(ViewIds2.btn_create_workspace)
}
