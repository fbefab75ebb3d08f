/*
 * Holds the arguments of one call on a FileImportInteractorImpl as a Request: file content, an id,
 * folder, name, path, start and end time, text, an extra string, a flag and the callback. All
 * fields are final and set once in the constructor.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Folder;
import app.request.Request;

import java.util.concurrent.atomic.AtomicReference;

public final class CommentTask implements Request {
    public final FileImportInteractorImpl operation;
    public final FileContent fileContent;
    public final String id;
    public final Folder folder;
    public final String name;
    public final String path;
    public final long startTime;
    public final long endTime;
    public final String text;
    public final String extra;
    public final boolean flag;
    public final ResultCallback callback;
    /**
     * This is the same AtomicReference object the creator passed in, so a value stored through
     * this field is seen by every holder of the reference, across threads too.
     */
    public final AtomicReference result;

    public CommentTask(FileImportInteractorImpl operation, FileContent fileContent, String id, Folder folder, String name, String path, long startTime, long endTime, String text, String extra, boolean flag, ResultCallback callback, AtomicReference result) {
        this.operation = operation;
        this.fileContent = fileContent;
        this.id = id;
        this.folder = folder;
        this.name = name;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
        this.extra = extra;
        this.flag = flag;
        this.callback = callback;
        this.result = result;
    }
}
