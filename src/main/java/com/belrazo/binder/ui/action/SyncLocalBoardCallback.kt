/*
 * Continues a commit after a local board sync. Success looks the binder up by the returned
 * transaction id. Failure marks the commit FAILED and publishes an ActionError.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.core.InteractorFactory
import app.interactor.ResultCallback
import app.interactor.TeamInteractor
import app.model2.Board

internal class SyncLocalBoardCallback(
    private val binder: Board,
    private val viewModel: ActionViewModel<*>,
) :
    ResultCallback<String> {

    override fun onSuccess(transactionId: String?) {
        Log.d(
            "ActionViewModel", "syncLocalBoard: success"
        )
        // A team interactor is created for each success; a null transaction id throws at the !!
        // before any lookup.
        val teamInteractor: TeamInteractor = InteractorFactory.getInstance().createTeamInteractor()
        // The query callback runs once the binder is looked up, and it finishes the commit.
        teamInteractor.queryBinderById(
            transactionId!!,
            QueryBinderCallback(binder, viewModel)
        )
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "syncLocalBoard: errorCode=%s, message=%s".format(errorCode, message)
        )
        // Unlike QueryBinderCallback's error path, this one reports the failure to the view model.
        viewModel.commitState.value = ActionState.FAILED
        viewModel.workflowEvents.value = ActionError(errorCode, message)
    }
}
