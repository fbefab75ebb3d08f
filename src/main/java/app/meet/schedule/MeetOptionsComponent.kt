/*
 * Lets the user set up a default meet and shows its link, recording, security and audio, video and
 * share options. addJoinButton and addStartButton inflate two layouts into the caller's containers
 * and keep references to their views; until they run, every view field stays null and later
 * updates do nothing through the safe calls. applySecurityOption pushes a MeetInfo into the views,
 * while bindMeet and refreshMeetInfo read the switches back into a MeetInfo. Audio and video are
 * gated twice by the advanced-meeting ACL flag: once for row visibility and again when their
 * values are read.
 */
package app.meet.schedule

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import app.model2.Board
import app.model2.UserBinder
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.callbacks.WaitingRoomAudience
import app.workspace.MepCoreManager
import app.interactor.MyProfileInteractorImpl
import meet.MeetLinkBuilder
import contact.MeetInfo
import meet.component.MeetComponent
import meet.component.MeetComponent.ComponentListener

import java.net.URLDecoder

/**
 * Setup component for the default meets
 */
class MeetOptionsComponent(context: Context) : MeetComponent(context) {
    private var recordOptionsView: View? = null
    private var linkView: View? = null
    private var recordStatusText: TextView? = null
    private var statusText: TextView? = null
    private var recordSwitch: SwitchCompat? = null
    private var audioSwitch: SwitchCompat? = null
    private var videoSwitch: SwitchCompat? = null
    private var shareSwitch: SwitchCompat? = null
    private var inviteView: View? = null
    private var meetLinkText: TextView? = null
    private var copyLinkButton: ImageView? = null

    /**
     * Read from the ACL manager on every access rather than cached, so visibility and the values
     * read reflect the flag at the moment of each call.
     */
    private val isAdvancedEnabled: Boolean
        get() {
            val manager = MepCoreManager.getInstance().aclManager
            return manager.isAdvancedMeetingEnabled
        }

    override fun release() {}

