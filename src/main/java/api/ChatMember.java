package api;

/**
 * A member of a chat as the client API hands it to the host app.
 */
public interface ChatMember {

    /** What the member's presence says. */
    enum PresenceStatus {
        Unknown,
        Online,
        Busy,
        Offline,
        OutOfOffice
    }
}
