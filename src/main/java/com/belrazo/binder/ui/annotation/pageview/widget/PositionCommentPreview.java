/*
 * Draws a page thumbnail with a red numbered circle over it marking one comment's point. Both
 * setters store the pin through setPin, which redraws the view, and onDraw maps the stored page
 * coordinates through the page's rotation and the FIT_CENTER scaling onto the view's own pixels.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * The thumbnail of a page with the numbered pin of a position comment on it: the page image
 * (a bitmap, or loaded from a URL) and a circle with the comment's index at (x, y) of the page's
 * width x height, after the page's rotation.
 */
public class PositionCommentPreview extends AppCompatImageView {
    private final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int index;
    private int pageWidth;
    private int pageHeight;
    private float pinX;
    private float pinY;
    private long rotate;
    private boolean hasPin;

    public PositionCommentPreview(Context context) {
        this(context, null);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDraw repeats FIT_CENTER's centring and scaling to place the pin, so a different scale
        // type would put the pin off the image.
        setScaleType(ScaleType.FIT_CENTER);
        pin.setColor(0xFFE53935);
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPositionImage(Bitmap page, int index, int width, int height, float x, float y, long rotate) {
        setPin(index, width, height, x, y, rotate);
        // Cancels a URL load that may still be running into this view, so it cannot later replace
        // this bitmap.
        Glide.with(this).clear(this);
        setImageBitmap(page);
    }

    public void setPositionImageUrl(String url, int index, int width, int height, float x, float y, long rotate) {
        setPin(index, width, height, x, y, rotate);
        Glide.with(this).load(url).into(this);
    }

    private void setPin(int index, int width, int height, float x, float y, long rotate) {
        this.index = index;
        this.pageWidth = width;
        this.pageHeight = height;
        this.pinX = x;
        this.pinY = y;
        this.rotate = rotate;
        // A zero page size would make onDraw divide by zero when scaling, so no pin is drawn then.
        this.hasPin = width > 0 && height > 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasPin || getWidth() == 0 || getHeight() == 0) return;
        // Page point -> view point: rotate about the page centre, then scale to fit the view.
        float[] pt = {pinX, pinY};
        // Example: page 100x200, rotate 90, pin (10,20) maps about the centre (50,100) to
        // (130,60); sideways, so pw=200, ph=100, dx=50, dy=-50, giving (180,10). In a 400x400 view
        // scale is 2, so the pin lands at (360,120).
        Matrix m = new Matrix();
        m.setRotate(rotate % 360, pageWidth / 2f, pageHeight / 2f);
        m.mapPoints(pt);
        boolean sideways = rotate % 180 != 0;
        float pw = sideways ? pageHeight : pageWidth;
        float ph = sideways ? pageWidth : pageHeight;
        float dx = sideways ? (pageHeight - pageWidth) / 2f : 0f;
        float dy = sideways ? (pageWidth - pageHeight) / 2f : 0f;
        float scale = Math.min(getWidth() / pw, getHeight() / ph);
        float cx = (getWidth() - pw * scale) / 2f + (pt[0] + dx) * scale;
        float cy = (getHeight() - ph * scale) / 2f + (pt[1] + dy) * scale;
        // The circle's radius equals the label's text size, so it grows with the user's font
        // scale.
        float r = label.getTextSize();
        canvas.drawCircle(cx, cy, r, pin);
        // Moving the baseline by half of ascent plus descent centres the number vertically on cy.
        canvas.drawText(String.valueOf(index), cx, cy - (label.descent() + label.ascent()) / 2f, label);
    }
}
