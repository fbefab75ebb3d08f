/*
 * Mutable data holder linking a signee to a user, team, order number and element list, with
 * camel-case properties that read and write the snake-case constructor fields.
 */
package app.model2

data class SigneeElements(
    var user_id: String? = null,
    var teamId: String? = null,

    var signee_id: String? = null,
    var elements: List<String>? = null,
    var orderNumber: String? = null
) {
    /**
     * This property stores nothing itself; assigning it changes user_id, which data-class equals
     * and hashCode use.
     */
    var userId: String?
        get() = user_id
        set(value) {
            user_id = value
        }
    var signeeId: String?
        get() = signee_id
        set(value) {
            signee_id = value
        }

    override fun toString(): String {
        return "SigneeElements(user_id=$user_id, teamId=$teamId, signee_id=$signee_id, elements=$elements, orderNumber=$orderNumber)"
    }
}
