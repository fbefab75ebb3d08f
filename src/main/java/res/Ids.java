package res;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class Ids {
    public static final int badge = R.id.badge;
    public static final int checkIcon = R.id.checkIcon;
    public static final int container = R.id.container;
    public static final int cover = R.id.cover;
    public static final int menuAction = R.id.menuAction;
    public static final int menuDone = R.id.menuDone;
    public static final int menuSearch = R.id.menuSearch;
    public static final int progress = R.id.progress;
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;

    private Ids() {
    }
}
