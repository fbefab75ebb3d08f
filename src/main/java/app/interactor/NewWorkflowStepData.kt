/*
 * Carries the fields for a new workflow step: type, name, assignees and optional placement, plus
 * mutable fields defaulting to empty strings or null.
 */
package app.interactor

import app.model2.BaseObject
import app.model2.User
import org.json.JSONObject

data class NewWorkflowStepData(
    val type: Int,
    val subType: String? = null,
    val name: String,
    val insertAfterStepId: String? = null,
    val assignees: List<User>,
    var tempBinderId: String? = "",
    var viewToken: String? = "",
    var actionObj: BaseObject? = null,
    var customData: String? = "",
    val parallelWithPrevStep: Boolean? = null,
    var outgoings: JSONObject? = null,
)
