package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar above a chat that says how many open actions it has. A tap on the bar goes to the
 * click listener (the chat opens its action list); the close button goes to the close listener.
 */
public class MXActionBanner extends LinearLayout {
    private final TextView text;
    private final ImageButton close;

    public MXActionBanner(Context context) {
        this(context, null);
    }

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, pad, pad, pad);
        text = new TextView(context);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackground(null);
        close.setContentDescription("close");
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /** Shows the bar with the count; 0 hides it. */
    public void setActionItemsNum(int count) {
        text.setText(count == 1 ? "1 open action" : count + " open actions");
        setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public void setCloseListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    public int getActionItemsCount() {
        String s = text.getText().toString();
        int space = s.indexOf(' ');
        try {
            return space > 0 ? Integer.parseInt(s.substring(0, space)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
