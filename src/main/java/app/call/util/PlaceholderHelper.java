package app.call.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import app.color.ThemeColors;
import app.model2.Group2;

/**
 * Stands in for an org logo that has no image (or whose image can't be fetched): a rounded
 * background in the view's theme accent and the org name's first letter.
 */
public class PlaceholderHelper {

    public static Drawable backgroundFor(Context context, View view) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(context.getResources().getDisplayMetrics().density * 4);
        background.setColor(ThemeColors.getViewThemeColor(view, android.R.attr.colorAccent, Color.GRAY));
        return background;
    }

    public static Drawable imageFor(Context context, Group2 group) {
        String name = group == null ? null : group.getDisplayName();
        String initial = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        return new TextDrawable(context.getResources(), Color.WHITE, 16, 32, initial);
    }
}
