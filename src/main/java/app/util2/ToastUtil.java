/*
 * Builds and shows short messages. These are Snackbars attached to a view, which can be raised
 * above a bottom inset, given a progress spinner or given a custom body, or application-context
 * Toasts when only a Context is available. The many overloads delegate to Snackbar.make and show,
 * or to the private raise and toastDuration helpers.
 */
package app.util2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages: a Snackbar on a view (duration as Snackbar's: -1 short, 0 long, -2 until
 * dismissed), or a Toast when only a context is at hand.
 */
public class ToastUtil {

    /**
     * The make and showSnackbar methods pass view straight to Snackbar.make without a null check.
     * Only the show, showAbove and showCustom methods return quietly on null.
     */
    public static Snackbar make(View view, int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    /** A snackbar raised {@code offset} pixels above the bottom of {@code view}'s parent. */
    public static Snackbar make(View view, int resId, int duration, int offset) {
        // The snackbar comes back unshown, so the caller can add an action before calling show.
        return raise(Snackbar.make(view, resId, duration), offset);
    }

    public static Snackbar makeSnackbar(View view, int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar makeSnackbar(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    /** With {@code showProgress} the snackbar carries a small spinner beside its text. */
    public static Snackbar makeSnackbar(Context context, View view, CharSequence text, int duration, boolean showProgress) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        if (showProgress) {
            View snackView = snackbar.getView();
            if (snackView instanceof ViewGroup) {
                // A null context falls back to the view's own context.
                ProgressBar progress = new ProgressBar(context != null ? context : view.getContext());
                // 24 dp in pixels: at density 2.0, size is 48 and the end margin is 24.
                int size = Math.round(24 * view.getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL);
                lp.setMarginEnd(size / 2);
                ((ViewGroup) snackView).addView(progress, lp);
            }
        }
        return snackbar;
    }

    /**
     * Unlike the showSnackbar methods, these return nothing, so the caller keeps no handle to
     * dismiss the snackbar.
     */
    public static void show(View view, int resId, int duration) {
        if (view != null) {
            Snackbar.make(view, resId, duration).show();
        }
    }

    public static void show(View view, CharSequence text, int duration) {
        if (view != null) {
            Snackbar.make(view, text, duration).show();
        }
    }

    public static void show(Context context, int resId, int duration) {
        if (context != null) {
            // The application context keeps the toast from being tied to the caller's activity.
            Toast.makeText(context.getApplicationContext(), resId, toastDuration(duration)).show();
        }
    }

    public static void show(Context context, CharSequence text, int duration) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), text, toastDuration(duration)).show();
        }
    }

    public static Snackbar showSnackbar(View view, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbarText(View view, CharSequence text, int duration) {
        return showSnackbar(view, text, duration);
    }

    public static void showToast(View view, int resId, int duration) {
        show(view, resId, duration);
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, resId, duration);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        show(context, text, duration);
    }

    public static void showMessage(View view, int resId, int duration) {
        show(view, resId, duration);
    }

    /** A snackbar above a bottom bar of {@code bottomInset} pixels. */
    public static void showAbove(View view, int resId, int duration, int bottomInset) {
        if (view != null) {
            raise(Snackbar.make(view, resId, duration), bottomInset).show();
        }
    }

    /** Shows {@code content} as the snackbar's body, {@code offset} pixels above the bottom. */
    public static void showCustom(View view, int duration, int offset, View content) {
        if (view == null || content == null) {
            return;
        }
        // Empty text is enough because the default message and action views are removed below.
        Snackbar snackbar = raise(Snackbar.make(view, "", duration), offset);
        View snackView = snackbar.getView();
        if (snackView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) snackView;
            group.removeAllViews();
            // Color 0 is fully transparent, so only content's own background shows, and the
            // cleared padding lets content fill the snackbar.
            group.setBackgroundColor(0);
            group.setPadding(0, 0, 0, 0);
            // A view may have only one parent, and addView would throw IllegalStateException if
            // content were still attached elsewhere.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            group.addView(content);
        }
        snackbar.show();
    }

    private static Snackbar raise(Snackbar snackbar, int offset) {
        // Zero or negative offsets leave the snackbar where Snackbar placed it.
        if (offset > 0) {
            View snackView = snackbar.getView();
            ViewGroup.LayoutParams lp = snackView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin += offset;
                snackView.setLayoutParams(lp);
            }
        }
        return snackbar;
    }

    private static int toastDuration(int duration) {
        // Only Toast.LENGTH_LONG gives a long toast. Every other value, such as -1 or -2, maps to
        // LENGTH_SHORT.
        return duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
