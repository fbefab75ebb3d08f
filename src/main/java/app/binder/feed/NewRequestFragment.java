/*
 * The form is built in code, and the fragment attaches itself to the presenter once the view
 * exists. Submit is enabled only after showChannels has delivered at least one channel. Channels
 * and picked files are kept in lists parallel to the spinner and the file rows, so the spinner's
 * position picks the channel. A submitted flag lets hideProgress close the screen only for a
 * submission, and showError clears that flag so a failure leaves the form open. showNoFiles and
 * showUploadDone close the screen directly.
 */
package app.binder.feed;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.files.FileInfo;
import app.model2.TemplateEntity;
import app.res.R;
import base.BaseFragment;

/**
 * The new service request form that SearchFragment opens by name: a channel, a title, a
 * description and the files picked to go with it. SRCreatePresenter creates the request in the
 * chosen channel and uploads the files into it; the screen closes when the presenter is done.
 */
public class NewRequestFragment extends BaseFragment implements SRCreateContract.SRCreateView {

    private SRCreatePresenter presenter;
    private final List<TemplateEntity> channels = new ArrayList<>();
    private ArrayAdapter<String> channelAdapter;
    private Spinner channelSpinner;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private Button submitButton;
    private LinearLayout fileRows;
    private final List<FileInfo> files = new ArrayList<>();
    /**
     * Set when a request is sent. While it is true, the presenter hiding its progress means the
     * submission is over.
     */
    private boolean submitted;
    /**
     * Registered as a field so the launcher exists before the fragment is started, as the activity
     * result API requires. Picks arrive in onFilesPicked.
     */
    private final ActivityResultLauncher<String[]> filePicker =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::onFilesPicked);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is made once per fragment and outlives a recreated view: onDestroyView
        // only detaches it, and onDestroy releases it.
        presenter = new SRCreatePresenter();
        presenter.onInit(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The form has no layout file; it is built here.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // This is 16dp in pixels. At a density of 2.0 the padding is 32px; at 1.5 it is 24px.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView header = new TextView(inflater.getContext());
        header.setText(R.string.more_new_request);
        layout.addView(header);

        TextView channelLabel = new TextView(inflater.getContext());
        channelLabel.setText(R.string.more_new_request_channel);
        layout.addView(channelLabel);

        channelSpinner = new Spinner(inflater.getContext());
        channelAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_item, new ArrayList<>());
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(channelAdapter);
        layout.addView(channelSpinner);

        titleEdit = new EditText(inflater.getContext());
        titleEdit.setHint(R.string.more_new_request_title_hint);
        titleEdit.setSingleLine(true);
        layout.addView(titleEdit);

        descriptionEdit = new EditText(inflater.getContext());
        descriptionEdit.setHint(R.string.more_new_request_description_hint);
        layout.addView(descriptionEdit);

        fileRows = new LinearLayout(inflater.getContext());
        fileRows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(fileRows);
        Button attachButton = new Button(inflater.getContext());
        attachButton.setText(R.string.more_new_request_attach);
        attachButton.setOnClickListener(v -> filePicker.launch(new String[]{"*/*"}));
        layout.addView(attachButton);

        submitButton = new Button(inflater.getContext());
        submitButton.setText(R.string.more_new_request_submit);
        // Disabled until showChannels brings at least one channel, since a request needs one.
        submitButton.setEnabled(false);
        layout.addView(submitButton);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        submitButton.setOnClickListener(this::onSubmitClick);
        // Attached only once the widgets exist, because showChannels writes to the spinner adapter
        // and the submit button.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    /**
     * A request needs a channel and a title; the description may be empty.
     */
    private void onSubmitClick(View view) {
        int position = channelSpinner.getSelectedItemPosition();
        // The spinner reports -1 when nothing is selected. The upper bound guards against a
        // position outside the channel list.
        if (position < 0 || position >= channels.size()) {
            return;
        }
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            return;
        }
        String description = descriptionEdit.getText().toString().trim();
        // Raised before the call, so that progress hidden by the presenter, even synchronously,
        // closes the form.
        submitted = true;
        submitButton.setEnabled(false);
        // A copy is passed, so files picked later do not change the list the presenter is working
        // on.
        presenter.submitRequest(channels.get(position), title, description, new ArrayList<>(files));
    }

    /** The picked files go with the request; each shows by its name. */
    private void onFilesPicked(List<Uri> uris) {
        // With no list there is nothing to add, and an empty list adds nothing either.
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            FileInfo file = FileInfo.from(requireContext(), uri);
            // Files only accumulate: each pick adds rows, and nothing here removes one.
            files.add(file);
            TextView row = new TextView(requireContext());
            row.setText(file.getName());
            fileRows.addView(row);
        }
    }

    @Override
    public void showChannels(List<TemplateEntity> templates) {
        // The channel list and the adapter are cleared and refilled together, which keeps spinner
        // position i on channel i.
        channels.clear();
        channelAdapter.clear();
        if (templates != null) {
            for (TemplateEntity template : templates) {
                channels.add(template);
                channelAdapter.add(template.getName());
            }
        }
        channelAdapter.notifyDataSetChanged();
        // An empty or null channel list leaves submit disabled.
        submitButton.setEnabled(!channels.isEmpty());
    }

    /**
     * The presenter ends a submission by hiding its progress: the request was created (with no
     * files to upload) or its creation failed. Either way the form is done.
     */
    @Override
    public void hideProgress() {
        super.hideProgress();
        // Progress hidden before any submission leaves the form open.
        if (submitted) {
            close();
        }
    }

    @Override
    public void showNoFiles() {
        close();
    }

    @Override
    public void showUploadDone() {
        close();
    }

    @Override
    public void showFileTooLarge() {
        Toast.makeText(getContext(), R.string.more_new_request_file_too_large, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUnsupportedType() {
        Toast.makeText(getContext(), R.string.more_new_request_unsupported_type, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(int errorCode, String message) {
        // Cleared first: BaseFragment.showError hides the progress, which would otherwise close the form.
        submitted = false;
        super.showError(errorCode, message);
        if (submitButton != null) {
            // Re-enabled for another try only if there is a channel to submit in.
            submitButton.setEnabled(!channels.isEmpty());
        }
    }

    private void close() {
        // Returns quietly when the fragment is no longer attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
