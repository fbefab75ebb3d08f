package com.belrazo.mepwl;

import app.client.SdkClient;
import org.junit.rules.ExternalResource;

/** Signs out of the stand-in server before a test and after it. */
public class SignedOut extends ExternalResource {
    @Override
    protected void before() {
        SdkClient.getInstance().clearSession();
    }

    @Override
    protected void after() {
        SdkClient.getInstance().clearSession();
    }
}
