package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Lets a screen that draws behind the system bars follow the window insets: the root view gets the
 * insets (the keyboard held back while it animates, see DeferringInsetsCallback), the bottom view
 * is padded above the navigation bar and keyboard (plus extraBottom) and the top view below the
 * status bar.
 */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /**
     * @param host        the screen the views belong to
     * @param bottomView  padded at its bottom by the bottom inset plus extraBottom; may be null
     * @param root        the view that receives the insets
     * @param topView     padded at its top by the top inset; may be null
     * @param consume     the insets stop at root
     * @param listener    also hears of the insets applied; may be null
     */
    public static void apply(Object host, View bottomView, View root, View topView, int extraBottom,
                             boolean consume, DeferringInsetsCallback.Listener listener) {
        if (root == null) {
            return;
        }
        final int bottomStart = bottomView == null ? 0 : bottomView.getPaddingBottom();
        final int topStart = topView == null ? 0 : topView.getPaddingTop();
        DeferringInsetsCallback callback = new DeferringInsetsCallback(consume,
                WindowInsetsCompat.Type.systemBars(), WindowInsetsCompat.Type.ime(),
                (v, windowInsets, insets) -> {
                    applyPadding(bottomView, topView, insets, bottomStart + extraBottom, topStart);
                    return listener != null ? listener.onApply(v, windowInsets, insets) : windowInsets;
                });
        ViewCompat.setOnApplyWindowInsetsListener(root, callback);
        ViewCompat.setWindowInsetsAnimationCallback(root, callback);
        ViewCompat.requestApplyInsets(root);
    }

    private static void applyPadding(View bottomView, View topView, Insets insets, int bottomExtra, int topExtra) {
        if (bottomView != null) {
            bottomView.setPadding(bottomView.getPaddingLeft(), bottomView.getPaddingTop(),
                    bottomView.getPaddingRight(), insets.bottom + bottomExtra);
        }
        if (topView != null) {
            topView.setPadding(topView.getPaddingLeft(), insets.top + topExtra,
                    topView.getPaddingRight(), topView.getPaddingBottom());
        }
    }
}
