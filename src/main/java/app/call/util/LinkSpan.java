/*
 * Clickable text span whose click does nothing; when drawn, it picks link text and highlight
 * colors by theme and removes the underline.
 */
package app.call.util;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belrazo.binder.ui.util.AndroidUtils;

import core.AppContext;
import app.res.ColorRes2;

public class LinkSpan extends ClickableSpan {

    private boolean highlighted;

    @Override
    public void onClick(View view) {
    }

    /**
     * Takes effect the next time the span's draw state is updated.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        boolean isDarkMode = AndroidUtils.isDarkMode(AppContext.getContext());
        // Dark colors apply only when dark mode is on and the API level is at least 29; otherwise
        // the light colors are used.
        if (isDarkMode && Build.VERSION.SDK_INT >= 29) {
            // The background is set only when highlighted; otherwise ds.bgColor keeps whatever it
            // already held.
            if (highlighted) {
                ds.bgColor = AppContext.getColor(ColorRes2.linkHighlightDark);
            }
            ds.setColor(AppContext.getColor(ColorRes2.linkTextDark));
        } else {
            if (highlighted) {
                ds.bgColor = AppContext.getColor(ColorRes2.linkHighlight);
            }
            ds.setColor(AppContext.getColor(ColorRes2.linkText));
        }

        ds.setUnderlineText(false);
    }
}
