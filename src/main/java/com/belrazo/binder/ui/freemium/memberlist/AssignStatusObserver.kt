package com.belrazo.binder.ui.freemium.memberlist

import android.view.View
import androidx.lifecycle.Observer
import app.res.StringRes
import app.util2.UserCapUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.google.android.material.snackbar.Snackbar

/** The result of assigning roles: 200 success, 312 the member cap, 313 and others an alert. */
internal class AssignStatusObserver(private val root: View) : Observer<Int> {
    override fun onChanged(value: Int) {
        when (value) {
            0, 100 -> {}
            200 -> Snackbar.make(root, StringRes.Assignee_Updated, Snackbar.LENGTH_SHORT).show()
            312 -> UserCapUtil.showErrorDialog(root.context)
            313 -> AndroidUtils.showAlertDefault(root.context, null)
            else -> AndroidUtils.showDefaultOkAlert(root.context)
        }
    }
}
