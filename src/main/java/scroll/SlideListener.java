/*
 * A RecyclerView scroll listener that calls onSlideToLastPosition when scrolling stops with the
 * adapter's last item at least partly visible.
 */
package scroll;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Tells when a list scrolled by the user comes to rest with its last item in view. */
public abstract class SlideListener extends RecyclerView.OnScrollListener {

    public abstract void onSlideToLastPosition();

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only the settle to idle is checked, and only linear layouts, which grid layouts extend,
        // give a last visible position.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int last = manager.findLastVisibleItemPosition();
        // Without the NO_POSITION check an empty list would fire, since -1 equals 0 - 1; with 10
        // items the last position must be 9.
        if (last != RecyclerView.NO_POSITION && last == manager.getItemCount() - 1) {
            onSlideToLastPosition();
        }
    }
}
