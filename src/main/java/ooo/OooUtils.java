package ooo;

import java.util.List;

import app.ooo.Presence;

/**
 * Texts of presence messages saved by index: a message index (0 and up) names a built-in
 * presence message, whose text is not stored with the presence.
 */
public final class OooUtils {

    private OooUtils() {
    }

    /** The title of the built-in message at {@code index}; empty when there is none. */
    public static String getReasonText(int index) {
        List<Presence> defaults = Presence.defaults();
        return index >= 0 && index < defaults.size() ? defaults.get(index).title : "";
    }
}
