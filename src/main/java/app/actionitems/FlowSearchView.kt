package app.actionitems

import app.model2.UserBinder
import app.mvp.BaseView

/** The flows list: the flows (and the flows matched by a member), more flows, or nothing found. */
interface FlowSearchView : BaseView {
    fun showFlows(flows: List<UserBinder>?, flowMembers: List<UserBinder>)
    fun appendFlows(flows: Collection<UserBinder>)
    fun showEmptyState()
}

/** The flows list under its screen's name. */
typealias FlowsView = FlowSearchView
