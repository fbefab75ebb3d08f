/*
 * Provides the Zoom version of the meeting component: it inflates action, record-option, link and
 * alert views into containers the host passes in, and drives Zoom account state through the
 * activity-scoped ZoomMeetViewModel. Adding the action buttons calls release(), which requests an
 * access token into meetSettings; updateSubtitle then loads the account settings, and the settings
 * observer marks the component connected and fits the record controls to what the account allows.
 * The busy, connected and noSession flags set along that path gate scheduleMeet and endMeet, which
 * send requests and report through LiveData observers. bindMeet and refreshMeetInfo copy the
 * switch state back into MeetInfo, and the alert's Disconnect link disconnects the account and
 * starts the token request again.
 */
package app.meet.schedule

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import agenda.dpToPx
import app.call.util.MeetUtil
import app.color.ThemeColors
import app.model2.Board
import app.model2.User
import app.model2.UserBinder
import app.members.SingleChoiceAdapter
import app.res.ColorRes
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.workspace.MepCoreManager
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.talmelor.central.auth.AuthConstants
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import contact.MeetInfo
import dialog.AlertDialogBuilder
import invite.InviteRequest
import kotlinx.coroutines.launch
import common.Logger
import meet.component.MeetComponent
import meet.component.MeetComponent.ComponentListener
import resource.Resource
import resource.Resource.ResourceStatus
import span.ColorClickableSpan
import app.zoom.ZoomClient
import zoom.ZoomMeetViewModel
import zoomapi.AccessTokenResponse.Token
import zoomapi.MeetRequestCallback
import integration.model.ZoomMeetingResponse
import zoomapi.ZoomSettingsResponse
import integration.model.ZoomUserInfo

/**
 * The context must be an AppCompatActivity: init, release and the meeting calls cast it, and both
 * view models are scoped to that activity, so other components in the same activity share their
 * state.
 */
class ZoomMeetComponent(context: Context) : MeetComponent(context) {
    private var meetContainer: View? = null
    private var startButtonContainer: View? = null
    /**
     * Shown while the token or settings load, or after a start click; onStartClick ignores taps
     * while it is shown.
     */
    private var loadingIndicator: CircularProgressIndicator? = null
    private var startView: TextView? = null
    /**
     * Shown when no token came back, or when scheduling or ending is tried while not connected.
     */
    private var retryView: View? = null
    /**
     * Connected or not-connected badge, coloured and worded by updateConnectionState.
     */
    private var statusView: TextView? = null
    private var subtitleView: TextView? = null
    /**
     * Alert holding the Disconnect link; hidden when bound, shown when ending finds the Zoom
     * meeting missing, and hidden again once a disconnect completes.
     */
    private var errorView: View? = null
    private var inviteContainer: View? = null
    private var meetLinkTitle: TextView? = null
    private var meetLinkView: TextView? = null

    /**
     * Its tag holds the current join URL, set by showMeetLink.
     */
    private var copyLinkButton: ImageView? = null
    private var recordOptionsView: View? = null
    private var recordTitle: TextView? = null
    /**
     * Master recording switch; disabled until the settings request completes, then enabled only
     * while the host allows edits and the component is connected.
     */
    private var recordCheckbox: SwitchCompat? = null
    private var audioCheckbox: SwitchCompat? = null
    private var videoCheckbox: SwitchCompat? = null
    private var participantCheckbox: SwitchCompat? = null
    private var recordSettingsContainer: View? = null
    /**
     * Row holding the record-type label; tapping it opens the type dialog, and its visibility
     * follows the record switch.
     */
    private var recordOptionsGroup: View? = null
    private var recordTypeLabel: TextView? = null
    /**
     * Last value from setEditable; updateConnectionState and updateRecordUI reuse it, so settings
     * that arrive later do not re-enable controls the host has locked.
     */
    private var enabled = true
    /**
     * Set only by updateConnectionState from the settings result; scheduleMeet and endMeet send
     * nothing while false, and onStartClick picks the secondary action when true.
     */
    private var connected = false
    /**
     * True while a token or settings request is in flight, making scheduleMeet and endMeet show
     * the busy dialog instead of sending. Cleared when settings finish or fail, when the token
     * request fails, or when no token is returned.
     */
    private var busy = false
    /**
     * Schedules the app-side meet in addMeetPeer, after the Zoom meeting exists.
     */
    private val viewModel: ScheduleMeetViewModel
    /**
     * Set once setRecordOptions applies a meet's own record type; from then on updateRecordUI
     * pushes recordType into the account settings instead of taking the account default.
     */
    private var alreadyUpdatedByMeetInfo = false
    /**
     * Holds "none", "local" or "cloud"; bindMeet writes it into MeetInfo only when the record
     * switch is on.
     */
    private var recordType: String = "none"
    /**
     * Access token from release(), null when the request returned none; passed to the disconnect,
     * settings, join, schedule and end requests.
     */
    private var meetSettings: Token? = null
    private val meetViewModel: ZoomMeetViewModel
    /**
     * True while the latest token request has returned no token. While true, scheduleMeet returns
     * without doing anything.
     */
    private var noSession: Boolean? = null

