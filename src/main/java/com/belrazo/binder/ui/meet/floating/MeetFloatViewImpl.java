/*
 * Shows a floating meeting window as a system overlay through WindowManager. The window holds a
 * title text, the peer's avatar or a shared page inside its container, and the user can drag it
 * and drop it to snap to one of eight screen positions. onFinishInflate wires up the child views
 * and builds the window layout parameters while keeping the view GONE. After that,
 * setVisibility(VISIBLE) adds the window and hiding removes it, and the attached flag tracks which
 * state it is in. The presenter is created in the constructor and handed this view once the views
 * exist; it is detached and cleaned up when the window detaches. Touch handling turns raw screen
 * coordinates into window offsets during a drag, then picks a snap position on release and stores
 * it in a static field.
 */
package com.belrazo.binder.ui.meet.floating;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import pagecontrol.ElementRef;
import pagecontrol.FieldRef;
import pagecontrol.PageControl;
import pagecontrol.SelectionInfo;

import meetfloat.ChatWrapper;
import meetfloat.FloatPresenter;
import meetfloat.MeetFloatPresenter;
import app.meet.MeetRunner;

import core.BinderEvents;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.ViewIds2;

import app.core.ObjectCache;
import app.meet.MeetControls;
import feature.FeatureToggles;

import action.PageAction;

import drawing.DrawTool;
import drawing.Shape;
import drawing.ShapeAnchor;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.Indicator;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.screenshare.ScreenShareViewProvider;
import com.belrazo.util.Log;

import java.util.Date;
import java.util.List;

import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.PositionComment;
import app.model2.SessionRoster;

import app.util2.AvatarUtil;
import app.util2.BinderUtil;
import app.util2.ImageLoader;
import util.ScreenSize;

/**
 * Serves as the presenter's ChatWrapper, as the click listener for the floating layout and as the
 * PageControl that page views created in createPageView report back to.
 */
public class MeetFloatViewImpl extends FrameLayout implements ChatWrapper, View.OnClickListener, PageControl {
    private static final String TAG = MeetFloatViewImpl.class.getSimpleName();

    /**
     * Obtained in onFinishInflate; getScreenSize, and so every size and position calculation,
     * needs it set first.
     */
    private WindowManager windowManager;
    /**
     * True while this view is added to the window manager. It guards each updateViewLayout call so
     * that a detached view is never relaid out.
     */
    private boolean attached = false;
    /**
     * Parameters of this view's own overlay window; x and y are changed while dragging and reset
     * to 0 when the window snaps.
     */
    private WindowManager.LayoutParams windowParams;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Square page size (base width on each side) with 2px margins, used when a shared page is
     * added to the container.
     */
    private FrameLayout.LayoutParams pageLayoutParams;
    private TextView titleView;
    private FrameLayout container;
    private FloatPresenter presenter;
    private Indicator chatBadge;
    private ImageView statusIcon;
    private ViewGroup pageView;
    private ImageView avatarView;
    private View recordingView;
    /**
     * When true, the window is 37dp wider than the square base size; setExpanded keeps the width
     * in step with this flag.
     */
    private boolean expanded = false;
    /**
     * Set only while the session reports Recording, and sent along with the meeting-ended
     * broadcast.
     */
    private boolean recording = false;
    private String orgId;

    /**
     * Raw screen position of the press, compared with the release position to tell a tap from a
     * drag.
     */
    private int downX = 0;
    private int downY = 0;

    /**
     * Static, so the last snap position outlives any one instance and is reused to set gravity on
     * the next inflate; it defaults to 0.
     */
    private static int orientation;

