/*
 * Builds a vertical bar entirely in code, top to bottom: a toolbar, a sideways-scrolling tool tray
 * that starts hidden, a centred page indicator and a row of equal-width action buttons, with a
 * camera preview inserted above them on demand. Every action and tool button is told apart by its
 * tag, and onClick routes taps by tag to the MeetUiCallbacks methods or passes them on to a click
 * listener. The visibility setters combine the caller's wish with the viewOnly, annotationEnabled,
 * commentEnabled and pageActionEnabled flags as they stand at call time, so those flags should be
 * set before the visibility calls they gate. The tools presenter is bound only while the panel is
 * attached to a window, and it fills the tray through setActiveTools.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import annotation.tools.ToolItem;
import binder.filepreview.AnnotationToolsPresenterImpl;
import binder.filepreview.AnnotationToolsView;
import binder.filepreview.MeetUiCallbacks;

import com.belrazo.android.cameraview.CameraView;

import drawing.DrawTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bar under the page viewer's pages: the page indicator and the page actions (annotate,
 * comment, edit, sign, signature fields), each shown or hidden by the viewer, plus the state of
 * the annotation tools, the camera and the recording it shows. The listener set with
 * setOnActionPanelEventListener is the viewer's MeetUiCallbacks: "annotate" opens the tools tray
 * and starts annotating with its first tool (setMode), a tool of the tray is picked with
 * setViewEnabled (the view's id is the tool id), the tray's "tools" button opens the tools
 * settings (setFocusView); other taps go to the listener as a View.OnClickListener. The tray shows
 * the tools the user keeps on (AnnotationToolsPresenterImpl, the "annotation_tools" preferences).
 */
public class PageDetailActionPanel extends LinearLayout implements View.OnClickListener, AnnotationToolsView {

    /** The annotation tools, by mode. */
    public final List<DrawTool> tools = new ArrayList<>(Arrays.asList(DrawTool.values()));
    /** The screen brightness steps the page brightness slider picks from. */
    public final List<Float> brightnessLevels = new ArrayList<>(Arrays.asList(0.2f, 0.4f, 0.6f, 0.8f, 1.0f));

    /**
     * Shown or hidden apart from its text, so setPageCountVisible and showThumbnails change
     * visibility without touching what it says.
     */
    private TextView pageInfo;
    private Button annotateButton;
    private Button commentButton;
    private Button editButton;
    private Button signButton;
    private Button signatureButton;
    private Button signerButton;
    private Button muteButton;
    private Button declineButton;
    /**
     * Hiding this row hides all its buttons at once without changing each button's own visibility,
     * so showing the row again brings back exactly the buttons that were visible before.
     */
    private LinearLayout actions;
    /**
     * Rebuilt whole by setActiveTools; its first child is the tool that the "annotate" tap starts
     * with, and its last child is always the "tools" button.
     */
    private LinearLayout tray;
    private Toolbar toolbar;
    /**
     * Created with the panel but given its context and this view only in onAttachedToWindow.
     */
    private final AnnotationToolsPresenterImpl toolsPresenter = new AnnotationToolsPresenterImpl();

    /**
     * Kept as Object and tested with instanceof on every tap, so the listener may be a
     * MeetUiCallbacks, a View.OnClickListener, both or neither; with null, taps go nowhere.
     */
    private Object eventListener;
    private Object callback;
    private Object recordStatusListener;
    private Object shapeDrawTool;
    private List<?> members = new ArrayList<>();
    private CameraView cameraView;

    /**
     * annotationEnabled, commentEnabled and pageActionEnabled start true so their buttons can be
     * shown before anything disables them; every other flag starts false.
     */
    private boolean viewOnly, tempBoardMode, editing, editMode, annotating, annotationEnabled = true,
            commentEnabled = true, pageActionEnabled = true, panelShown, panelOpened, expanded,
            recordEnabled, recordingClip, clipEnabled, videoClipEnabled, floatingCameraEnabled,
            pageNavigationEnabled, undoEnabled, redoEnabled, signMode, signerActionVisible, importVisible;
    private int penSize, penColor, highlightSize, highlightColor, arrowSize, arrowColor, commentsCount;
    private int pagePosition, pageCount;

    /**
     * Passing null attrs builds the same children as the XML constructor, since all children are
     * made in code.
     */
    public PageDetailActionPanel(Context context) {
        this(context, null);
    }

