package com.belrazo.binder.ui.widget;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.belrazo.mepwl.R;

/**
 * A two-choice chooser for taking a picture: the first choice takes it as things are ("Take photo"),
 * the second asks for the camera permission first.
 */
public class ComposerView {

    /** Hears which of the two choices was picked. */
    public interface FileListItem {
        void onFirstItemClicked();

        void onSecondItemClicked();
    }

    private final Activity activity;
    private FileListItem listener;

    public ComposerView(Activity activity) {
        this.activity = activity;
    }

    public void setListener(FileListItem listener) {
        this.listener = listener;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CharSequence[] items = {activity.getString(R.string.Take_Photo),
                activity.getString(R.string.cameraPermissionTitle)};
        new MaterialAlertDialogBuilder(activity)
                .setItems(items, (dialog, which) -> {
                    if (listener == null) {
                        return;
                    }
                    if (which == 0) {
                        listener.onFirstItemClicked();
                    } else {
                        listener.onSecondItemClicked();
                    }
                })
                .show();
    }
}
