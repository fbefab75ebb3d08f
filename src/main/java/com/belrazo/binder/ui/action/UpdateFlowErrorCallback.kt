/*
 * Handles errors from the flow status update that AddFlowStepCallback starts. It logs, posts the
 * code and message to the view model, and resumes the suspended caller with false.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateFlowErrorCallback(
    private val continuation: Continuation<Boolean>,
    private val viewModel: ActionViewModel<*>,
) :
    (Int, String?) -> Unit {

    override fun invoke(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "updateFlowStatus: errorCode=%s, message=%s".format(errorCode, message)
        )
        viewModel.postError(errorCode, message)
        continuation.resume(false)
    }
}
