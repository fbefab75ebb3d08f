/*
 * Holds a process-wide set of LibraryVersion values behind a lazily created singleton.
 */
package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryVersionRegistry {
    private static volatile LibraryVersionRegistry instance;
    private final Set<LibraryVersion> libraries = new HashSet();

    LibraryVersionRegistry() {
    }

    /**
     * Uses double-checked locking. The volatile field lets callers skip the lock once an instance
     * exists, and the second check under the lock keeps two threads from each creating one.
     */
    public static LibraryVersionRegistry getInstance() {
        LibraryVersionRegistry local = instance;
        if (local == null) {
            synchronized (LibraryVersionRegistry.class) {
                local = instance;
                if (local == null) {
                    LibraryVersionRegistry local2 = new LibraryVersionRegistry();
                    instance = local2;
                    local = local2;
                }
            }
        }
        return local;
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later changes to libraries show
     * through it.
     */
    Set<LibraryVersion> getLibraries() {
        Set unmodifiableSet;
        synchronized (this.libraries) {
            unmodifiableSet = Collections.unmodifiableSet(this.libraries);
        }
        return unmodifiableSet;
    }
}
