/*
 * Turns a BinderTransactionVO into Parcel data and back. Each instance written is tagged with an
 * int key from an IdentityCollection; a repeat of the same instance under the same map becomes
 * just that key, and read restores the shared object from it. writeToParcel and CREATOR start a
 * new map per call, while the static write and read accept one from callers.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderTransactionVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderTransactionVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTransactionVO> {

    private BinderTransactionVO binderTransactionVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderTransactionVO$$Parcelable(BinderTransactionVO binderTransactionVO$$0) {
        this.binderTransactionVO$$0 = binderTransactionVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new map here means keys start afresh for every top-level write.
        write(binderTransactionVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderTransactionVO binderTransactionVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 means the instance has not yet been written with this map.
        int identity = identityMap.getKey(binderTransactionVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Example: if put returned 2, the instance is emitted as 2, itemId, objectId, and
            // writing it again with this map emits 2 alone.
            parcel.writeInt(identityMap.put(binderTransactionVO$$1));
            parcel.writeString(binderTransactionVO$$1.getItemId());
            parcel.writeString(binderTransactionVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderTransactionVO getParcel() {
        return binderTransactionVO$$0;
    }

    public static final Creator<BinderTransactionVO$$Parcelable> CREATOR = new Creator<BinderTransactionVO$$Parcelable>() {
        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTransactionVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int n) {
            return new BinderTransactionVO$$Parcelable[n];
        }
    };

    public static BinderTransactionVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key with no finished object means its read is still under way, so the
            // exception stops reading.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderTransactionVO) identityMap.get(identity);
        } else {
            // The empty object is reserved and stored first, then its ids are filled in.
            int key = identityMap.reserve();
            BinderTransactionVO binderTransactionVO = new BinderTransactionVO();
            identityMap.put(key, binderTransactionVO);
            binderTransactionVO.setItemId(parcel.readString());
            binderTransactionVO.setObjectId(parcel.readString());
            // The stream's key, as written, now maps to this object.
            identityMap.put(identity, binderTransactionVO);
            return binderTransactionVO;
        }
    }
}
