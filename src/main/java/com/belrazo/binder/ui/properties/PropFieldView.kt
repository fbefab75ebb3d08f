package com.belrazo.binder.ui.properties

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.model2.BoardProperty

/**
 * A property of type 10 (a one-line field) in EditPropsFragment: its name and an editable value.
 * [PropTextView] is the multi-line kind.
 */
open class PropFieldView(context: Context) : LinearLayout(context), EditablePropView {
    private val nameView = TextView(context)
    protected val valueView = EditText(context)
    private var property: BoardProperty? = null

    init {
        orientation = VERTICAL
        valueView.setSingleLine()
        addView(nameView)
        addView(valueView)
    }

    fun bind(property: BoardProperty) {
        this.property = property
        nameView.text = property.name
        valueView.setText(property.value)
    }

    override fun commitValue() {
        property?.value = valueView.text.toString()
    }
}
