/*
 * Packs a BinderWorkflowVO into an Android Parcel and unpacks it again. write and read share an
 * IdentityCollection so that one instance reached twice is stored once in full, then by key only,
 * and read reverses write field for field. The Parcelable methods and CREATOR wrap these static
 * calls with a fresh map each time.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderWorkflowVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderWorkflowVO$$Parcelable implements Parcelable, ParcelWrapper<BinderWorkflowVO> {

    private BinderWorkflowVO binderWorkflowVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderWorkflowVO$$Parcelable(BinderWorkflowVO binderWorkflowVO$$0) {
        this.binderWorkflowVO$$0 = binderWorkflowVO$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderWorkflowVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderWorkflowVO binderWorkflowVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // Any key but -1 marks an instance already in the stream.
        int identity = identityMap.getKey(binderWorkflowVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // A new instance is written as its fresh key, then itemId, then objectId.
            parcel.writeInt(identityMap.put(binderWorkflowVO$$1));
            parcel.writeString(binderWorkflowVO$$1.getItemId());
            parcel.writeString(binderWorkflowVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderWorkflowVO getParcel() {
        return binderWorkflowVO$$0;
    }

    public static final Creator<BinderWorkflowVO$$Parcelable> CREATOR = new Creator<BinderWorkflowVO$$Parcelable>() {
        @Override
        public BinderWorkflowVO$$Parcelable createFromParcel(Parcel parcel) {
            // read gets an empty map, mirroring writeToParcel.
            return new BinderWorkflowVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderWorkflowVO$$Parcelable[] newArray(int n) {
            // Slots start null, as Parcelable.Creator.newArray expects.
            return new BinderWorkflowVO$$Parcelable[n];
        }
    };

    public static BinderWorkflowVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // Being only reserved means the object for this key is still being built, so reading
            // throws instead of returning it.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderWorkflowVO) identityMap.get(identity);
        } else {
            // The empty instance is stored under a reserved key before its ids are read.
            int key = identityMap.reserve();
            BinderWorkflowVO binderWorkflowVO = new BinderWorkflowVO();
            identityMap.put(key, binderWorkflowVO);
            binderWorkflowVO.setItemId(parcel.readString());
            binderWorkflowVO.setObjectId(parcel.readString());
            // Later back-references use the stream key, so that key is mapped to the object too.
            identityMap.put(identity, binderWorkflowVO);
            return binderWorkflowVO;
        }
    }
}
