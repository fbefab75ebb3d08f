package compat;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class AppCompatIds {
    public static final int search_plate = R.id.search_plate;

    private AppCompatIds() {
    }
}
