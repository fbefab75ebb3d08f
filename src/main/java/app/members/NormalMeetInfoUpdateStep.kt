/*
 * Applies edits to a single, non-recurring meet through the presenter's bridge calls and then
 * closes the edit view. A non-owner can only remove and invite members. An owner must first pass
 * the duration-limit check, then removes members, resets a passed repeat end, pushes the changed
 * meet info, invites members and updates the reminder. The view is read from the presenter on each
 * access, so a null view only skips the UI calls.
 */
package app.members

import app.call.util.MeetUtil
import app.model2.BoardUser
import app.util2.UserCapUtil
import com.belrazo.util.Log
import contact.ContactInfo
import contact.MeetInfo

internal class NormalMeetInfoUpdateStep(
    private val presenter: MeetFlowEditPresenterImplNew,
    private val meetInfo: MeetInfo,
    private val memberList: List<ContactInfo<*>>,
    private val removeList: List<BoardUser>,
) {
    private val view get() = presenter.view

    suspend fun run() {
        Log.d(TAG, "updateNormalMeetInfo(), meeting info = {}", meetInfo)

        view?.showLoading()

        // Copies the constructor lists, so the bridge calls receive new ArrayList instances rather
        // than the caller's lists.
        val memberList = ArrayList(memberList)
        val removeList = ArrayList(removeList)

        // Every later call targets this meet, so if it is null nothing is updated.
        val binder = presenter.mMeet ?: return

        if (!binder.isOwner) {
            // for non-host
            if (removeList.isNotEmpty()) {
                presenter.removeMembersBridge(binder, removeList)
            }
            if (memberList.isNotEmpty()) {
                presenter.preInviteMemberBridge(binder, memberList, false, false)
            }
            finishUpdate()
            return
        }

        // check meet duration limit
        if (UserCapUtil.checkMeetDurationLimit(meetInfo.startDate.time - meetInfo.endDate.time)) {
            // When the limit check reports true, only the spinner is cleared; the view stays open
            // and editable, and nothing is sent.
            view?.hideLoading()
            return
        }

        // for host only
        if (removeList.isNotEmpty()) {
            presenter.removeMembersBridge(binder, removeList)
        }

        // Called before isTimeChanged and buildMeetInfoChangesBridge read meetInfo, so any reset
        // it makes is included in the update.
        MeetUtil.resetRepeatEndIfPassed(meetInfo.binderId, meetInfo)

        val timeChanged = presenter.isTimeChanged(meetInfo, false)
        val meetInfoParam = presenter.buildMeetInfoChangesBridge(meetInfo)
        // The change set and the time-changed flag both come from the edited meetInfo.
        presenter.updateMeetInfoBridge(binder, meetInfoParam, timeChanged, false)

        // send invitation
        if (memberList.isNotEmpty()) {
            presenter.preInviteMemberBridge(binder, memberList, false, false)
        }

        // update reminder duration
        if (meetInfo.reminderInterval != binder.reminderInterval) {
            presenter.setUserRemindBridge(meetInfo.reminderInterval)
        }

        finishUpdate()
    }

    /**
     * Shared by the non-owner and owner paths to hide loading, lock editing and close the view.
     */
    private fun finishUpdate() {
        view?.hideLoading()
        view?.also {
            it.setEditable(false)
            it.finish()
        }
    }

    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }
}
