/*
 * Wraps one MediaPlayer at a time to play a file and passes its events on to a set of listeners.
 * play stops the old player and builds a fresh one. A main-thread tick reposts itself every 200 ms
 * while the player plays, sending the duration and position. Pause, completion, errors and stop
 * all cancel the tick; errors and stop also release the player, after which start does nothing
 * until play is called again.
 */
package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Plays one audio file (a voice message) and reports progress every 200 ms (duration and current
 * position in ms), completion and errors to its listeners. A meet's player also tells its
 * listeners when its controls show or hide.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static final long TICK_MS = 200;

    /** Every callback has an empty default; a listener overrides the ones it uses. */
    public interface Listener {
        default void onProgress(float duration, float current) {
        }

        default void onComplete() {
        }

        default void onError() {
        }

        default void onControlsVisibilityChanged(boolean visible, boolean force, boolean menu) {
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps insertion order and drops duplicates, so listeners are called in the order they were
     * added and a listener added twice is called once.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private MediaPlayer mediaPlayer;
    private boolean paused;

    /**
     * Stops itself: once the player is gone or not playing, it posts nothing more. A 3000 ms file
     * gives about 15 progress calls.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = mediaPlayer;
            if (mp != null && isPlaying()) {
                float duration = mp.getDuration();
                float current = mp.getCurrentPosition();
                // Iterates a copy, so a listener may add or remove listeners inside its callback.
                for (Listener l : listeners.toArray(new Listener[0])) {
                    l.onProgress(duration, current);
                }
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private AudioPlayer(Context context) {
        this.context = context;
    }

    public static AudioPlayer create(Context context) {
        return new AudioPlayer(context);
    }

    /** The only listener from now on. */
    public void setListener(Listener listener) {
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Plays the file from its start, stopping what played before. */
    public void play(String path) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        // Completion stops the tick but keeps the player; paused stays false, so start() cannot
        // replay the file and play must be called again.
        mp.setOnCompletionListener(p -> {
            handler.removeCallbacks(tick);
            paused = false;
            for (Listener l : listeners.toArray(new Listener[0])) {
                l.onComplete();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            Log.w(TAG, "play: error what={}, extra={}", what, extra);
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            mp.setDataSource(path);
            // prepare is synchronous and blocks the caller until the file is ready; a bad path or
            // format lands in the catch and reports onError.
            mp.prepare();
            mp.start();
            paused = false;
            handler.post(tick);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "play: " + path, e);
            fail();
        }
    }

    private void fail() {
        handler.removeCallbacks(tick);
        releasePlayer();
        for (Listener l : listeners.toArray(new Listener[0])) {
            l.onError();
        }
    }

    /** Goes on after pause(). */
    public void start() {
        // Only resumes a player paused through pause(); after completion or before any play it
        // does nothing.
        if (mediaPlayer != null && paused) {
            mediaPlayer.start();
            paused = false;
            handler.post(tick);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            handler.removeCallbacks(tick);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started
            }
        }
        releasePlayer();
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * releasePlayer resets paused, so this returns false after stop, release or an error.
     */
    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        paused = false;
    }
}
