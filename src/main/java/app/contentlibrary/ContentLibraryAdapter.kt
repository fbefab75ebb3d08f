/*
 * Holds a flat list of library rows and binds each row to one of two layouts: a section header, or
 * a generic item row whose click and long-click go to the Callback according to the row's kind.
 * Callers fill items directly, then may call updateItems to swap in fresh objects or sort to
 * reorder them. None of these methods notifies the RecyclerView. Headers and the two fixed rows
 * act as separators that sort never moves. Action mode changes only what a file tap does.
 */
package app.contentlibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.BaseObject
import app.model2.Board
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import mep.R

/**
 * The rows of a content library: binders, files, actions and to-dos, with the section headers of
 * search results, the shared library row (opens the content gallery) and the new-action row.
 */
class ContentLibraryAdapter(
    private val context: Context?,
    private val callback: Callback,
    private val isClientResource: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Callback {
        fun onBinderObjectClick(binderObj: Board)
        fun onFileClick(binderFile: Document2)
        fun onFileOpenClick(binderFile: Document2)
        fun onFileCopyClick(item: Document2)
        fun onTransactionItemClick(binderTransaction: Transaction)
        fun onTodoItemClick(binderTodo: TodoItem)
        fun addNewAction()
        fun openContentGallery()
        fun setupNewActionItem(icon: ImageView?, title: TextView?)
    }

    /** A section title row; each header is a row of its own (BaseObject's equality by ids would make them all one). */
    class SectionHeader(val titleRes: Int) : BaseObject() {
        /**
         * Uses identity for equality and hashing, so two headers with the same title are still
         * distinct rows.
         */
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** A row with no data of its own (the shared library, the new action). */
    class FixedItem : BaseObject()

    /**
     * Positions index straight into this list, and updateItems and sort modify it in place.
     */
    val items: MutableList<BaseObject> = ArrayList()
    val chatsHeader = SectionHeader(R.string.chat_results_header)
    val filesHeader = SectionHeader(R.string.title_content_gallery)
    /**
     * Single shared instances, so onBindViewHolder can recognise these rows by identity (===) even
     * though both are plain FixedItem objects.
     */
    val sharedLibraryItem = FixedItem()
    val actionItem = FixedItem()

    private var actionMode = false

    /** Picking for an action: the new-action row is offered and a file tap opens the file for it. */
    val isActionMode: Boolean
        get() = actionMode

    fun setActionMode(actionMode: Boolean) {
        this.actionMode = actionMode
    }

    /** Puts each object in the place of the listed one with the same ids. */
    fun updateItems(updated: List<BaseObject>) {
        for (obj in updated) {
            // Matches on class, objectId and id together, so a Board and a Document2 with equal
            // ids are not confused. Only the first match is replaced, and objects with no match
            // are ignored.
            val index = items.indexOfFirst {
                it.javaClass == obj.javaClass && it.objectId == obj.objectId && it.id == obj.id
            }
            if (index >= 0) {
                items[index] = obj
            }
        }
    }

    /**
     * Sorts each run of content rows by name or by date; headers and fixed rows keep their places.
     * NONE keeps the order the items came in.
     */
    fun sort(field: ContentLibraryListFragment2.SortField, order: ContentLibraryListFragment2.SortOrder) {
        // NONE returns at once and leaves the list exactly as it was filled.
        if (order == ContentLibraryListFragment2.SortOrder.NONE) {
            return
        }
        val comparator: Comparator<BaseObject> = if (field == ContentLibraryListFragment2.SortField.NAME) {
            // Null names compare as empty strings, so in ascending order unnamed rows come first.
            compareBy(String.CASE_INSENSITIVE_ORDER) { nameOf(it) }
        } else {
            // Each kind uses its own time field (lastModifiedTime for files, updatedTime
            // otherwise). Rows of any other type sort as 0.
            compareBy { dateOf(it) }
        }
        val ordered = if (order == ContentLibraryListFragment2.SortOrder.DESCENDING) comparator.reversed() else comparator
        var start = 0
        // Splits the list at fixed rows. For example, [header A, f1, f2, header B, f3] sorts f1–f2
        // and f3 separately, so no row moves into another section.
        while (start < items.size) {
            if (isFixed(items[start])) {
                start++
                continue
            }
            var end = start
            while (end < items.size && !isFixed(items[end])) {
                end++
            }
            // sortedWith returns a new list, so writing the results back into items does not
            // disturb the sort. Rows that compare equal keep their relative order.
            val run = items.subList(start, end).sortedWith(ordered)
            for (i in run.indices) {
                items[start + i] = run[i]
            }
            start = end
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Only two view types exist: the fixed rows and every content kind share TYPE_ITEM and its
        // layout.
        return if (items[position] is SectionHeader) TYPE_HEADER else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Falls back to the parent's context when the adapter was built with a null one.
        val inflater = LayoutInflater.from(context ?: parent.context)
        return if (viewType == TYPE_HEADER) {
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_section_header, parent, false)) {}
        } else {
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_binder, parent, false)) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (item is SectionHeader) {
            view.findViewById<TextView>(R.id.section_title).setText(item.titleRes)
            return
        }
        val icon = view.findViewById<ImageView>(R.id.cover)
        val title = view.findViewById<TextView>(R.id.title)
        // Cleared on every bind because only file rows set a long-click. Otherwise a recycled file
        // row would keep the previous file's copy handler.
        view.setOnLongClickListener(null)
        when {
            item === actionItem -> {
                callback.setupNewActionItem(icon, title)
                view.setOnClickListener { callback.addNewAction() }
            }
            item === sharedLibraryItem -> {
                // The shared library row's title depends on whether the adapter was created for
                // client resources.
                title.setText(if (isClientResource) R.string.title_client_resources else R.string.title_content_gallery)
                view.setOnClickListener { callback.openContentGallery() }
            }
            item is Board -> {
                title.text = item.name
                view.setOnClickListener { callback.onBinderObjectClick(item) }
            }
            item is Document2 -> {
                title.text = item.name
                view.setOnClickListener {
                    // Reads actionMode when the row is tapped, not when it is bound, so
                    // setActionMode takes effect without a rebind.
                    if (actionMode) callback.onFileOpenClick(item) else callback.onFileClick(item)
                }
                view.setOnLongClickListener {
                    callback.onFileCopyClick(item)
                    true
                }
            }
            item is Transaction -> {
                title.text = item.name
                view.setOnClickListener { callback.onTransactionItemClick(item) }
            }
            item is TodoItem -> {
                title.text = item.name
                view.setOnClickListener { callback.onTodoItemClick(item) }
            }
        }
    }

    /**
     * Headers and fixed rows are the separators that sort leaves in place.
     */
    private fun isFixed(item: BaseObject): Boolean = item is SectionHeader || item is FixedItem

    private fun nameOf(obj: BaseObject): String {
        return when (obj) {
            is Board -> obj.name
            is Document2 -> obj.name
            is Transaction -> obj.name
            is TodoItem -> obj.name
            else -> null
        } ?: ""
    }

    /**
     * Gives the time used for date sorting. Types other than the four content kinds give 0.
     */
    private fun dateOf(obj: BaseObject): Long {
        return when (obj) {
            is Board -> obj.updatedTime
            is Document2 -> obj.lastModifiedTime
            is Transaction -> obj.updatedTime
            is TodoItem -> obj.updatedTime
            else -> 0L
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
