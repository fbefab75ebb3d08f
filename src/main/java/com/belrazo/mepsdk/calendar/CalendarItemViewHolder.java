/*
 * Sizes the item view when it is built and adds two text views to it. bind then fills or blanks
 * those views for each slot. The click listener is set again on every bind, so a tap reports the
 * position of the latest bound slot.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import agenda.DayViewHolder;
import contact.DateSlot;

/**
 * One day cell of the calendar strip (width and height of a cell): the weekday and the day of month,
 * bold when the day has meets (selected); an empty cell shows nothing. A tap reports the cell.
 */
public class CalendarItemViewHolder extends DayViewHolder {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final TextView weekdayText;
    private final TextView dayText;
    private final OnItemClickListener clickListener;

    public CalendarItemViewHolder(Context context, View itemView, int width, int height, OnItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        // Existing layout params are kept, and only positive sizes override them. Example: width
        // 120 and height 0 on a view that already has params sets the width to 120 and keeps the
        // old height. New params take the given values as they are.
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        if (width > 0) {
            lp.width = width;
        }
        if (height > 0) {
            lp.height = height;
        }
        itemView.setLayoutParams(lp);
        weekdayText = new TextView(context);
        dayText = new TextView(context);
        weekdayText.setGravity(Gravity.CENTER);
        dayText.setGravity(Gravity.CENTER);
        if (itemView instanceof LinearLayout) {
            ((LinearLayout) itemView).setGravity(Gravity.CENTER);
        }
        // The texts are only added when the item view is a ViewGroup; otherwise they are created
        // but never shown.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(weekdayText);
            ((ViewGroup) itemView).addView(dayText);
        }
    }

    @Override
    public void bind(DateSlot slot, int position) {
        // An empty cell clears the texts and the click listener, so a recycled holder neither
        // shows nor reports the day it held before.
        if (slot == null || slot.getDate() == null) {
            weekdayText.setText(null);
            dayText.setText(null);
            itemView.setOnClickListener(null);
            return;
        }
        // "EEE" gives the short weekday name and "d" gives the day of month without a leading
        // zero.
        weekdayText.setText(DateFormat.format("EEE", slot.getDate()));
        dayText.setText(DateFormat.format("d", slot.getDate()));
        // The typeface is set in both cases, so a recycled holder does not stay bold.
        dayText.setTypeface(null, slot.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
        // The lambda captures the position of this bind, and the next bind replaces the listener.
        itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(v, position);
            }
        });
    }
}
