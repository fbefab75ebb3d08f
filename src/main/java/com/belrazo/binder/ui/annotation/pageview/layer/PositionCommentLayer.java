package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.model2.PositionComment;

/**
 * The layer over a page where position comments are placed: a long press asks the listener to
 * open the comment input at that point, a drag moves it; the listener also tells how much of the
 * page the sign and tool bars cover.
 */
public class PositionCommentLayer extends View {

    /** The screen side of placing a comment on the page. */
    public interface DragListener {
        float getSignBarHeight();

        float getToolBarHeight();

        void sendAnnotationPosition(PositionComment comment, float dispWidth, float dispHeight);

        void showCommentInput(float x, float y);

        void updateCommentPosition(float x, float y);
    }

    private DragListener listener;
    private boolean placing;

    public PositionCommentLayer(Context context) {
        super(context);
        setOnLongClickListener(v -> {
            placing = true;
            return true;
        });
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && placing) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    listener.updateCommentPosition(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    placing = false;
                    listener.showCommentInput(event.getX(), event.getY());
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
