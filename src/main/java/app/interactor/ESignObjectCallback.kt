/*
 * Picks, from a loaded list of Binder2 objects, the first one whose sequence equals the given
 * sequence and hands it to the wrapped single-item callback, passing errors through unchanged.
 */
package app.interactor

import app.model2.Binder2

class ESignObjectCallback(private val callback: ResultCallback<Binder2>?, private val sequence: Long) : ResultCallback<List<Binder2>> {
    override fun onSuccess(resp: List<Binder2>?) {
        var hit: Binder2? = null
        resp?.let {
            for (binder2 in it) {
                if (sequence == binder2.sequence) {
                    hit = binder2
                    break
                }
            }
        }
        // Gets null when the list is null, empty or has no matching sequence.
        callback?.onSuccess(hit)
    }

    override fun onError(errCode: Int, errMsg: String?) {
        callback?.onError(errCode, errMsg)
    }

}
