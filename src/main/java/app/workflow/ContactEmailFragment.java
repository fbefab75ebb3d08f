/*
 * Builds a single padded, selectable TextView in code and fills it from the fragment's arguments.
 */
package app.workflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows the address the chat settings hand over in the "email" argument.
 */
public class ContactEmailFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        TextView emailView = new TextView(inflater.getContext());
        // 16 dp in pixels, rounded; at density 2.5 this is 40.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        emailView.setPadding(padding, padding, padding, padding);
        // Lets the user select and copy the address.
        emailView.setTextIsSelectable(true);
        // With no arguments the view stays empty, and a missing key shows no text.
        if (getArguments() != null) {
            emailView.setText(getArguments().getString("email"));
        }
        return emailView;
    }
}
