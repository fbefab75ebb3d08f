package com.belrazo.binder.ui.properties

import android.content.Context

/** A property of type 20 (free text) in EditPropsFragment: like [PropFieldView], over several lines. */
class PropTextView(context: Context) : PropFieldView(context) {
    init {
        valueView.isSingleLine = false
        valueView.minLines = 3
    }
}
