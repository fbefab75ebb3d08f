package uibase;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable part of a text, drawn in the given color (0: the link color), that tells its
 * listener which view and span were tapped.
 */
public class ClickSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick(View view, ClickSpan span);
    }

    private final int color;
    private final OnClickListener listener;

    public ClickSpan(int color, OnClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (color != 0) {
            ds.setColor(color);
        }
        ds.setUnderlineText(false);
    }
}
