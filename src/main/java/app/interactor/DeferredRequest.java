/*
 * Holds a FileImportInteractorImpl, a FileContentImpl, a flag, a Kotlin one-argument function, an
 * AtomicReference and a tag, and exposes them as a FeedInfo. The constructor only stores them and
 * checks nothing, so any reference may be null.
 */
package app.interactor;

import feed.FeedInfo;

import app.content.FileContentImpl;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

public final class DeferredRequest implements FeedInfo {
    public final FileImportInteractorImpl owner;
    public final FileContentImpl request;
    public final boolean resendFlag;
    public final Function1 scope;
    /**
     * Raw-typed and shared by reference, so every holder of this object reads and sets the same
     * value.
     */
    public final AtomicReference result;
    public final String tag;

    public DeferredRequest(FileImportInteractorImpl owner, FileContentImpl request, boolean resendFlag, Function1 scope, AtomicReference result, String tag) {
        super();
        this.owner = owner;
        this.request = request;
        this.resendFlag = resendFlag;
        this.scope = scope;
        this.result = result;
        this.tag = tag;
    }
}
