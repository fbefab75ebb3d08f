/*
 * Wraps one BinderSigneeVO so it can be put into an Android Parcel and rebuilt from one. Writing
 * and reading share a scheme through IdentityCollection: each instance gets a key on first write,
 * and a second write of the same instance, with the same map, emits only that key. writeToParcel
 * and CREATOR each use a fresh map, so keys carry no meaning across separate parcels.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderSigneeVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderSigneeVO$$Parcelable implements Parcelable, ParcelWrapper<BinderSigneeVO> {

    private BinderSigneeVO binderSigneeVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderSigneeVO$$Parcelable(BinderSigneeVO binderSigneeVO$$0) {
        this.binderSigneeVO$$0 = binderSigneeVO$$0;
    }

    @Override
    public int describeContents() {
        // 0: only strings and ints are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderSigneeVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderSigneeVO binderSigneeVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderSigneeVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The two ids follow the key in a fixed order, itemId first; read takes them back in
            // the same order, so swapping one side alone would swap the ids.
            parcel.writeInt(identityMap.put(binderSigneeVO$$1));
            parcel.writeString(binderSigneeVO$$1.getItemId());
            parcel.writeString(binderSigneeVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderSigneeVO getParcel() {
        return binderSigneeVO$$0;
    }

    public static final Creator<BinderSigneeVO$$Parcelable> CREATOR = new Creator<BinderSigneeVO$$Parcelable>() {
        @Override
        public BinderSigneeVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderSigneeVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderSigneeVO$$Parcelable[] newArray(int n) {
            return new BinderSigneeVO$$Parcelable[n];
        }
    };

    public static BinderSigneeVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A key already present is a back-reference: the stored object is returned and nothing
        // more is read for it.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderSigneeVO) identityMap.get(identity);
        } else {
            // The empty instance takes a reserved key before its fields are read.
            int key = identityMap.reserve();
            BinderSigneeVO binderSigneeVO = new BinderSigneeVO();
            identityMap.put(key, binderSigneeVO);
            binderSigneeVO.setItemId(parcel.readString());
            binderSigneeVO.setObjectId(parcel.readString());
            identityMap.put(identity, binderSigneeVO);
            return binderSigneeVO;
        }
    }
}
