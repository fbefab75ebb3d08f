package helper;

import android.os.Bundle;

/**
 * The action being composed from what the viewer shows (its arguments, collected while the user
 * goes through the screens); reset when the viewer closes so the next one starts empty.
 */
public class ActionBuilder {
    private static Bundle draft = new Bundle();

    public static Bundle getDraft() {
        return draft;
    }

    public static void reset() {
        draft = new Bundle();
    }
}
