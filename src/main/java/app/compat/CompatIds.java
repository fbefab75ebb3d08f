package app.compat;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class CompatIds {
    public static final int search_plate = R.id.search_plate;

    private CompatIds() {
    }
}
