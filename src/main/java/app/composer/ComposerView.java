package app.composer;

import android.content.Context;

import audio.AudioPlayer;

/**
 * The one voice-message player the message rows share (getInstance): a row sets itself as the
 * listener and plays a message's audio file; progress, the end, and an interruption (a playback
 * error) reach that row.
 */
public class ComposerView {

    /** A row that shows the playback of its voice message. */
    public interface FileListItem {
        void onProgress(float duration, float position);

        void onComplete();

        void onInterrupted();
    }

    private static ComposerView instance;

    private final AudioPlayer player;
    private FileListItem listener;

    private ComposerView(Context context) {
        player = AudioPlayer.create(context);
        player.setListener(new AudioPlayer.Listener() {
            @Override
            public void onProgress(float duration, float current) {
                if (listener != null) {
                    listener.onProgress(duration, current);
                }
            }

            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        });
    }

    public static synchronized ComposerView getInstance(Context context) {
        if (instance == null) {
            instance = new ComposerView(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(FileListItem listener) {
        this.listener = listener;
    }

    public void play(String path) {
        player.play(path);
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    /** Playing, or paused in the middle of a message. */
    public boolean isActive() {
        return player.isPlaying() || player.isPaused();
    }
}
