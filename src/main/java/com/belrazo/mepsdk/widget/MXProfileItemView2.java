/*
 * A horizontal row built in code around one 16 sp title that fills the width. It starts at one
 * line, and the screen can raise that limit through setTitleMaxLines.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the profile details screen (email, phone, address, change password): a single
 * title line whose number of lines the screen sets.
 */
public class MXProfileItemView2 extends LinearLayout {

    private final TextView titleView;

    public MXProfileItemView2(Context context) {
        this(context, null);
    }

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXProfileItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // At density 2 this is 32 px on the sides and 16 px above and below.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The one-line default cuts long titles until setTitleMaxLines lifts it.
        titleView.setMaxLines(1);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Returns the title view's current text, which is empty until setTitle is called.
     */
    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * Replaces the constructor's one-line limit. For example, 3 lets an address wrap over three
     * lines.
     */
    public void setTitleMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }
}
