/*
 * Declares the callbacks a presenter uses to drive the notifications screen: full, appended,
 * replaced or cleared lists of notifications (some with their workspaces), the error, retry,
 * accept and unavailable dialogs, and navigation into a flow or a meet.
 */
package app.notification

import app.model2.BaseObject
import app.model2.FlowItem
import app.model2.Notification2
import app.model2.UserBinder
import app.mvp.BaseView

interface NotificationsView : BaseView {
    fun showNotifications(userNotifications: List<Notification2>,workspaces: List<UserBinder>)
    fun appendNotifications(userNotifications: List<Notification2>,workspaces: List<UserBinder>)
    fun replaceNotifications(userNotifications: List<Notification2>)
    fun clearNotifications(userNotifications: List<Notification2>)
    fun showErrorDialog(isNetWorkError: Boolean)
    fun showRetryDialog(baseObject: BaseObject?, userNotification: Notification2, isNetWorkError: Boolean)
    fun showAcceptDialog(userNotification: Notification2, isNetWorkError: Boolean)
    fun showUnavailableDialog(userNotification: Notification2)

    fun openBinder(binderFlow: FlowItem?)
    fun openMeet(meet: UserBinder)
}
