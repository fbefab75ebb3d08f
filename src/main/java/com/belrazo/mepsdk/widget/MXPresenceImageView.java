/*
 * Shows a 10dp round dot whose fill is the colour PresenceTimeUtils.getStatusColor gives for a
 * presence status; setStatus recolours the same drawable each time.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.call.util.PresenceTimeUtils;

/**
 * A presence status as a round dot in the status colour.
 */
public class MXPresenceImageView extends AppCompatImageView {

    private final GradientDrawable dot = new GradientDrawable();

    public MXPresenceImageView(Context context) {
        this(context, null);
    }

    public MXPresenceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXPresenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dot.setShape(GradientDrawable.OVAL);
        // 10dp, e.g. 20px at density 2, sets the drawable's intrinsic size, so a wrap_content view
        // measures to the dot.
        int size = Math.round(10 * getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        setImageDrawable(dot);
    }

    public void setStatus(int status) {
        dot.setColor(PresenceTimeUtils.getStatusColor(getContext(), status));
        // Redraws with the new fill.
        invalidate();
    }
}
