package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import app.interactor.BinderController;
import app.interactor.Callback2;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.FlowItem;
import app.model2.Transaction;
import app.res.MepClientInternal;
import parcel.ParcelUtil;

/**
 * Opens an action (transaction) a link names: its details page; one without an action type, its
 * workspace, with the transaction id for the chat to show it.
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
        String binderId = getIntent().getStringExtra(ARG_BINDER_ID);
        Transaction transaction = new Transaction(binderId, getIntent().getStringExtra(ARG_TRANSACTION_ID));
        if (transaction.getActionType() != 0) {
            // the action's details page, as the chat's entry of the action opens it (Navigator.navigateToFlow, type 80)
            BinderTransactionVO vo = new BinderTransactionVO();
            vo.copyFrom(transaction);
            Bundle args = new Bundle();
            args.putParcelable(BinderTransactionVO.class.getSimpleName(), ParcelUtil.wrap(vo));
            args.putString("binderId", binderId);
            // the action's flow, as the chat's entry hands it (Navigator.navigateToFlow): the page follows its updates
            new BinderController(new Board(binderId)).openTransactionDetails(transaction, new ResultCallback<FlowItem>() {
                @Override
                public void onSuccess(FlowItem flow) {
                    BinderFlowVO flowVO = new BinderFlowVO();
                    flowVO.copyFrom(flow);
                    args.putParcelable(BinderFlowVO.class.getSimpleName(), ParcelUtil.wrap(flowVO));
                }
            });
            startActivity(MXStackActivity.createIntent(this, MXStackActivity.class, ActionDetailsFragment.class.getName(),
                    args, ActionDetailsFragment.class.getSimpleName()));
            finish();
            return;
        }
        Bundle args = new Bundle();
        args.putString(ARG_TRANSACTION_ID, getIntent().getStringExtra(ARG_TRANSACTION_ID));
        MepClientInternal.openChat(binderId, 0, args, new Callback2<Void>() {
        });
        finish();
    }
}
