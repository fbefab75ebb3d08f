package com.belrazo.binder.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The bar shown while an action is being processed (committed, submitted); the screens show it
 * and call [startProcessing], and hide it again when the work is done.
 */
class ProcessingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal,
) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        isIndeterminate = true
    }

    /** Runs the indeterminate animation from its start. */
    fun startProcessing() {
        isIndeterminate = false
        isIndeterminate = true
    }
}
