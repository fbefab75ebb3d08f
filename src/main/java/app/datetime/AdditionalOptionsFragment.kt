/*
 * Edits a to-do's reminder time, reminder type and repeat type, writing each change straight into
 * a NewTodoViewModel shared with the screen that opened it. Radio button ids become numeric codes
 * through selectedIdToValue and turn back into ids through valueToCheckedId, so the two tables
 * must stay in step. The reminder time comes from a date-time picker, and both its result and its
 * clear action update the view model and the text field. viewModel must be assigned, through
 * create or by the host, before onViewCreated runs.
 */
package app.datetime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import base.BaseFragment
import app.interactor.AppSession
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.todo2.DateTimeDialogFragment.Listener as PickerListener
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

class AdditionalOptionsFragment : BaseFragment(), PickerListener {
    /**
     * This field is not saved with the fragment state, so a restored instance relies on its host
     * to set it again.
     */
    lateinit var viewModel: NewTodoViewModel

    private lateinit var etRemindMe: TextInputEditText

    companion object {
        const val TAG = "AdditionalOptionsFragment"
        const val TAG_REMIND_DATE_PICKER = "REMIND_DATE_PICKER"

        /**
         * The cast throws if it is given any view model other than NewTodoViewModel.
         */
        fun <T : ActionViewModel<*>> create(viewModel: T): Fragment {
            return AdditionalOptionsFragment().also { it.viewModel = viewModel as NewTodoViewModel }
        }
    }

    // requestType 1 is the reminder group, 2 the repeat group
    private fun selectedIdToValue(requestType: Int, checkedId: Int): Int {
        // Unknown ids map to 0, the same code as the none option. Example: the monthly repeat
        // button gives 20 and the daily reminder button gives 10.
        when (requestType) {
            1 -> {
                return if (checkedId == ViewIds2.rb_remind_none) {
                    0
                } else if (checkedId == ViewIds2.rb_remind_daily) {
                    10
                } else {
                    0
                }
            }

            2 -> {
                return if (checkedId == ViewIds2.rb_repeat_none) {
                    0
                } else if (checkedId == ViewIds2.rb_repeat_weekly) {
                    10
                } else if (checkedId == ViewIds2.rb_repeat_monthly) {
                    20
                } else {
                    0
                }
            }

            else -> {
                return 0
            }
        }
    }

    /**
     * Opens the picker at the current remind time. A picked timestamp returns through
     * onRemindDateSelected, and a clear returns through onPickerCleared, matched by
     * TAG_REMIND_DATE_PICKER.
     */
    private fun onRemindMeClicked(view: View) {
        Log.d(TAG, "onViewCreated: set reminder date")
        DateTimePickers.showDateTimePicker(
            context,
            this,
            viewModel.remindTime,
            TAG_REMIND_DATE_PICKER,
            this
        ) { onRemindDateSelected(it) }
    }

    private fun onRemindDateSelected(timestamp: Long) {
        viewModel.remindTime = timestamp
        updateRemindMeText()
    }

    private fun onRemindOptionChecked(group: RadioGroup, i: Int) {
        viewModel.setReminderType(selectedIdToValue(1, i))
    }

    private fun onRepeatOptionChecked(group: RadioGroup, i: Int) {
        viewModel.setRepeatingType(selectedIdToValue(2, i))
    }

    private fun updateRemindMeText() {
        // A time of 0 means no reminder and is shown as an empty field.
        if (viewModel.remindTime != 0L) {
            etRemindMe.setText(getString(StringRes.remind_me_date, AndroidUtils.formatTimestamp(viewModel.remindTime)));
        } else {
            etRemindMe.setText("");
        }
    }

    private fun valueToCheckedId(requestType: Int, type: Int): Int {
        when (requestType) {
            // Returns 0 for codes with no matching button, and callers then leave the group
            // unchecked.
            1 -> return when (type) {
                0 -> ViewIds2.rb_remind_none
                10 -> ViewIds2.rb_remind_daily
                else -> 0
            }

            2 -> return when (type) {
                0 -> ViewIds2.rb_repeat_none
                10 -> ViewIds2.rb_repeat_weekly
                20 -> ViewIds2.rb_repeat_monthly
                else -> 0
            }

            else -> {
                return 0
            }
        }
    }

    override fun onPickerCleared(tag: String?, view: View?) {
        // Only a clear from the reminder picker resets the time.
        if (TAG_REMIND_DATE_PICKER == tag) {
            viewModel.remindTime = (0L)
            updateRemindMeText()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already placed in the shared options menu so that none of them show on
        // this screen.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(LayoutRes.fragment_additional_options, container, false)
    }

    /* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu to be called.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        etRemindMe = view.findViewById(ViewIds2.et_remind_me)
        etRemindMe.setOnClickListener { onRemindMeClicked(it) }

        // Only positive times are written. Otherwise the field keeps its layout text.
        if (viewModel.remindTime > 0) {
            updateRemindMeText()
        }

        val remindRadio = view.findViewById<RadioGroup>(ViewIds2.rg_remind)
        val repeatRadio = view.findViewById<RadioGroup>(ViewIds2.rg_repeat)
        val btWeekly = view.findViewById<RadioButton>(ViewIds2.rb_repeat_weekly)
        // Weekly repeat is enabled when nobody is assigned yet or when the first assignee is
        // internal. A null assignee disables it.
        val bCanSendToExternal = if (viewModel.requestedTo.isNotEmpty()) {
            val user = viewModel.requestedTo[0].assignee
            (user != null && user.isInternal())
        } else {
            true
        }
        Log.d(TAG, "onViewCreated: canSelectInternal=$bCanSendToExternal")
        btWeekly.isEnabled = bCanSendToExternal
        // The listeners are attached before check(), so the initial check fires them too and
        // writes the same codes back into the view model.
        remindRadio.setOnCheckedChangeListener { group, i -> onRemindOptionChecked(group, i) }
        repeatRadio.setOnCheckedChangeListener { group, i -> onRepeatOptionChecked(group, i) }
        val remindCheckedId =
            valueToCheckedId(1, viewModel.reminderType)
        // A value of 0 means no matching button, and the group then keeps its layout default.
        if (remindCheckedId != 0) {
            remindRadio.check(remindCheckedId)
        }
        val repeatCheckedId =
            valueToCheckedId(2, viewModel.repeatingType)
        if (repeatCheckedId != 0) {
            repeatRadio.check(repeatCheckedId)
        }

        // The restricted-option rows are hidden when the org config reports restricted.
        val isAssetsEnabled = !AppSession.getInstance().getOrgConfig().isRestricted()
        view.findViewById<Group>(ViewIds2.group_restricted_options).visibility =
            if (isAssetsEnabled) View.VISIBLE else View.GONE
    }
}
