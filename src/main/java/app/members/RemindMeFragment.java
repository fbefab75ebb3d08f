/*
 * Lets the user pick a reminder offset in milliseconds from a fixed list, or choose none, and
 * returns the choice to the calling activity. The starting offset comes from the arguments: it
 * selects a matching row, or is inserted into the list in order, and -1 selects the none row. Row
 * taps and the none row update selectedIndex and redraw. The up button and back press both finish
 * the activity with RESULT_OK and the offset under "remind_me_offset", where -1 means none.
 */
package app.members;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mvp.BackPressHandler;
import base.BaseFragment;

import app.res.LayoutRes;
import app.res.ViewIds2;

import app.call.util.DateTimeUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RemindMeFragment extends BaseFragment implements View.OnClickListener, BackPressHandler.BackPressListener {

    private static final String TAG = "RemindMeFragment";

    private RecyclerView recyclerView;
    private Toolbar toolbar;

    private ReminderAdapter adapter;
    private List<Long> offsets = new ArrayList<>();
    /**
     * Index into offsets, or -1 when the none row is chosen; the default 0 is the zero-offset row.
     */
    private int selectedIndex = 0;
    /**
     * Stays 0 when the argument is absent, which selects the first row.
     */
    private long initialOffset = 0;
    private ImageView noneCheck;

    /**
     * Get current selected reminder offset
     *
     * @return reminder offset
     */
    private long getSelectedOffset() {
        // Example: selectedIndex 3 gives the 15 minute entry, 900000 ms.
        return selectedIndex == -1 ? -1 : offsets.get(selectedIndex);
    }

    /**
     * submit selected reminder back through activity result.
     */
    private void submitResult() {
        final Intent intent = new Intent();
        final long offset = getSelectedOffset();
        Log.i(TAG, "onOptionsItemSelected: selected reminder <" + offset + ">");
        intent.putExtra("remind_me_offset", offset);
        // getActivity() must be non-null here, since the result is set and the activity finished
        // through it.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean handleBackPressed() {
        // Back submits the current choice rather than cancelling, the same as the up button.
        submitResult();
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds2.none_row) {
            selectedIndex = -1;
            // With selectedIndex at -1 no row position matches, so the redraw hides every row's
            // check.
            adapter.notifyDataSetChanged();
            noneCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("remind_me_offset")) {
                initialOffset = getArguments().getLong("remind_me_offset", 0);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_remind_me, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home submits the choice, and super is still called afterwards.
        if (id == android.R.id.home) {
            submitResult();
        } else {
            Log.w(TAG, "onOptionsItemSelected: unknown id!");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View itemView, Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);

        toolbar = itemView.findViewById(ViewIds2.remind_me_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // The options menu is enabled only when an action bar exists, so the home handling
                // in onOptionsItemSelected depends on it.
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        itemView.findViewById(ViewIds2.none_row).setOnClickListener(this);
        noneCheck = itemView.findViewById(ViewIds2.none_check);
        recyclerView = itemView.findViewById(ViewIds2.reminder_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Values are in milliseconds and ascending; the insertion below relies on that order.
        offsets.add(0L);
        offsets.add(60L * 1000 * 5); // 5 min
        offsets.add(60L * 1000 * 10); // 10 min
        offsets.add(60L * 1000 * 15); // 15 min
        offsets.add(60L * 1000 * 30); // 30 min
        offsets.add(60L * 1000 * 45); // 45 min
        offsets.add(60L * 1000 * 60); // 1 hour
        offsets.add(60L * 1000 * 60 * 2); // 2 hours
        offsets.add(60L * 1000 * 60 * 3); // 3 hours
        offsets.add(60L * 1000 * 60 * 6); // 6 hours
        offsets.add(60L * 1000 * 60 * 12); // 12 hours
        offsets.add(60L * 1000 * 60 * 24); // 24 hours
        offsets.add(60L * 1000 * 60 * 24 * 2); // 2 days
        offsets.add(60L * 1000 * 60 * 24 * 3); // 3 days
        offsets.add(60L * 1000 * 60 * 24 * 7); // 7 days
        offsets.add(60L * 1000 * 60 * 24 * 14); // 14 days
        offsets.add(60L * 1000 * 60 * 24 * 30); // 30 days

        // An exact match selects that row; otherwise the offset is inserted before the first
        // larger value, keeping the order. For example, 20 min is inserted between 15 and 30 min
        // at index 4. An offset above 30 days is appended at the end and selected.
        if (initialOffset != -1) {
            for (int i = 0; i < offsets.size(); ++i) {
                long v = offsets.get(i);
                if (initialOffset == v) {
                    selectedIndex = i;
                    break;
                } else if (v > initialOffset) {
                    // If can't find matched offset in default list. Insert this new offset.
                    selectedIndex = i;
                    offsets.add(i, initialOffset);
                    break;
                }
            }
            // Runs after the loop, so an offset the loop matched or inserted is never above the
            // last value. Example: a 45 day offset matches nothing in the 17 defaults, so
            // selectedIndex becomes 17 and the offset is appended at that index.
            if (initialOffset > offsets.get(offsets.size() - 1)) {
                selectedIndex = offsets.size();
                offsets.add(initialOffset);
            }
        } else {
            // -1 stands for the none choice, which shows the none check instead of a row check.
            selectedIndex = -1;
            noneCheck.setVisibility(View.VISIBLE);
        }

        // Created only after offsets and selectedIndex are final, so the first bind shows the
        // right check.
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
    }

    class ReminderAdapter extends RecyclerView.Adapter<ReminderViewHolder> {
        @Override
        public int getItemCount() {
            return offsets.size();
        }

        @Override
        public void onBindViewHolder(ReminderViewHolder holder, int position) {
            long reminder = offsets.get(position);
            holder.label.setText(DateTimeUtils.formatDuration(getResources(), reminder));
            // Only the selected row shows its check, and the last row hides its divider.
            holder.check.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            holder.divider.setVisibility(offsets.size() - 1 == position ? View.GONE : View.VISIBLE);

            // The position is stored as the tag and read back on click, since the listener is set
            // again on each bind of a recycled holder.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = (Integer) v.getTag();
                    selectedIndex = pos;
                    ReminderAdapter.this.notifyDataSetChanged();
                    // Choosing a row clears the none choice's check.
                    noneCheck.setVisibility(View.GONE);
                }
            });

        }

        @Override
        public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutRes.item_reminder, parent, false);
            return new ReminderViewHolder(view);
        }

    }

    class ReminderViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView check;
        private View divider;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds2.reminder_label);
            check = itemView.findViewById(ViewIds2.reminder_check);
            divider = itemView.findViewById(ViewIds2.reminder_divider);
        }
    }
}
