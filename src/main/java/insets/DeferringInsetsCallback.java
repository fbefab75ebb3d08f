package insets;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Applies window insets to a root view through a listener, and holds back the deferred types (the
 * keyboard) while an animation of them runs, so the screen follows the animation instead of
 * jumping to its end. Set it both as the view's insets listener and as its insets animation
 * callback. With consume, the insets stop at this view.
 */
public class DeferringInsetsCallback extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener {

    /** Gets the insets to apply: persistent types, plus the deferred ones when no animation runs. */
    public interface Listener {
        @NonNull
        WindowInsetsCompat onApply(@NonNull View view, @NonNull WindowInsetsCompat windowInsets, @NonNull Insets insets);
    }

    private final boolean consume;
    private final int persistentTypes;
    private final int deferredTypes;
    private final Listener listener;

    private View view;
    private WindowInsetsCompat lastWindowInsets;
    private boolean deferring;

    public DeferringInsetsCallback(boolean consume, int persistentTypes, int deferredTypes, @NonNull Listener listener) {
        super(consume ? DISPATCH_MODE_STOP : DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.consume = consume;
        this.persistentTypes = persistentTypes;
        this.deferredTypes = deferredTypes;
        this.listener = listener;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsets) {
        view = v;
        lastWindowInsets = windowInsets;
        int types = deferring ? persistentTypes : persistentTypes | deferredTypes;
        WindowInsetsCompat result = listener.onApply(v, windowInsets, windowInsets.getInsets(types));
        return consume ? WindowInsetsCompat.CONSUMED : result;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & deferredTypes) != 0) {
            deferring = true;
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (deferring && (animation.getTypeMask() & deferredTypes) != 0) {
            deferring = false;
            android.view.WindowInsets platformInsets = lastWindowInsets != null ? lastWindowInsets.toWindowInsets() : null;
            if (view != null && platformInsets != null) {
                // The held-back types are applied now that their animation is over.
                view.dispatchApplyWindowInsets(platformInsets);
            }
        }
    }
}
