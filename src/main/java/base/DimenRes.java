package base;

/**
 * Dimension resource ids under the names callers use; each reads the generated R.
 */
public final class DimenRes {
    public static final int corner_radius_7 = R.dimen.corner_radius_7;

    private DimenRes() {
    }
}
