package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * The shadow of a signature field dragged onto a page: the field's own look, kept no taller than
 * the area it is dragged over, held by its middle.
 */
public class DragShadow extends View.DragShadowBuilder {
    private final int areaHeight;

    public DragShadow(View view, int areaHeight, Context context) {
        super(view);
        this.areaHeight = areaHeight;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        if (areaHeight > 0 && height > areaHeight) {
            height = areaHeight;
        }
        outShadowSize.set(width, height);
        outShadowTouchPoint.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        getView().draw(canvas);
    }
}
