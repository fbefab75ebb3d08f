package evreza

import com.google.gson.annotations.SerializedName
import contact.ContactInfo

/**
 * A role of a shadow flow step that is assigned when the flow is created, with the assignee
 * picked for it and whether its error is showing.
 */
class EvreZaRole(
    @SerializedName("role_id") val roleId: String? = null,
    @SerializedName("team_id") val teamId: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("is_required") val isRequired: Boolean = false,
    @SerializedName("is_limited") val isLimited: Boolean = false,
    @SerializedName("is_prepare") val isPrepare: Boolean = false
) {
    @Transient
    var assignee: ContactInfo<*>? = null

    @Transient
    var isPendingChange: Boolean = false

    @Transient
    private var assigned: Boolean = false

    @Transient
    private var errorShown: Boolean = false

    fun isAssigned(): Boolean = assigned

    fun setAssigned(assigned: Boolean) {
        this.assigned = assigned
    }

    fun assignUser(user: ContactInfo<*>?) {
        assignee = user
        assigned = user != null
    }

    fun isErrorShown(): Boolean = errorShown

    fun setErrorShown(shown: Boolean) {
        errorShown = shown
    }
}
