/*
 * Carries one BinderFlowVO through an Android Parcel and restores it, using a Parceler
 * IdentityCollection so that each instance is numbered once per parcel and later references to it
 * shrink to that number. writeToParcel and CREATOR start with empty collections. The static write
 * and read can share a collection when this object sits inside another parcel. Reading must take
 * the two strings in the order they were written.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderFlowVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderFlowVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFlowVO> {

    /**
     * Held for writeToParcel and returned unchanged by getParcel.
     */
    private BinderFlowVO binderFlowVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderFlowVO$$Parcelable(BinderFlowVO binderFlowVO$$0) {
        this.binderFlowVO$$0 = binderFlowVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderFlowVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFlowVO binderFlowVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 marks an instance new to this collection: put numbers it, and the number precedes its
        // two strings. Seen before, only the number is written; for example a second reference
        // costs one int.
        int identity = identityMap.getKey(binderFlowVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderFlowVO$$1));
            parcel.writeString(binderFlowVO$$1.getItemId());
            parcel.writeString(binderFlowVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderFlowVO getParcel() {
        return binderFlowVO$$0;
    }

    public static final Creator<BinderFlowVO$$Parcelable> CREATOR = new Creator<BinderFlowVO$$Parcelable>() {
        @Override
        public BinderFlowVO$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh collection per top-level read, as writeToParcel uses a fresh one per write.
            return new BinderFlowVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderFlowVO$$Parcelable[] newArray(int n) {
            return new BinderFlowVO$$Parcelable[n];
        }
    };

    public static BinderFlowVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // An identity already bound returns the earlier instance, preserving shared references.
        if (identityMap.containsKey(identity)) {
            // A still-reserved identity refers back to an object under construction, so a
            // ParcelerRuntimeException ends the read.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFlowVO) identityMap.get(identity);
        } else {
            // Reserving and filling a key before the strings are read registers the new object
            // early. The last put also binds it to the identity the writer used.
            int key = identityMap.reserve();
            BinderFlowVO binderFlowVO = new BinderFlowVO();
            identityMap.put(key, binderFlowVO);
            binderFlowVO.setItemId(parcel.readString());
            binderFlowVO.setObjectId(parcel.readString());
            identityMap.put(identity, binderFlowVO);
            return binderFlowVO;
        }
    }
}
