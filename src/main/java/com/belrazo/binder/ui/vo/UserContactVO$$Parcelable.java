/*
 * Wraps a UserContactVO as an Android Parcelable, encoding it as an identity number followed by
 * its item id and object id. writeToParcel and the CREATOR create a new IdentityCollection per
 * call and forward to the static write and read. Those static methods also accept an existing
 * collection so that one payload can reference the same contact several times. write and read must
 * agree on field order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserContactVO$$Parcelable implements Parcelable, ParcelWrapper<UserContactVO> {

    private UserContactVO userContactVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserContactVO$$Parcelable(UserContactVO userContactVO$$0) {
        this.userContactVO$$0 = userContactVO$$0;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Starts identity tracking afresh for this parcel only.
        write(userContactVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(UserContactVO userContactVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userContactVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userContactVO$$1));

            parcel.writeString(userContactVO$$1.getItemId());
            parcel.writeString(userContactVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserContactVO getParcel() {
        return userContactVO$$0;
    }

    public static final Creator<UserContactVO$$Parcelable> CREATOR = new Creator<UserContactVO$$Parcelable>() {
        @Override
        public UserContactVO$$Parcelable createFromParcel(Parcel parcel) {
            return new UserContactVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserContactVO$$Parcelable[] newArray(int n) {
            return new UserContactVO$$Parcelable[n];
        }
    };

    /**
     * The instance is put into the collection under its reserved key before any string is read,
     * and again under the parcel's identity once filled. A later back-reference to that identity
     * then returns this same object; a reserved identity instead ends reading with
     * ParcelerRuntimeException.
     */
    public static UserContactVO read(Parcel parcel, IdentityCollection identityMap) {

        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserContactVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            UserContactVO contactVO = new UserContactVO();
            identityMap.put(key, contactVO);
            contactVO.setItemId(parcel.readString());
            contactVO.setObjectId(parcel.readString());

            identityMap.put(identity, contactVO);
            return contactVO;
        }
    }
}
