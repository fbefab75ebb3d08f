package app.res;

// String resource ids, each field named after its entry index within the type.
public final class StringIds {
    public static final int stringId0;
    static {
        // 2131755008 = 0x7F100000: type byte 0x10, entry 0, matching stringId0.
        stringId0 = 2131755008;
    }
}
