package api;

/**
 * A tab of the chat screen that the host app added.
 */
public interface ChatTab {
}
