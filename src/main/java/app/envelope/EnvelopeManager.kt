package app.envelope

import app.interactor.BinderTransactionInteractor
import app.interactor.ResultCallback
import app.model2.Transaction

/** Envelope (e-sign service) steps of a flow. */
object EnvelopeManager {
    /**
     * Marks the envelope's transaction completed (UPDATE_TRANSACTION with the completed status);
     * [callback] may be null.
     */
    @JvmStatic
    fun markCompleted(callback: ResultCallback<Void>?, transaction: Transaction) {
        val interactor = BinderTransactionInteractor()
        interactor.subscribeBinder(transaction, null)
        interactor.unsubscribe(null, callback)
    }
}
