package res;

/**
 * Feature flag (bool) resource ids under the names callers use; each reads the generated R.
 */
public final class BoolRes {
    public static final int isTablet = R.bool.isTablet;

    private BoolRes() {
    }
}
