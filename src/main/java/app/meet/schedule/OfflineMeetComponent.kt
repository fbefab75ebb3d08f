/*
 * Lets the user set up an offline meet: a summary shows the location, and an input holds a title
 * that bindMeet and refreshMeetInfo copy into MeetInfo. addMeetPeer hands scheduling to an
 * activity-scoped ScheduleMeetViewModel and watches its meetState through ResultObserver. That
 * observer shows progress, then finishes the activity on success or shows an alert on any other
 * result. The context must be an AppCompatActivity, because the constructor and the observer both
 * cast it.
 */
package app.meet.schedule

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2

import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIHelper

import app.model2.Board
import app.model2.User
import app.model2.UserBinder
import contact.MeetInfo
import meet.component.MeetComponent
import meet.component.MeetComponent.ComponentListener
import resource.Resource
import invite.InviteRequest
import core.AppContext

/**
 * Setup component for the Offline Meets
 */
class OfflineMeetComponent(context: Context) : MeetComponent(context) {
    private var inputView: View? = null
    private var summaryView: View? = null
    private var titleInput: TextInputEditText? = null
    private var summaryText: TextView? = null
    private var resultObserver: ResultObserver? = null
    /**
     * Scoped to the activity, so every component built in the same activity gets the same
     * ScheduleMeetViewModel; the cast throws ClassCastException for any other context.
     */
    private val viewModel: ScheduleMeetViewModel =
        ViewModelProvider(context as AppCompatActivity)[ScheduleMeetViewModel::class.java]

    override fun release() {}

    /**
     * Add meet option components to the view
     *
     * @param container a view that contains all the meet specified components
     */
    override fun addJoinButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        // inflate the layout
        val inflater = LayoutInflater.from(context)
        summaryView = inflater.inflate(LayoutRes.layout_offline_meet_summary, container, true)
        summaryView?.let {
            // Holds the text that updateDetailView fills with the meet's location.
            summaryText = it.findViewById(ViewIds2.tv_location)
        }
    }

    override fun addStartButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        TODO("No options for offline meet")
    }

    override fun addActionButtons(container: ViewGroup, clickListener: ComponentListener?) {
        // inflate the layout
        val inflater = LayoutInflater.from(context)
        inputView = inflater.inflate(LayoutRes.layout_offline_meet_input, container, true)
        inputView?.let {
            // Until addActionButtons runs, titleInput is null, and toString on that null text
            // gives the string "null".
            titleInput = it.findViewById(ViewIds2.et_title)
        }
    }

    override fun isMeetEditable(meetInfo: MeetInfo, binderObject: Board): Boolean {
        val group = binderObject.userBoard
        // Editable only when the board's location differs from the meet title; TextUtils.equals
        // treats two nulls as equal, so both null means not editable.
        return !TextUtils.equals(group.location, meetInfo.title)
    }

    override fun bindMeet(meetInfo: MeetInfo) {
        meetInfo.apply {
            serviceType = "SERVICE_OFFLINE"
            title = titleInput?.text.toString()
            // Offline meets always have the waiting room turned off.
            waitingRoomEnabled = false
        }
    }

    /***
     * refresh current meet info
     */
    override fun refreshMeetInfo(meetInfo: MeetInfo): MeetInfo {
        // Only the title is carried over; every other field keeps MeetInfo's defaults.
        return MeetInfo().apply {
            title = titleInput?.text.toString()
        }
    }

    override fun addMeetPeer(
        meetInfo: MeetInfo, invitees: InviteRequest?, userBinder: UserBinder?,
        originalBoardId: String?,
        peerUser: User?, onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?
    ) {
        // Registers the observer once per component, so repeated calls don't add observers that
        // would each react to every state change. onSuccess and onFailure are not called here; the
        // result reaches the user through ResultObserver.
        if (resultObserver == null) {
            val observer = ResultObserver()
            resultObserver = observer
            viewModel.meetState.observe(
                context as AppCompatActivity,
                observer
            )
        }
        viewModel.scheduleMeet(meetInfo, invitees, userBinder, originalBoardId)
    }

    override fun updateDetailView(meet: UserBinder) {
        summaryText?.apply {
            // A null or empty location shows the no-location string instead.
            text = if (meet.location.isNullOrEmpty()) {
                this@OfflineMeetComponent.context.getString(StringRes.no_location)
            } else {
                meet.location
            }
        }
    }

    /**
     * Only the title is restored; ignoreOrgConfig and the meet's security fields do not affect
     * this component's views.
     */
    override fun applySecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Log.d("OfflineMeetComponent", "updateOptionsView: ")
        // Set the text input with the meet title
        titleInput?.setText(meetInfo.title)
    }

    override fun setEditable(editable: Boolean) {
        titleInput?.isEnabled = editable
    }

    private inner class ResultObserver : Observer<Resource<UserBinder>> {
        override fun onChanged(resource: Resource<UserBinder>) {
            // REQUESTING shows progress; COMPLETED shows a toast, finishes the activity and hides
            // progress; any other status hides progress and shows an unavailable alert.
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHelper.show(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    UIHelper.showToast(AppContext.getContext(), AppContext.getString(StringRes.meet_scheduled))
                    (context as AppCompatActivity).finish()
                    // Progress is hidden after finish() is requested.
                    ProgressHelper.hide()
                }
                else -> {
                    ProgressHelper.hide()
                    AndroidUtils.showUnavailableAlert(context)
                }
            }
        }
    }
}
