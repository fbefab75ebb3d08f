/*
 * URL span drawn in app link colors without underline, using dark variants on API 29 and later in
 * dark mode, and an optional background color when highlighted.
 */
package app.call.util;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.belrazo.binder.ui.util.AndroidUtils;
import core.AppContext;
import app.res.ColorRes2;

public class ThemedUrlSpan extends URLSpan {

    private boolean highlighted;

    public ThemedUrlSpan(String url) {
        super(url);
    }

    /**
     * The flag is only read in updateDrawState, so the text must be redrawn to show a change.
     */
    public void setHighlighted(boolean value) {
        highlighted = value;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Dark mode is checked against AppContext's context rather than the widget's. Without
        // highlight, bgColor is left as the paint already had it.
        if (AndroidUtils.isDarkMode(AppContext.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (highlighted) {
                paint.bgColor = AppContext.getColor(ColorRes2.colorUrlHighlightDarkBg);
            }
            paint.setColor(AppContext.getColor(ColorRes2.colorUrlTextDark));
        } else {
            if (highlighted) {
                paint.bgColor = AppContext.getColor(ColorRes2.colorUrlHighlightBg);
            }
            paint.setColor(AppContext.getColor(ColorRes2.colorUrlText));
        }
        paint.setUnderlineText(false);
    }
}
