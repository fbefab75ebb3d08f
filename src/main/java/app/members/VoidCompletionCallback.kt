/*
 * Resumes the waiting coroutine with null on both success and error, without logging, so the
 * outcome is never reported.
 */
package app.members

import app.interactor.ResultCallback
import kotlinx.coroutines.CancellableContinuation

internal class VoidCompletionCallback(private val co: CancellableContinuation<Void?>) :
    ResultCallback<Void?> {
    override fun onCompleted(response: Void?) {
        co.resume(null, null)
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        co.resume(null, null)
    }
}
