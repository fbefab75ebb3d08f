/*
 * A horizontal row built in code around one 16 sp title that fills the width. setTitle is its only
 * way to change.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row of a user's profile (change password, access settings): its title only.
 */
public class MXProfileDetailItemView2 extends LinearLayout {

    private final TextView titleView;

    public MXProfileDetailItemView2(Context context) {
        this(context, null);
    }

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXProfileDetailItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Turns 16 dp into pixels, e.g. 48 px at density 3. The top and bottom padding is half of
        // that, rounded down by integer division.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Zero width with weight 1 stretches the title across the row, less the padding.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
