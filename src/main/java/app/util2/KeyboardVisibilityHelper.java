package app.util2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard opens or closes over an activity, judged from the
 * visible part of the activity's content view after each layout pass.
 */
public class KeyboardVisibilityHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardVisibilityListener {
        /** height: the part of the window hidden below the visible frame (0 once it closes). */
        void onKeyboardHidden(int height);

        void onKeyboardShown(int height);
    }

    private final View rootView;
    private final KeyboardVisibilityListener listener;
    private boolean shown;

    private KeyboardVisibilityHelper(View rootView, KeyboardVisibilityListener listener) {
        this.rootView = rootView;
        this.listener = listener;
    }

    /** Starts watching the activity's content view. */
    public static KeyboardVisibilityHelper attach(Activity activity, KeyboardVisibilityListener listener) {
        View root = activity.findViewById(android.R.id.content);
        KeyboardVisibilityHelper helper = new KeyboardVisibilityHelper(root, listener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(helper);
        return helper;
    }

    public void detach() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /** The keyboard counts as shown once it hides more than a sixth of the view. */
    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int total = rootView.getRootView().getHeight();
        int hidden = total - visible.bottom;
        boolean nowShown = hidden > total / 6;
        if (nowShown == shown) {
            return;
        }
        shown = nowShown;
        if (listener == null) {
            return;
        }
        if (nowShown) {
            listener.onKeyboardShown(hidden);
        } else {
            listener.onKeyboardHidden(0);
        }
    }
}
