package controller;

/**
 * The host app's own way to start screens for a chat.
 */
public interface Launcher {
    /** The host can start the chat's screens now. */
    boolean isAvailable();
}
