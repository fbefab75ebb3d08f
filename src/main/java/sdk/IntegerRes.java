package sdk;

/**
 * Integer resource ids under the names callers use; each reads the generated R.
 */
public final class IntegerRes {
    public static final int max_name_length = R.integer.max_name_length;

    private IntegerRes() {
    }
}
