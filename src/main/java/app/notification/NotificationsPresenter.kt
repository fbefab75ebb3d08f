/*
 * Declares what the notifications screen asks of its presenter: opening the object or workflow
 * step behind a notification, confirming, dismissing or skipping notifications, binding a
 * coroutine scope, stopping listening, and finding the team or relation a notification refers to.
 */
package app.notification

import app.model2.BinderInfo
import app.model2.BaseObject
import app.model2.Notification2
import app.model2.UserTeam
import app.model2.WorkflowStep
import app.mvp.Presenter
import kotlinx.coroutines.CoroutineScope

interface NotificationsPresenter : Presenter<NotificationsView,Void> {
    fun openWorkflowStep(workflowStep: WorkflowStep, userNotification: Notification2)
    fun skipNotifications()
    fun confirmNotification(userNotification: Notification2)
    fun dismissNotification(userNotification: Notification2)
    fun bindScope(scope: CoroutineScope)
    fun stopListening()
    fun getTeamForNotification(userNotification: Notification2, scope: CoroutineScope): UserTeam?
    fun openBaseObject(baseObject: BaseObject?, userNotification: Notification2)
    fun findRelation(userId: String): BinderInfo?
}
