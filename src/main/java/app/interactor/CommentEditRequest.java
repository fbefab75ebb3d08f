/*
 * Packages one edit call on a FeedLoaderImpl as a Request: file content, a name, a path, a MIME
 * type and an extra string, with the callback to answer. All fields are final and set once.
 */
package app.interactor;

import app.content.FileContent;
import app.request.Request;

public final class CommentEditRequest implements Request {
    public final FeedLoaderImpl feedLoader;
    public final FileContent fileContent;
    public final String name;
    public final String path;
    public final String mimeType;
    public final String extra;
    public final ResultCallback callback;

    public CommentEditRequest(FeedLoaderImpl feedLoader, FileContent fileContent, String name, String path, String mimeType, String extra, ResultCallback callback) {
        this.feedLoader = feedLoader;
        this.fileContent = fileContent;
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.extra = extra;
        this.callback = callback;
    }
}
