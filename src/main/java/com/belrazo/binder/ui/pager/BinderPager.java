package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.model2.BaseObject;
import app.model2.BinderPage;

/**
 * The pager of the page viewer: one page (or file) per position. Besides paging it moves straight
 * to a given page and empties itself.
 */
public class BinderPager extends ViewPager {

    /** What the pager's adapter tells about its items. */
    public interface Items {
        int indexOf(BaseObject item);

        void clear();
    }

    /** Told the pages once the pager has them. */
    public interface OnReadyListener {
        void onReady(ArrayList<BinderPage> pages);
    }

    private OnReadyListener readyListener;
    private ArrayList<BinderPage> readyPages;
    private boolean laidOut;

    public BinderPager(Context context) {
        super(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the position without the page animation. */
    public void setCurrentItemImmediately(int position) {
        setCurrentItem(position, false);
    }

    /** Pages to the given page, if the adapter holds it. */
    public void moveTo(BaseObject page) {
        int index = indexOf(page);
        if (index >= 0) {
            setCurrentItem(index);
        }
    }

    /** Shows the given page at once, if the adapter holds it. */
    public void setSelectedObject(BaseObject page) {
        int index = indexOf(page);
        if (index >= 0) {
            setCurrentItemImmediately(index);
        }
    }

    private int indexOf(BaseObject page) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof Items && page != null) {
            return ((Items) adapter).indexOf(page);
        }
        return -1;
    }

    /** The listener hears the pages now if the pager already has them, else once it gets them. */
    public void setOnReadyListener(OnReadyListener listener) {
        readyListener = listener;
        if (listener != null && readyPages != null && laidOut) {
            listener.onReady(readyPages);
        }
    }

    /** The pages are in place; the listener hears them once the pager has laid them out. */
    public void setPagesReady(List<BaseObject> items) {
        readyPages = new ArrayList<>();
        for (BaseObject item : items) {
            if (item instanceof BinderPage) {
                readyPages.add((BinderPage) item);
            }
        }
        if (readyListener != null && laidOut) {
            readyListener.onReady(readyPages);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            laidOut = true;
            // The first page is on screen now (the adapter has its primary item). No pages yet (a sign file's pages
            // come from its presenter): nothing to tell, the presenter's pages are not replaced by the empty list.
            post(() -> {
                if (readyListener != null && readyPages != null && !readyPages.isEmpty()) {
                    readyListener.onReady(readyPages);
                }
            });
        }
    }

    /** Drops every page. */
    public void clearPages() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof Items) {
            ((Items) adapter).clear();
            adapter.notifyDataSetChanged();
        }
    }
}
