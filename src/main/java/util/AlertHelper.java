/*
 * Shows a dialog with the message and one OK button that only closes it; the caller is told
 * nothing back.
 */
package util;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A message the user only acknowledges.
 */
public final class AlertHelper {
    private AlertHelper() {
    }

    public static void showMessage(Context context, String message) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
