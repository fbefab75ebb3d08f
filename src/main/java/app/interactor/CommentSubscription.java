/*
 * Holds the arguments of one call on a FeedLoaderImpl about an existing feed, as an
 * app.callbacks.Action: plain and rich text, user ids, a flag, an extra string, file content, a
 * ChatMessage and the callback. All fields are final and set once. It has the same fields as
 * CommentUpdateRequest, with file content later in the constructor's order.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Feed;

import java.util.List;

public final class CommentSubscription implements app.callbacks.Action {
    public final FeedLoaderImpl feedLoader;
    public final Feed feed;
    public final String text;
    public final String richText;
    public final List userIds;
    public final boolean flag;
    public final String extra;
    public final FileContent fileContent;
    public final ChatMessage chatMessage;
    public final ResultCallback callback;

    public CommentSubscription(FeedLoaderImpl feedLoader, Feed feed, String text, String richText, List userIds, boolean flag, String extra, FileContent fileContent, ChatMessage chatMessage, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.feed = feed;
        this.text = text;
        this.richText = richText;
        this.userIds = userIds;
        this.flag = flag;
        this.extra = extra;
        this.fileContent = fileContent;
        this.chatMessage = chatMessage;
        this.callback = callback;
    }
}
