/*
 * Shows a swipeable pager of transactions in the host activity, with the toolbar title following
 * the current page. onCreate builds the presenter, hands it the transaction passed in the
 * arguments and registers a local receiver for voice-record broadcasts. onViewCreated wires up the
 * toolbar and pager, and onResume attaches the view and asks the presenter to reload. The
 * presenter pushes lists into showTransactions, which re-selects the remembered transaction by
 * object id and id. Page swipes update the selection in both the fragment and the presenter.
 */
package selrira;

import core.BinderEvents;

import mvp.MvpFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.res.LayoutRes;
import app.res.ViewIds2;

import parcel.ParcelUtil;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model2.FormWidget;
import app.model2.Transaction;

public class TransactionPagerFragment extends MvpFragment<TransactionPagerPresenter> implements TransactionPagerView, ViewPager.OnPageChangeListener {
    public static final String TAG = "e";

    private NoScrollViewPager pager;
    private TransactionPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Built from the arguments in onCreate; showTransactions uses it to choose the first page
     * until a selection exists.
     */
    private Transaction initialTransaction;
    private FormWidget selectedTransaction;
    private VoiceRecordReceiver voiceRecordReceiver;

    private void onBackClicked(View v) {
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Keeps the presenter's copy of the selection in step with the fragment's, because the
     * presenter compares it against deleted items.
     */
    private void selectTransaction(FormWidget transaction) {
        this.selectedTransaction = transaction;
        if (presenter != null) {
            presenter.setSelectedTransaction(transaction);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing to do
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter exists only after onViewCreated, so page events before then are ignored.
        if (pagerAdapter != null) {
            // getTransaction returns null for an out-of-range position; updateTitle then logs a
            // warning and leaves the title unchanged.
            selectTransaction(pagerAdapter.getTransaction(position));
            updateTitle(selectedTransaction);
        }
    }

    @Override
    public void onClose() {
        // Called by the presenter when the selected transaction is deleted, ending the whole
        // screen.
        getActivity().finish();
    }

    /**
     * The flag is passed unchanged to setNoScroll; the voice-record receiver passes its record
     * extra here.
     */
    public void setPagerScrollEnabled(boolean noScroll) {
        if (pager != null) {
            pager.setNoScroll(noScroll);
        }
    }

    protected void updateTitle(FormWidget userBinderTransaction) {
        if (userBinderTransaction == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }
        if (toolbar != null) {
            toolbar.setTitle(userBinderTransaction.getTitle());
        }
    }

    @Override
    public void showTransactions(List<FormWidget> transactions) {
        // Does nothing before the view exists or when given a null list.
        if (pagerAdapter == null || transactions == null)
            return;

        // setItems sorts this same list object in place, so index i in the loop below is also the
        // pager position of that item.
        pagerAdapter.setItems(transactions);
        pagerAdapter.notifyDataSetChanged();

        // A match needs both getObjectId and getId to be equal. When a selection exists the loop
        // runs to the end without breaking; when only the initial transaction is known it stops at
        // the first match.
        for (int i = 0; i < transactions.size(); i++) {
            FormWidget transaction = transactions.get(i);

            // An existing selection takes priority over the initial transaction, so a reload keeps
            // the user on the page they swiped to.
            if (selectedTransaction != null) {
                if (selectedTransaction.getObjectId().equals(transaction.getObjectId()) &&
                        selectedTransaction.getId().equals(transaction.getId())) {
                    selectTransaction(transaction);
                    updateTitle(transaction);
                    pager.setCurrentItem(i);
                }
            } else if (initialTransaction != null) {
                if (initialTransaction.getObjectId().equals(transaction.getObjectId()) &&
                        initialTransaction.getId().equals(transaction.getId())) {
                    selectTransaction(transaction);
                    updateTitle(transaction);
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, but initialize runs only when the arguments carry the
        // parcel; without it the presenter never gets a store, and reload only shows progress.
        presenter = new TransactionPagerPresenterImpl();

        if (getArguments() != null) {
            if (getArguments().containsKey("BinderTransactionVO")) {
                // The parcelable is unwrapped into a value object and converted to a Transaction
                // before being handed to the presenter.
                BinderTransactionVO binderTransactionVO = ParcelUtil.unwrap(getArguments().getParcelable("BinderTransactionVO"));
                initialTransaction = binderTransactionVO.toBinderTransaction();
                presenter.initialize(initialTransaction);
            }
        }

        voiceRecordReceiver = new VoiceRecordReceiver();
        IntentFilter filter = new IntentFilter(BinderEvents.ACTION_VOICE_RECORD);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(voiceRecordReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_transaction_pager, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceRecordReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(voiceRecordReceiver);
            voiceRecordReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // The view is attached and the list reloaded on every resume, so returning to the
            // screen picks up store changes made while it was hidden.
            presenter.attachView(this);
            presenter.reload();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        pager = (NoScrollViewPager) view.findViewById(ViewIds2.view_pager);
        pagerAdapter = new TransactionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(this);
    }

    class VoiceRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BinderEvents.ACTION_VOICE_RECORD)) {
                // A missing extra reads as false.
                boolean record = intent.getBooleanExtra("key_voice_message_record", false);
                setPagerScrollEnabled(record);
            }
        }
    }


}
