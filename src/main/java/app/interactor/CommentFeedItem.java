/*
 * Holds the arguments of one call on a FileImportInteractorImpl as a Request: file content, target
 * folder, name, path, an offset and count, an extra string, a flag, a position and the callback.
 * All fields are final and set once in the constructor, so an instance never changes what it
 * refers to.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Folder;
import app.request.Request;

public final class CommentFeedItem implements Request {
    public final FileImportInteractorImpl operation;
    public final FileContent fileContent;
    public final Folder folder;
    public final String name;
    public final String path;
    public final int offset;
    public final int count;
    public final String extra;
    public final boolean flag;
    public final int position;
    public final ResultCallback callback;

    public CommentFeedItem(FileImportInteractorImpl operation, FileContent fileContent, Folder folder, String name, String path, int offset, int count, String extra, boolean flag, int position, ResultCallback callback) {
        this.operation = operation;
        this.fileContent = fileContent;
        this.folder = folder;
        this.name = name;
        this.path = path;
        this.offset = offset;
        this.count = count;
        this.extra = extra;
        this.flag = flag;
        this.position = position;
        this.callback = callback;
    }
}
