package api;

/**
 * Which tab of the chat screen the host app asks about.
 */
public interface ChatTabType {
}
