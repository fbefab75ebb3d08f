package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageView;

/**
 * Makes the page view for a page type: the page's picture with its position comments over it.
 */
public class PageViewFactory {
    private static final PageViewFactory INSTANCE = new PageViewFactory();

    public static PageViewFactory getInstance() {
        return INSTANCE;
    }

    public PageView create(Context context, int pageType) {
        PageView view = new PageView(context, pageType);
        view.addView(new ImagePageView(context), new PageView.LayoutParams(PageView.LayoutParams.MATCH_PARENT,
                PageView.LayoutParams.MATCH_PARENT));
        return view;
    }
}
