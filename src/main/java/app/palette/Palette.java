package app.palette;

import com.google.android.material.color.utilities.CorePalette;
import com.google.android.material.color.utilities.TonalPalette;

/** The tonal palettes (Material color system) derived from one seed color. */
public final class Palette {

    public final TonalPalette primary;
    public final TonalPalette secondary;
    public final TonalPalette tertiary;
    public final TonalPalette neutral;
    public final TonalPalette neutralVariant;
    public final TonalPalette error;

    private Palette(CorePalette core) {
        primary = core.a1;
        secondary = core.a2;
        tertiary = core.a3;
        neutral = core.n1;
        neutralVariant = core.n2;
        error = core.error;
    }

    public static Palette fromSeed(int seedColor) {
        return new Palette(CorePalette.of(seedColor));
    }
}
