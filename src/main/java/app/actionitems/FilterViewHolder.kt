package app.actionitems

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepwl.R

/** A section title row (item_filter_title). */
class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.filter_title)
}
