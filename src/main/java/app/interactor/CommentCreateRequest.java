/*
 * Packages one comment-creation call on a FeedLoaderImpl as a Request: file content, plain and
 * rich text, user ids, an extra string, the base object and a ChatMessage, with the callback to
 * answer. All fields are final and assigned once.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.BaseObject;
import app.request.Request;

import java.util.List;

public final class CommentCreateRequest implements Request {
    public final FeedLoaderImpl feedLoader;
    public final FileContent fileContent;
    public final String text;
    public final String richText;
    /**
     * This raw List is stored as given, not copied, so later changes by the caller show through.
     */
    public final List userIds;
    public final String extra;
    public final BaseObject baseObject;
    public final ChatMessage chatMessage;
    public final ResultCallback callback;

    public CommentCreateRequest(FeedLoaderImpl feedLoader, FileContent fileContent, String text, String richText, List userIds, String extra, BaseObject baseObject, ChatMessage chatMessage, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.fileContent = fileContent;
        this.text = text;
        this.richText = richText;
        this.userIds = userIds;
        this.extra = extra;
        this.baseObject = baseObject;
        this.chatMessage = chatMessage;
        this.callback = callback;
    }
}
