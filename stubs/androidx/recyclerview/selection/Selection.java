/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served from the reachable
 * Maven repositories): the members the client group list calls.
 */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The selected keys, in the order they were selected. */
public class Selection<K> implements Iterable<K> {

    final Set<K> selection = new LinkedHashSet<>();

    @NonNull
    @Override
    public Iterator<K> iterator() {
        return selection.iterator();
    }

    /** No key is selected (MeetRequestActionView's confirm button). */
    public boolean isEmpty() {
        return selection.isEmpty();
    }
}
