package app.binder.create;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.interactor.MyProfileInteractorImpl;
import app.model2.User;
import app.protocol.ResponseData;
import app.res.R;
import base.BaseFragment;

/**
 * The leave-a-message screen of a live chat whose office is closed (opened by the chat's
 * closed-office banner, PageListener): a topic, the client's name and email, the message and its
 * attachments. CreatePresenter leaves it for the routing channel's agents (ACD_SR_LEAVE_MESSAGE);
 * the screen closes once the server has it.
 */
public class FeedbackFragment extends BaseFragment implements FeedbackStatusView {

    /** The routing channel (long) of the live chat the message is left for. */
    public static final String ARG_ROUTING_CHANNEL = "routing_channel";

    private CreatePresenter presenter;
    private final AttachmentAdapter attachmentAdapter = new AttachmentAdapter();
    private EditText topicEdit;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText descriptionEdit;
    private Button submitButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CreatePresenter();
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicEdit = view.findViewById(R.id.et_topic);
        nameEdit = view.findViewById(R.id.et_name);
        emailEdit = view.findViewById(R.id.et_email);
        descriptionEdit = view.findViewById(R.id.et_description);
        RecyclerView attachments = view.findViewById(R.id.rv_attachments);
        attachments.setLayoutManager(new LinearLayoutManager(view.getContext()));
        attachments.setAdapter(attachmentAdapter);
        submitButton = view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClick);
        // The client is the signed-in user: their name and email to start with.
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me != null) {
            nameEdit.setText(me.getDisplayName());
            emailEdit.setText(me.getEmail());
        }
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    /** A message needs a topic (the to-do's title) and some text. */
    private void onSubmitClick(View view) {
        String topic = topicEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        if (TextUtils.isEmpty(topic)) {
            topicEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(description)) {
            descriptionEdit.requestFocus();
            return;
        }
        long channelId = getArguments() == null ? 0 : getArguments().getLong(ARG_ROUTING_CHANNEL);
        submitButton.setEnabled(false);
        showProgress();
        presenter.submitFeedback(topic, nameEdit.getText().toString().trim(), emailEdit.getText().toString().trim(),
                description, attachmentAdapter.getFiles(), channelId);
    }

    /** A file was refused for its type: the form stays as it is. */
    @Override
    public void showContent() {
        hideProgress();
    }

    /** A file was refused for its size: the form stays as it is. */
    @Override
    public void showEmpty() {
        hideProgress();
    }

    @Override
    public void showFailureState() {
        showNotSent();
    }

    @Override
    public void onNetworkStatus(boolean isNetWorkError) {
        showNotSent();
    }

    @Override
    public void showError(int errorCode, @Nullable String message) {
        super.showError(errorCode, message);
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
    }

    /** The server has the message (board_id, todo_sequence): the screen is done. */
    @Override
    public void onDataLoaded(@NonNull ResponseData data) {
        hideProgress();
        Toast.makeText(getContext(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void showNotSent() {
        showError(0, getString(R.string.feedback_not_sent));
    }
}
