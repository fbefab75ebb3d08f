/*
 * Holds the 27 color roles of a theme as ints and builds a light or dark set of them from one seed
 * color. fromSeedLight and fromSeedDark turn the seed into a Palette and hand it to lightFrom or
 * darkFrom. These pick a palette tone for each role and fill a new scheme through chained setters.
 * equals, hashCode and toString each cover every role, so two schemes match only when all 27
 * values do.
 */
package app.theme;

import app.palette.Palette;

public class ColorScheme {

    /**
     * Each role is a plain int with no range check, and a role that no setter touched stays 0.
     */
    private int primary;
    private int onPrimary;
    private int primaryContainer;
    private int onPrimaryContainer;

    private int secondary;
    private int onSecondary;
    private int secondaryContainer;
    private int onSecondaryContainer;

    /**
     * The on-container roles for tertiary and error are declared further down, yet both builders
     * set them and equals, hashCode and toString include them.
     */
    private int tertiary;
    private int onTertiary;
    private int tertiaryContainer;

    private int error;
    private int onError;
    private int errorContainer;

    /**
     * Both builders set background and surface from the same neutral tone, 10 for dark and 99 for
     * light, so the two hold equal values in a built scheme.
     */
    private int background;
    private int onBackground;
    private int surface;
    private int onSurface;
    private int surfaceVariant;
    private int onSurfaceVariant;


    /**
     * Outline comes from the neutral-variant palette, tone 60 for dark and 50 for light; shadow is
     * neutral tone 0 in both.
     */
    private int outline;
    private int shadow;

    /**
     * Inverse roles take the opposite side of the base ones: in dark, inverse surface is neutral
     * 90 while surface is neutral 10.
     */
    private int inverseSurface;
    private int inverseOnSurface;
    private int inversePrimary;

    private int onTertiaryContainer;
    private int onErrorContainer;

    /**
     * Returns the stored value, or 0 if no setter has run.
     */
    public int getPrimary() {
        return primary;
    }

    /**
     * Returning this lets both builders set every role in one chained expression; each setter
     * below follows the same pattern.
     */
    public ColorScheme setPrimary(int primary) {
        this.primary = primary;
        return this;
    }


    public int getPrimaryContainer() {
        return primaryContainer;
    }

    public ColorScheme setPrimaryContainer(int primaryContainer) {
        this.primaryContainer = primaryContainer;
        return this;
    }


    public int getOnPrimary() {
        return onPrimary;
    }

    public ColorScheme setOnPrimary(int onPrimary) {
        this.onPrimary = onPrimary;
        return this;
    }


    public ColorScheme setOnPrimaryContainer(int onPrimaryContainer) {
        this.onPrimaryContainer = onPrimaryContainer;
        return this;
    }



    /**
     * Builds a Palette from the seed and maps it with lightFrom.
     */
    public static ColorScheme fromSeedLight(int seedColor) {
        return lightFrom(Palette.fromSeed(seedColor));
    }

    /**
     * Dark mapping: main colors take tone 80, their on colors 20, containers 30 and container text
     * 90, so primary becomes p.primary.tone(80) and on-primary p.primary.tone(20). Background and
     * surface sit on neutral 10 with text at 90, and inverse primary drops to 40.
     */
    private static ColorScheme darkFrom(Palette p) {
        return new ColorScheme()
                .setPrimary(p.primary.tone(80))
                .setOnPrimary(p.primary.tone(20))
                .setPrimaryContainer(p.primary.tone(30))
                .setOnPrimaryContainer(p.primary.tone(90))
                .setSecondary(p.secondary.tone(80))
                .setOnSecondary(p.secondary.tone(20))
                .setSecondaryContainer(p.secondary.tone(30))
                .setOnSecondaryContainer(p.secondary.tone(90))

                .setTertiary(p.tertiary.tone(80))
                .setOnTertiary(p.tertiary.tone(20))
                .setTertiaryContainer(p.tertiary.tone(30))
                .setOnTertiaryContainer(p.tertiary.tone(90))

                .setError(p.error.tone(80))
                .setOnError(p.error.tone(20))
                .setErrorContainer(p.error.tone(30))
                .setOnErrorContainer(p.error.tone(80))


                .setBackground(p.neutral.tone(10))
                .setOnBackground(p.neutral.tone(90))

                .setSurface(p.neutral.tone(10))
                .setOnSurface(p.neutral.tone(90))

                .setSurfaceVariant(p.neutralVariant.tone(30))
                .setOnSurfaceVariant(p.neutralVariant.tone(80))
                .setOutline(p.neutralVariant.tone(60))


                .setShadow(p.neutral.tone(0))

                .setInverseSurface(p.neutral.tone(90))
                .setInverseOnSurface(p.neutral.tone(20))

                .setInversePrimary(p.primary.tone(40));
    }

