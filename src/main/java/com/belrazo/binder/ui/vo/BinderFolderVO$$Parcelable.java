/*
 * Writes one BinderFolderVO into an Android Parcel and reads it back, tracking instances in a
 * Parceler IdentityCollection so that each object's fields are written only the first time it
 * appears in a parcel. writeToParcel and CREATOR each create their own collection. The static
 * write and read take a shared one when this object is part of a larger parcel. The read side
 * takes the two strings in the same order the write side emits them.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderFolderVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderFolderVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFolderVO> {

    /**
     * The folder object that writeToParcel writes and getParcel returns.
     */
    private BinderFolderVO binderFolderVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderFolderVO$$Parcelable(BinderFolderVO binderFolderVO$$0) {
        this.binderFolderVO$$0 = binderFolderVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderFolderVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderFolderVO binderFolderVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 for an unseen instance; put then issues its identity, written first,
        // followed by the strings. For an already-seen instance the identity alone is written,
        // e.g. two references give strings once plus a single int.
        int identity = identityMap.getKey(binderFolderVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderFolderVO$$1));
            parcel.writeString(binderFolderVO$$1.getItemId());
            parcel.writeString(binderFolderVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderFolderVO getParcel() {
        return binderFolderVO$$0;
    }

    public static final Creator<BinderFolderVO$$Parcelable> CREATOR = new Creator<BinderFolderVO$$Parcelable>() {
        @Override
        public BinderFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            // Starts an empty collection for this read, just as writeToParcel starts one for the
            // write.
            return new BinderFolderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderFolderVO$$Parcelable[] newArray(int n) {
            return new BinderFolderVO$$Parcelable[n];
        }
    };

    public static BinderFolderVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known identity hands back the instance already rebuilt from this parcel.
        if (identityMap.containsKey(identity)) {
            // Reserved means the referenced object is still mid-read and cannot be returned whole,
            // so the read fails with ParcelerRuntimeException.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFolderVO) identityMap.get(identity);
        } else {
            // The empty object is bound to a reserved key before its fields are filled, then bound
            // to the writer's identity, so later references in this parcel find this instance.
            int key = identityMap.reserve();
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            identityMap.put(key, binderFolderVO);
            binderFolderVO.setItemId(parcel.readString());
            binderFolderVO.setObjectId(parcel.readString());
            identityMap.put(identity, binderFolderVO);
            return binderFolderVO;
        }
    }
}
