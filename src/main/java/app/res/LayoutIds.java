package app.res;

// Layout resource ids, each field named after its entry index within the type.
public final class LayoutIds {
    public static final int layoutId70;
    public static final int layoutId71;
    public static final int layoutId72;
    public static final int layoutId74;
    static {
        // 2131427398 = 0x7F0B0046: type byte 0x0B, entry 0x46 = 70, as in layoutId70.
        layoutId70 = 2131427398;
        layoutId71 = 2131427399;
        layoutId72 = 2131427400;
        layoutId74 = 2131427402;
    }

    // names callers use (resources/genres)
    public static final int max_name_length = R.integer.max_name_length;
    // end of names callers use
}
