/*
 * The view model is created and starts observing in onCreate, so it belongs to the fragment rather
 * than to any one view. The view is a plain RecyclerView over the fragment's own binders list,
 * showing display names. Each load-state change rebuilds that list from the view model's three
 * lists, in order, and redraws it.
 */
package app.archived;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserBinder;
import base.BaseFragment;
import base.TextRowAdapter;
import com.belrazo.binder.ui.util.FragmentNavigator;

/**
 * The archived page of a client's profile (MyClientProfileFragment.openArchived): the conversations
 * ClientArchivedViewModel keeps, teams first, then flows, then groups. Tapping one opens it.
 */
public class ArchivedFragment extends BaseFragment {

    private final List<UserBinder> binders = new ArrayList<>();
    private ClientArchivedViewModel viewModel;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ClientArchivedViewModel.class);
        viewModel.startObserving();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter holds the same binders list that showBinders refills, so refilling it and
        // notifying is what updates the rows.
        adapter = new TextRowAdapter<>(binders, UserBinder::getDisplayName, this::openBinder);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because the observer is tied to the view's lifecycle, it goes away with the view, and a
        // recreated view observes again and refills the list.
        viewModel.getLoadState().observe(getViewLifecycleOwner(), state -> showBinders());
    }

    private void showBinders() {
        binders.clear();
        binders.addAll(viewModel.getTeamBinders());
        binders.addAll(viewModel.getFlowBinders());
        binders.addAll(viewModel.getGroupBinders());
        adapter.notifyDataSetChanged();
    }

    private void openBinder(UserBinder binder) {
        // A tap on a conversation without a board id does nothing.
        if (!TextUtils.isEmpty(binder.getBoardId())) {
            FragmentNavigator.openBinder(getContext(), binder.getBoardId(), false);
        }
    }
}
