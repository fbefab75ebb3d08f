/*
 * Holds the arguments of one call on a FileImportInteractorImpl as a Request: file content,
 * folder, name, path, a start and end time, text, an extra string, a size, a flag and the
 * callback. All fields are final and set once. CommentTask carries the same data minus the size,
 * plus an id and a shared result holder.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Folder;
import app.request.Request;

public final class CommentSyncTask implements Request {
    public final FileImportInteractorImpl operation;
    public final FileContent fileContent;
    public final Folder folder;
    public final String name;
    public final String path;
    public final long startTime;
    public final long endTime;
    public final String text;
    public final String extra;
    public final long size;
    public final boolean flag;
    public final ResultCallback callback;

    public CommentSyncTask(FileImportInteractorImpl operation, FileContent fileContent, Folder folder, String name, String path, long startTime, long endTime, String text, String extra, long size, boolean flag, ResultCallback callback) {
        this.operation = operation;
        this.fileContent = fileContent;
        this.folder = folder;
        this.name = name;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
        this.extra = extra;
        this.size = size;
        this.flag = flag;
        this.callback = callback;
    }
}
