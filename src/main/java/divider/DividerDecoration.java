/*
 * getItemOffsets reserves thickness pixels after each item, and onDraw fills that strip with the
 * paint, so the two must agree on orientation and thickness. Any orientation other than 1 is
 * treated as horizontal.
 */
package divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A line under each item of a vertical list (orientation 1) or right of each item of a horizontal
 * one (0): thickness and colour as set, starting inset from the leading edge.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Paint paint = new Paint();
    private int inset;
    private int thickness = 1;

    public DividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // A translucent black default, used until setDividerColor replaces it.
        paint.setColor(0x1F000000);
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    public void setThickness(int thickness) {
        // Zero or negative values become 1, so a strip is always reserved and drawn.
        this.thickness = Math.max(1, thickness);
    }

    public void setDividerColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(@NonNull android.graphics.Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (orientation == 1) {
            outRect.set(0, 0, 0, thickness);
        } else {
            outRect.set(0, 0, thickness, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == 1) {
                // The inset moves only the start of the line; the end stops at the list's right
                // padding.
                c.drawRect(parent.getPaddingLeft() + inset, child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + thickness, paint);
            } else {
                // Spans the list's inner height below the top inset, in the strip to the right of
                // the child.
                c.drawRect(child.getRight(), parent.getPaddingTop() + inset, child.getRight() + thickness, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
