/*
 * Binds one chat row, which shows either an audio clip player or rich text with a link preview,
 * depending on whether the item has media. Playback uses the shared ComposerView instance.
 * startPlayback stops any active clip, resolves the media path (reporting download progress) and
 * plays it with this holder as listener. The player's progress, complete and interrupt callbacks
 * store a PlaybackState and position on the bound ViewItem, and refreshPlaybackUi redraws from it.
 * Text rows render a link preview from the cache status and poll every 10 seconds while the
 * preview is still loading. playingMessage records the clip this holder started and is cleared
 * when playback stops, completes or fails.
 */
package app.chat.item;

import app.composer.ComposerView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.actionobject.BaseFlowViewHolder;
import app.model.ViewItem;
import app.model2.BaseObject;
import app.model2.MediaItem;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.Placeholders;
import app.res.ViewIds2;
import app.color.ThemeColors;
import app.util2.ImageLoader;
import app.util2.TextFormatter;
import app.util2.UiUtils;
import app.util2.UrlPreviewUtil;

import core.AppContext;

import app.link.LinkInfo;

import app.util2.TimeFormatter;

import contact.PlaybackState;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class AudioMessageHolder extends BaseFlowViewHolder<MediaItem> implements ComposerView.FileListItem {
    /**
     * Link preview card. It is hidden when the cache status is 4 and shown when a cached preview
     * exists.
     */
    public ConstraintLayout previewContainer;
    public ConstraintLayout statusLayout;
    public ConstraintLayout previewLayout;
    /**
     * May be null. Content clicks are forwarded only when it is set.
     */
    private ContentClickCallback clickListener;
    private FlexibleRichTextView contentText;
    private AppCompatTextView statusText;
    private AppCompatTextView titleText;
    private AppCompatTextView subtitleText;
    private ImageView thumbnail;
    private ImageView placeholderImage;
    private ImageView statusIcon;
    private ProgressBar statusProgress;
    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar downloadProgress;
    private ProgressBar playbackProgress;
    private TextView timeText;
    /**
     * Wrapper for the bound item, built in bindItem. Its group holds the PlaybackState, its
     * timestamp gives the idle time label, and its position and weight hold bar progress and
     * remaining time while playing.
     */
    private ViewItem audioMessage;

    public AudioMessageHolder(Context context, View view, BaseFlowViewHolder.ActionListener actionListener,
                              ContentClickCallback callback, HolderHost clickCallback, View.OnClickListener onClickListener) {
        // Delegates with enabled set to false.
        this(context, view, actionListener, callback, clickCallback, onClickListener, false);
    }

    public AudioMessageHolder(Context context, View view, BaseFlowViewHolder.ActionListener actionListener,
                              ContentClickCallback callback, HolderHost clickCallback, View.OnClickListener onClickListener, boolean enabled) {
        super(context, view, actionListener, enabled);
        contentText = view.findViewById(ViewIds2.richTextContent);
        contentText.setImgClickable(true);
        contentText.setTextColor(ThemeColors.getViewColor(contentText, ColorRes.colorText));
        // Content width and max width are both the display width minus 32 dp of margin.
        contentText.setContentWidth((int) FragmentNavigator.getDisplaySize(this.context).width - FragmentNavigator.dpToPx(context, 32.0f));
        contentText.setMaxWidth((int) FragmentNavigator.getDisplaySize(this.context).width - FragmentNavigator.dpToPx(context, 32.0f));
        contentText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (AudioMessageHolder.this.clickListener != null) {
                    AudioMessageHolder.this.clickListener.onContentClick(v);
                }
            }

            @Override
            public void onImageClick(ImageView imageView) {
                FragmentNavigator.openImage(AudioMessageHolder.this.context, imageView);
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Forwards the long-press to the whole row, so the row's own long-click handling
                // runs, and consumes the event.
                view.performLongClick();
                return true;
            }

            // Secondary clicks and link clicks are ignored here.
            @Override
            public void onSecondaryClick(View v) {
            }

            @Override
            public void onLinkClick(LinkInfo linkInfo) {
            }
        });
        contentText.setOnLongClickListener(v -> forwardLongClick(view, v));

        // 初始化链接预览UI元素
        previewContainer = view.findViewById(ViewIds2.linkPreviewContainer);
        statusLayout = view.findViewById(ViewIds2.linkPreviewStatusLayout);
        previewLayout = view.findViewById(ViewIds2.linkPreviewContentLayout);
        statusText = view.findViewById(ViewIds2.linkPreviewStatusText);
        titleText = view.findViewById(ViewIds2.linkPreviewTitle);
        subtitleText = view.findViewById(ViewIds2.linkPreviewSubtitle);
        thumbnail = view.findViewById(ViewIds2.linkPreviewThumbnail);
        placeholderImage = view.findViewById(ViewIds2.linkPreviewPlaceholder);
        statusIcon = view.findViewById(ViewIds2.linkPreviewStatusIcon);
        statusProgress = view.findViewById(ViewIds2.linkPreviewStatusProgress);

        // 初始化音频预览UI元素
        audioLayout = view.findViewById(ViewIds2.audioLayout);
        playButton = view.findViewById(ViewIds2.audioPlayButton);
        downloadProgress = view.findViewById(ViewIds2.audioDownloadProgress);
        playbackProgress = view.findViewById(ViewIds2.audioPlaybackProgress);
        timeText = view.findViewById(ViewIds2.audioTimeText);
        clickListener = callback;
    }

    /**
     * True only when this holder's recorded clip equals the given item and the shared player is
     * active.
     */
    private boolean isPlaying(ViewItem messageItem) {
        return playingMessage != null && playingMessage.equals(messageItem) &&
                ComposerView.getInstance(AppContext.getContext()).isActive();
    }

    /**
     * True when the shared player is active for any row, not only this one.
     */
    private boolean isPlayerActive() {
        return ComposerView.getInstance(AppContext.getContext()).isActive();
    }

    private static boolean forwardLongClick(View view, View v) {
        view.performLongClick();
        return true;
    }

    private void onPlayClick(View view) {
        startPlayback(view, audioMessage);
    }

    /**
     * A malformed URL only prints the stack trace, and nothing opens.
     */
    private static void openLink(UrlPreviewUtil.LinkPreview preview, View v) {
        try {
            FragmentNavigator.openUrl(AppContext.getContext(), new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of previewPoll, so a delayed poll simply rebinds the preview from the current item.
     */
    private void rebindLinkPreview() {
        bindLinkPreview();
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        super.setSelectMode(selectMode);
    }

    @Override
    public void bindItem(MediaItem messageItem) {
        super.bindItem(messageItem);
        // Rebuilt on every bind from item, read after super.bindItem returns. Any play state
        // refers to the newly bound message.
        audioMessage = ViewItem.of(item);
    }

    /**
     * Works as a toggle. Tapping the clip this row is playing stops it and resets the row.
     * Otherwise any active playback is stopped, then the media path is resolved and played. A null
     * item is ignored.
     */
    private void startPlayback(View view, ViewItem messageItem) {
        if (messageItem == null) {
            return;
        }
        // The shared player is fetched again on every tap rather than kept from an earlier bind.
        this.audioPlayer = ComposerView.getInstance(AppContext.getContext());
        if (isPlaying(messageItem)) {
            ComposerView player = this.audioPlayer;
            if (player != null) {
                player.stop();
            }
            setPlayState(PlaybackState.NORMAL);
            this.playingMessage = null;
            return;
        }
        // Another clip is active, so it is stopped first. resetPlayingItem clears only this
        // holder's own record.
        if (isPlayerActive()) {
            ComposerView player = this.audioPlayer;
            if (player != null) {
                player.stop();
            }
            resetPlayingItem();
        }
        // Recorded before the path is known, so onError can clear it if the download fails.
        this.playingMessage = messageItem;
        messageItem.getItem().ensureMediaPath(new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                if (AudioMessageHolder.this.audioPlayer != null) {
                    // The listener is attached just before play, so the player's progress and
                    // completion callbacks reach this holder.
                    AudioMessageHolder.this.audioPlayer.setListener(AudioMessageHolder.this);
                    AudioMessageHolder.this.audioPlayer.play(path);
                }
            }

            @Override
            public void onProgress(String id, long bytes, long total) {
                // Every progress report sets the DOWNLOAD state and redraws the row.
                AudioMessageHolder.this.setPlayState(PlaybackState.DOWNLOAD);
            }

            @Override
            public void onError(String id, int errorCode, String message) {
                // Logged, then the row returns to the normal state and playingMessage is cleared.
                Log.e("OnDownloadListener", "downloadMediaPath errorCode={},message={}", errorCode, message);
                AudioMessageHolder.this.setPlayState(PlaybackState.NORMAL);
                AudioMessageHolder.this.playingMessage = null;
            }
        });
    }

    /**
     * Does nothing when this holder has no recorded clip.
     */
    private void resetPlayingItem() {
        ViewItem viewItem = this.playingMessage;
        if (viewItem != null) {
            setPlayState(PlaybackState.NORMAL);
            this.playingMessage = null;
        }
    }

    /**
     * Cancels any queued poll first, so at most one poll is pending per holder. Status 4 hides the
     * card, 1 shows a spinner and polls, and 2 shows a status icon. Any other status shows title,
     * subtitle and image. If no cached preview exists and the status is not 4, the card's
     * visibility is left as it was.
     */
    private void bindLinkPreview() {
        previewHandler.removeCallbacks(previewPoll);
        final UrlPreviewUtil.LinkPreview linkPreview;
        int cacheStatus = UrlPreviewUtil.getCacheStatus(item);
        if (cacheStatus == 4) {
            previewContainer.setVisibility(View.GONE);
        } else if ((linkPreview = UrlPreviewUtil.readCachedPreview(item)) != null) {
            previewContainer.setVisibility(View.VISIBLE);
            previewContainer.setOnClickListener(v -> openLink(linkPreview, v));
            if (cacheStatus == 1) {
                // Preview still loading: show progress and check again in 10 s
                statusLayout.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.GONE);
                statusProgress.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusText.setText(UrlPreviewUtil.extractHost(linkPreview.getUrl()));
                statusText.setTextColor(ThemeColors.getViewColor(statusText, ColorRes.colorAccent));
                // Polls by rebinding from whatever item the holder holds 10 000 ms later. Each
                // rebind cancels any pending poll, and one that still sees status 1 schedules the
                // next poll. The Handler uses the constructing thread's Looper.
                previewHandler.postDelayed(previewPoll, 10000L);
            } else if (cacheStatus == 2) {
                // Status 2 shows the host with an icon instead of a spinner, in the normal text
                // colour.
                statusLayout.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.GONE);
                statusText.setText(UrlPreviewUtil.extractHost(linkPreview.getUrl()));
                statusText.setTextColor(ThemeColors.getViewColor(statusText, ColorRes.colorText));
            } else {
                statusLayout.setVisibility(View.GONE);
                previewLayout.setVisibility(View.VISIBLE);
                if (titleText != null) titleText.setText(linkPreview.getTitle());
                if (subtitleText != null) subtitleText.setText(linkPreview.getSubtitle());
                // A null or empty image URL shows the placeholder icon instead of loading a
                // thumbnail.
                if (TextUtils.isEmpty(linkPreview.getImage())) {
                    thumbnail.setVisibility(View.GONE);
                    placeholderImage.setVisibility(View.VISIBLE);
                    placeholderImage.setImageResource(DrawableIds.linkPreviewPlaceholderIcon);
                } else {
                    thumbnail.setVisibility(View.VISIBLE);
                    placeholderImage.setVisibility(View.GONE);
                    ImageLoader.loadImageWithResource(linkPreview.getImage(), thumbnail, Placeholders.defaultThumbnail);
                }
            }

            // Dark mode on Android 10 (API 29) and later overrides the colours. The cast requires
            // the container background to be a GradientDrawable.
            if (AndroidUtils.isDarkMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GradientDrawable bg = (GradientDrawable) previewContainer.getBackground();
                bg.setColor(AppContext.getColor(ColorRes2.colorPreviewBackground));
                previewContainer.setBackground(bg);
                if (titleText != null) titleText.setTextColor(Color.WHITE);
                if (subtitleText != null) subtitleText.setTextColor(Color.WHITE);
                statusText.setTextColor(Color.WHITE);
                placeholderImage.setColorFilter(AppContext.getColor(ColorRes2.colorPreviewIcon));
                statusIcon.setColorFilter(AppContext.getColor(ColorRes2.colorPreviewIcon));
            }
        }
    }

    /**
     * The state is stored on audioMessage, so bindItem must have run before any playback callback
     * arrives.
     */
    private void setPlayState(PlaybackState playState) {
        audioMessage.setGroup(playState);
        refreshPlaybackUi();
    }

    /**
     * Acts only while the shared player is active: it pauses, stops, resets the row and clears the
     * record.
     */
    public void releasePlayer() {
        if (audioPlayer != null && audioPlayer.isActive()) {
            audioPlayer.pause();
            audioPlayer.stop();
            setPlayState(PlaybackState.NORMAL);
            playingMessage = null;
        }
    }

    /**
     * Applied in updateViews only when nonzero; likewise ellipsize is applied only when non-null.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    private ComposerView audioPlayer;
    private ViewItem playingMessage;
    private final Handler previewHandler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in bindLinkPreview cancels exactly the
     * pending poll.
     */
    private final Runnable previewPoll = this::rebindLinkPreview;

    /**
     * A missing wrapper or null state is drawn as NORMAL with time 0. NORMAL shows the clip length
     * as m:ss and sizes the bar from that length. DOWNLOAD adds the spinner. PLAYING shows the
     * pause icon, the stored percentage and the remaining time. Any other state blanks the icon
     * and shows "0".
     */
    public void refreshPlaybackUi() {
        long timestamp = 0;
        PlaybackState playState = null;
        if (audioMessage != null) {
            playState = audioMessage.getGroup();
            timestamp = audioMessage.getTimestamp();
        }
        if (downloadProgress != null) {
            // The spinner is hidden up front, and only the DOWNLOAD branch shows it again.
            downloadProgress.setVisibility(View.GONE);
        }

        if (playState == null) {
            playState = PlaybackState.NORMAL;
        }

        if (playState == PlaybackState.NORMAL) {
            playButton.setImageResource(DrawableIds.audioPlayIcon);
            String timeString = TimeFormatter.format(timestamp, "m:ss");
            timeText.setText(timeString);
            ViewGroup.LayoutParams layoutParams = playbackProgress.getLayoutParams();
            layoutParams.width = UiUtils.getIndicatorWidth(timestamp);
            playbackProgress.setLayoutParams(layoutParams);
            playbackProgress.setProgress(0);
        } else if (playState == PlaybackState.DOWNLOAD) {
            playButton.setImageResource(DrawableIds.audioPlayIcon);
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            String timeString = TimeFormatter.format(timestamp, "m:ss");
            timeText.setText(timeString);
            playbackProgress.setProgress(0);
        } else if (playState == PlaybackState.PLAYING) {
            playButton.setImageResource(DrawableIds.audioPauseIcon);
            if (audioMessage != null) {
                playbackProgress.setProgress(audioMessage.getPosition());
                String timeString = TimeFormatter.format((long) audioMessage.getWeight(), "m:ss");
                timeText.setText(timeString);
            }
        } else {
            playButton.setImageResource(0);
            timeText.setText("0");
            playbackProgress.setProgress(0);
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.GONE);
            }
        }

        if (playState == PlaybackState.PLAYING) {
            // The shared playback flag is set while this row is playing and is reset only by
            // the row that holds the playing message.
            AppContext.getPlaybackController().setPlaybackActive(true);
        } else if (playingMessage != null) {
            AppContext.getPlaybackController().setPlaybackActive(false);
        }
    }

    @Override
    public void onProgress(float duration, float position) {
        setPlayState(PlaybackState.PLAYING);
        if (playingMessage != null) {
            // Less than 400 remaining: show the bar as full
            if (duration - position < 400.0f) {
                // Example: duration 5000 and position 4700 leave 300, which is under 400, so the
                // position becomes 100 and the remaining time 0.
                playingMessage.setPosition((int) (duration * 100.0f / duration));
                playingMessage.setWeight(0.0f);
            } else {
                // Example: duration 5000 and position 1000 give position 20 and remaining time
                // 4000.
                playingMessage.setPosition((int) (100.0f * position / duration));
                playingMessage.setWeight(duration - position);
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onComplete() {
        setPlayState(PlaybackState.NORMAL);
        // Completion also clears the record, so the next tap starts playback again.
        playingMessage = null;
    }

    @Override
    public void onInterrupted() {
        // Unlike onComplete, the recorded clip is kept here.
        setPlayState(PlaybackState.NORMAL);
    }

    @Override
    public void updateViews(int position) {
        super.updateViews(position);
        if (item != null) {
            // The base class's body view is always hidden, because this row draws its own content.
            if (bodyView != null) bodyView.setVisibility(View.GONE);
            if (item.hasMedia()) {
                audioLayout.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.GONE);
                refreshPlaybackUi();
                // The listener is set again on every update, and a tap plays whatever audioMessage
                // is currently bound.
                playButton.setOnClickListener(v -> onPlayClick(v));
            } else {
                contentText.setVisibility(View.VISIBLE);
                if (maxLines != 0) {
                    contentText.setMaxLines(maxLines);
                }
                if (ellipsize != null) {
                    contentText.setEllipsize(ellipsize);
                }
                String text = TextFormatter.format(item);
                // Marker appended to edited messages
                if (item.isModified()) {
                    // The literal marker is appended to the text of modified messages before it is
                    // handed to the rich text view.
                    text = text + "~!@#_EDIT_TAG_~!@#";
                }
                contentText.setText(text);
                // Link previews are rendered only for rows without media.
                bindLinkPreview();
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Item clicks are deliberately ignored for this row.
     */
    @Override
    public void onItemClick(View view, int position) {
    }

    public interface HolderHost {
    }

    public interface ContentClickCallback {
        void onContentClick(View view);
    }
}
