/*
 * Moves one BinderFeedVO through an Android Parcel and builds it again on the other side. A
 * Parceler IdentityCollection numbers each instance once per parcel, so an object referenced twice
 * is written once. writeToParcel and CREATOR each start a fresh collection. The static write and
 * read take a caller's collection, so the object can also be nested inside a larger parcel. The
 * read side must take the strings in exactly the order the write side put them.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one BinderFeedVO: an identity int, then itemId, objectId, read back in that order.
 */
public class BinderFeedVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFeedVO> {

    /**
     * The instance that writeToParcel serialises and getParcel hands back.
     */
    private BinderFeedVO binderFeedVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public BinderFeedVO$$Parcelable(BinderFeedVO binderFeedVO$$0) {
        this.binderFeedVO$$0 = binderFeedVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(binderFeedVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * getKey gives -1 for an instance not yet in this collection. In that case put assigns a new
     * identity, which goes out ahead of the fields. An instance seen before goes out as its bare
     * identity. Writing the same object twice therefore yields its strings once, then a lone int.
     */
    public static void write(BinderFeedVO binderFeedVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderFeedVO$$1);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderFeedVO$$1));
            parcel.writeString(binderFeedVO$$1.getItemId());
            parcel.writeString(binderFeedVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public BinderFeedVO getParcel() {
        return binderFeedVO$$0;
    }

    public static final Creator<BinderFeedVO$$Parcelable> CREATOR = new Creator<BinderFeedVO$$Parcelable>() {
        @Override
        public BinderFeedVO$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level read starts its own collection, matching the fresh one that
            // writeToParcel uses for writing.
            return new BinderFeedVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderFeedVO$$Parcelable[] newArray(int n) {
            return new BinderFeedVO$$Parcelable[n];
        }
    };

    /**
     * An identity already present returns the instance built earlier from this same parcel, so
     * shared references stay shared after reading.
     */
    public static BinderFeedVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved but unfilled identity points back to an object still being built, so
            // reading stops with ParcelerRuntimeException.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (BinderFeedVO) identityMap.get(identity);
        } else {
            // The empty object is registered under a reserved key before its strings are read. It
            // is then registered under the writer's identity, so later back-references in this
            // parcel resolve to this instance.
            int key = identityMap.reserve();
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            identityMap.put(key, binderFeedVO);
            binderFeedVO.setItemId(parcel.readString());
            binderFeedVO.setObjectId(parcel.readString());
            identityMap.put(identity, binderFeedVO);
            return binderFeedVO;
        }
    }
}
