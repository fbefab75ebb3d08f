package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Transaction;

/**
 * The ids of a transaction (action) of a binder.
 */
@Parcel
public class BinderTransactionVO extends EntityVO {

    public static final String NAME = "BinderTransactionVO";

    /** A Transaction that holds only the two ids. */
    public Transaction toBinderTransaction() {
        Transaction o = new Transaction();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
