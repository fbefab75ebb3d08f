package reconnect;

/**
 * The events a call posts on the event bus while it reconnects.
 */
public class ReconnectEvents {

    public enum Status {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    }

    /** The call is reconnecting. */
    public static class ProgressEvent {
    }

    /** How the reconnect went. */
    public static class StatusEvent {
        private final Status status;

        public StatusEvent(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
