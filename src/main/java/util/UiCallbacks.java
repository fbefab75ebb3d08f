package util;

/**
 * The UI callbacks of the meeting screens: a screen that hears them is a Listener.
 */
public interface UiCallbacks {

    interface Listener {
    }
}
