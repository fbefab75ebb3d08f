/*
 * Renders the custom body of a meet-request action card and routes its taps and confirmations to a
 * MeetRequestListener. bindMeetDetails rebuilds the custom layout on every call. For status 10 it
 * shows participants, topic, duration and a date picker, and stores the picked time on the confirm
 * button's tag. For status 30 it shows the booked meet card, an alert or a hidden placeholder.
 * onTransactionPerformed later passes the stored time to the listener, and tapping a booked meet
 * either opens its details directly or first fetches its flow item through a short-lived
 * BinderRepository.
 */
package app.docusign.view

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.call.util.MeetUtil
import app.color.ThemeColors
import contact.ContactInfo
import core.AppContext
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.model2.UserBinder as Binder2
import app.model2.BaseObject
import app.model2.FlowItem
import app.model2.Transaction
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import app.model2.User
import app.model2.UserTeam
import app.res.R
import app.scheduler.MeetRequest
import app.scheduler.TimeSlot
import app.evreza.StepViews
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.action.viewholder.MeetRequestListener
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import ddr.DdrUtil
import java.util.ArrayList
import java.util.Calendar

class MeetRequestActionView(
    context: Context,
    itemView: View,
    private val meetCallback: MeetRequestListener?
) : ActionDetailsViewHolder(context, itemView) {


    /**
     * Opens meet details once the flow item of a meet has been fetched. Whichever callback runs
     * releases the repository that onMeetClick created for this one request.
     */
    class MeetResponseCallback(
        private val owner: MeetRequestActionView,
        private val repo: BinderRepository, private val meet: Binder2,
    ) : ResultCallback<FlowItem> {
        override fun onSuccess(flowItem: FlowItem) {
            MeetUtil.openBinderFlowMeetDetails(owner.context, flowItem)
            repo.release()
        }

        /**
         * A failed fetch still opens details, using the meet itself instead of its flow item.
         */
        override fun onError(errorCode: Int, errorMessage: String?) {
            MeetUtil.openMeetDetails(owner.context, meet)
            repo.release()
        }
    }

    /**
     * Forwards a tap on the participant strip to the listener with the full contact list; with no
     * listener the tap does nothing.
     */
    private fun onUserListClick(
        owner: MeetRequestActionView, userList: List<ContactInfo<*>>?,
        view: View?,
    ) {
        if (owner.meetCallback != null) {
            owner.meetCallback!!.openParticipantPicker(userList)
        }
    }

    /**
     * A null meet does nothing. A meet with no original board id opens its details straight away.
     * Otherwise a new repository is created, pointed at the original board and asked for the
     * meet's flow item, and MeetResponseCallback opens the details.
     */
    private fun onMeetClick(meet: Binder2?, owner: MeetRequestActionView, v: View?) {
        if (meet != null) {
            if (TextUtils.isEmpty(meet.meetOriginalBoardId)) {
                MeetUtil.openMeetDetails(owner.context, meet)
            } else {
                //fetch flow of the meet to open meet details
                val repo: BinderRepository = BinderController()
                repo.addBinderListener(null)
                // The summary request for the original board is issued before the item fetch. The
                // !! relies on the emptiness check above, which also rules out null.
                repo.fetchBinderSummary(meet.meetOriginalBoardId!!, null)
                repo.fetchItem(meet, MeetResponseCallback(owner, repo, meet))
            }
        }
    }


    /**
     * Appends one custom-styled, disabled button labelled with the meet request text to the
     * secondary buttons, after the base class has set up its disabled buttons.
     */
    override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        val button = createActionButton(true, false)
        getSecondaryButtonsLayout()!!.addView(button)
        button.setText(R.string.meet_request_action)
    }


    /**
     * Rebuilds the custom section for the bound object from the request data, time slots, booked
     * meet and flags the caller supplies. Only type 40 objects get any content, and baseObject
     * must be a Transaction or the cast below throws.
     */
    fun bindMeetDetails(
        meetResultData: MeetRequest?,
        availabilities: List<TimeSlot>?,
        meet: Binder2?,
        isMeetDelete: Boolean,
        isViewer: Boolean,
        userList: List<ContactInfo<*>>?,
        availabilitiesReady: Boolean,
        noAvailabilitiesByRole: Boolean,
    ) {
        // Views from the previous bind are removed first, so repeated binds on a reused holder
        // don't stack cards.
        customLayout.removeAllViews()
        customLayout.visibility = View.VISIBLE
        // True when any step's assignee is the current user according to StepViews; it decides
        // below whether the slot picker appears.
        val isUserAssignee = (baseObject as Transaction).steps.any{ StepViews.isUserAssignee(it.assignee) }
        if (baseObject.type == 40) {
            // sub type 10 picks a time slot, 30 shows the booked meet
            if (baseObject.statusCode == 10) {
                val view = LayoutInflater.from(context).inflate(R.layout.mr_service_item, null)
                customLayout.addView(view)
                val tvDescription = view.findViewById<FlexibleRichTextView>(R.id.tvDescription)
                val llMeetDescription = view.findViewById<LinearLayout>(R.id.llMeetDescription)
                val datePickerView = view.findViewById<MrDatePickerView>(R.id.datePickerView)
                val tvDuration = view.findViewById<TextView>(R.id.tvDuration)
                val tvAttendance = view.findViewById<TextView>(R.id.tvAttendance)
                val mxCoverView = view.findViewById<MXCoverView>(R.id.mxCoverView)
                val viewNoAvailable = view.findViewById<View>(R.id.llMrNoAvailableTime)
                val datePickerDivider = view.findViewById<View>(R.id.datePickerDivider)
                // Each contact becomes a User or a UserTeam for the avatar grid, and any other
                // object becomes an empty User, so the grid keeps one cell per contact. Each +
                // builds a new list.
                var users: List<BaseObject?> = ArrayList<BaseObject?>()
                if (userList != null) {
                    for (contactInfo in userList) {
                        if (contactInfo.obj is User) {
                            users = users + (contactInfo.obj as User)
                        } else if (contactInfo.obj is UserTeam) {
                            users = users + (contactInfo.obj as UserTeam)
                        } else {
                            users = users + (User())
                        }
                    }
                }
                ParticipantViewBinder.showItemsGrid(mxCoverView, users)
                // The click target is looked up on the holder's itemView, not on the inflated
                // layout, and it reports the original contact list rather than the converted one.
                itemView.findViewById<View>(R.id.llParticipantContainer)
                    .setOnClickListener({ view ->
                        this.onUserListClick(
                            this,
                            userList,
                            view
                        )
                    })

                // Counts every contact, including those shown as empty Users; a null list gives 0
                // attendees.
                val usersCount = userList?.size ?: 0
                if (meetResultData != null) {
                    val user = MyProfileInteractorImpl.getInstance().currentUser
                    // an action outside a workflow has no variables to fill in
                    val topic = if (baseObject.workflow == null) meetResultData.details?.topic ?: baseObject.title
                    else DdrUtil.replaceVariables(
                        meetResultData.details?.topic ?: baseObject.title,
                        user.isClientUser,
                        baseObject.workflow,
                        bgColor = ThemeColors.getColor(tvDescription, R.color.ddr_primary),
                        textColor = ThemeColors.getColor(tvDescription, R.color.ddr_secondary),
                        warningTextColor = ThemeColors.getColor(tvDescription, R.color.ddr_tertiary)
                    )
                    // A non-empty topic wins. Otherwise the title is used for self users or when
                    // the object matches the search filter; in any other case the empty topic
                    // stays and the description row is hidden below.
                    val description = if (!TextUtils.isEmpty(topic))
                        topic
                    else
                        if (user.isSelf || BinderActionUtil.matchesSearchFilter(baseObject))
                            baseObject.title
                        else
                            topic
                    if (TextUtils.isEmpty(description)) {
                        llMeetDescription.visibility = View.GONE
                    } else {
                        llMeetDescription.visibility = View.VISIBLE
                    }
                    tvDescription.text = description
                    // duration is treated as milliseconds, and integer division gives whole
                    // minutes: 1,800,000 / 60 / 1000 = 30, while 90,000 truncates to 1.
                    tvDuration.text = context.getString(
                        R.string.duration_in_minutes,
                        (meetResultData.duration / 60) / 1000
                    )
                    tvAttendance.text = AppContext.getQuantityString(
                        R.plurals.attendees,
                        usersCount,
                        usersCount
                    )
                }
                // Worked case: with a workflow, item status 10, not the requester and not failed,
                // isActionShowing is false, so an assignee sees the picker. Status 100 or 101
                // shows it regardless of these flags.
                val isActionShowing = baseObject.workflow != null && (
                        getItemStatus() != 10 || baseObject.isRequester || isFailed()
                        )
                val showSelected =
                    if (status == 100 || status == 101) true else !isActionShowing && isUserAssignee
                if (showSelected) {
                    if (datePickerDivider != null) {
                        datePickerDivider.visibility = View.VISIBLE
                    }
                    if (viewNoAvailable != null) {
                        viewNoAvailable.visibility = View.VISIBLE
                    }
                    if (datePickerView != null) {
                        // The host activity must be a FragmentActivity or this cast throws.
                        datePickerView.fragmentManager =
                            (activity as FragmentActivity).supportFragmentManager
                        // The picker stays hidden while its listener, slots and selectability are
                        // set, and it is shown only afterwards.
                        datePickerView.visibility = View.GONE
                        datePickerView.setMListener(object : MrDatePickerView.Listener {
                            override fun onClear() {
                                if (meetCallback != null) {
                                    meetCallback!!.onSlotsCleared()
                                }
                            }

                            override fun onTimeSelected(time: Long) {
                                // Confirm is enabled only when the selection is non-empty and
                                // actions are enabled. The time kept in the tag is read back as a
                                // Long in onTransactionPerformed.
                                confirmButton?.setEnabled(
                                    !datePickerView.selectionTracker.getSelection().isEmpty() && this@MeetRequestActionView.mActionEnabled
                                )
                                confirmButton?.tag = time
                            }
                        })
                        datePickerView.setAvailabilities(availabilities)
                        // When the slots aren't ready yet the picker reloads; otherwise the
                        // supplied list is used as it is.
                        if (!availabilitiesReady) {
                            datePickerView.reload()
                        }
                        datePickerView.isSelectable = true
                        datePickerView.visibility = View.VISIBLE
                        // Replaces the empty-slot message when status is 100 or the caller reports
                        // no availabilities because of roles.
                        if (status == 100 || noAvailabilitiesByRole) {
                            val noAvailabilityText = context.getString(R.string.slots_after_the_roles_are_assigned)
                            datePickerView.setNoSlotsText(noAvailabilityText)
                        }
                    }
                } else {
                    if (datePickerView != null) {
                        datePickerView.visibility = View.GONE
                    }
                    if (datePickerDivider != null) {
                        datePickerDivider.visibility = View.GONE
                    }
                    if (viewNoAvailable != null) {
                        viewNoAvailable.visibility = View.GONE
                    }
                }
            } else if (baseObject.statusCode == 30) {
                // Order matters: a signature in progress hides the section even for a deleted
                // meet, and a deleted meet shows only the alert before the viewer check is
                // reached.
                if (BinderActionUtil.isSignatureInProgress(baseObject)) {
                    customLayout.visibility = View.GONE
                } else if (isMeetDelete) {
                    alertTextView.visibility = View.VISIBLE
                    alertTextView.text = context.getString(R.string.meet_deleted)
                    customLayout.visibility = View.GONE
                } else if (!isViewer) {
                    val view = LayoutInflater.from(context).inflate(R.layout.ac_step_meet, null)
                    customLayout.addView(view)
                    val tvMonth = view.findViewById<TextView>(R.id.tvMonth)
                    val tvDay = view.findViewById<TextView>(R.id.tvDay)
                    val tvTime = view.findViewById<TextView>(R.id.tvTime)
                    val tvTopic = view.findViewById<TextView>(R.id.tvTopic)
                    val viewInfo = view.findViewById<View>(R.id.viewInfoArea)
                    val ivReplayRecording = view.findViewById<View>(R.id.ivReplayRecording)
                    // A null meet leaves the inflated card with its layout defaults, but the card
                    // is still clickable.
                    if (meet != null) {
                        tvTopic.text = meet.displayName
                        val calendar = Calendar.getInstance()
                        // Day and month come from the meet's sort time, while the time range below
                        // uses its start and end. %td gives a two-digit day such as 05, and %tb
                        // gives the default locale's short month name.
                        calendar.timeInMillis = BinderUtil.getMeetSortTime(meet)
                        val dateDay = String.format("%td", calendar)
                        tvDay.text = dateDay
                        val dateMonth = String.format("%tb", calendar)
                        tvMonth.text = dateMonth
                        val mrStartTime = BinderUtil.getMeetStartTime(meet)
                        val mrEndTime = BinderUtil.getMeetEndTime(meet)
                        val startTimeStr = DateUtils.formatDateTime(
                            context, mrStartTime,
                            DateUtils.FORMAT_SHOW_TIME or AndroidUtils.is24HourFormatFlag(context)
                        )
                        val endTimeStr = DateUtils.formatDateTime(
                            context, mrEndTime,
                            DateUtils.FORMAT_SHOW_TIME or AndroidUtils.is24HourFormatFlag(context)
                        )
                        tvTime.text = AppContext.getString(
                            R.string.time_range,
                            startTimeStr,
                            endTimeStr
                        )
                        // An rsvpStatus of 20 greys out the card and strikes through the topic.
                        // Any other value restores the enabled look, so a reused view doesn't keep
                        // the old styling.
                        if (meet.rsvpStatus == 20) {
                            tvTopic.isEnabled = false
                            tvTime.isEnabled = false
                            tvMonth.isEnabled = false
                            tvDay.isEnabled = false
                            tvTopic.paintFlags = tvTopic.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            viewInfo.setBackgroundResource(R.drawable.ic_bg_step_info_area_invalid)
                        } else {
                            tvTopic.isEnabled = true
                            tvTime.isEnabled = true
                            tvMonth.isEnabled = true
                            tvDay.isEnabled = true
                            // ANDing with the inverted flag clears only the strike-through bit and
                            // leaves the other paint flags as they are.
                            tvTopic.paintFlags = tvTopic.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG
                                .inv()
                            viewInfo.setBackgroundResource(R.drawable.ic_bg_step_info_area)
                        }
                        val host = meet.host
                        // The replay icon shows only when the signed-in user hosts the meet and
                        // hasParticipants() is false; a null host hides it.
                        val enableRecord = host != null && host.isSignedInUser
                        ivReplayRecording.visibility =
                            if (meet.hasParticipants() || !enableRecord) View.GONE else View.VISIBLE
                    }
                    // Set even when meet is null, in which case onMeetClick does nothing.
                    viewInfo.setOnClickListener { view ->
                        this.onMeetClick(
                            meet,
                            this,
                            view
                        )
                    }
                } else {
                    // Viewers get a placeholder layout instead of the meet details.
                    val view = LayoutInflater.from(context).inflate(R.layout.ac_step_meet_hidden, null)
                    customLayout.addView(view)
                }
            }
        }
    }

    /**
     * Every bind outside a reassignment tells the listener to clear its selected slots.
     */
    override fun bind(position: Int) {
        super.bind(position)
        if (!isReassigning && meetCallback != null) {
            meetCallback!!.onSlotsCleared()
        }
    }

    /**
     * Only the confirm action is forwarded, with the time the picker listener stored on the
     * button's tag. Other action types are ignored here.
     */
    override fun onTransactionPerformed(
        button: Button, transaction: Transaction,
        step: TransactionStep, action: Action,
    ) {
        if (action.type == "ACTION_TYPE_CONFIRM") {
            if (meetCallback != null) {
                meetCallback!!.onMeetRequestConfirmed(button.tag as Long)
            }
        }
    }
}
