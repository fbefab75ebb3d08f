/*
 * Lets the user pick one meeting security option out of five rows (standard, waiting room for
 * guests, waiting room for all, password, private) and hands the choice back to the hosting
 * activity as a result. onCreate seeds securityType and the waiting-room audience from the
 * fragment arguments. onViewCreated binds the rows, then updateCheckedStates mirrors those fields
 * onto the radio buttons, and updateEnabledState locks every row when the group settings report a
 * webinar or webinar on demand. Row clicks change the fields and redraw, and unchecking a
 * waiting-room button while standard is selected on a recurrent meeting pops a one-time
 * recommendation dialog. finishWithResult packs the fields into extras under the same keys the
 * arguments use and finishes the activity.
 */
package app.members

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseActivity
import base.BaseFragment
import app.callbacks.WaitingRoomAudience
import app.color.ThemeColors
import dialog.AlertDialogBuilder
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds
import app.workspace.MepCoreManager

/**
 * Handles row clicks itself and back presses through BaseActivity.BackPressListener. Back, toolbar
 * home and most row clicks all leave through finishWithResult.
 */
class SecurityOptionsFragment : BaseFragment(), View.OnClickListener, BaseActivity.BackPressListener {
    /** Security types: 1 standard, 2 waiting room, 3 password, 4 private. */
    private var initialSecurityType = 2
    /**
     * Current selection; it starts equal to initialSecurityType and changes only in onClick. When
     * it is 2, waitingRoomAudience decides which of the two waiting-room rows is checked.
     */
    private var securityType = 2

    /** Value of a [WaitingRoomAudience] entry. */
    private var waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.getValue()
    /**
     * Set once the recommendation dialog has been shown. It is read from the arguments and written
     * into the result under the same key, so the dialog appears at most once while callers pass
     * the flag along.
     */
    private var hasPoppedUpWaitingRoomRecommended = false

    /**
     * The recommendation dialog can appear only when this is true.
     */
    private var isRecurrentMeeting = false

    private lateinit var toolbar: Toolbar
    /**
     * Each of the five rows has a clickable layout, a title, a subtitle and a radio button;
     * updateCheckedStates sets every button's checked state itself rather than relying on the
     * buttons.
     */
    private lateinit var standardLayout: ConstraintLayout
    private lateinit var waitingRoomGuestsLayout: ConstraintLayout
    private lateinit var waitingRoomAllLayout: ConstraintLayout
    private lateinit var passwordLayout: ConstraintLayout
    private lateinit var privateLayout: ConstraintLayout

    private lateinit var standardTitle: AppCompatTextView
    private lateinit var waitingRoomGuestsTitle: TextView
    private lateinit var waitingRoomAllTitle: TextView
    private lateinit var passwordTitle: AppCompatTextView
    private lateinit var privateTitle: AppCompatTextView

    private lateinit var standardSubtitle: AppCompatTextView
    private lateinit var waitingRoomGuestsSubtitle: TextView
    private lateinit var waitingRoomAllSubtitle: TextView
    private lateinit var passwordSubtitle: AppCompatTextView
    private lateinit var privateSubtitle: AppCompatTextView

    private lateinit var standardRb: RadioButton
    private lateinit var waitingRoomGuestsRb: RadioButton
    private lateinit var waitingRoomAllRb: RadioButton
    private lateinit var passwordRb: RadioButton
    private lateinit var privateRb: RadioButton

