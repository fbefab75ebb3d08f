package app.todo2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.res.R;

/**
 * The date step of the reminder picker (DateTimePickers). With the argument showCustomButton (a
 * reminder is already set) it has one more button, which clears the reminder: the Listener gets the
 * dialog's tag and the button, and the dialog closes.
 */
public class DateTimeDialogFragment extends DatePickerDialog {

    public interface Listener {
        void onPickerCleared(String tag, View view);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDateSetListener(OnDateSetListener dateSetListener, int year, int monthOfYear, int dayOfMonth) {
        initialize(dateSetListener, year, monthOfYear, dayOfMonth);
    }

    public void setDarkTheme(boolean dark) {
        setThemeDark(dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null && getArguments() != null && getArguments().getBoolean("showCustomButton", false)) {
            LinearLayout buttons = view.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_done_background);
            if (buttons != null) {
                Button clear = new Button(view.getContext(), null, android.R.attr.borderlessButtonStyle);
                clear.setText(R.string.action_clear_reminder);
                clear.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onPickerCleared(getTag(), v);
                    }
                    dismiss();
                });
                buttons.addView(clear, 0);
            }
        }
        return view;
    }
}
