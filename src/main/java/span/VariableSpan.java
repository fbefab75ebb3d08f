/*
 * Replaces its text range with a chip. getSize measures the ellipsized label plus padding so the
 * layout reserves that width, and draw paints the rounded background, optional outline and label
 * at the same width. Both use label(), so measuring and drawing agree for the same paint. The
 * paint's colour and style are restored afterwards because the text layout keeps using that paint.
 */
package span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

/**
 * Draws a flow variable placeholder (ddr.DdrUtil.applyVariableSpans) as a rounded chip: the
 * variable's source text on bgColor, in textColor, outlined with strokeColor when given, never
 * wider than contentWidth. title and body are the variable's field texts.
 */
public class VariableSpan extends ReplacementSpan {
    private final int bgColor;
    private final int textColor;
    private final int contentWidth;
    private final String title;
    private final String body;
    private final String src;
    private final Integer strokeColor;
    private final float lineHeight;
    private final float padding;
    private final float radius;

    public VariableSpan(int bgColor, int textColor, int contentWidth, String title, String body, String src,
                        Integer strokeColor, float lineHeight, Context context) {
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.contentWidth = contentWidth;
        this.title = title;
        this.body = body;
        // A null source becomes empty, leaving a chip as wide as its padding.
        this.src = src == null ? "" : src;
        this.strokeColor = strokeColor;
        this.lineHeight = lineHeight;
        float density = context.getResources().getDisplayMetrics().density;
        // Padding and corner radius are each 4 dp; at density 3 both are 12 px.
        this.padding = 4 * density;
        this.radius = 4 * density;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    private String label(Paint paint) {
        // The label may use contentWidth minus both paddings; a non-positive contentWidth leaves
        // it unbounded. For example, contentWidth 200 with padding 12 allows 176 px before the
        // text ends in an ellipsis.
        float max = contentWidth > 0 ? contentWidth - 2 * padding : Float.MAX_VALUE;
        return TextUtils.ellipsize(src, new android.text.TextPaint(paint), Math.max(0, max), TextUtils.TruncateAt.END).toString();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Filling fm with the paint's own metrics keeps the line height the same as plain
            // text.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(label(paint)) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        String label = label(paint);
        float width = paint.measureText(label) + 2 * padding;
        // A positive lineHeight caps the chip's height, which is then centred in the line box: a
        // 60 px line with lineHeight 40 gives rectTop = top + 10.
        float height = lineHeight > 0 ? Math.min(lineHeight, bottom - top) : bottom - top;
        float rectTop = top + ((bottom - top) - height) / 2;
        RectF rect = new RectF(x, rectTop, x + width, rectTop + height);
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (strokeColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(textColor);
        canvas.drawText(label, x + padding, y, paint);
        paint.setColor(color);
        paint.setStyle(style);
    }
}