    public MeetFloatViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * Rebuilds the absolute top-left pixel of the window from the current snap position, matching
     * what its gravity places on screen. For example, in portrait 1080x1920 with a 360x360 view
     * and position 5, this gives x=720 and y=960-180=780. Any value outside 0..7 leaves the point
     * at (0,0).
     */
    private Point getAnchorPoint() {
        int width = this.getWidth();
        int height = this.getHeight();
        ScreenSize screenSize = getScreenSize();
        Point point = new Point(0, 0);
        switch (orientation) {
            case 1:
                break;
            case 2:
                point.y = (int) screenSize.height / 2 - height / 2;
                break;
            case 3:
                point.y = (int) screenSize.height - height;
                break;
            case 4:
                point.x = (int) screenSize.width - width;
                point.y = (int) screenSize.height - height;
                break;
            case 5:
                point.x = (int) screenSize.width - width;
                point.y = (int) screenSize.height / 2 - height / 2;
                break;
            case 6:
                point.x = (int) screenSize.width / 2 - width / 2;
                point.y = (int) screenSize.height - height;
                break;
            case 7:
                point.x = (int) screenSize.width / 2 - width / 2;
                break;
            case 0:
                point.x = (int) screenSize.width - width;
                break;
        }

        return point;
    }

    /* orientation: 0 top-right, 1 top-left, 2 center-left, 3 bottom-left,
       4 bottom-right, 5 center-right, 6 bottom-center, 7 top-center */
    private int calcOrientation(int x, int y) {
        ScreenSize screenSize = getScreenSize();
        boolean isLandscape = screenSize.width > screenSize.height;
        int width = this.getWidth();
        int height = this.getHeight();
        if (isLandscape) {
            if (y >= (screenSize.height / 2)) {
                if (x < (screenSize.width / 2 - width / 2 - width / 4)) {
                    return 3;
                } else if (x > (screenSize.width / 2 + width / 2 + width / 4)) {
                    return 4;
                } else {
                    return 6;
                }
            } else {
                if (x < (screenSize.width / 2 - width / 2 - width / 4)) {
                    return 1;
                } else if (x > (screenSize.width / 2 + width / 2 + width / 4)) {
                    return 0;
                } else {
                    return 7;
                }
            }
        } else {
            if (x >= (screenSize.width / 2)) {
                if (y < (screenSize.height / 2 - height / 2 - height / 4)) {
                    return 0;
                } else if (y > (screenSize.height / 2 + height / 2 + height / 4)) {
                    return 4;
                } else {
                    return 5;
                }
            } else {
                if (y < (screenSize.height / 2 - height / 2 - height / 4)) {
                    return 1;
                } else if (y > (screenSize.height / 2 + height / 2 + height / 4)) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }
    }

    /**
     * Takes a third of the shorter screen side, or a quarter on tablets, so the size does not
     * change when the screen rotates. A 1080x1920 phone gives 360, and a 1600x2560 tablet gives
     * 400.
     */
    private int getViewWidth() {
        ScreenSize screenSize = getScreenSize();
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + screenSize);
        int cut = 3;
        if (AndroidUtils.isTablet(getContext())) {
            cut = 4;
        }
        int width;
        if (screenSize.width > screenSize.height) {
            width = (int) screenSize.height / cut;
        } else {
            width = (int) screenSize.width / cut;
        }
        return width;
    }

    /**
     * Turns a snap position into window gravity; with x and y at 0, this puts the window flush
     * against that edge or centre. Values outside 0..7 fall back to top-left.
     */
    private int getGravityForOrientation(int orientation) {
        switch (orientation) {
            case 0:
                return Gravity.RIGHT | Gravity.TOP;
            case 1:
                return Gravity.LEFT | Gravity.TOP;
            case 2:
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            case 3:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 4:
                return Gravity.RIGHT | Gravity.BOTTOM;
            case 5:
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            case 6:
                return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            case 7:
                return Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        }
        return Gravity.LEFT | Gravity.TOP;
    }

    /**
     * Distance from the window's top-left corner to the finger at press time. Each move subtracts
     * it so the window stays under the finger instead of jumping to it.
     */
    int touchOffsetX = 0;
    int touchOffsetY = 0;

    private void updateOffset(int x, int y) {
        Point anchorPoint = getAnchorPoint();
        touchOffsetX = x - anchorPoint.x;
        touchOffsetY = y - anchorPoint.y;
    }

