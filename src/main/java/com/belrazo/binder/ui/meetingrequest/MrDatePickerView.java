/*
 * Builds a meeting-time picker in code: a horizontal row of days, a vertical list of the picked
 * day's times, and a text for when nothing is offered. setAvailabilities keeps the days that have
 * times, sorts them and goes back to the first day. reload then switches the three views'
 * visibility and rebinds both lists. Both adapters, the key provider and the touch lookup read the
 * same dayIndex through times(), so a day tap changes what all of them see. A single-choice
 * SelectionTracker, keyed by the time in ms as a decimal string, holds the picked time and reports
 * changes through the Listener.
 */
package com.belrazo.binder.ui.meetingrequest;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.scheduler.TimeSlot;

/**
 * The free times of a meet request: a row of the days that have any ({@link #setAvailabilities})
 * and the times of the picked day. While selectable, tapping a time selects it (one at a time)
 * and the listener hears of it; tapping it again clears it. Without days, the no-slots text shows.
 */
public class MrDatePickerView extends LinearLayout {

    /**
     * Called from a runnable posted by the key predicate: onTimeSelected gets the time in ms of
     * the row being selected, and onClear is called when a row is being unselected.
     */
    public interface Listener {
        void onClear();

        void onTimeSelected(long time);
    }

    private FragmentManager fragmentManager;
    /**
     * Read by both selection predicates; while false, every state change is refused. Changing it
     * neither reloads nor clears a selection already made.
     */
    private boolean selectable = true;
    private Listener mListener;
    private final List<TimeSlot> availabilities = new ArrayList<>();
    /**
     * Index into availabilities of the day whose times show. It is 0 after setAvailabilities, and
     * a day tap sets it; out of range, for example 0 on an empty list, times() gives no times.
     */
    private int dayIndex = 0;

    private final RecyclerView daysView;
    private final RecyclerView timesView;
    private final TextView noSlotsView;
    private final DaysAdapter daysAdapter = new DaysAdapter();
    private final TimesAdapter timesAdapter = new TimesAdapter();
    /** The picked time, keyed by its time in ms (as text). */
    private final SelectionTracker<String> selectionTracker;

    public MrDatePickerView(Context context) {
        this(context, null);
    }

