/*
 * Moves one EntityVO through an Android Parcel. writeToParcel and CREATOR each start a new
 * IdentityCollection and pass it to the static write or read, so the keys count only within one
 * parcel. The key int always goes first and the fields follow it. Write and read must list the
 * fields in the same order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one EntityVO: an identity int, then itemId, objectId, read back in that order.
 */
public class EntityVO$$Parcelable implements Parcelable, ParcelWrapper<EntityVO> {

    private EntityVO entityVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public EntityVO$$Parcelable(EntityVO entityVO$$0) {
        this.entityVO$$0 = entityVO$$0;
    }

    @Override
    public int describeContents() {
        // None of the written values is a file descriptor, so no special-content flags are set and
        // the result is 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // This map is new for each top-level write. It pairs with the new map that
        // createFromParcel passes to read.
        write(entityVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(EntityVO entityVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(entityVO$$1);
        // A key of -1 means this instance is not yet in the parcel. Any other key means it was
        // already written into this parcel, so only that key is written and read returns the same
        // object.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(entityVO$$1));
            parcel.writeString(entityVO$$1.getItemId());
            parcel.writeString(entityVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public EntityVO getParcel() {
        return entityVO$$0;
    }

    public static final Creator<EntityVO$$Parcelable> CREATOR = new Creator<EntityVO$$Parcelable>() {
        @Override
        public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
            return new EntityVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public EntityVO$$Parcelable[] newArray(int n) {
            return new EntityVO$$Parcelable[n];
        }
    };

    public static EntityVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // This is a key taken by reserve that has no instance yet. Reaching it means an
            // instance is needed while it is still being built, so reading stops with an
            // exception.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (EntityVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            EntityVO entityVO = new EntityVO();
            // The instance is put into the map before its fields are read, so lookups made during
            // those reads already find it.
            identityMap.put(key, entityVO);
            // The fields are read as itemId and then objectId, the order write used. Swapping the
            // order on one side only puts each string into the other field, and no error is
            // raised.
            entityVO.setItemId(parcel.readString());
            entityVO.setObjectId(parcel.readString());
            identityMap.put(identity, entityVO);
            return entityVO;
        }
    }
}
