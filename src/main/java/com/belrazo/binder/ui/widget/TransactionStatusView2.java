package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.model2.Transaction;
import app.res.StringRes;

/**
 * The status label of a transaction message in the chat: the creator's custom status, or the
 * closed label of a closed or terminated transaction.
 */
public class TransactionStatusView2 extends AppCompatTextView {

    public TransactionStatusView2(Context context) {
        super(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStatus(Transaction.CustomStatus status) {
        setText(status == null ? null : status.getText());
    }

    public void showClosed() {
        setText(StringRes.transaction_closed_title);
    }

    /** A terminated transaction is labelled closed, as the rows' titles name it. */
    public void showTerminated() {
        setText(StringRes.transaction_closed_title);
    }
}
