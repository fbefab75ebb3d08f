/*
 * Builds an icon with a red count badge in code: an image filling the frame and, at its top-right
 * corner, a 16dp-tall text on a rounded red background that stays hidden until a positive count is
 * set. setIndicatorIcon changes the image, and setNumber shows, caps or hides the badge.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.FragmentNavigator;

/**
 * An icon with a count badge on its top-right corner (unread chats and the like). A count of 0
 * hides the badge; more than 99 shows "99+".
 */
public class Indicator extends FrameLayout {
    private final ImageView iconView;
    private final TextView badgeView;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconView = new ImageView(context);
        // The icon is added first, so the badge added after it draws on top.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        // setTextSize without a unit takes sp, so this is 10sp.
        badgeView.setTextSize(10);
        badgeView.setGravity(Gravity.CENTER);
        int pad = FragmentNavigator.dpToPx(context, 3);
        badgeView.setPadding(pad, 0, pad, 0);
        // A 16dp minimum width with the 16dp height and 8dp corners makes a one-digit badge a
        // circle, while longer counts stretch it into a pill.
        badgeView.setMinWidth(FragmentNavigator.dpToPx(context, 16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(FragmentNavigator.dpToPx(context, 8));
        badgeView.setBackground(bg);
        badgeView.setVisibility(GONE);
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, FragmentNavigator.dpToPx(context, 16),
                Gravity.TOP | Gravity.END));
    }

    public void setIndicatorIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setNumber(int number) {
        // Zero or negative hides the badge and leaves its old text; 100 or more shows "99+".
        if (number <= 0) {
            badgeView.setVisibility(GONE);
        } else {
            badgeView.setText(number > 99 ? "99+" : String.valueOf(number));
            badgeView.setVisibility(VISIBLE);
        }
    }
}
