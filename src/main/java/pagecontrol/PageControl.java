/*
 * Defines the two-way contract between a page view and its host screen. Getters supply the inputs
 * the page view needs to draw and edit: the user's name, the initials and signature paths, the bar
 * heights, the branding color, and the view-only and annotation switches. Void methods carry
 * events back to the host: selection, text edits, filled fields, shapes, scrolling, comments,
 * rendering, document updates and undo or redo availability. The contract holds no state itself;
 * each implementation keeps its own.
 */
package pagecontrol;

import android.graphics.RectF;

import java.util.Date;
import java.util.List;

import action.PageAction;
import app.model2.BinderElement;
import app.model2.Document2;
import app.model2.PositionComment;
import drawing.DrawTool;
import drawing.Shape;
import drawing.ShapeAnchor;

/**
 * The host of a page view (PageView.setPageControl): what the page view asks of the screen around
 * it (the user's name and signature, the bars' heights, whether annotating is allowed) and what it
 * tells it (selection, editing, shapes, comments, rendering).
 */
public interface PageControl {

    String getFullName();

    void setShapeDrawTool(DrawTool type);

    String getInitialsPath();

    String getSignaturePath();

    float getToolBarHeight();

    float getSignBarHeight();

    void showUserName(String name);

    void showPositionComment(PositionComment comment);

    void setDrawingMode(boolean draw);

    boolean isAnnotationEnabled();

    int getBrandingColor();

    boolean isViewOnly();

    /**
     * The boolean result lets the host report whether it handled the tapped link.
     */
    boolean onLinkClicked(String url);

    void onShapeAnchorMoved(ShapeAnchor anchor, float x, float y);

    /**
     * Gives the host the shape's bounds, tool, color and fill, plus whether the shape is editable
     * and selected, so the editor can match it.
     */
    void showShapeEditor(RectF bounds, DrawTool tool, boolean editable, int color, boolean filled, boolean selected);

    void onDownloadProgress(String requestId, long bytesDone, long bytesTotal);

    void onElementSelected(BinderElement element);

    void onElementsSelected(List<BinderElement> binderElements);

    void onPageAction(PageAction action);

    void showToast(String text);

    void onElementTextChanged(ElementRef element, String text);

    void onEditCancelled();

    void onFieldFilled(FieldRef field, String value, String label, String type);

    void onShapeAdded(Shape shape);

    void onShapeRemoved(Shape shape);

    void onPageScrolled(float dx, float dy);

    void onToolbarHidden();

    void onToolbarShown();

    /**
     * The SelectionInfo carries the ids of the selected elements together with their bounds on the
     * page.
     */
    void onSelectionChanged(SelectionInfo selection);

    void onSelectionCleared();

    void onEditFinished();

    void onPageRendered();

    /**
     * Hands over the page and element ids, the text and the author's id and name, so the host can
     * post the comment without looking them up.
     */
    void onCommentPosted(String pageId, String elementId, String text, long timestamp, String userId, String userName);

    void onDocumentUpdated(Document2 document);

    void onPageCleared();

    void onPageChanged();

    /**
     * Undo and redo are switched separately, so the host can enable one without the other.
     */
    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    /**
     * Date formatting is left to the host, so dates on the page follow its format.
     */
    String formatDate(Date date);
}
