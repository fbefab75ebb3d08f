/*
 * Moves one RepeatEntity through an Android Parcel. writeToParcel and CREATOR each open a new
 * IdentityCollection and pass it to the static write or read, which share it so that an instance
 * reached twice is written once. The key int leads, followed by three ints, a string list and a
 * long, in an order that write and read must keep identical. A null endDate travels as
 * Long.MIN_VALUE.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one RepeatEntity: an identity int, then freqType, interval, selectDays, endType, endDate, read back in that order.
 */
public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<RepeatEntity> {

    /**
     * This is the instance that writeToParcel writes and getParcel returns.
     */
    private RepeatEntity repeatEntity$$0;

    @SuppressWarnings("UnusedDeclaration")
    public RepeatEntity$$Parcelable(RepeatEntity repeatEntity$$0) {
        this.repeatEntity$$0 = repeatEntity$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Each top-level write starts its own map, matching the one that createFromParcel starts.
        write(repeatEntity$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(RepeatEntity repeatEntity$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(repeatEntity$$1);
        // A key other than -1 means the instance is already in this parcel, so only the key is
        // written.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(repeatEntity$$1));
            parcel.writeInt(repeatEntity$$1.getFreqType());
            parcel.writeInt(repeatEntity$$1.getInterval());
            // A null list is written with a negative length, and createStringArrayList turns it
            // back into null.
            parcel.writeStringList(repeatEntity$$1.getSelectDays());
            parcel.writeInt(repeatEntity$$1.getEndType());
            // A Parcel long cannot be null, so null is sent as Long.MIN_VALUE. The reading side
            // maps that value back to null, so a Date whose time is exactly Long.MIN_VALUE would
            // also come back as null.
            parcel.writeLong(repeatEntity$$1.getEndDate() != null ? repeatEntity$$1.getEndDate().getTime() : Long.MIN_VALUE);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public RepeatEntity getParcel() {
        return repeatEntity$$0;
    }

    public static final Creator<RepeatEntity$$Parcelable> CREATOR = new Creator<RepeatEntity$$Parcelable>() {
        @Override
        public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh map per parcel keeps these keys aligned with the ones written.
            return new RepeatEntity$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public RepeatEntity$$Parcelable[] newArray(int n) {
            // Android needs this for arrays of the wrapper, and the slots start null.
            return new RepeatEntity$$Parcelable[n];
        }
    };

    public static RepeatEntity read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                // A reserved key with no instance means an object is needed before it is built, so
                // reading stops.
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (RepeatEntity) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            // The constructor arguments 0 and 4 are replaced at once by the freqType and endType
            // read from the parcel. The constructor's defaults for interval and selectDays are
            // replaced too.
            RepeatEntity repeatEntity = new RepeatEntity(0, 4);
            identityMap.put(key, repeatEntity);
            // The fields are read in the same order write used: freqType, interval, selectDays,
            // endType, endDate. Reordering one side silently swaps the ints between fields.
            repeatEntity.setFreqType(parcel.readInt());
            repeatEntity.setInterval(parcel.readInt());
            repeatEntity.setSelectDays(parcel.createStringArrayList());
            repeatEntity.setEndType(parcel.readInt());
            long endDate$$t = parcel.readLong();
            // Long.MIN_VALUE is the marker for null. Any other value becomes a new Date with that
            // millisecond time.
            repeatEntity.setEndDate(endDate$$t != Long.MIN_VALUE ? new java.util.Date(endDate$$t) : null);
            identityMap.put(identity, repeatEntity);
            return repeatEntity;
        }
    }
}
