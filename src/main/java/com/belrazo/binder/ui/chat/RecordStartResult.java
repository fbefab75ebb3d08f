package com.belrazo.binder.ui.chat;

/**
 * How starting the speech recorder went: recording, the recorder could not be made, or another
 * app holds the microphone.
 */
public enum RecordStartResult {
    SUCCESS,
    INIT_FAILED,
    MIC_IN_USE
}
