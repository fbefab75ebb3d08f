package api;

import android.os.Parcelable;

/**
 * A chat as the client API hands it to the host app: its id and its topic.
 */
public interface ActionResult extends Parcelable {

    /** What a member may do in the chat. */
    enum AccessType {
        NONE,
        VIEWER,
        EDITOR,
        OWNER
    }

    /** Whether a member has joined the chat or is only invited. */
    enum MemberStatus {
        INVITED,
        MEMBER
    }

    String getId();

    String getTopic();
}
