/*
 * Image view that paints a participant's name, with self and host labels, centered over the image.
 * The text scales with the view width and is cut with an ellipsis to fit. setRoster builds the
 * text and invalidates, and onDraw renders it.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.StringRes;
import videomodel.VideoRoster;

public class MXAvatarImageView extends AppCompatImageView {

    private static Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private String text;
    private TextPaint textPaint;

    public MXAvatarImageView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(typeface);
        // Starting size only; onDraw replaces it on every draw based on the view width.
        textPaint.setTextSize(9 * getResources().getDisplayMetrics().density);
        text = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = getWidth() / 2;
        // all text should have the same size. Use same scale to width default width(160px)

        textPaint.setTextSize(getWidth() / 160f * 9);

        // Leaves 5 px on each side, so a 160 px view gives a 150 px ellipsize width with 9 px
        // text.
        float marginRight = 5;
        float ellipsizeWidth = getWidth() - marginRight * 2;
        String ellipsized = TextUtils.ellipsize(text, textPaint, ellipsizeWidth, TextUtils.TruncateAt.END).toString();

        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs sit vertically centered.
        int y = (int) ((getHeight() / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(ellipsized, x, y, textPaint);

    }

    /**
     * For self and host, the label is appended to the name. For self only or host only, the name
     * is wrapped in a format string, and those two results start with a space. Any other roster
     * shows the plain name.
     */
    public void setRoster(VideoRoster roster) {
        text = roster.getName();
        if (roster.isSelf()) {
            if (roster.isHost()) {
                // self and host
                text += " " + getContext().getString(StringRes.self_host_label);
            } else {
                text = " " + getContext().getString(StringRes.self_name_format, text);
            }
        } else {
            if (roster.isHost()) {
                text = " " + getContext().getString(StringRes.host_name_format, text);
            }
        }
        invalidate();
    }
}
