package app.version;

/**
 * Implementations must never return null from getUserAgent.
 */
public interface UserAgentProvider {
    /**
     * Returns the combined library version string.
     */
    /*NonNull*/
    String getUserAgent();
}
