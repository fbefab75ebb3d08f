/*
 * The screen is built in code: a preview of the view model's bitmap, a one-line name field and an
 * OK button. The view model comes from the activity's store, so every fragment of that activity
 * shares one StampViewModel instance. Save trims the name, ignores a blank one and calls
 * uploadStamp. The upload state LiveData then drives the screen: progress while loading, leaving
 * the screen on success, and a toast on error.
 */
package com.belrazo.binder.ui.pageview.sign.stamp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import base.BaseFragment;

/**
 * Names the stamp image prepared in the stamp screen (StampViewModel.bitmap) and uploads it;
 * once uploaded it goes back to the stamp list, which shows the new stamp.
 */
public class AddStampFragment extends BaseFragment {

    private StampViewModel viewModel;
    private EditText nameInput;

    public static AddStampFragment newInstance() {
        return new AddStampFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope is what lets this fragment read a bitmap that was set before it was
        // created.
        viewModel = new ViewModelProvider(requireActivity()).get(StampViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Being clickable, the root takes every touch, so touches do not pass through to views
        // stacked beneath; the opaque white background hides those views as well.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        ImageView preview = new ImageView(inflater.getContext());
        preview.setAdjustViewBounds(true);
        // The bitmap is read once when the view is created and is not observed, so a later change
        // to it does not show here.
        preview.setImageBitmap(viewModel.getBitmap());
        root.addView(preview);
        nameInput = new EditText(inflater.getContext());
        nameInput.setSingleLine();
        root.addView(nameInput);
        Button save = new Button(inflater.getContext());
        save.setText(android.R.string.ok);
        save.setOnClickListener(this::onSaveClick);
        root.addView(save);
        rootView = root;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view's lifecycle, the observer is removed together with the view, so
        // re-creating the view does not add a second one.
        viewModel.getUploadState().observe(getViewLifecycleOwner(), result -> {
            if (result instanceof Result.Loading) {
                showProgress();
            } else if (result instanceof Result.Success) {
                hideProgress();
                // Pops this fragment's back-stack entry, so the screen beneath it shows again.
                getParentFragmentManager().popBackStack();
            } else if (result instanceof Result.Error) {
                hideProgress();
                Toast.makeText(requireContext(), ((Result.Error) result).getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onSaveClick(View v) {
        // Trimming makes an all-space name count as empty; for example " Paid " is uploaded as
        // "Paid".
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.requestFocus();
            return;
        }
        viewModel.uploadStamp(name);
    }
}
