package appres;

import com.belrazo.mepwl.R;

/**
 * Feature flag (bool) resource ids under the names callers use; each reads the generated R.
 */
public final class AppFeatures {
    public static final int SCREEN_CAPTURE = R.bool.SCREEN_CAPTURE;

    private AppFeatures() {
    }
}
