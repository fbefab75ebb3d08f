/*
 * A screen for building a meeting request. It edits the participants, topic, duration, schedule
 * window, security mode and recording and video switches, and stores all of them on the shared
 * viewModel's meetInputData. Changing participants, duration or schedule window calls
 * viewModel.queryTimeSlots(). The fragment observes viewModel.queryState to show the query result
 * bar and to enable or disable the Next action. Next copies the topic into the settings, calls
 * updateMeetRequestData() and replaces this screen with ActionPreviewFragment. The fragment must
 * be created through newInstance so that viewModel is assigned before onViewCreated runs.
 */
package app.scheduler

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.call.util.SessionUtils
import app.callbacks.WaitingRoomAudience
import contact.ContactInfo
import core.AppContext
import app.interactor.MyProfileInteractorImpl
import app.members.SecurityOptionsFragment
import app.members.SingleChoiceAdapter
import app.model2.BoardUser
import app.model2.User
import app.model2.WorkflowRole
import app.res.ColorRes
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils
import app.util2.PhoneFormatUtils
import app.util2.ToastUtil
import app.util2.UserCapUtil
import app.workspace.MepCoreManager
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref

/**
 * Implements View.OnClickListener only for the security row: onViewCreated registers this fragment
 * as the click listener of the view with id ViewIds2.ml, and onClick reacts to that id alone.
 */
class SchedulerFragment : BaseFragment(), View.OnClickListener {

    companion object {
        private val TAG: String = SchedulerFragment::class.java.simpleName

        // Ids of the participant long-click popup menu items
        private const val DEFINE_ASSIGNER = 1
        private const val DEFINE_PROFILE = 2
        /**
         * Each id is matched in the popup's click listener: DEFINE_ASSIGNER makes the participant
         * the host, DEFINE_PROFILE opens a profile screen and DEFINE_MORE opens the
         * remove-participant dialog.
         */
        private const val DEFINE_MORE = 3

        fun getTag(): String {
            return TAG
        }

        /**
         * The view model is assigned as a plain field and is not put into the arguments bundle. A
         * fragment instance that is created without this call has no viewModel, and the first
         * access to it throws.
         */
        fun newInstance(viewModel: MeetRequestViewModel): SchedulerFragment {
            return SchedulerFragment().apply {
                this.viewModel = viewModel
            }
        }
    }

    /**
     * Every adapter, dialog and listener on this screen reads and writes the meeting data through
     * viewModel.meetInputData. Views are refreshed by hand after each change, so a write that is
     * not followed by a notify or update call leaves the UI stale.
     */
    lateinit var viewModel: MeetRequestViewModel

    /**
     * Bound in onViewCreated. The result launchers and dialogs call notifyDataSetChanged on the
     * adapter, so they depend on the view having been created first.
     */
    private lateinit var participantAdapter: ParticipantAdapter
    private lateinit var topicEditText: TextInputEditText
    private lateinit var durationTextView: TextView
    private lateinit var scheduleWindowTextView: TextView
    private lateinit var securityLayout: View
    private lateinit var securityTextView: TextView
    private lateinit var inviteOthersTextView: TextView
    private lateinit var recordingSwitch: MaterialSwitch
    private lateinit var hostVideoSwitch: MaterialSwitch
    private lateinit var joinMuteSwitch: MaterialSwitch
    private lateinit var hostMuteOtherSwitch: MaterialSwitch
    private lateinit var participantCountTextView: TextView
    private lateinit var resultLayout: View
    private lateinit var progressView: CircularProgressIndicator
    private lateinit var resultIconView: ImageView
    private lateinit var resultTextView: TextView
    private lateinit var contactsRecyclerView: RecyclerView

    /**
     * Stays null until onCreateOptionsMenu runs. updateNextState uses safe calls, so calls made
     * before the menu exists only record the requested flag.
     */
    private var menuItemNextStep: MenuItem? = null
    /**
     * Holds the last value passed to updateNextState. The topic watcher re-applies it on each
     * edit, so the Next action can be re-evaluated against the new topic without querying again.
     */
    private var buttonNextStepEnabled = false
    /**
     * Created on the first opening of the duration picker and reused afterwards, so the selected
     * position carries over between openings.
     */
    private var durationAdapter: SingleChoiceAdapter? = null
    /**
     * Positions in this list match the positions in the duration adapter. Position 1, the value
     * 30, is the fallback selection when the current duration is not in the list.
     */
    private val durationOptions = listOf(15, 30, 45, 60, 90, 120)

    /**
     * Result launchers must be registered while the fragment is being initialised, before it is
     * started, so both are created as property initialisers rather than inside click handlers.
     */
    private val inviteContactsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("AbsSchedulerFragment", "mInviteContactsLauncher result={}", result)
            // Ignored unless the result code matches Activity.RESULT_OK and its data is non-null.
            if (result.resultCode != Activity.RESULT_OK || result.data == null) {
                return@registerForActivityResult
            }

