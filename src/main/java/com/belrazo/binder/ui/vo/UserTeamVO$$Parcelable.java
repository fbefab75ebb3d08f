package com.belrazo.binder.ui.vo;

import Cd.a_2;
import Cd.d_2;
import Cd.e_2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps one UserTeamVO as a Parcelable. Layout: an int, then itemId, then objectId as strings,
 * read back in that exact order.
 */
public class UserTeamVO$$Parcelable implements Parcelable, d_2<UserTeamVO> {

    private UserTeamVO userTeamVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserTeamVO$$Parcelable(UserTeamVO userTeamVO$$0) {
        this.userTeamVO$$0 = userTeamVO$$0;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Each top-level write starts with a new identityMap, so no state carries over from other
        // parcels.
        write(userTeamVO$$0, parcel, flags, new a_2());
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void write(UserTeamVO userTeamVO$$1, Parcel parcel, int flags, a_2 identityMap) {
        int identity = identityMap.c(userTeamVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.e(userTeamVO$$1));

            // itemId goes before objectId, as read expects; changing one side alone swaps the ids.
            parcel.writeString(userTeamVO$$1.getItemId());
            parcel.writeString(userTeamVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public UserTeamVO getParcel() {
        return userTeamVO$$0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<UserTeamVO$$Parcelable> CREATOR = new Creator<UserTeamVO$$Parcelable>() {
        @Override
        public UserTeamVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new identityMap per parcel, as on the write side.
            return new UserTeamVO$$Parcelable(read(parcel, new a_2()));
        }

        @Override
        public UserTeamVO$$Parcelable[] newArray(int n) {
            return new UserTeamVO$$Parcelable[n];
        }
    };

    @SuppressWarnings("UnusedDeclaration")
    public static UserTeamVO read(Parcel parcel, a_2 identityMap) {
        int identity = parcel.readInt();
        if (identityMap.a(identity)) {
            if (identityMap.d(identity)) {
                throw new e_2("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserTeamVO) identityMap.b(identity);
        } else {
            int key = identityMap.g();
            UserTeamVO teamVO = new UserTeamVO();
            // Passed to identityMap under key before its fields are read, then under the parcel's
            // identity after both strings are set.
            identityMap.f(key, teamVO);

            teamVO.setItemId(parcel.readString());
            teamVO.setObjectId(parcel.readString());

            identityMap.f(identity, teamVO);
            return teamVO;
        }
    }
}
