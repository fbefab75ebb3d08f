/*
 * A centred empty-state column of a title over an info line, built in code. Each line stays hidden
 * until it gets non-empty text, and null or empty text hides it again, so an unset line takes no
 * space.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty state of a list: a title and an explaining line below it, centred.
 */
public class MXNoDataView extends LinearLayout {

    private final TextView titleView;
    private final TextView infoView;

    public MXNoDataView(Context context) {
        this(context, null);
    }

    public MXNoDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXNoDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 24dp padding all round; the info line sits a third of that, 8dp, below the title, e.g.
        // 48px and 16px at density 2.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        infoView = new TextView(context);
        infoView.setGravity(Gravity.CENTER);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        infoView.setPadding(0, pad / 3, 0, 0);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Hidden until setTitle or setInfo gives text, so a bare view shows nothing.
        titleView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so both hide the title.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setInfo(CharSequence info) {
        infoView.setText(info);
        // Same rule as the title: null or empty text hides the info line.
        infoView.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
    }
}
