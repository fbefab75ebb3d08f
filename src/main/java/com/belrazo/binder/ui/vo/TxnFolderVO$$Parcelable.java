/*
 * Lets a TxnFolderVO cross component boundaries as an Android Parcelable by writing an identity
 * number, then its item id and object id. The instance members are thin entry points:
 * writeToParcel and the CREATOR each create a new IdentityCollection and delegate to the static
 * write and read. Those static methods track the instances seen in one payload. They take the
 * collection as a parameter so that serializing a larger graph can share it across types.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class TxnFolderVO$$Parcelable implements Parcelable, ParcelWrapper<TxnFolderVO> {

    /**
     * Instance handed in at construction and serialized by writeToParcel.
     */
    private TxnFolderVO txnFolderVO$$0;


    @SuppressWarnings("UnusedDeclaration")
    public TxnFolderVO$$Parcelable(TxnFolderVO txnFolderVO$$0) {
        this.txnFolderVO$$0 = txnFolderVO$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(txnFolderVO$$0, parcel, flags, new IdentityCollection());
    }

    /**
     * The identity int always comes first, so read can tell a back-reference from a full record
     * before it touches any string.
     */
    public static void write(TxnFolderVO txnFolderVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(txnFolderVO$$1);
        if (identity != -1) {
            // Already written: only its identity goes into the parcel.
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(txnFolderVO$$1));

            parcel.writeString(txnFolderVO$$1.getItemId());
            parcel.writeString(txnFolderVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public TxnFolderVO getParcel() {
        return txnFolderVO$$0;
    }

    public static final Creator<TxnFolderVO$$Parcelable> CREATOR = new Creator<TxnFolderVO$$Parcelable>() {
        @Override
        public TxnFolderVO$$Parcelable createFromParcel(Parcel parcel) {
            return new TxnFolderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public TxnFolderVO$$Parcelable[] newArray(int n) {
            return new TxnFolderVO$$Parcelable[n];
        }
    };

    /**
     * For an unseen identity, a slot is reserved and filled with the blank folder before its
     * strings are read, and the folder is then also stored under the parcel's identity so that
     * later references resolve to it. An identity that isReserved reports as reserved stops
     * reading with ParcelerRuntimeException.
     */
    public static TxnFolderVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Known identity: reuse the instance read before.
            return (TxnFolderVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            TxnFolderVO txnFolderVO = new TxnFolderVO();
            identityMap.put(key, txnFolderVO);

            txnFolderVO.setItemId(parcel.readString());
            txnFolderVO.setObjectId(parcel.readString());

            identityMap.put(identity, txnFolderVO);
            return txnFolderVO;
        }
    }
}
