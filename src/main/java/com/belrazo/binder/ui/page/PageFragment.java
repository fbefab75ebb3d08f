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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;

import com.belrazo.binder.ui.page.image.ImagePageView;

import androidx.fragment.app.FragmentManager;

import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Document2;
import base.PdfViewerFragment;
import drawing.DrawTool;

/**
 * One page of the page viewer: it shows the page's picture (its background image on the device,
 * or, for a PDF, the page drawn by the PDF renderer), or the first page of a file. The page is
 * given as "objectId"/"itemId" plus whether it is a file ("is_file").
 */
public class PageFragment extends Fragment {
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
        return root;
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
    }

    public void reset() {
        scrollOffset = 0;
        reload();
    }

    private View createContentView() {
        Bitmap bitmap = drawPage();
        if (bitmap != null) {
            ImagePageView image = new ImagePageView(requireContext());
            image.setImageBitmap(bitmap);
            return image;
        }
        TextView plain = new TextView(requireContext());
        plain.setGravity(Gravity.CENTER);
        plain.setBackgroundColor(Color.WHITE);
        plain.setText(describe());
        return plain;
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

    /** Keeps the page's edits: the edits live in the page's view, saving ends the editing. */
    public void saveChanges(ResultCallback<Void> callback) {
        unsavedChanges = false;
        dragging = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void save(ResultCallback<Void> callback) {
        saveChanges(callback);
    }

    /** Ends the editing on this page without keeping the unsaved edits. */
    public void clearEditing() {
        unsavedChanges = false;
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
    }

    public void setDrawingEnabled(boolean enabled) {
        drawingEnabled = enabled;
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
