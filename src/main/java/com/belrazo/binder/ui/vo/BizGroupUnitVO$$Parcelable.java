/*
 * Wraps one BizGroupUnitVO as a Parcelable so it can be copied through an Android Parcel. The
 * wrapper's own methods create a new IdentityCollection each time and pass it to the static write
 * and read. Callers that serialize several objects into one parcel can pass a shared map instead,
 * so an instance met twice is written once and read back as one object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BizGroupUnitVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BizGroupUnitVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupUnitVO> {

    /**
     * The object written by writeToParcel and returned by getParcel.
     */
    private BizGroupUnitVO bizGroupUnitVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO bizGroupUnitVO$$0) {
        this.bizGroupUnitVO$$0 = bizGroupUnitVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(bizGroupUnitVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BizGroupUnitVO bizGroupUnitVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // Any result other than -1 means already written, so the key alone follows.
        int identity = identityMap.getKey(bizGroupUnitVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Key, itemId, objectId: read must take them in this order.
            parcel.writeInt(identityMap.put(bizGroupUnitVO$$1));
            parcel.writeString(bizGroupUnitVO$$1.getItemId());
            parcel.writeString(bizGroupUnitVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BizGroupUnitVO getParcel() {
        return bizGroupUnitVO$$0;
    }

    public static final Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Creator<BizGroupUnitVO$$Parcelable>() {
        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupUnitVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int n) {
            return new BizGroupUnitVO$$Parcelable[n];
        }
    };

    public static BizGroupUnitVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A merely reserved key means that object is not finished, so read throws rather than
            // return it.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BizGroupUnitVO) identityMap.get(identity);
        } else {
            // The empty instance is stored under a reserved key first, then filled.
            int key = identityMap.reserve();
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            identityMap.put(key, bizGroupUnitVO);
            bizGroupUnitVO.setItemId(parcel.readString());
            bizGroupUnitVO.setObjectId(parcel.readString());
            // The stream's key is mapped to the filled object for later back-references.
            identityMap.put(identity, bizGroupUnitVO);
            return bizGroupUnitVO;
        }
    }
}
