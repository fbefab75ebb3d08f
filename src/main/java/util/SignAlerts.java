package util;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Document2;
import appres.AppStrings;
import file.browser.AttachmentCallbacks;

/**
 * The confirmation the page viewer asks before the user signs a page, a sign file not signed yet,
 * or a file already signed: "sign" goes on through the callback, "cancel" leaves it.
 */
public class SignAlerts {

    /** Hears the user's choice to sign. */
    public interface Callback {
        void onSign();
    }

    public static void showPageSignAlert(Activity activity, AttachmentCallbacks presenter, BinderPage page, Callback callback) {
        show(activity, callback);
    }

    public static void showUnsignedFileAlert(Activity activity, AttachmentCallbacks presenter, Binder2 signFile, Callback callback) {
        show(activity, callback);
    }

    public static void showSignedFileAlert(Activity activity, AttachmentCallbacks presenter, Document2 file, Callback callback) {
        show(activity, callback);
    }

    private static void show(Activity activity, Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setMessage(AppStrings.sign_confirm_message)
                .setNegativeButton(AppStrings.cancel, null)
                .setPositiveButton(AppStrings.sign, (dialog, which) -> {
                    if (callback != null) {
                        callback.onSign();
                    }
                })
                .show();
    }
}
