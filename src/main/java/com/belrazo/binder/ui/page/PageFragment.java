package com.belrazo.binder.ui.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belrazo.binder.ui.page.image.ImagePageView;

import androidx.fragment.app.FragmentManager;

import app.interactor.BinderPageService;
import app.interactor.BinderPageServiceImpl;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.PositionComment;
import base.PdfViewerFragment;
import com.belrazo.binder.ui.pageview.BasePageViewFragment;
import drawing.DrawEvent;
import drawing.DrawTool;

/**
 * One page of the page viewer: it shows the page's picture (its background image on the device,
 * or, for a PDF, the page drawn by the PDF renderer), or the first page of a file. The page is
 * given as "objectId"/"itemId" plus whether it is a file ("is_file"). Over it show the page's
 * annotations and position comments, as the server holds them (BinderPageService); a stroke drawn
 * with the picked tool is saved as an annotation of the page (CREATE_PAGE_ELEMENT, its SVG tag).
 */
public class PageFragment extends Fragment implements ImagePageView.StrokeListener {
    private static final String ARG_OBJECT_ID = "objectId";
    private static final String ARG_ITEM_ID = "itemId";
    private static final String ARG_IS_FILE = "is_file";

    private BaseObject page;
    private FrameLayout root;
    private View contentView;
    private ProgressBar loading;
    private int scrollOffset;
    private boolean cameraEnabled;
    private boolean signMode;
    private DrawTool drawTool = DrawTool.Pen;
    private boolean drawingEnabled;
    private boolean signing;
    private boolean dragging;
    private boolean annotationTrayShown;
    private boolean signatureHintShown = true;
    private boolean unsavedChanges;
    private String selectedElementId;
    private String password;
    private int pageIndex;
    /** The page's annotations (by element id, their SVG tags) and position comments, as the server holds them. */
    private final Map<String, String> annotations = new LinkedHashMap<>();
    private final Map<String, PositionComment> comments = new LinkedHashMap<>();
    /** Strokes drawn here and not yet saved. */
    private final List<String> unsavedStrokes = new ArrayList<>();
    /** Unsaved strokes whose saving is under way. */
    private final List<String> savingStrokes = new ArrayList<>();
    private BinderPageService pageService;

