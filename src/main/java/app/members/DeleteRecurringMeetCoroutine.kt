/*
 * Deletes the current meet in one of two ways. A non-recurring meet with an original session key
 * goes straight to deleteNormalMeetBridge. Otherwise a copy is scheduled, attendees are re-invited
 * to it in two groups, the recurring tag is set and the new binder is passed to
 * deleteNormalMeetBridge.
 */
package app.members

import app.model2.UserBinder as Binder2
import com.belrazo.util.StringUtils
import contact.ContactInfo
import contact.MeetInfo

internal suspend inline fun MeetFlowEditPresenterImplNew.deleteRecurringMeet() {
    view?.showLoading()
    if (!mMeet.isRecurringMeet && !StringUtils.isEmpty(mMeet.getOriginalSessionKey())) {
        deleteNormalMeetBridge(mMeet)
    } else {
        val meetInfo: MeetInfo = toMeetInfo(mMeet)
        meetInfo.setSessionKey(null)
        meetInfo.setOriginalSessionKey("")
        val newBinder: Binder2? =
            scheduleMeetBridge(meetInfo)
        // When scheduling yields no binder, loading is hidden and editing restored, but unlike the
        // other paths the view stays open.
        if (newBinder == null) {
            view?.hideLoading()
            view?.setEditable(true)
            return
        }
        val joinedMembers: MutableList<ContactInfo<*>> = ArrayList()
        val invitedMembers: MutableList<ContactInfo<*>> = ArrayList()
        for (user in mAttendeeList) {
            if (!user.isHost && !user.isSignedInUser) {
                // Hosts and the signed-in user are skipped; a non-group user with status 0 or
                // order 10 is joined, and everyone else, including every group, is invited.
                if (!user.isGroupType && (user.status == 0 || user.order == 10)) {
                    joinedMembers.add(ContactInfo(user))
                } else {
                    invitedMembers.add(ContactInfo(user))
                }
            }
        }
        preInviteMemberBridge(
            newBinder, joinedMembers, true, true,
            mMeet.boardId
        )
        preInviteMemberBridge(
            newBinder, invitedMembers, false, true,
            mMeet.boardId
        )
        tagRecurringMeetBridge(true)
        deleteNormalMeetBridge(newBinder)
    }
    view?.hideLoading()
    view?.setEditable(true)
    view?.finish()
}
