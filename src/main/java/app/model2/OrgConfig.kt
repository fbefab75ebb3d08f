/*
 * Parcelable settings for one organization, identified by domain and org id, with mutable enabled,
 * selected and token state. The Parcel constructor and writeToParcel must keep the same field
 * order, and CREATOR rebuilds instances through that constructor.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class OrgConfig(val domain: String, val orgId: String) : Parcelable {
    var isEnabled = false
    var isSelected = false
    var token: String? = null

    /**
     * Reads the domain and org id first, then the two flag bytes and the token, in writeToParcel's
     * order; a null domain or org id throws here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        isEnabled = parcel.readByte() != 0.toByte()
        isSelected = parcel.readByte() != 0.toByte()
        token = parcel.readString()
    }

    /**
     * Only domain and orgId count, so configs that differ only in flags or token are equal and
     * collapse into one entry in a set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgConfig) return false

        if (domain != other.domain) return false
        if (orgId != other.orgId) return false

        return true
    }

    override fun hashCode(): Int {
        return domain.hashCode() * 31 + orgId.hashCode()
    }

    override fun toString() = "OrgConfig(domain=$domain, orgId=$orgId)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte(if (isEnabled) 1 else 0)
        parcel.writeByte(if (isSelected) 1 else 0)
        parcel.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }
}
