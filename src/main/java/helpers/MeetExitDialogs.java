package helpers;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.StringRes;

/**
 * Dialogs shown before something that needs the running meeting to be left.
 */
public class MeetExitDialogs {

    /**
     * Both buttons go to the listener: "leave" with BUTTON_POSITIVE, "cancel" with BUTTON_NEGATIVE.
     */
    public static void showLeaveMeetDialog(Context context, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.leave_meet_title)
                .setMessage(StringRes.leave_meet_message)
                .setPositiveButton(StringRes.leave, listener)
                .setNegativeButton(StringRes.cancel, listener)
                .show();
    }
}
