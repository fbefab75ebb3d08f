package com.belrazo.mepsdk.transaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The window of the user's transactions (the dashboard's action summary opens it): a stack window
 * showing TransactionListFragment.
 */
public class TransactionListActivity extends MXStackActivity {

    public static Intent createIntent(Context context) {
        Intent intent = MXStackActivity.createIntent(context, TransactionListActivity.class,
                TransactionListFragment.class.getName(), null, TransactionListFragment.TAG);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
