/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served from the reachable
 * Maven repositories): the members the client group list calls.
 */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Maps adapter positions to stable selection keys and back. */
public abstract class ItemKeyProvider<K> {

    /** Keys of all items can be asked for. */
    public static final int SCOPE_MAPPED = 0;
    /** Only keys of items that are bound can be asked for. */
    public static final int SCOPE_CACHED = 1;

    private final int scope;

    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    @Nullable
    public abstract K getKey(int position);

    /** The position of {@code key}, or -1 when unknown. */
    public abstract int getPosition(@NonNull K key);
}
