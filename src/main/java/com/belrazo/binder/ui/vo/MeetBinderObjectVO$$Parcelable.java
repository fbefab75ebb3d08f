/*
 * Moves one MeetBinderObjectVO through an Android Parcel. writeToParcel and CREATOR each start a
 * new IdentityCollection and call the static write or read with it. Because that map is shared, an
 * instance reached more than once in one parcel is written once and comes back as the same object.
 * The key int comes first, then itemId and objectId, and both methods must agree on that order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one MeetBinderObjectVO: an identity int, then itemId, objectId, read back in that order.
 */
public class MeetBinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<MeetBinderObjectVO> {

    /**
     * This is the instance that writeToParcel writes and getParcel returns.
     */
    private MeetBinderObjectVO meetBinderObjectVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public MeetBinderObjectVO$$Parcelable(MeetBinderObjectVO meetBinderObjectVO$$0) {
        this.meetBinderObjectVO$$0 = meetBinderObjectVO$$0;
    }

    @Override
    public int describeContents() {
        // Nothing written is a file descriptor, so the special-contents mask stays 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new map for each top-level write keeps keys local to this parcel and in step with
        // createFromParcel.
        write(meetBinderObjectVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(MeetBinderObjectVO meetBinderObjectVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(meetBinderObjectVO$$1);
        // A key of -1 marks an instance not yet written. Any other key means it is already in this
        // parcel, so only the key is written.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key that put assigns is written first, and read takes it before any field.
            parcel.writeInt(identityMap.put(meetBinderObjectVO$$1));
            parcel.writeString(meetBinderObjectVO$$1.getItemId());
            parcel.writeString(meetBinderObjectVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public MeetBinderObjectVO getParcel() {
        return meetBinderObjectVO$$0;
    }

    public static final Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Creator<MeetBinderObjectVO$$Parcelable>() {
        @Override
        public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            // The fresh map here matches the fresh map that writeToParcel used.
            return new MeetBinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public MeetBinderObjectVO$$Parcelable[] newArray(int n) {
            // Android needs this to build arrays of the wrapper. The slots start null.
            return new MeetBinderObjectVO$$Parcelable[n];
        }
    };

    public static MeetBinderObjectVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key has no instance yet, so resolving it would need an object that is
            // still being built, and the read throws.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MeetBinderObjectVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            MeetBinderObjectVO meetBinderObjectVO = new MeetBinderObjectVO();
            // The instance is registered before the field reads, then filed under the identity
            // read from the parcel.
            identityMap.put(key, meetBinderObjectVO);
            // itemId is read before objectId, as write does. Changing only one side swaps the two
            // ids silently.
            meetBinderObjectVO.setItemId(parcel.readString());
            meetBinderObjectVO.setObjectId(parcel.readString());
            identityMap.put(identity, meetBinderObjectVO);
            return meetBinderObjectVO;
        }
    }
}
