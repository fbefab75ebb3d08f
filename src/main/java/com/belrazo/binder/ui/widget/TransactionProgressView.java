/*
 * Draws a full grey ring and, over it, an arc whose sweep is getFraction times 360 degrees,
 * starting at startAngle. Each setter stores one value and redraws. The values are read only when
 * drawing, so they may be set in any order. The arc's color depends only on status.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring beside a transaction message: a grey track and an arc for progressNum of maxNum,
 * drawn from startAngle. DONE fills the ring, DISABLE greys the arc.
 */
public class TransactionProgressView extends View {
    public enum Status { PROGRESS, DISABLE, DONE }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts at 1, so that progressNum alone works as a share of the whole ring.
     */
    private float maxNum = 1f;
    private float progressNum;
    /**
     * -90 degrees points to the top, since canvas angles start at the right and go clockwise.
     */
    private float startAngle = -90f;
    private Status status = Status.PROGRESS;

    public TransactionProgressView(Context context) {
        this(context, null);
    }

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
        invalidate();
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = progressNum;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setStatus(Status status) {
        // A null status falls back to PROGRESS, so onDraw and getFraction never see null.
        this.status = status != null ? status : Status.PROGRESS;
        invalidate();
    }

    public Status getStatus() {
        return status;
    }

    /** The share of the ring the arc covers, 0..1. */
    public float getFraction() {
        // DONE shows a full ring whatever the numbers, and a max of 0 or less shows no arc instead
        // of dividing by it. Otherwise the ratio is held to 0..1: 3 of 4 gives 0.75, a 270 degree
        // arc, and 5 of 4 gives a full ring.
        if (status == Status.DONE) return 1f;
        if (maxNum <= 0) return 0f;
        return Math.max(0f, Math.min(1f, progressNum / maxNum));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by the stroke width so that the stroke, which is centred on the oval's
        // edge, stays inside the view.
        float inset = track.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, track);
        // DISABLE draws the arc grey, while DONE and PROGRESS each use their own fixed color.
        arc.setColor(status == Status.DISABLE ? Color.GRAY : status == Status.DONE ? 0xFF2E7D32 : 0xFF1976D2);
        canvas.drawArc(bounds, startAngle, 360f * getFraction(), false, arc);
    }
}
