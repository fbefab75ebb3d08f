/*
 * Logs the outcome of reassigning one role, tagged with the role name; it changes no state.
 */
package binder.members

import com.belrazo.util.Log
import app.interactor.Callback

internal class RoleReassignCallback(private val roleName: String) : Callback<Void?> {
    override fun onCompleted(v: Void?) {
        Log.d(BinderShareViewModel.TAG, "reassign role[" + roleName + "] onCompleted")
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.w(
            BinderShareViewModel.TAG,
            "reassign role[" + roleName + "] onError, errorCode=" + errorCode + " message=" + message
        )
    }
}
