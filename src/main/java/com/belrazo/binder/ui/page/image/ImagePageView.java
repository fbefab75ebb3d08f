package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;

/**
 * A page shown as a picture, with the position-comment layer over it.
 */
public class ImagePageView extends FrameLayout {
    private final ImageView image;
    private final PositionCommentLayer commentLayer;

    public ImagePageView(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        commentLayer = new PositionCommentLayer(context);
        addView(commentLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.DragListener listener) {
        commentLayer.setDragListener(listener);
    }

    /** Shows or hides the controls over the page (the position-comment layer) in turn. */
    public void toggleControls() {
        commentLayer.setVisibility(commentLayer.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
