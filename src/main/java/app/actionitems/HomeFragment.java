/*
 * Shows the action-item list held by an activity-scoped HomeViewModel, switching between the
 * RecyclerView and an empty view as the posted list is non-empty or not. Tapping a transaction in
 * the adapter asks the view model to load its board, and the FlowItem it later posts opens that
 * flow. A value that was already present when the view was built does not open. A guide-message
 * flag lives in Preferences and is carried through the saved bundle. The profile interactor is
 * disconnected when the view goes away, unless the fragment was rebuilt from saved state.
 */
package app.actionitems;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.Navigator;

import java.util.List;

import app.model2.FlowItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.util2.Preferences;

import app.interactor.MyProfileInteractorImpl;

import base.BaseFragment;

public class HomeFragment extends BaseFragment implements ActionItemAdapter.TransactionListener {

    /**
     * Obtained with the host activity as owner in onCreate, so it is shared with that activity and
     * outlives this fragment's view.
     */
    private HomeViewModel viewModel;
    private RecyclerView recyclerView;
    private ActionItemAdapter adapter;
    private ConstraintLayout emptyView;
    private Toolbar toolbar;

    /**
     * True only when onCreate restored a bundle. onSaveInstanceState always writes true under that
     * key, so any recreated fragment sees true and onDestroyView skips the disconnect.
     */
    private boolean statusChanged;

    /**
     * Board LiveData value captured just before observing it, so statusObserver can recognise the
     * replay of that same object.
     */
    private FlowItem retainedBoard;

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void openBoard(FlowItem item) {
        if (item != null) {
            Navigator.navigateToFlowWithKeyboard(getContext(), item, false);
        }
    }

    private Observer<List<UserBinder>> listObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> userBinders) {
            // A null or empty list shows the empty view and leaves the adapter's items as they
            // were.
            if (userBinders != null && userBinders.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.replaceItems(userBinders);
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Every FlowItem the view model posts opens that flow, except the one it already held when the
     * view was created. openBoard ignores null.
     */
    private Observer<FlowItem> statusObserver = flowItem -> {
        // Compared by reference. After a rotation the view model still holds flow A, so
        // retainedBoard is A. The first delivery of A is dropped, and a later post of B opens B.
        if (flowItem != null && flowItem == retainedBoard) {
            retainedBoard = null;
            return;
        }
        // Cleared on every call, so only the first delivery can be skipped and a later post of the
        // same object still opens it.
        retainedBoard = null;
        openBoard(flowItem);
    };

    @Override
    public void onTransactionSelected(Transaction transaction) {
        // The result comes back asynchronously through the board LiveData to statusObserver.
        viewModel.loadBoard(transaction);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Copies the saved guide flag back into Preferences, defaulting to false when the key
            // is absent.
            Preferences.put(getContext(), "show_guide_message", savedInstanceState.getBoolean("show_guide_message", false));
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false);
        }
        setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_action_items, container, false);
    }

    @Override
    public void onDestroy() {
        // Writes true when the flag already was true or the empty view is hidden because items
        // were listed. Nothing is written only when the flag was false and the empty view is
        // showing.
        if ((Boolean) Preferences.get(getContext(), "show_guide_message", Boolean.FALSE) || emptyView.getVisibility() != View.VISIBLE) {
            Preferences.put(getContext(), "show_guide_message", Boolean.TRUE);
        }
        viewModel.getDisplayItems().removeObserver(listObserver);
        viewModel.getBoardLiveData().removeObserver(statusObserver);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (!statusChanged) {
            MyProfileInteractorImpl.getInstance().disconnect();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in setupToolbar closes the whole host activity.
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_guide_message", (Boolean) Preferences.get(getContext(), "show_guide_message", Boolean.FALSE));
        outState.putBoolean("is_status_changed", true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds2.toolbar);
        setupToolbar();

        recyclerView = view.findViewById(ViewIds2.recycler_view);
        adapter = new ActionItemAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(ViewIds2.empty_view);

        viewModel.getDisplayItems().observe(getViewLifecycleOwner(), listObserver);
        // Read before observe, so the current value is known before LiveData delivers it once the
        // view lifecycle starts.
        retainedBoard = viewModel.getBoardLiveData().getValue();
        viewModel.getBoardLiveData().observe(getViewLifecycleOwner(), statusObserver);
    }
}
