/*
 * Draws one line of text centered in its bounds with a single Paint, which also receives the alpha
 * and the color filter. The intrinsic size is a square taken from the fontSize argument in dp,
 * independent of the text itself. The glyph size comes from textSize in sp.
 */
package app.call.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A simple Drawable used to display single line text.
 */
public class TextDrawable extends Drawable {
    private Paint paint;
    private CharSequence text;
    private int intrinsicWidth;
    private int intrinsicHeight;

    public TextDrawable(Resources res, int textColor, int textSize, float fontSize, CharSequence text) {
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(textColor);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, res.getDisplayMetrics()));
        this.intrinsicHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, res.getDisplayMetrics());
        this.intrinsicWidth = intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int x = (int) (bounds.left + bounds.width() / 2.0);
        // Centers the glyphs vertically. Ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down. Example: ascent -30 and descent 8 put the baseline 11 px
        // below the center line.
        int y = (int) (bounds.top + (bounds.height() / 2.0) - ((paint.descent() + paint.ascent()) / 2.0f));
        canvas.drawText(text, 0, text.length(), x, y, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
