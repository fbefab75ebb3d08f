package com.belrazo.binder.ui.freemium.memberlist

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.res.ViewIds2
import com.belrazo.binder.ui.util.AndroidUtils

/** Declining a requesting user: 100 shows the progress bar, 300 an alert once it is hidden. */
internal class UserStatusObserver(private val root: View) : Observer<Int> {
    override fun onChanged(value: Int) {
        root.findViewById<View>(ViewIds2.cpi_progress)?.isVisible = (value == 100)
        if (value == 300) {
            AndroidUtils.showDefaultOkAlert(root.context)
        }
    }
}
