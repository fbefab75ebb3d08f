/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served from the reachable
 * Maven repositories): the tracker SelectionTracker.Builder makes.
 */
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the selected keys of a RecyclerView: a single tap on an item's selection hotspot
 * toggles it (when the predicate allows), and the item is rebound.
 */
final class DefaultSelectionTracker<K> extends SelectionTracker<K> {

    private final Selection<K> selection = new Selection<>();
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final SelectionPredicate<K> predicate;

    DefaultSelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                            ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.predicate = predicate;
        // Only a single tap on an item's selection hotspot toggles its selection in this stub. The
        // library's tracker also starts a selection with a long press.
        GestureDetector detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                if (details == null || details.getSelectionKey() == null || !details.inSelectionHotspot(e)) {
                    return false;
                }
                K key = details.getSelectionKey();
                if (isSelected(key)) {
                    deselect(key);
                } else {
                    select(key);
                }
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    @NonNull
    @Override
    public Selection<K> getSelection() {
        return selection;
    }

    @Override
    public boolean isSelected(K key) {
        return selection.selection.contains(key);
    }

    @Override
    public boolean select(@NonNull K key) {
        if (selection.selection.contains(key) || (predicate != null && !predicate.canSetStateForKey(key, true))) {
            return false;
        }
        if (predicate != null && !predicate.canSelectMultiple()) {
            selection.selection.clear();
        }
        // The key is added, and the item rebound, without telling any selection observers. The
        // library's tracker notifies its observers of each change.
        selection.selection.add(key);
        rebind(key);
        return true;
    }

    private void deselect(K key) {
        if (predicate != null && !predicate.canSetStateForKey(key, false)) {
            return;
        }
        if (selection.selection.remove(key)) {
            rebind(key);
        }
    }

    private void rebind(K key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        int position = keyProvider.getPosition(key);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
