package ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hands a screen its top and bottom window insets (system bars, and the keyboard at the bottom)
 * each time they change, so it can pad its toolbar and content.
 */
public class InsetsHelper {

    public interface InsetsListener {
        void onInsets(int top, int bottom);
    }

    public static void listenInsets(Activity activity, InsetsListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            listener.onInsets(bars.top, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }
}
