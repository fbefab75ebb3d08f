package com.belrazo.binder.ui.chat;

/**
 * The voice message being recorded in the chat: start() records into the file AudioRecorder
 * prepared; setActive(false) ends the recording and keeps the file for sending.
 */
public class RecordingSession {
    private static final RecordingSession INSTANCE = new RecordingSession();
    private boolean active;

    public static RecordingSession getInstance() {
        return INSTANCE;
    }

    public void start() {
        AudioRecorder.getInstance().start();
        active = AudioRecorder.getInstance().isRecording();
    }

    public void setActive(boolean active) {
        if (this.active && !active) {
            AudioRecorder.getInstance().stopRecording(false);
        }
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
