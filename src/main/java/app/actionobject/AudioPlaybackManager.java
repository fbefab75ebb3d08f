/*
 * Plays the audio attachment of one `FeedRecord` at a time. `togglePlay` stops or resets the
 * record that was current, makes the new one current and starts a `DownloadListener`. That
 * listener marks the record `DOWNLOAD` and asks its media item for a local file path. When the
 * path arrives for the record that is still current, `playFile` sets a player listener whose ticks
 * write the progress and remaining time into the record's `PlaybackInfo` and report them through
 * `PlaybackCallback`. Each state change goes through `updateItemState`, which also sets the
 * app-wide audio-playing flag. After `release` the player is null, so the calls that need it do
 * nothing.
 */
package app.actionobject;

import audio.AudioPlayer;

import common.PlaybackInfo;

import android.text.TextUtils;

import app.res.StringRes;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.MediaItem;

import contact.FeedRecord;
import contact.PlaybackState;

import core.AppContext;

import app.util2.TransactionMessages;

/**
 * An audio playback manager class for the audio recording items.
 */
public class AudioPlaybackManager {

    /**
     * The record chosen for playback, set before its download starts; cleared when playback
     * completes, on stop, on a download error for it, and on `release`.
     */
    private FeedRecord currentItem;
    private AudioPlayer player;

    /**
     * At most one download listener is active; each new `togglePlay` clears and replaces it.
     */
    private DownloadListener downloadListener;
    private PlaybackCallback callback;

    /**
     * `onItemProgress` fires on every state change and every progress tick for a record with a
     * feed; `onItemFinished` fires only when playback completes.
     */
    public interface PlaybackCallback {

        void onItemProgress(FeedRecord record);

        void onItemFinished(FeedRecord record);
    }

    public AudioPlaybackManager(PlaybackCallback callback) {
        this.callback = callback;
        player = AudioPlayer.create(AppContext.getContext());
    }


    /**
     * An empty path shows the unavailable message and returns without calling the player.
     */
    private void playFile(final FeedRecord item, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            FragmentNavigator.showMessage(AppContext.getContext(), StringRes.audio_file_unavailable);
            return;
        }

