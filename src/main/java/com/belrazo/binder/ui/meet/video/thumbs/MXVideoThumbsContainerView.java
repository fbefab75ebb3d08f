/*
 * Keeps two parallel lists, rosters and their thumbnails, where the same index means the same
 * participant. Every add, remove and refresh changes both lists at that index. How many thumbnails
 * can be displayed depends on the width and on both view modes (fitCount). refreshDisplay compares
 * each index against that count and turns the item into a display or hide call to the listener.
 * onLayout runs refreshDisplay again after its own pass, because the count can only be right once
 * the widths are known.
 */
package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.video.main.MXAvatarImageView;
import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.binder.ui.meet.video.main.MXVideoFrameView;
import com.belrazo.binder.ui.meet.video.main.MXVideoSurfaceContainerView;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import videomodel.VideoMode;
import videomodel.VideoRoster;

/**
 * The meeting's thumbnail strip: one small video (or avatar, when the video is off or blocked) per
 * roster, in a row. Thumbnails that fit in the width are displayed, the others hidden; the
 * listener subscribes and unsubscribes their video (onItemDisplay/onItemHidden). A tap asks to show
 * the roster large (onItemChanged); the host's long tap spotlights it or clears the spotlight.
 * In COLLAPSE_MODE only the first thumbnail is shown.
 */
public class MXVideoThumbsContainerView extends ViewGroup {
    private static final String TAG = "MXVideoThumbsContainerView";

    /**
     * COLLAPSE_MODE limits the strip to one thumbnail unless the video mode is presenting (see
     * fitCount).
     */
    public enum ViewMode {
        COLLAPSE_MODE,
        EXPAND_MODE
    }

    public interface OnItemChangedListener {
        /** The thumbnail is on screen for its roster: request its video if it has one. */
        void onItemDisplay(ParcelWrapper item);

        /** The thumbnail went off screen: release its video. */
        void onItemHidden(ParcelWrapper item);

        /** The user tapped the roster's thumbnail. */
        void onItemChanged(VideoRoster item);

        /** The host spotlights the roster (isSpotlight) or clears the spotlight. */
        void setSpotlightVideoTrack(VideoRoster roster, boolean isSpotlight);

        /** One thumbnail: its frame, the roster it shows and the roster it showed before. */
        class ParcelWrapper {
            private final MXVideoFrameView frameView;
            private final MXAvatarImageView avatarView;
            private VideoRoster roster;
            private VideoRoster lastRoster;
            /**
             * Set by display and cleared only in refreshDisplay's hide branch or by removal.
             * display calls onItemDisplay again even when this is already true, so the listener
             * can get repeated display calls.
             */
            private boolean displayed;

            ParcelWrapper(MXVideoFrameView frameView, MXAvatarImageView avatarView) {
                this.frameView = frameView;
                this.avatarView = avatarView;
            }

            public MXVideoSurfaceContainerView getSurfaceContainer() {
                return frameView.getSurfaceContainer();
            }

            public VideoRoster getRoster() {
                return roster;
            }

            public VideoRoster getLastRoster() {
                return lastRoster;
            }

            /**
             * Also forgets the previous roster, so a later getLastRoster returns null until bind
             * sees a different roster.
             */
            public void clearRenderView() {
                frameView.getSurfaceContainer().clearRenderView();
                lastRoster = null;
            }

            /** Blocked (or no) video shows the avatar instead of the video. */
            public void setBlocked(boolean blocked) {
                // Video shows only if all three hold: a roster is bound, it has video, and it is
                // not blocked. Then the render view is VISIBLE and the avatar GONE. In every other
                // case the render view is INVISIBLE and the avatar VISIBLE.
                boolean showVideo = roster != null && roster.hasVideo() && !blocked;
                View render = frameView.getSurfaceContainer().getRenderView();
                if (render != null) {
                    render.setVisibility(showVideo ? View.VISIBLE : View.INVISIBLE);
                }
                avatarView.setVisibility(showVideo ? View.GONE : View.VISIBLE);
            }

            void bind(VideoRoster newRoster) {
                // If A is bound and then B, lastRoster becomes A. Binding B again sets it to null,
                // because equal rosters do not count as a change.
                lastRoster = roster != null && !roster.equals(newRoster) ? roster : null;
                roster = newRoster;
                avatarView.setRoster(newRoster);
            }

            @Override
            public String toString() {
                return "ParcelWrapper{roster=" + roster + ", displayed=" + displayed + "}";
            }
        }
    }

