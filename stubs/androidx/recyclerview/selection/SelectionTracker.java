/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served from the reachable
 * Maven repositories): the members the client group list calls.
 */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Holds the selection of a RecyclerView. */
public abstract class SelectionTracker<K> {

    @NonNull
    public abstract Selection<K> getSelection();

    public abstract boolean isSelected(K key);

    /** Selects {@code key}; false when the predicate refuses it or it was selected already. */
    public abstract boolean select(@NonNull K key);

    /** Builds the tracker of a RecyclerView: taps on an item's hotspot toggle its selection. */
    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate;

        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        @NonNull
        public Builder<K> withSelectionPredicate(@NonNull SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        @NonNull
        public SelectionTracker<K> build() {
            return new DefaultSelectionTracker<>(recyclerView, keyProvider, detailsLookup, predicate);
        }
    }

    /** Decides which items may be selected or deselected. */
    public abstract static class SelectionPredicate<K> {

        public abstract boolean canSetStateForKey(@NonNull K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }
}
