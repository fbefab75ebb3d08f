package res;

/**
 * Feature flag (bool) resource ids under the names callers use; each reads the generated R.
 */
public final class FeatureRes {
    public static final int MAKE_HOST_FEATURE = R.bool.MAKE_HOST_FEATURE;

    private FeatureRes() {
    }
}
