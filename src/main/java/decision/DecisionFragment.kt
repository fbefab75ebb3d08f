/*
 * Builds the choice inputs inside the base action screen's options area and keeps Next enabled
 * only while there is a name and at least one non-blank choice. On Next it writes the trimmed
 * choices into the activity-wide view model before the base step runs. Choices typed earlier or
 * loaded for edit come back from that view model when the view is made again.
 */
package decision

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment
import mep.R

/**
 * The first screen of a new decision (type 80): its name, description and files, and the choices
 * the assignee picks from (at least one), then the assignees.
 */
class DecisionFragment : BaseActionFragment<DecisionViewModel>() {
    /**
     * Holds the inputs only while the view exists: it is null before onViewCreated and after
     * onDestroyView, when adding an input does nothing and reading the inputs gives an empty list.
     */
    private var choicesLayout: LinearLayout? = null

    override fun getRequestFrom(): String = "NEW_DECISION"

    /** Scoped to the activity, so every fragment in it shares one view model instance. */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(DecisionViewModel::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        choicesLayout = layout
        // A new decision starts with two blank inputs; otherwise there is one input per stored
        // choice, in order.
        viewModel.choices.ifEmpty { listOf("", "") }.forEach { addChoiceInput(it) }
        val addChoice = Button(requireContext(), null, android.R.attr.borderlessButtonStyle)
        addChoice.setText(R.string.decision_add_choice)
        addChoice.setOnClickListener { addChoiceInput("") }
        val choices = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        choices.addView(layout)
        choices.addView(addChoice)
        view.findViewById<ViewGroup>(R.id.additional_opts_container).addView(choices)
        updateNextMenuState()
    }

    private fun addChoiceInput(text: String) {
        val layout = choicesLayout ?: return
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // Numbers the hint by position: with two inputs already present, the next one gets 3.
        input.hint = getString(R.string.decision_choice_hint, layout.childCount + 1)
        input.setText(text)
        // Each edit rechecks Next, so clearing the last filled choice disables it.
        input.doAfterTextChanged { updateNextMenuState() }
        layout.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun typedChoices(): List<String> {
        val layout = choicesLayout ?: return emptyList()
        // Every child is an EditText because only addChoiceInput adds to this layout. Blank
        // entries are dropped: "  Yes ", "" and "No" give Yes and No.
        return (0 until layout.childCount).map { (layout.getChildAt(it) as EditText).text.toString().trim() }
            .filter { it.isNotEmpty() }
    }

    /** Next is enabled once the decision has a name and a choice. */
    override fun updateNextMenuState() {
        // While the inputs do not exist, the base class decides.
        if (choicesLayout == null) {
            super.updateNextMenuState()
        } else {
            setNextMenuEnabled(!isNameEmpty && typedChoices().isNotEmpty())
        }
    }

    override fun onNextAction() {
        // Replacing rather than appending keeps the choices from doubling when the user comes back
        // to this screen and presses Next again.
        viewModel.choices.clear()
        viewModel.choices.addAll(typedChoices())
        super.onNextAction()
    }

    override fun onDestroyView() {
        choicesLayout = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return DecisionFragment().apply {
                arguments = Bundle().apply {
                    // A null destination is stored as an empty string.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_DECISION")
                }
            }
        }
    }

    override fun getTypeIconResId() = typeIconResId(80)

    override fun getTitleText(): String = typeTitleText(80)
}
