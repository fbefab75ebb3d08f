/*
 * Puts one BinderMemberVO into an Android Parcel and rebuilds it, using a Parceler
 * IdentityCollection in which each instance gets one identity per parcel, so repeat references are
 * written as that identity only. writeToParcel and CREATOR start from empty collections. The
 * static write and read let a caller pass a shared collection when this object is nested. The two
 * strings are read back strictly in write order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderMemberVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BinderMemberVO> {

    /**
     * The member object written by writeToParcel and returned by getParcel.
     */
    private BinderMemberVO binderMemberVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderMemberVO$$Parcelable(BinderMemberVO binderMemberVO$$0) {
        this.binderMemberVO$$0 = binderMemberVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderMemberVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderMemberVO binderMemberVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // For an instance this collection has not seen, getKey returns -1 and put issues a fresh
        // identity that precedes the strings. Otherwise only the existing identity is written.
        int identity = identityMap.getKey(binderMemberVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderMemberVO$$1));
            parcel.writeString(binderMemberVO$$1.getItemId());
            parcel.writeString(binderMemberVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderMemberVO getParcel() {
        return binderMemberVO$$0;
    }

    public static final Creator<BinderMemberVO$$Parcelable> CREATOR = new Creator<BinderMemberVO$$Parcelable>() {
        @Override
        public BinderMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            // Uses a new collection for each top-level read, matching the new one created in
            // writeToParcel.
            return new BinderMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderMemberVO$$Parcelable[] newArray(int n) {
            return new BinderMemberVO$$Parcelable[n];
        }
    };

    public static BinderMemberVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // An identity already present resolves to the instance built earlier from this parcel.
        if (identityMap.containsKey(identity)) {
            // A reserved identity belongs to an object whose reading has not finished, so
            // deserialising stops with ParcelerRuntimeException.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderMemberVO) identityMap.get(identity);
        } else {
            // The new object is registered under a reserved key before its strings are read, and
            // under the writer's identity afterwards, so back-references in the same parcel land
            // on it.
            int key = identityMap.reserve();
            BinderMemberVO binderMemberVO = new BinderMemberVO();
            identityMap.put(key, binderMemberVO);
            binderMemberVO.setItemId(parcel.readString());
            binderMemberVO.setObjectId(parcel.readString());
            identityMap.put(identity, binderMemberVO);
            return binderMemberVO;
        }
    }
}
