package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import base.BaseFragment;
import drawing.DrawEvent;
import permission.PermissionHelper;

/**
 * The page viewer's base: the binder ("BinderObjectVO") and the page or file opened in it
 * ("entity": a BinderPageVO, or a BinderFileVO marked when it is a sign file), a pager of the
 * pages of that file, one PageFragment each, and the page on screen.
 */
public abstract class BasePageViewFragment extends BaseFragment implements View.OnClickListener {

    protected Board binderObject;
    /** The page or file the viewer was opened on. */
    protected BaseObject initialItem;
    protected BinderPager viewPager;
    protected PageListAdapter pagerAdapter;
    protected PermissionHelper<Fragment> permissionHelper;
    /** Set when the viewer only previews (no signing). */
    protected boolean previewMode;
    /** Set while the pages are being loaded. */
    protected boolean isLoadingState;
    /** Whether the opened file may be edited and its pages annotated ("can_edit", "can_edit_page"). */
    protected boolean canEditFile;
    protected boolean canAnnotate;
    /** The height of the area a signature field is dragged over, taken when a drag starts. */
    protected int dragAreaHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = PermissionHelper.from(this);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        BinderObjectVO binderVO = Parcels.unwrap(args.getParcelable(BinderObjectVO.NAME));
        // The e-sign screens (ESignActivity, SelectSignersFragment.openBinder) name the board by "binderId".
        binderObject = binderVO != null ? binderVO.toBinderObject() : args.containsKey("binderId") ? new Board(args.getString("binderId")) : new Board();
        initialItem = itemOf(args.getParcelable("entity"));
        if (initialItem == null && args.getParcelable(BinderFileVO.NAME) != null) {
            // the signing screen (SignAction, ESignActivity) names the sign file it shows as "BinderFileVO"
            initialItem = Parcels.<BinderFileVO>unwrap(args.getParcelable(BinderFileVO.NAME)).toSignatureFile();
        }
        canEditFile = args.getBoolean("can_edit", true);
        canAnnotate = args.getBoolean("can_edit_page", true);
    }

    private static BaseObject itemOf(Parcelable parcel) {
        Object vo = parcel != null ? Parcels.unwrap(parcel) : null;
        if (vo instanceof BinderFileVO) {
            BinderFileVO fileVO = (BinderFileVO) vo;
            return fileVO.isSignFile() ? fileVO.toSignatureFile() : fileVO.toBinderFile();
        }
        if (vo instanceof BinderPageVO) {
            BinderPage page = new BinderPage();
            page.setObjectId(((BinderPageVO) vo).getObjectId());
            page.setItemId(((BinderPageVO) vo).getItemId());
            return page;
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        viewPager = rootView.findViewById(R.id.view_pager);
        return rootView;
    }

    /** Fills the pager with the pages of the opened file and shows the opened page. */
    protected void setupPages() {
        isLoadingState = true;
        pagerAdapter = new PageListAdapter(getChildFragmentManager());
        pagerAdapter.setItems(pagesOf(initialItem));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BasePageViewFragment.this.onPageSelected(position);
            }
        });
        int index = initialItem instanceof BinderPage ? pagerAdapter.indexOf(initialItem) : 0;
        viewPager.setCurrentItemImmediately(Math.max(index, 0));
        isLoadingState = false;
        viewPager.setPagesReady(pagerAdapter.getItems());
        onPagesReady();
    }

    /** The layout the viewer inflates; it holds the pager (R.id.view_pager). */
    protected int getLayoutResId() {
        return R.layout.page_view_fragment;
    }

    /** The pager holds the opened file's pages. */
    protected void onPagesReady() {
    }

    private static List<BaseObject> pagesOf(BaseObject item) {
        List<BaseObject> pages = new ArrayList<>();
        Document2 file = item instanceof Document2 ? (Document2) item
                : item instanceof BinderPage ? ((BinderPage) item).getFile() : null;
        List<BinderPage> filePages = file != null ? file.getPages() : null;
        if (filePages != null && !filePages.isEmpty()) {
            pages.addAll(filePages);
        } else if (item != null) {
            pages.add(item);
        }
        return pages;
    }

    /** The pager moved to the position. */
    public void onPageSelected(int position) {
    }

    /** The fragment of the page on screen, null before the pager shows one. */
    protected PageFragment getPrimaryFragment() {
        if (pagerAdapter == null || !(pagerAdapter.getPrimaryItem() instanceof PageFragment)) {
            return null;
        }
        return (PageFragment) pagerAdapter.getPrimaryItem();
    }

    /** The page (or file) on screen. */
    protected BaseObject getCurrentPageItem() {
        if (pagerAdapter == null || viewPager == null) {
            return null;
        }
        return pagerAdapter.getEntity(viewPager.getCurrentItem());
    }

    /** The position of the page in the pager, -1 (RecyclerView.NO_POSITION) when it is not there. */
    protected int getItemPosition(BaseObject item) {
        return pagerAdapter != null ? pagerAdapter.indexOf(item) : -1;
    }

    protected void showDialogFragment(DialogFragment dialog, String tag) {
        dialog.show(getChildFragmentManager(), tag);
    }

    @Override
    public void onClick(View v) {
    }

    /** A signature field of the given kind was dropped on the page. */
    public void onFieldDropped(int mode) {
    }

    /** A touch on the page the page itself did not use. */
    public void handleTouchEvent(MotionEvent event) {
    }

    public void onSingleTapped() {
    }

    public void onSingleTapConfirmed(MotionEvent event) {
    }

    /** A drawing tool did something at (x, y) of the page. */
    public void onToolEvent(DrawEvent event, float x, float y) {
    }

    /** The page went back to its state before editing. */
    public void onReset() {
    }
}
