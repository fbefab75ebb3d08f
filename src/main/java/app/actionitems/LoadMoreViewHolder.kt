package app.actionitems

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds2

/** The last row of a paged list (item_load_more): a progress bar while the next page loads. */
class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val progressBar: ProgressBar = view.findViewById(ViewIds2.loadingProgress)
}
