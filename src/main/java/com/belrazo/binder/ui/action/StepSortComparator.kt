/*
 * Sorts workflow steps by ascending orderNumber and is wrapped by TieBreakComparator for ties;
 * null steps throw at the !!.
 */
package com.belrazo.binder.ui.action

import app.model2.WorkflowStep

class StepSortComparator : Comparator<WorkflowStep?> {
    override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
        return compareValues(
            o1!!.orderNumber,
            o2!!.orderNumber
        )
    }
}
