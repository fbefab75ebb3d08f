package appres;

import com.belrazo.mepwl.R;

/**
 * Layout resource ids under the names callers use; each reads the generated R.
 */
public final class AppLayouts {
    public static final int menu_progress = R.layout.menu_progress;

    private AppLayouts() {
    }
}
