package appres;

import com.belrazo.mepwl.R;

/**
 * Theme attribute resource ids under the names callers use; each reads the generated R.
 */
public final class AppAttrs {
    public static final int icon_color_disabled = R.attr.icon_color_disabled;
    public static final int icon_color_enabled = R.attr.icon_color_enabled;

    private AppAttrs() {
    }
}
