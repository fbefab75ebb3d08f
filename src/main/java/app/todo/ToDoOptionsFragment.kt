package app.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import base.BaseFragment
import app.datetime.DateTimePickers
import app.res.R
import app.todo2.DateTimeDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

class ToDoOptionsFragment : BaseFragment(), DateTimeDialogFragment.Listener {

    private lateinit var etRemindMe: TextInputEditText
    lateinit var viewModel: TodoViewModel

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Empties the menu before the superclass adds to it.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_todo_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener(::onReminderClick)
        // Only a positive time is shown on entry; otherwise the field keeps its layout text.
        if (viewModel.workflowInfo.remindTime > 0) {
            updateReminderText()
        }
    }

    private fun onReminderClick(v: View) {
        Log.d(TAG, "onViewCreated: set reminder date")
        DateTimePickers.showDateTimePicker(
            context,
            this,
            viewModel.workflowInfo.remindTime,
            PICKER_TIME_REMINDER,
            this,
            ::applyReminder
        )
    }

    private fun applyReminder(time: Long) {
        viewModel.workflowInfo.remindTime = time
        updateReminderText()
    }

    private fun updateReminderText() {
        // Any nonzero time is formatted into the reminder string, and 0 empties the field.
        if (viewModel.workflowInfo.remindTime != 0L) {
            etRemindMe.setText(getString(R.string.workflow_reminder,
                AndroidUtils.formatTimestamp(viewModel.workflowInfo.remindTime)))
        } else {
            etRemindMe.setText("")
        }
    }

    override fun onPickerCleared(tag: String, view: View) {
        // Only the reminder picker's tag is handled; other pickers are ignored.
        if (PICKER_TIME_REMINDER == tag) {
            viewModel.workflowInfo.remindTime = 0L // clear remind time
            updateReminderText()
        }
    }

    companion object {
        private const val TAG = "TransactionToDoOptionsFragment"
        private const val PICKER_TIME_REMINDER = "REMIND_DATE_PICKER"

        fun <T : ActionViewModel<*>> create(viewModel: T): Fragment {
            val fragment = ToDoOptionsFragment()
            fragment.viewModel = viewModel as TodoViewModel
            return fragment
        }
    }
}
