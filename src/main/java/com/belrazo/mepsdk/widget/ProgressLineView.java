/*
 * A view that draws one rectangle in the theme's primary colour, from the left edge across the
 * fraction of its width that setProgress last set. Each set clamps the value and redraws.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.color.MaterialColors;

/** A thin bar filled from the left to the progress set (0 to 1). */
public class ProgressLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public ProgressLineView(Context context) {
        this(context, null);
    }

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the theme's colorPrimary, or the literal colour when the theme does not define one.
        paint.setColor(MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0xFF6200EE));
    }

    public void setProgress(float progress) {
        // Clamps to 0..1, so 1.4 draws as full and -0.2 as empty. invalidate then schedules
        // onDraw.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width 200 px at progress 0.25 fills 50 px, always at full height.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
