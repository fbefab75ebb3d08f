/*
 * Handles success of the status update that AddFlowStepCallback starts when it reopens a flow. It
 * tells the view model the flow changed, then resumes the caller with true.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateFlowSuccessCallback(
    private val continuation: Continuation<Boolean>,
    private val viewModel: ActionViewModel<*>,
) :
    () -> Unit {

    override fun invoke() {
        Log.d(
            "ActionViewModel", "updateFlowStatus: success"
        )
        viewModel.onFlowUpdated()
        continuation.resume(true)
    }
}
