package app.chat.transaction;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import app.action.api.FeedViewModel;
import app.action.api.TransactionFragment;
import app.model2.FormWidget;

import com.belrazo.binder.ui.vo.BinderTransactionVO;

import parcel.ParcelUtil;

/**
 * The details of an approval: a transaction whose action type is 0 (Navigator, flow type 80: its
 * flow brings the transaction), or one page of the approvals pager (TransactionPagerAdapter: the
 * page is handed the transaction itself).
 */
public class ApprovalFlowFragment extends TransactionFragment {

    public static ApprovalFlowFragment newInstance(FormWidget transaction, boolean showToolbar) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable(BinderTransactionVO.NAME, ParcelUtil.wrap(vo));
        args.putBoolean("show_toolbar", showToolbar);
        ApprovalFlowFragment fragment = new ApprovalFlowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(BinderTransactionVO.NAME)) {
            baseObject = ((BinderTransactionVO) ParcelUtil.unwrap(getArguments().getParcelable(BinderTransactionVO.NAME))).toBinderTransaction();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);
        // the page's own transaction (no flow to bring it): the header shows it
        if (baseObject != null) {
            detailView.setBaseObject(baseObject);
        }
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    protected FeedViewModel createFlowViewHolder() {
        // FeedViewModel: the transaction's flow view holder (steps, attachments).
        feedViewModel = new FeedViewModel(this);
        return feedViewModel;
    }
}
