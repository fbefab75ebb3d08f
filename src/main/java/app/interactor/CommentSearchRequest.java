/*
 * Holds the arguments of one call on a FeedLoaderImpl as an app.callbacks.Action: plain and rich
 * text, user ids, an extra string, a base object, file content, a ChatMessage and the callback.
 * All fields are final and set once, and the user id list is stored as given, not copied.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.BaseObject;

import java.util.List;

public final class CommentSearchRequest implements app.callbacks.Action {
    public final FeedLoaderImpl feedLoader;
    public final String text;
    public final String richText;
    public final List userIds;
    public final String extra;
    public final BaseObject baseObject;
    public final FileContent fileContent;
    public final ChatMessage chatMessage;
    public final ResultCallback callback;

    public CommentSearchRequest(FeedLoaderImpl feedLoader, String text, String richText, List userIds, String extra, BaseObject baseObject, FileContent fileContent, ChatMessage chatMessage, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.text = text;
        this.richText = richText;
        this.userIds = userIds;
        this.extra = extra;
        this.baseObject = baseObject;
        this.fileContent = fileContent;
        this.chatMessage = chatMessage;
        this.callback = callback;
    }
}
