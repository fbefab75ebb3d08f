/*
 * RecyclerView DiffUtil callback that matches Binder2 rows by equals.
 */
package app.workflow

import androidx.recyclerview.widget.DiffUtil
import app.model2.Binder2

class ItemDiffCallback : DiffUtil.ItemCallback<Binder2>() {
    override fun areItemsTheSame(oldItem: Binder2, newItem: Binder2): Boolean =
        oldItem == newItem

    /**
     * Always false, so every matched item is reported as changed and rebound.
     */
    override fun areContentsTheSame(oldItem: Binder2, newItem: Binder2): Boolean = false
}
