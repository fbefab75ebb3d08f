/*
 * Exposes a timestamped item's stored properties as a board property with an editable value,
 * keeping the value read at construction so later edits can be detected.
 */
package app.model2

class BoardProperty(objectId: String?, itemId: String?) :
TimestampedItem(objectId, itemId) {
    val type: Int
    val options: List<String>?
    val groupSequence: Long
    private val originalValue: String

    // this is for the property value editing
    var value: String
    val name: String
    val isValueChanged: Boolean
        get() = value != originalValue

    init {
        value = super.getProperty("value")
        name = super.getProperty("name")
        // Snapshot taken right after value is read, so isValueChanged is false until value is
        // reassigned.
        originalValue = value
        type = super.getIntProperty("type")
        options = super.getListProperty("options")
        groupSequence = super.getLongProperty("group_sequence")
    }
}
