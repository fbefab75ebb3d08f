/*
 * Logs the outcome of deleting a binder and nothing more. Errors are logged at debug level and are
 * not passed on to any caller.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback

class DeleteBinderCallback : ResultCallback<Void?> {

    override fun onSuccess(response: Void?) {
        Log.d(
            "ActionViewModel", "deleteBinder: success"
        )
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.d(
            "ActionViewModel", "deleteBinder: errorCode=%s, message=%s".format(errorCode, message)
        )
    }
}
