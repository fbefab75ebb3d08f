/*
 * View contract that adds rendering of completed actions with a has-more flag.
 */
package app.actions

import app.mvp.BaseView

interface ActionsView : BaseView {
    fun showCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean)
}
