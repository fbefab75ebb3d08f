/*
 * Styles a text view as a toolbar action when it is constructed: centred bold 16sp text kept in
 * its own case, 16dp side padding, clickable and focusable, with the theme's borderless ripple
 * when the theme defines one. setEnabled also sets the opacity, so a disabled action shows at 38%.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text button for a toolbar's action slot (Done, Send, Save...): bold, padded, dimmed while
 * disabled.
 */
public class ActionTextView extends AppCompatTextView {

    public ActionTextView(Context context) {
        this(context, null);
    }

    public ActionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTypeface(getTypeface(), Typeface.BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setAllCaps(false);
        // 16dp in pixels: at a density of 2.5 this is 40px on each side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setClickable(true);
        setFocusable(true);
        TypedValue outValue = new TypedValue();
        // When the theme lacks the attribute, the background is left as it is.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
            setBackgroundResource(outValue.resourceId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.38f);
    }
}
