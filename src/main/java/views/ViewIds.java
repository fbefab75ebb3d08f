package views;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int closeButton = R.id.closeButton;

    private ViewIds() {
    }
}
