/*
 * Adapts the invite-assignees result to a suspended Boolean. Success resumes with true, and an
 * error logs its code and message and resumes with false, so the caller gets no error detail.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InviteAssigneesCallback(
    private val continuation: Continuation<Boolean>,
) :
    ResultCallback<Void?> {

    override fun onSuccess(response: Void?) {
        Log.d(
            "ActionViewModel", "inviteAssignees: success"
        )
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "inviteAssignees: errorCode=%s, message=%s".format(errorCode, message)
        )
        continuation.resume(false)
    }
}
