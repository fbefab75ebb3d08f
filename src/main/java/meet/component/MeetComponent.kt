/*
 * Defines the base for a meeting-type component that binds MeetInfo to views, adds join, start and
 * action buttons, and runs meeting operations. Subclasses must supply binding, editing rules,
 * buttons and release. Scheduling, adding a peer, ending and joining default to calling onSuccess
 * at once, and the base never calls onFailure. getServiceType falls back to getSubtitle, whose
 * default is an empty string, and onAuthorized defaults to release.
 */
package meet.component

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import invite.InviteRequest
import app.model2.Board
import app.model2.User
import app.model2.UserBinder
import contact.MeetInfo

abstract class MeetComponent(
    protected val context: Context
) {

    abstract fun bindMeet(meetInfo: MeetInfo)

    abstract fun refreshMeetInfo(meetInfo: MeetInfo): MeetInfo

    abstract fun applySecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean)

    abstract fun setEditable(editable: Boolean)

    open fun getSubtitle(): String? = ""

    abstract fun isMeetEditable(meetInfo: MeetInfo, binderObject: Board): Boolean

    /**
     * The default only logs; subclasses that show a subtitle override it.
     */
    open fun updateSubtitleView() {
        Log.d("MeetComponent", "updateSubtitleView: ")
    }

    open fun updateDetailView(meet: UserBinder) {
        Log.d("MeetComponent", "updateDetailView: ")
    }

    abstract fun addJoinButton(container: ViewGroup, clickListener: View.OnClickListener?)

    abstract fun addStartButton(container: ViewGroup, clickListener: View.OnClickListener?)

    abstract fun addActionButtons(container: ViewGroup, clickListener: ComponentListener?)

    /**
     * Does nothing by default, so components without alerts leave the container untouched.
     */
    open fun bindAlertContainer(meetAlertContainer: ViewGroup) {
    }

    /**
     * Schedules a meet; the base implementation only reports success.
     */
    open fun scheduleMeet(
        meetInfo: MeetInfo,
        invitees: InviteRequest? = null,
        originalBoardId: String? = null,
        onSuccess: (() -> Unit)? = null,
        onFailure: ((Int, String) -> Unit)? = null
    ) {
        onSuccess?.invoke()
    }

    abstract fun release()

    /** The outside service this component signs in to (its sign-in provider name; empty if none). */
    open fun getServiceType(): String? = getSubtitle()

    /** The user has signed in to the service: the component reloads its account (see release). */
    open fun onAuthorized() {
        release()
    }

    open fun setSecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Log.d("MeetComponent", "setSecurityOption: ")
    }

    /**
     * Like the other operation defaults, this ignores every argument and reports success.
     */
    open fun addMeetPeer(
        meetInfo: MeetInfo,
        invitees: InviteRequest?,
        userBinder: UserBinder?,
        originalBoardId: String?,
        peerUser: User?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        onSuccess?.invoke()
    }

    open fun endMeet(
        meetInfo: MeetInfo,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        onSuccess?.invoke()
    }

    open fun joinMeeting(
        meetId: String,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        onSuccess?.invoke()
    }

    /**
     * Passed to addActionButtons so a subclass can report presses of its primary and secondary
     * buttons.
     */
    interface ComponentListener {
        fun onPrimaryAction()
        fun onSecondaryAction()
    }
}
