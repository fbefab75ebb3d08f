package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.call.util.PresenceTimeUtils;

/**
 * A presence line: a dot in the status colour, then the given text, or the status name when the
 * text is empty (the type tells "away" from busy for status 200).
 */
public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(Context context) {
        this(context, null);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
    }

    public void setPresence(int status, CharSequence text, String type) {
        int size = Math.round(10 * getResources().getDisplayMetrics().density);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(PresenceTimeUtils.getStatusColor(getContext(), status));
        dot.setSize(size, size);
        dot.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(dot, null, null, null);
        if (TextUtils.isEmpty(text)) {
            setText(PresenceTimeUtils.getStatusStringRes(status, type));
        } else {
            setText(text);
        }
    }
}
