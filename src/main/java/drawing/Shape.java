package drawing;

import android.graphics.RectF;

/**
 * A shape drawn on a page with an annotation tool: its id, tool, bounds, colour and fill.
 */
public class Shape {
    private final String id;
    private final DrawTool tool;
    private final RectF bounds;
    private final int color;
    private final boolean filled;

    public Shape(String id, DrawTool tool, RectF bounds, int color, boolean filled) {
        this.id = id;
        this.tool = tool;
        this.bounds = bounds;
        this.color = color;
        this.filled = filled;
    }

    public String getId() {
        return id;
    }

    public DrawTool getTool() {
        return tool;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getColor() {
        return color;
    }

    public boolean isFilled() {
        return filled;
    }
}
