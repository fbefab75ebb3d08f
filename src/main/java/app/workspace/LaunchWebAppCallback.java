package app.workspace;

import app.client.SdkClient;

/**
 * Synced list of the user's channel boards, stored under "routing_channels". Each entry becomes a
 * UserBinder of the owner (the dashboard keeps these boards out of its list).
 */
public final class LaunchWebAppCallback extends BoardSyncAdapter {

    public LaunchWebAppCallback(SdkClient client) {
        super(client, "routing_channels");
    }
}
