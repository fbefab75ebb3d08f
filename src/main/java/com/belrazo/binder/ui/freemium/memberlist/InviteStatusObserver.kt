package com.belrazo.binder.ui.freemium.memberlist

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.res.StringRes
import app.res.ViewIds2
import com.belrazo.binder.ui.util.AndroidUtils
import com.google.android.material.snackbar.Snackbar

/**
 * Letting a requesting user in: 100 shows the progress bar, 200 tells the invitation was sent,
 * any failure (310, 311, 300) shows an alert while the screen is still attached.
 */
internal class InviteStatusObserver(private val root: View, private val fragment: MemberListFragment) : Observer<Int> {
    override fun onChanged(value: Int) {
        root.findViewById<View>(ViewIds2.cpi_progress)?.isVisible = (value == 100)
        when (value) {
            0, 100 -> {}
            200 -> Snackbar.make(root, StringRes.invitation_sent, Snackbar.LENGTH_SHORT).show()
            else -> if (fragment.isAdded) {
                AndroidUtils.showDefaultOkAlert(fragment.requireContext())
            }
        }
    }
}