    /**
     * The thumbnail at index i of items belongs to the roster at index i here, so both lists must
     * always change together.
     */
    private final List<VideoRoster> rosters = new ArrayList<>();
    private final List<OnItemChangedListener.ParcelWrapper> items = new ArrayList<>();
    private OnItemChangedListener listener;
    private MXVideoActiveView activeView;
    /**
     * The presenting mode turns off the one-thumbnail limit of COLLAPSE_MODE.
     */
    private VideoMode videoMode = VideoMode.kAVVideoWindowModeNormal;
    private ViewMode viewMode = ViewMode.EXPAND_MODE;
    private VideoRoster spotlightRoster;
    /**
     * Pixel sizes converted from 90x120 dp thumbnails with a 4 dp gap. They are fixed when the
     * view is constructed.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    private final int gap;

    public MXVideoThumbsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = FragmentNavigator.dpToPx(context, 90);
        thumbHeight = FragmentNavigator.dpToPx(context, 120);
        gap = FragmentNavigator.dpToPx(context, 4);
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        this.listener = listener;
    }

    public void setActiveView(MXVideoActiveView activeView) {
        this.activeView = activeView;
    }

    public void setVideoWindowMode(VideoMode mode) {
        videoMode = mode;
        // Both calls are needed because the fit count, and with it the laid-out and displayed
        // thumbnails, depends on this mode.
        requestLayout();
        refreshDisplay();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        requestLayout();
        refreshDisplay();
    }

    public int getRosterCount() {
        return rosters.size();
    }

    /** Two people in the meeting: each sees the other large. */
    public boolean is1On1Mode() {
        // True only for exactly two rosters, whether or not one of them is this user.
        return rosters.size() == 2;
    }

    /**
     * The roster to show large when none is chosen: the spotlighted one, else the first other
     * person with video, else the first other person, else this user; null when empty.
     */
    public VideoRoster getActiveRoster() {
        if (spotlightRoster != null && rosters.contains(spotlightRoster)) {
            // Returns the stored element that equals the spotlight, which may be a different
            // instance from the spotlight field.
            return rosters.get(rosters.indexOf(spotlightRoster));
        }
        // For example, [self with video, B without video, C with video] gives C. [self, B without
        // video] gives B. [self] alone gives self.
        VideoRoster other = null;
        for (VideoRoster roster : rosters) {
            if (!roster.isSelf()) {
                if (roster.hasVideo()) {
                    return roster;
                }
                if (other == null) {
                    other = roster;
                }
            }
        }
        if (other != null) {
            return other;
        }
        return rosters.isEmpty() ? null : rosters.get(0);
    }

    public void addRoster(VideoRoster roster) {
        if (roster == null) {
            return;
        }
        // An equal roster already in the list is refreshed in place, so it never gets a second
        // thumbnail.
        if (rosters.contains(roster)) {
            refreshRoster(roster);
            return;
        }
        rosters.add(roster);
        // createItem also adds the new frame and avatar as children of this view.
        OnItemChangedListener.ParcelWrapper item = createItem();
        item.bind(roster);
        items.add(item);
        requestLayout();
        refreshDisplay();
    }

    public void removeRoster(VideoRoster roster) {
        int index = roster == null ? -1 : rosters.indexOf(roster);
        if (index < 0) {
            return;
        }
        // The same index is removed from both lists. The listener hears onItemHidden only if the
        // item was displayed, and before its views leave the hierarchy.
        OnItemChangedListener.ParcelWrapper item = items.remove(index);
        rosters.remove(index);
        if (item.displayed && listener != null) {
            listener.onItemHidden(item);
        }
        removeView(item.frameView);
        removeView(item.avatarView);
        // Clearing the field stops getActiveRoster and the long-press toggle from seeing a roster
        // that has left.
        if (roster.equals(spotlightRoster)) {
            spotlightRoster = null;
        }
        requestLayout();
        refreshDisplay();
    }

    /** The roster's state changed: its thumbnail shows the given one. */
    public void refreshRoster(VideoRoster roster) {
        int index = roster == null ? -1 : rosters.indexOf(roster);
        if (index < 0) {
            return;
        }
        // The stored element is replaced by the given instance, which is equal to it but may carry
        // newer state.
        rosters.set(index, roster);
        roster.setSpotlight(roster.equals(spotlightRoster));
        OnItemChangedListener.ParcelWrapper item = items.get(index);
        item.bind(roster);
        // A thumbnail that does not fit is only rebound here. It is displayed by a later
        // refreshDisplay if it comes to fit.
        if (isDisplayable(index)) {
            display(item);
        }
    }

    public void updateRosterSize(VideoRoster roster, int width, int height) {
        if (roster == null) {
            return;
        }
        int index = rosters.indexOf(roster);
        // The size goes both to the passed instance and to the stored one, because equal rosters
        // may be separate objects.
        roster.setSize(width, height);
        if (index >= 0) {
            rosters.get(index).setSize(width, height);
        }
    }

    public void setSpotlight(VideoRoster roster) {
        // Passing null clears the spotlight and sets every roster's flag to false.
        spotlightRoster = roster;
        for (VideoRoster r : rosters) {
            r.setSpotlight(r.equals(roster));
        }
        refreshDisplay();
    }

    public void notifyDataChanged() {
        requestLayout();
        refreshDisplay();
    }

    /** Displays the thumbnails that fit, hides the others, and moves the selection mark. */
    public void refreshDisplay() {
        for (int i = 0; i < items.size(); i++) {
            OnItemChangedListener.ParcelWrapper item = items.get(i);
            // A thumbnail that fits is displayed again on every pass. One that does not fit is
            // hidden only if it was displayed, so onItemHidden fires once per hide.
            if (isDisplayable(i)) {
                display(item);
            } else if (item.displayed) {
                item.displayed = false;
                item.frameView.setVisibility(GONE);
                item.avatarView.setVisibility(GONE);
                if (listener != null) {
                    listener.onItemHidden(item);
                }
            }
        }
    }

