package app.meets

import agenda.ScheduleView
import android.content.Context
import android.widget.Toast
import app.model2.UserBinder
import contact.DateSlot
import contact.MeetSlot
import invite.InviteRequest
import java.util.Date

/**
 * The view of the meet actions (accept, decline, start) the project's meet list sends through
 * MeetListViewModel: it only has messages to show; the list itself is refreshed by the view model.
 */
class MeetsActionHandler(private val context: Context) : ScheduleView {
    override fun showMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showError(errorCode: Int, message: String?) {
        showMessage(message)
    }

    // The list and page callbacks concern the calendar screens' own lists.
    override fun onRefreshDone() {}
    override fun showTitle(text: String?) {}
    override fun onNoData() {}
    override fun hideEmptyState() {}
    override fun showUsers(users: List<UserBinder>?) {}
    override fun showSelectedUsers(selectedItems: List<UserBinder>?) {}
    override fun showInvitees(invitees: List<UserBinder>?) {}
    override fun addInvitee(invitees: UserBinder?) {}
    override fun removeInvitee(invitees: UserBinder?) {}
    override fun showInvitee(inviteRequest: InviteRequest?) {}
    override fun showMeetList(meets: List<MeetSlot>?, monthStart: Int) {}
    override fun showMeetPage(meets: List<MeetSlot>?, scheduleMonth: Int) {}
    override fun showContactPage(meets: List<DateSlot>?, currentMonth: Int) {}
    override fun showMemberPage(members: List<DateSlot>?, currentMonth: Int) {}
    override fun showDate(date: Date?) {}
    override fun showLoading() {}
}
