/*
 * Packages one delete call on a FeedLoaderImpl as a Request: the feed, its file content, an extra
 * string and the callback. All fields are final and set once in the constructor.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Feed;
import app.request.Request;

public final class CommentDeleteRequest implements Request {
    public final FeedLoaderImpl feedLoader;
    public final FileContent fileContent;
    public final Feed feed;
    public final String extra;
    public final ResultCallback callback;

    public CommentDeleteRequest(FeedLoaderImpl feedLoader, FileContent fileContent, Feed feed, String extra, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.fileContent = fileContent;
        this.feed = feed;
        this.extra = extra;
        this.callback = callback;
    }
}
