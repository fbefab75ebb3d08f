/*
 * Dialog for editing a chat description. newInstance puts the starting text in the fragment
 * arguments; onCreateDialog reads it back into a multi-line field with the cursor at the end. Save
 * hands the edited text to the ChatPresenter given through setListener, and both buttons hide the
 * soft keyboard. The listener is held only in a field, so it must be set again on any new instance
 * before Save can deliver text.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EditDescriptionDialogFragment extends DialogFragment {
    private ChatPresenter listener;

    /**
     * Use this factory so the starting text travels in the arguments and survives fragment
     * recreation.
     */
    public static EditDescriptionDialogFragment newInstance(String description) {
        EditDescriptionDialogFragment dialogFragment = new EditDescriptionDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("description", description);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.EDIT_DESCRIPTION_TITLE);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.EDIT_DESCRIPTION, null);
        EditText input = dialogView.findViewById(ViewIds2.DESCRIPTION_EDIT);
        input.setMinLines(6);
        // getString with a default returns "" both when the key is missing and when null was
        // stored, so setText and length() never see null.
        String description = getArguments().getString("description", "");
        input.setText(description);
        if (!TextUtils.isEmpty(description)) {
            // Puts the cursor after the last character, so typing appends to the existing text.
            input.setSelection(description.length());
        }
        builder.setView(dialogView);
        builder.setPositiveButton(StringRes.SAVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener the edited text is discarded and the dialog still closes.
                if (listener != null) {
                    // notify to save the content
                    listener.saveDescription(input.getText().toString());
                }
                FragmentNavigator.hideKeyboard(requireActivity(), input);
            }
        });

        builder.setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentNavigator.hideKeyboard(requireActivity(), input);
            }
        });

        return builder.create();
    }

    /**
     * Must be called after newInstance and before the user presses Save.
     */
    public void setListener(ChatPresenter listener) {
        this.listener = listener;
    }
}
