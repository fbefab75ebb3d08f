/*
 * Applies a color state list as an ImageView's image tint.
 */
package app.call.util;

import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ImageTintHelper {

    public static void setTint(ImageView view, ColorStateList colors) {
        view.setImageTintList(colors);
    }

}
