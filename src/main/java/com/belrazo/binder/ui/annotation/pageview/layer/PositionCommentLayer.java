package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import app.model2.BinderElement;
import app.model2.Document2;
import app.model2.PositionComment;
import drawing.DrawTool;
import form.ChoiceSet;
import form.StampItem;
import item.BinderItem;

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
