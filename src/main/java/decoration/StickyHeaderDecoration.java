/*
 * getItemOffsets leaves headerHeight of space above each section's first item. onDrawOver paints
 * headers into those gaps, plus one pinned at the top for the section of the topmost visible
 * child. Both rely on isFirstInSection, which compares the provider's name for a position with the
 * name before it. Header views are measured once and drawn by translating the canvas, without
 * being added to the list.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import header.HeaderProvider;

/**
 * Section headers over a vertical list: room is left above the first item of each section, its
 * header view is drawn there, and the header of the section at the top sticks to the top (pushed up
 * by the next section's header). Header views are made once per section name and kept until
 * refresh().
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderProvider provider;
    private final int headerHeight;
    private final Paint background = new Paint();
    /**
     * Cached header views keyed by section name, so two sections with the same name share one
     * view.
     */
    private final Map<String, View> headers = new HashMap<>();

    private StickyHeaderDecoration(HeaderProvider provider, int headerHeight, int backgroundColor) {
        this.provider = provider;
        this.headerHeight = headerHeight;
        this.background.setColor(backgroundColor);
    }

    /** Drops the kept header views, so they are made again from the provider. */
    public void refresh() {
        headers.clear();
    }

    /**
     * An item with no name never starts a section; position 0 does whenever it has one. Names A,
     * A, B make positions 0 and 2 the firsts.
     */
    private boolean isFirstInSection(int position) {
        String name = provider.getHeaderName(position);
        if (name == null) {
            return false;
        }
        return position == 0 || !TextUtils.equals(name, provider.getHeaderName(position - 1));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Items without an adapter position, such as ones being removed, get no space.
        outRect.top = position != RecyclerView.NO_POSITION && isFirstInSection(position) ? headerHeight : 0;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        String stuck = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            String name = provider.getHeaderName(position);
            if (name == null) {
                continue;
            }
            int top;
            // The first child is the topmost one on screen, so its section's header is the one
            // that sticks.
            if (i == 0) {
                // The top section's header sticks, pushed up when the next section reaches it.
                int next = position + 1;
                if (next < parent.getAdapter().getItemCount() && isFirstInSection(next)
                        && child.getBottom() < headerHeight) {
                    // Slides the header up with the item: with a height of 48 and a bottom at 30,
                    // it is drawn from -18.
                    top = child.getBottom() - headerHeight;
                } else {
                    top = 0;
                }
                // Remembered so that another visible item starting a section of the same name does
                // not draw a second copy.
                stuck = name;
            } else if (isFirstInSection(position) && !TextUtils.equals(name, stuck)) {
                // Drawn in the space getItemOffsets left above the item.
                top = child.getTop() - headerHeight;
            } else {
                continue;
            }
            drawHeader(c, position, name, left, right, top);
        }
    }

    private void drawHeader(Canvas c, int position, String name, int left, int right, int top) {
        // The background is painted even when the provider gives no view, so the gap is still
        // covered.
        c.drawRect(left, top, right, top + headerHeight, background);
        View header = headers.get(name);
        if (header == null) {
            header = provider.getHeaderView(position);
            if (header == null) {
                return;
            }
            // Measured exactly to the list's inner width and headerHeight, then laid out at the
            // origin; the translate below places it.
            header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
            header.layout(0, 0, right - left, headerHeight);
            headers.put(name, header);
        }
        c.save();
        c.translate(left, top);
        header.draw(c);
        c.restore();
    }

    /**
     * Height and background stay 0 when their setters are not called, so with no height set, no
     * space is left above the sections.
     */
    public static class Builder {
        private final HeaderProvider provider;
        private int headerHeight;
        private int headerBackground;

        private Builder(HeaderProvider provider) {
            this.provider = provider;
        }

        public static Builder create(HeaderProvider provider) {
            return new Builder(provider);
        }

        public Builder setHeaderHeight(int headerHeight) {
            this.headerHeight = headerHeight;
            return this;
        }

        public Builder setHeaderBackground(int color) {
            this.headerBackground = color;
            return this;
        }

        public StickyHeaderDecoration build() {
            return new StickyHeaderDecoration(provider, headerHeight, headerBackground);
        }
    }
}
