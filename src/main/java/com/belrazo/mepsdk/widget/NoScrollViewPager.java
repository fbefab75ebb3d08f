/*
 * Gates ViewPager's touch handling on one flag. When noScroll is true, both touch hooks return
 * false before reaching ViewPager, so swipes neither start nor move a page drag. setCurrentItem is
 * not affected.
 */
package com.belrazo.mepsdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (setNoScroll(true)); pages still change through
 * setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean noScroll;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false without calling super means the pager never takes the gesture, so child
        // views keep their touches.
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This short-circuits too, so ViewPager's own drag tracking never sees the events while
        // swiping is off.
        return !noScroll && super.onTouchEvent(ev);
    }
}
