package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import model.Transaction.Action
import model.Transaction.TransactionStep

/**
 * Hooks for tracking and running transaction steps. Step and action arguments may be null.
 */
interface ActionStepCallbacks {

    fun onUploadStepsUpdated(
        uploadSteps: List<TransactionStep?>,
        actionStep: TransactionStep?,
        action: Action?
    )

    fun logStepStatus(
        step: TransactionStep?,
        action: Action?,
        stepStatus: Int,
        customActionLog: String?,
        customData: String?,
        customResult: String?
    )


    /**
     * runStep and finishActions report completion only through the callback, which carries no
     * result value.
     */
    fun runStep(step: TransactionStep?, callback: ResultCallback<Void?>)

    fun finishActions(callback: ResultCallback<Void?>)

    fun onStepStarted(step: TransactionStep?)
}
