package com.belrazo.binder.ui.action

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.callbacks.DueConfig
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2

/**
 * Lets the user enter a count from 1 to 99 and pick days or weeks, stores the result as a
 * DueConfig on the view model, then calls popBackStack() on the parent fragment manager.
 */
class CustomDueDateFragment : BaseFragment() {
    private lateinit var mNumberEt: TextInputEditText
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView

    /**
     * Assigned in create; the arguments keep its class, so onCreate takes it from the activity
     * when the system re-creates the fragment.
     */
    private lateinit var viewModel: ActionViewModel<*>

    /**
     * 0 is the first adapter item (days), so days is the default until the user picks.
     */
    private var selectionIndex: Int = 0

    companion object Factory {
        fun <T : ActionViewModel<*>> create(
            viewModel: T
        ): Fragment {
            val fragment = CustomDueDateFragment()
            fragment.viewModel = viewModel
            fragment.arguments = Bundle().apply { putString("viewModelClass", viewModel.javaClass.name) }

            return fragment
        }
    }

    // Accepts the input only while the resulting number stays within min..max.
    private class RangeInputFilter : InputFilter {
        private val min = 1
        private val max = 99

        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            try {
                // Tests the text the edit produces: "9" then "9" gives 99 and is kept, while a
                // third "9" gives 999 and is dropped. Non-digits, and a leading "0", are
                // rejected. An empty field stays allowed.
                val result = (dest ?: "").replaceRange(dstart, dend, source?.subSequence(start, end) ?: "").toString()
                if (result.isEmpty()) return null
                val input = result.toInt()
                // Returning null keeps the edit, while "" discards it.
                if (!result.startsWith("0") && input in min..max) return null
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            return ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::viewModel.isInitialized) {
            // Re-created by the system: the activity still holds the screen's view model.
            @Suppress("UNCHECKED_CAST")
            viewModel = ViewModelProvider(requireActivity())[Class.forName(requireArguments().getString("viewModelClass")!!) as Class<ActionViewModel<*>>]
        }
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items other screens added, so only this menu shows.
        menu.clear()
        inflater.inflate(MenuRes.menu_custom_due_date, menu)

        menu.findItem(ViewIds2.action_done)?.apply {
            // With an action view, taps go to onDoneClick instead of onOptionsItemSelected, so
            // both paths call applyDueDate.
            actionView = ActionTextView(requireContext()).apply {
                text = getString(StringRes.Done)
                setOnClickListener(::onDoneClick)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_custom_due_date, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds2.action_done -> {
                applyDueDate()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mNumberEt = view.findViewById(ViewIds2.et_number)
        // Replaces any filters set in the layout.
        mNumberEt.filters = arrayOf(RangeInputFilter())

        mDaysOrWeeksTv = view.findViewById(ViewIds2.tv_days_weeks)
        val items = listOf(getString(StringRes.Days), getString(StringRes.Weeks))
        mDaysOrWeeksTv.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items))
        mDaysOrWeeksTv.setOnItemClickListener(::onDaysOrWeeksSelected)
    }

    private fun onDoneClick(v: View) {
        applyDueDate()
    }

    private fun onDaysOrWeeksSelected(adapterView: AdapterView<*>?, v: View?, index: Int, id: Long) {
        selectionIndex = index
    }

    private fun applyDueDate() {
        // An empty field clears the due date instead of failing to parse.
        if (TextUtils.isEmpty(mNumberEt.text?.trim())) {
            Log.d("CustomDueDateFragment", "onOptionsItemSelected: clear due date")
            viewModel.dueConfig.setValue(DueConfig())
        } else {
            // The range filter keeps the text to a number in 1..99, so toInt parses it.
            val input = mNumberEt.text.toString().trim().toInt()
            Log.d("CustomDueDateFragment", "onOptionsItemSelected: input=$input, selectionIndex=$selectionIndex")

            // timeframe 0 goes with a count of days, 10 with a count of weeks
            viewModel.dueConfig.setValue(
                if (selectionIndex == 0) {
                    // 86400000 ms per day: 3 days gives 259200000. Int times Long yields Long.
                    DueConfig(input * 86400000L, 0)
                } else {
                    // 2 weeks gives 2 * 7 * 86400000 = 1209600000. 99 weeks (5987520000) exceeds
                    // Int, hence the Long literal.
                    DueConfig(input * 7 * 86400000L, 10)
                }
            )

            Log.d("CustomDueDateFragment", "onOptionsItemSelected: converted due date -> ${viewModel.dueConfig.getValue()}")
        }
        parentFragmentManager.popBackStack()
    }
}
