/*
 * Wraps MaterialAlertDialogBuilder so that each setter calls the superclass and returns this,
 * keeping the subclass type through a chain. The aliases below call those overridden setters, so a
 * chain can mix alias and standard names and still end in build, showDialog or display. No state
 * is added: the superclass builder holds every value until create or show.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's dialog builder: MaterialAlertDialogBuilder whose setters keep this type, so the
 * extra spellings the screens use (setTitleRes, withMessage, cancelable, showDialog...) chain.
 */
public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    public AlertDialogBuilder(@NonNull Context context) {
        super(context);
    }

    /**
     * The theme id is passed on to the Material builder to style the dialog.
     */
    public AlertDialogBuilder(@NonNull Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
    }

    // ---- MaterialAlertDialogBuilder setters, returning this type ----

    @NonNull
    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        // Returning this after super keeps the chain typed as AlertDialogBuilder; every override
        // below follows the same pattern.
        super.setTitle(titleId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setTitle(@Nullable CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setCustomTitle(@Nullable View customTitleView) {
        // A custom title view takes the place of the plain title text.
        super.setCustomTitle(customTitleView);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setMessage(@Nullable CharSequence message) {
        // Text given here replaces a message id set earlier, because both overloads fill the same
        // message.
        super.setMessage(message);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setPositiveButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
        // The superclass resolves resource ids to text; a null listener still closes the dialog on
        // tap.
        super.setPositiveButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setPositiveButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNegativeButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNegativeButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNeutralButton(int textId, @Nullable DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setNeutralButton(@Nullable CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        // When false, the back key and touches outside do not close the dialog; only a button or
        // code does.
        super.setCancelable(cancelable);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setView(@Nullable View view) {
        super.setView(view);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setView(int layoutResId) {
        // The layout is inflated when the dialog is created, not here.
        super.setView(layoutResId);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(@Nullable CharSequence[] items, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
        // checkedItem is the index shown as selected; -1 selects none.
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(int itemsId, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(itemsId, checkedItem, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setSingleChoiceItems(@Nullable ListAdapter adapter, int checkedItem, @Nullable DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setItems(@Nullable CharSequence[] items, @Nullable DialogInterface.OnClickListener listener) {
        // Tapping a plain item reports its index to the listener and closes the dialog.
        super.setItems(items, listener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setOnDismissListener(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        // Runs on every close; a cancel (back key or outside touch) also runs the cancel listener.
        super.setOnDismissListener(onDismissListener);
        return this;
    }

    @NonNull
    @Override
    public AlertDialogBuilder setOnCancelListener(@Nullable DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
        return this;
    }

    // ---- the app's other spellings of the same steps ----

    public AlertDialogBuilder setTitleRes(int titleId) {
        // Each alias forwards to an overridden setter, so it returns this type and sets the same
        // single value: a later title call of any spelling replaces an earlier one.
        return setTitle(titleId);
    }

    public AlertDialogBuilder setTitleText(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder setTitleText(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder setDialogTitle(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder withTitle(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder withTitle(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder title(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder titleRes(int titleId) {
        return setTitle(titleId);
    }

    /**
     * Sets a custom view in place of the title text, through setCustomTitle.
     */
    public AlertDialogBuilder setHeaderView(View view) {
        return setCustomTitle(view);
    }

    /**
     * Message aliases: each takes a resource id or text and, like the title aliases, the later
     * call wins.
     */
    public AlertDialogBuilder setMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageText(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageText(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder setDialogMessage(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder withMessage(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder withMessage(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder withMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder message(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder message(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder messageText(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder messageRes(int messageId) {
        return setMessage(messageId);
    }

    /**
     * These button aliases take only text; resource ids go through setPositiveButton and
     * setNegativeButton directly.
     */
    public AlertDialogBuilder setPositiveText(CharSequence text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public AlertDialogBuilder setNegativeText(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    /**
     * All three cancel spellings end in setCancelable above.
     */
    public AlertDialogBuilder setDismissible(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder withCancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    /**
     * Only the array form of single choice has an alias.
     */
    public AlertDialogBuilder setChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return setSingleChoiceItems(items, checkedItem, listener);
    }

    /**
     * Creates the dialog without showing it, so the caller can change it before calling show.
     */
    public AlertDialog build() {
        return create();
    }

    /**
     * Creates and shows the dialog in one step, returning it so the caller can dismiss it later.
     */
    public AlertDialog showDialog() {
        return show();
    }

    /**
     * Same as showDialog.
     */
    public AlertDialog display() {
        return show();
    }
}
