package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.interactor.Callback2;
import app.res.MepClientInternal;

/**
 * Opens an action (transaction) a link names: its workspace, with the transaction id for the chat
 * to show it.
 */
public class TransactionDetailActivity extends Activity {
    private static final String ARG_BINDER_ID = "binder_id";
    private static final String ARG_TRANSACTION_ID = "transaction_id";

    public static Intent createIntent(Context context, String binderId, String transactionId) {
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        intent.putExtra(ARG_BINDER_ID, binderId);
        intent.putExtra(ARG_TRANSACTION_ID, transactionId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        args.putString(ARG_TRANSACTION_ID, getIntent().getStringExtra(ARG_TRANSACTION_ID));
        MepClientInternal.openChat(getIntent().getStringExtra(ARG_BINDER_ID), 0, args, new Callback2<Void>() {
        });
        finish();
    }
}
