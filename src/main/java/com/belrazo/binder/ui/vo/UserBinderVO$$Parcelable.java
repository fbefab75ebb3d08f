/*
 * Flattens a UserBinderVO into a Parcel and rebuilds it, moving only an identity number plus the
 * item id and object id strings. Writing checks the shared IdentityCollection first, so a repeated
 * instance costs one int. Reading mirrors this: a known identity returns the object already
 * rebuilt, and a new one is constructed and registered. The string order in write and read must
 * stay the same, or the ids come back swapped.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBinderVO$$Parcelable implements Parcelable, ParcelWrapper<UserBinderVO> {

    /**
     * Value wrapped for transport, returned unchanged by getParcel.
     */
    private UserBinderVO userBinderVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserBinderVO$$Parcelable(UserBinderVO userBinderVO$$0) {
        this.userBinderVO$$0 = userBinderVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(userBinderVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * getKey returns -1 for an instance the collection hasn't seen. Only then are the two strings
     * written, after the fresh identity from put.
     */
    public static void write(UserBinderVO userBinderVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userBinderVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userBinderVO$$1));

            parcel.writeString(userBinderVO$$1.getItemId());
            parcel.writeString(userBinderVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserBinderVO getParcel() {
        return userBinderVO$$0;
    }

    /**
     * Android finds this public static field to rebuild the wrapper. Each call uses its own
     * IdentityCollection, so identities never carry over between parcels, and newArray returns an
     * array of n nulls.
     */
    public static final Creator<UserBinderVO$$Parcelable> CREATOR = new Creator<UserBinderVO$$Parcelable>() {
        @Override
        public UserBinderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserBinderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserBinderVO$$Parcelable[] newArray(int n) {
            return new UserBinderVO$$Parcelable[n];
        }
    };

    public static UserBinderVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserBinderVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            UserBinderVO userBinderVO = new UserBinderVO();
            identityMap.put(key, userBinderVO);

            userBinderVO.setItemId(parcel.readString());
            userBinderVO.setObjectId(parcel.readString());

            identityMap.put(identity, userBinderVO);
            return userBinderVO;
        }
    }
}
