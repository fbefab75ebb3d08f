/*
 * Presenter contract covering the loaded group, the join action and two eligibility checks.
 */
package app.groupjoin

import app.mvp.Presenter
import app.model2.Group2

interface JoinPresenter : Presenter<JoinView, Void> {

    val groupObject: Group2

    fun startJoin()

    fun isAlreadyJoined(): Boolean

    fun isJoinAvailable(): Boolean
}
