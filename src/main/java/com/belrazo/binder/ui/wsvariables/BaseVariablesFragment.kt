/*
 * Builds a full-screen RecyclerView in code and gives subclasses two ways to fill it: a read-only
 * adapter or an editable one, both backed by the activity-scoped FeedInfo. VariablesView attaches
 * the chosen adapter and keeps it fed from FeedInfo's variables for as long as the fragment's view
 * lives. In the editable adapter, each change to a value field is written straight back to
 * FeedInfo under the variable's name, so the values live in the view model rather than in the
 * rows. getRecyclerView and setContent work only after onCreateView has run.
 */
package com.belrazo.binder.ui.wsvariables

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.WorkflowVariable
import base.BaseFragment
import variables.FeedInfo

/**
 * The workspace variables pages of WorkspaceVariablesActivity: WSVariablesFragment lists the
 * workspace's variables (label and value), EditWorkspaceVariablesFragment lets them be edited and
 * saved. Both read the activity's [FeedInfo].
 */
abstract class BaseVariablesFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private val variablesView = VariablesView()

    /**
     * Scoped to the activity, so every fragment of that activity shares one FeedInfo and its
     * values outlast any single page.
     */
    fun getViewModel(): FeedInfo = ViewModelProvider(requireActivity())[FeedInfo::class.java]

    fun getRecyclerView(): RecyclerView = recyclerView

    fun getVariablesView(): VariablesView = variablesView

    /** Rows of label and stored value. */
    fun getDisplayContent(): VariablesAdapter = VariablesAdapter(false)

    /** Rows of label and an editable value. */
    fun getEditContent(): VariablesAdapter = VariablesAdapter(true)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = ConstraintLayout(inflater.context)
        recyclerView = RecyclerView(inflater.context)
        recyclerView.id = View.generateViewId()
        // Rows one under the other (WSVariablesFragment sets its own); without one the edit page lists nothing.
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        root.addView(
            recyclerView,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        return root
    }

    /** Shows one of the contents in the list, fed with the workspace's variables. */
    inner class VariablesView {
        fun setContent(content: VariablesAdapter) {
            recyclerView.adapter = content
            // Uses viewLifecycleOwner, so it must be called after the view exists, and the
            // observer ends with the view. Each call adds another observer. A null list shows as
            // an empty list.
            getViewModel().getVariables().observe(viewLifecycleOwner) { list ->
                content.setItems(list ?: emptyList())
            }
        }
    }

    inner class VariablesAdapter(private val editable: Boolean) :
        RecyclerView.Adapter<VariablesAdapter.ViewHolder>() {
        private val items = ArrayList<WorkflowVariable>()

        /**
         * Replaces all rows and rebinds them. Rows are not matched, so the edit fields are
         * refilled from FeedInfo.
         */
        fun setItems(list: List<WorkflowVariable>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        inner class ViewHolder(
            itemView: View,
            val labelView: TextView,
            val valueView: TextView,
        ) : RecyclerView.ViewHolder(itemView) {
            /**
             * The watcher added at the last bind, kept so it can be removed when the row is bound
             * again.
             */
            var watcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val row = LinearLayout(context)
            row.orientation = LinearLayout.VERTICAL
            row.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            val label = TextView(context)
            // The adapter's mode decides the view type for every holder it creates, so one adapter
            // can't mix read-only and edit rows.
            val value: TextView = if (editable) EditText(context) else TextView(context)
            row.addView(label)
            row.addView(value)
            return ViewHolder(row, label, value)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val variable = items[position]
            // An empty label falls back to the variable's name.
            holder.labelView.text = variable.varLabel.ifEmpty { variable.varName }
            // Removed before the text is set, because a reused row's old watcher still holds its
            // former variable and would store this value under that name.
            holder.watcher?.let { holder.valueView.removeTextChangedListener(it) }
            // Both modes show the value FeedInfo returns for the variable, so edits already made
            // reappear when a row scrolls back into view.
            holder.valueView.text = getViewModel().getValue(variable)
            if (editable) {
                val watcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Each change stores the field's whole text under the variable's name;
                        // null text is stored as empty.
                        getViewModel().setValue(variable.varName, s?.toString() ?: "")
                    }
                }
                holder.valueView.addTextChangedListener(watcher)
                holder.watcher = watcher
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
