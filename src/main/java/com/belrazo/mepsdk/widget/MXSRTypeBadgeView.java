/*
 * Draws a small rounded label in code. One colour drives both the text and a translucent fill of
 * the same hue.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The small rounded label with a service request's type, in the type's colour (text and a light fill). */
public class MXSRTypeBadgeView extends AppCompatTextView {
    /**
     * One drawable serves the whole life of the view, so setTypeColor recolours this same instance
     * in place.
     */
    private final GradientDrawable background = new GradientDrawable();

    public MXSRTypeBadgeView(Context context) {
        this(context, null);
    }

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(4 * density);
        setBackground(background);
        int h = Math.round(6 * density);
        int v = Math.round(2 * density);
        setPadding(h, v, h, v);
        // setTextSize with a plain float uses sp, so this is 12 sp.
        setTextSize(12);
        setTypeColor(0xFF1E88E5);
    }

    public void setTypeColor(int color) {
        setTextColor(color);
        // Drops the colour's alpha and puts in 0x26, so the fill is about 15 % opaque. For
        // example, 0xFF1E88E5 becomes 0x261E88E5.
        background.setColor((color & 0x00FFFFFF) | 0x26000000);
    }
}
