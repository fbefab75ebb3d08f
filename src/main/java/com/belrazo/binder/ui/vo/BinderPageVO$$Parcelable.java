/*
 * Moves one BinderPageVO through an Android Parcel and back. The instance methods serve the
 * platform: writeToParcel and CREATOR each start an empty IdentityCollection and call the static
 * write and read, while getParcel hands back the wrapped object. Keys written into the stream let
 * the same instance appear once in full and afterwards only by number.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderPageVO: an identity int, then itemId, objectId, signFile, read back in that order.
 */
public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<BinderPageVO> {

    private BinderPageVO binderPageVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderPageVO$$Parcelable(BinderPageVO binderPageVO$$0) {
        this.binderPageVO$$0 = binderPageVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderPageVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderPageVO binderPageVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // -1 from getKey means this map sees the instance for the first time, so the full record
        // follows; otherwise the key alone stands in for it.
        int identity = identityMap.getKey(binderPageVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderPageVO$$1));
            parcel.writeString(binderPageVO$$1.getItemId());
            parcel.writeString(binderPageVO$$1.getObjectId());
            // signFile travels as int 1 or 0; read maps only 1 back to true.
            parcel.writeInt(binderPageVO$$1.isSignFile() ? 1 : 0);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderPageVO getParcel() {
        return binderPageVO$$0;
    }

    public static final Creator<BinderPageVO$$Parcelable> CREATOR = new Creator<BinderPageVO$$Parcelable>() {
        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderPageVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int n) {
            return new BinderPageVO$$Parcelable[n];
        }
    };

    public static BinderPageVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A key that is in the map yet only reserved belongs to an object whose read has not
            // finished, so reading stops with an exception instead of returning it.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderPageVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            BinderPageVO binderPageVO = new BinderPageVO();
            identityMap.put(key, binderPageVO);
            binderPageVO.setItemId(parcel.readString());
            binderPageVO.setObjectId(parcel.readString());
            binderPageVO.setSignFile(parcel.readInt() == 1);
            // Registered again under the key read from the stream, so later back-references in the
            // same read resolve here.
            identityMap.put(identity, binderPageVO);
            return binderPageVO;
        }
    }
}
