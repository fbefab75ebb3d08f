/*
 * Orders workflow steps by ascending orderNumber; a null step on either side throws at the !!.
 */
package com.belrazo.binder.ui.action

import app.model2.WorkflowStep

internal class BinderSortComparator : Comparator<WorkflowStep?> {

    override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
        return compareValues(
            o1!!.orderNumber,
            o2!!.orderNumber
        )
    }
}
