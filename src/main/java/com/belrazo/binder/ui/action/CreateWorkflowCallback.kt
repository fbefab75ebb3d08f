/*
 * Bridges workflow creation to a coroutine. The continuation resumes with the created workflow on
 * success, or with null after a debug log on error, so callers see null as the only failure
 * signal.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model2.Workflow

internal class CreateWorkflowCallback(
    private val continuation: Continuation<Workflow?>,
) :
    ResultCallback<Workflow?> {

    override fun onSuccess(flow: Workflow?) {
        continuation.resume(flow)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.d(
            "ActionViewModel", "createWorkflow: errorCode=%s, message=%s".format(errorCode, message)
        )
        continuation.resume(null)
    }
}
