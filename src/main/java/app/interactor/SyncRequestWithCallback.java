/*
 * Carries one sync request that implements SyncCallback: the same data as SyncRequest, but with a
 * request id in place of the title. All fields are public, final and set only by the constructor.
 */
package app.interactor;

import java.util.List;

import app.callbacks.SyncCallback;
import app.content.FileContent;
import app.model2.MediaItem;

public final class SyncRequestWithCallback implements SyncCallback {
    public final FeedLoaderImpl handler;
    public final String requestId;
    public final String tag;
    public final List items;
    public final String token;
    public final long timestamp;
    public final MediaItem mediaItem;
    public final FileContent content;
    public final ChatMessage message;
    public final ResultCallback callback;

    /**
     * Stores the given references as they are, so later changes to the list or content show
     * through these fields.
     */
    public SyncRequestWithCallback(FeedLoaderImpl syncHandler, String requestId, String tag, List list, String token, long timestamp, MediaItem mediaItem, FileContent fileContent, ChatMessage chatMessage, ResultCallback resultCallback) {
        this.handler = syncHandler;
        this.requestId = requestId;
        this.tag = tag;
        this.items = list;
        this.token = token;
        this.timestamp = timestamp;
        this.mediaItem = mediaItem;
        this.content = fileContent;
        this.message = chatMessage;
        this.callback = resultCallback;
    }
}
