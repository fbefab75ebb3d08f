package app.util2;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short message at the bottom of the screen that holds the given view.
 */
public class ToastHelper {

    public static void show(View view, int resId, int duration) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, resId, duration).show();
    }

    public static void show(View view, CharSequence text, int duration) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, text, duration).show();
    }
}
