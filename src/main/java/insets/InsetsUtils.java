package insets;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Window insets helpers of the screens that draw behind the system bars. */
public final class InsetsUtils {
    private InsetsUtils() {
    }

    /**
     * Whether a root view handling the insets itself should consume them: only when it does not ask
     * the system to fit its content (fitsSystemWindows), which would apply them a second time.
     */
    public static boolean shouldConsume(View view) {
        return view != null && !ViewCompat.getFitsSystemWindows(view);
    }
}
