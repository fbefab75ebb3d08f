package com.belrazo.binder.ui.action.viewholder

import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import org.json.JSONObject

/** What an integration-app action holder asks of its screen. */
interface IntegrationListener {
    /** Runs the integration action of the step (customData: the transaction's data, actionSubtype: the app). */
    fun createServiceUrl(customData: JSONObject, actionSubtype: String?, step: TransactionStep, action: Action)

    /** The integration account is to be connected again. */
    fun doIntegrationAppReconnected()

    /** Checks the integration account's connection: onSuccess when connected, else onFailure. */
    fun downloadSignedDocument(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)
}