    public MrDatePickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        daysView = new RecyclerView(context);
        daysView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        daysView.setAdapter(daysAdapter);
        timesView = new RecyclerView(context);
        timesView.setLayoutManager(new LinearLayoutManager(context));
        timesView.setAdapter(timesAdapter);
        noSlotsView = new TextView(context);
        addView(daysView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(timesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(noSlotsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The times list has string keys, so string storage keeps the selection in saved state
        // under the id "mr_time_slots".
        selectionTracker = new SelectionTracker.Builder<>("mr_time_slots", timesView, new TimeKeys(),
                new TimeLookup(), StorageStrategy.createStringStorage())
                .withSelectionPredicate(new SelectionTracker.SelectionPredicate<String>() {
                    @Override
                    public boolean canSetStateForKey(@NonNull String key, boolean nextState) {
                        // A read-only picker refuses the change before anything is posted, so the
                        // listener hears nothing.
                        if (!selectable) {
                            return false;
                        }
                        // The tracker changes the selection right after this answer; tell the listener then.
                        post(() -> {
                            if (mListener == null) {
                                return;
                            }
                            // The key is String.valueOf of the time, as made by TimeKeys, so
                            // parsing it gives the ms value back.
                            if (nextState) {
                                mListener.onTimeSelected(Long.parseLong(key));
                            } else {
                                mListener.onClear();
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean canSetStateAtPosition(int position, boolean nextState) {
                        // Position checks keep the same read-only rule; only the key check posts
                        // to the listener.
                        return selectable;
                    }

                    @Override
                    public boolean canSelectMultiple() {
                        return false;
                    }
                }).build();
        // Sets the first visibility: with no availabilities yet, only the no-slots text shows.
        reload();
    }

    /** The host's fragment manager, for the dialogs the picker opens. */
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Whether times can be picked (a read-only preview shows them only). */
    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * One listener is held. The posted runnable reads the field when it runs, so setting null
     * stops callbacks that are already queued.
     */
    public void setMListener(Listener listener) {
        mListener = listener;
    }

    public SelectionTracker<String> getSelectionTracker() {
        return selectionTracker;
    }

    /**
     * Days whose slot list is empty are dropped, so they never show; null leaves the list empty,
     * which brings up the no-slots text.
     */
    public void setAvailabilities(@Nullable List<TimeSlot> slots) {
        availabilities.clear();
        if (slots != null) {
            for (TimeSlot slot : slots) {
                if (!slot.getSlots().isEmpty()) {
                    availabilities.add(slot);
                }
            }
        }
        // Sorted by date, earliest first; Long.compare cannot overflow the way subtracting the two
        // values could.
        Collections.sort(availabilities, (a, b) -> Long.compare(a.getDate(), b.getDate()));
        // Back to the earliest day, since the old index may be past the end of the new list.
        dayIndex = 0;
        reload();
    }

    public void setNoSlotsText(String text) {
        noSlotsView.setText(text);
    }

    /** Shows the days and times again from the availabilities last set. */
    public void reload() {
        boolean empty = availabilities.isEmpty();
        noSlotsView.setVisibility(empty ? View.VISIBLE : View.GONE);
        daysView.setVisibility(empty ? View.GONE : View.VISIBLE);
        timesView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // Both lists are rebound in full: the days so that the bold day follows dayIndex, and the
        // times because their count and order come from times() for the new day.
        daysAdapter.notifyDataSetChanged();
        timesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new sorted copy of the picked day's times on each call. Counts, binds, keys and
     * positions all come from it, so they agree while dayIndex and the slots stay the same.
     */
    private List<Long> times() {
        if (dayIndex < 0 || dayIndex >= availabilities.size()) {
            return Collections.emptyList();
        }
        List<Long> times = new ArrayList<>(availabilities.get(dayIndex).getSlots());
        Collections.sort(times);
        return times;
    }

    private TextView newRow(ViewGroup parent) {
        TextView text = new TextView(parent.getContext());
        // 12 dp of padding in pixels, e.g. 36 px at density 3.0; the cast truncates.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView text;

        RowHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private class DaysAdapter extends RecyclerView.Adapter<RowHolder> {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(newRow(parent));
        }

        @Override
        public int getItemCount() {
            return availabilities.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // Formats the day's date in the medium date style of the default locale and time zone.
            holder.text.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(availabilities.get(position).getDate()));
            holder.text.setTypeface(null, position == dayIndex ? Typeface.BOLD : Typeface.NORMAL);
            holder.text.setOnClickListener(v -> {
                // The position is read at tap time because a recycled holder may have been rebound
                // to another day. NO_POSITION (-1) makes times() see an out-of-range index, so the
                // times list empties.
                dayIndex = holder.getAdapterPosition();
                reload();
            });
        }
    }

    private class TimesAdapter extends RecyclerView.Adapter<RowHolder> {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(newRow(parent));
        }

        @Override
        public int getItemCount() {
            return times().size();
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            long time = times().get(position);
            holder.text.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));
            // Looks the row up by the same string key that TimeKeys gives, so the bold row is the
            // tracked time.
            boolean picked = selectionTracker.isSelected(String.valueOf(time));
            holder.text.setSelected(picked);
            holder.text.setTypeface(null, picked ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private class TimeKeys extends ItemKeyProvider<String> {
        TimeKeys() {
            // SCOPE_MAPPED lets the tracker ask for keys of rows not on screen; times() can answer
            // for any position.
            super(SCOPE_MAPPED);
        }

        @Override
        public String getKey(int position) {
            List<Long> times = times();
            // An out-of-range position, such as NO_POSITION, gives null instead of throwing.
            return position >= 0 && position < times.size() ? String.valueOf(times.get(position)) : null;
        }

        @Override
        public int getPosition(@NonNull String key) {
            // Gives -1 when the time is not among the times of the day now shown, e.g. a time
            // picked before switching days.
            return times().indexOf(Long.parseLong(key));
        }
    }

    private class TimeLookup extends ItemDetailsLookup<String> {
        @Override
        public ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {
            // A touch between rows or past the last row finds no child, so the tracker gets no
            // item.
            View child = timesView.findChildViewUnder(e.getX(), e.getY());
            if (child == null) {
                return null;
            }
            int position = timesView.getChildAdapterPosition(child);
            // A new TimeKeys holds no state of its own and answers from times(), as the tracker's
            // provider does.
            String key = new TimeKeys().getKey(position);
            if (key == null) {
                return null;
            }
            return new ItemDetails<String>() {
                @Override
                public int getPosition() {
                    return position;
                }

                @Override
                public String getSelectionKey() {
                    return key;
                }

                @Override
                public boolean inSelectionHotspot(@NonNull MotionEvent e) {
                    return true; // the whole row: a tap picks the time (or clears it), no long press first
                }
            };
        }
    }
}