    // Set when the meet info asks for recording before the account settings have arrived
    private var pendingRecordDefault: Boolean? = null

    /**
     * Set by addActionButtons; onStartClick calls its primary action when not connected and its
     * secondary action when connected.
     */
    private var actionListener: ComponentListener? = null

    /**
     * These observers are bound to the activity's lifecycle, so they stay registered for as long
     * as the activity, not just this component.
     */
    init {
        val activity = context as AppCompatActivity
        meetViewModel = ViewModelProvider(activity)[ZoomMeetViewModel::class.java]
        viewModel = ViewModelProvider(activity)[ScheduleMeetViewModel::class.java]
        // After disconnecting, hide the alert and request a new access token
        meetViewModel.getDisconnectState().observe(activity) { resource: Resource<Boolean> ->
            when (resource.getStatus()) {
                ResourceStatus.REQUESTING -> ProgressHelper.show(context)
                ResourceStatus.COMPLETED -> {
                    errorView?.visibility = View.GONE
                    // release() requests a fresh token, so the status, subtitle and settings are
                    // rebuilt from it, or the retry state shows if none comes back.
                    release()
                    ProgressHelper.dismiss()
                }

                else -> ProgressHelper.dismiss()
            }
        }
        // The settings result decides the connection state: success marks connected and fits the
        // record controls to the account's recording settings; any other status marks not
        // connected.
        meetViewModel.getSettingsState().observe(activity) { resource: Resource<ZoomSettingsResponse> ->
            when (resource.getStatus()) {
                ResourceStatus.REQUESTING -> busy = true
                ResourceStatus.COMPLETED -> {
                    updateConnectionState(true)
                    // A null anywhere in this chain passes null to updateRecordUI, which then only
                    // makes the record container visible.
                    val r = resource.getData()?.getSettings()?.getRecording()
                    updateRecordUI(r)
                    busy = false
                }

                else -> {
                    busy = false
                    updateConnectionState(false)
                }
            }
        }
    }

    /**
     * Asks the view model to disconnect the account tied to meetSettings; the disconnect observer
     * in init shows progress and, on completion, hides the alert and calls release().
     */
    private fun joinMeet() {
        meetViewModel.disconnect(meetSettings)
    }

    /**
     * Reads the workspace ACL; when false the audio and video dividers are hidden, and bindMeet
     * and refreshMeetInfo store audio and video as off whatever the switches show.
     */
    private fun isZoomSupported(): Boolean {
        return MepCoreManager.getInstance().aclManager.isZoomOptionsEnabled()
    }

