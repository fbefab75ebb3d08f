/*
 * Tracks one progress dialog through a single static weak reference. Each show first hides the
 * dialog held, then builds a non-cancelable dialog with a spinner and optional text over the
 * caller's activity, or over the current activity when the context has none. The many show, hide
 * and dismiss names forward to these two methods. dismiss(Context) closes the dialog only when it
 * belongs to that context's activity, while dismissAll ignores its context. Once the weak
 * reference is cleared, every check treats the dialog as not shown.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import core.AppContext;

/**
 * One modal progress dialog for the whole app: showing it again replaces the one shown before,
 * hiding it closes whichever is up.
 */
public class ProgressHelper {

    /**
     * Weak so the helper does not keep a dialog, and through it its activity, alive. Every read
     * treats a cleared reference the same as no dialog.
     */
    private static WeakReference<Dialog> sDialog;

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String message) {
        // Hiding first keeps only one tracked dialog up: the previous one closes even when the new
        // one cannot be shown.
        hide();
        Activity activity = findActivity(context);
        if (activity == null) {
            // shown over the activity on top when the caller has only the application context
            activity = AppContext.getCurrentActivity();
        }
        // A missing or finishing activity gets no dialog, and sDialog stays null from the hide
        // above.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 24 dp to pixels; for example, at density 2.0 the padding is 48 px.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity));
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(activity);
            text.setText(message);
            text.setPadding(pad, 0, 0, 0);
            layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(layout);
        dialog.show();
        sDialog = new WeakReference<>(dialog);
    }

    public static void showProgress(Context context) {
        show(context, null);
    }

    public static void showProgress(Context context, String message) {
        show(context, message);
    }

    public static void showWithMessage(Context context, String message) {
        show(context, message);
    }

    public static boolean isShowing() {
        Dialog dialog = sDialog != null ? sDialog.get() : null;
        return dialog != null && dialog.isShowing();
    }

    public static void hide() {
        Dialog dialog = sDialog != null ? sDialog.get() : null;
        // Cleared before dismissing, so the helper holds no dialog even when the dismiss throws.
        sDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window went with its activity
            }
        }
    }

    public static void hideProgress() {
        hide();
    }

    public static void dismiss() {
        hide();
    }

    /** Closes the dialog if it belongs to this context's activity. */
    public static void dismiss(Context context) {
        Dialog dialog = sDialog != null ? sDialog.get() : null;
        // A missing dialog or a null context also goes through hide, which then just clears the
        // reference. Otherwise both contexts are unwrapped to their activities, which are compared
        // by identity.
        if (dialog == null || context == null || findActivity(dialog.getContext()) == findActivity(context)) {
            hide();
        }
    }

    /**
     * The context is not used: whichever activity the dialog belongs to, it closes.
     */
    public static void dismissAll(Context context) {
        hide();
    }

    public static void release(Context context) {
        dismiss(context);
    }

    public static void setVisible(Context context, boolean visible) {
        if (visible) {
            show(context);
        } else {
            dismiss(context);
        }
    }

    /** Hides the progress and tells the user what went wrong. */
    public static void showError(Context context, String message) {
        hide();
        showMessage(context, message);
    }

    public static void showMessage(Context context, String message) {
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity turns up. Returns null for the application
     * context or any chain without an activity.
     */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
