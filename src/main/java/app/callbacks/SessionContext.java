package app.callbacks;

import app.client.SdkClient;
import core.AppContext;

/**
 * The session requests go out on: the signed-in client. Interactors are handed it before use
 * (ItemInteractor.sendRequest).
 */
public final class SessionContext {

    private SessionContext() {
    }

    public static SdkClient getCurrent() {
        return AppContext.getSdkClient();
    }
}
