package com.belrazo.binder.ui.action;

import app.client.SdkClient;
import integration.server.IntegrationServer;
import org.junit.rules.ExternalResource;

/** Signs out and starts the local integration server (its address the app's setting) before a test; stops it after. */
public class LocalIntegration extends ExternalResource {
    private IntegrationServer server;

    @Override
    protected void before() throws Exception {
        SdkClient.getInstance().clearSession();
        server = new IntegrationServer(0);
        server.start();
        System.setProperty("integration.base.url", server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("integration.base.url");
    }

    public IntegrationServer server() {
        return server;
    }
}
