/*
 * Moves a UserCategoryVO through an Android Parcel and back. The static write emits an identity
 * int, the item id and the object id, and the static read consumes them in that order into a new
 * UserCategoryVO. Both share an IdentityCollection that maps instances to identities within one
 * payload, which lets a repeated instance travel as a bare identity. The instance methods only
 * supply a fresh collection and the wrapped value.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserCategoryVO$$Parcelable implements Parcelable, ParcelWrapper<UserCategoryVO> {

    private UserCategoryVO userCategoryVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserCategoryVO$$Parcelable(UserCategoryVO userCategoryVO$$0) {
        this.userCategoryVO$$0 = userCategoryVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new collection here means identities restart for each top-level write.
        write(userCategoryVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * With two references to one category in a shared collection, the first writes [k, itemId,
     * objectId] and the second only [k].
     */
    public static void write(UserCategoryVO userCategoryVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userCategoryVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userCategoryVO$$1));

            parcel.writeString(userCategoryVO$$1.getItemId());
            parcel.writeString(userCategoryVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserCategoryVO getParcel() {
        return userCategoryVO$$0;
    }

    public static final Creator<UserCategoryVO$$Parcelable> CREATOR = new Creator<UserCategoryVO$$Parcelable>() {
        @Override
        public UserCategoryVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserCategoryVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserCategoryVO$$Parcelable[] newArray(int n) {
            return new UserCategoryVO$$Parcelable[n];
        }
    };

    /**
     * Read in the same sequence write used: identity, then itemId, then objectId. A back-reference
     * to an identity still marked reserved throws instead of returning a half-built object.
     */
    public static UserCategoryVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserCategoryVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            UserCategoryVO categoryVO = new UserCategoryVO();
            identityMap.put(key, categoryVO);

            categoryVO.setItemId(parcel.readString());
            categoryVO.setObjectId(parcel.readString());

            identityMap.put(identity, categoryVO);
            return categoryVO;
        }
    }
}
