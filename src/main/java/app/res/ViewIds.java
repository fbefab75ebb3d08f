package app.res;

// View resource ids, each field named after its entry index within the type.
public final class ViewIds {
    public static final int viewId0;
    public static final int viewId1;
    public static final int viewId2;
    public static final int viewId5;
    static {
        // 2131296256 = 0x7F090000: type byte 0x09, entry 0, so viewId5 = base + 5.
        viewId0 = 2131296256;
        viewId1 = 2131296257;
        viewId2 = 2131296258;
        viewId5 = 2131296261;
    }
}
