/*
 * View contract that receives your-turn and pending lists with has-more flags, plus a refresh
 * request.
 */
package app.actions

import app.mvp.BaseView

interface BinderActionsView : BaseView {
    fun setDataList(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean = false, hasMoreYourTurn: Boolean = false)
    fun refreshActions()
}
