package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import app.model2.BinderElement;
import app.model2.Document2;
import app.model2.PositionComment;
import drawing.DrawTool;
import form.ChoiceSet;
import form.StampItem;
import item.BinderItem;

/**
 * The layer over a page where position comments show and are placed: a long press asks the
 * listener to open the comment input at that point, a drag moves it; the listener also tells how
 * much of the page the sign and tool bars cover.
 */
public class PositionCommentLayer extends FrameLayout {

    /** The screen side of placing a comment on the page. */
    public interface DragListener {
        float getSignBarHeight();

        float getToolBarHeight();

        void sendAnnotationPosition(PositionComment comment, float dispWidth, float dispHeight);

        void showCommentInput(float x, float y);

        void updateCommentPosition(float x, float y);

        // What the page's other layers (annotations, media, form fields; the merged page view's
        // parts named this listener LayerHolder.Listener, AnnotationLayer.Listener, MeetFile.Listener)
        // ask of the screen around them. The screen overrides the ones it handles.

        default void onDismiss() {
        }

        default void onPlayVideo(String videoUrl, String fileName) {
        }

        default void onPlayAudio(String url) {
        }

        default void onPanelRestore() {
        }

        default void onEnterPage(Document2 doc) {
        }

        default void onPrevPage() {
        }

        /** Go to the next page. */
        default void rightClick() {
        }

        default boolean hasPermission(String permission) {
            return false;
        }

        default void releaseView(View view) {
        }

        default boolean isPreviewOnly() {
            return false;
        }

        default void onRequestFailed(int code, String message) {
        }

        default void onElementsUpdated(List<BinderElement> items) {
        }

        default void onElementChanged(boolean enable) {
        }

        default void onFileDownloaded(String url, String mimeType, Document2 document) {
        }

        default <T> void onDownloadRequested(T object, String url, String fileName, String logoUrl) {
        }

        default <T> void onDownloadFailed(T object, int errorCode, String message) {
        }

        default void onPositionCommentClicked(PositionComment comment) {
        }

        default void onRecordRequested(String taskId, String avchatId, String binderId, long since, String from,
                                       String server) {
        }

        default void onItemSelected(View view, int position) {
        }

        default void launchStampPicker(StampItem stamp) {
        }

        default void openChoiceList(ChoiceSet field, String currentChoice, String label, String choices) {
        }

        default void onGroupClosed() {
        }

        default int getBrandingColor() {
            return 0;
        }

        default String getFullName() {
            return null;
        }

        default String getInitialsPath() {
            return null;
        }

        default String getSignaturePath() {
            return null;
        }

        default void updateOverlayItem(BinderItem item) {
        }

        default void clearOverlay(BinderElement item) {
        }

        default void showErrorToast() {
        }

        default void setUndoEnabled(boolean enable) {
        }

        default void setRedoEnabled(boolean enable) {
        }

        default void setShapeDrawTool(DrawTool tool) {
        }
    }

    private DragListener listener;
    private boolean placing;
    private float downX, downY;

    public PositionCommentLayer(Context context) {
        super(context);
        // a long press opens the comment input at the pressed point; moving on places it there
        setOnLongClickListener(v -> {
            if (listener == null) {
                return false;
            }
            placing = true;
            listener.showCommentInput(downX, downY);
            return true;
        });
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    /** Shows each comment's text where it was placed on the page; a tap on it tells the listener. */
    public void setComments(List<PositionComment> comments) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (PositionComment comment : comments) {
            TextView label = new TextView(getContext());
            label.setText(comment.getText());
            label.setTextColor(Color.BLACK);
            label.setBackgroundColor(Color.argb(230, 255, 235, 59));
            int pad = Math.round(4 * density);
            label.setPadding(pad, pad, pad, pad);
            label.setMaxWidth(Math.round(200 * density));
            label.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPositionCommentClicked(comment);
                }
            });
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = comment.getX();
            lp.topMargin = comment.getY();
            addView(label, lp);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (listener != null && placing) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    listener.updateCommentPosition(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    placing = false;
                    super.onTouchEvent(event);
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
