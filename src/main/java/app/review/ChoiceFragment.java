/*
 * Screen that lets the user pick strings from a list. The arguments supply the options
 * ("arg_data"), any preselected values ("arg_select"), the choice mode ("arg_choose") and a
 * request code that picks the toolbar title. The adapter reports every selection change back here,
 * which updates the button's text and enabled state. Clicking the button clears the selection, and
 * getSelection exposes the adapter's current picks.
 */
package app.review;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import core.AppContext;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;

import java.util.List;

public class ChoiceFragment extends BaseFragment implements ChoiceAdapter.ChoiceListener, View.OnClickListener {

    public static final String TAG = "h";
    private List<String> dataIds;
    private ChoiceAdapter adapter;
    private RecyclerView recycler;
    private TextView confirmButton;

    /**
     * Returns null when no preselection was passed; the adapter treats that as a clear, and
     * onSelectionChanged treats it as empty.
     */
    private List<String> getSelectedArgs() {
        if (getArguments().containsKey("arg_select")) {
            return getArguments().getStringArrayList("arg_select");
        } else {
            return null;
        }
    }

    @Override
    public void onSelectionChanged(List<String> selected) {
        // The button is always visible. With nothing selected it is disabled and shows the
        // none-selected text; otherwise it is enabled and shows the count, so three picks format
        // selected_count with 3.
        if (selected == null || selected.isEmpty()) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
            confirmButton.setText(getString(StringRes.none_selected));
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            confirmButton.setText(AppContext.getFormattedString(StringRes.selected_count, selected.size()));
        }
    }

    /**
     * Null until onCreate has built the adapter.
     */
    public List<String> getSelection() {
        if (adapter != null) {
            return adapter.getSelected();
        }
        return null;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == ViewIds2.btn_clear_selection) {
            if (adapter != null) {
                adapter.clearSelection();
                // clearSelection does not rebind rows, so this redraw removes the check marks.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey("arg_data")) {
            dataIds = getArguments().getStringArrayList("arg_data");
        }
        // The fragment is the adapter's listener, so every tap calls onSelectionChanged.
        adapter = new ChoiceAdapter(getHostActivity(), this);
        if (getArguments().containsKey("arg_choose")) {
            String choiceMode = getArguments().getString("arg_choose");
            adapter.setChoiceMode(choiceMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_choice, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tool bar
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        // button
        confirmButton = view.findViewById(ViewIds2.btn_clear_selection);
        confirmButton.setOnClickListener(this);
        // adapter
        adapter.setSelected(getSelectedArgs());
        adapter.setItems(dataIds);
        onSelectionChanged(getSelectedArgs());
        // list
        recycler = view.findViewById(ViewIds2.recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        // getInt gives 0 when the key is missing. Codes 201, 202 and 203 pick the stage, state and
        // tag titles; any other code leaves the title as it is.
        int requestCode = getArguments().getInt("arg_request_code");
        if (requestCode == 201) {
            toolbar.setTitle(StringRes.title_select_stages);
        } else if (requestCode == 202) {
            toolbar.setTitle(StringRes.title_select_states);
        } else if (requestCode == 203) {
            toolbar.setTitle(StringRes.title_select_tags);
        }
    }
}
