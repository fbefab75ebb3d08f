package com.belrazo.binder.ui.page;

import android.content.Context;
import android.widget.FrameLayout;

import pagecontrol.PageControl;

/**
 * The view a page of a file is shown in, of the kind its page type needs (PageViewFactory); it
 * talks to its host through the PageControl.
 */
public class PageView extends FrameLayout {
    private final int pageType;
    private PageControl pageControl;

    public PageView(Context context, int pageType) {
        super(context);
        this.pageType = pageType;
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public PageControl getPageControl() {
        return pageControl;
    }
}
