package controller;

/**
 * The host app's own way to start screens for a chat.
 */
public interface Launcher {
}
