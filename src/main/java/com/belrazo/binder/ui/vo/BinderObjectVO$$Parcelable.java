/*
 * Carries one BinderObjectVO across an Android Parcel, as a Parcelable and as a ParcelWrapper that
 * getParcel unwraps. writeToParcel and CREATOR each open a fresh IdentityCollection and pass it to
 * the static write and read. Other serializers can call write and read with one shared map, so an
 * instance written twice comes back as one object. read has to consume the stream in exactly the
 * order write produced it.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderObjectVO: an identity int, then itemId, objectId, signFile, read back in that order.
 */
public class BinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<BinderObjectVO> {

    private BinderObjectVO binderObjectVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderObjectVO$$Parcelable(BinderObjectVO binderObjectVO$$0) {
        this.binderObjectVO$$0 = binderObjectVO$$0;
    }

    @Override
    public int describeContents() {
        // Zero because the stream holds only strings and ints, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderObjectVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderObjectVO binderObjectVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey yields -1 for an instance this map has not seen; any other value means it was
        // already written, so only its key goes out.
        int identity = identityMap.getKey(binderObjectVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put registers the instance and returns its key, which is written before the fields;
            // if that key were 3, a second write of the same instance with this map would emit
            // just 3.
            parcel.writeInt(identityMap.put(binderObjectVO$$1));
            parcel.writeString(binderObjectVO$$1.getItemId());
            parcel.writeString(binderObjectVO$$1.getObjectId());
            parcel.writeInt(binderObjectVO$$1.isSignFile() ? 1 : 0);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderObjectVO getParcel() {
        return binderObjectVO$$0;
    }

    public static final Creator<BinderObjectVO$$Parcelable> CREATOR = new Creator<BinderObjectVO$$Parcelable>() {
        @Override
        public BinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderObjectVO$$Parcelable[] newArray(int n) {
            return new BinderObjectVO$$Parcelable[n];
        }
    };

    public static BinderObjectVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known key is a back-reference, so no fields follow it in the stream and the stored
        // object is returned.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderObjectVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            identityMap.put(key, binderObjectVO);
            binderObjectVO.setItemId(parcel.readString());
            binderObjectVO.setObjectId(parcel.readString());
            binderObjectVO.setSignFile(parcel.readInt() == 1);
            // Mapping the stream's own key lets later back-references carrying that number resolve
            // to this object.
            identityMap.put(identity, binderObjectVO);
            return binderObjectVO;
        }
    }
}
