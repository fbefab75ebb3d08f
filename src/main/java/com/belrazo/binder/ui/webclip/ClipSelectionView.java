package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay on which the user drags out the area of a page to clip. After startSelection, a drag
 * inside the bounds draws a rectangle from where it began to where the finger is; lifting the
 * finger hands the rectangle (in this view's coordinates, as dragged, so left may exceed right)
 * to the listener.
 */
public class ClipSelectionView extends View {

    public interface OnRectSelectedListener {
        void onRectSelected(Rect rect);

        /** A message about the selection for the user. */
        void showToast(String info);

        /** The selection is given up. */
        void dismissSelection();
    }

    /** Size in pixels of the corner handles drawn on the selection. */
    public final int handleSize;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Rect bounds = new Rect();
    private final Rect selection = new Rect();
    private OnRectSelectedListener listener;
    private boolean selecting;
    private boolean hasSelection;

    public ClipSelectionView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        handleSize = (int) (16 * density);
        dimPaint.setColor(Color.argb(0x66, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener) {
        this.listener = listener;
    }

    /** The area a selection is kept within. */
    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
    }

    public void startSelection() {
        selecting = true;
        hasSelection = false;
        selection.setEmpty();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selecting) {
            return super.onTouchEvent(event);
        }
        int x = clamp((int) event.getX(), bounds.left, bounds.right);
        int y = clamp((int) event.getY(), bounds.top, bounds.bottom);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selection.set(x, y, x, y);
                hasSelection = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                selection.right = x;
                selection.bottom = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                selection.right = x;
                selection.bottom = y;
                invalidate();
                // A tap without a drag selects nothing.
                if (selection.left != selection.right && selection.top != selection.bottom) {
                    selecting = false;
                    if (listener != null) {
                        listener.onRectSelected(new Rect(selection));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                hasSelection = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasSelection) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            return;
        }
        int left = Math.min(selection.left, selection.right);
        int right = Math.max(selection.left, selection.right);
        int top = Math.min(selection.top, selection.bottom);
        int bottom = Math.max(selection.top, selection.bottom);
        // Dims everything but the selection.
        canvas.drawRect(0, 0, getWidth(), top, dimPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, top, left, bottom, dimPaint);
        canvas.drawRect(right, top, getWidth(), bottom, dimPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
        float radius = handleSize / 2f;
        canvas.drawCircle(left, top, radius, handlePaint);
        canvas.drawCircle(right, top, radius, handlePaint);
        canvas.drawCircle(left, bottom, radius, handlePaint);
        canvas.drawCircle(right, bottom, radius, handlePaint);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
