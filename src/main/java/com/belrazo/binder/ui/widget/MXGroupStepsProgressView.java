package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.color.ThemeColors;
import app.res.ColorRes;
import app.res.ColorRes2;

/**
 * The bar of a step group in a transaction: one segment per step of the group, the done ones
 * filled. State 100 (the group is finished) fills in the completed colour, state 200 (the group
 * is the current one) in the active colour; other states in grey.
 */
public class MXGroupStepsProgressView extends View {
    public static final int STATE_COMPLETED = 100;
    public static final int STATE_CURRENT = 200;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state;
    private int progress;
    private int total;

    public MXGroupStepsProgressView(Context context) {
        this(context, null);
    }

    public MXGroupStepsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.LTGRAY);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    /** progress of total steps are done. */
    public void setProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int segments = Math.max(total, 1);
        float gap = 2 * getResources().getDisplayMetrics().density;
        float width = (getWidth() - gap * (segments - 1)) / segments;
        if (state == STATE_COMPLETED) {
            fill.setColor(ContextCompat.getColor(getContext(), ColorRes2.step_completed));
        } else if (state == STATE_CURRENT) {
            fill.setColor(ThemeColors.getViewColor(this, ColorRes.activeColor));
        } else {
            fill.setColor(Color.GRAY);
        }
        for (int i = 0; i < segments; i++) {
            float left = i * (width + gap);
            canvas.drawRect(left, 0, left + width, getHeight(), i < progress ? fill : track);
        }
    }
}
