package app.res;

/**
 * Animation resource ids under the names callers use; each reads the generated R.
 */
public final class AnimRes {
    public static final int fragmentEnter = R.anim.fragment_enter;
    public static final int fragmentExit = R.anim.fragment_exit;
    public static final int fragment_enter = R.anim.fragment_enter;
    public static final int fragment_exit = R.anim.fragment_exit;

    private AnimRes() {
    }
}
