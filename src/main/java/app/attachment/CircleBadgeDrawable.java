/*
 * Draws a circular badge made of three layers: a white disc sized to the shorter side of the
 * bounds, a disc in the given fill color inset by 4 pixels on top of it, and a bitmap icon
 * centered over both. The radius is recomputed from the current bounds on every draw, and the icon
 * is decoded from the app resources each time. Alpha and color filter requests are ignored.
 */
package app.attachment;

import core.AppContext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleBadgeDrawable extends Drawable {
    private Paint borderPaint;
    private Paint fillPaint;
    private int radius;
    private int iconRes;

    public CircleBadgeDrawable(int fillColor, int iconRes) {
        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        this.iconRes = iconRes;
    }

    @Override
    public void draw(Canvas canvas) {
        // Taken from the bounds and centered in them. A 40×30 bounds rect gives radius 15
        // centered at the middle of the bounds.
        Rect bounds = getBounds();
        this.radius = Math.min(bounds.width(), bounds.height()) / 2;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, borderPaint);
        // The 4-pixel inset leaves a white ring around the fill; radius 15 gives a fill disc of
        // radius 11.
        canvas.drawCircle(cx, cy, radius - 4, fillPaint);

        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), iconRes);
        // Offsetting by half the bitmap's size centers it, e.g. a 20×20 icon at center (20,15) is
        // drawn from (10,5).
        canvas.drawBitmap(bitmap, cx - (bitmap.getWidth() / 2.0f), cy - (bitmap.getHeight() / 2.0f), new Paint());
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
