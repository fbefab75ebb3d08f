/*
 * Logs the outcome of a binder deletion at debug level under the same tag the interactor uses, on
 * both success and error, and does nothing else with the result.
 */
package app.interactor

import com.belrazo.util.Log

class DeleteBinderCallback : ResultCallback<Void> {
    override fun onSuccess(param: Void?) {
        Log.d(TAG, "deleteBinder: success")
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        Log.d(TAG, "deleteBinder: errorCode=$errorCode, message=$errorMessage")
    }

    companion object {
        private const val TAG = "WorkflowLibraryInteractor"
    }
}
