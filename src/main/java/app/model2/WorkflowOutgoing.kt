/*
 * Reads an item's sequence and integrations properties; the no-argument constructor passes empty
 * object and item ids.
 */
package app.model2

class WorkflowOutgoing(
    objectId: String?,
    itemId: String?
) : BaseObject(objectId, itemId) {
    constructor() : this("", "")

    val sequence: Long
        get() = super.getLong("sequence")
    val integrations: String
        get() = super.getProperty("integrations")
}
