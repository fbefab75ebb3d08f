/*
 * Moves one LocalContact through an Android Parcel. writeToParcel and CREATOR each create an
 * IdentityCollection and pass it to the static write or read, which share it for the whole parcel.
 * That shared map lets a contact that appears more than once be sent as a bare key after its first
 * copy. The key int is followed by four strings, and the field order in write and read must match
 * exactly.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one LocalContact: an identity int, then name, email, phoneNum, userId, read back in that order.
 */
public class LocalContact$$Parcelable implements Parcelable, ParcelWrapper<LocalContact> {

    /**
     * This is the contact that is written by writeToParcel and returned by getParcel.
     */
    private LocalContact localContact$$0;

    @SuppressWarnings("UnusedDeclaration")
    public LocalContact$$Parcelable(LocalContact localContact$$0) {
        this.localContact$$0 = localContact$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are part of the content, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A fresh map scopes the keys to this one parcel, the same way createFromParcel does when
        // reading.
        write(localContact$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(LocalContact localContact$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(localContact$$1);
        // getKey gives -1 when the contact is not yet in the map. Any other value means it was
        // already written, so only that key is sent.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key from put is written first, because read takes that int before any field.
            parcel.writeInt(identityMap.put(localContact$$1));
            parcel.writeString(localContact$$1.getName());
            parcel.writeString(localContact$$1.getEmail());
            parcel.writeString(localContact$$1.getPhoneNum());
            parcel.writeString(localContact$$1.getUserId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public LocalContact getParcel() {
        return localContact$$0;
    }

    public static final Creator<LocalContact$$Parcelable> CREATOR = new Creator<LocalContact$$Parcelable>() {
        @Override
        public LocalContact$$Parcelable createFromParcel(Parcel parcel) {
            // A new map per parcel is needed so that the keys match those assigned during
            // writeToParcel.
            return new LocalContact$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public LocalContact$$Parcelable[] newArray(int n) {
            // This is needed by Android for arrays of this wrapper, and each element starts null.
            return new LocalContact$$Parcelable[n];
        }
    };

    public static LocalContact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // The key was reserved but still has no instance, so the object graph cannot be
            // resolved and reading stops.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (LocalContact) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            LocalContact localContact = new LocalContact();
            // The contact goes into the map under the reserved key before its fields are read, and
            // after the reads it is stored under the parcel's identity as well.
            identityMap.put(key, localContact);
            // The fields are read as name, email, phoneNum and then userId, matching write.
            // Changing the order on one side shifts each string into a different field, and no
            // error is raised.
            localContact.setName(parcel.readString());
            localContact.setEmail(parcel.readString());
            localContact.setPhoneNum(parcel.readString());
            localContact.setUserId(parcel.readString());
            identityMap.put(identity, localContact);
            return localContact;
        }
    }
}
