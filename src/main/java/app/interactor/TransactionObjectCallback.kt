/*
 * Narrows a loaded list of transactions to the single Transaction whose sequence equals the given
 * one and reports it to the wrapped callback, passing errors through unchanged.
 */
package app.interactor

import app.model2.Transaction

class TransactionObjectCallback(private val callback: ResultCallback<Transaction>?, private val sequence: Long) : ResultCallback<List<Transaction>> {
    override fun onSuccess(result: List<Transaction>?) {
        var hit: Transaction? = null
        result?.let {
            for (entity in it) {
                if (sequence == entity.sequence) {
                    hit = entity
                    // The first match wins if several entries share the sequence; no match leaves
                    // null.
                    break
                }
            }
        }
        callback?.onSuccess(hit)
    }

    override fun onError(errCode: Int, errMsg: String?) {
        callback?.onError(errCode, errMsg)
    }
}
