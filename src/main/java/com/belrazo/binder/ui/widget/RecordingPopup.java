/*
 * Wraps a non-focusable PopupWindow that holds a padded label, built once per instance through
 * create. show places it at the centre of the Activity's window and does nothing when it is
 * already showing. hide and dismiss close it, and isShowing reports the window's own state.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.res.StringRes;

/**
 * The "recording" badge shown in the middle of the window while a voice message is recorded.
 * hide() and dismiss() both take it away.
 */
public class RecordingPopup {
    private final Context context;
    private final PopupWindow window;

    private RecordingPopup(Context context) {
        this.context = context;
        TextView label = new TextView(context);
        label.setText(StringRes.recordingLabel);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        window = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public static RecordingPopup create(Context context) {
        return new RecordingPopup(context);
    }

    public void show() {
        // Only an Activity context has a window to anchor to; with any other context, show does
        // nothing.
        if (window.isShowing() || !(context instanceof Activity)) {
            return;
        }
        View anchor = ((Activity) context).getWindow().getDecorView();
        // Before the decor view is attached it has no window token and showing would fail, so the
        // call is skipped and show has to be called again later.
        if (anchor.getWindowToken() != null) {
            window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    public void hide() {
        dismiss();
    }

    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }
}
