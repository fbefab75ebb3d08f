/*
 * Handles an edit of a recurring meet by scheduling a new meet built from the presenter's current
 * meet, instead of editing that meet in place. Non-host attendees are copied onto the new meet,
 * requested members are removed, and changed info is applied with the description and title
 * cleared. Added members are then invited, the recurring meet is tagged, and a bus event carrying
 * the new meet is posted before the view closes. Each bridge call is awaited in turn inside the
 * suspend run.
 */
package app.members

import app.event.BusEvent
import app.model2.BoardUser
import app.util2.UserCapUtil
import com.belrazo.util.Log
import contact.ContactInfo
import contact.MeetInfo
import org.greenrobot.eventbus.EventBus

internal class RecurringMeetInfoUpdateStep(
    private val presenter: MeetFlowEditPresenterImplNew,
    private val meetInfo: MeetInfo?,
    private val memberList: List<ContactInfo<*>>,
    private val removeList: List<BoardUser>,
) {
    private val view get() = presenter.view

    suspend fun run() {
        val binder = presenter.mMeet ?: return
        // Requires the presenter's subscriptions to exist; otherwise nothing runs.
        presenter.subscriptions ?: return
        val meetInfo = meetInfo ?: return
        Log.d(TAG, "updateRecurringMeetInfoWithTypeThis(), meeting info = {}", meetInfo)

        // check meet duration limit
        if (UserCapUtil.checkMeetDurationLimit(meetInfo.startDate.time - meetInfo.endDate.time)) {
            return
        }

        val memberList = ArrayList(memberList)
        val removeList = ArrayList(removeList)

        // Set before the schedule call, so it stays set even when scheduling returns null.
        presenter.deleted = true

        view?.showLoading()

        // step 1 - schedule a new meet
        val meetInfoToCreate = presenter.toMeetInfo(binder).apply {
            meetDescription = null
            title = ""
        }

        // A null schedule result hides loading and stops before any member or info changes are
        // made.
        val newMeet = presenter.scheduleMeetBridge(meetInfoToCreate) ?: run {
            view?.hideLoading()
            return
        }

        val invitees = ArrayList<ContactInfo<*>>()
        val groups = ArrayList<ContactInfo<*>>()
        // Hosts and the signed-in user are skipped. Because && binds tighter than ||, a user goes
        // to groups if it is a group type, or if status is non-zero and order is not 10; for
        // example, status 1 with order 10 goes to invitees.
        for (user in presenter.mAttendeeList) {
            if (user.isHost || user.isSignedInUser) {
                continue
            }
            if (user.isGroupType || user.status != 0 && user.order != 10) {
                groups += ContactInfo(user)
            } else {
                invitees += ContactInfo(user)
            }
        }
        // Both lists are invited to the new meet with the old boardId; the two calls differ only
        // in the third flag.
        presenter.preInviteMemberBridge(newMeet, invitees, true, true, binder.boardId)
        presenter.preInviteMemberBridge(newMeet, groups, false, true, binder.boardId)
        // step 2 - remove members from the new schedule
        if (removeList.isNotEmpty()) {
            presenter.removeMembersBridge(newMeet, removeList)
        }

        // step 3 - update basic info for new schedule
        if (presenter.hasMeetInfoChanged(meetInfo)) {
            val timeChanged = presenter.isTimeChanged(meetInfo, false)
            presenter.buildMeetInfoChangesBridge(meetInfo).apply {
                meetDescription = null
                title = ""
            }.let {
                presenter.updateMeetInfoBridge(newMeet, it, timeChanged, false)
            }
        }
        // step 4 - sending invitation
        if (memberList.isNotEmpty()) {
            presenter.preInviteMemberBridge(newMeet, memberList, false, false)
        }

        presenter.tagRecurringMeetBridge(true)

        // step 6 - notify listeners about the new schedule
        EventBus.getDefault().post(BusEvent(newMeet, 211))

        view?.also {
            it.hideLoading()
            it.setEditable(false)
            it.finish()
        }
    }

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }
}
