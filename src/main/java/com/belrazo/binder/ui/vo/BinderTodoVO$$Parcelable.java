/*
 * Serializes a BinderTodoVO into an Android Parcel and rebuilds it, both as a Parcelable for the
 * platform and as a ParcelWrapper whose getParcel returns the value. The static write and read
 * take a caller's IdentityCollection, so a larger object graph can pass one map through and keep
 * repeated references to one instance as one object.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderTodoVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderTodoVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTodoVO> {

    /**
     * Set by the constructor, including the one CREATOR calls after read; getParcel returns it as
     * is.
     */
    private BinderTodoVO binderTodoVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderTodoVO$$Parcelable(BinderTodoVO binderTodoVO$$0) {
        this.binderTodoVO$$0 = binderTodoVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderTodoVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(BinderTodoVO binderTodoVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey returns -1 for an unseen instance; otherwise only the key is written.
        int identity = identityMap.getKey(binderTodoVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key from put comes first, then itemId and objectId, the order read expects.
            parcel.writeInt(identityMap.put(binderTodoVO$$1));
            parcel.writeString(binderTodoVO$$1.getItemId());
            parcel.writeString(binderTodoVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderTodoVO getParcel() {
        return binderTodoVO$$0;
    }

    public static final Creator<BinderTodoVO$$Parcelable> CREATOR = new Creator<BinderTodoVO$$Parcelable>() {
        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh map per parcel, so keys from one parcel are never looked up in another.
            return new BinderTodoVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int n) {
            return new BinderTodoVO$$Parcelable[n];
        }
    };

    public static BinderTodoVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // Known keys are back-references with no fields after them in the stream.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderTodoVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            BinderTodoVO binderTodoVO = new BinderTodoVO();
            identityMap.put(key, binderTodoVO);
            binderTodoVO.setItemId(parcel.readString());
            binderTodoVO.setObjectId(parcel.readString());
            // This last put ties the stream's key to the finished object.
            identityMap.put(identity, binderTodoVO);
            return binderTodoVO;
        }
    }
}
