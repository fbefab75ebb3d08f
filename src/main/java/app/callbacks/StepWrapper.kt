package app.callbacks

import app.model2.BoardUser
import app.model2.User

data class StepWrapper(
    val stepId: String? = null,
    var assignee: User? = null,
    val assigneeType: AssigneeType = AssigneeType.NORMAL
) {

    /** The assignee, under the name the meet request reads. */
    val user: User?
        get() = assignee

    /**
     * Board users give their team or user id, other users their user id; empty without assignee.
     */
    val assigneeId: String
        get() {
            // assignee is a var, so the cast and !! are used where a smart cast cannot apply.
            return if (assignee != null) {
                if (assignee is BoardUser) {
                    (assignee as BoardUser).teamIdOrUserId
                } else {
                    assignee!!.userId
                }
            } else {
                ""
            }
        }
}
