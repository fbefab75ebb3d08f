/*
 * Finger strokes are collected into one Path and painted black on the white view; save renders
 * that same path into an offscreen bitmap the size of the view and writes it as a PNG. The empty
 * flag turns false on the first move or lift and turns true again only in clear, and save writes
 * nothing while it is true. A bare touch-down does not count as drawing, but a tap still does,
 * because its lift adds a segment.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A pad the signer draws a signature (or initials) on with a finger; saved as a PNG. */
public class SignaturePadView extends View {
    /**
     * Holds every stroke since the last clear. Each touch-down starts a new contour with moveTo,
     * so separate strokes are not joined by a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean empty = true;

    public SignaturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in pixels and is not scaled for screen density.
        paint.setStrokeWidth(6);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as a second finger or a cancel, add nothing to the path but still
        // trigger a redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());
            empty = false;
        }
        invalidate();
        // Returning true claims the whole gesture, so the move and lift events of the stroke keep
        // arriving here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /** Nothing drawn yet. */
    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
    }

    /** Writes the drawing to the file as a PNG; null when nothing is drawn or it cannot be written. */
    public File save(File to) {
        if (empty) {
            return null;
        }
        // Math.max keeps the size at least 1x1 before the view is laid out, because createBitmap
        // rejects a zero size. Any part of the path outside the view's bounds is cut off.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view's white background is not part of this bitmap, so it is painted here; without
        // it the PNG would be transparent behind the strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        try (FileOutputStream out = new FileOutputStream(to)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return to;
        } catch (IOException e) {
            return null;
        } finally {
            // Frees the pixel memory on every exit, including a failed compress and a write error.
            bitmap.recycle();
        }
    }
}
