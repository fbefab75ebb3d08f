/*
 * Builds a horizontal row in code: a square icon at the start and a subtitle filling the rest,
 * both centred vertically. The row owns both children, and setIcon, setSubtitle and
 * setSubtitleTextColor only change them, in any order after construction.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * One detail of a user's profile (email, phone, address, website, quick link): an icon and the
 * value as subtitle, in a colour the screen may set.
 */
public class MXProfileDetailItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView subtitleView;

    public MXProfileDetailItemView(Context context) {
        this(context, null);
    }

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXProfileDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and turned into pixels with the screen density, then rounded. At
        // density 2 the sides get 32 px, top and bottom 16 px, and the icon is 48 px square.
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        int size = Math.round(24 * density);
        setPadding(pad, pad / 2, pad, pad / 2);
        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(size, size);
        // The end margin keeps a 16 dp gap between icon and text, and it mirrors in right-to-left
        // layouts.
        iconParams.setMarginEnd(pad);
        addView(iconView, iconParams);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Zero width with weight 1 gives the subtitle all the width the icon leaves, so a long
        // value wraps inside the row.
        addView(subtitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setIcon(@DrawableRes int resId) {
        iconView.setImageResource(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setSubtitleTextColor(@ColorInt int color) {
        subtitleView.setTextColor(color);
    }
}
