package app.peers;

import app.client.SdkClient;
import app.core.UserModel;
import app.interactor.UserContactsInteractor;
import app.interactor.UserContactsInteractorImpl;
import app.model2.User;
import peer.Peer;

/**
 * Finds the user on the other side of a call among the user's contacts.
 */
public class PeerManager {
    private static final PeerManager INSTANCE = new PeerManager();
    private final UserContactsInteractor contacts = new UserContactsInteractorImpl();

    private PeerManager() {
        contacts.init(SdkClient.getInstance(), null);
    }

    public static PeerManager getInstance() {
        return INSTANCE;
    }

    /**
     * By the user id a call's remote address carries; null when no contact has it.
     */
    public Peer findPeerBySip(String userId) {
        User user = contacts.findContactByUserId(userId);
        return user != null ? new UserModel(user) : null;
    }

    public Peer findPeerByPhone(String phone) {
        User user = contacts.findContactByPhone(phone);
        return user != null ? new UserModel(user) : null;
    }

    /** The contact with that user id as a peer; fails when no contact has it. */
    public void fetchPeer(String userId, app.interactor.Callback2<Peer> callback) {
        Peer peer = findPeerBySip(userId);
        if (peer != null) {
            callback.onSuccess(peer);
        } else {
            callback.onFailure(404, "no contact " + userId);
        }
    }
}
