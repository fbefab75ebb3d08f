/*
 * Holds at most one media render view at a time and keeps mirror and z-order settings in fields,
 * so they apply both to the current view and to any view set later. A caller sets a view with
 * setRenderView, which keeps it invisible, and then calls showRenderView to reveal it. Every
 * attach and every removal is reported to the listener, and replacing a view reports the removal
 * first.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.meetsdk.RenderViewGroup;

import videomodel.VideoRoster;

/**
 * The box a participant's video is drawn in: it holds the media SDK's render view (attached,
 * shown, cleared), mirrors it for the front camera and tells its listener when a render view comes
 * or goes.
 */
public class MXVideoSurfaceContainerView extends FrameLayout {

    public interface OnSurfaceContainerViewListener {
        void onRenderViewAttached(ViewGroup renderView);

        void onRenderViewDetached();
    }

    /**
     * The one render view now held, or null when none is attached.
     */
    private RenderViewGroup renderView;
    private OnSurfaceContainerViewListener listener;
    private VideoRoster roster;
    /**
     * Remembered so that a render view attached later by setRenderView gets the same flip.
     */
    private boolean mirrored;
    /**
     * Remembered so that setRenderView can apply it again to a newly attached view.
     */
    private boolean onTop;

    public MXVideoSurfaceContainerView(Context context) {
        super(context);
    }

    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSurfaceContainerViewListener(OnSurfaceContainerViewListener listener) {
        this.listener = listener;
    }

    /** The participant shown here; active: it is the large (active) video. */
    public void bindRoster(VideoRoster roster, boolean active) {
        this.roster = roster;
        if (roster != null) {
            roster.setActive(active);
        }
    }

    public VideoRoster getRoster() {
        return roster;
    }

    public void setMirror(boolean mirrored) {
        this.mirrored = mirrored;
        if (renderView != null) {
            // A horizontal scale of -1 flips the view left to right, which mirrors the picture.
            renderView.setScaleX(mirrored ? -1f : 1f);
        }
    }

    public void setZOrderOnTop(boolean onTop) {
        this.onTop = onTop;
        // Only true has an effect here, by raising the view above its siblings. Passing false does
        // not push a raised view back down.
        if (renderView != null && onTop) {
            renderView.bringToFront();
        }
    }

    public RenderViewGroup getRenderView() {
        return renderView;
    }

    /** Takes the render view in (hidden until showRenderView). */
    public void setRenderView(RenderViewGroup view) {
        // Setting the same view again, or null when none is held, returns early, so the listener
        // is not told twice.
        if (renderView == view) {
            return;
        }
        // Any previous view is removed first, and its detach is reported before the new attach.
        clearRenderView();
        renderView = view;
        if (view != null) {
            // An Android view can have only one parent, and addView throws IllegalStateException
            // if it already has one, so the view is first taken out of its old container.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // INVISIBLE, unlike GONE, keeps the view measured and laid out while hiding it until
            // showRenderView.
            view.setVisibility(View.INVISIBLE);
            view.setScaleX(mirrored ? -1f : 1f);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Raises the newly added view again when onTop is set, because addView puts it after
            // any earlier children.
            setZOrderOnTop(onTop);
            if (listener != null) {
                listener.onRenderViewAttached(view);
            }
        }
    }

    public void showRenderView() {
        if (renderView != null) {
            renderView.setVisibility(View.VISIBLE);
        }
    }

    public void clearRenderView() {
        if (renderView != null) {
            // The field is nulled before the listener runs, so getRenderView already returns null
            // inside onRenderViewDetached.
            removeView(renderView);
            renderView = null;
            if (listener != null) {
                listener.onRenderViewDetached();
            }
        }
    }
}