    /**
     * Type 80 while a meeting is screen sharing uses the sharing provider's view, and returns null
     * if there is no provider. This path leaves the pageView field for the caller to set.
     */
    private ViewGroup createPageView(Context context, BinderPage page) {
        int type = page.getPageType();
        if (type == 80) {
            MeetManager mgr = MeetManager.getInstance();
            boolean shared = MeetManager.isInMeet() && mgr.isScreenSharing();
            if (shared) {
                ScreenShareViewProvider viewProvider = MeetManager.getInstance().getScreenShareProvider();
                if (viewProvider != null) {
                    return viewProvider.createView(this.getContext());
                }
                return null;
            }
        }

        // Other page types come from the factory. Registering this view as the page control sends
        // the page's callbacks to the mostly empty handlers below, and the tag keeps the page with
        // its view.
        PageView createdView = PageViewFactory.getInstance().create(getContext(), type);
        pageView = createdView;

        if (createdView != null) {
            createdView.setPageControl(this);
            pageView.setTag(page);
        }
        return pageView;
    }

    /**
     * The return value decides whether the touch listener consumes the event. Returning false on
     * press and on a short release lets the view's own click handling run, which is what makes a
     * tap open the meeting. Move and drag-release events return true and are consumed. Other
     * actions return false and leave the press position untouched.
     */
    private boolean handleTouch(int action, float rawX, float rawY) {
        int x = (int) rawX;
        int y = (int) rawY;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // While dragging, gravity is LEFT|TOP (set on press), so these are absolute
                // coordinates of the window's top-left corner.
                windowParams.x = x - touchOffsetX;
                windowParams.y = y - touchOffsetY;
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;

            case MotionEvent.ACTION_DOWN:
                // Must run before the gravity switch below, because the anchor point is derived
                // from the old snap position. The window does not move until the first move event
                // applies matching absolute coordinates.
                updateOffset(x, y);
                Log.d(TAG, "myLps=" + getLayoutParams());

                windowParams.gravity = Gravity.LEFT | Gravity.TOP;
                // A zero coordinate counts as unset. The press position is kept until the press
                // ends.
                if (downX == 0) {
                    downX = x;
                }
                if (downY == 0) {
                    downY = y;
                }
                break;

            case MotionEvent.ACTION_UP: {
                final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Example: with a touch slop of 24px, a release 10px from the press counts as a
                // tap; the position is cleared and the event goes on to click handling.
                boolean needUpdate = Math.abs(x - downX) >= touchSlop || Math.abs(y - downY) >= touchSlop;
                if (!needUpdate) {
                    downY = 0;
                    downX = 0;
                    return false;
                }

                // The snap is chosen from where the drag left the window's top-left corner.
                // Offsets are then zeroed so the new gravity alone places the window.
                orientation = calcOrientation(windowParams.x, windowParams.y);
                windowParams.gravity = getGravityForOrientation(orientation);
                windowParams.y = 0;
                windowParams.x = 0;
                if (attached && getVisibility() == VISIBLE) {
                    windowManager.updateViewLayout(this, windowParams);
                }

                downY = 0;
                downX = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the meeting's cached session controller by meet id. It returns true when there is
     * no controller or no layout, so the chat badge stays visible by default.
     */
    private boolean isSessionActive() {
        MeetControls controls = (MeetControls)ObjectCache.getInstance().get(MeetManager.getInstance().getMeetId(), "MeetSessionController");
        if(controls != null && controls.getLayout() != null) return controls.getLayout().isSessionShown();
        return true;
    }

    /**
     * Uses real metrics, which include system bars, so positions line up with the raw touch
     * coordinates used while dragging.
     */
    private ScreenSize getScreenSize() {
        ScreenSize size = new ScreenSize();
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(outMetrics);

        // 屏幕高度
        size.height = outMetrics.heightPixels;
        //屏幕宽度
        size.width = outMetrics.widthPixels;
        return size;
    }

    private void initPresenter() {
        // Runs in the constructor, so the presenter exists before inflation finishes and can be
        // attached there.
        presenter = new MeetFloatPresenter();
        presenter.initialize(null);
    }

    /**
     * Runs before windowManager is assigned, so nothing here may depend on screen size.
     */
    private void initViews() {
        titleView = findViewById(ViewIds2.tv_title);
        container = findViewById(ViewIds2.page_container);
        findViewById(ViewIds2.btn_float_action).setOnClickListener(this);

        chatBadge = findViewById(ViewIds2.indicator_chat);
        chatBadge.setIndicatorIcon(DrawableIds.ic_chat);
        statusIcon = findViewById(ViewIds2.iv_audio_status);
        if(!isSessionActive()) {
            chatBadge.setVisibility(GONE);
        }

        recordingView = super.findViewById(ViewIds2.layout_recording);

        View v = findViewById(ViewIds2.layout_float);
        // The floating layout gets both a touch listener and a click listener; the click fires
        // only when handleTouch returns false for the release.
        v.setOnTouchListener((View view, MotionEvent event) -> this.handleViewTouch(view, event));
        v.setOnClickListener(this);
    }

    private boolean handleViewTouch(View view, MotionEvent event) {
        int action = event.getAction();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        return handleTouch(action, rawX, rawY);
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void setShapeDrawTool(DrawTool type) {

    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public float getToolBarHeight() {
        return 0;
    }

    @Override
    public float getSignBarHeight() {
        return 0;
    }

    @Override
    public void showUserName(String name) {

    }

    @Override
    public void showPositionComment(PositionComment comment) {

    }

    @Override
    public void setDrawingMode(boolean draw) {

    }

    /**
     * Together with isViewOnly returning true, the floating window reports itself as read-only
     * with annotation off. The bar heights and branding color are reported as 0.
     */
    @Override
    public boolean isAnnotationEnabled() {
        return false;
    }

    @Override
    public int getBrandingColor() {
        return 0;
    }

    @Override
    public boolean isViewOnly() {
        return true;
    }

    /**
     * Clears the page and the avatar before checking the number, so an empty number leaves only
     * the title as it was.
     */
    @Override
    public void showPhoneNumber(String number) {
        removePageView();
        removeAvatarView();
        if (titleView != null && !TextUtils.isEmpty(number)) {
            titleView.setText(BinderUtil.formatPhoneNumber(number));
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * msg is a string resource id, resolved by TextView.setText(int).
     */
    @Override
    public void showMessage(int msg) {
        removePageView();
        removeAvatarView();
        if (titleView != null) {
            titleView.setText(msg);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * VoIP status takes priority over telephony when both are joined. Muted uses the same icon for
     * both channels, and a null roster or neither channel shows audio off.
     */
    @Override
    public void updateAudioStatus(SessionRoster roster) {
        if (roster == null) {
            statusIcon.setImageResource(DrawableIds.ic_audio_off);
        } else if (roster.isVoipJoined()) {
            if (roster.isVoipMuted()) {
                statusIcon.setImageResource(DrawableIds.ic_audio_muted);
            } else {
                statusIcon.setImageResource(DrawableIds.ic_audio_voip);
            }
        } else if (roster.isTelephonyJoined()) {
            if (roster.isTelephonyMuted()) {
                statusIcon.setImageResource(DrawableIds.ic_audio_muted);
            } else {
                statusIcon.setImageResource(DrawableIds.ic_audio_phone);
            }
        } else {
            statusIcon.setImageResource(DrawableIds.ic_audio_off);
        }
    }

    @Override
    public void showPeerAvatar(SessionRoster roster) {
        // A null roster returns before touching any views, so whatever is shown stays on screen.
        if (roster == null) {
            Log.w(TAG, "showPeerAvatar(), <peer> cannot be null");
            return;
        }

        removePageView();
        removeAvatarView();
        titleView.setVisibility(View.GONE);

        // A fresh ImageView is built for each call after the old one is removed; it fills the
        // container inside the same 2px margins used for pages.
        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String label = AvatarUtil.getAvatarLabelSmall(roster);
        ImageLoader.loadImageWithSmallPlaceholder(avatarView, label);

        if (container != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(2, 2, 2, 2);
            container.addView(avatarView, lp);
        }
    }

    /**
     * Does nothing if the page or the container is missing. Otherwise it hides the title and
     * replaces everything in the container with the new page view.
     */
    @Override
    public void showSharingPage(BinderPage page) {
        Log.d(TAG, "showSharingPage()");
        if (page == null || container == null) {
            return;
        }
        titleView.setVisibility(View.GONE);
        removeAvatarView();

        pageView = null;
        pageView = createPageView(getContext(), page);

        // If createPageView returned null (for example, sharing with no provider), the container
        // is left empty.
        container.removeAllViews();
        if (pageView != null) {
            container.addView(pageView, pageLayoutParams);
        }
    }

    /**
     * Clearing the field means the next showPeerAvatar builds a new view instead of reusing a
     * detached one.
     */
    public void removeAvatarView() {
        if (container != null) {
            container.removeView(avatarView);
        }
        avatarView = null;
    }

    public void removePageView() {
        if (container != null) {
            container.removeView(pageView);
        }
        pageView = null;
    }

    /**
     * Always records the flag but applies it only while attached; onAttachedToWindow applies it
     * later. The 37dp is added only at or below the base width and removed only above it, so
     * repeated calls never stack. Example: base 360px at density 3 expands to 360+111=471, stays
     * 471 if expanded again, and returns to 360 when collapsed.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!attached) {
            return;
        }
        int viewWidth = getViewWidth();
        if (expanded) {
            if (windowParams.width <= viewWidth) {
                windowParams.width = windowParams.width + FragmentNavigator.dpToPx(this.getContext(), 37.0f);
            }
        } else {
            if (windowParams.width > viewWidth) {
                windowParams.width = windowParams.width - FragmentNavigator.dpToPx(this.getContext(), 37.0f);
            }
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    @Override
    public void onClick(View view) {
        // Only the floating layout reacts to clicks, by bringing the meeting back up.
        if (view.getId() == ViewIds2.layout_float) {
            MeetRunner.getInstance().openMeet();
        }
    }

    @Override
    public boolean onLinkClicked(String url) {
        return false;
    }

    /**
     * Shape, download, element, selection, toolbar, comment, document and undo/redo callbacks from
     * the page view are ignored by the floating window.
     */
    @Override
    public void onShapeAnchorMoved(ShapeAnchor anchor, float x, float y) {

    }

    @Override
    public void showShapeEditor(RectF bounds, DrawTool tool, boolean editable, int color, boolean filled, boolean selected) {

    }

    @Override
    public void onDownloadProgress(String requestId, long bytesDone, long bytesTotal) {

    }

    @Override
    public void onElementSelected(BinderElement element) {

    }

    @Override
    public void onPageAction(PageAction action) {

    }

    @Override
    public void showToast(String text) {

    }

    @Override
    public void onElementTextChanged(ElementRef element, String text) {

    }

    @Override
    public void onEditCancelled() {

    }

    @Override
    public void onFieldFilled(FieldRef field, String value, String label, String type) {

    }

    @Override
    public void onShapeAdded(Shape shape) {

    }

    @Override
    public void onPageScrolled(float dx, float dy) {

    }

    @Override
    public void onToolbarHidden() {

    }

    @Override
    public void onSelectionChanged(SelectionInfo selection) {

    }

    @Override
    public void onToolbarShown() {

    }

    @Override
    public void onEditFinished() {

    }

    @Override
    public void onPageRendered() {

    }

    @Override
    public void onCommentPosted(String pageId, String elementId, String text, long timestamp, String userId, String userName) {

    }

    @Override
    public void onDocumentUpdated(Document2 document) {
    }

    @Override
    public void onPageCleared() {

    }

    @Override
    public void onPageChanged() {

    }

    @Override
    public void onSelectionCleared() {

    }

    @Override
    public void onShapeRemoved(Shape shape) {

    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    @Override
    public void setRedoEnabled(boolean enabled) {

    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    /**
     * Stops the meeting runner if it is still running, then broadcasts locally that the meeting
     * ended. The recording flag is put into the broadcast before it is cleared, so receivers see
     * whether recording was on at the end.
     */
    @Override
    public void onMeetEnded() {
        if (MeetRunner.getInstance().isRunning()) {
            MeetRunner.getInstance().stop();
        }
        Intent intent = new Intent(BinderEvents.ACTION_MEET_ENDED);
        intent.putExtra("key_is_recording", recording);
        recording = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }

    @Override
    public void onElementsSelected(List<BinderElement> binderElements) {

    }

    @Override
    public void updateMeetInfo(Integer peerCount, float fltMeetDuration) {

    }

    @Override
    public void onMeetStarted() {

    }

    @Override
    public void onMeetReconnecting() {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void hideProgress() {

    }

    /**
     * Hands this view to the presenter again; onDetachedFromWindow detaches it and cleans it up.
     */
    public void attachPresenter() {
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Set before setExpanded so the width change is actually pushed to the window manager
        // instead of being skipped.
        attached = true;
        if (this.getVisibility() == VISIBLE) {
            this.setExpanded(this.expanded);
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        // Cleared first so later drags or setExpanded calls skip updateViewLayout on a window that
        // is no longer attached.
        attached = false;
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Order matters: initViews first, then windowManager, which getViewWidth needs. Calling
     * super.setVisibility avoids the override, so nothing is removed from a window that was never
     * added.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        super.setVisibility(GONE);

        // The type, flags, width and height set below replace the values passed to this
        // constructor.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);

        // Overlay windows from API 26 on must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // the system-alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so it takes no key input; not touch-modal, so touches outside the small
        // window reach the apps behind it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Unless screen capture is allowed by a feature toggle, FLAG_SECURE keeps the window out
        // of screenshots and screen recordings.
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.allow_screen_capture)) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        int viewWidth = getViewWidth();
        windowParams.width = viewWidth;
        if (this.expanded) {
            windowParams.width = viewWidth + FragmentNavigator.dpToPx(this.getContext(), 37.0f);
        }
        // The height is always the base size, so the collapsed window is square and expanding only
        // widens it.
        windowParams.height = viewWidth;
        windowParams.x = 0;
        windowParams.y = 0;
        // Gravity comes from the static snap position, so a newly inflated window appears where
        // the last one was dropped.
        windowParams.gravity = getGravityForOrientation(orientation);

        pageLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewWidth);
        pageLayoutParams.setMargins(2, 2, 2, 2);

        // A full-screen window setup that cannot be touched or focused, so input passes through to
        // whatever is below.
        overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        overlayParams.format = PixelFormat.RGBA_8888;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // attached is still false here, so this only resets the flag; the window width set above
        // is not changed.
        setExpanded(false);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Showing adds the window only once; hiding removes it only when it is currently visible. For
     * example, going from GONE to INVISIBLE removes nothing. super.setVisibility runs last so that
     * getVisibility above still reports the state before the change.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            if (!attached) {
                windowManager.addView(this, windowParams);
                attached = true;
            }
        } else if (this.getVisibility() == VISIBLE) {
            if (attached) {
                windowManager.removeView(this);
                attached = false;
            }
            setDrawingMode(false);
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged height={}", getHeight());
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Guarded because the badge is only looked up once inflation has finished.
     */
    @Override
    public void setChatBadge(int count) {
        if (chatBadge != null) {
            chatBadge.setNumber(count);
        }
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void setRecordingState(MeetSession.RecordingState state) {
        Log.i(TAG, "setRecordingState(), state={}", state);
        if (recordingView == null) {
            return;
        }
        // Hidden and cleared first, so every state other than Started leaves the indicator and the
        // flag off.
        recordingView.setVisibility(GONE);
        recording = false;
        // Only Recording turns the indicator on and sets the flag that onMeetEnded reports.
        if (state == MeetSession.RecordingState.Recording) {
            recording = true;
            recordingView.setVisibility(VISIBLE);
        } else if (state == MeetSession.RecordingState.Paused) {
            recordingView.setVisibility(GONE);
        }
    }

    @Override
    public void onSpeakerChanged(boolean speakerOn) {

    }

}
