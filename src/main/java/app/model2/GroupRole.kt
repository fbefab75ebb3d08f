/*
 * Read-only view of a group role stored in a BaseObject; each getter reads its property key on
 * every access, covering the id, name, description, sequence and assignability.
 */
package app.model2

class GroupRole : BaseObject() {

    val roleId: Int
        get() = super.getInt("role_id")
    val name: String
        get() = super.getProperty("name")
    val description: String
        get() = super.getProperty("description")
    val sequence: Int
        get() = super.getInt("sequence")
    /** Members with this role may be assigned actions. */
    val isAssignable: Boolean
        get() = super.getBoolean("is_assignable")
}
