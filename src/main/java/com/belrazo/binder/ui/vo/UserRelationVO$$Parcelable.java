/*
 * Encodes a UserRelationVO into an Android Parcel as an identity int followed by the item id and
 * object id, and decodes it the same way. An IdentityCollection passed between write and read
 * records which instances a payload has already handled. A second reference to the same object
 * then costs one int and decodes to the same instance. writeToParcel and the CREATOR each open a
 * new collection before delegating.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRelationVO$$Parcelable implements Parcelable, ParcelWrapper<UserRelationVO> {

    private UserRelationVO userRelationVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserRelationVO$$Parcelable(UserRelationVO userRelationVO$$0) {
        this.userRelationVO$$0 = userRelationVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(userRelationVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * For one relation written twice with a shared collection, the output is k, itemId, objectId,
     * then k again, where k is the identity put returned.
     */
    public static void write(UserRelationVO userRelationVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userRelationVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userRelationVO$$1));

            parcel.writeString(userRelationVO$$1.getItemId());
            parcel.writeString(userRelationVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserRelationVO getParcel() {
        return userRelationVO$$0;
    }

    public static final Creator<UserRelationVO$$Parcelable> CREATOR = new Creator<UserRelationVO$$Parcelable>() {
        @Override
        public UserRelationVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserRelationVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserRelationVO$$Parcelable[] newArray(int n) {
            return new UserRelationVO$$Parcelable[n];
        }
    };

    public static UserRelationVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserRelationVO) identityMap.get(identity);
        } else {
            // The slot is reserved and filled before the strings are read, so the new instance
            // sits in the collection while it is being built.
            int key = identityMap.reserve();
            UserRelationVO realtionVO = new UserRelationVO();
            identityMap.put(key, realtionVO);

            realtionVO.setItemId(parcel.readString());
            realtionVO.setObjectId(parcel.readString());

            // Storing under the parcel's identity lets a later back-reference to that identity
            // return this instance.
            identityMap.put(identity, realtionVO);
            return realtionVO;
        }
    }
}
