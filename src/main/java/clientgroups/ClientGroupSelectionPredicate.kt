package clientgroups

import androidx.recyclerview.selection.SelectionTracker

internal class ClientGroupSelectionPredicate(private val adapter: ClientGroupsAdapter) :
    SelectionTracker.SelectionPredicate<String>() {
    
    /**
     * Indicates whether multiple items can be selected.
     */
    override fun canSelectMultiple(): Boolean {
        // Several client groups can be selected at once.
        return true
    }
    
    /**
     * Determines if the Item at the given position can be selected or not.
     *
     * @param position The item position.
     * @param nextState `true` if the position is being selected,
     * `false` if the position is being un-selected
     *
     * @return True if the Item can be selected at that moment, false otherwise
     */
    override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {
        // Only the row's state is checked; nextState is ignored, so a row that can't be selected
        // can't be deselected either.
        return adapter.canSelectPosition(position)
    }
    
    /**
     * Determines if the Item corresponding to
     * the given key can be selected or not.
     *
     * @param nextState `true` if the position is being selected,
     * `false` if the position is being un-selected.
     * @return True if the Item can be selected at that moment, false otherwise
     */
    override fun canSetStateForKey(key: String, nextState: Boolean): Boolean {
        // Keys that are not in the current team list are refused.
        return adapter.canSelectKey(key)
    }
}
