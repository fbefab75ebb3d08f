package app.interactor;

import app.content.FileContentImpl;
import kotlin.jvm.functions.Function1;

/**
 * Holds a deferred call's content and the step that sends it once the uploader is done.
 */
public final class AsyncTaskHelperImpl {
    public final FileContentImpl content;
    public final Function1 block;

    public AsyncTaskHelperImpl(FileContentImpl content, Function1 block) {
        this.content = content;
        this.block = block;
    }
}
