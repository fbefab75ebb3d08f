package com.belrazo.binder.ui.vo;

import Cd.a_2;
import Cd.d_2;
import Cd.e_2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps one UserContactVO for Parcel transport: an int first, then itemId and objectId as strings,
 * consumed by read in that order.
 */
public class UserContactVO$$Parcelable implements Parcelable, d_2<UserContactVO> {

    private UserContactVO userContactVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserContactVO$$Parcelable(UserContactVO userContactVO$$0) {
        this.userContactVO$$0 = userContactVO$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new identityMap on every top-level write; no state survives between parcels.
        write(userContactVO$$0, parcel, flags, new a_2());
    }

    public static void write(UserContactVO userContactVO$$1, Parcel parcel, int flags, a_2 identityMap) {
        int identity = identityMap.c(userContactVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.e(userContactVO$$1));

            // itemId must precede objectId, the same order read sets them, or the ids come back
            // crossed.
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
            // Creates its own identityMap, as write does.
            return new UserContactVO$$Parcelable(read(parcel, new a_2()));
        }

        @Override
        public UserContactVO$$Parcelable[] newArray(int n) {
            return new UserContactVO$$Parcelable[n];
        }
    };

    public static UserContactVO read(Parcel parcel, a_2 identityMap) {

        int identity = parcel.readInt();
        if (identityMap.a(identity)) {
            if (identityMap.d(identity)) {
                throw new e_2("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserContactVO) identityMap.b(identity);
        } else {
            int key = identityMap.g();
            UserContactVO contactVO = new UserContactVO();
            // The instance is passed to identityMap under key before its two strings are read, and
            // under the parcel's identity after them.
            identityMap.f(key, contactVO);
            contactVO.setItemId(parcel.readString());
            contactVO.setObjectId(parcel.readString());

            identityMap.f(identity, contactVO);
            return contactVO;
        }
    }
}
