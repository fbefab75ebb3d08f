/*
 * Carries a TeamMemberVO through an Android Parcel as three values: an identity number, the item
 * id, then the object id. writeToParcel and CREATOR each start a new IdentityCollection and pass
 * it to the static write and read. A caller can share one collection across several calls so that
 * an instance referenced more than once is written in full only once and comes back as a single
 * object. read must take the values in exactly the order write puts them.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class TeamMemberVO$$Parcelable implements Parcelable, ParcelWrapper<TeamMemberVO> {

    /**
     * The wrapped value: writeToParcel serializes it and getParcel returns it.
     */
    private TeamMemberVO teamMemberVO2$$;


    @SuppressWarnings("UnusedDeclaration")
    public TeamMemberVO$$Parcelable(TeamMemberVO teamMemberVO2$$) {
        this.teamMemberVO2$$ = teamMemberVO2$$;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(teamMemberVO2$$, parcel, flags, new IdentityCollection());
    }

    /**
     * A first-seen instance gets an identity k from put, so the parcel holds k, itemId, objectId.
     * Writing the same instance again with the same collection adds only k.
     */
    public static void write(TeamMemberVO teamMemberVO2$$, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(teamMemberVO2$$);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(teamMemberVO2$$));

            parcel.writeString(teamMemberVO2$$.getItemId());
            parcel.writeString(teamMemberVO2$$.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public TeamMemberVO getParcel() {
        return teamMemberVO2$$;
    }

    public static final Creator<TeamMemberVO$$Parcelable> CREATOR = new Creator<TeamMemberVO$$Parcelable>() {
        @Override
        public TeamMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TeamMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public TeamMemberVO$$Parcelable[] newArray(int n) {
            return new TeamMemberVO$$Parcelable[n];
        }
    };

    /**
     * The identity read first chooses the branch. A known identity returns the earlier instance.
     * An unknown one builds a blank TeamMemberVO, reads its two strings in write's order, and
     * stores it under that identity.
     */
    public static TeamMemberVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (TeamMemberVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            TeamMemberVO teamMemberVO = new TeamMemberVO();
            identityMap.put(key, teamMemberVO);

            teamMemberVO.setItemId(parcel.readString());
            teamMemberVO.setObjectId(parcel.readString());

            identityMap.put(identity, teamMemberVO);
            return teamMemberVO;
        }
    }
}