    /**
     * Add meet option components to the view
     *
     * @param container a view that contains all the meet specified components
     */
    override fun addJoinButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        // inflate the layout
        val inflater = LayoutInflater.from(context)
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container and these IDs must not clash with other views in it.
        linkView = inflater.inflate(LayoutRes.layout_meet_link, container, true)
        linkView?.let {
            // get UI views
            meetLinkText = it.findViewById(ViewIds2.tv_meet_link)
            copyLinkButton = it.findViewById(ViewIds2.iv_copy_link)
            // The copy button shares the caller's listener; updateMeetLink stores the raw personal
            // room URL, or an empty string, in its tag for that listener to read.
            copyLinkButton?.setOnClickListener(clickListener)
        }
    }

    override fun addStartButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        // inflate the layout
        val inflater = LayoutInflater.from(context)
        recordOptionsView = inflater.inflate(LayoutRes.layout_meet_options, container, true)
        recordOptionsView?.let {
            //set up the meet record option
            recordStatusText = it.findViewById(ViewIds2.tv_record_status)
            statusText = it.findViewById(ViewIds2.tv_security_status)
            recordSwitch = it.findViewById(ViewIds2.switch_record)
            // Set up audio, video and share options
            audioSwitch = it.findViewById(ViewIds2.switch_audio)
            // Hiding the row is not enough on its own: bindMeet and refreshMeetInfo also force
            // audio and video to false when the flag is off, so a hidden switch's checked state
            // never reaches MeetInfo.
            it.findViewById<View>(ViewIds2.layout_audio_option).visibility =
                if (isAdvancedEnabled) View.VISIBLE else View.GONE
            videoSwitch = it.findViewById(ViewIds2.switch_video)
            it.findViewById<View>(ViewIds2.layout_video_option).visibility =
                if (isAdvancedEnabled) View.VISIBLE else View.GONE
            shareSwitch = it.findViewById(ViewIds2.switch_share)
            // Add invitation list view
            inviteView = it.findViewById(ViewIds2.layout_invite)
            // The invite row reuses the same click listener passed for the start button.
            inviteView?.setOnClickListener(clickListener)
        }
    }

    override fun addActionButtons(container: ViewGroup, clickListener: ComponentListener?) {}
    /**
     * Default meets are editable whatever the meet info or board.
     */
    override fun isMeetEditable(meetInfo: MeetInfo, binderObject: Board): Boolean {
        return true
    }

    override fun bindMeet(meetInfo: MeetInfo) {
        meetInfo.apply {
            // Overwrites any service type already on the MeetInfo.
            serviceType = "SERVICE_DEFAULT"
            // Recording is on only if the MeetInfo already allows it and the switch is checked;
            // for example, recordingEnabled false with the switch checked yields false. A null
            // switch counts as unchecked.
            recordingOn = recordingEnabled && recordSwitch?.isChecked == true
            // Add audio and video setup
            audioEnabled = isAdvancedEnabled && audioSwitch?.isChecked == true
            videoEnabled = isAdvancedEnabled && videoSwitch?.isChecked == true
            shareEnabled = shareSwitch?.isChecked == true
        }
    }

    /***
     * refresh current meet info
     */
    override fun refreshMeetInfo(meetInfo: MeetInfo): MeetInfo {
        // Builds a new MeetInfo rather than changing the argument: policy fields are copied from
        // the input and the toggles come from the switches. Every other field keeps MeetInfo's
        // defaults.
        return MeetInfo().apply {
            recordingEnabled = meetInfo.recordingEnabled
            recordLocked = meetInfo.recordLocked
            recordingOn = meetInfo.recordingEnabled && recordSwitch?.isChecked == true
            audioEnabled = isAdvancedEnabled && audioSwitch?.isChecked == true
            videoEnabled = isAdvancedEnabled && videoSwitch?.isChecked == true
            shareEnabled = shareSwitch?.isChecked == true
            inviteOnly = meetInfo.inviteOnly
            passwordRequired = meetInfo.passwordRequired
            waitingRoomEnabled = meetInfo.waitingRoomEnabled
            waitingRoomAudience = meetInfo.waitingRoomAudience
        }
    }

    override fun setSecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        val clonedGroup = MepCoreManager.getInstance().groupManager.group
        // Order sets priority: the organization's invite-only, then its password setting (both
        // skipped when ignoreOrgConfig is true), then the meet's waiting room, password and
        // invite-only. For example, a meet with both a waiting room and a password shows the
        // waiting-room text.
        if (clonedGroup.isPrivateMeetEnabled && !ignoreOrgConfig) {
            statusText?.text = context.resources.getString(StringRes.invite_only)
        } else if (clonedGroup.isMeetPasswordEnabled && !ignoreOrgConfig) {
            statusText?.text = context.resources.getString(StringRes.password_required)
        } else if (meetInfo.waitingRoomEnabled) {
            // If the waiting room is on but the audience matches neither value, the status text
            // keeps whatever it showed before.
            if (meetInfo.waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.value) {
                statusText?.setText(StringRes.waiting_room_guests)
            } else if (meetInfo.waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value) {
                statusText?.setText(StringRes.waiting_room_everyone)
            }
        } else if (meetInfo.passwordRequired) {
            statusText?.text = context.resources.getString(StringRes.password_required)
        } else if (meetInfo.inviteOnly) {
            statusText?.text = context.resources.getString(StringRes.invite_only)
        } else {
            statusText?.text = context.resources.getString(StringRes.meet_security_none)
        }
    }

    override fun updateDetailView(meet: UserBinder) {
        // The base class updates the common details first; only the link is specific to this
        // component.
        super.updateDetailView(meet)
        // update the meet link
        updateMeetLink(meet)
    }

    private fun buildMeetLink(meet: UserBinder): String {
        val manager = MepCoreManager.getInstance().groupManager
        return MeetLinkBuilder.createMeetingLink(meet.meetSessionKey, manager.appConfig.isUniversal)
    }

    /**
     * Set the meet link to UI.
     */
    private fun updateMeetLink(meet: UserBinder) {
        Log.d("MoxoMeetComponent", "setMeetLink:")
        // check whether the given meet is the current one
        val current = MyProfileInteractorImpl.getInstance().personalMeetRoom
        // True only when a personal meet room exists and its session key equals this meet's key.
        val isCurrent = current != null && current.meetSessionKey == meet.meetSessionKey
        meetLinkText?.apply {
            // For the current meet, the link text shows the URL-decoded personalMeetRoomUrl instead of a
            // built link. If decoding throws, the text shows the raw personalMeetRoomUrl.
            if (isCurrent) {
                try {
                    text = URLDecoder.decode(
                        MyProfileInteractorImpl.getInstance().personalMeetRoomUrl,
                        "UTf-8"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    text = MyProfileInteractorImpl.getInstance().personalMeetRoomUrl
                }
            } else {
                text = buildMeetLink(meet)
            }
        }

        // The tag holds the raw, undecoded personalMeetRoomUrl for the current meet and an empty string
        // otherwise.
        copyLinkButton?.apply {
            if (isCurrent) {
                tag = MyProfileInteractorImpl.getInstance().personalMeetRoomUrl
            } else {
                tag = ""
            }
        }
    }

    private fun updateRecordOptions(meetInfo: MeetInfo) {
        Log.d("MoxoMeetComponent", "setRecordOptions: isRecordingEnabled=" + meetInfo.recordingEnabled)
        val optionsContainer = recordOptionsView?.findViewById<View>(ViewIds2.layout_record_options)
        // Hides the whole record block when recording is not allowed, but the switch and text
        // below are still updated.
        optionsContainer?.visibility = if (meetInfo.recordingEnabled) View.VISIBLE else View.GONE

        // A locked recording always shows the switch checked and disabled, whatever recordingOn
        // says.
        if (meetInfo.recordLocked) {
            recordStatusText?.apply {
                text = context.resources.getString(StringRes.recording_locked)
                isEnabled = false
            }
            recordSwitch?.apply {
                isEnabled = false
                isChecked = true
            }
        } else {
            recordSwitch?.apply {
                isChecked = meetInfo.recordingOn
                isEnabled = true
            }
            recordStatusText?.apply {
                text = context.resources.getString(StringRes.record_meeting)
                isEnabled = true
            }
        }
    }

    private fun updateToggles(meetInfo: MeetInfo) {
        // Update audio, video and share toggles
        audioSwitch?.apply {
            isChecked = meetInfo.audioEnabled
        }
        videoSwitch?.apply {
            isChecked = meetInfo.videoEnabled
        }
        shareSwitch?.apply {
            isChecked = meetInfo.shareEnabled
        }
    }

    override fun applySecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Log.d("MoxoMeetComponent", "updateOptionsView: ")

        // Each call re-reads the organization group inside setSecurityOption, so the status text
        // follows the current org settings.
        updateRecordOptions(meetInfo)
        setSecurityOption(meetInfo, ignoreOrgConfig)
        updateToggles(meetInfo)
    }

    /**
     * updateRecordOptions sets the record switch's enabled state itself, so calling
     * applySecurityOption after this can change what this set for that switch.
     */
    override fun setEditable(editable: Boolean) {
        audioSwitch?.isEnabled = editable
        videoSwitch?.isEnabled = editable
        shareSwitch?.isEnabled = editable
        recordSwitch?.isEnabled = editable
    }
}
