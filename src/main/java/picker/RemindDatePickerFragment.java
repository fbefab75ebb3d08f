package picker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.StringRes;

/**
 * The reminder dialog of a flow (tag REMIND_DATE_PICKER): Remove clears the reminder through the
 * page (OnRemindActionListener, set again by the page after the dialog is restored).
 */
public class RemindDatePickerFragment extends DialogFragment {

    public interface OnRemindActionListener {
        void onRemindDateAction(String tag, View view);
    }

    private OnRemindActionListener listener;

    public void setListener(OnRemindActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.reminder_title)
                .setPositiveButton(StringRes.remove, (d, which) -> {
                    if (listener != null) {
                        listener.onRemindDateAction(getTag(), null);
                    }
                })
                .setNegativeButton(StringRes.cancel, null)
                .create();
    }
}
