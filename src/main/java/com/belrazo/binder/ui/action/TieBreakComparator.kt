package com.belrazo.binder.ui.action

import app.model2.WorkflowStep

/**
 * Orders by [comparator] and, where it reports a tie, by [WorkflowStep.createdTime] in descending order.
 */
internal class TieBreakComparator(private val comparator: Comparator<WorkflowStep?>) :
    Comparator<WorkflowStep?> {

    /**
     * Null steps are rejected by the wrapped comparator or by the non-null assertions on
     * createdTime.
     */
    override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
        val cmpResult = comparator.compare(o1, o2)

        return if (cmpResult == 0) {
            // Arguments are swapped so that, among equal orderNumbers, the step with the later
            // createdTime sorts first.
            compareValues(o2!!.createdTime, o1!!.createdTime)
        } else {
            cmpResult
        }
    }
}
