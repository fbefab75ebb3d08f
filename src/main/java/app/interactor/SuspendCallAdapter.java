/*
 * Holds the arguments of a runDeferredCreateClipFile call so that it can run once a FileContent is
 * available. The constructor captures the import target, folder, file details, binder and entry
 * ids, offset, folder flag and result callback. invoke later passes all of them, plus the supplied
 * content, to FileImportInteractorImpl.runDeferredCreateClipFile.
 */
package app.interactor;

import app.content.FileContent;
import app.model2.Folder;
import kotlin.jvm.functions.Function1;

/**
 * Implements the raw Function1, so invoke takes and returns a plain Object and the cast to
 * FileContent is checked only at run time.
 */
public final class SuspendCallAdapter implements Function1 {
    public final FileImportInteractorImpl target;
    public final Folder entity;
    public final String path;
    public final String name;
    public final long timestamp;
    public final long length;
    public final String binderId;
    public final String entryId;
    public final long offset;
    public final boolean isFolder;
    public final ResultCallback callback;

    public SuspendCallAdapter(FileImportInteractorImpl target, Folder entity,
                       String path, String name, long timestamp, long length, String binderId, String entryId,
                       long offset, boolean isFolder, ResultCallback callback) {
        this.target = target;
        this.entity = entity;
        this.path = path;
        this.name = name;
        this.timestamp = timestamp;
        this.length = length;
        this.binderId = binderId;
        this.entryId = entryId;
        this.offset = offset;
        this.isFolder = isFolder;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("all")
    public final Object invoke(Object content) {
        // content must be a FileContent. Anything else throws ClassCastException. The return value is
        // whatever runDeferredCreateClipFile returns.
        return FileImportInteractorImpl.runDeferredCreateClipFile(this.target, this.entity, this.path, this.name, this.timestamp, this.length, this.binderId, this.entryId, this.offset, this.isFolder, this.callback, (FileContent) content);
    }
}
