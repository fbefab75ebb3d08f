/*
 * Packages one update of an existing feed on a FeedLoaderImpl as a Request: file content, the
 * feed, plain and rich text, user ids, a flag, an extra string, a ChatMessage and the callback.
 * All fields are final and set once. The user id list and the callback are raw types, so their
 * element and result types go unchecked.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Feed;
import app.request.Request;

import java.util.List;

public final class CommentUpdateRequest implements Request {
    public final FeedLoaderImpl feedLoader;
    public final FileContent fileContent;
    public final Feed feed;
    public final String text;
    public final String richText;
    public final List userIds;
    public final boolean flag;
    public final String extra;
    public final ChatMessage chatMessage;
    public final ResultCallback callback;

    public CommentUpdateRequest(FeedLoaderImpl feedLoader, FileContent fileContent, Feed feed, String text, String richText, List userIds, boolean flag, String extra, ChatMessage chatMessage, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.fileContent = fileContent;
        this.feed = feed;
        this.text = text;
        this.richText = richText;
        this.userIds = userIds;
        this.flag = flag;
        this.extra = extra;
        this.chatMessage = chatMessage;
        this.callback = callback;
    }
}
