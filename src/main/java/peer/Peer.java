package peer;

import android.os.Parcelable;

import app.interactor.Callback2;

/**
 * The other side of a call or the owner of a meeting: a user known by a unique id.
 */
public interface Peer extends Parcelable {
    String getUniqueId();

    String getEmail();

    String getOrgId();

    boolean isMyself();

    void fetchAvatar(Callback2<String> callback);

    void fetchName(Callback2<String> callback);

    /** A user with an account here (one that can be rung), not only an address. */
    default boolean isRegistered() {
        return getUniqueId() != null && !getUniqueId().isEmpty();
    }
}
