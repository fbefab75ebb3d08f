/*
 * A one-line bar of an icon and a title, built in code. It starts hidden, so the caller makes it
 * visible after giving it a title and an icon.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A one-line information bar: an icon and a title; the chat sets the click listener. */
public class MXCommonBanner extends LinearLayout {
    private final ImageView icon;
    private final TextView title;

    public MXCommonBanner(Context context) {
        this(context, null);
    }

    public MXCommonBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        // 16dp on both sides and 8dp above and below; at density 2 that is 32px and 16px.
        setPadding(pad * 2, pad, pad * 2, pad);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        title = new TextView(context);
        title.setPadding(pad, 0, 0, 0);
        // Zero width with weight 1 gives the title all the space right of the icon, with 8dp
        // between them.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setVisibility(GONE);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getTitle() {
        // Returns whatever setTitle last gave, or empty text before that.
        return title.getText();
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }
}
