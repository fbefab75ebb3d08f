package core;

import com.belrazo.mepwl.R;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int doneButton = R.id.doneButton;
    public static final int doneItem = R.id.doneItem;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int loadingView = R.id.loadingView;
    public static final int searchItem = R.id.searchItem;
    public static final int titleText = R.id.titleText;
    public static final int toolbar = R.id.toolbar;

    private ViewIds() {
    }
}
