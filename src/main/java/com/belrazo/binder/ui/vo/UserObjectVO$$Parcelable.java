/*
 * Serializes a UserObjectVO into an Android Parcel and rebuilds it. Data flows through the static
 * write and read, which share an IdentityCollection. A repeated instance is written as its
 * identity alone, and on reading it maps back to the object created the first time. Only the item
 * id and object id strings travel, after the identity int, and read must consume them in that
 * order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserObjectVO$$Parcelable implements Parcelable, ParcelWrapper<UserObjectVO> {

    /**
     * Instance carried by this wrapper and given back by getParcel.
     */
    private UserObjectVO userObjectVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserObjectVO$$Parcelable(UserObjectVO userObjectVO$$0) {
        this.userObjectVO$$0 = userObjectVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(userObjectVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * Either emits a bare identity for an instance already in identityMap, or registers it via put
     * and writes the identity plus both id strings.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void write(UserObjectVO userObjectVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userObjectVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userObjectVO$$1));

            parcel.writeString(userObjectVO$$1.getItemId());
            parcel.writeString(userObjectVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserObjectVO getParcel() {
        return userObjectVO$$0;
    }

    /**
     * Required by Android to recreate the wrapper from a Parcel. Each createFromParcel begins with
     * an empty IdentityCollection, matching the empty one writeToParcel used.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<UserObjectVO$$Parcelable> CREATOR = new Creator<UserObjectVO$$Parcelable>() {
        @Override
        public UserObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserObjectVO$$Parcelable[] newArray(int n) {
            return new UserObjectVO$$Parcelable[n];
        }
    };

    /**
     * The first int decides everything: a known identity returns the cached instance, and an
     * unknown one creates a UserObjectVO and fills itemId then objectId.
     */
    public static UserObjectVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserObjectVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            UserObjectVO userObjectVO = new UserObjectVO();
            identityMap.put(key, userObjectVO);

            userObjectVO.setItemId(parcel.readString());
            userObjectVO.setObjectId(parcel.readString());

            identityMap.put(identity, userObjectVO);
            return userObjectVO;
        }
    }
}
