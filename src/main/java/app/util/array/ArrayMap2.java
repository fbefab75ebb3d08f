package app.util.array;

import androidx.collection.ArrayMap;

/** A memory-saving Map for few entries. */
public class ArrayMap2<K, V> extends ArrayMap<K, V> {

    public ArrayMap2() {
        super();
    }

    public ArrayMap2(int capacity) {
        super(capacity);
    }
}
