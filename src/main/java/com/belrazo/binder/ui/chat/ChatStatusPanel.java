/*
 * Shows a status panel in the chat screen, driven by a view model. bind wires the views and
 * observes the model's progress state, so each posted progress value redraws the panel.
 * refreshView picks the icon tint and texts from the model's status (10, 20, or actionable), with
 * the panel mode choosing among the status-20 variants. updateButton then overlays the progress
 * state on the action button. Until bind runs, none of the other methods has any effect.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.model2.Feed;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import app.color.ThemeColors;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.DateFormatter;

public class ChatStatusPanel {
    private Context context;
    private ChatViewModel2 viewModel;
    private StatusActionListener listener;
    /**
     * mode stays 0 unless bind sets it. Any value other than 10 and 20 selects the default
     * status-20 texts.
     */
    private int mode = 0;

    private ImageView statusIcon;
    private TextView titleView;
    private TextView subtitleView;
    public Button actionButton;
    private ProgressBar progressBar;
    private View panelView;
    /** The feed whose status action the panel offers (confirmed with or without a comment). */
    public Feed feed;

    public interface StatusActionListener {
        void onModeClick(View button, int mode);
        void onPlainClick(View button);
    }

    /**
     * The activity is cast to LifecycleOwner, so it must implement that interface or bind throws.
     * The view must contain status_action and status_progress, because updateButton uses both
     * directly.
     */
    public void bind(Activity activity, ChatViewModel2 model, View view,
                     int statusMode, StatusActionListener callback) {
        context = activity;
        viewModel = model;
        listener = callback;
        mode = statusMode;
        panelView = view;

        // find views
        statusIcon = view.findViewById(ViewIds2.status_icon);
        titleView = view.findViewById(ViewIds2.status_title);
        subtitleView = view.findViewById(ViewIds2.status_subtitle);
        actionButton = view.findViewById(ViewIds2.status_action);
        progressBar = view.findViewById(ViewIds2.status_progress);
        actionButton.setOnClickListener(v -> onActionClick(v));

        // observe the progress state of the view model
        viewModel.getProgressState().observe((LifecycleOwner) activity, v -> onStateChanged(v));
    }

    private void onActionClick(View view) {
        if (listener != null) {
            // Example: status 10 with actionable true gives onModeClick(view, mode). Status 20
            // always gives onPlainClick, even though refreshView shows the button for it. Not
            // actionable gives onPlainClick.
            if (viewModel.isActionable() && viewModel.getStatus() != 20) listener.onModeClick(view, mode);
            else listener.onPlainClick(view);
        }
    }

    private void onStateChanged(Integer state) {
        refreshView();
    }

    /**
     * postValue hands the value to the observer registered in bind rather than within this call,
     * and that observer redraws through refreshView.
     */
    public void setProgress(int value) {
        if (viewModel != null) viewModel.getProgressState().postValue(value);
    }

    /** Hides the panel (a menu of the chat is about to act). */
    public void dismiss() {
        if (panelView != null) {
            panelView.setVisibility(View.GONE);
        }
    }

    public void markComplete() {
        if (viewModel != null) viewModel.getProgressState().postValue(100);
    }

    /**
     * Branches are tested in order, so status 10 or 20 wins over isActionable. If no branch
     * matches, the texts stay as they were and only updateButton runs. Each branch hides the
     * progress bar, which updateButton may show again for progress 100.
     */
    public void refreshView() {
        if (viewModel == null) return;

        if (viewModel.getStatus() == 10) {
            if (statusIcon != null)
                statusIcon.setColorFilter(context.getResources().getColor(ColorRes2.status_10_color));
            if (titleView != null) titleView.setText(context.getString(StringRes.status_10_title));
            if (subtitleView != null) subtitleView.setText(context.getString(
                    StringRes.status_10_subtitle, DateFormatter.format(viewModel.getStatusTime(), false, false)));
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.status_10_action));
            }
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        } else if (viewModel.getStatus() == 20) {
            if (statusIcon != null)
                statusIcon.setColorFilter(context.getResources().getColor(ColorRes2.status_20_color));
            if (titleView != null) {
                switch (mode) {
                    case 20:
                        titleView.setText(context.getString(StringRes.status_20_title_mode_20));
                        break;
                    case 10:
                        titleView.setText(context.getString(StringRes.status_20_title_mode_10));
                        break;
                    default:
                        titleView.setText(context.getString(StringRes.status_20_title));
                }
            }
            if (subtitleView != null) {
                switch (mode) {
                    case 20:
                        subtitleView.setText(context.getString(StringRes.status_20_subtitle_mode_20));
                        break;
                    case 10:
                        subtitleView.setText(context.getString(StringRes.status_20_subtitle_mode_10));
                        break;
                    default:
                        subtitleView.setText(context.getString(StringRes.status_20_subtitle));
                }
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                // Worked case: status 20 with mode 10 shows the mode_10 title and subtitle but the
                // secondary label, since only mode 20 gets the primary one.
                actionButton.setText(mode == 20 ?
                        context.getString(StringRes.status_action_primary) : context.getString(StringRes.status_action_secondary));
            }
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        } else if (viewModel.isActionable()) {
            if (statusIcon != null) statusIcon.setColorFilter(ThemeColors.getViewColor(statusIcon,
                    ColorRes.status_icon_tint));
            if (titleView != null) titleView.setText(context.getString(StringRes.status_actionable_title));
            if (subtitleView != null) subtitleView.setText(context.getString(StringRes.status_actionable_subtitle));
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.status_action_primary));
            }
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        updateButton();
    }

    private void updateButton() {
        int progress = 0;
        Integer value;
        // A null or never-set progress value counts as 0, which re-enables the button.
        if (viewModel != null && (value = (Integer) viewModel.getProgressState().getValue()) != null) {
            progress = value;
        }

        // 0 enables the button, 100 shows the progress bar, 200 disables the button
        if (progress == 0) {
            progressBar.setVisibility(View.GONE);
            actionButton.setEnabled(true);
        } else if (progress == 100) {
            actionButton.setText("");
            progressBar.setVisibility(View.VISIBLE);
        } else if (progress == 200) {
            progressBar.setVisibility(View.GONE);
            actionButton.setEnabled(false);
            // refreshView sets the button text before calling here, so progress 200 replaces the
            // status label with a done label, chosen by the current isActionable.
            actionButton.setText(viewModel.isActionable() ?
                    context.getString(StringRes.status_progress_done_actionable) : context.getString(StringRes.status_progress_done));
        }
    }
}
