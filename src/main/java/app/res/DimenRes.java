package app.res;

/**
 * Dimension resource ids under the names callers use; each reads the generated R.
 */
public final class DimenRes {
    public static final int bottom_space_height = R.dimen.bottom_space_height;

    private DimenRes() {
    }
}
