/*
 * Builder puts titles, button texts, colour and cancelability into an arguments Bundle, and keeps
 * the listeners in plain fields that create copies onto the fragment. onCreateDialog builds a
 * Material alert dialog from the arguments, takes an extra view from a ContentViewProvider, and
 * wires each button to findListener at click time. Arguments survive recreation by the system but
 * the listener fields do not. After recreation, clicks fall back to the parent fragment or the
 * activity. Button enablement lives in two flags that are applied when the dialog shows and on
 * each setter call.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A confirmation dialog kept by the fragment manager under a tag; the screen that opened it hears
 * its buttons by that tag and reads what it was given through getArguments(). The positive and
 * neutral buttons confirm, the negative one declines, back cancels.
 */
public class LoadingDialog extends DialogFragment {

    /**
     * Extras from setArguments share this Bundle. An extra with one of these keys overwrites the
     * value set before it, and a later setter overwrites the extra.
     */
    private static final String ARG_TITLE = "ld_title";
    private static final String ARG_MESSAGE = "ld_message";
    private static final String ARG_POSITIVE = "ld_positive";
    private static final String ARG_NEGATIVE = "ld_negative";
    private static final String ARG_NEUTRAL = "ld_neutral";
    private static final String ARG_POSITIVE_COLOR = "ld_positive_color";
    private static final String ARG_CANCELABLE = "ld_cancelable";

    /**
     * The screen's side of the dialog. Each step is called under several names by the screens;
     * each name reaches the next, so a screen overrides whichever it likes.
     */
    public interface OnButtonClickListener {
        /** The positive or neutral button. */
        default void onDialogPositive(@NonNull LoadingDialog dialog) {
            // The default chain is onDialogPositive, then onDialogButtonClick, onDialogResult,
            // onPositiveButtonClick and handleDialogResult. Overriding one link ends the chain
            // there unless the override calls on.
            onDialogButtonClick(dialog);
        }

        default void onDialogButtonClick(LoadingDialog dialog) {
            onDialogResult(dialog);
        }

        default void onDialogResult(LoadingDialog dialog) {
            onPositiveButtonClick(dialog);
        }

        default void onPositiveButtonClick(LoadingDialog dialog) {
            handleDialogResult(dialog);
        }

        /**
         * The chain ends here with nothing done, so a listener that overrides none of these five
         * ignores positive clicks.
         */
        default void handleDialogResult(LoadingDialog dialog) {
        }

        /** The negative button. */
        default void onDialogNegative(@NonNull LoadingDialog dialog) {
        }

        /** Back or a touch outside. */
        default void onDialogCancelled(LoadingDialog dialog) {
        }
    }

    /**
     * This and the next two interfaces add nothing to OnButtonClickListener, so any of them is
     * handled exactly the same way.
     */
    public interface Listener extends OnButtonClickListener {
    }

    public interface Callback extends OnButtonClickListener {
    }

    public interface DialogCallback extends OnButtonClickListener {
    }

    /** Gives the dialog a view of its own to show below the message; null for none. */
    public interface ContentViewProvider {
        @Nullable
        default View onCreateDialogView(LoadingDialog dialog) {
            // Same chaining as the buttons: onCreateDialogView calls onCreateContentView, which
            // calls createRecurringDialogView, which gives null, so no view is added.
            return onCreateContentView(dialog);
        }

        default View onCreateContentView(LoadingDialog dialog) {
            return createRecurringDialogView(dialog);
        }

        default View createRecurringDialogView(LoadingDialog dialog) {
            return null;
        }
    }

    /**
     * Per-button listeners from the builder. They are not saved with the fragment's state, so
     * after recreation they are null and findListener uses its fallbacks.
     */
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;
    private OnButtonClickListener neutralListener;
    /**
     * Typed Object so it can be an OnButtonClickListener, a ContentViewProvider or both.
     */
    private Object listener;
    private View contentView;
    private boolean buttonsEnabled = true;
    /**
     * The positive button needs both flags true. The neutral button follows buttonsEnabled alone.
     */
    private boolean positiveEnabled = true;

