package app.util.array;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The listeners registered with an object, in the order they were added, each once. Dispatchers
 * iterate over a copy ({@code new ArrayList<>(set)}), so a listener may remove itself meanwhile.
 */
public class ListenerSet<T> extends LinkedHashSet<T> {

    public ListenerSet() {
    }

    public ListenerSet(int initialCapacity) {
        super(initialCapacity);
    }

    public ListenerSet(Collection<? extends T> listeners) {
        super(listeners);
    }
}