            // The invite screen returns the chosen contacts under the "contacts" extra. A missing
            // list skips the merge, and only the participant count is refreshed.
            val selectedContacts = result.data!!.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            if (selectedContacts != null) {
                // The selection goes through removeDuplicateContacts before it is appended to
                // editableParticipants and passed to inviteUsers.
                viewModel.removeDuplicateContacts(selectedContacts)
                val currentAssignees = viewModel.meetInputData.editableParticipants
                // editableParticipants may be null. In that case nothing is appended, but
                // inviteUsers and the adapter refresh still run.
                currentAssignees?.addAll(selectedContacts)
                viewModel.inviteUsers(selectedContacts)
                participantAdapter.notifyDataSetChanged()

                // By operator precedence this reads as (non-empty and some contact wraps a User)
                // or exactly two participants. For example, picking only an email contact
                // re-queries slots when the list now holds two entries, and skips the query when
                // it holds three.
                if (selectedContacts.isNotEmpty() && selectedContacts.any { it.`object` is User } ||
                    viewModel.meetInputData.participants.size == 2
                ) {
                    viewModel.queryTimeSlots()
                }
            }

            // Runs after every RESULT_OK return that carries data, even when no contact list came
            // back. This keeps the count label and the enabled state of the invite button current.
            updateParticipantCount()
        }

    private val securityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("AbsSchedulerFragment", "mSecurityLauncher result={}", result)
            if (result.resultCode != Activity.RESULT_OK || result.data == null) {
                return@registerForActivityResult
            }

            // The security screen returns its choice using the same keys that onClick put into the
            // arguments bundle.
            val extras = result.data!!.extras!!
            val securityType = extras.getInt("arg_security_type")
            // Bundle.getInt returns 0 when the key is absent. The value is only read by
            // applySecurityType for type 2, the waiting-room mode.
            val waitingRoomAudience = extras.getInt("waiting_room_audience")
            // The chosen mode is applied first. updateSecurityText can then override it when the
            // org configuration enforces a locked or member-only meeting.
            applySecurityType(securityType, waitingRoomAudience)
            updateSecurityText()
        }

    /**
     * Caches the row's sub-views once per holder. Long clicks are attached to longClickTarget
     * rather than to the whole row.
     */
    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentView: View = itemView
        val longClickTarget: View = itemView.findViewById(ViewIds2.el)
        val nameView: TextView = itemView.findViewById(ViewIds2.bI)
        val descriptionView: TextView = itemView.findViewById(ViewIds2.IH)
        val avatarView: MXCoverView = itemView.findViewById(ViewIds2.LJ)
        val guestTagView: TextView = itemView.findViewById(ViewIds2.Qi)
        val selfTagView: ImageView = itemView.findViewById(ViewIds2.Fy)
        val externalLabelView: ImageView = itemView.findViewById(ViewIds2.hc)
    }

    /**
     * Reads participants directly from meetInputData on every call. After any change to that list
     * the owner must call notifyDataSetChanged, because the adapter keeps no copy and no stable
     * ids.
     */
    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        override fun getItemCount(): Int = viewModel.meetInputData.participants.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val inflater = LayoutInflater.from(requireContext())
            val itemView = inflater.inflate(LayoutRes.U9, parent, false)
            return ParticipantViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            // User ids from markedUsers, or an empty list when markedUsers is null. Both the role
            // branch and the User branch check membership in it to choose the row's description.
            val extensionIds = viewModel.meetInputData.markedUsers?.map { it.userId } ?: emptyList<String>()
            val item = viewModel.meetInputData.participants[position] as ContactInfo<*>
            val userObject = item.`object`
            var showLongClick = true
            var isGuest = false

            // Recycled holders keep the visibility and alpha of the row they showed before, so
            // every optional view is reset here before the type-specific branches run.
            holder.descriptionView.visibility = View.VISIBLE
            holder.guestTagView.visibility = View.GONE
            holder.selfTagView.visibility = View.GONE
            holder.externalLabelView.visibility = View.GONE
            holder.contentView.alpha = 1.0f

            // WorkflowRole is tested before User, and its branch casts the same object to User to
            // draw the cover.
            when (userObject) {
                is WorkflowRole -> {
                    ParticipantViewBinder.showPersonCover(holder.avatarView, item.`object` as User)
                    // Chooses the description for a role. Host and marked gives the combined label
                    // with no long-click menu. Host alone gives StringRes.Fd with no menu. Marked
                    // alone gives StringRes.D2. Any other role gives StringRes.Bo.
                    if (userObject.userId == viewModel.meetInputData.host?.userId &&
                        extensionIds.contains(userObject.userId)
                    ) {
                        showLongClick = false
                        // The combined label is the two strings joined by " | ".
                        val label = "${getString(StringRes.Fd)} | ${getString(StringRes.D2)}"
                        holder.descriptionView.text = label
                    } else if (userObject.userId == viewModel.meetInputData.host?.userId) {
                        showLongClick = false
                        holder.descriptionView.text = getString(StringRes.Fd)
                    } else if (extensionIds.contains(userObject.userId)) {
                        holder.descriptionView.text = getString(StringRes.D2)
                    } else {
                        holder.descriptionView.text = getString(StringRes.Bo)
                    }
                    holder.nameView.text = userObject.roleLabel
                }

                is User -> {
                    holder.guestTagView.visibility = if (userObject.isGuest()) View.VISIBLE else View.GONE
                    holder.nameView.text = DisplayNameUtils.getDisplayName(userObject)
                    // This first value comes from isUnsupportedSession. The team branch below
                    // overwrites it with the result of isNotifiableItem on the team's statistics.
                    holder.externalLabelView.visibility = if (SessionUtils.isUnsupportedSession(userObject)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    // These two flags feed the third argument of showItemWithSelf. That argument
                    // is true only when the user is in the same org, the external indicator is
                    // disabled and the user is not internal.
                    val sameOrg = FeatureConfig.isSameOrg()
                    val externalIndicatorEnabled = FeatureConfig.isExternalIndicatorEnabled()
                    // For a team, the self-tag icon is shown and tapping it opens
                    // TeamMemberListActivity for the team's statistics object.
                    if (userObject is BoardUser && userObject.isTeam()) {
                        ParticipantViewBinder.showItemCover(holder.avatarView, userObject)
                        holder.selfTagView.visibility = View.VISIBLE
                        holder.externalLabelView.visibility = if (
                            SessionUtils.isNotifiableItem(userObject.statistics)
                        ) View.VISIBLE else View.GONE
                        holder.selfTagView.setOnClickListener {
                            startActivity(
                                TeamMemberListActivity.createIntent(
                                    requireContext(),
                                    userObject.statistics
                                )
                            )
                        }
                    } else {
                        ParticipantViewBinder.showItemWithSelf(
                            holder.avatarView,
                            userObject,
                            sameOrg && !externalIndicatorEnabled && !userObject.isInternalUser()
                        )
                    }

                    // Uses the same host and marked labelling as roles. Here a marked non-host
                    // user also sets isGuest, which later keeps the remove entry out of the
                    // long-click menu. Unmarked non-hosts get their session label.
                    if (userObject.userId == viewModel.meetInputData.host?.userId &&
                        extensionIds.contains(userObject.userId)
                    ) {
                        showLongClick = false
                        val label = "${getString(StringRes.Fd)} | ${getString(StringRes.D2)}"
                        holder.descriptionView.text = label
                    } else if (userObject.userId == viewModel.meetInputData.host?.userId) {
                        showLongClick = false
                        holder.descriptionView.text = getString(StringRes.Fd)
                    } else if (extensionIds.contains(userObject.userId)) {
                        isGuest = true
                        holder.descriptionView.text = getString(StringRes.D2)
                    } else {
                        holder.descriptionView.text = SessionUtils.getSessionLabel(userObject)
                    }

                    // Checked after the labels so that a deactivated user always shows
                    // StringRes.Wv and is dimmed to half opacity, even when the user is the host
                    // or marked.
                    if (userObject.isDeactivated()) {
                        holder.descriptionView.text = getString(StringRes.Wv)
                        holder.contentView.alpha = 0.5f
                    } else {
                        holder.contentView.alpha = 1.0f
                    }
                }

                is GoogleContact -> {
                    // Email and phone contacts have no user object. They get a default cover, the
                    // shared name string StringRes.wd and their email or formatted phone as the
                    // description.
                    ParticipantViewBinder.showUriCoverDefault(holder.avatarView, null)
                    holder.descriptionView.text = userObject.getEmail()
                    holder.nameView.text = getString(StringRes.wd)
                }

                is LocalContact -> {
                    ParticipantViewBinder.showUriCoverDefault(holder.avatarView, null)
                    holder.descriptionView.text = PhoneFormatUtils.formatContactPhone(item)
                    holder.nameView.text = getString(StringRes.wd)
                }
            }

            // Hosts get no long-click menu. The listener is cleared in the else branch because a
            // recycled holder could still carry the listener of a previous non-host row.
            if (showLongClick) {
                holder.longClickTarget.setOnLongClickListener { view ->
                    val popupMenu = PopupMenu(requireContext(), view)
                    // The menu is built on each long click. Roles get only "assign". Users get
                    // "assign" unless they are deactivated or a team, and they always get
                    // "profile". Every entry except a marked user also gets "more".
                    if (userObject is WorkflowRole) {
                        popupMenu.menu.add(Menu.NONE, DEFINE_ASSIGNER, 1, StringRes.ED)
                    } else if (userObject is User) {
                        if (!userObject.isDeactivated() && !(userObject is BoardUser && userObject.isTeam())) {
                            popupMenu.menu.add(Menu.NONE, DEFINE_ASSIGNER, 1, StringRes.ED)
                        }
                        popupMenu.menu.add(Menu.NONE, DEFINE_PROFILE, 1, StringRes.rw)
                    }
                    if (!isGuest) {
                        popupMenu.menu.add(Menu.NONE, DEFINE_MORE, 1, StringRes.sn)
                    }
                    if (popupMenu.menu.size() > 0) {
                        popupMenu.setOnMenuItemClickListener { menuItem ->
                            when (menuItem.itemId) {
                                // Only acts when the object is a User. A restricted user first
                                // goes through showRemoveAssigneeDialog. Otherwise the user
                                // becomes host and is appended to editableParticipants when no
                                // entry with the same userId exists, then the list refreshes and
                                // the snackbar shows.
                                DEFINE_ASSIGNER -> {
                                    if (userObject is User) {
                                        if (userObject.isRestricted()) {
                                            showRemoveAssigneeDialog(userObject)
                                        } else {
                                            viewModel.meetInputData.setHost(userObject)
                                            val assigneeList = viewModel.meetInputData.editableParticipants
                                            if (assigneeList != null &&
                                                assigneeList.none { it.userId == userObject.userId }
                                            ) {
                                                assigneeList.add(ContactInfo.fromUserObject(userObject))
                                            }
                                            participantAdapter.notifyDataSetChanged()
                                            showSnackbar()
                                        }
                                    }
                                    true
                                }

                                DEFINE_PROFILE -> {
                                    // Teams open the team profile screen and return early, so the
                                    // cast below only sees non-team users.
                                    if (userObject is BoardUser && userObject.isTeam()) {
                                        startActivity(
                                            TeamProfileDetailsActivity.createUserIntent(
                                                getHostContext(),
                                                userObject.statistics,
                                                false
                                            )
                                        )
                                        return@setOnMenuItemClickListener true
                                    }

                                    // DEFINE_PROFILE is only added for User objects, so this cast
                                    // matches how the menu was built. The profile screen opens
                                    // only when the user id is non-empty.
                                    val user = userObject as User
                                    val userId = user.userId
                                    if (userId.isNotEmpty()) {
                                        val intent = ProfileDetailsActivity.createChatMeetEditIntent(
                                            requireContext(),
                                            user,
                                            true,
                                            true
                                        )
                                        startActivity(intent)
                                    }
                                    true
                                }

                                DEFINE_MORE -> {
                                    showRemoveParticipantDialog(item)
                                    true
                                }

                                else -> true
                            }
                        }
                        popupMenu.show()
                    }
                    // Returning true consumes the long click so that no normal click also fires.
                    true
                }
            } else {
                holder.longClickTarget.setOnLongClickListener(null)
            }
        }
    }

    /**
     * Keeps a numeric day count within 1 to 90 and disables the dialog's positive button while the
     * field is empty. The dialog is held in an ObjectRef because the watcher is attached before
     * the dialog exists. Until show() fills the reference, okButton is null and only the clamping
     * applies.
     */
    private class DurationTextWatcher(
        private val editText: TextInputEditText,
        private val dialogRef: Ref.ObjectRef<AlertDialog?>
    ) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            val okButton = dialogRef.element?.getButton(DialogInterface.BUTTON_POSITIVE)
            if (editable.isNullOrEmpty()) {
                okButton?.isEnabled = false
                return
            }

            // Replacing the text inside afterTextChanged calls this watcher again. The second pass
            // sees an in-range value and stops. For example, typing 120 becomes "90", typing 0
            // becomes "1", and each time the cursor moves to the end.
            val value = editable.toString().toInt()
            if (value > 90) {
                editText.setText("90")
                editText.setSelection(editText.text.toString().length)
            } else if (value <= 0) {
                editText.setText("1")
                editText.setSelection(editText.text.toString().length)
            }
            okButton?.isEnabled = true
        }
    }

    /**
     * Turns the current settings into the security code that SecurityOptionsFragment expects:
     * locked is 4, member-only is 3, waiting room is 2 (plus the audience value), and anything
     * else is 1. When more than one flag is set, the first match in this order wins. The result
     * comes back through securityLauncher.
     */
    override fun onClick(view: View?) {
        if (view!!.id == ViewIds2.ml) {
            val args = Bundle()
            val securityType = when {
                viewModel.meetInputData.meetSettings?.lockedMeeting == true -> 4
                viewModel.meetInputData.meetSettings?.memberOnly == true -> 3
                viewModel.meetInputData.meetSettings?.waitingRoomEnabled == true -> {
                    // waitingRoomAudience holds an enum name, as written by applySecurityType, and
                    // valueOf turns it back into the constant whose value is passed on.
                    val audience = WaitingRoomAudience.valueOf(
                        viewModel.meetInputData.meetSettings!!.waitingRoomAudience!!
                    )
                    args.putInt("waiting_room_audience", audience.value)
                    2
                }
                else -> 1
            }
            args.putInt("arg_security_type", securityType)
            args.putBoolean("has_popped_up_waiting_room_recommended", false)
            args.putBoolean("is_recurrent_meeting", false)
            FragmentNavigator.startFragmentForResult(
                requireContext(),
                securityLauncher,
                MXStackActivity::class.java,
                SecurityOptionsFragment::class.java.name,
                args
            )
        }
    }

    /**
     * The menu is cleared and rebuilt with a single item. Its ActionTextView routes taps to onNext
     * directly, so onOptionsItemSelected is not involved.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val nextItem = menu.add(2023, 316, Menu.NONE, StringRes.Lj)
        // MenuItem.setContentDescription only exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextItem.contentDescription = getString(StringRes.B7)
        }
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val actionTextView = ActionTextView(requireContext())
        val nextLabel = getString(StringRes.Lj)
        actionTextView.text = nextLabel
        actionTextView.setOnClickListener { onNext() }
        nextItem.actionView = actionTextView
        menuItemNextStep = nextItem

        val participantCount = viewModel.meetInputData.participants.size
        // The initial enabled state. If the view model is not unresolved and has no time slots,
        // Next is off. Otherwise Next needs more than one participant. For example, slots present
        // and only the host listed gives false.
        val nextStepEnabled = if (!viewModel.isUnresolved() && viewModel.timeSlots.isNullOrEmpty()) {
            false
        } else {
            participantCount > 1
        }
        updateNextState(nextStepEnabled)
    }

    private fun onNext() {
        navigateToPreview()
    }

    /**
     * The cap is the session's user maximum limited to 10, or 10 when that maximum is 0. With a
     * maximum of 5, the invite button turns off once 5 participants are listed.
     */
    private fun updateParticipantCount() {
        val participantCount = viewModel.meetInputData.participants.size
        val usersMax = if (UserCapUtil.getSessionUsersMax().toInt() != 0) {
            Math.min(10, UserCapUtil.getSessionUsersMax().toInt())
        } else {
            10
        }
        inviteOthersTextView.isEnabled = participantCount < usersMax
        participantCountTextView.text =
            AppContext.getQuantityString(PluralsRes.g, participantCount, participantCount)
    }

    /**
     * Each code from 1 to 4 turns on at most one of locked, member-only and waiting room, and
     * clears the others. The audience is kept only for type 2, where it is stored as the enum name
     * that onClick and updateSecurityText compare against. Other codes, or null settings, change
     * nothing.
     */
    private fun applySecurityType(securityType: Int, waitingRoomAudience: Int?) {
        when (securityType) {
            1 -> viewModel.meetInputData.meetSettings?.let {
                it.setLockedMeeting(false)
                it.setMemberOnly(false)
                it.setWaitingRoomEnabled(false)
                it.setWaitingRoomAudience(null)
            }

            2 -> viewModel.meetInputData.meetSettings?.let {
                it.setLockedMeeting(false)
                it.setMemberOnly(false)
                it.setWaitingRoomEnabled(true)
                it.setWaitingRoomAudience(WaitingRoomAudience.fromValue(waitingRoomAudience!!).name)
            }

            3 -> viewModel.meetInputData.meetSettings?.let {
                it.setLockedMeeting(false)
                it.setMemberOnly(true)
                it.setWaitingRoomEnabled(false)
                it.setWaitingRoomAudience(null)
            }

            4 -> viewModel.meetInputData.meetSettings?.let {
                it.setLockedMeeting(true)
                it.setMemberOnly(false)
                it.setWaitingRoomEnabled(false)
                it.setWaitingRoomAudience(null)
            }
        }
    }

    private fun updateDurationText() {
        durationTextView.text = getString(StringRes.Pz, viewModel.meetInputData.duration)
    }

    /**
     * Rebuilds the option labels and the dialog view on every opening, but reuses the adapter.
     * When the current duration is not in durationOptions, for example 20, indexOf returns -1 and
     * position 1 (30) is preselected, without changing the stored duration.
     */
    private fun showDurationPicker() {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(LayoutRes.P0, null)
        val listData = ArrayList<String>()
        durationOptions.forEach { value ->
            listData.add(getString(StringRes.ZK, value))
        }

        val recyclerView = view.findViewById<RecyclerView>(ViewIds2.Yt)
        recyclerView.layoutManager = LinearLayoutManager(getHostContext())
        recyclerView.setPadding(
            0,
            dpToPx(8f).toInt(),
            0,
            dpToPx(8f).toInt()
        )

        if (durationAdapter == null) {
            durationAdapter = SingleChoiceAdapter().apply {
                setItems(listData)
                setSelectedPosition(durationOptions.indexOf(viewModel.meetInputData.duration))
                if (selectedPosition < 0) {
                    setSelectedPosition(1)
                }
            }
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(view)
            .show()

        // The listener is set again on every opening so that it captures the dialog created this
        // time. A selection dismisses the dialog. Only an actual change updates the duration, its
        // label and the slot query.
        durationAdapter?.setSelectionListener {
            dialog.dismiss()
            if (viewModel.meetInputData.duration != durationOptions[durationAdapter!!.selectedPosition]) {
                viewModel.meetInputData.setDuration(durationOptions[durationAdapter!!.selectedPosition])
                updateDurationText()
                viewModel.queryTimeSlots()
            }
        }
        recyclerView.adapter = durationAdapter
    }

    private fun showScheduleWindowDialog() {
        // The watcher gets the reference now, and the reference is filled when show() returns
        // below.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        val view = requireActivity().layoutInflater.inflate(LayoutRes.M0, null)
        val editText = view.findViewById<TextInputEditText>(ViewIds2.Py)
        editText.setText(viewModel.meetInputData.scheduleWindowDays.toString())
        editText.addTextChangedListener(DurationTextWatcher(editText, dialogRef))

        dialogRef.element = MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.r6)
            .setView(view)
            .setPositiveButton(getString(StringRes.K8)) { _, _ ->
                val input = editText.text.toString()
                // A parsed value that equals the stored days does nothing. A new value is stored,
                // shown, and triggers a new slot query.
                if (input.isNotEmpty()) {
                    val days = input.toInt()
                    if (viewModel.meetInputData.scheduleWindowDays != days) {
                        viewModel.meetInputData.setScheduleWindowDays(days)
                        scheduleWindowTextView.text =
                            getString(StringRes.nK, viewModel.meetInputData.scheduleWindowDays)
                        viewModel.queryTimeSlots()
                    }
                }
                // Dismissing the keyboard is posted 500 ms later through a view of the fragment.
                scheduleWindowTextView.postDelayed({
                    FragmentNavigator.dismissKeyboard(getHostContext(), editText)
                }, 500L)
            }
            .show()
    }

    /**
     * Confirms making a restricted user the host and cannot be cancelled by tapping outside. On
     * confirm it does the same host assignment as the menu path. It also recomputes Next as
     * enabled only when time slots exist and there is more than one participant.
     */
    fun showRemoveAssigneeDialog(user: User) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.V0)
            .setCancelable(false)
            .setMessage(StringRes.rc)
            .setNegativeButton(getString(StringRes.j4)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(StringRes.s5)) { dialog, _ ->
                viewModel.meetInputData.setHost(user)
                val assignees = viewModel.meetInputData.editableParticipants
                if (assignees != null && assignees.none { it.userId == user.userId }) {
                    assignees.add(ContactInfo.fromUserObject(user))
                }
                participantAdapter.notifyDataSetChanged()
                val assigneeCount = viewModel.meetInputData.participants.size
                val nextStepEnabled = !viewModel.timeSlots.isNullOrEmpty() && assigneeCount > 1
                updateNextState(nextStepEnabled)
                showSnackbar()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Focus is cleared and the untrimmed edit text is written into the topic before
     * updateMeetRequestData runs. The preview is added under the tag "action_preview_fragment",
     * which onViewCreated looks up to hand the viewModel back to it. The back stack entry lets
     * Back return to this screen.
     */
    private fun navigateToPreview() {
        FragmentNavigator.hideKeyboard(requireActivity())
        rootView!!.clearFocus()
        viewModel.meetInputData.meetSettings?.setTopic(topicEditText.text.toString())
        viewModel.updateMeetRequestData()
        parentFragmentManager.beginTransaction()
            .replace(ViewIds2.hd, ActionPreviewFragment.newInstance(viewModel), "action_preview_fragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Any object that is not a User counts as a guest and is named with StringRes.wd. After
     * removal, slots are queried again only when a User was removed or at most one participant
     * remains. For example, removing an email contact while 3 entries remain does not query.
     */
    private fun showRemoveParticipantDialog(contactInfo: ContactInfo<*>) {
        val isGuest = Ref.BooleanRef().apply { element = true }
        val contactObject = contactInfo.`object`
        val displayName = if (contactObject is User) {
            isGuest.element = false
            DisplayNameUtils.getDisplayName(contactObject)
        } else {
            getString(StringRes.wd)
        }

        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(StringRes.bj, displayName))
            .setPositiveButton(StringRes.Yx) { _, _ ->
                val assignees = viewModel.meetInputData.editableParticipants
                assignees?.remove(contactInfo)
                participantAdapter.notifyDataSetChanged()
                updateParticipantCount()
                val assigneeCount = viewModel.meetInputData.participants.size
                if (!isGuest.element || assigneeCount <= 1) {
                    viewModel.queryTimeSlots()
                }
            }
            .setNegativeButton(StringRes.hj, null)
            .show()
    }

    private fun updateScheduleWindowText() {
        scheduleWindowTextView.text = getString(StringRes.nK, viewModel.meetInputData.scheduleWindowDays)
    }

    /**
     * setText runs the topic watcher attached in onViewCreated, so this call also marks the
     * default name as disabled and stores the trimmed title as the topic.
     */
    private fun updateTopicText() {
        topicEditText.setText(viewModel.getRequestTitle())
    }

    // 401: querying, 402: slots found, 403: query failed, 404: hide the result bar
    private fun updateResultView(queryState: Int, timeSlotCount: Int) {
        when (queryState) {
            401 -> {
                resultLayout.visibility = View.VISIBLE
                progressView.visibility = View.VISIBLE
                resultIconView.visibility = View.GONE
                resultTextView.text = getString(StringRes.Aj)
                resultTextView.setTextColor(MaterialColors.getColor(resultTextView, ColorRes.j))
                resultLayout.setBackgroundColor(
                    MaterialColors.getColor(resultLayout, ColorRes.w)
                )
            }

            404 -> {
                resultLayout.visibility = View.GONE
            }

            402 -> {
                resultLayout.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                resultIconView.visibility = View.VISIBLE
                resultIconView.setImageResource(DrawableIds.N2)
                val resText = if (viewModel.meetInputData.isFlexibleTime) StringRes.yj else StringRes.xj
                val count = if (timeSlotCount > 99) "99+" else timeSlotCount.toString()
                resultTextView.text = getString(resText, count)
                resultTextView.setTextColor(MaterialColors.getColor(resultTextView, ColorRes.k))
                resultLayout.setBackgroundColor(resources.getColor(ColorRes2.q))
            }

            403 -> {
                resultLayout.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                resultIconView.visibility = View.VISIBLE
                resultIconView.setImageResource(DrawableIds.O2)
                resultTextView.text = getString(StringRes.zj)
                resultTextView.setTextColor(MaterialColors.getColor(resultTextView, ColorRes.k))
                resultLayout.setBackgroundColor(resources.getColor(ColorRes2.o))
            }
        }
    }

    /**
     * Records the requested state, but the action view is enabled only when a host is set and the
     * trimmed topic is non-empty. For example, a topic of only spaces keeps Next disabled even
     * when enabled is true.
     */
    private fun updateNextState(enabled: Boolean) {
        buttonNextStepEnabled = enabled
        if (viewModel.meetInputData.host == null) {
            menuItemNextStep?.actionView?.isEnabled = false
        } else {
            val actionView = menuItemNextStep?.actionView
            if (actionView != null) {
                actionView.isEnabled =
                    enabled && !TextUtils.isEmpty(topicEditText.text?.trim())
            }
        }
    }

    /**
     * An org-enforced lock or member-only policy takes precedence. It sets the label and also
     * rewrites the settings through applySecurityType. Otherwise the label follows the settings,
     * with the waiting room checked first. With null settings the label is left unchanged.
     */
    private fun updateSecurityText() {
        val isMobileLockChat = MepCoreManager.getInstance().groupManager.orgConfig.isLockedMeetingEnforced()
        if (isMobileLockChat) {
            securityTextView.text = resources.getString(StringRes.vm)
            applySecurityType(4, null)
            return
        }

        if (MepCoreManager.getInstance().groupManager.orgConfig.isMemberOnlyEnforced()) {
            securityTextView.text = resources.getString(StringRes.ml)
            applySecurityType(3, null)
            return
        }

        val meetRequest = viewModel.meetInputData.meetSettings
        if (meetRequest != null) {
            if (meetRequest.waitingRoomEnabled == true) {
                if (meetRequest.waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.name) {
                    securityTextView.setText(StringRes.ga)
                } else {
                    securityTextView.setText(StringRes.ha)
                }
            } else if (meetRequest.memberOnly == true) {
                securityTextView.setText(StringRes.ml)
            } else if (meetRequest.lockedMeeting == true) {
                securityTextView.setText(StringRes.vm)
            } else {
                securityTextView.text = resources.getString(StringRes.Kq)
            }
        }
    }

    /**
     * Uses the system display metrics rather than the fragment's. For example, 8 dp at density 2.0
     * gives 16 px.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView is the field that navigateToPreview and showSnackbar later use.
        rootView = inflater.inflate(LayoutRes.y2, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // After recreation, an existing preview fragment under this tag is given the current
        // viewModel.
        val fragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }

        // prepareMeetRequest runs before anything else reads the request. The observer below
        // refers to views bound further down. LiveData delivers to a lifecycle owner only once it
        // is at least started, so those views are assigned before the first callback.
        viewModel.prepareMeetRequest()
        viewModel.queryState.observe(viewLifecycleOwner) { queryState ->
            when (queryState) {
                TimeSlotQueryState.QUERYING -> {
                    updateNextState(false)
                    updateResultView(401, 0)
                }

                // Counts slots across every entry of timeSlots. For example, entries holding 3 and
                // 4 slots report 7. Enabling Next still depends on the host and topic checks in
                // updateNextState.
                TimeSlotQueryState.SUCCESS -> {
                    updateNextState(true)
                    var availableCount = 0
                    viewModel.timeSlots?.forEach { timeSlot ->
                        availableCount += timeSlot.slots.size
                    }
                    updateResultView(402, availableCount)
                }

                TimeSlotQueryState.FAILED -> {
                    updateNextState(false)
                    updateResultView(403, 0)
                }

                TimeSlotQueryState.HIDE -> {
                    updateNextState(false)
                    updateResultView(404, 0)
                }

                // No query is needed, so Next is allowed and the result bar is hidden.
                TimeSlotQueryState.NONEEDQUERY -> {
                    updateNextState(true)
                    updateResultView(404, 0)
                }

                else -> Unit
            }
        }

        resultIconView = view.findViewById(ViewIds2.Th)
        resultTextView = view.findViewById(ViewIds2.NG)
        resultLayout = view.findViewById(ViewIds2.wj)
        progressView = view.findViewById(ViewIds2.As)
        participantCountTextView = view.findViewById(ViewIds2.YF)

        // The same cap as updateParticipantCount, shown as the maximum-users label.
        val maxUsers = if (UserCapUtil.getSessionUsersMax().toInt() != 0) {
            UserCapUtil.getSessionUsersMax().toInt().coerceAtMost(10)
        } else {
            10
        }
        view.findViewById<TextView>(ViewIds2.ZF).text = getString(StringRes.vh, maxUsers)

        durationTextView = view.findViewById(ViewIds2.DD)
        scheduleWindowTextView = view.findViewById(ViewIds2.oD)
        scheduleWindowTextView.text = getString(StringRes.nK, viewModel.meetInputData.scheduleWindowDays)
        view.findViewById<View>(ViewIds2.Qj).setOnClickListener {
            showDurationPicker()
        }
        view.findViewById<View>(ViewIds2.hl).setOnClickListener {
            showScheduleWindowDialog()
        }
        securityLayout = view.findViewById(ViewIds2.ml)
        securityLayout.setOnClickListener(this)
        securityTextView = view.findViewById(ViewIds2.aH)
        hostVideoSwitch = view.findViewById(ViewIds2.my)
        recordingSwitch = view.findViewById(ViewIds2.gy)
        joinMuteSwitch = view.findViewById(ViewIds2.ny)
        hostMuteOtherSwitch = view.findViewById(ViewIds2.ly)
        topicEditText = view.findViewById(ViewIds2.pz)
        // Each edit re-applies the stored Next state against the new topic, marks the default name
        // as disabled and saves the trimmed text as the topic.
        topicEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (menuItemNextStep != null) {
                    updateNextState(buttonNextStepEnabled)
                }
                viewModel.setDefaultNameDisabled(true)
                viewModel.meetInputData.meetSettings?.let { meetRequest ->
                    val topic = s?.let { it.toString().trim() }
                    meetRequest.setTopic(topic)
                }
            }
        })
        view.findViewById<View>(ViewIds2.Yk)
            .visibility = if (viewModel.canEditMeetRequest()) View.VISIBLE else View.GONE
        view.findViewById<View>(ViewIds2.lk)
            .visibility = if (MepCoreManager.getInstance().aclManager.isVideoSettingsEnabled()) View.VISIBLE else View.GONE
        view.findViewById<View>(ViewIds2.Ok)
            .visibility = if (MepCoreManager.getInstance().aclManager.isVideoSettingsEnabled()) View.VISIBLE else View.GONE

        inviteOthersTextView = view.findViewById(ViewIds2.DE)
        // Launches the invite picker with the current participants. The contact type is 2 for a
        // restricted current user and 3 otherwise. The result is handled by
        // inviteContactsLauncher.
        inviteOthersTextView.setOnClickListener {
            val intent = InviteActivity.createFullIntent(
                getHostContext(),
                viewModel.meetInputData.participants,
                true,
                MepCoreManager.getInstance().groupManager.orgConfig.isLockedMeetingEnforced(),
                24
            )
            intent.putExtra("session_users_limitation_enabled", true)
            intent.putExtra("arg_contains_myself", true)
            intent.putExtra(
                "contact_type",
                if (MyProfileInteractorImpl.getInstance().currentUser.isRestricted()) {
                    2
                } else {
                    3
                }
            )
            inviteContactsLauncher.launch(intent)
        }

        contactsRecyclerView = view.findViewById(ViewIds2.hu)
        val layoutManager = FixedLinearLayoutManager(requireContext())
        contactsRecyclerView.layoutManager = layoutManager
        participantAdapter = ParticipantAdapter()
        contactsRecyclerView.adapter = participantAdapter
        // The emitted count is not read. Each emission refreshes the count label and redraws the
        // list from meetInputData.
        viewModel.contactCount.observe(viewLifecycleOwner) { contactCount ->
            updateParticipantCount()
            participantAdapter.notifyDataSetChanged()
        }
        // The bar shows the querying state until queryState delivers a value.
        updateResultView(401, 0)
        updateTopicText()
        updateParticipantCount()
        updateSecurityText()
        updateDurationText()
        updateScheduleWindowText()

        // The order matters here. Without edit rights, auto-record starts off. Without the video
        // ACL, both video flags are cleared. canCreateMeetRequest then forces auto-record on and
        // locks the recording switch.
        viewModel.meetInputData.meetSettings?.let { meetRequest ->
            if (!viewModel.canEditMeetRequest()) {
                meetRequest.setAutoRecord(false)
            }
            if (!MepCoreManager.getInstance().aclManager.isVideoSettingsEnabled()) {
                meetRequest.setHostVideoOn(false)
                meetRequest.setParticipantVideoOn(false)
            }
            if (viewModel.canCreateMeetRequest()) {
                meetRequest.setAutoRecord(true)
            }
            recordingSwitch.isChecked = meetRequest.autoRecord == true
            recordingSwitch.isEnabled = !viewModel.canCreateMeetRequest()
            hostVideoSwitch.isChecked = meetRequest.hostVideoOn == true
            joinMuteSwitch.isChecked = meetRequest.participantVideoOn == true
            hostMuteOtherSwitch.isChecked = meetRequest.hostMuteParticipants == true
        }

        // The listeners are attached after the switches get their initial checked state, so that
        // setup does not write the values back into the settings.
        recordingSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.meetSettings?.setAutoRecord(isChecked)
        }
        hostVideoSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.meetSettings?.setHostVideoOn(isChecked)
        }
        joinMuteSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.meetSettings?.setParticipantVideoOn(isChecked)
        }
        hostMuteOtherSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.meetSettings?.setHostMuteParticipants(isChecked)
        }
    }

    /**
     * Used after a host change, both from the menu path and from the confirmation dialog.
     */
    public fun showSnackbar() {
        ToastUtil.showSnackbar(rootView, StringRes.Gd, -1)
    }
}
