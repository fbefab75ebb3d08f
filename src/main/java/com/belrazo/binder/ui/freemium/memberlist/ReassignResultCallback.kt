/*
 * Hands the user picked in the picker to the view model's replaceMember for the member held in
 * fragment.pendingUser. The ReassignDismissListener's progress bar shows until the replace
 * completes or fails. Both outcomes hide it and clear pendingUser. A failure shows the default
 * alert only while the fragment is attached.
 */
package com.belrazo.binder.ui.freemium.memberlist

import app.interactor.Callback
import app.interactor.ResultCallback
import app.model2.User
import com.belrazo.binder.ui.util.AndroidUtils

/**
 * The person picked for the member the picker was opened for (pendingUser) takes over that
 * member's part in the binder; a failure shows an alert.
 */
internal class ReassignResultCallback(
    private val fragment: MemberListFragment,
    private val progress: ReassignDismissListener
) : ResultCallback<User> {
    override fun onSuccess(result: User?) {
        // With no pending member there is nothing to replace. A null pick also returns early, and
        // in both cases pendingUser is left as it is.
        val from = fragment.pendingUser ?: return
        if (result == null) {
            return
        }
        progress.show()
        fragment.viewModel.replaceMember(from, result, object : Callback<Void?> {
            override fun onCompleted(v: Void?) {
                progress.dismiss()
                fragment.pendingUser = null
            }

            override fun onError(errorCode: Int, message: String?) {
                progress.dismiss()
                fragment.pendingUser = null
                // requireContext throws once the fragment is detached, so the alert is skipped
                // after the fragment has left its activity.
                if (fragment.isAdded) {
                    AndroidUtils.showDefaultOkAlert(fragment.requireContext())
                }
            }
        })
    }

    override fun onError(errorCode: Int, message: String?) {
        if (fragment.isAdded) {
            AndroidUtils.showDefaultOkAlert(fragment.requireContext())
        }
    }
}
