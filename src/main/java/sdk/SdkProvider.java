package sdk;

import app.client.SdkClient;
import core.AppContext;

/** Hands out the client of the server. */
public final class SdkProvider {

    private SdkProvider() {
    }

    public static SdkClient getSdk() {
        return AppContext.getSdkClient();
    }
}
