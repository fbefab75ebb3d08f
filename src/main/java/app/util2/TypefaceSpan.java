/*
 * A span that swaps in a fixed typeface for both measuring and drawing, so laid-out widths match
 * the drawn glyphs.
 */
package app.util2;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Change the typeface family of the text to which the span is attached.
 */

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        if (typeface == null) {
            throw new IllegalArgumentException("typeface is null");
        }
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        Typeface oldtf = paint.getTypeface();
        int oldstyle = oldtf != null ? oldtf.getStyle() : 0;
        int dump = oldstyle;
        // Keeps the style bits the old typeface had but the new one lacks, then fakes them: old
        // bold-italic (3) over plain bold (1) leaves 2, so only the skew is added.
        dump = dump & ~typeface.getStyle();

        if ((dump & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((dump & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
