package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import android.content.Context;

/** Provides {@link Component} for library versions to be exposed. */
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
    public static Component<?> forLibrary(
            /*NonNull*/ String libraryName,
            /*NonNull*/ String libVersion) {
        // The version is fixed when the component is declared.
        return Component.intoSet(
                LibraryVersion.create(libraryName, libVersion), LibraryVersion.class);
    }

    /**
     * Provides an instance of {@link LibraryVersion} provided that Context-derived dependency is
     * present in the container.
     *
     * @param libraryName The library's name.
     * @param versionExtractor A function which extracts a Context and returns a version name.
     */
    public static Component<?> forContext(
            /*NonNull*/ String libraryName,
            /*NonNull*/ VersionExtractor<Context> versionExtractor) {
        // The version is computed only when the container builds the instance, using the Context
        // it supplies.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> createFromContext(libraryName, versionExtractor, container))
                .build();
    }

    private static LibraryVersion createFromContext(
            /*NonNull*/ String libraryName,
            /*NonNull*/ VersionExtractor versionExtractor,
            ComponentContainer container) {
        // This Context is the dependency declared on the builder above.
        Context appContext = (Context) container.get(Context.class);
        // A null result here makes create throw NullPointerException.
        String version = versionExtractor.extract(appContext);
        return LibraryVersion.create(libraryName, version);
    }
}
