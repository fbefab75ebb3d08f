/*
 * Maps a TxnFolder to and from a parcelable value that keeps only an object id and item id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Transaction;
import app.model2.TxnFolder;

@Parcel
public class TxnFolderVO extends EntityVO {
    public static final String NAME = "folder";

    public void copyFrom(TxnFolder folder) {
        setObjectId(folder.getObjectId());
        setItemId(folder.getId());
    }

    public TxnFolder toTxnFolder() {
        // Transaction takes objectId first, then itemId.
        return new TxnFolder(new Transaction(getObjectId(), getItemId()));
    }
}
