package app.callbacks;

import app.protocol.Response;
import kotlin.jvm.functions.Function1;

/**
 * The step to run once a deferred file upload's response arrives.
 */
public final class DeferredGeotagBlock {
    private final Function1<Response, ?> block;

    public DeferredGeotagBlock(Function1<Response, ?> block) {
        this.block = block;
    }

    public void dispatch(Response response) {
        block.invoke(response);
    }
}
