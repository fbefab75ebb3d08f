/*
 * Sends a UserTeamVO through an Android Parcel and rebuilds it, moving an identity number plus the
 * item id and object id. The static write and read carry an IdentityCollection so that one team
 * referenced twice in a payload is written once and read back as one object. writeToParcel and
 * createFromParcel each make a fresh collection. Field order in write and read must match.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class UserTeamVO$$Parcelable implements Parcelable, ParcelWrapper<UserTeamVO> {

    private UserTeamVO userTeamVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public UserTeamVO$$Parcelable(UserTeamVO userTeamVO$$0) {
        this.userTeamVO$$0 = userTeamVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(userTeamVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * The fields are written only for an instance the collection hasn't registered, where getKey
     * returns -1.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void write(UserTeamVO userTeamVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(userTeamVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(userTeamVO$$1));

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
            return new UserTeamVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public UserTeamVO$$Parcelable[] newArray(int n) {
            return new UserTeamVO$$Parcelable[n];
        }
    };

    /**
     * A reserved identity met again makes read throw instead of returning an instance that is
     * still being built.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static UserTeamVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (UserTeamVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            // Created blank and registered before reading, so the strings are applied to the
            // already-stored object.
            UserTeamVO teamVO = new UserTeamVO();
            identityMap.put(key, teamVO);

            teamVO.setItemId(parcel.readString());
            teamVO.setObjectId(parcel.readString());

            // Maps the parcel's identity to this team so that later back-references resolve to it.
            identityMap.put(identity, teamVO);
            return teamVO;
        }
    }
}
