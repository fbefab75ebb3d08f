/*
 * Shows one record's audio playback in a chat row: the play or recording icon, the duration text,
 * a loading spinner and a progress bar. `bind` reads the record's `PlaybackInfo`, treats a missing
 * state as `NORMAL`, and sets all four views for that state; `updateProgress` simply binds again.
 * Each bind tags the row, the icon and the progress bar with the record it shows. The `selected`
 * flag, set separately, keeps `bind` from resizing the progress bar while the record is idle.
 */
package app.actionobject;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.DrawableIds;
import app.res.ViewIds2;

import app.util2.UiUtils;

import org.apache.commons.lang3.time.DurationFormatUtils;

import contact.FeedRecord;
import contact.PlaybackState;

import common.PlaybackInfo;

/**
 * A holder class for the audio layout
 */
public class AudioItemViewHolder {

    /**
     * Icon view switched between play, playing and recording images; public so callers can reach
     * the row's control.
     */
    public final ImageView imageView;
    /** The row the audio views are in; tagged with the record it shows. */
    public final View contentView;
    private final TextView durationText;
    private final ProgressBar playingBar;
    private final ProgressBar progressBar;
    /**
     * When true, a `NORMAL`-state bind leaves the progress bar's width as it is; it only takes
     * effect on the next `bind`.
     */
    private boolean selected = false;

    /**
     * The loading spinner may be missing from the layout, so every use of `playingBar` below
     * checks it for null.
     */
    public AudioItemViewHolder(View convertView) {
        contentView = convertView;
        imageView = convertView.findViewById(ViewIds2.audio_play_icon);
        playingBar = convertView.findViewById(ViewIds2.audio_loading);
        progressBar = convertView.findViewById(ViewIds2.audio_progress);
        durationText = convertView.findViewById(ViewIds2.audio_duration);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Expanded, the row shows its player (a quoted voice message is shown in full). */
    public void setExpanded(boolean expanded) {
        contentView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setDurationColor(int color) {
        // The duration view may be absent from the layout, so the colour is only set when it
        // exists.
        if (durationText != null) {
            durationText.setTextColor(color);
        }
    }

    /** Redraws the playback of the record the row shows (its progress while playing). */
    public void updateProgress(FeedRecord item) {
        bind(item);
    }

    public void bind(FeedRecord item) {
        PlaybackInfo playbackInfo = item.getPlaybackInfo();

        // With no playback info the views are not touched, so the row keeps whatever it showed
        // before.
        if (playbackInfo == null)
            return;

        // In the idle and download states this value is shown as the length; during playback the
        // manager stores the remaining time here.
        long milliseconds = playbackInfo.getTime();

        PlaybackState state = playbackInfo.getState() == null ? PlaybackState.NORMAL : playbackInfo.getState();

        // For server feeds the idle state hides the spinner; for any other feed it stays visible.
        boolean isread = item.getFeed() != null && item.getFeed().isServerFeed();


        // Tag the views with the item
        contentView.setTag(item);
        imageView.setTag(item);
        progressBar.setTag(item);

        // Set the image resource according to the playing state.
        if (state == PlaybackState.NORMAL) {
            imageView.setImageResource(DrawableIds.ic_audio_play);
            // Minutes are not capped at 59 because the pattern has no hour field, e.g. 65000 ms
            // shows "1:05" and 3725000 ms shows "62:05".
            durationText.setText(DurationFormatUtils.formatDuration(milliseconds, "m:ss"));

            if (!selected) {
                // Size the progress bar by the duration
                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                // The bar's width grows with the clip length, as computed by `UiUtils`, so longer
                // clips get longer bars.
                params.width = UiUtils.getIndicatorWidth(milliseconds);
                progressBar.setLayoutParams(params);
            }

            progressBar.setProgress(0);
            if (playingBar != null) {
                playingBar.setVisibility(isread ? View.GONE : View.VISIBLE);
            }
        } else if (state == PlaybackState.DOWNLOAD) {
            // While downloading, the play icon stays and the spinner is forced visible.
            imageView.setImageResource(DrawableIds.ic_audio_play);
            if (playingBar != null) {
                playingBar.setVisibility(View.VISIBLE);
            }
            durationText.setText(DurationFormatUtils.formatDuration(milliseconds, "m:ss"));
            progressBar.setProgress(0);
        } else if (state == PlaybackState.PLAYING) {
            imageView.setImageResource(DrawableIds.ic_audio_playing);
            if (playingBar != null) {
                playingBar.setVisibility(View.GONE);
            }
            // The progress is a percentage from 0 to 100, and the text shows the full duration
            // instead of the remaining time.
            progressBar.setProgress(playbackInfo.getProgress());
            durationText.setText(DurationFormatUtils.formatDuration((long) playbackInfo.getDuration(), "m:ss"));
        } else if (state == PlaybackState.RECORDING) {
            imageView.setImageResource(DrawableIds.ic_audio_recording);
            if (playingBar != null) {
                playingBar.setVisibility(View.GONE);
            }
            progressBar.setProgress(playbackInfo.getProgress());
            durationText.setText(DurationFormatUtils.formatDuration((long) playbackInfo.getDuration(), "m:ss"));
        } else {
            // Any other state clears the icon (resource 0), shows "0" and hides the spinner.
            imageView.setImageResource(0);
            durationText.setText("0");
            progressBar.setProgress(0);
            if (playingBar != null) {
                playingBar.setVisibility(View.GONE);
            }
        }
    }

}
