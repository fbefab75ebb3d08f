package appcompat;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class AppCompatIds {
    public static final int searchPlate = R.id.searchPlate;

    private AppCompatIds() {
    }
}
