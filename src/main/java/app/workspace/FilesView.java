package app.workspace;

import app.client.SdkClient;
import app.interactor.MyProfileInteractor;

/**
 * The presence manager of the signed-in session (MepCoreManager's user manager): presences are
 * read while the client is connected; leaving the session forgets them.
 */
public final class FilesView extends PresenceManager {

    private final MyProfileInteractor profile;
    private boolean connected;

    FilesView(SdkClient client, MyProfileInteractor profile) {
        super(client);
        this.profile = profile;
    }

    /** Whether the client is connected; presences read while offline are dropped on reconnect. */
    void setConnected(boolean connected) {
        if (connected && !this.connected) {
            clear();
        }
        this.connected = connected;
    }

    void cleanup() {
        clear();
        connected = false;
    }
}
