package app.version;

/** Convenience static method to get a runtime version string. */
public final class KotlinVersionLookup {

    /** Returns the version string, or null when the class is missing at runtime. */
    public static /*@Nullable*/ String getVersion() {
        try {
            // Catching NoClassDefFoundError turns a class missing at runtime into a null return
            // instead of a crash.
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignore) {
            // The class is not on the classpath.
            return null;
        }
    }
}
