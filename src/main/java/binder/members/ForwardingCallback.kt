/*
 * Adapts a callback that receives a String into one that takes Void, dropping the result and
 * passing errors through unchanged.
 */
package binder.members

import app.interactor.Callback

internal class ForwardingCallback(private val callback: Callback<Void?>) : Callback<String?> {
    override fun onCompleted(response: String?) {
        callback.onCompleted(null)
    }

    override fun onError(errorCode: Int, message: String?) {
        callback.onError(errorCode, message)
    }
}
