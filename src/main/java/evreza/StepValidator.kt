package evreza

import app.evreza.EvreZaStepData

/**
 * The checks made before a shadow flow is created from its steps.
 */
object StepValidator {
    /** The index of the first step with a role that has no assignee, or -1. */
    @JvmStatic
    fun indexOfEmptyRole(steps: List<EvreZaStepData>): Int =
        steps.indexOfFirst { step -> step.data.roles.any { it.assignee == null } }

    /** Whether a step has a role whose assignee doesn't fit it (its error is showing). */
    @JvmStatic
    fun hasInvalidStep(steps: List<EvreZaStepData>): Boolean =
        steps.any { step -> step.data.roles.any { it.isErrorShown() } }
}
