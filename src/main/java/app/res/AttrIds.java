package app.res;

/**
 * Theme attribute resource ids under the names callers use; each reads the generated R.
 */
public final class AttrIds {
    public static final int accent_color = R.attr.accent_color;

    private AttrIds() {
    }
}
