/*
 * Builds a Material alert dialog around a mention-capable input seeded from the activity-scoped
 * EditorViewModel. Every edit goes back through the view model's update, and the send button
 * passes the final text to its send. The activity must set the initial text, mention adapter and
 * handlers on that view model before the dialog is shown, since they are read once when the dialog
 * is created. The title and cursor start travel as fragment arguments.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.R;
import app.res.StringRes;
import layer.LayerHolder;

/**
 * A larger editor for a message input, where members can be mentioned with "@": it edits the
 * text of the activity's EditorViewModel and sends through it.
 */
public class MentionDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_SELECTION = "selection";

    /** Shows the dialog: its title and where the cursor starts. */
    public static class Factory {
        /**
         * The title and cursor go into the arguments Bundle rather than fields, so they are still
         * there when the system recreates the dialog.
         */
        public MentionDialog show(FragmentManager fm, String title, int selection) {
            MentionDialog dialog = new MentionDialog();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putInt(ARG_SELECTION, selection);
            dialog.setArguments(args);
            dialog.show(fm, MentionDialog.class.getSimpleName());
            return dialog;
        }
    }

    public static final Factory FACTORY = new Factory();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoped to the activity, so this is the same instance the originating input filled in.
        EditorViewModel vm = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);
        EmojiconAutoMentionedTextView input = new EmojiconAutoMentionedTextView(requireContext());
        // A null initial text counts as empty.
        String text = vm.getInitialText() == null ? "" : vm.getInitialText();
        input.setText(text);
        // Without a selection argument the cursor goes to the end of the text.
        int selection = requireArguments().getInt(ARG_SELECTION, text.length());
        // Clamps the cursor into the text: with "hi" (length 2), 5 becomes 2 and -3 becomes 0.
        input.setSelection(Math.max(0, Math.min(selection, text.length())));
        LayerHolder adapter = vm.getMentionAdapter();
        // Without an adapter no mention suggestions are filtered.
        if (adapter != null) {
            input.setAdapter(adapter);
            input.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMention(CharSequence prefix) {
                    adapter.filter(prefix.toString());
                }
            });
        }
        // Added after setText, so the seeded text is not echoed back through update.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                vm.update(s);
            }
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setView(input)
                .setPositiveButton(R.string.chat_send, (d, w) -> vm.send(input.getText().toString()))
                .setNegativeButton(StringRes.cancel, null)
                .create();
    }
}