    public static class Builder {
        private final Context context;
        /**
         * Holds everything that must survive recreation of the dialog.
         */
        private final Bundle args = new Bundle();
        private OnButtonClickListener positiveListener;
        private OnButtonClickListener negativeListener;
        private OnButtonClickListener neutralListener;
        private Object listener;

        public Builder(Context context) {
            this.context = context;
        }

        private String text(int resId) {
            // Resource id 0 gives null. A null button text means that button is left out, and a
            // null title or message is skipped.
            return resId != 0 ? context.getString(resId) : null;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(text(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public Builder setMessage(int messageRes) {
            return setMessage(text(messageRes));
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setMessageRes(int messageRes) {
            return setMessage(messageRes);
        }

        public Builder setPositiveButton(int textRes, OnButtonClickListener l) {
            return setPositiveButton(text(textRes), l);
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener l) {
            args.putCharSequence(ARG_POSITIVE, text);
            // A null listener here sends positive clicks to the builder-wide listener or the
            // fallbacks in findListener.
            positiveListener = l;
            return this;
        }

        /** A positive button drawn in {@code color}. */
        public Builder setPositiveButton(int textRes, OnButtonClickListener l, int color) {
            // The colour can only be applied once the button exists, in the show listener of
            // onCreateDialog.
            args.putInt(ARG_POSITIVE_COLOR, color);
            return setPositiveButton(textRes, l);
        }

        public Builder setPositiveButtonWithIcon(int textRes, OnButtonClickListener l, int color) {
            return setPositiveButton(textRes, l, color);
        }

        public Builder setPositiveButtonText(CharSequence text, OnButtonClickListener l) {
            return setPositiveButton(text, l);
        }

        public Builder setConfirmButton(int textRes, OnButtonClickListener l) {
            return setPositiveButton(textRes, l);
        }

        public Builder setNegativeButton(int textRes, OnButtonClickListener l) {
            return setNegativeButton(text(textRes), l);
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener l) {
            args.putCharSequence(ARG_NEGATIVE, text);
            negativeListener = l;
            return this;
        }

        public Builder setNegativeButton(int textRes) {
            // With no listener, negative clicks go to whatever findListener finds.
            return setNegativeButton(textRes, null);
        }

        public Builder setNegativeButton(CharSequence text) {
            return setNegativeButton(text, null);
        }

        public Builder setNegativeButtonText(CharSequence text, OnButtonClickListener l) {
            return setNegativeButton(text, l);
        }

        public Builder setNegativeButtonText(CharSequence text) {
            return setNegativeButton(text, null);
        }

        public Builder setNeutralButton(CharSequence text, OnButtonClickListener l) {
            args.putCharSequence(ARG_NEUTRAL, text);
            neutralListener = l;
            return this;
        }

        public Builder setNeutralButtonRes(int textRes, OnButtonClickListener l) {
            return setNeutralButton(text(textRes), l);
        }

        /** The screen that hears the dialog and may give it a view (ContentViewProvider). */
        public Builder setListener(Object listener) {
            // Kept only in a field, like the button listeners, so it is gone after recreation.
            this.listener = listener;
            return this;
        }

        public Builder setCallback(Object listener) {
            return setListener(listener);
        }

        /** The fragment that hears the dialog's buttons and gives its content view. */
        public Builder setTarget(Object target) {
            return setListener(target);
        }

        public Builder setCancelable(boolean cancelable) {
            args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        /** Values the screen reads back from getArguments() when it hears a button. */
        public Builder setArguments(Bundle extras) {
            if (extras != null) {
                // putAll overwrites any keys already set in the builder's Bundle.
                args.putAll(extras);
            }
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return setArguments(extras);
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog();
            // A copy, so further use of the builder does not change this dialog's arguments.
            dialog.setArguments(new Bundle(args));
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            dialog.neutralListener = neutralListener;
            dialog.listener = listener;
            return dialog;
        }

        public LoadingDialog build() {
            return create();
        }

        public LoadingDialog show(FragmentManager fm, String tag) {
            LoadingDialog dialog = create();
            // The show runs as a fragment transaction, so the dialog appears after that
            // transaction commits, not by the time this returns.
            dialog.show(fm, tag);
            return dialog;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without arguments, an empty Bundle gives a dialog with no title, message or buttons that
        // can be cancelled.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // Looked up again on every onCreateDialog, so after recreation a parent fragment or
        // activity that is a ContentViewProvider supplies the view.
        Object host = findListener(null);
        if (host instanceof ContentViewProvider) {
            contentView = ((ContentViewProvider) host).onCreateDialogView(this);
            if (contentView != null) {
                builder.setView(contentView);
            }
        }
        CharSequence positive = args.getCharSequence(ARG_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, (d, which) -> {
                // Looked up at click time: the positive listener, or the fallbacks when it is
                // null.
                Object l = findListener(positiveListener);
                if (l instanceof OnButtonClickListener) {
                    ((OnButtonClickListener) l).onDialogPositive(this);
                }
            });
        }
        CharSequence neutral = args.getCharSequence(ARG_NEUTRAL);
        if (neutral != null) {
            builder.setNeutralButton(neutral, (d, which) -> {
                // Gets the same onDialogPositive call as the positive button, with nothing to say
                // which button was pressed.
                Object l = findListener(neutralListener);
                if (l instanceof OnButtonClickListener) {
                    ((OnButtonClickListener) l).onDialogPositive(this);
                }
            });
        }
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, (d, which) -> {
                // A negative click reaches only onDialogNegative and never enters the positive
                // chain.
                Object l = findListener(negativeListener);
                if (l instanceof OnButtonClickListener) {
                    ((OnButtonClickListener) l).onDialogNegative(this);
                }
            });
        }
        // Set on the fragment because DialogFragment applies its own cancelable flag to the dialog
        // it shows. It defaults to true when the builder never set it.
        setCancelable(args.getBoolean(ARG_CANCELABLE, true));
        AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown. So a setButtonsEnabled(false) made earlier,
        // which only changed the flag, takes effect here.
        dialog.setOnShowListener(d -> {
            applyButtonStates();
            if (args.containsKey(ARG_POSITIVE_COLOR)) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null) {
                    b.setTextColor(args.getInt(ARG_POSITIVE_COLOR));
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling has no listener of its own, so it always goes through the fallback lookup.
        Object l = findListener(null);
        if (l instanceof OnButtonClickListener) {
            ((OnButtonClickListener) l).onDialogCancelled(this);
        }
    }

    /**
     * The listener given for a button, else the one given to the builder, else (after the dialog
     * was recreated) the fragment or activity that shows it.
     */
    private Object findListener(OnButtonClickListener given) {
        if (given != null) {
            return given;
        }
        // A listener that is only a ContentViewProvider is returned here too. The caller's
        // instanceof check then drops the click instead of trying the parent fragment or the
        // activity.
        if (listener instanceof OnButtonClickListener || listener instanceof ContentViewProvider) {
            return listener;
        }
        // null when the dialog was shown from an activity's fragment manager, so the lookup moves
        // on to the activity.
        Fragment parent = getParentFragment();
        if (parent instanceof OnButtonClickListener || parent instanceof ContentViewProvider) {
            return parent;
        }
        Object activity = getActivity();
        if (activity instanceof OnButtonClickListener || activity instanceof ContentViewProvider) {
            return activity;
        }
        return null;
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // false before onCreateDialog has run and after the dialog has been dismissed.
        return dialog != null && dialog.isShowing();
    }

    /** Enables the confirming buttons (positive and neutral). */
    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        applyButtonStates();
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        positiveEnabled = enabled;
        applyButtonStates();
    }

    /** Used when a choice in the dialog's own view has been made: the buttons become usable. */
    public void setShowLoading(boolean enabled) {
        // Only forwards to setButtonsEnabled; no progress view is shown or hidden.
        setButtonsEnabled(enabled);
    }

    private void applyButtonStates() {
        // Before the dialog exists only the flags change, and the show listener applies them
        // later.
        if (!(getDialog() instanceof AlertDialog)) {
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            // For example, buttonsEnabled true and positiveEnabled false gives a disabled positive
            // button and an enabled neutral one. The negative button is never changed.
            positive.setEnabled(buttonsEnabled && positiveEnabled);
        }
        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutral != null) {
            neutral.setEnabled(buttonsEnabled);
        }
    }
}
