/*
 * Draws the base icon and, when a positive count has switched it on, overlays a bitmap decoded
 * from a resource near the top-right of the bounds.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.graphics.IconDrawable;

public class RedDotDrawable extends IconDrawable {

    private boolean visible = false;
    private Bitmap bitmap;
    private Paint paint;

    public RedDotDrawable(Context context, int iconId) {
        super(context);
        paint = new Paint();
        paint.setColor(0xffff0000);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (visible && !bitmap.isRecycled()) {
            Rect bound = getBounds();
            // x is the bounds width minus half the bitmap width, and y is half the bitmap width;
            // for example bounds 48 wide and a bitmap 16 wide give x = 40, y = 8.
            canvas.drawBitmap(bitmap, bound.right - bound.left - bitmap.getWidth() / 2.0f, bitmap.getWidth() / 2.0f, paint);
        }
    }

    @Override
    public int getOpacity() {
        // 0 equals PixelFormat.UNKNOWN.
        return 0;
    }

    /**
     * Zero or negative counts hide the dot; invalidateSelf asks for a redraw.
     */
    public void setShowDot(int count) {
        this.visible = count > 0;
        invalidateSelf();
    }
}
