/*
 * Holds one comment call's arguments as an app.callbacks.Action rather than a Request: the
 * FeedLoaderImpl in account, plain and rich text, user ids, an extra string, a timestamp, file
 * content, a ChatMessage and the callback. All fields are final and set once.
 */
package app.interactor;

import app.content.FileContent;

import java.util.List;

public final class CommentPageRequest implements app.callbacks.Action {
    public final FeedLoaderImpl account;
    public final String text;
    public final String richText;
    public final List userIds;
    public final String extra;
    public final long timestamp;
    public final FileContent fileContent;
    public final ChatMessage chatMessage;
    public final ResultCallback callback;

    public CommentPageRequest(FeedLoaderImpl account, String text, String richText, List userIds, String extra, long timestamp, FileContent fileContent, ChatMessage chatMessage, ResultCallback callback) {
        this.account = account;
        this.text = text;
        this.richText = richText;
        this.userIds = userIds;
        this.extra = extra;
        this.timestamp = timestamp;
        this.fileContent = fileContent;
        this.chatMessage = chatMessage;
        this.callback = callback;
    }
}
