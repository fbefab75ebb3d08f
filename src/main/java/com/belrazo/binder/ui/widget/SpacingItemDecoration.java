/*
 * Turns three dimension resources into pixel sizes once. Each list item then gets a leading
 * offset, and the last item also gets a trailing one. The sizes are read only at construction, so
 * a change of resources needs a new decoration.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space around the items of a list, given as dimension resources: before the first item, between
 * items, and after the last one.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int start;
    private final int between;
    private final int end;
    private final boolean horizontal;

    public SpacingItemDecoration(Context context, int startRes, int betweenRes, int endRes) {
        this.start = context.getResources().getDimensionPixelSize(startRes);
        this.between = context.getResources().getDimensionPixelSize(betweenRes);
        this.end = context.getResources().getDimensionPixelSize(endRes);
        this.horizontal = true;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // With 3 items, item 0 gets start before it, items 1 and 2 get between, and only item 2
        // gets end after it. A single item gets both start and end. A view with no adapter
        // position (-1) counts as a middle item.
        int before = position == 0 ? start : between;
        int after = position == count - 1 ? end : 0;
        if (horizontal) {
            // The offsets go on the left and right of each item.
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
