package app.actions

/**
 * One entry of the action lists (a to-do, a signature file or a transaction): its id, a sort time,
 * the kind ("todo", "signature", "transaction") and the model object itself.
 */
class ActionItem(val id: String?, var time: Long, val type: String?, val entity: Any?) {
    var isFlagged: Boolean = false
}
