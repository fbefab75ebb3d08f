package com.belrazo.binder.ui.vo;

import Cd.a_2;
import Cd.d_2;
import Cd.e_2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of one UserRelationVO: an int, then itemId, then objectId, and read consumes
 * them in that sequence.
 */
public class UserRelationVO$$Parcelable implements Parcelable, d_2<UserRelationVO> {

    private UserRelationVO userRelationVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserRelationVO$$Parcelable(UserRelationVO userRelationVO$$0) {
        this.userRelationVO$$0 = userRelationVO$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new identityMap is made for each top-level write, so parcels never share it.
        write(userRelationVO$$0, parcel, flags, new a_2());
    }

    public static void write(UserRelationVO userRelationVO$$1, Parcel parcel, int flags, a_2 identityMap) {
        int identity = identityMap.c(userRelationVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.e(userRelationVO$$1));

            // The string order itemId then objectId must match read, or the two ids are swapped on
            // the way back.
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
            // Uses a fresh identityMap, mirroring writeToParcel.
            return new UserRelationVO$$Parcelable(read(parcel, new a_2()));
        }

        @Override
        public UserRelationVO$$Parcelable[] newArray(int n) {
            return new UserRelationVO$$Parcelable[n];
        }
    };

    public static UserRelationVO read(Parcel parcel, a_2 identityMap) {
        int identity = parcel.readInt();
        if (identityMap.a(identity)) {
            if (identityMap.d(identity)) {
                throw new e_2("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserRelationVO) identityMap.b(identity);
        } else {
            int key = identityMap.g();
            UserRelationVO realtionVO = new UserRelationVO();
            // The instance is handed to identityMap under key before its strings are read, and
            // under the parcel's identity after.
            identityMap.f(key, realtionVO);

            realtionVO.setItemId(parcel.readString());
            realtionVO.setObjectId(parcel.readString());

            identityMap.f(identity, realtionVO);
            return realtionVO;
        }
    }
}
