package app.call.util;

import android.animation.ObjectAnimator;
import android.view.View;

/** Shakes a view sideways a few times, to draw the eye to it. */
public class ShakeAnimator {
    private static final long DURATION = 600L;

    public void start(View view) {
        if (view == null) {
            return;
        }
        float d = 8 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0);
        animator.setDuration(DURATION);
        animator.start();
    }
}
