/*
 * Holds a timeline row's ChatItemView, looked up once when the holder is created so binding never
 * searches the view tree.
 */
package app.chatsearch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2
import com.belrazo.mepsdk.timeline.ChatItemView

internal class ChatItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val chatItemView: ChatItemView = view.findViewById(ViewIds2.civ_chat)
}
