/*
 * Moves one GoogleContact through an Android Parcel. writeToParcel and CREATOR each open a new
 * IdentityCollection and pass it to the static write or read. Those two methods share that map, so
 * an instance reached twice in one parcel is written once and read back as one object. The key int
 * leads, and the three string fields follow in a fixed order that both sides must keep.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one GoogleContact: an identity int, then name, email, phoneNum, read back in that order.
 */
public class GoogleContact$$Parcelable implements Parcelable, ParcelWrapper<GoogleContact> {

    /**
     * This is the contact that writeToParcel writes and getParcel returns.
     */
    private GoogleContact googleContact$$0;

    @SuppressWarnings("UnusedDeclaration")
    public GoogleContact$$Parcelable(GoogleContact googleContact$$0) {
        this.googleContact$$0 = googleContact$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the bitmask of special contents is 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Each top-level write gets its own map, so its keys line up with the new map that
        // createFromParcel uses on the other side.
        write(googleContact$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(GoogleContact googleContact$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(googleContact$$1);
        // A key other than -1 means the contact is already in this parcel. Only the key is
        // written, and read resolves it to the earlier instance.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put assigns the key that the matching read looks up.
            parcel.writeInt(identityMap.put(googleContact$$1));
            parcel.writeString(googleContact$$1.getName());
            parcel.writeString(googleContact$$1.getEmail());
            parcel.writeString(googleContact$$1.getPhoneNum());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public GoogleContact getParcel() {
        return googleContact$$0;
    }

    public static final Creator<GoogleContact$$Parcelable> CREATOR = new Creator<GoogleContact$$Parcelable>() {
        @Override
        public GoogleContact$$Parcelable createFromParcel(Parcel parcel) {
            // A new map per parcel mirrors writeToParcel, so the keys read here match the keys
            // that were written.
            return new GoogleContact$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public GoogleContact$$Parcelable[] newArray(int n) {
            // Android needs this to build arrays of the wrapper. Every slot starts null.
            return new GoogleContact$$Parcelable[n];
        }
    };

    public static GoogleContact read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key has no finished instance behind it yet. Returning it would hand out
            // an unbuilt object, so reading stops instead.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (GoogleContact) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            GoogleContact googleContact = new GoogleContact();
            // The contact is registered before any field is read, and it is stored under the
            // identity from the parcel after the last field.
            identityMap.put(key, googleContact);
            // Reading name, email and then phoneNum matches the order write used. A change to
            // either side alone shifts every string into the wrong field.
            googleContact.setName(parcel.readString());
            googleContact.setEmail(parcel.readString());
            googleContact.setPhoneNum(parcel.readString());
            identityMap.put(identity, googleContact);
            return googleContact;
        }
    }
}
