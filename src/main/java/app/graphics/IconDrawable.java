/*
 * A Drawable base that paints nothing itself: it stores an alpha for subclasses to read and
 * reports itself as translucent.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Base of the app's small drawn icons; subclasses draw over it. */
public class IconDrawable extends Drawable {

    protected final Context context;
    private int alpha = 255;

    public IconDrawable(Context context) {
        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha is kept rather than applied; invalidateSelf asks the host to redraw, so a
        // subclass's draw can use the new value.
        this.alpha = alpha;
        invalidateSelf();
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
