/*
 * Finishes a commit after a binder lookup. Success posts a CREATE_ACTION_OBJ event, moves the
 * board to the returned board id and calls commit. Errors are only logged, and commit is not
 * called.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.event.ActionItem
import app.event.ActionItem.ActionType
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.UserBinder
import org.greenrobot.eventbus.EventBus

internal class QueryBinderCallback(
    private val binder: Board,
    private val viewModel: ActionViewModel<*>,
) :
    ResultCallback<UserBinder> {

    override fun onSuccess(userBinder: UserBinder) {
        Log.i(
            "ActionViewModel", "queryBinder: success==%s".format(userBinder)
        )
        // Posted before the reassignment, so the event carries the board's previous objectId.
        EventBus.getDefault().post(
            ActionItem(
                ActionType.CREATE_ACTION_OBJ, binder.objectId, userBinder
            )
        )
        binder.objectId = userBinder.boardId
        viewModel.commit()
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e(
            "ActionViewModel", "queryBinder: errorCode=%s, message=%s".format(errorCode, message)
        )
    }
}