    /**
     * Visible only in the webinar modes, where every row is locked.
     */
    private lateinit var warningLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle the field defaults stay: type 2 with the guests audience. With
        // a bundle that lacks the key, the type falls back to 1 instead.
        arguments?.let { argumentsValue ->
            initialSecurityType = argumentsValue.getInt("arg_security_type", 1)
            if (initialSecurityType == 2) {
                // Read only for type 2; Bundle.getInt returns 0 when the key is missing.
                waitingRoomAudience = argumentsValue.getInt("waiting_room_audience")
            }
            isRecurrentMeeting = argumentsValue.getBoolean("is_recurrent_meeting")
            hasPoppedUpWaitingRoomRecommended = argumentsValue.getBoolean("has_popped_up_waiting_room_recommended")
        }
        securityType = initialSecurityType
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_security_options, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(ViewIds.toolbar)
        // The toolbar becomes the action bar only when the host is an AppCompatActivity; its up
        // arrow then reaches onOptionsItemSelected as android.R.id.home.
        val activity = activity as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }

        standardLayout = view.findViewById(ViewIds.security_standard)
        // Click listeners go on the whole row layouts, not on the radio buttons, and onClick
        // switches on these layout ids.
        standardLayout.setOnClickListener(this)
        waitingRoomGuestsLayout = view.findViewById(ViewIds.security_waiting_room_guests)
        waitingRoomGuestsLayout.setOnClickListener(this)
        waitingRoomAllLayout = view.findViewById(ViewIds.security_waiting_room_all)
        waitingRoomAllLayout.setOnClickListener(this)
        passwordLayout = view.findViewById(ViewIds.security_password)
        passwordLayout.setOnClickListener(this)
        privateLayout = view.findViewById(ViewIds.security_private)
        privateLayout.setOnClickListener(this)

        standardTitle = view.findViewById(ViewIds.security_standard_title)
        waitingRoomGuestsTitle = view.findViewById(ViewIds.security_waiting_room_guests_title)
        waitingRoomAllTitle = view.findViewById(ViewIds.security_waiting_room_all_title)
        passwordTitle = view.findViewById(ViewIds.security_password_title)
        privateTitle = view.findViewById(ViewIds.security_private_title)

        standardSubtitle = view.findViewById(ViewIds.security_standard_subtitle)
        waitingRoomGuestsSubtitle = view.findViewById(ViewIds.security_waiting_room_guests_subtitle)
        waitingRoomAllSubtitle = view.findViewById(ViewIds.security_waiting_room_all_subtitle)
        passwordSubtitle = view.findViewById(ViewIds.security_password_subtitle)
        privateSubtitle = view.findViewById(ViewIds.security_private_subtitle)

        standardRb = view.findViewById(ViewIds.security_standard_rb)
        waitingRoomGuestsRb = view.findViewById(ViewIds.rb_security_waiting_room_guests)
        waitingRoomAllRb = view.findViewById(ViewIds.rb_security_waiting_room_all)
        passwordRb = view.findViewById(ViewIds.security_password_rb)
        privateRb = view.findViewById(ViewIds.security_private_rb)

        // Registered before updateCheckedStates first runs, so that first sync and every later one
        // can fire them; CompoundButton notifies only when the checked state actually changes.
        waitingRoomGuestsRb.setOnCheckedChangeListener { compoundButton, isChecked ->
            onWaitingRoomGuestsChecked(compoundButton, isChecked)
        }
        waitingRoomAllRb.setOnCheckedChangeListener { compoundButton, isChecked ->
            onWaitingRoomAllChecked(compoundButton, isChecked)
        }

        warningLayout = view.findViewById(ViewIds.warning_layout)

        // Checked states first, then enabled state; both read the group settings from
        // MepCoreManager on every call.
        updateCheckedStates()
        updateEnabledState()
    }

    /**
     * Shows the recommendation when the guests button gets unchecked while standard (1) is
     * selected on a recurrent meeting and no dialog was shown yet. Example: guests is checked, the
     * user taps the standard row, securityType becomes 1, updateCheckedStates unchecks guests, and
     * this shows the dialog and sets the flag.
     */
    private fun onWaitingRoomGuestsChecked(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (!isChecked) {
            if (securityType == 1) {
                if (isRecurrentMeeting) {
                    if (!hasPoppedUpWaitingRoomRecommended) {
                        showWaitingRoomRecommendation(requireContext())
                    }
                }
            }
        }
    }

    /**
     * Same check as onWaitingRoomGuestsChecked, for the all-participants waiting-room button.
     */
    private fun onWaitingRoomAllChecked(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (!isChecked) {
            if (securityType == 1) {
                if (isRecurrentMeeting) {
                    if (!hasPoppedUpWaitingRoomRecommended) {
                        showWaitingRoomRecommendation(requireContext())
                    }
                }
            }
        }
    }

    private fun updateCheckedStates() {
        // Webinar settings override the display: webinar forces private and webinar on demand
        // forces password. securityType itself is left unchanged, so finishWithResult still
        // returns the stored value.
        val isWebinar = MepCoreManager.getInstance().getGroupManager().getSettings().isWebinar()

        if (isWebinar) {
            standardRb.isChecked = false
            waitingRoomGuestsRb.isChecked = false
            waitingRoomAllRb.isChecked = false
            passwordRb.isChecked = false
            privateRb.isChecked = true
        } else if (MepCoreManager.getInstance().getGroupManager().getSettings().isWebinarOnDemand()) {
            standardRb.isChecked = false
            waitingRoomGuestsRb.isChecked = false
            waitingRoomAllRb.isChecked = false
            passwordRb.isChecked = true
            privateRb.isChecked = false
        } else {
            // A type outside 1 to 4 changes no button.
            when (securityType) {
                1 -> {
                    standardRb.isChecked = true
                    waitingRoomGuestsRb.isChecked = false
                    waitingRoomAllRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = false
                }
                2 -> {
                    standardRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = false
                    // The other three buttons are cleared first; an audience matching neither
                    // value leaves both waiting-room buttons as they were.
                    if (waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.getValue()) {
                        waitingRoomGuestsRb.isChecked = true
                        waitingRoomAllRb.isChecked = false
                    } else if (waitingRoomAudience == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()) {
                        waitingRoomGuestsRb.isChecked = false
                        waitingRoomAllRb.isChecked = true
                    }
                }
                3 -> {
                    standardRb.isChecked = false
                    waitingRoomGuestsRb.isChecked = false
                    waitingRoomAllRb.isChecked = false
                    passwordRb.isChecked = true
                    privateRb.isChecked = false
                }
                4 -> {
                    standardRb.isChecked = false
                    waitingRoomGuestsRb.isChecked = false
                    waitingRoomAllRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = true
                }
            }
        }
    }

    /**
     * Both webinar modes lock the screen: buttons disabled, rows unclickable so their clicks no
     * longer reach onClick, texts greyed with text_disabled and the warning shown. Otherwise the
     * primary and secondary text colors return and the warning is removed.
     */
    private fun updateEnabledState() {
        if (MepCoreManager.getInstance().getGroupManager().getSettings().isWebinar() ||
                MepCoreManager.getInstance().getGroupManager().getSettings().isWebinarOnDemand()) {
            standardRb.isEnabled = false
            waitingRoomGuestsRb.isEnabled = false
            waitingRoomAllRb.isEnabled = false
            passwordRb.isEnabled = false
            privateRb.isEnabled = false

            standardLayout.isClickable = false
            waitingRoomGuestsLayout.isClickable = false
            waitingRoomAllLayout.isClickable = false
            passwordLayout.isClickable = false
            privateLayout.isClickable = false

            standardTitle.setTextColor(ThemeColors.getViewColor(standardTitle, ColorRes.text_disabled))
            waitingRoomGuestsTitle.setTextColor(ThemeColors.getViewColor(waitingRoomGuestsTitle, ColorRes.text_disabled))
            waitingRoomAllTitle.setTextColor(ThemeColors.getViewColor(waitingRoomAllTitle, ColorRes.text_disabled))
            passwordTitle.setTextColor(ThemeColors.getViewColor(passwordTitle, ColorRes.text_disabled))
            privateTitle.setTextColor(ThemeColors.getViewColor(privateTitle, ColorRes.text_disabled))

            standardSubtitle.setTextColor(ThemeColors.getViewColor(standardSubtitle, ColorRes.text_disabled))
            waitingRoomGuestsSubtitle.setTextColor(ThemeColors.getViewColor(waitingRoomGuestsSubtitle, ColorRes.text_disabled))
            waitingRoomAllSubtitle.setTextColor(ThemeColors.getViewColor(waitingRoomAllSubtitle, ColorRes.text_disabled))
            passwordSubtitle.setTextColor(ThemeColors.getViewColor(passwordSubtitle, ColorRes.text_disabled))
            privateSubtitle.setTextColor(ThemeColors.getViewColor(privateSubtitle, ColorRes.text_disabled))

            warningLayout.visibility = View.VISIBLE
        } else {
            standardRb.isEnabled = true
            waitingRoomGuestsRb.isEnabled = true
            waitingRoomAllRb.isEnabled = true
            passwordRb.isEnabled = true
            privateRb.isEnabled = true

            standardLayout.isClickable = true
            waitingRoomGuestsLayout.isClickable = true
            waitingRoomAllLayout.isClickable = true
            passwordLayout.isClickable = true
            privateLayout.isClickable = true

            standardTitle.setTextColor(ThemeColors.getViewColor(standardTitle, ColorRes.text_primary))
            waitingRoomGuestsTitle.setTextColor(ThemeColors.getViewColor(waitingRoomGuestsTitle, ColorRes.text_primary))
            waitingRoomAllTitle.setTextColor(ThemeColors.getViewColor(waitingRoomAllTitle, ColorRes.text_primary))
            passwordTitle.setTextColor(ThemeColors.getViewColor(passwordTitle, ColorRes.text_primary))
            privateTitle.setTextColor(ThemeColors.getViewColor(privateTitle, ColorRes.text_primary))

            standardSubtitle.setTextColor(ThemeColors.getViewColor(standardSubtitle, ColorRes.text_secondary))
            waitingRoomGuestsSubtitle.setTextColor(ThemeColors.getViewColor(waitingRoomGuestsSubtitle, ColorRes.text_secondary))
            waitingRoomAllSubtitle.setTextColor(ThemeColors.getViewColor(waitingRoomAllSubtitle, ColorRes.text_secondary))
            passwordSubtitle.setTextColor(ThemeColors.getViewColor(passwordSubtitle, ColorRes.text_secondary))
            privateSubtitle.setTextColor(ThemeColors.getViewColor(privateSubtitle, ColorRes.text_secondary))

            warningLayout.visibility = View.GONE
        }
    }

    /**
     * The OK button has no listener, so it only dismisses. The flag is set right after showing,
     * and onClick compares it with its snapshot to keep the screen open.
     */
    private fun showWaitingRoomRecommendation(context: Context) {
        val builder = AlertDialogBuilder(context)
        builder.withTitle(StringRes.waiting_room_recommended_title)
                .withMessage(StringRes.waiting_room_recommended_message)
                .setPositiveButton(StringRes.ok, null)
        builder.showDialog()
        hasPoppedUpWaitingRoomRecommended = true
    }

    /**
     * Back always ends the screen with the current selection and returns true.
     */
    override fun onBackPressed(): Boolean {
        finishWithResult()
        return true
    }

    override fun onClick(v: View?) {
        // Snapshot taken before updateCheckedStates, because the checked-change listeners may show
        // the dialog and set the flag during it. Example: flag false, guests checked, standard row
        // clicked on a recurrent meeting: the dialog shows, the flag turns true, the snapshot is
        // false, so finishWithResult is skipped; the next click finishes because its snapshot is
        // true.
        val recommendationShownBefore = hasPoppedUpWaitingRoomRecommended
        when (v?.id) {
            ViewIds.security_standard -> {
                securityType = 1
                updateCheckedStates()
            }
            ViewIds.security_waiting_room_guests -> {
                securityType = 2
                waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.getValue()
                updateCheckedStates()
            }
            ViewIds.security_waiting_room_all -> {
                securityType = 2
                waitingRoomAudience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()
                updateCheckedStates()
            }
            ViewIds.security_password -> {
                securityType = 3
                updateCheckedStates()
            }
            ViewIds.security_private -> {
                securityType = 4
                updateCheckedStates()
            }
        }

        // Every click, including ids not listed above, ends the screen with the current selection,
        // unless this click showed the recommendation; then back or home ends it.
        if (recommendationShownBefore || !hasPoppedUpWaitingRoomRecommended) {
            finishWithResult()
        }
    }

    /**
     * Extras use the same keys onCreate reads, so a caller can feed the result straight back as
     * arguments. The audience is added only for type 2.
     */
    fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("arg_security_type", securityType)
        if (securityType == 2) {
            intent.putExtra("waiting_room_audience", waitingRoomAudience)
        }
        intent.putExtra("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoomRecommended)

        // requireActivity throws if the fragment is no longer attached to an activity.
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishWithResult()
            }
        }
        // Home finishes the activity yet still returns the superclass result; other items are left
        // entirely to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
