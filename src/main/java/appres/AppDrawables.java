package appres;

import com.belrazo.mepwl.R;

/**
 * Drawable resource ids under the names callers use; each reads the generated R.
 */
public final class AppDrawables {
    public static final int ic_home_indicator = R.drawable.ic_home_indicator;

    private AppDrawables() {
    }
}
