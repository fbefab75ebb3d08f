package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;

import app.model2.PositionComment;
import drawing.DrawTool;

/**
 * A page shown as its picture (or, without one, as its description), the annotations drawn on it
 * (each an SVG path of the page's elements) and the position-comment layer over it. While a tool
 * is picked, a finger draws a stroke with it; the listener gets each finished stroke as an SVG tag.
 */
public class ImagePageView extends FrameLayout {
    private static final Pattern POINT = Pattern.compile("(-?\\d+(?:\\.\\d+)?)[ ,](-?\\d+(?:\\.\\d+)?)");
    private static final Pattern TOOL = Pattern.compile("data-tool=\"(\\w+)\"");

    /** Hears a stroke drawn on the page, as the SVG tag it is saved with. */
    public interface StrokeListener {
        void onStrokeDrawn(String svgTag, float x, float y);
    }

    private final ImageView image;
    private final TextView text;
    private final PositionCommentLayer commentLayer;
    private final List<String> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawTool tool;
    private StrokeListener strokeListener;
    private StringBuilder drawing;
    private float startX, startY, lastX, lastY;

    public ImagePageView(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.WHITE);
        text.setVisibility(GONE);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        commentLayer = new PositionCommentLayer(context);
        addView(commentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    /** A page with no picture on the device shows this text instead. */
    public void setText(CharSequence description) {
        text.setText(description);
        text.setVisibility(VISIBLE);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.DragListener listener) {
        commentLayer.setDragListener(listener);
    }

    /** Shows or hides the controls over the page (the position-comment layer) in turn. */
    public void toggleControls() {
        commentLayer.setVisibility(commentLayer.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** The page's position comments, shown where they were placed. */
    public void setComments(List<PositionComment> comments) {
        commentLayer.setComments(comments);
    }

    /** The page's annotations (their SVG tags), drawn over the page. */
    public void setStrokes(List<String> svgTags) {
        strokes.clear();
        strokes.addAll(svgTags);
        invalidate();
    }

    /** The tool a finger draws with; null: the page is not drawn on. */
    public void setDrawTool(DrawTool tool, StrokeListener listener) {
        this.tool = tool;
        this.strokeListener = listener;
        if (tool == null && drawing != null) {
            drawing = null;
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return tool != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tool == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true); // the stroke is the page's, not a swipe of the pager
                startX = lastX = x;
                startY = lastY = y;
                drawing = new StringBuilder(point("M", x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing != null) {
                    drawing.append(point(" L", x, y));
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing != null) {
                    if (x != lastX || y != lastY) {
                        drawing.append(point(" L", x, y));
                    }
                    String d = tool == DrawTool.Arrow ? point("M", startX, startY) + point(" L", x, y) : drawing.toString();
                    String svg = "<path d=\"" + d + "\" data-tool=\"" + tool.name() + "\"/>";
                    drawing = null;
                    if (tool != DrawTool.Eraser && tool != DrawTool.EraserAll) { // an eraser's stroke erases, it is not drawn
                        strokes.add(svg);
                    }
                    if (strokeListener != null) {
                        strokeListener.onStrokeDrawn(svg, x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Whether the eraser's stroke comes within its width of the annotation's path (both SVG tags). */
    public boolean crosses(String eraser, String svg) {
        List<float[]> a = points(eraser);
        List<float[]> b = points(svg);
        float reach = paint.getStrokeWidth() * 2;
        for (int i = 0; i < a.size(); i++) {
            float[] a1 = a.get(i);
            float[] a2 = a.get(Math.max(0, i - 1));
            for (int j = 0; j < b.size(); j++) {
                float[] b1 = b.get(j);
                float[] b2 = b.get(Math.max(0, j - 1));
                if (distance(a1, b1, b2) <= reach || distance(b1, a1, a2) <= reach || cross(a1, a2, b1) * cross(a1, a2, b2) < 0
                        && cross(b1, b2, a1) * cross(b1, b2, a2) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<float[]> points(String svg) {
        List<float[]> points = new ArrayList<>();
        Matcher m = POINT.matcher(svg);
        while (m.find()) {
            points.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
        }
        return points;
    }

    /** The distance from p to the segment a-b. */
    private static float distance(float[] p, float[] a, float[] b) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)));
        return (float) Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy);
    }

    /** Which side of the line a-b p lies on (the sign). */
    private static float cross(float[] a, float[] b, float[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }

    private static String point(String command, float x, float y) {
        return String.format(Locale.ROOT, "%s%.0f,%.0f", command, x, y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (String svg : strokes) {
            draw(canvas, svg);
        }
        if (drawing != null) {
            draw(canvas, "<path d=\"" + drawing + "\" data-tool=\"" + tool.name() + "\"/>");
        }
    }

    /** Draws an annotation's path: a pen stroke in red, an arrow (its line and head) in blue. */
    private void draw(Canvas canvas, String svg) {
        Matcher kind = TOOL.matcher(svg);
        boolean arrow = kind.find() && DrawTool.Arrow.name().equals(kind.group(1));
        paint.setColor(arrow ? Color.rgb(30, 136, 229) : Color.rgb(229, 57, 53));
        Path path = new Path();
        Matcher m = POINT.matcher(svg);
        float px = 0, py = 0, x = 0, y = 0;
        boolean first = true;
        while (m.find()) {
            px = x;
            py = y;
            x = Float.parseFloat(m.group(1));
            y = Float.parseFloat(m.group(2));
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        if (arrow && !first) {
            double angle = Math.atan2(y - py, x - px);
            float head = 6 * paint.getStrokeWidth();
            for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
                path.moveTo(x, y);
                path.lineTo(x + (float) (head * Math.cos(angle + side)), y + (float) (head * Math.sin(angle + side)));
            }
        }
        canvas.drawPath(path, paint);
    }
}
