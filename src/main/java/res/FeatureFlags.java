package res;

/**
 * Feature flag (bool) resource ids under the names callers use; each reads the generated R.
 */
public final class FeatureFlags {
    public static final int MEMBER_PROFILE = R.bool.MEMBER_PROFILE;
    public static final int dismiss_host_dialog = R.bool.dismiss_host_dialog;
    public static final int enable_make_host = R.bool.enable_make_host;
    public static final int pin_permission_check = R.bool.pin_permission_check;
    public static final int repeat_meet = R.bool.repeat_meet;

    private FeatureFlags() {
    }
}
