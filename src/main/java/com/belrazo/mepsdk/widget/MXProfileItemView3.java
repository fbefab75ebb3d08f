package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * One entry of the profile menu (contacts, updates, invites, quick links, settings, team): a
 * title, a badge count and an info text at the end, which may carry a trailing drawable (the
 * expand/collapse indicator).
 */
public class MXProfileItemView3 extends LinearLayout {

    private final TextView titleView;
    private final TextView badgeView;
    private final TextView infoView;

    public MXProfileItemView3(Context context) {
        this(context, null);
    }

    public MXProfileItemView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXProfileItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // the entry's word, as the layout names it (android:text)
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        badgeView = new TextView(context);
        badgeView.setVisibility(View.GONE);
        badgeView.setPadding(pad / 2, 0, pad / 2, 0);
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        infoView = new TextView(context);
        infoView.setGravity(Gravity.CENTER_VERTICAL);
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** Shows {@code count} in the badge; 0 or less hides it. */
    public void setBadge(int count) {
        badgeView.setText(String.valueOf(count));
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoTextDrawable(@DrawableRes int resId) {
        infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }
}
