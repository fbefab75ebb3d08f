/*
 * A RecyclerView with a horizontal LinearLayoutManager shows dataList through the inner
 * DayAdapter. The host must set a ViewHolderInterface before any cell appears, since the item
 * count stays 0 until then. Most mutators edit dataList and then call refresh, which redraws
 * everything. markDate, and addDate with notify false, leave the redraw to the caller through
 * refreshDates. When a scroll settles, the view reports the first visible position, and each
 * ACTION_DOWN on the strip goes to onTouch.
 */
package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import agenda.DayViewHolder;
import app.util2.DateUtils2;
import contact.DateSlot;

/**
 * The calendar's horizontal strip of days (DateSlot cells, some marked as selected). The host makes
 * the cell holders (ViewHolderInterface) and hears which cell became the first one shown after a
 * scroll, and touches on the strip (CalendarListener).
 */
public class CalendarView extends RecyclerView {

    public interface ViewHolderInterface {
        DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
    }

    public interface CalendarListener {
        void onItemSelected(int position);

        void onTouch(View v, MotionEvent event);
    }

    /**
     * This list is the adapter's only data. getDataList returns it live, so any outside edit needs
     * a refresh before it shows.
     */
    private final List<DateSlot> dataList = new ArrayList<>();
    private ViewHolderInterface viewHolderInterface;
    private CalendarListener listener;
    private final DayAdapter adapter = new DayAdapter();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A report is only sent when scrolling comes to rest. It carries the leftmost
                // visible position, even if that cell is only partly shown.
                if (newState == SCROLL_STATE_IDLE && listener != null) {
                    // The cast relies on the LinearLayoutManager set in the constructor; any other
                    // layout manager would make it throw.
                    int first = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                    if (first != NO_POSITION) {
                        listener.onItemSelected(first);
                    }
                }
            }
        });
    }

    public void setViewHolderInterface(ViewHolderInterface viewHolderInterface) {
        this.viewHolderInterface = viewHolderInterface;
    }

    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is forwarded, and the event still goes through normal interception, so
        // the listener cannot stop a scroll.
        if (listener != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onTouch(this, e);
        }
        return super.onInterceptTouchEvent(e);
    }

    public List<DateSlot> getDataList() {
        return dataList;
    }

    /**
     * Replaces the whole contents; null just empties the strip.
     */
    public void setDatas(List<DateSlot> datas) {
        dataList.clear();
        if (datas != null) {
            dataList.addAll(datas);
        }
        refresh();
    }

    /** Puts the page's days before the page's position pageId (0: in front). */
    public void insertDatas(List<DateSlot> datas, int pageId) {
        if (datas == null) {
            return;
        }
        // pageId is clamped to the list bounds. Example: with 4 days, pageId 10 inserts at 4 (the
        // end) and -3 inserts at 0.
        int at = Math.max(0, Math.min(pageId, dataList.size()));
        dataList.addAll(at, datas);
        refresh();
    }

    /** Adds the day in date order (an empty cell at the end stays there). */
    public void addDate(DateSlot slot, boolean notify) {
        // The scan stops at the first slot that has a null date or is not earlier than the new
        // day, so an equal date goes before the existing one. Example: days 1, 3 and 5 with day 4
        // added give index 2.
        int at = 0;
        while (at < dataList.size() && dataList.get(at).getDate() != null
                && dataList.get(at).getDate().before(slot.getDate())) {
            at++;
        }
        dataList.add(at, slot);
        if (notify) {
            refresh();
        }
    }

    /** Sets the selected mark of the day shown as dateStr (DateUtils2.formatDate). */
    public void markDate(String dateStr, boolean selected) {
        // Days are compared as formatted strings, so the time of day is ignored. Every matching
        // slot is updated, and nothing is redrawn here.
        for (DateSlot slot : dataList) {
            if (slot.getDate() != null && dateStr.equals(DateUtils2.formatDate(slot.getDate().getTime()))) {
                slot.setSelected(selected);
            }
        }
    }

    /** Scrolls to the day of date (or the last day before it). */
    public void scrollToDate(Date date) {
        if (date == null) {
            return;
        }
        // The last slot dated before the target wins when there is no exact match. Example: days
        // 1, 3 and 5 with target day 4 stop at position 1 (day 3). A target earlier than every day
        // scrolls nowhere.
        String day = DateUtils2.formatDate(date.getTime());
        int position = -1;
        for (int i = 0; i < dataList.size(); i++) {
            Date d = dataList.get(i).getDate();
            if (d == null) {
                continue;
            }
            if (day.equals(DateUtils2.formatDate(d.getTime()))) {
                position = i;
                break;
            }
            if (d.before(date)) {
                position = i;
            }
        }
        // An offset of 0 puts the chosen day at the leading edge of the strip.
        if (position >= 0) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    public void refreshDates() {
        refresh();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class DayAdapter extends Adapter<DayViewHolder> {
        @NonNull
        @Override
        public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewHolderInterface cannot be null here while getItemCount reports 0 items without
            // it, since no holders are requested then.
            return viewHolderInterface.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
            holder.bind(dataList.get(position), position);
        }

        @Override
        public int getItemCount() {
            // Zero items until a holder factory is set keeps onCreateViewHolder from being called
            // without one.
            return viewHolderInterface == null ? 0 : dataList.size();
        }
    }
}
