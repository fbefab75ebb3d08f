/*
 * URL span drawn without underline, whose link color comes from the theme of the context it was
 * built with.
 */
package app.call.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

import app.color.ThemeColors;
import app.res.ColorRes;

public class ContextUrlSpan extends URLSpan {

    private Context context;

    public ContextUrlSpan(String url, Context context) {
        super(url);
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // super.updateDrawState is not called, so only this color and the underline setting are
        // applied.
        paint.setColor(ThemeColors.getThemeColor(context, ColorRes.colorLink, 0));
        paint.setUnderlineText(false);
    }
}