    /**
     * Builds a Palette from the seed and maps it with darkFrom.
     */
    public static ColorScheme fromSeedDark(int seedColor) {
        return darkFrom(Palette.fromSeed(seedColor));
    }

    /**
     * Tones here are moved the other way: primary 40 with on-primary 100, containers 90 with text
     * 10, and background and surface on neutral 99 with text on neutral 10. Shadow stays at
     * neutral tone 0 as in darkFrom, and inverse primary becomes 80 instead of 40.
     */
    private static ColorScheme lightFrom(Palette p) {
        // Surface variant and outline come from neutralVariant at 90 and 50, and inverse surface
        // and its text from neutral at 20 and 95.
        return new ColorScheme()
                .setPrimary(p.primary.tone(40))
                .setOnPrimary(p.primary.tone(100))
                .setPrimaryContainer(p.primary.tone(90))
                .setOnPrimaryContainer(p.primary.tone(10))

                .setSecondary(p.secondary.tone(40))
                .setOnSecondary(p.secondary.tone(100))
                .setSecondaryContainer(p.secondary.tone(90))
                .setOnSecondaryContainer(p.secondary.tone(10))

                .setTertiary(p.tertiary.tone(40))
                .setOnTertiary(p.tertiary.tone(100))
                .setTertiaryContainer(p.tertiary.tone(90))
                .setOnTertiaryContainer(p.tertiary.tone(10))

                .setError(p.error.tone(40))
                .setOnError(p.error.tone(100))
                .setErrorContainer(p.error.tone(90))
                .setOnErrorContainer(p.error.tone(10))

                .setBackground(p.neutral.tone(99))
                .setOnBackground(p.neutral.tone(10))

                .setSurface(p.neutral.tone(99))
                .setOnSurface(p.neutral.tone(10))
                .setSurfaceVariant(p.neutralVariant.tone(90))
                .setOnSurfaceVariant(p.neutralVariant.tone(30))
                .setOutline(p.neutralVariant.tone(50))

                .setShadow(p.neutral.tone(0))


                .setInverseSurface(p.neutral.tone(20))
                .setInverseOnSurface(p.neutral.tone(95))
                .setInversePrimary(p.primary.tone(80));
    }

    /**
     * No validation: any int passed in is stored, including 0, which matches the unset default.
     */
    public ColorScheme setSecondary(int secondary) {
        this.secondary = secondary;
        return this;
    }

    public ColorScheme setOnSecondary(int onSecondary) {
        this.onSecondary = onSecondary;
        return this;
    }

    public ColorScheme setSecondaryContainer(int secondaryContainer) {
        this.secondaryContainer = secondaryContainer;
        return this;
    }

    public ColorScheme setOnSecondaryContainer(int onSecondaryContainer) {
        this.onSecondaryContainer = onSecondaryContainer;
        return this;
    }

    public ColorScheme setTertiary(int tertiary) {
        this.tertiary = tertiary;
        return this;
    }

    public ColorScheme setOnTertiary(int onTertiary) {
        this.onTertiary = onTertiary;
        return this;
    }

    public ColorScheme setTertiaryContainer(int tertiaryContainer) {
        this.tertiaryContainer = tertiaryContainer;
        return this;
    }

    public ColorScheme setOnTertiaryContainer(int onTertiaryContainer) {
        this.onTertiaryContainer = onTertiaryContainer;
        return this;
    }

    public ColorScheme setError(int error) {
        this.error = error;
        return this;
    }

    public ColorScheme setOnError(int onError) {
        this.onError = onError;
        return this;
    }

    public ColorScheme setErrorContainer(int errorContainer) {
        this.errorContainer = errorContainer;
        return this;
    }

    public ColorScheme setOnErrorContainer(int onErrorContainer) {
        this.onErrorContainer = onErrorContainer;
        return this;
    }

    public ColorScheme setBackground(int background) {
        this.background = background;
        return this;
    }

    public ColorScheme setOnBackground(int onBackground) {
        this.onBackground = onBackground;
        return this;
    }

    public ColorScheme setSurface(int surface) {
        this.surface = surface;
        return this;
    }

    public ColorScheme setOnSurface(int onSurface) {
        this.onSurface = onSurface;
        return this;
    }

    public ColorScheme setSurfaceVariant(int surfaceVariant) {
        this.surfaceVariant = surfaceVariant;
        return this;
    }

    public ColorScheme setOnSurfaceVariant(int onSurfaceVariant) {
        this.onSurfaceVariant = onSurfaceVariant;
        return this;
    }

    public ColorScheme setOutline(int outline) {
        this.outline = outline;
        return this;
    }

    public ColorScheme setShadow(int shadow) {
        this.shadow = shadow;
        return this;
    }

