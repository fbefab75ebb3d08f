package ui.savedstate;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewTreeIds {
    public static final int ownerTag = R.id.ownerTag;

    private ViewTreeIds() {
    }
}
