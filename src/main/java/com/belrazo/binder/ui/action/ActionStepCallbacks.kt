package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep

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

    /** A step assigned to a team is first reassigned to the current user; the callback reports when that is done. */
    fun reassignTeamToUser(step: TransactionStep?, callback: ResultCallback<Void?>)

    /** Confirms (or refuses) the action about to run; the callback completes when it may go on. */
    fun checkBeforeAction(callback: ResultCallback<Void?>)
}
