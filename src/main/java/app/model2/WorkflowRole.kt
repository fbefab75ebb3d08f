/*
 * A workflow role modelled as a User, with roleLabel as its label text and "${roleName}" as its
 * variable reference. writeToParcel writes name, label, string value and viewer flag in that
 * order, and CREATOR reads them back in the same order. defaultUserId and defaultTeamId are not
 * parcelled, so they are null after a round trip.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class WorkflowRole(
        val roleName: String,
        val roleLabel: String,
        val roleStringValue: String? = null,
        private val isViewerRole: Boolean = false
) : User(), Parcelable {

    var defaultUserId: String? = null
    var defaultTeamId: String? = null

    /**
     * Commas become spaces, and the text after the first space is trimmed. "Smith, Jane" becomes
     * "Smith  Jane", then " Jane", then "Jane"; a label with no space gives "".
     */
    override fun getNormalizedLabel(): String {
        return getLabelText().replace(',', ' ')
                .substringAfter(' ', "")
                .trim()
    }

    override fun getLabelText(): String {
        return roleLabel
    }

    /**
     * Takes the text before the first space after replacing commas, so "Smith, Jane" gives
     * "Smith".
     */
    override fun getSpacedLabel(): String {
        return getLabelText().replace(',', ' ')
                .substringBefore(' ')
    }

    override fun getVariableReference(): String {
        // For roleName "approver" this returns "${approver}"; the backslash keeps Kotlin from
        // treating it as a template.
        return "\${$roleName}"
    }

    fun isRoleStringValueEmpty(): Boolean {
        return roleStringValue.isNullOrEmpty()
    }

    fun isViewerRole(): Boolean = isViewerRole

    // Parcelable support
    override fun describeContents() = 0
    override fun toString() = "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roleName)
        parcel.writeString(roleLabel)
        parcel.writeString(roleStringValue)
        parcel.writeInt(if (isViewerRole) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WorkflowRole> {
            // The !! throws if a null name or label was written; the read order must match
            // writeToParcel.
            override fun createFromParcel(parcel: Parcel): WorkflowRole {
                return WorkflowRole(
                        roleName = parcel.readString()!!,
                        roleLabel = parcel.readString()!!,
                        roleStringValue = parcel.readString(),
                        isViewerRole = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<WorkflowRole?> = arrayOfNulls(size)
        }
    }
}
