/*
 * Screen with a horizontal strip of transaction filters above a vertical list of files. onCreate
 * builds both adapters and a TransactionsPresenter and initializes it at once. onViewCreated then
 * wires the lists and attaches this fragment, and the presenter answers through showFiles. Each
 * filter change, by setTransactions or onRemoveFilter, asks the presenter to redisplay the files
 * with the adapter's current filters. The Submit and Reset menu actions are only forwarded to the
 * Listener.
 */
package app.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.ViewIds2;

import app.model2.FormWidget;

import com.belrazo.mepsdk.transaction.TransactionFilterAdapter;

import filter.TransactionFilter;

import java.util.List;

import mvp.MvpFragment;

public class TransactionsFragment extends MvpFragment<TransactionsView> implements FilesView, TransactionFilterAdapter.OnRemoveFilterListener {

    public static final String TAG = "d";

    private FilesAdapter filesAdapter;
    private RecyclerView filesList;
    private Listener listener = null;
    private TransactionFilterAdapter transactionAdapter;
    private RecyclerView transactionsList;

    public interface Listener {
        void onReset();

        void onSubmit(List<TransactionFilter> transactionFilters);
    }

    /**
     * Re-runs the presenter's filtering with the adapter's current filter list. presenter is an
     * inherited field and is cast to TransactionsView to reach showTransactions.
     */
    private void notifyListener() {
        List<TransactionFilter> filters = transactionAdapter.getFilters();
        if (presenter != null) {
            ((TransactionsView) presenter).showTransactions(filters);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Must run after onViewCreated, since transactionsList is assigned there. filters must not be
     * null because isEmpty is called on it, and an empty list hides the strip.
     */
    public void setTransactions(List<TransactionFilter> filters) {
        transactionAdapter.setFilters(filters);
        transactionsList.setVisibility(!filters.isEmpty() ? View.VISIBLE : View.GONE);
        notifyListener();
    }

    @Override
    public void onRemoveFilter(TransactionFilter filter) {
        if (transactionAdapter != null) {
            // The filter is removed and the strip fully redrawn before the presenter filters
            // again, so both views see the same list.
            transactionAdapter.removeFilter(filter);
            transactionAdapter.notifyDataSetChanged();
            List<TransactionFilter> filters = transactionAdapter.getFilters();
            transactionsList.setVisibility(!filters.isEmpty() ? View.VISIBLE : View.GONE);
            notifyListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filesAdapter = new FilesAdapter(requireActivity());
        transactionAdapter = new TransactionFilterAdapter(requireActivity(), this);

        // initialize must come before attachView in onViewCreated, because it loads the
        // TransactionManager that attachView registers with.
        presenter = new TransactionsPresenter();
        ((TransactionsView) presenter).initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items others placed in the menu, so only this screen's actions
        // appear.
        menu.clear();
        inflater.inflate(MenuRes.transactionsMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragmentTransactions, viewGroup, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Each action reaches the listener only if one is set, and the event still passes on to
        // the superclass.
        if (id == ViewIds2.menuSubmit) {
            if (listener != null) {
                listener.onSubmit(transactionAdapter.getFilters());
            }
        } else if (id == ViewIds2.menuReset) {
            if (listener != null) {
                listener.onReset();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when the activity supplies an action bar.
                setHasOptionsMenu(true);
            }
        }

        transactionsList = (RecyclerView) view.findViewById(ViewIds2.transactionsList);
        transactionsList.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false));
        transactionsList.setAdapter(transactionAdapter);

        filesList = (RecyclerView) view.findViewById(ViewIds2.filesList);
        filesList.setLayoutManager(new LinearLayoutManager(getContext()));
        filesList.setAdapter(filesAdapter);

        // Attached last, after both adapters are on their lists, because attachView immediately
        // pushes files back through showFiles.
        if (presenter != null) {
            ((TransactionsView) presenter).attachView(this);
        }
    }

    @Override
    public void showFiles(List<FormWidget> files) {
        filesAdapter.setItems(files);
    }
}
