package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Callback invoked when add/invite team members as individuals.
 *
 * @param continuation resumed with true on success, false on error.
 */
internal class InviteIndividualsCallback(
    private val continuation: Continuation<Boolean>,
) :
    ResultCallback<Void?> {

    /**
     * Resumes true on success and false on error. Failures do not throw into the caller.
     */
    override fun onSuccess(response: Void?) {
        Log.d(
            "ActionViewModel", "inviteTeamMembersAsIndividual: success"
        )
        continuation.resume(true)
    }

    /**
     * The error is only logged. Reporting it to the user is left to whoever handles the false
     * result.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "inviteTeamMembersAsIndividual: errorCode=%s, message=%s".format(
                errorCode, message
            )
        )
        continuation.resume(false)
    }
}
