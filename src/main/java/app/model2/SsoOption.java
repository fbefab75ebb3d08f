/*
 * Holds one set of single sign-on identity provider values (internal and client names and ids,
 * plus an update time) in immutable fields, and carries them across Android Parcels. writeToParcel
 * and createFromParcel must use the same order: four strings, then one long.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

public final class SsoOption implements Parcelable {
    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(final Parcel source) {
            // Reads in the exact order writeToParcel writes; because all four values are strings,
            // swapping two reads would silently swap names or ids.
            final String internalIdpName = source.readString();
            final String internalIdpId = source.readString();
            final String clientIdpName = source.readString();
            final String clientIdpId = source.readString();
            final long updateTime = source.readLong();
            return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId, updateTime);
        }

        @Override
        public SsoOption[] newArray(final int size) {
            return new SsoOption[size];
        }
    };

    /**
     * SSO (Single Sign ON) option information.
     */
    public final String internalIdpName;
    public final String internalIdpId;
    public final String clientIdpName;
    public final String clientIdpId;
    public final long updateTime;

    /**
     * Leaves every string null and updateTime zero.
     */
    public SsoOption() {
        this(null, null, null, null, 0);
    }

    public SsoOption(final String internalIdpName, final String internalIdpId, final String clientIdpName, final String clientIdpId, final long updateTime) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Lists the client fields before the internal ones, unlike the field and parcel order.
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Parcel accepts null strings, so an instance from the no-argument constructor round-trips
        // with its nulls intact.
        dest.writeString(this.internalIdpName);
        dest.writeString(this.internalIdpId);
        dest.writeString(this.clientIdpName);
        dest.writeString(this.clientIdpId);
        dest.writeLong(this.updateTime);
    }
}
