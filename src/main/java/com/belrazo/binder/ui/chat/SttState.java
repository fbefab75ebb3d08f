package com.belrazo.binder.ui.chat;

/**
 * Where speech-to-text input stands: idle, listening to the microphone, or waiting for the
 * recognized text.
 */
public enum SttState {
    STT_IDLE,
    STT_LISTENING,
    STT_RECOGNIZING
}
