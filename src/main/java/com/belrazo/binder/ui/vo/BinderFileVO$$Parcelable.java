/*
 * Serialises one BinderFileVO into an Android Parcel and rebuilds it, with a Parceler
 * IdentityCollection giving each instance one identity per parcel so that repeated references are
 * written only once. writeToParcel and CREATOR each begin with an empty collection. The static
 * write and read accept a shared one for use inside a larger parcel. The read order of the two
 * strings and the flag must mirror the write order exactly.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderFileVO: an identity int, then itemId, objectId, signFile, read back in that order.
 */
public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFileVO> {

    /**
     * The wrapped instance that writeToParcel writes out and getParcel returns.
     */
    private BinderFileVO binderFileVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderFileVO$$Parcelable(BinderFileVO binderFileVO$$0) {
        this.binderFileVO$$0 = binderFileVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderFileVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFileVO binderFileVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A result of -1 means this collection has not seen the instance yet. put then gives it a
        // new identity, written before its fields. A known instance is written as that identity
        // alone.
        int identity = identityMap.getKey(binderFileVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderFileVO$$1));
            parcel.writeString(binderFileVO$$1.getItemId());
            parcel.writeString(binderFileVO$$1.getObjectId());
            // The boolean travels as an int, 1 for true and 0 for false; on reading, any value
            // other than 1 becomes false.
            parcel.writeInt(binderFileVO$$1.isSignFile() ? 1 : 0);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderFileVO getParcel() {
        return binderFileVO$$0;
    }

    public static final Creator<BinderFileVO$$Parcelable> CREATOR = new Creator<BinderFileVO$$Parcelable>() {
        @Override
        public BinderFileVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new collection per top-level read, pairing with the new one writeToParcel creates.
            return new BinderFileVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderFileVO$$Parcelable[] newArray(int n) {
            return new BinderFileVO$$Parcelable[n];
        }
    };

    public static BinderFileVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known identity means this object was already built from this parcel, and that same
        // instance is returned.
        if (identityMap.containsKey(identity)) {
            // An identity that is still only reserved refers to an object whose fields are being
            // read, so reading aborts.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFileVO) identityMap.get(identity);
        } else {
            // The bare object is bound to a reserved key before its fields are read, then to the
            // writer's identity once they are set, so back-references within the parcel resolve to
            // it.
            int key = identityMap.reserve();
            BinderFileVO binderFileVO = new BinderFileVO();
            identityMap.put(key, binderFileVO);
            binderFileVO.setItemId(parcel.readString());
            binderFileVO.setObjectId(parcel.readString());
            binderFileVO.setSignFile(parcel.readInt() == 1);
            identityMap.put(identity, binderFileVO);
            return binderFileVO;
        }
    }
}
