package app.call.util;

import android.view.View;

/**
 * Small view helpers the screens share.
 */
public class ViewUtils {

    /**
     * Sets all four paddings at once, start and end in layout direction. Nothing happens for a
     * null view.
     */
    public static void applyPadding(View view, int start, int top, int end, int bottom) {
        if (view == null) {
            return;
        }
        view.setPaddingRelative(start, top, end, bottom);
    }
}
