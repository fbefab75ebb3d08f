/*
 * Abstract BaseObject that copies its deleted flag, sequence and created and updated times into
 * private fields once, at construction, so later property changes are not reflected in them.
 */
package app.model2

abstract class TimestampedItem(
    objectId: String?,
    itemId: String?
) : BaseObject(objectId, itemId) {

    /**
     * Deleted
     */
    private val deleted: Boolean = super.getBoolean("is_deleted")

    /**
     * Sequence
     */
    private val sequence: Long = super.getLong("sequence")

    /**
     * Create date.
     */
    private val createdTime: Long = super.getLong("created_time")

    /**
     * Updated date.
     */
    private val updatedTime: Long = super.getLong("updated_time")
}
