/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served from the reachable
 * Maven repositories): the members the client group list calls.
 */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

/** How the selection's keys are kept across a configuration change (this stand-in keeps them in memory). */
public abstract class StorageStrategy<K> {

    @NonNull
    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
        };
    }
}
