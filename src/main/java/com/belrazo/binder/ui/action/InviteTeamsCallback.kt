/*
 * Turns the team invitation result into a suspended Boolean: true on success, false on error after
 * logging. Only the log keeps the error code and message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InviteTeamsCallback(
    private val continuation: Continuation<Boolean>,
) :
    ResultCallback<Void?> {

    override fun onSuccess(response: Void?) {
        Log.d(
            "ActionViewModel", "inviteTeams: success"
        )
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "inviteTeams: errorCode=%s, message=%s".format(errorCode, message)
        )
        continuation.resume(false)
    }
}