    private void display(OnItemChangedListener.ParcelWrapper item) {
        item.displayed = true;
        item.frameView.setVisibility(VISIBLE);
        // Marks the thumbnail whose roster the active view currently shows large.
        item.frameView.setSelected(activeView != null && activeView.isActiveRoster(item.roster));
        if (listener != null) {
            listener.onItemDisplay(item);
        } else {
            // With no listener, nothing decides about subscriptions, so the roster's own blocked
            // flag chooses between video and avatar.
            item.setBlocked(item.roster.isBlocked());
        }
    }

    private OnItemChangedListener.ParcelWrapper createItem() {
        MXVideoFrameView frameView = new MXVideoFrameView(getContext(), null);
        MXAvatarImageView avatarView = new MXAvatarImageView(getContext(), null);
        final OnItemChangedListener.ParcelWrapper item = new OnItemChangedListener.ParcelWrapper(frameView, avatarView);
        addView(frameView);
        addView(avatarView);
        // The click handlers read item.roster when the tap happens, so binding a new roster needs
        // no new listeners.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && item.roster != null) {
                    listener.onItemChanged(item.roster);
                }
            }
        };
        OnLongClickListener longClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the host can long-press, and only on a roster with video. Returning false
                // leaves the press unhandled.
                if (listener == null || item.roster == null || !MeetManager.isHost() || !item.roster.hasVideo()) {
                    return false;
                }
                // A toggle: on the spotlighted roster it asks to clear the spotlight, otherwise it
                // asks to spotlight this roster. The spotlightRoster field changes only through
                // setSpotlight or removeRoster.
                listener.setSpotlightVideoTrack(item.roster, !item.roster.equals(spotlightRoster));
                return true;
            }
        };
        frameView.setOnClickListener(click);
        avatarView.setOnClickListener(click);
        frameView.setOnLongClickListener(longClick);
        avatarView.setOnLongClickListener(longClick);
        return item;
    }

    /** How many thumbnails fit in the width. */
    private int fitCount(int width) {
        // In collapse mode with any video mode except presenting, at most one thumbnail fits, and
        // none when the list is empty.
        if (viewMode == ViewMode.COLLAPSE_MODE && videoMode != VideoMode.kAVVideoWindowModePresenting) {
            return Math.min(1, rosters.size());
        }
        // An unknown width (0 or less) lets every roster fit. With thumbWidth 270 and gap 12, a
        // width of 1080 gives (1080-12)/282 = 3. Max keeps at least one slot on a narrow strip,
        // and the result is then capped at the roster count.
        int fit = width <= 0 ? rosters.size() : Math.max(1, (width - gap) / (thumbWidth + gap));
        return Math.min(fit, rosters.size());
    }

    private boolean isDisplayable(int index) {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        // Prefers the parent's width once the parent is laid out, and otherwise falls back to this
        // view's own width. Before any layout both are 0, and every roster counts as displayable.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : getWidth();
        return index < fitCount(width);
    }

    /** The strip's width inside the given width: the thumbnails that fit, with their gaps. */
    public int calculateWidth(int width) {
        int count = fitCount(width);
        if (count == 0) {
            return 0;
        }
        // Each thumbnail takes its width plus one gap, with one extra gap at the end. With three
        // fitting thumbnails (width 270, gap 12), 3*282+12 = 858, never more than the given width.
        return Math.min(width, count * (thumbWidth + gap) + gap);
    }

    public int getExpectedHeight() {
        // One thumbnail height plus a gap above and below it.
        return thumbHeight + 2 * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = calculateWidth(MeasureSpec.getSize(widthMeasureSpec));
        // Every child, hidden ones included, is measured at the exact thumbnail size.
        int childWidth = MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, getExpectedHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses this view's own laid-out width, which onMeasure already cut to the thumbnails that
        // fit.
        int count = fitCount(r - l);
        for (int i = 0; i < items.size(); i++) {
            OnItemChangedListener.ParcelWrapper item = items.get(i);
            if (i < count) {
                int left = gap + i * (thumbWidth + gap);
                item.frameView.layout(left, gap, left + thumbWidth, gap + thumbHeight);
                item.avatarView.layout(left, gap, left + thumbWidth, gap + thumbHeight);
            } else {
                // Thumbnails past the fit count get empty bounds instead of being removed, so they
                // can come back without new views.
                item.frameView.layout(0, 0, 0, 0);
                item.avatarView.layout(0, 0, 0, 0);
            }
        }
        if (changed) {
            Log.d(TAG, "onLayout: " + count + " of " + items.size() + " thumbnails shown");
            // Posted to run after the current layout pass. refreshDisplay changes child visibility
            // and calls the listener, and the widths that isDisplayable reads are then settled.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDisplay();
                }
            });
        }
    }
}
