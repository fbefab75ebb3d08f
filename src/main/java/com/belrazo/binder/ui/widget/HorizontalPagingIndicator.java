/*
 * Draws a centred row of dots, one per page, with the current dot opaque and the others faint.
 * setPageCount sets the count and clamps the selection. attachTo lets a list's scroll position
 * pick the selected dot by splitting the scroll range evenly among the pages. onMeasure asks for
 * one dot spacing per page, and onDraw lays the dots out at that spacing around the view's centre.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of dots under a horizontal list: one per page, the current one drawn solid. Attached to
 * a list, it follows the list's scrolling (the scroll range is split evenly among the pages).
 */
public class HorizontalPagingIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3dp and 12dp, converted to pixels once in the constructor.
     */
    private final float dotRadius;
    private final float dotSpacing;
    private int pageCount;
    private int currentPage;

    public HorizontalPagingIndicator(Context context) {
        this(context, null);
    }

    public HorizontalPagingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalPagingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotSpacing = 12 * density;
    }

    /** Shows {@code count} dots with the one at {@code current} selected. */
    public void setPageCount(int count, int current) {
        pageCount = Math.max(0, count);
        // Clamps current into 0..count-1: count 5 with current 7 gives 4, and with count 0 the
        // result is 0.
        currentPage = Math.max(0, Math.min(current, pageCount - 1));
        // A new count changes the measured width, so a layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    /** Moves the selected dot as {@code list} scrolls horizontally. */
    public void attachTo(RecyclerView list) {
        // The listener reads pageCount at each scroll, so later setPageCount calls apply to it.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Scrollable distance in pixels: the content width minus the visible width.
                int range = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
                // A single page or a list that can't scroll keeps the current dot, and this check
                // also avoids dividing by zero.
                if (pageCount <= 1 || range <= 0) {
                    return;
                }
                float fraction = recyclerView.computeHorizontalScrollOffset() / (float) range;
                // Offset 0 maps to the first page and the full range to the last, rounding to the
                // nearest page: with 5 pages and offset 600 of 1000, 0.6 × 4 = 2.4 gives page 2.
                int page = Math.round(fraction * (pageCount - 1));
                // Only a redraw is needed here, since the dot count and so the size stay the same.
                if (page != currentPage) {
                    currentPage = page;
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes one spacing of width, and the height is one spacing: 5 pages at density 2
        // ask for 120px by 24px, plus padding.
        int width = (int) (pageCount * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float total = pageCount * dotSpacing;
        // Centres the row in the width and puts each dot in the middle of its spacing cell: a
        // 200px width with 5 dots of 24px gives a total of 120 and a first centre at 40 + 12 = 52.
        float x = (getWidth() - total) / 2f + dotSpacing / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(0xFF888888);
            // setColor resets the alpha to opaque, so setAlpha has to follow it: 255 for the
            // current dot, 80 for the rest.
            paint.setAlpha(i == currentPage ? 255 : 80);
            canvas.drawCircle(x + i * dotSpacing, y, dotRadius, paint);
        }
    }
}