    public static PageFragment newInstance(BaseObject page) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_ID, page.getObjectId());
        args.putString(ARG_ITEM_ID, page.getId());
        args.putBoolean(ARG_IS_FILE, page instanceof Document2);
        fragment.setArguments(args);
        fragment.page = page;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (page == null && getArguments() != null) {
            Bundle args = getArguments();
            BaseObject o = args.getBoolean(ARG_IS_FILE) ? new Document2() : new BinderPage();
            o.setObjectId(args.getString(ARG_OBJECT_ID));
            o.setItemId(args.getString(ARG_ITEM_ID));
            page = o;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.LTGRAY);
        loading = new ProgressBar(inflater.getContext());
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        reload();
        watchPage();
        return root;
    }

    @Override
    public void onDestroyView() {
        if (pageService != null) {
            pageService.stop();
            pageService = null;
        }
        super.onDestroyView();
    }

    /** Listens to the annotations and position comments of the page shown (of a file: its first page). */
    private void watchPage() {
        BinderPage binderPage = page instanceof BinderPage ? (BinderPage) page : firstPageOfFile();
        if (binderPage == null || TextUtils.isEmpty(binderPage.getId())) {
            return;
        }
        pageService = new BinderPageServiceImpl();
        pageService.registerCallback(binderPage, new BinderPageService.PageEventListener() {
            @Override
            public void onElementsCreated(List<BinderElement> list) {
                for (BinderElement element : list) {
                    if (!TextUtils.isEmpty(element.getSvgTag())) {
                        annotations.put(element.getId(), element.getSvgTag());
                    }
                }
                showMarks();
            }

            @Override
            public void onElementsDeleted(List<BinderElement> list) {
                for (BinderElement element : list) {
                    annotations.remove(element.getId());
                }
                showMarks();
            }

            @Override
            public void onPositionCommentsCreated(List<PositionComment> list) {
                for (PositionComment comment : list) {
                    comments.put(comment.getId(), comment);
                }
                showMarks();
            }

            @Override
            public void onPositionCommentsUpdated(List<PositionComment> list) {
                for (PositionComment comment : list) {
                    comments.put(comment.getId(), comment);
                }
                showMarks();
            }

            @Override
            public void onPositionCommentsDeleted(List<PositionComment> list) {
                for (PositionComment comment : list) {
                    comments.remove(comment.getId());
                }
                showMarks();
            }
        });
    }

    /** Shows the page's annotations (with the strokes not saved yet) and position comments. */
    private void showMarks() {
        if (contentView instanceof ImagePageView) {
            List<String> strokes = new ArrayList<>(annotations.values());
            strokes.addAll(unsavedStrokes);
            ((ImagePageView) contentView).setStrokes(strokes);
            ((ImagePageView) contentView).setComments(new ArrayList<>(comments.values()));
        }
    }

    /** The page draws with the tool while drawing is on. */
    private void applyTool() {
        if (contentView instanceof ImagePageView) {
            ((ImagePageView) contentView).setDrawTool(drawingEnabled ? drawTool : null, this);
        }
    }

    /** A stroke was drawn on the page: it shows, the viewer hears of it, and it is saved. */
    @Override
    public void onStrokeDrawn(String svgTag, float x, float y) {
        if (drawTool == DrawTool.Eraser || drawTool == DrawTool.EraserAll) {
            // the eraser deletes the annotations its stroke crosses; EraserAll, all the page's
            List<BinderElement> erased = new ArrayList<>();
            for (Map.Entry<String, String> annotation : annotations.entrySet()) {
                if (drawTool == DrawTool.EraserAll || ((ImagePageView) contentView).crosses(svgTag, annotation.getValue())) {
                    BinderElement element = new BinderElement();
                    element.setId(annotation.getKey());
                    erased.add(element);
                }
            }
            if (!erased.isEmpty() && pageService != null) {
                pageService.deleteElements(erased, null);
            }
            return;
        }
        unsavedStrokes.add(svgTag);
        setUnsavedChanges(true);
        if (getParentFragment() instanceof BasePageViewFragment) {
            ((BasePageViewFragment) getParentFragment()).onToolEvent(DrawEvent.END, x, y);
        }
        saveChanges(null);
    }

    /** The page (a BinderPage) or file (a Document2) shown. */
    public BaseObject getPage() {
        return page;
    }

    /** The view that shows the page. */
    public View getContentView() {
        return contentView;
    }

    /** Shows the page again as it is now. */
    public void reload() {
        if (root == null) {
            return;
        }
        if (contentView != null) {
            root.removeView(contentView);
        }
        contentView = createContentView();
        root.addView(contentView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.scrollTo(0, scrollOffset);
        showMarks();
        applyTool();
    }

    public void reset() {
        scrollOffset = 0;
        reload();
    }

    private View createContentView() {
        Bitmap bitmap = drawPage();
        ImagePageView image = new ImagePageView(requireContext());
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setText(describe());
        }
        return image;
    }

    /** The picture of the page, or null when none is on the device. */
    private Bitmap drawPage() {
        BinderPage binderPage = page instanceof BinderPage ? (BinderPage) page : firstPageOfFile();
        if (binderPage == null) {
            return null;
        }
        String path = binderPage.getBackgroundPath();
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        if (path.toLowerCase().endsWith(".pdf")) {
            return PdfViewerFragment.renderPage(new File(path), pageIndex, getResources().getDisplayMetrics().widthPixels);
        }
        return BitmapFactory.decodeFile(path);
    }

    private BinderPage firstPageOfFile() {
        if (page instanceof Document2) {
            List<BinderPage> pages = ((Document2) page).getPages();
            return pages != null && !pages.isEmpty() ? pages.get(0) : null;
        }
        return null;
    }

    private String describe() {
        if (page instanceof BinderPage) {
            Document2 file = ((BinderPage) page).getFile();
            String name = file != null ? file.getName() : ((BinderPage) page).getName();
            return (name != null ? name : "") + " - " + (((BinderPage) page).getSequence());
        }
        if (page instanceof Document2) {
            return ((Document2) page).getName();
        }
        return "";
    }

    public void setLoading(boolean show) {
        if (loading != null) {
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Scrolls the page's content to the given vertical offset. */
    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        if (contentView != null) {
            contentView.scrollTo(0, offset);
        }
    }

    /** The screen's brightness while this page shows (0..1, a negative value: the system's). */
    public void setBrightness(float brightness) {
        if (getActivity() == null) {
            return;
        }
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getActivity().getWindow().setAttributes(lp);
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public void enterSignMode(boolean ownFields) {
        signMode = true;
    }

    public void exitSignMode() {
        signMode = false;
    }

    public boolean isSignMode() {
        return signMode;
    }

    /** The annotation tool used on this page: the page now takes drawing with it. */
    public void selectTool(DrawTool tool) {
        drawTool = tool;
        drawingEnabled = true;
        applyTool();
    }

    public DrawTool getDrawTool() {
        return drawTool;
    }

    /** A field is being dragged onto the page from the sign panel: the selection is dropped. */
    public void onDragStarted() {
        dragging = true;
        clearSelection();
    }

    public boolean isDragging() {
        return dragging;
    }

    /** The element (signature field, comment...) selected on this page, or null. */
    public String getElementId() {
        return selectedElementId;
    }

    public void selectElement(String elementId) {
        dragging = false;
        selectedElementId = elementId;
    }

    public void clearSelection() {
        selectedElementId = null;
    }

    public boolean hasSelectedElement() {
        return selectedElementId != null;
    }

    /** Commits the selected element's edits, then drops the selection. */
    public void commitSelectedElement(ResultCallback<Void> callback) {
        saveChanges(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                clearSelection();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /** Marks the page as edited (a drawn stroke, a moved field...) until it is saved. */
    public void setUnsavedChanges(boolean changed) {
        unsavedChanges = changed;
    }

    public boolean hasUnsavedChanges() {
        return unsavedChanges;
    }

    /**
     * Keeps the page's edits: each stroke not saved yet becomes an annotation of the page
     * (CREATE_PAGE_ELEMENT with its SVG tag); saving ends the editing. The callback hears when all
     * are saved, or the first error.
     */
    public void saveChanges(ResultCallback<Void> callback) {
        unsavedChanges = false;
        dragging = false;
        List<String> strokes = new ArrayList<>(unsavedStrokes);
        strokes.removeAll(savingStrokes);
        if (strokes.isEmpty() || pageService == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        savingStrokes.addAll(strokes);
        int[] left = {strokes.size()};
        for (String svg : strokes) {
            pageService.createPageElement(null, 0, 0, null, svg, null, null, null, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    unsavedStrokes.remove(svg);
                    savingStrokes.remove(svg);
                    if (--left[0] == 0 && callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    savingStrokes.remove(svg);
                    unsavedChanges = true;
                    if (left[0] > 0 && callback != null) {
                        left[0] = 0;
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    public void save(ResultCallback<Void> callback) {
        saveChanges(callback);
    }

    /** Ends the editing on this page without keeping the unsaved edits. */
    public void clearEditing() {
        unsavedChanges = false;
        unsavedStrokes.clear();
        dragging = false;
        clearSelection();
        reload();
    }

    public void dismissEditing() {
        clearEditing();
    }

    /** The page goes back to how it showed first: no tool, no selection, no sign mode. */
    public void resetState() {
        clearEditing();
        resetTool();
        signing = false;
        signMode = false;
    }

    public void resetTool() {
        drawTool = DrawTool.Pen;
        drawingEnabled = false;
        applyTool();
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
        applyTool();
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void setSigning(boolean signing) {
        this.signing = signing;
        if (signing) {
            signatureHintShown = true;
        }
    }

    public boolean isSigning() {
        return signing;
    }

    /** The signer changed: the fields shown as the signer's own are drawn again. */
    public void refreshSigner() {
        clearSelection();
        reload();
    }

    public void hideSignatureHint() {
        signatureHintShown = false;
    }

    public boolean isSignatureHintShown() {
        return signatureHintShown;
    }

    public void showAnnotationTray() {
        annotationTrayShown = true;
        drawingEnabled = true;
        applyTool();
    }

    public boolean isAnnotationTrayShown() {
        return annotationTrayShown;
    }

    /** The pager leaves this page: the selection and a drag under way are dropped. */
    public void onLeavePage() {
        dragging = false;
        clearSelection();
    }

    public void onLeave() {
        onLeavePage();
    }

    /** The file shown was deleted: the page shows its plain description, without the picture. */
    public void onFileDeleted(Document2 file) {
        if (file != null && page != null && file.getId() != null && file.getId().equals(page.getId())) {
            clearEditing();
        }
    }

    /** The password given for the file was wrong: it is forgotten and the page drawn again. */
    public void onInvalidPassword(Document2 file) {
        password = null;
        setLoading(false);
        reload();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Shows the given page of a file of several pages (a PDF); 0 is the first. */
    public void goToPage(int index) {
        pageIndex = Math.max(0, index);
        scrollOffset = 0;
        reload();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** The fragment that shows the content inside this page, if the page holds one. */
    @Nullable
    public Fragment getContentFragment() {
        if (!isAdded()) {
            return null;
        }
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    /** The view that shows the page (an ImagePageView when the page has a picture). */
    public View getPageView() {
        return contentView;
    }

    /** The object a signature made on this page goes to: the page (or file) shown. */
    public BaseObject getSignTarget() {
        return page;
    }
}
