/*
 * Lets a BizGroupMemberVO be written to an Android Parcel and read back as a new object with the
 * same ids. The static write and read both go through an IdentityCollection: write tags each new
 * instance with a key, and read uses the same key to register the rebuilt object, so repeats
 * become references. writeToParcel and CREATOR supply a fresh map for each parcel.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BizGroupMemberVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BizGroupMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupMemberVO> {

    private BizGroupMemberVO bizGroupMemberVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO bizGroupMemberVO$$0) {
        this.bizGroupMemberVO$$0 = bizGroupMemberVO$$0;
    }

    @Override
    public int describeContents() {
        // 0 since only strings and ints are written.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(bizGroupMemberVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BizGroupMemberVO bizGroupMemberVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 signals an instance not yet written with this map.
        int identity = identityMap.getKey(bizGroupMemberVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key goes first so read can tell a full record from a back-reference before
            // reading any string.
            parcel.writeInt(identityMap.put(bizGroupMemberVO$$1));
            parcel.writeString(bizGroupMemberVO$$1.getItemId());
            parcel.writeString(bizGroupMemberVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BizGroupMemberVO getParcel() {
        return bizGroupMemberVO$$0;
    }

    public static final Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Creator<BizGroupMemberVO$$Parcelable>() {
        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int n) {
            return new BizGroupMemberVO$$Parcelable[n];
        }
    };

    public static BizGroupMemberVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A present key returns the earlier object, and no strings are read for it.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BizGroupMemberVO) identityMap.get(identity);
        } else {
            // The key is reserved and the empty instance stored before its fields are read.
            int key = identityMap.reserve();
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            identityMap.put(key, bizGroupMemberVO);
            bizGroupMemberVO.setItemId(parcel.readString());
            bizGroupMemberVO.setObjectId(parcel.readString());
            // Registered under the stream's key as well, so repeats later in the stream find it.
            identityMap.put(identity, bizGroupMemberVO);
            return bizGroupMemberVO;
        }
    }
}