    /**
     * Children are added in a fixed order (toolbar, tray scroller, page indicator, action row);
     * startCamera later inserts at index 0 and pushes them all down by one.
     */
    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        toolbar = new Toolbar(context);
        addView(toolbar);
        tray = new LinearLayout(context);
        tray.setOrientation(HORIZONTAL);
        // Stays hidden until showAnnotationPanel, so the tray never shows before the presenter has
        // filled it.
        tray.setVisibility(GONE);
        HorizontalScrollView trayScroll = new HorizontalScrollView(context); // the tools swipe sideways on a narrow screen
        trayScroll.addView(tray);
        addView(trayScroll);
        pageInfo = new TextView(context);
        pageInfo.setGravity(Gravity.CENTER);
        addView(pageInfo);
        actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        addView(actions);
        // Each action() call appends to the row, so the order of these calls is the left-to-right
        // order of the buttons.
        annotateButton = action(context, "annotate");
        commentButton = action(context, "comment");
        editButton = action(context, "edit");
        signButton = action(context, "sign");
        signatureButton = action(context, "signature");
        signerButton = action(context, "actions"); // the signer's actions (sign, decline): the viewer's page menu
        // The signer, mute and decline buttons start hidden; only setSignerActionVisible and the
        // two-argument setSignVisible show them.
        show(signerButton, false);
        muteButton = action(context, "sign now"); // the sign action's mute choice: MeetUiCallbacks.onMuteAll (SignAction.doSign)
        show(muteButton, false);
        declineButton = action(context, "decline"); // the signer's decline: MeetUiCallbacks.onScreenShareStart (DeclineFragment)
        show(declineButton, false);
    }

    /**
     * The label doubles as the tag that onClick compares, so a later text change keeps routing
     * intact: after setCommentsCount(3) the text reads "comment (3)" but the tag is still
     * "comment".
     */
    private Button action(Context context, String label) {
        Button b = new Button(context);
        b.setText(label);
        b.setTag(label);
        b.setOnClickListener(this);
        // Width 0 with weight 1 splits the row evenly among visible buttons; GONE buttons take no
        // share, so three visible buttons each get a third.
        actions.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach here is paired with detachView and release in onDetachedFromWindow, so the
        // presenter holds this view only while the panel is attached.
        toolsPresenter.setModel(getContext());
        toolsPresenter.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is detached before the presenter is released and before the superclass
        // detaches.
        toolsPresenter.detachView();
        toolsPresenter.release();
        super.onDetachedFromWindow();
    }

    /** The tray's tools: one button per tool kept on (its id is the tool id), then "tools". */
    @Override
    public void setActiveTools(List<ToolItem> list) {
        // Clearing first means repeated calls replace the buttons instead of adding duplicates.
        tray.removeAllViews();
        for (ToolItem item : list) {
            // The tool id indexes tools for the button label, so unchecked items and ids such as
            // -1 or tools.size() are skipped instead of failing in tools.get.
            if (!item.isChecked() || item.getId() < 0 || item.getId() >= tools.size()) {
                continue;
            }
            Button b = new Button(getContext());
            // The tool's index becomes the view id, which the "annotate" branch of onClick passes
            // to setMode for the first tray button.
            b.setId(item.getId());
            b.setText(tools.get(item.getId()).name());
            b.setTag("tool");
            b.setOnClickListener(this);
            tray.addView(b);
        }
        // Added even when no tool passes the filter, so the tray always has at least this one
        // child.
        Button settings = new Button(getContext());
        settings.setText("tools");
        settings.setTag("tools");
        settings.setOnClickListener(this);
        tray.addView(settings);
    }

    @Override
    public void onClick(View v) {
        // Tags matched here return at once, so a listener that is both MeetUiCallbacks and a click
        // listener never also gets onClick for them; unmatched tags such as "comment", "edit" or
        // "signature" fall through below.
        if (eventListener instanceof MeetUiCallbacks) {
            MeetUiCallbacks events = (MeetUiCallbacks) eventListener;
            if ("annotate".equals(v.getTag())) {
                showAnnotationPanel();
                // More than one child means at least one tool button precedes "tools"; with only
                // the settings button the tray opens but no mode is set.
                if (tray.getChildCount() > 1) {
                    events.setMode(tray.getChildAt(0).getId());
                }
                return;
            }
            if ("tool".equals(v.getTag())) {
                events.setViewEnabled(v, true);
                return;
            }
            if ("tools".equals(v.getTag())) {
                events.setFocusView(v);
                return;
            }
            if ("actions".equals(v.getTag())) {
                events.showMenu();
                return;
            }
            if ("sign now".equals(v.getTag())) {
                events.onMuteAll();
                return;
            }
            if ("decline".equals(v.getTag())) {
                events.onScreenShareStart();
                return;
            }
            if ("sign".equals(v.getTag())) {
                events.highlightView(v); // the sign choice (e-sign / draw) over the button
                return;
            }
        }
        // Reached for unmatched tags, or for every tap, "annotate" included, when the listener is
        // not a MeetUiCallbacks.
        if (eventListener instanceof View.OnClickListener) {
            ((View.OnClickListener) eventListener).onClick(v);
        }
    }

    // ---- listeners ----

    public void setOnActionPanelEventListener(Object listener) {
        eventListener = listener;
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    public void setOnRecordStatusListener(Object listener) {
        recordStatusListener = listener;
    }

    public void setMembers(List<?> members) {
        // A null list is replaced by an empty one, so the member list is never null.
        this.members = members != null ? members : new ArrayList<>();
    }

    // ---- which actions show ----

    private static void show(View v, boolean visible) {
        // GONE rather than INVISIBLE, so hidden views give up their space and the row's weights
        // share it among the rest.
        v.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAnnotateVisible(boolean visible) {
        // All three conditions must hold: after setAnnotationEnabled(false),
        // setAnnotateVisible(true) keeps the button hidden, and re-enabling the flag shows nothing
        // until this is called again.
        show(annotateButton, visible && annotationEnabled && !viewOnly);
    }

    public void setCommentVisible(boolean visible) {
        show(commentButton, visible && commentEnabled);
    }

    public void setEditVisible(boolean visible) {
        // Gated the same way by pageActionEnabled and viewOnly at call time.
        show(editButton, visible && pageActionEnabled && !viewOnly);
    }

    public void setSignVisible(boolean visible) {
        show(signButton, visible && !viewOnly);
    }

    /** The sign action, and whether its mute choice is offered with it. */
    public void setSignVisible(boolean visible, boolean muteVisible) {
        // Mute and decline follow both arguments together: (true, false) shows sign alone, and
        // (false, anything) hides all three.
        setSignVisible(visible);
        show(muteButton, visible && muteVisible && !viewOnly);
        show(declineButton, visible && muteVisible && !viewOnly);
    }

    public void setSignatureVisible(boolean visible) {
        show(signatureButton, visible && !viewOnly);
    }

    public void hideAllButtons() {
        // signerButton is not in this list, so it keeps whatever setSignerActionVisible last set.
        for (View v : new View[]{annotateButton, commentButton, editButton, signButton, signatureButton, muteButton, declineButton}) {
            show(v, false);
        }
    }

    public void hideActions() {
        show(actions, false);
    }

    public void setActionBarVisible(boolean visible) {
        show(actions, visible);
    }

    public void setActionsEnabled(boolean enabled) {
        // Applies to every child in the row, hidden ones included, so a button shown later keeps
        // this enabled state.
        for (int i = 0; i < actions.getChildCount(); i++) {
            actions.getChildAt(i).setEnabled(enabled);
        }
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
        // Only true hides buttons; setting false shows nothing back, so callers re-run the
        // visibility setters afterwards.
        if (viewOnly) {
            show(annotateButton, false);
            show(editButton, false);
            show(signButton, false);
            show(signatureButton, false);
            show(muteButton, false);
            show(declineButton, false);
        }
    }

    public void setTempBoardMode(boolean tempBoardMode) {
        this.tempBoardMode = tempBoardMode;
    }

    public void setAnnotationEnabled(boolean enabled, boolean animate) {
        annotationEnabled = enabled;
        // Only disabling hides the button at once; enabling waits for the next setAnnotateVisible
        // call.
        if (!enabled) {
            show(annotateButton, false);
        }
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public void setCommentEnabled(boolean enabled) {
        commentEnabled = enabled;
    }

    public void setPageActionEnabled(boolean enabled) {
        pageActionEnabled = enabled;
    }

    public void setImportVisible(boolean visible) {
        importVisible = visible;
    }

    public void setSignerActionVisible(boolean visible) {
        signerActionVisible = visible;
        // Shown directly, with no viewOnly check, unlike the other action buttons.
        show(signerButton, visible);
    }

    public void hideSaveButton() {
        show(signatureButton, false);
    }

    public void showWorkflowActions() {
        show(actions, true);
    }

    // ---- the page indicator ----

    public void setPageInfo(String info, boolean visible, int heightOffset) {
        pageInfo.setText(info);
        show(pageInfo, visible);
        // The bottom padding becomes heightOffset, so an offset of 48 leaves 48 pixels below the
        // panel's content.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), heightOffset);
    }

    public void setPageIndicator(String text, boolean visible) {
        // Passing the current bottom padding keeps the padding as it is and changes only text and
        // visibility.
        setPageInfo(text, visible, getPaddingBottom());
    }

    public void setPageIndicator(String text, boolean visible, int heightOffset) {
        setPageInfo(text, visible, heightOffset);
    }

    public void setPageCountVisible(boolean visible) {
        show(pageInfo, visible);
    }

    public void setPagePosition(int position, int count) {
        pagePosition = position;
        pageCount = count;
    }

    public void setPageNavigationEnabled(boolean enabled) {
        pageNavigationEnabled = enabled;
    }

    public void setCommentsCount(int count) {
        commentsCount = count;
        // A positive count is appended, so 3 gives "comment (3)"; 0 or a negative count gives
        // plain "comment".
        commentButton.setText(count > 0 ? "comment (" + count + ")" : "comment");
    }

    public void showWarning(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    // ---- the annotation tools ----

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbarVisible(boolean visible) {
        show(toolbar, visible);
    }

    public void hideToolbar() {
        show(toolbar, false);
    }

    public void showAnnotationPanel() {
        // annotating and panelShown change together here and in hideAnnotationPanel; refreshTools
        // later restores the tray from annotating.
        annotating = true;
        panelShown = true;
        show(tray, true);
    }

    public void hideAnnotationPanel() {
        annotating = false;
        panelShown = false;
        show(tray, false);
    }

    public void showAnnotationTray() {
        showAnnotationPanel();
    }

    public void showWhiteboardTray() {
        showAnnotationPanel();
    }

    public void hideTools() {
        hideAnnotationPanel();
    }

    public void closeToolBox() {
        expanded = false;
    }

    public void hideSubPanel() {
        expanded = false;
    }

    public void togglePanel() {
        // panelOpened starts false while the row starts visible, so the first call leaves the row
        // shown and the second hides it.
        panelOpened = !panelOpened;
        show(actions, panelOpened);
    }

    public void toggle() {
        expanded = !expanded;
    }

    public boolean isPanelShown() {
        return panelShown;
    }

    public boolean isPanelOpened() {
        return panelOpened;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isAnnotating() {
        return annotating;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void enterSignMode() {
        signMode = true;
        // Sign mode closes the annotation tray.
        hideAnnotationPanel();
    }

    public void refreshSignState() {
        // Only keeps or hides: a visible sign button stays unless viewOnly is set, and a hidden
        // one is never shown here.
        show(signButton, signButton.getVisibility() == VISIBLE && !viewOnly);
    }

    public void refreshTools() {
        // The tray's visibility is re-derived from annotating, undoing any direct visibility
        // change.
        show(tray, annotating);
    }

    public void updateToolState() {
        refreshTools();
    }

    public void updateState() {
        refreshTools();
        refreshSignState();
    }

    public void setShapeDrawTool(Object tool) {
        shapeDrawTool = tool;
    }

    public void setUndoEnabled(boolean enabled) {
        undoEnabled = enabled;
    }

    public void setRedoEnabled(boolean enabled) {
        redoEnabled = enabled;
    }

    public void setDefaultPenSize(int size) {
        penSize = size;
    }

    public void setDefaultPenColor(int color) {
        penColor = color;
    }

    public void setDefaultHighlightSize(int size) {
        highlightSize = size;
    }

    public void setDefaultHighlightColor(int color) {
        highlightColor = color;
    }

    public void setDefaultArrowSize(int size) {
        arrowSize = size;
    }

    public void setDefaultArrowColor(int color) {
        arrowColor = color;
    }

    /** Back to the plain page actions. */
    public void resetPanel() {
        // Clears the edit and sign modes, closes the tray and shows the row; each button keeps its
        // own visibility.
        editing = false;
        editMode = false;
        signMode = false;
        hideAnnotationPanel();
        show(actions, true);
    }

    public void reset() {
        resetPanel();
    }

    public void pause() {
    }

    public void resume() {
        // Resuming reapplies the tray and sign state.
        updateState();
    }

    public void showThumbnails() {
        show(pageInfo, true);
    }

    public void showPhotoPreview() {
        show(toolbar, false);
    }

    // ---- camera and recording ----

    public void startCamera(int cameraId) {
        // The camera view is created once and inserted at index 0, above the toolbar; later calls
        // reuse it and only change its facing.
        if (cameraView == null) {
            cameraView = new CameraView(getContext());
            addView(cameraView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        cameraView.setFacing(cameraId);
        show(cameraView, true);
    }

    public void stopCamera() {
        if (cameraView != null) {
            // Removing and dropping the view means the next startCamera builds a new one; with no
            // camera this does nothing.
            removeView(cameraView);
            cameraView = null;
        }
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void onCameraOpened() {
        // recordingClip is set by onCameraOpened and showRecordingState, cleared by
        // onCameraClosed, and read by isRecordingClip.
        recordingClip = true;
    }

    public void onCameraClosed() {
        recordingClip = false;
    }

    public void onFloatingCameraStarted() {
        floatingCameraEnabled = true;
    }

    public void onFloatingCameraStopped() {
        floatingCameraEnabled = false;
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        floatingCameraEnabled = enabled;
    }

    public void setRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
    }

    public void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public void setVideoClipEnabled(boolean enabled) {
        videoClipEnabled = enabled;
    }

    public boolean isRecordingClip() {
        return recordingClip;
    }

    public void showRecordingState() {
        recordingClip = true;
    }
}