    public ColorScheme setInverseSurface(int inverseSurface) {
        this.inverseSurface = inverseSurface;
        return this;
    }

    public ColorScheme setInverseOnSurface(int inverseOnSurface) {
        this.inverseOnSurface = inverseOnSurface;
        return this;
    }

    public ColorScheme setInversePrimary(int inversePrimary) {
        this.inversePrimary = inversePrimary;
        return this;
    }

    /**
     * Compares all 27 roles one at a time and returns at the first difference; an instance of a
     * subclass also passes the instanceof check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorScheme)) return false;
        ColorScheme that = (ColorScheme) o;
        if (primary != that.primary) return false;
        if (onPrimary != that.onPrimary) return false;
        if (primaryContainer != that.primaryContainer) return false;
        if (onPrimaryContainer != that.onPrimaryContainer) return false;
        if (secondary != that.secondary) return false;
        if (onSecondary != that.onSecondary) return false;
        if (secondaryContainer != that.secondaryContainer) return false;
        if (onSecondaryContainer != that.onSecondaryContainer) return false;
        if (tertiary != that.tertiary) return false;
        if (onTertiary != that.onTertiary) return false;
        if (tertiaryContainer != that.tertiaryContainer) return false;
        if (onTertiaryContainer != that.onTertiaryContainer) return false;
        if (error != that.error) return false;
        if (onError != that.onError) return false;
        if (errorContainer != that.errorContainer) return false;
        if (onErrorContainer != that.onErrorContainer) return false;
        if (background != that.background) return false;
        if (onBackground != that.onBackground) return false;
        if (surface != that.surface) return false;
        if (onSurface != that.onSurface) return false;
        if (surfaceVariant != that.surfaceVariant) return false;
        if (onSurfaceVariant != that.onSurfaceVariant) return false;
        if (outline != that.outline) return false;
        if (shadow != that.shadow) return false;
        if (inverseSurface != that.inverseSurface) return false;
        if (inverseOnSurface != that.inverseOnSurface) return false;
        return inversePrimary == that.inversePrimary;
    }

    /**
     * Folds the roles in the same order as equals with multiplier 31, starting from 0, and int
     * overflow wraps. Order matters: primary 1 with every other role 0 gives 31 to the 26th power,
     * wrapped, while onPrimary 1 gives 31 to the 25th, so the two hashes differ.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + primary;
        result = 31 * result + onPrimary;
        result = 31 * result + primaryContainer;
        result = 31 * result + onPrimaryContainer;
        result = 31 * result + secondary;
        result = 31 * result + onSecondary;
        result = 31 * result + secondaryContainer;
        result = 31 * result + onSecondaryContainer;
        result = 31 * result + tertiary;
        result = 31 * result + onTertiary;
        result = 31 * result + tertiaryContainer;
        result = 31 * result + onTertiaryContainer;
        result = 31 * result + error;
        result = 31 * result + onError;
        result = 31 * result + errorContainer;
        result = 31 * result + onErrorContainer;
        result = 31 * result + background;
        result = 31 * result + onBackground;
        result = 31 * result + surface;
        result = 31 * result + onSurface;
        result = 31 * result + surfaceVariant;
        result = 31 * result + onSurfaceVariant;
        result = 31 * result + outline;
        result = 31 * result + shadow;
        result = 31 * result + inverseSurface;
        result = 31 * result + inverseOnSurface;
        result = 31 * result + inversePrimary;
        return result;
    }


    /**
     * Prints each role as a decimal int after the prefix Scheme, in the same order as equals.
     */
    @Override
    public String toString() {
        return "Scheme{" +
                "primary=" + primary +
                ", onPrimary=" + onPrimary +
                ", primaryContainer=" + primaryContainer +
                ", onPrimaryContainer=" + onPrimaryContainer +
                ", secondary=" + secondary +
                ", onSecondary=" + onSecondary +
                ", secondaryContainer=" + secondaryContainer +
                ", onSecondaryContainer=" + onSecondaryContainer +
                ", tertiary=" + tertiary +
                ", onTertiary=" + onTertiary +
                ", tertiaryContainer=" + tertiaryContainer +
                ", onTertiaryContainer=" + onTertiaryContainer +
                ", error=" + error +
                ", onError=" + onError +
                ", errorContainer=" + errorContainer +
                ", onErrorContainer=" + onErrorContainer +
                ", background=" + background +
                ", onBackground=" + onBackground +
                ", surface=" + surface +
                ", onSurface=" + onSurface +
                ", surfaceVariant=" + surfaceVariant +
                ", onSurfaceVariant=" + onSurfaceVariant +
                ", outline=" + outline +
                ", shadow=" + shadow +
                ", inverseSurface=" + inverseSurface +
                ", inverseOnSurface=" + inverseOnSurface +
                ", inversePrimary=" + inversePrimary +
                '}';
    }
}
