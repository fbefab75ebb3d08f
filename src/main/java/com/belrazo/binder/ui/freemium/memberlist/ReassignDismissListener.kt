package com.belrazo.binder.ui.freemium.memberlist

import android.view.View
import androidx.core.view.isVisible
import app.res.ViewIds2

/** The progress bar of the members screen while a member's part is handed to someone else. */
internal class ReassignDismissListener(private val fragment: MemberListFragment) {
    fun show() {
        fragment.view?.findViewById<View>(ViewIds2.cpi_progress)?.isVisible = true
    }

    fun dismiss() {
        fragment.view?.findViewById<View>(ViewIds2.cpi_progress)?.isVisible = false
    }
}
