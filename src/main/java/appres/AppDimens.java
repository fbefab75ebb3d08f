package appres;

import com.belrazo.mepwl.R;

/**
 * Dimension resource ids under the names callers use; each reads the generated R.
 */
public final class AppDimens {
    public static final int page_indicator_offset = R.dimen.page_indicator_offset;
    public static final int page_indicator_offset_small = R.dimen.page_indicator_offset_small;
    public static final int page_top_margin = R.dimen.page_top_margin;

    private AppDimens() {
    }
}
