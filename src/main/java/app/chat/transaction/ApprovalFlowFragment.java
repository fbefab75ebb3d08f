package app.chat.transaction;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import app.action.api.FeedViewModel;
import app.action.api.TransactionFragment;
import app.model2.FormWidget;

import com.belrazo.binder.ui.vo.BinderFlowVO;

import parcel.ParcelUtil;

/**
 * The details of an approval: a transaction whose action type is 0 (Navigator, flow type 80), or one
 * page of the approvals pager (TransactionPagerAdapter).
 */
public class ApprovalFlowFragment extends TransactionFragment {

    public static ApprovalFlowFragment newInstance(FormWidget transaction, boolean showToolbar) {
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderFlowVO", ParcelUtil.wrap(vo));
        args.putBoolean("show_toolbar", showToolbar);
        ApprovalFlowFragment fragment = new ApprovalFlowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    protected FeedViewModel createFlowViewHolder() {
        // FeedViewModel (app.action.api, missing): the transaction's flow view holder (steps, attachments).
        adapter2 = new FeedViewModel(this);
        return adapter2;
    }
}
