package pagecontrol;

import android.graphics.RectF;

/**
 * What is selected on a page: the selected element ids and their bounds on the page.
 */
public class SelectionInfo {
    private final java.util.List<String> elementIds;
    private final RectF bounds;

    public SelectionInfo(java.util.List<String> elementIds, RectF bounds) {
        this.elementIds = elementIds;
        this.bounds = bounds;
    }

    public java.util.List<String> getElementIds() {
        return elementIds;
    }

    public RectF getBounds() {
        return bounds;
    }
}
