package app.res;

/**
 * 资源 ID 常量
 */
public final class ResIds {
    /**
     * All four values are assigned once in the static initializer below.
     */
    public static final int resIdA;
    public static final int resIdB;
    public static final int resIdC;
    public static final int resIdD;

    static {
        resIdA = 2130903041;
        resIdB = 2130903049;
        resIdC = 2130903050;
        resIdD = 2130903051;
    }

    // names callers use (resources/genres)
    public static final int coverStrokeColors = R.array.coverStrokeColors;
    public static final int signer_color = R.array.signer_color;
    public static final int signer_colors = R.array.signer_colors;
    // end of names callers use
}
