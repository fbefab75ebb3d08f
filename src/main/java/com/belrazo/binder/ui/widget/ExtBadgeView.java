/*
 * Draws a count as white text on a red pill built in code. The 100dp corner radius exceeds half
 * the badge's height, so the ends come out fully round. setBadgeCount sets the text and the
 * visibility together, and the constructor calls it with 0, so the badge starts hidden.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A round count badge (e.g. unread items of the other accounts); hidden while the count is 0,
 * "99+" above 99.
 */
public class ExtBadgeView extends AppCompatTextView {

    public ExtBadgeView(Context context) {
        this(context, null);
    }

    public ExtBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExtBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        background.setColor(0xFFE53935);
        setBackground(background);
        // 4dp in pixels, doubled for the sides: at density 3, pad is 12px and each side gets 24px.
        int pad = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, 0, pad * 2, 0);
        setBadgeCount(0);
    }

    public void setBadgeCount(int count) {
        // Above 99 the text is capped, so 150 shows "99+". Zero and negative counts hide the
        // badge, although the text is still set.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
