/*
 * View holder for the timeline search row that looks up the search layout, search view, filter
 * icon and filter button once, at construction. The fields are non-null, so a missing view id
 * makes construction fail.
 */
package app.chatsearch

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.call.util.ShakeAnimator
import app.res.FeatureConfig
import app.res.ViewIds2
import com.google.android.material.button.MaterialButton

class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val searchLayout: View = itemView.findViewById(ViewIds2.timeline_search_layout)

    val searchView: SearchView = itemView.findViewById(ViewIds2.timeline_search_view)

    val filterIcon: ImageView = itemView.findViewById(ViewIds2.timeline_search_filter_icon)

    val filterButton: MaterialButton = itemView.findViewById(ViewIds2.timeline_search_filter_button)

    /**
     * The shake runs only when the holder is created, not on each bind, and only while the feature
     * flag is on.
     */
    init {
        if (FeatureConfig.isEnabled()) {
            ShakeAnimator().start(searchLayout)
        }
    }
}
