package controller;

/**
 * Hears the events of a chat for the host app.
 */
public interface ChatEventListener {
}
