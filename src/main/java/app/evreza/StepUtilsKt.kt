@file:JvmName("StepUtilsKt")

package app.evreza

import app.model2.Transaction

// ─────────────────────────────────────────────────────────────────────────────
//  Extension functions on Transaction
//
//  • Current step  = first pending step not yet completed, else first pending step
//  • Completed     = isCompleted flag
// ─────────────────────────────────────────────────────────────────────────────

/** Returns the first pending step that is not completed, else the first pending step, or null. */
internal fun Transaction.findCurrentStep(): Transaction.TransactionStep? {
    // A step is current only while its status is pending. A pending step already marked completed
    // is returned only when no pending, incomplete step exists.
    steps.firstOrNull { MeetFile.isPendingStatus(it.status) && !it.isCompleted }
        ?.let { return it }
    return steps.firstOrNull { MeetFile.isPendingStatus(it.status) }
}

/** Number of steps that have been completed. */
internal val Transaction.completedStepCount: Int
    get() = steps.count { it.isCompleted }

/** Total number of steps in the transaction. */
internal val Transaction.totalStepCount: Int
    get() = steps.size

/** Number of non-completed steps whose order number is below that of [findCurrentStep]. */
internal val Transaction.stepsBeforeCurrent: Int
    get() {
        // With no current step this is 0, even if incomplete steps remain.
        val current = findCurrentStep() ?: return 0
        // Compares order numbers, not list positions, so the result does not depend on how steps
        // are ordered in the list.
        return steps.filter { it.orderNumber < current.orderNumber && !it.isCompleted }.size
    }

/** Order number of the first incomplete step, or -1 if all complete. */
internal val Transaction.firstPendingOrderNum: Int
    get() = steps.firstOrNull { !it.isCompleted }?.orderNumber ?: -1
