package app.res;

// Style resource ids, each field named after its entry index within the type.
public final class StyleIds {
    public static final int styleId11;
    public static final int styleId13;
    public static final int styleId14;
    static {
        // 2131951627 = 0x7F13000B: type byte 0x13, entry 0x0B = 11, as in styleId11.
        styleId11 = 2131951627;
        styleId13 = 2131951629;
        styleId14 = 2131951630;
    }
}
