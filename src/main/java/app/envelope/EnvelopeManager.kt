package app.envelope

import app.interactor.BinderTransactionInteractor
import app.interactor.ResultCallback
import app.model2.Transaction
import app.callbacks.ApiCallbacks
import app.protocol.Request
import core.AppContext
import java.util.UUID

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
        interactor.markAsCompleted(null, callback)
    }

    /**
     * Cancels the envelope's transaction (UPDATE_TRANSACTION with the canceled status 40), as
     * when its to-do or its flow step is removed; [callback] may be null.
     */
    @JvmStatic
    fun cancel(callback: ResultCallback<Void>?, transaction: Transaction) {
        val req = Request("UPDATE_TRANSACTION")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(transaction.objectId)
        req.setItemId(transaction.id)
        req.addDataItem("status", 40)
        AppContext.getClient().sendRequest(req, ApiCallbacks.wrap(callback))
    }
}
