package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The unread count of a chat: hidden at 0, "99+" above 99.
 */
public class ExUnreadBadgeTextView extends AppCompatTextView {

    private static final int MAX_SHOWN = 99;

    public ExUnreadBadgeTextView(Context context) {
        super(context);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUnreadCount(long count) {
        if (count <= 0) {
            setText("");
            setVisibility(View.GONE);
            return;
        }
        setText(count > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(count));
        setVisibility(View.VISIBLE);
    }
}
