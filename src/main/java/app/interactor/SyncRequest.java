/*
 * Holds the data for one feed sync step (loader, content, tag, title, item list, token, timestamp,
 * media item, message and result callback) in public final fields set only by the constructor.
 */
package app.interactor;

import java.util.List;

import feed.FeedInfo;
import app.content.FileContent;
import app.model2.MediaItem;

public final class SyncRequest implements FeedInfo {
    public final FeedLoaderImpl handler;
    public final FileContent content;
    public final String tag;
    public final String title;
    /**
     * Raw List and raw ResultCallback leave element and result types unchecked at compile time.
     */
    public final List items;
    public final String token;
    public final long timestamp;
    public final MediaItem mediaItem;
    public final ChatMessage message;
    public final ResultCallback callback;

    public SyncRequest(FeedLoaderImpl syncHandler, FileContent fileContent, String tag, String title, List list, String token, long timestamp, MediaItem mediaItem, ChatMessage chatMessage, ResultCallback resultCallback) {
        this.handler = syncHandler;
        this.content = fileContent;
        this.tag = tag;
        this.title = title;
        this.items = list;
        this.token = token;
        this.timestamp = timestamp;
        this.mediaItem = mediaItem;
        this.message = chatMessage;
        this.callback = resultCallback;
    }
}
