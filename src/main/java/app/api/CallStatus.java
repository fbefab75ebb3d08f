package app.api;

/**
 * The state of a call session as its status listener hears it.
 */
public enum CallStatus {
}
