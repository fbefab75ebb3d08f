package common;

import contact.PlaybackState;

/**
 * The playback of one voice message: its state, progress in percent, time left (ms) and length
 * (ms).
 */
public class PlaybackInfo {
    private PlaybackState state = PlaybackState.NORMAL;
    private int progress;
    private long time;
    private float duration;

    public PlaybackInfo(float duration) {
        this.duration = duration;
        this.time = (long) duration;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
        if (state == PlaybackState.NORMAL) {
            time = (long) duration; // stopped or played to its end, the row shows the whole length again
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = (long) time;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
