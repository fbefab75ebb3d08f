package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.belrazo.util.Log;

import app.res.ViewIds2;
import resource.Resource;

/**
 * Speech to text in a message input: start() records from the microphone, stop() ends the
 * recording and has it recognized (ChatViewModel.toText); the screen that observes
 * ChatViewModel.textResult puts the recognized text into its input. The state is kept in
 * ChatViewModel.sttState.
 */
public class STTViewHelper {
    private static final String TAG = "STTViewHelper";

    private final Context context;
    private final ChatViewModel viewModel;
    private final LifecycleOwner owner;
    private final EditText input;
    private final Observer<Resource<String>> textObserver = this::onTextResult;

    public STTViewHelper(Context context, View root, ChatViewModel viewModel, LifecycleOwner owner) {
        this.context = context;
        this.viewModel = viewModel;
        this.owner = owner;
        EditText found = root == null ? null : root.findViewById(ViewIds2.et_message);
        if (found == null && root != null) {
            found = root.findViewById(ViewIds2.inputText);
        }
        this.input = found;
        if (viewModel != null && owner != null) {
            viewModel.getTextResult().observe(owner, textObserver);
        }
    }

    private SttState state() {
        return viewModel == null ? SttState.STT_IDLE : viewModel.currentSttState();
    }

    private void setState(SttState state) {
        if (viewModel != null) {
            viewModel.getSttState().setValue(state);
        }
    }

    /** Starts listening; does nothing while listening or recognizing. */
    public void start() {
        if (state() != SttState.STT_IDLE) {
            return;
        }
        RecordStartResult result = MXSpeechRecognizer.INSTANCE.startRecording(null);
        Log.d(TAG, "start: {}", result);
        if (result == RecordStartResult.SUCCESS) {
            setState(SttState.STT_LISTENING);
        } else {
            MXSpeechRecognizer.INSTANCE.stopRecording(true);
        }
    }

    /** Stops listening and has what was recorded recognized. */
    public void stop() {
        if (state() != SttState.STT_LISTENING) {
            return;
        }
        MXSpeechRecognizer.INSTANCE.stopRecording(false);
        String path = MXSpeechRecognizer.INSTANCE.getRecordPath();
        if (TextUtils.isEmpty(path) || viewModel == null) {
            setState(SttState.STT_IDLE);
            return;
        }
        setState(SttState.STT_RECOGNIZING);
        viewModel.toText(path);
    }

    private void onTextResult(Resource<String> result) {
        if (result == null || result.getStatus() == Resource.ResourceStatus.REQUESTING) {
            return;
        }
        if (state() != SttState.STT_RECOGNIZING) {
            return;
        }
        setState(SttState.STT_IDLE);
        MXSpeechRecognizer.INSTANCE.deleteRecord();
    }

    /** The input takes the focus with the cursor at its end, to edit what was recognized. */
    public void prepareEditing() {
        if (input != null) {
            input.requestFocus();
            input.setSelection(input.getText().length());
        }
    }

    /** Back to idle: a recording is thrown away and a recognition is cancelled. */
    public void reset() {
        if (state() == SttState.STT_LISTENING) {
            MXSpeechRecognizer.INSTANCE.stopRecording(true);
        }
        if (viewModel != null) {
            viewModel.cancelRecognizing();
        }
        setState(SttState.STT_IDLE);
    }

    /** Shows the state again after the screen came back. */
    public void refresh() {
        if (state() == SttState.STT_LISTENING && !MXSpeechRecognizer.INSTANCE.isRecording()) {
            setState(SttState.STT_IDLE);
        }
    }

    public void release() {
        reset();
        if (viewModel != null) {
            viewModel.getTextResult().removeObserver(textObserver);
        }
    }

    public void destroy() {
        release();
    }
}
