package com.belrazo.binder.ui.chat;

import android.media.MediaRecorder;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import core.AppContext;

/**
 * Records a voice message from the microphone into an AAC file under the app's files
 * ("chat/voice_TIME.m4a"): prepareRecording() makes the file and the recorder, start() records,
 * stopRecording(discard) ends it and, when asked, deletes the file.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder recorder;
    private String recordPath;
    private boolean recording;

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    /** Makes a new file and a recorder for it; the path is null when that failed. */
    public void prepareRecording() {
        stopRecording(false);
        String time = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        File dir = new File(AppContext.getFilesDirPath(), "chat");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "prepareRecording: cannot make {}", dir);
        }
        File file = new File(dir, "voice_" + time + ".m4a");
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            // As prepare() makes it on a device: a recording that got no sound is an empty file.
            file.createNewFile();
            recorder = mr;
            recordPath = file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "prepareRecording", e);
            mr.release();
            recorder = null;
            recordPath = null;
        }
    }

    public void start() {
        if (recorder != null && !recording) {
            try {
                recorder.start();
                recording = true;
            } catch (RuntimeException e) {
                Log.e(TAG, "start", e);
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getRecordAbsPath() {
        return recordPath;
    }

    public void stopRecording(boolean discard) {
        if (recorder != null) {
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // nothing was recorded
                    Log.w(TAG, "stopRecording: {}", e.getMessage());
                }
            }
            recorder.release();
            recorder = null;
        }
        recording = false;
        if (discard && recordPath != null) {
            if (!new File(recordPath).delete()) {
                Log.w(TAG, "stopRecording: cannot delete {}", recordPath);
            }
            recordPath = null;
        }
    }
}