        if (player != null) {
            // Each call replaces the player's listener, so only the record passed last receives
            // player events.
            player.setListener(new AudioPlayer.Listener() {
                @Override
                public void onProgress(float duration, float current) {
                    // Each tick first marks the record `PLAYING`, which also sends one progress
                    // callback.
                    updateItemState(item, PlaybackState.PLAYING);

                    // The numbers are only written while the captured record is still the current
                    // one, which keeps a stale listener from changing another row.
                    if (isPlaying() && item != null && item == currentItem) {
                        PlaybackInfo playbackInfo = item.getPlaybackInfo();
                        if (playbackInfo != null) {
                            float remain = duration - current;
                            // In the last 400 ms playback counts as done, e.g. duration 10000 and
                            // current 9700 give progress 100 and time 0. With current 5000 the
                            // progress is 50 and the time is 5000.
                            if (remain < 400) {
                                playbackInfo.setProgress((int) (duration * 100 / duration));
                                playbackInfo.setTime(0);
                            } else {
                                playbackInfo.setProgress((int) (current * 100 / duration));
                                playbackInfo.setTime(remain);
                            }
                        }

                        // This second report carries the updated numbers, so each tick can call
                        // `onItemProgress` twice.
                        if (item.getFeed() != null) {
                            if (callback != null) {
                                callback.onItemProgress(item);
                            }
                        }
                    }
                }

                @Override
                public void onComplete() {
                    // Completion resets the record, then clears the current record before
                    // notifying the callback.
                    updateItemState(item, PlaybackState.NORMAL);
                    currentItem = null;
                    if (callback != null) {
                        callback.onItemFinished(item);
                    }
                }

                @Override
                public void onError() {
                    // An error only resets the state; `currentItem` keeps pointing at the record.
                    updateItemState(item, PlaybackState.NORMAL);
                }
            });

            player.play(filePath);
        }
    }

    /**
     * The global flag is true only for `PLAYING`; `DOWNLOAD` and `NORMAL` both set it false.
     */
    private void updateItemState(FeedRecord item, PlaybackState state) {
        if (state == PlaybackState.PLAYING)
            AppContext.getInstance().setAudioPlaying(true);
        else
            AppContext.getInstance().setAudioPlaying(false);

        if (item != null && item.getPlaybackInfo() != null) {
            item.getPlaybackInfo().setState(state);
        }
        if (item != null && item.getFeed() != null) {
            if (callback != null) {
                callback.onItemProgress(item);
            }
        }
    }

    /**
     * Stops the player, detaches the pending download, and drops the callback so no further
     * updates are sent.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (downloadListener != null) {
            downloadListener.clear();
            downloadListener = null;
        }
        currentItem = null;
        AppContext.getInstance().setAudioPlaying(false);
        callback = null;
    }

    /**
     * Matches by the feed's `id` and `objectId`, not by record identity; the current record must
     * have a feed.
     */
    public boolean isPlayingFile(Feed file) {
        boolean playing = isPlaying() && currentItem != null &&
                file.getId().equals(currentItem.getFeed().getId()) &&
                file.getObjectId().equals(currentItem.getFeed().getObjectId());
        return playing;
    }

    /**
     * Compares by reference and is true only while audio is actually playing.
     */
    public boolean isCurrentItem(FeedRecord item) {
        return item == currentItem && isPlaying();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPaused() {
        if (player != null) {
            return player.isPaused();
        }
        return false;
    }

    public void togglePlay(FeedRecord item) {
        if (item == null) {
            return;
        }

        // Because `isCurrentItem` requires active playback, tapping a record that is still
        // downloading starts a fresh download instead of cancelling it.
        if (isCurrentItem(item)) {
            if (player != null) {
                player.stop();
            }
            updateItemState(currentItem, PlaybackState.NORMAL);
            currentItem = null;
        } else {
            // Stop playing the currently playing item
            if (isPlaying()) {
                if (player != null) {
                    player.stop();
                }
                updateItemState(currentItem, PlaybackState.NORMAL);
            } else if (currentItem != null) {
                updateItemState(currentItem, PlaybackState.NORMAL);
            }

            currentItem = item;

            // Clearing the old listener empties its record, so its later `onCompleted` cannot
            // start playback.
            if (downloadListener != null) {
                downloadListener.clear();
                downloadListener = null;
            }

            downloadListener = new DownloadListener();
            downloadListener.start(currentItem);
        }
    }

    /**
     * Does nothing unless audio is playing; a record that is only downloading stays current.
     */
    public void stopPlayback() {
        if (isPlaying()) {
            if (player != null) {
                player.pause();
                player.stop();
            }
            updateItemState(currentItem, PlaybackState.NORMAL);
            currentItem = null;
        }
    }

    private class DownloadListener implements BaseObject.Callback {

        private FeedRecord item;

        @Override
        public void onProgress(String transKey, long progress, long max) {

        }

        @Override
        public void onCompleted(String transKey, String resultPath) {
            Log.d("OnDownloadListener", "onComplete(), result = {}", resultPath);

            // Plays only when the downloaded record is still the current one; otherwise the path
            // is ignored.
            if (item != null && item.equals(currentItem)) {
                playFile(item, resultPath);
                clear();
            }
        }

        @Override
        public void onError(String transKey, int errorCode, String errorMessage) {
            Log.e("OnDownloadListener", "onError errorCode={},errorMessage={}", errorCode, errorMessage);

            // The failure is shown only for the current record; the listener is cleared in either
            // case.
            if (item != null && item.equals(currentItem)) {
                updateItemState(item, PlaybackState.NORMAL);
                currentItem = null;
                FragmentNavigator.showMessage(AppContext.getContext(), StringRes.audio_file_unavailable);
            }
            clear();
        }

        public void clear() {
            item = null;
        }

        public void start(FeedRecord data) {
            if (data == null) return;

            // The record is marked `DOWNLOAD` first; if it has no attached media, nothing else
            // runs and it stays in that state.
            updateItemState(data, PlaybackState.DOWNLOAD);
            item = data;

            MediaItem mr = TransactionMessages.getAttachedRecord(item.getFeed());
            if (mr != null && mr.hasMedia()) {
                mr.ensureMediaPath(this);
            }
        }
    }
}
