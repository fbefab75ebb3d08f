/*
 * Carries every argument of one deferred FileImportInteractorImpl upload in final fields, so the
 * call can be made later with the same content, request id, folder, path, name, post flag and
 * callback.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.content.FileContentImpl;
import app.model2.Folder;

/**
 * Holds the arguments of a deferred uploadResourceFile call, handed to the content uploader.
 */
public final class AsyncTaskImpl {
    public final FileImportInteractorImpl owner;
    public final FileContentImpl content;
    public final String requestId;
    public final Folder folder;
    public final String path;
    public final String name;
    public final boolean shouldPost;
    public final ResultCallback callback;
    /**
     * This field shares the AtomicReference it was given, so anyone holding that same reference
     * sees a value set through it.
     */
    public final AtomicReference result;

    public AsyncTaskImpl(FileImportInteractorImpl owner, FileContentImpl content, String requestId, Folder folder, String path,
                         String name, boolean shouldPost, ResultCallback callback, AtomicReference result) {
        this.owner = owner;
        this.content = content;
        this.requestId = requestId;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.shouldPost = shouldPost;
        this.callback = callback;
        this.result = result;
    }
}
