/*
 * Carries, unchanged, the arguments of one attach call on a FeedLoaderImpl, packaged as a Request:
 * file content, feed, text, timestamp, an extra string and a base object, plus the callback to
 * answer. Every field is final and is set once in the constructor.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.BaseObject;
import app.model2.Feed;
import app.request.Request;

public final class CommentAttachRequest implements Request {
    public final FeedLoaderImpl feedLoader;
    public final FileContent fileContent;
    public final Feed feed;
    public final String text;
    public final long timestamp;
    public final String extra;
    public final BaseObject baseObject;
    public final ResultCallback callback;

    public CommentAttachRequest(FeedLoaderImpl feedLoader, FileContent fileContent, Feed feed, String text, long timestamp, String extra, BaseObject baseObject, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.fileContent = fileContent;
        this.feed = feed;
        this.text = text;
        this.timestamp = timestamp;
        this.extra = extra;
        this.baseObject = baseObject;
        this.callback = callback;
    }
}
