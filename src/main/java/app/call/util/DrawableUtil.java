/*
 * Forwards a stroke width and a color state list to a GradientDrawable.
 */
package app.call.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {

    public static void setStroke(GradientDrawable drawable, int width, ColorStateList color) {
        drawable.setStroke(width, color);
    }
}
