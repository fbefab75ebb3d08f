package res;

/**
 * Launcher icon resource ids under the names callers use; each reads the generated R.
 */
public final class MipmapRes {
    public static final int appIcon = R.mipmap.ic_launcher;

    private MipmapRes() {
    }
}
