package call;

import android.os.Parcelable;

import peer.Peer;

/**
 * What is known about one meeting or call: its id (the meet session key), topic, owner and
 * recording flag.
 */
public interface CallConnection extends Parcelable {
    String getMeetId();

    String getTopic();

    Peer getOwner();

    /** The other side as the call knows it: the one who placed it. */
    default Peer getPeer() {
        return getOwner();
    }

    boolean isRecording();
}
