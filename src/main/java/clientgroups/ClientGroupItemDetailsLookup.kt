/*
 * Lets the selection library find which client group row a touch lands on. The child view under
 * the event coordinates is mapped to its TeamViewHolder, which supplies the details, and a touch
 * on empty space returns null.
 */
package clientgroups

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

internal class ClientGroupItemDetailsLookup(private val recyclerView: RecyclerView):
        ItemDetailsLookup<String>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        return if (view != null) {
            val viewHolder = recyclerView.getChildViewHolder(view) as ClientGroupsAdapter.TeamViewHolder
            viewHolder.getItemDetails()
        } else null
    }
}
