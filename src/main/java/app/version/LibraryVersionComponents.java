package app.version;

import J5.q_2;

import android.content.Context;

/** Provides {@link J5.d_2} for library versions to be exposed. */
public class LibraryVersionComponents {

    /** A provider that extracts a version from T */
    public interface VersionExtractor<T> {
        /**
         * Must not return null, because LibraryVersion.create throws on a null version.
         */
        String extract(T t);
    }

    /**
     * Provides an instance of {@link LibraryVersion}
     *
     * @param libraryName The library's name.
     * @param libVersion  The library's version.
     */
    public static J5.d_2<?> forLibrary(
            /*NonNull*/ String libraryName,
            /*NonNull*/ String libVersion) {
        // The version is fixed when the component is declared.
        return J5.d_2.i(
                LibraryVersion.create(libraryName, libVersion), LibraryVersion.class);
    }

    /**
     * Provides an instance of {@link LibraryVersion} provided that Context-derived dependency is
     * present in the container.
     *
     * @param libraryName The library's name.
     * @param versionExtractor A function which extracts a Context and returns a version name.
     */
    public static J5.d_2<?> forContext(
            /*NonNull*/ String libraryName,
            /*NonNull*/ VersionExtractor<Context> versionExtractor) {
        // The version is computed only when the container builds the instance, using the Context
        // it supplies.
        return J5.d_2.j(LibraryVersion.class)
                .b(q_2.i(Context.class))
                .f(container -> createFromContext(libraryName, versionExtractor, container))
                .d();
    }

    private static LibraryVersion createFromContext(
            /*NonNull*/ String libraryName,
            /*NonNull*/ VersionExtractor versionExtractor,
            J5.e_2 container) {
        // This Context is the dependency declared on the builder above.
        Context appContext = (Context) container.a(Context.class);
        // A null result here makes create throw NullPointerException.
        String version = versionExtractor.extract(appContext);
        return LibraryVersion.create(libraryName, version);
    }
}