    @Suppress("Unused_parameter")
    private fun onLinkClicked(view: View?, span: ColorClickableSpan?) {
        joinMeet()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRecordToggled(view: CompoundButton?, isChecked: Boolean) {
        // Only the row's visibility changes; recordType is kept, so turning the switch back on
        // shows the earlier choice.
        recordOptionsGroup!!.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRecordTypeClick(view: View?) {
        showRecordTypeDialog()
    }

    private fun onStartClick(view: View?) {
        // A visible indicator means a request is already running, so repeated taps do nothing.
        if (loadingIndicator?.isShown == true) return
        // When not connected the primary action runs and the start, status and retry views give
        // way to the spinner.
        if (connected) actionListener?.onSecondaryAction()
        else {
            actionListener?.onPrimaryAction()
            startView?.visibility = View.GONE
            statusView?.visibility = View.GONE
            retryView?.visibility = View.GONE
            loadingIndicator?.visibility = View.VISIBLE
        }
    }

    /**
     * addMeetPeer calls this only with a non-empty originalBoardId, passing the join URL it got
     * back.
     */
    private fun sendInvitationLink(originalBoardId: String?, joinUrl: String) {
        Logger.debug(TAG, "sendInvitationLinkToWorkspace: originalBoardId=$originalBoardId")
        MeetUtil.sendZoomInvitationToWorkspace(context, originalBoardId, joinUrl, null)
    }

    /**
     * Puts the vendor join URL in the link text and in the copy button's tag, next to the click
     * listener attached in addJoinButton; a null URL clears both.
     */
    private fun showMeetLink(meet: UserBinder) {
        Logger.debug(TAG, "setMeetLink:")
        val meetLink: String? = meet.getVendorJoinMeetUrl()
        meetLinkView?.text = meetLink
        copyLinkButton?.tag = meetLink
    }

    /**
     * With ignoreOrgConfig the meet's own recording values fill the UI directly and win over the
     * account settings later; otherwise only an auto-recording request is remembered in
     * pendingRecordDefault for updateRecordUI to apply.
     */
    private fun setRecordOptions(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Logger.debug(TAG, "setRecordOptions: isRecordingEnabled=" + meetInfo.isRecordingEnabled())
        if (ignoreOrgConfig) {
            alreadyUpdatedByMeetInfo = true
            recordCheckbox?.isChecked = meetInfo.isRecordingEnabled()
            recordType = meetInfo.getVendorAutoRecordType()
            recordOptionsGroup?.visibility = if (meetInfo.isRecordingEnabled()) View.VISIBLE else View.GONE
            // Any type other than "cloud", including "none", shows the local label; with recording
            // off the row is hidden anyway.
            val title = if ((meetInfo.getVendorAutoRecordType()
                    == "cloud")
            ) StringRes.record_type_cloud else StringRes.record_type_local
            recordTypeLabel?.text = context.getString(title)
        } else if (meetInfo.isAutoRecordingOn()) pendingRecordDefault = true
    }

    /**
     * Copies the meet's flags onto the switches without checking isZoomSupported; bindMeet applies
     * that check when reading them back.
     */
    private fun updateCheckboxes(meetInfo: MeetInfo) {
        audioCheckbox?.isChecked = meetInfo.isAudioEnabled()
        videoCheckbox?.isChecked = meetInfo.isVideoEnabled()
        participantCheckbox?.isChecked = meetInfo.isParticipantEnabled()
    }

    /**
     * Shown when scheduling or ending is tried while a token or settings request is still running.
     */
    private fun showDisconnectDialog() {
        AlertDialogBuilder(context)
            .setDialogTitle(StringRes.zoom_busy_title)
            .setDialogMessage(StringRes.zoom_busy_message)
            .setNegativeButton(StringRes.dialog_dismiss, null)
            .showDialog()
    }

    private fun showRecordTypeDialog() {
        // types and items share positions: 0 is local, 1 is cloud.
        val types = ArrayList<String>()
        types.add("local")
        types.add("cloud")
        val items = ArrayList<String>()
        items.add(context.getString(StringRes.Record_on_the_local_computer))
        items.add(context.getString(StringRes.Record_in_the_cloud))
        // For recordType "none", indexOf gives -1, which the check below turns into position 1.
        val initPos = types.indexOf(recordType)
        val view = LayoutInflater.from(context).inflate(LayoutRes.dialog_single_choice, null as ViewGroup?)
        val list = view.findViewById<RecyclerView>(ViewIds2.recycler_view)
        list.layoutManager = LinearLayoutManager(context)
        list.setPadding(0, dpToPx(8f).toInt(), 0, dpToPx(8f).toInt())
        val adapter = SingleChoiceAdapter()
        adapter.setItems(items)
        adapter.setSelectedPosition(initPos)
        // Unknown record type falls back to cloud
        if (adapter.getSelectedPosition() < 0) adapter.setSelectedPosition(1)
        val dialog: AlertDialog = AlertDialogBuilder(context)
            .setView(view)
            .showDialog()
        // The listener is attached after showDialog so it can dismiss that dialog; the adapter
        // goes onto the list last.
        adapter.setSelectionListener {
            dialog.dismiss()
            // Only local or cloud can be picked here, so updateRecordTypeLabel finds a label for
            // every choice.
            recordType = types.get(adapter.getSelectedPosition())
            updateRecordTypeLabel()
        }
        list.adapter = adapter
    }

    /**
     * Branches on whether release() got a token.
     */
    private fun updateSubtitle() {
        // No token: show start and retry, clear busy and set noSession, so scheduleMeet does
        // nothing until a later token request succeeds.
        if (meetSettings == null) {
            startView?.visibility = View.VISIBLE
            statusView?.visibility = View.GONE
            subtitleView?.visibility = View.GONE
            loadingIndicator?.visibility = View.GONE
            retryView?.visibility = View.VISIBLE
            busy = false
            noSession = true
        } else {
            // With a token: show the account name and the spinner, then load settings; the
            // settings observer in init finishes the connection state.
            startView?.visibility = View.GONE
            statusView?.visibility = View.GONE
            subtitleView?.visibility = View.VISIBLE
            subtitleView?.text = meetSettings?.getAccountName()
            noSession = false
            loadingIndicator?.visibility = View.VISIBLE
            meetViewModel.loadSettings(meetSettings)
        }
    }

    /**
     * Also hides the spinner. The record switch is enabled only when connected and the host allows
     * edits, the same rule setEditable applies; retry is hidden on success but left as it is on
     * failure.
     */
    private fun updateConnectionState(connect: Boolean) {
        connected = connect
        loadingIndicator?.visibility = View.GONE
        val view = statusView
        if (view != null) {
            view.visibility = View.VISIBLE
            if (connect) {
                recordCheckbox?.isEnabled = enabled
                view.setTextColor(ContextCompat.getColor(view.context, ColorRes2.color_status_connected))
                view.setBackgroundResource(DrawableIds.bg_status_connected)
                view.text = view.context.getString(StringRes.status_connected)
                retryView?.visibility = View.GONE
            } else {
                recordCheckbox?.isEnabled = false
                view.setTextColor(ContextCompat.getColor(view.context, ColorRes2.color_status_error))
                view.setBackgroundResource(DrawableIds.bg_status_error)
                view.text = view.context.getString(StringRes.status_not_connected)
            }
        }
    }

    /**
     * Leaves the label unchanged for "none".
     */
    private fun updateRecordTypeLabel() {
        if (recordType == "local") {
            recordTypeLabel?.text = context.getString(StringRes.record_type_local)
        } else if (recordType == "cloud") {
            recordTypeLabel?.text = context.getString(StringRes.record_type_cloud)
        }
    }

    /**
     * Merges the account's recording settings with what the meet already chose, writing the merged
     * type back into recordSettings before the allowed-type branches read it.
     */
    private fun updateRecordUI(recordSettings: MeetRequestCallback?) {
        Logger.debug(TAG, "updateRecordUI: alreadyUpdateByMeetInfo = $alreadyUpdatedByMeetInfo")
        recordSettingsContainer?.visibility = View.VISIBLE
        if (recordSettings != null) {
            // A meet-supplied type overrides the account default.
            if (alreadyUpdatedByMeetInfo) recordSettings.setRecordType(recordType)
            else if ((pendingRecordDefault == true) && (recordSettings.getRecordType()
                    == "none")
            ) {
                // Reached when the meet asked for auto recording and the account default is
                // "none": with cloud allowed this gives "cloud", so if both types are allowed the
                // switch turns on with the cloud label. Clearing the flag makes it apply once.
                recordSettings.setRecordType(if (recordSettings.isCloudRecordingAllowed()) "cloud" else "local")
                pendingRecordDefault = null
            }
            // Both types allowed: the user may choose; otherwise the only allowed type is fixed
            if (recordSettings.isLocalRecordingAllowed() && recordSettings.isCloudRecordingAllowed()) {
                val type = recordSettings.getRecordType()
                if (type == "local") {
                    recordCheckbox?.isChecked = true
                    recordTypeLabel?.text = context.getString(StringRes.record_type_local)
                    recordType = "local"
                    recordOptionsGroup?.visibility = View.VISIBLE
                } else if (type == "cloud") {
                    recordCheckbox?.isChecked = true
                    recordTypeLabel?.text = context.getString(StringRes.record_type_cloud)
                    recordType = "cloud"
                    recordOptionsGroup?.visibility = View.VISIBLE
                } else {
                    // Any other type turns recording off in the UI.
                    recordType = "none"
                    recordOptionsGroup?.visibility = View.GONE
                    recordCheckbox?.isChecked = false
                }
                // The row follows the flag from setEditable.
                recordOptionsGroup?.isEnabled = enabled
            } else if (recordSettings.isLocalRecordingAllowed()) {
                // Only local allowed: recordType is fixed to local whatever the account default,
                // the row is disabled and its label greyed; the switch is only turned on here, not
                // off.
                if (recordSettings.getRecordType() == "local") {
                    recordCheckbox?.isChecked = true
                    recordTypeLabel?.text = context.getString(StringRes.record_type_local)
                    recordOptionsGroup?.visibility = View.VISIBLE
                }
                recordOptionsGroup?.isEnabled = false
                recordType = "local"
                recordTypeLabel?.setTextColor(
                    ThemeColors.getViewColor(
                        recordTypeLabel!!,
                        ColorRes.colorTextDisabled
                    )
                )
            } else if (recordSettings.isCloudRecordingAllowed()) {
                // Only cloud allowed: the same handling as the local-only branch, with cloud
                // fixed.
                if (recordSettings.getRecordType() == "cloud") {
                    recordCheckbox?.isChecked = true
                    recordTypeLabel?.text = context.getString(StringRes.record_type_cloud)
                    recordOptionsGroup?.visibility = View.VISIBLE
                }
                recordOptionsGroup?.isEnabled = false
                recordType = "cloud"
                recordTypeLabel?.setTextColor(
                    ThemeColors.getViewColor(
                        recordTypeLabel!!,
                        ColorRes.colorTextDisabled
                    )
                )
            } else {
                // No type allowed: the whole record block is hidden and the type reset, so
                // bindMeet stores "none" even if the switch is on.
                recordSettingsContainer?.visibility = View.GONE
                recordOptionsGroup?.visibility = View.GONE
                recordOptionsGroup?.isEnabled = false
                recordType = "none"
            }
        }
    }

    /**
     * Requests a Zoom access token in the activity's lifecycleScope; busy stays true until
     * updateSubtitle finds no token, the settings request ends, or the token request fails.
     */
    override fun release() {
        ProgressHelper.show(context)
        busy = true
        ZoomClient.tokenProvider.requestAccessToken((context as AppCompatActivity).lifecycleScope, "zoom",
            { accessToken: Token? ->
                ProgressHelper.dismiss()
                meetSettings = accessToken
                updateSubtitle()
            },
            { _: Int?, _: String? ->
                ProgressHelper.dismiss()
                // Failure leaves meetSettings and noSession as they were and shows the unavailable
                // alert.
                busy = false
                AndroidUtils.showUnavailableAlert(context)
            })
    }

    /**
     * Observes the join state, then asks to join meetId with the current token; b runs on
     * completion, and any status other than requesting or completed shows the unavailable alert.
     */
    override fun joinMeeting(meetId: String, b: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?) {
        val activity = context as AppCompatActivity
        meetViewModel.getJoinState().observe(activity) { r: Resource<ZoomUserInfo> ->
            when (r.getStatus()) {
                ResourceStatus.REQUESTING -> ProgressHelper.show(context)
                ResourceStatus.COMPLETED -> {
                    b?.invoke()
                    ProgressHelper.dismiss()
                }

                else -> {
                    ProgressHelper.dismiss()
                    AndroidUtils.showUnavailableAlert(context)
                }
            }
        }
        meetViewModel.join(meetId, meetSettings)
    }

    /**
     * Returns the fixed Zoom name constant; the account name goes into subtitleView through
     * updateSubtitle.
     */
    override fun getSubtitle(): String? {
        return AuthConstants.ZOOM_NAME
    }

    override fun addJoinButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        // clickListener is attached only to the copy button, whose tag showMeetLink fills.
        inviteContainer = LayoutInflater.from(context)
            .inflate(LayoutRes.layout_meet_link, container, true)
        val viewGroup = inviteContainer
        if (viewGroup != null) {
            meetLinkTitle = viewGroup.findViewById(ViewIds2.tv_meet_link_title)
            meetLinkView = viewGroup.findViewById(ViewIds2.tv_meet_link)
            copyLinkButton = viewGroup.findViewById(ViewIds2.iv_copy_link)
            copyLinkButton?.setOnClickListener(clickListener)
            meetLinkTitle?.visibility = View.VISIBLE
            meetLinkTitle?.text = viewGroup.context.getString(StringRes.meet_link_title)
        }
    }

    override fun bindAlertContainer(container: ViewGroup) {
        // Builds the alert text as the prompt, a space and the Disconnect word, and makes only
        // that word a coloured, clickable span leading to onLinkClicked; the alert starts hidden.
        errorView = LayoutInflater.from(context).inflate(LayoutRes.layout_meet_alert, container, true)
        val alertView = errorView
        if (alertView != null) {
            alertView.visibility = View.GONE
            val label = alertView.findViewById<TextView>(ViewIds2.tv_error_msg)
            val link = alertView.context.getString(StringRes.Disconnect)
            val prompt =
                String.format("%s %s", alertView.context.getString(StringRes.disconnect_prompt), link)
            val spanStr = SpannableString(prompt)
            // start is the first occurrence of the link text; since the link is appended at the
            // end it is found at least there, so start is never -1.
            val start = prompt.indexOf(link, 0)
            val end = start + link.length
            val color: Int = ThemeColors.getViewColor(label, ColorRes.colorLink)
            val colored = ForegroundColorSpan(color)
            val clickable =
                ColorClickableSpan(color) { view: View?, span: ColorClickableSpan? ->
                    onLinkClicked(
                        view,
                        span
                    )
                }
            spanStr.setSpan(colored, start, end, 0)
            spanStr.setSpan(clickable, start, end, 0)
            label.text = spanStr
            // Without LinkMovementMethod the TextView would not pass taps to the clickable span.
            label.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    override fun addStartButton(container: ViewGroup, clickListener: View.OnClickListener?) {
        recordOptionsView = LayoutInflater.from(context).inflate(LayoutRes.layout_record_options, container, true)
        val viewGroup = recordOptionsView
        if (viewGroup != null) {
            recordTitle = viewGroup.findViewById(ViewIds2.tv_record_title)
            recordCheckbox = viewGroup.findViewById(ViewIds2.switch_record)
            // Stays disabled until updateConnectionState enables it.
            recordCheckbox?.isEnabled = false
            audioCheckbox = viewGroup.findViewById(ViewIds2.switch_audio)
            val viewDivider1 = viewGroup.findViewById<View>(ViewIds2.divider_audio)
            // Audio and video dividers show only when the ACL enables Zoom options.
            viewDivider1.visibility = if (isZoomSupported()) View.VISIBLE else View.GONE
            videoCheckbox = viewGroup.findViewById(ViewIds2.switch_video)
            val viewDivider2 = viewGroup.findViewById<View>(ViewIds2.divider_video)
            viewDivider2.visibility = if (isZoomSupported()) View.VISIBLE else View.GONE
            participantCheckbox = viewGroup.findViewById(ViewIds2.switch_participant)
            recordSettingsContainer = viewGroup.findViewById(ViewIds2.layout_record_settings)
            recordOptionsGroup = viewGroup.findViewById(ViewIds2.layout_record_options)
            recordTypeLabel = viewGroup.findViewById(ViewIds2.tv_record_type)
            // These !! calls need the record-options layout to contain switch_record and
            // layout_record_options.
            recordCheckbox!!.setOnCheckedChangeListener { view, isChecked ->
                onRecordToggled(
                    view,
                    isChecked
                )
            }
            recordOptionsGroup!!.setOnClickListener { view -> onRecordTypeClick(view) }
        }
    }

    override fun addActionButtons(container: ViewGroup, clickListener: ComponentListener?) {
        actionListener = clickListener
        meetContainer = LayoutInflater.from(context).inflate(
            LayoutRes.layout_meet_actions,
            container, true
        )
        val view = meetContainer
        if (view != null) {
            startButtonContainer = view.findViewById<View?>(ViewIds2.layout_start)
            loadingIndicator =
                view.findViewById<View?>(ViewIds2.progress_indicator) as CircularProgressIndicator?
            startView = view.findViewById<View?>(ViewIds2.tv_start) as TextView?
            statusView = view.findViewById<View?>(ViewIds2.tv_status) as TextView?
            subtitleView = view.findViewById<View?>(ViewIds2.tv_subtitle) as TextView?
            retryView = view.findViewById(ViewIds2.layout_retry)
            val actionText = view.findViewById<TextView>(ViewIds2.tv_error_msg)
            // The error text under the retry row names Zoom.
            actionText.text =
                view.context.getString(StringRes.connect_service_error, "Zoom")
            startButtonContainer?.setOnClickListener { v -> onStartClick(v) }
            // Starts the token request, so connecting begins as soon as the action buttons exist.
            release()
        }
    }

    override fun isMeetEditable(meetInfo: MeetInfo, binderObject: Board): Boolean {
        // True when the board's stored record type differs from the meet's; TextUtils.equals
        // treats two nulls as equal, so that case gives false.
        return !TextUtils.equals(binderObject.getVendorAutoRecordType(), meetInfo.getVendorAutoRecordType())
    }

    override fun bindMeet(meetInfo: MeetInfo) {
        // Writes the switch state into meetInfo for the host; e.g. record switch off with
        // recordType "cloud" stores "none", and with Zoom options disabled audio and video are
        // stored as off.
        meetInfo.setVendorServiceType("SERVICE_ZOOM")
        meetInfo.setRecordingEnabled(recordCheckbox?.isChecked == true)
        meetInfo.setAudioEnabled(isZoomSupported() && audioCheckbox?.isChecked == true)
        meetInfo.setVideoEnabled(isZoomSupported() && videoCheckbox?.isChecked == true)
        meetInfo.setParticipantEnabled(participantCheckbox?.isChecked == true)
        meetInfo.setVendorAutoRecordType(if (meetInfo.isRecordingEnabled()) recordType else "none")
    }

    override fun refreshMeetInfo(meetInfo: MeetInfo): MeetInfo {
        // Builds a new MeetInfo from the switches instead of changing the argument; recording is
        // kept only when attendees can join, and the record type is copied from the argument, not
        // from recordType.
        val updatedInfo = MeetInfo()
        val attendeeCanJoin = meetInfo.isAttendeeCanJoin()
        updatedInfo.setRecordingEnabled(attendeeCanJoin && recordCheckbox?.isChecked == true)
        updatedInfo.setAudioEnabled(isZoomSupported() && audioCheckbox?.isChecked == true)
        updatedInfo.setVideoEnabled(isZoomSupported() && videoCheckbox?.isChecked == true)
        updatedInfo.setParticipantEnabled(participantCheckbox?.isChecked == true)
        updatedInfo.setVendorAutoRecordType(meetInfo.getVendorAutoRecordType())
        return updatedInfo
    }

    override fun scheduleMeet(
        meetInfo: MeetInfo,
        invitees: InviteRequest?,
        originalBoardId: String?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        if (noSession == true) return
        // Busy shows the wait dialog and not connected shows retry; in both cases nothing is sent
        // and onSuccess does not run.
        if (busy) showDisconnectDialog()
        else if (!connected) retryView?.visibility = View.VISIBLE
        else {
            val activity = context as AppCompatActivity
            // On completion the Zoom meeting id, join URL and password are copied into meetInfo,
            // empty when missing, before onSuccess runs, so the caller sees them.
            meetViewModel.getScheduleState().observe(activity) { resource: Resource<ZoomMeetingResponse> ->
                when (resource.getStatus()) {
                    ResourceStatus.REQUESTING -> ProgressHelper.show(context)
                    ResourceStatus.COMPLETED -> {
                        meetInfo.setVendorServiceType("SERVICE_ZOOM")
                        val data = resource.getData()
                        meetInfo.setVendorMeetId(data?.getMeeting()?.getMeetingId() ?: "")
                        meetInfo.setVendorJoinUrl(data?.getMeeting()?.getJoinUrl() ?: "")
                        meetInfo.setVendorPassword(data?.getMeeting()?.getPassword() ?: "")
                        onSuccess?.invoke()
                    }

                    else -> {
                        ProgressHelper.dismiss()
                        AndroidUtils.showUnavailableAlert(context)
                    }
                }
            }
            meetViewModel.schedule(meetInfo, meetSettings, invitees)
        }
    }

    override fun addMeetPeer(
        meetInfo: MeetInfo,
        invitees: InviteRequest?,
        meet: UserBinder?,
        originalBoardId: String?,
        peerUser: User?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        // Two steps: scheduleMeet creates the Zoom meeting and fills meetInfo, then its success
        // callback asks viewModel to schedule the app meet with that meetInfo; the meetState
        // observer then sends the invite, opens the binder and finishes the activity.
        val activity = context as AppCompatActivity
        activity.lifecycleScope.launch {
            viewModel.meetState.observe(activity) { r: Resource<UserBinder> ->
                when (r.getStatus()) {
                    ResourceStatus.REQUESTING -> ProgressHelper.show(context)
                    ResourceStatus.COMPLETED -> {
                        // The invitation is sent only for a non-empty originalBoardId, with an
                        // empty URL when none came back.
                        if (!originalBoardId.isNullOrEmpty()) {
                            val name = r.getData().getVendorJoinMeetUrl() ?: ""
                            sendInvitationLink(originalBoardId, name)
                        }
                        val chatId = r.getData().getBinderId()
                        // Opens the meet's binder by id, empty when missing, and closes this
                        // screen.
                        FragmentNavigator.openBinder(context, chatId ?: "", false)
                        activity.finish()
                        ProgressHelper.dismiss()
                    }

                    else -> {
                        ProgressHelper.dismiss()
                        AndroidUtils.showUnavailableAlert(context)
                    }
                }
            }
            scheduleMeet(meetInfo, invitees, null, {
                viewModel.scheduleMeet(meetInfo, invitees, meet, originalBoardId)
            })
        }
    }

    override fun updateDetailView(meet: UserBinder) {
        super.updateDetailView(meet)
        showMeetLink(meet)
    }

    override fun endMeet(meetInfo: MeetInfo, onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?) {
        // Same busy and connection guards as scheduleMeet, but without the noSession check.
        if (busy) showDisconnectDialog()
        else if (!connected) retryView?.visibility = View.VISIBLE
        else {
            val activity = context as AppCompatActivity
            meetViewModel.getEndState().observe(activity) { r: Resource<ZoomUserInfo> ->
                when (r.getStatus()) {
                    ResourceStatus.REQUESTING -> ProgressHelper.show(context)
                    ResourceStatus.COMPLETED -> {
                        onSuccess?.invoke()
                        ProgressHelper.dismiss()
                    }

                    else -> {
                        ProgressHelper.dismiss()
                        // A missing Zoom meeting shows the disconnect alert instead of the generic
                        // one, so the user can disconnect and fetch a new token.
                        if (TextUtils.equals(
                                r.getErrorMessage(),
                                "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND"
                            )
                        ) errorView?.visibility = View.VISIBLE
                        else AndroidUtils.showUnavailableAlert(context)
                    }
                }
            }
            meetViewModel.end(meetInfo, meetSettings)
        }
    }

    override fun applySecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Logger.debug(TAG, "updateOptionsView: ")
        // Record options go first so pendingRecordDefault or alreadyUpdatedByMeetInfo is set
        // before any later settings result.
        setRecordOptions(meetInfo, ignoreOrgConfig)
        updateCheckboxes(meetInfo)
    }

    override fun updateSubtitleView() {
        Logger.debug(TAG, "updateSubtitleView: ")
        // Re-runs the token-dependent UI with the current meetSettings, without requesting a new
        // token.
        updateSubtitle()
    }

    override fun setEditable(editable: Boolean) {
        Logger.debug(TAG, "updateViewsEnable: editable = $editable")
        enabled = editable
        audioCheckbox?.isEnabled = editable
        videoCheckbox?.isEnabled = editable
        participantCheckbox?.isEnabled = editable
        // The record switch also needs a connection, matching updateConnectionState; the stored
        // flag is reused when settings arrive later.
        recordCheckbox?.isEnabled = editable && connected
        recordOptionsGroup?.isEnabled = editable
    }

    companion object {
        private const val TAG = "ZMMeetComponent"
    }
}
