package res;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class SearchViewIds {
    public static final int searchPlate = R.id.searchPlate;

    private SearchViewIds() {
    }
}
