package app.interactor;

/**
 * One line of a meeting log posted to the server: "title: message".
 */
public final class ServerLogMessage {
    private final String title;
    private final String message;

    public ServerLogMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        return title + ": " + message;
    }
}
