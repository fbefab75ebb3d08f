/*
 * Builds AppCompat alert dialogs from any Context. findActivity walks the ContextWrapper chain to
 * an Activity and falls back to AppContext's current activity; the three methods that build
 * dialogs return null without showing anything when there is none or it is finishing. The
 * one-button variants all end in the five-argument showAlert, which reports each close through the
 * dialog's dismiss callback. Two-button dialogs go through the OnButtonClickListener overload, and
 * showConfirm adapts a plain Listener onto it. Progress dialogs sit in a static map keyed by their
 * listener, so a later dismiss(listener) can find and close the right one.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import core.AppContext;

/**
 * Alerts shown from anywhere: with a non-activity context the alert goes on the activity on top.
 * A one-button alert calls its listener once, when it closes (by the button or by back).
 */
public class MXAlertDialog {

    /** Called when a one-button alert closes. */
    public interface Listener {
        /**
         * Each sub-interface below routes this one callback to its own method by default, so any
         * of them can be passed wherever a Listener is taken.
         */
        void onClick();
    }

    public interface OnAlertListener extends Listener {
        void onPositiveClick();

        @Override
        default void onClick() {
            onPositiveClick();
        }
    }

    public interface AlertListener extends Listener {
        void onConfirm();

        @Override
        default void onClick() {
            onConfirm();
        }
    }

    /**
     * Of the methods here, only showConfirm checks for this type, calling onCancel from its cancel
     * button.
     */
    public interface ConfirmListener extends Listener {
        void onConfirm();

        /** The dialog's cancel button (showConfirm). */
        default void onCancel() {
        }

        @Override
        default void onClick() {
            onConfirm();
        }
    }

    public interface DismissListener extends Listener {
        void onDismiss();

        @Override
        default void onClick() {
            onDismiss();
        }
    }

    /** The two buttons of a confirmation; either name may be overridden. */
    public interface OnButtonClickListener {
        /**
         * The Click methods forward to the short names by default, so an implementer may override
         * either pair; overriding onPositiveClick itself means onPositive is no longer called.
         */
        default void onPositiveClick() {
            onPositive();
        }

        default void onNegativeClick() {
            onNegative();
        }

        default void onPositive() {
        }

        default void onNegative() {
        }
    }

    /** Progress dialogs shown by showProgress, by the listener that closes them. */
    private static final Map<Listener, AlertDialog> sProgress = new HashMap<>();

    public static AlertDialog showAlert(Context context, String message, Listener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    public static AlertDialog showAlert(Context context, String message, int buttonRes, Listener listener) {
        return showAlert(context, null, message, buttonRes, listener);
    }

    /**
     * The button has no click handler of its own: pressing it only closes the dialog. The listener
     * runs from the dismiss callback, so the button, back or an outside tap all reach it in the
     * same way, once per close.
     */
    public static AlertDialog showAlert(Context context, String title, String message, int buttonRes, final Listener listener) {
        Activity activity = findActivity(context);
        // A finishing activity is a poor host for a new window, so the alert is dropped and null
        // is returned.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null or empty title or message is left off instead of being set blank.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // A buttonRes of 0 falls back to OK; for example showWithCallback(ctx, msg, 0, l) shows an
        // OK button.
        builder.setPositiveButton(buttonRes != 0 ? buttonRes : android.R.string.ok, null);
        if (listener != null) {
            builder.setOnDismissListener(dialog -> listener.onClick());
        }
        return builder.show();
    }

    /**
     * No dismiss listener is set here, so the listener hears only the two buttons; a close by back
     * or an outside tap reaches neither method.
     */
    public static AlertDialog showAlert(Context context, String title, String message, int positiveRes, int negativeRes,
                                        final OnButtonClickListener listener) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // Both resource ids are passed through as given. With a null listener the buttons still
        // close the dialog and do nothing else.
        builder.setPositiveButton(positiveRes, (dialog, which) -> {
            if (listener != null) {
                listener.onPositiveClick();
            }
        });
        builder.setNegativeButton(negativeRes, (dialog, which) -> {
            if (listener != null) {
                listener.onNegativeClick();
            }
        });
        return builder.show();
    }

    /**
     * The wrappers below differ only in name and in which arguments they fix; all of them end in
     * the five-argument showAlert.
     */
    public static AlertDialog showAlertDialog(Context context, String message, Listener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, int buttonRes, Listener listener) {
        return showAlert(context, title, message, buttonRes, listener);
    }

    public static AlertDialog showTitledAlert(Context context, String title, String message, int buttonRes, Listener listener) {
        return showAlert(context, title, message, buttonRes, listener);
    }

    public static AlertDialog showMessage(Context context, String message, Listener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    public static AlertDialog show(Context context, String message, Listener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    public static AlertDialog showText(Context context, String message, Listener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    public static AlertDialog showWithCallback(Context context, String message, int buttonRes, Listener listener) {
        return showAlert(context, null, message, buttonRes, listener);
    }

    /** A confirmation: the listener hears only the confirming button. */
    public static AlertDialog showConfirm(Context context, String title, String message, int confirmRes, final Listener listener) {
        // The second button is always the platform Cancel label. The listener's onClick runs only
        // on the confirming button. Cancel reaches onCancel only for a ConfirmListener, and a
        // close by back reaches nothing.
        return showAlert(context, title, message, confirmRes, android.R.string.cancel, new OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onNegativeClick() {
                if (listener instanceof ConfirmListener) {
                    ((ConfirmListener) listener).onCancel();
                }
            }
        });
    }

    public static AlertDialog showConfirm(Context context, String title, String message, int positiveRes, int negativeRes,
                                          OnButtonClickListener listener) {
        return showAlert(context, title, message, positiveRes, negativeRes, listener);
    }

    /**
     * A progress dialog that stays until {@link #dismiss(Listener)} is called with the same
     * listener; the listener hears when it closes.
     */
    public static AlertDialog showProgress(Context context, String message, final Listener listener) {
        // If this listener already has an open progress dialog, it is closed first. That fires its
        // dismiss callback, so the listener hears the old dialog close before the new one appears.
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        dismiss(listener);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 24 dp converted to pixels and rounded; at density 2.0 this gives 48 px on every side and
        // between the spinner and the text.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        // Not cancelable, so back and outside taps leave it up; it closes only through
        // dismiss(listener) or the returned dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        dialog.setOnDismissListener(d -> {
            // The entry is removed only while it still points at this dialog, so a dialog that was
            // replaced cannot evict its successor's entry.
            if (sProgress.get(listener) == d) {
                sProgress.remove(listener);
            }
            if (listener != null) {
                listener.onClick();
            }
        });
        dialog.show();
        // The dialog is stored after it is shown. A null listener stores nothing, so such a dialog
        // can be closed only through the returned reference.
        if (listener != null) {
            sProgress.put(listener, dialog);
        }
        return dialog;
    }

    public static void dismiss(Listener listener) {
        // The entry is removed before dismissing, so the dismiss callback's identity check finds
        // nothing left to remove. A null listener, or one with no stored dialog, does nothing.
        AlertDialog dialog = listener != null ? sProgress.remove(listener) : null;
        if (dialog != null && dialog.isShowing()) {
            try {
                // Whether or not this call succeeds, the map entry has already gone, so the dialog
                // is forgotten either way.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its activity is gone
            }
        }
    }

    /**
     * Strips wrapper layers, such as a theme wrapper around an activity, until an Activity turns
     * up. A chain that ends at a non-wrapper base without one falls back to the activity
     * AppContext reports as current, which may be null.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return AppContext.getCurrentActivity();
    }
}
