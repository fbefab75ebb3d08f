/*
 * Shows a web link or pasted iframe code in an in-app WebView. It also lets the user capture a
 * selected area, or the whole page, as a JPEG clip and post it to a chat through
 * QuickLinkPresenter. onCreate reads the link, chat and folder from the launching intent,
 * configures the WebView and loads either the URL (as a POST when a token is supplied) or the
 * rewritten iframe HTML. A clip passes from the menu item through ClipSelectionView, the popup of
 * clip actions, captureWebView and saveClip; saveClip then returns the file path, confirms and
 * uploads to the known chat, or first asks the user to pick a chat. Page requests for camera,
 * microphone and location are queued and run one at a time on the main thread.
 */
package com.belrazo.mepsdk.quicklink;

import app.workspace.MepCoreManager;

import base.BaseToolbarActivity;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.FeatureConfig;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.ClipSelectionView;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.mepsdk.browser.WebFileChooserImpl;
import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import files.FileUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.actionitems.WebAppLink;

import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;

import app.util2.FileOpener;
import app.util2.ImageUtils;
import app.util2.RotationObserver;
import android.text.format.Formatter;
import app.util2.TempFiles;
import app.util2.ToastUtil;
import app.util2.WebViewLoader;

import org.jsoup.Jsoup;
import app.color.ThemeColors;
import theme.ThemeManager;
import app.proxy.ProxyAuthManager;
import app.res.FeatureFlags;
import parcel.ParcelUtil;
import permission.PermissionHelper;
import dialog.AlertDialogBuilder;

public class QuickLinkBrowser extends BaseToolbarActivity
        implements ClipSelectionView.OnRectSelectedListener, View.OnClickListener, QuickLinkView {
    private static final String TAG = "QuickLinkBrowser";
    /**
     * Message code that the handler treats as "run the request at the head of the queue"; it is
     * only used as a message what value.
     */
    private static final int REQ_TIMEOUT = 10000;
    private static final int REQUEST_SELECT_CHAT = 100;

    private ConstraintLayout rootLayout;
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressBar;
    private MXClipWebView webView;
    private FrameLayout clipContainer;
    private ClipSelectionView clipView;
    private View actionMenuView;

    private String action;
    private String chatId;
    /**
     * Written by saveClip and read later by onActivityResult and saveClipToBinder, after the chat
     * picker or confirmation dialog returns, so both paths must stay set until the upload is
     * started.
     */
    private String clipFilePath;
    private String thumbPath;

    private WebAppLink linkData;
    private Folder binderFolder;

    private PopupWindow selectionPopup;
    private Rect selectionRect;

    private QuickLinkPresenter presenter;

    private ListPopupWindow actionMenu;

    private TextView hostView;

    /**
     * True while a ClipSelectionView is on screen; updateOrientation reads it to keep the screen
     * orientation locked during selection.
     */
    private boolean clipping = false;

    private PermissionHelper<AppCompatActivity> permissionHelper;
    private WebFileChooserImpl browserHelper;

    /**
     * Pending page permission requests. The head stays in the queue while its request is running
     * and is removed only by dequeuePermission, so at most one request is active at a time.
     */
    private Queue<Runnable> permissionQueue = new ArrayDeque<>(2);
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REQ_TIMEOUT:
                // peek rather than poll: the runnable must remain at the head until its grant or
                // deny path calls dequeuePermission, which then triggers the next entry.
                final Runnable r = permissionQueue.peek();
                Log.d(TAG, "handleMessage: retrieve one handler {}", r);
                if (r != null) {
                    r.run();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so changes to the auto-rotate setting are
     * only picked up while the activity is visible.
     */
    private final RotationObserver rotationObserver = new RotationObserver(new Handler()) {
        @Override
        public void onRotationSettingChanged() {
            Log.d(TAG, "onRotationSettingChanged()");
            updateOrientation();
        }
    };

    /**
     * Registered at field initialization because activity result launchers must be registered
     * before the activity reaches STARTED; results go to the file chooser helper.
     */
    private ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::deliverResult);

    private static void doNothing() {
    }

    private static void onDialogConfirmed() {
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Forwards the file picker result to the chooser helper, which answers the page's pending file
     * chooser callback.
     */
    private void deliverResult(ActivityResult result) {
        if (browserHelper != null) {
            browserHelper.onPickResult(result);
        }
    }

    private void onNavigateUp(View unused) {
        finish();
    }

    /**
     * Hands the current link URL to FragmentNavigator.openUri and closes the overflow menu first;
     * an empty URL (an iframe-only link) does nothing.
     */
    private void shareLink() {
        dismissMenu();
        if (!TextUtils.isEmpty(linkData.getUrl())) {
            FragmentNavigator.openUri(this, Uri.parse(linkData.getUrl()));
        }
    }

    /**
     * Builds a bare Document2 from the link's source and object ids and asks the presenter to
     * change its pin state. The flag passed is true exactly when that document reports an empty
     * pin, which is the same case in which the overflow menu shows the pin entry rather than
     * unpin; the outcome arrives in onPinStatusUpdated.
     */
    private void shareFile() {
        Document2 documentData = new Document2();
        documentData.setSourceId(linkData.getSourceId());
        documentData.setObjectId(linkData.getObjectId());
        final boolean pinned = TextUtils.isEmpty(documentData.getPin());
        presenter.updatePinStatus("file", linkData.getObjectId(), pinned, linkData.getSourceId());
    }

    private void dismissPopups() {
        resetClipping();
        if (selectionPopup != null && selectionPopup.isShowing()) {
            selectionPopup.dismiss();
        }
    }

    /**
     * Removes the clip overlay and clears the clipping flag, then re-evaluates orientation so the
     * lock taken in toggleClipSelection is released.
     */
    private void resetClipping() {
        if (selectionPopup != null && selectionPopup.isShowing()) {
            selectionPopup.dismiss();
        }
        if (clipView != null) {
            clipContainer.removeView(clipView);
            clipView = null;
        }
        clipping = false;
        updateOrientation();
    }

    /**
     * Wraps the known chat id in a Board so that the send confirmation receives the UserBinder for
     * that chat.
     */
    private UserBinder buildChatRequest() {
        Board b = new Board();
        b.setId(chatId);
        return b.getUserBoard();
    }

    /**
     * The chosen chat comes back in onActivityResult under REQUEST_SELECT_CHAT and the upload
     * continues from there.
     */
    private void pickChat() {
        Intent intent = SelectChatActivity.createIntent(this, true);
        startActivityForResult(intent, REQUEST_SELECT_CHAT);
    }

    /**
     * Menu clip item acts as a toggle: a second tap while the action popup is shown cancels the
     * clip. Otherwise any old overlay is removed before a new one is added, so two overlays never
     * stack.
     */
    private void toggleClipSelection() {
        if (selectionPopup != null && selectionPopup.isShowing()) {
            dismissPopups();
        } else {
            resetClipping();
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            clipView = new ClipSelectionView(this);
            clipContainer.addView(clipView, p);
            clipView.setOnRectSelectedListener(this);

            // Selection bounds are the WebView's frame in its parent, so the user cannot drag
            // outside the page area.
            Rect bounds = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
            clipView.setBounds(bounds);
            clipView.startSelection();
            clipping = true;
            updateOrientation();
        }
    }

    /**
     * Snackbar action after an upload: asks the presenter to delete the quick link by the board's
     * id and then closes the browser.
     */
    private void shareAndFinish(Board share, View v) {
        if (presenter != null) {
            this.presenter.deleteQuickLink(share.getId());
        }
        finish();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from an application context
     * rather than an activity; the link travels as the "data" extra read back in onCreate.
     */
    public static Intent createIntent(Context context, WebAppLink link) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", link);
        return intent;
    }

    /**
     * Rewrites an inline CSS style so the element fills its container. Each ';' part is split on a
     * colon and kept only if it yields exactly two pieces, with the key lowercased and the value
     * trimmed. For example, "Width:300px; border:0" becomes the entries width 100%, border 0 and
     * height 100%, written as "key: value; " pairs in HashMap order. A value that itself contains
     * a colon splits into more pieces and is left out.
     */
    private static StringBuffer normalizeStyle(String styleText) {
        String[] styles = styleText.split(";");
        Map<String, String> styleMap = new HashMap<>();
        String[] pair;
        for (String s : styles) {
            pair = s.trim().split(":\\s*");
            if (pair.length == 2) {
                styleMap.put(pair[0].trim().toLowerCase(Locale.ENGLISH), pair[1].trim());
            }
        }
        styleMap.put("width", "100%");
        styleMap.put("height", "100%");
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> e : styleMap.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("; ");
        }
        return sb;
    }

    /**
     * Draws the whole page content of the web view into one bitmap, one visible screen height at a
     * time from the bottom up, and restores the scroll position afterwards.
     *
     * @param wv the web view to capture
     * @return the captured bitmap
     */
    private Bitmap captureWebView(final WebView wv) {
        final int newHeight;
        final int prevScrollY = wv.getScrollY();

        // Content height is in CSS pixels, so it is multiplied by the current scale to get
        // on-screen pixels for the bitmap height.
        newHeight = (int)(wv.getContentHeight() * wv.getScale());
        // Fall back to the screen size when the content height or view width is 0
        final int capHeight = newHeight != 0 ? newHeight : AndroidUtils.getScreenSize(this)[0];
        final int capWidth = wv.getWidth() != 0 ? wv.getWidth() : AndroidUtils.getScreenSize(this)[1];
        final int visibleHeight = wv.getHeight();

        Bitmap bm = Bitmap.createBitmap(capWidth, capHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // Each pass scrolls the page so the next screen-height slice is drawn into the same place
        // in the bitmap. With capHeight 2500 and visibleHeight 1000, the slices are 1500 to 2500,
        // 500 to 1500 and then 0 to 1000; the last slice redraws 500 to 1000. The loop ends when y
        // drops to -500.
        int y = capHeight;
        while (y > 0) {
            int srcBeginY = (y < visibleHeight) ? 0 : (y - visibleHeight);
            int srcEndY = srcBeginY + visibleHeight;
            canvas.save();
            canvas.clipRect(0, srcBeginY, capWidth, srcEndY);
            wv.scrollTo(0, srcBeginY);
            wv.draw(canvas);
            canvas.restore();

            y = y - visibleHeight;
        }
        // Restores the user's scroll position, which snapArea relies on when it adds getScrollY to
        // the selection.
        wv.scrollTo(0, prevScrollY);
        return bm;
    }

    @Override
    public void onRectSelected(Rect rect) {
        selectionRect = rect;
        View view = getLayoutInflater().inflate(LayoutRes.clip_action_popup, null);

        selectionPopup = new PopupWindow(this);
        selectionPopup.setContentView(view);
        selectionPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        selectionPopup.setBackgroundDrawable(new ColorDrawable(0));
        selectionPopup.setOutsideTouchable(false);
        selectionPopup.setFocusable(false);

        int measuredWidth, measuredHeight, x, y;
        // The popup has no size before it is shown, so it is measured unconstrained to get its
        // natural size for the placement maths.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        measuredWidth = view.getMeasuredWidth();
        measuredHeight = view.getMeasuredHeight();

        x = (rect.right + rect.left - measuredWidth) / 2;
        y = rect.top - clipView.handleSize / 2;
        if (y < measuredHeight / 2) {
            y = measuredHeight / 2;
        }
        selectionPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, x, y);

        view.findViewById(ViewIds2.btn_snap_area).setOnClickListener(this);
        view.findViewById(ViewIds2.btn_snap_page).setOnClickListener(this);
        view.findViewById(ViewIds2.btn_cancel_clip).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        switch (requestCode) {
            case REQUEST_SELECT_CHAT: {
                // A cancelled picker or missing data leaves the saved clip files in place and
                // uploads nothing.
                if (resultCode != RESULT_OK || returnData == null) {
                    break;
                }

                UserBinderVO vo = ParcelUtil.unwrap(returnData.getParcelableExtra("data"));
                if (vo != null && presenter != null) {
                    // Upload to the picked chat uses the clip and thumbnail paths that saveClip
                    // stored before it launched the picker.
                    Pair<Integer, Integer> size = TempFiles.getImageSize(clipFilePath);
                    presenter.createQuickLink(vo.toUserBinder(), binderFolder, clipFilePath, null, size.first, size.second, thumbPath, null);
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, returnData);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page's history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false for http, https and ftp URLs so the WebView loads them itself. Any other
     * scheme is parsed as an intent URI and started as a browsable intent, and true is returned
     * even when parsing or resolving fails, so the WebView never tries to load an unknown scheme.
     */
    private boolean handleExternalUrl(WebView wv, String url) {
        boolean res;
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
            res = false;
        } else {
            res = true;
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                // clear any explicit component and selector from the parsed intent
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);

            } catch (URISyntaxException e) {
                Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
        }
        return res;
    }

    /**
     * Crops the user's selection out of a full-page capture. The x offset is taken relative to the
     * WebView and the y offset has the scroll added, so the crop lands on the content that was on
     * screen.
     */
    private void snapArea() {
        Log.d(TAG, "Snap Area");

        Bitmap src = captureWebView(webView);

        int x = selectionRect.left - webView.getLeft();
        int y = selectionRect.top + webView.getScrollY();

        // The selection can be dragged leftwards or upwards, giving a rect with left > right or
        // top > bottom; the smaller edge is then used as the origin, and abs() is used for the
        // size.
        if (selectionRect.left > selectionRect.right) {
            x = selectionRect.right - webView.getLeft();
        }

        if (selectionRect.top > selectionRect.bottom) {
            y = selectionRect.bottom + webView.getScrollY();
        }

        Bitmap bm;
        try {
            bm = Bitmap.createBitmap(src, x, y, Math.abs(selectionRect.width()), Math.abs(selectionRect.height()));
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onClick: error={}", e.getMessage());
            bm = Bitmap.createBitmap(Math.abs(selectionRect.width()), Math.abs(selectionRect.height()), Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.WHITE);
        }
        Log.d(TAG, "onClick: save bitmap");
        // saveClip recycles the cropped bitmap on success; the full capture is recycled here
        // because only the crop is kept.
        saveClip(bm);
        Log.d(TAG, "onClick: recycle source image");
        src.recycle();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds2.btn_snap_area) {
            snapArea();
            dismissPopups();
        } else if (id == ViewIds2.btn_snap_page) {
            Log.d(TAG, "Snap Page");
            Bitmap bm = captureWebView(webView);
            // captureWebView always returns a bitmap, so the page capture is always saved.
            if (bm != null) {
                saveClip(bm);
            }
            dismissPopups();
        } else if (id == ViewIds2.btn_cancel_clip) {
            dismissPopups();
        } else if (id == ViewIds2.btn_back) {
            goBackPage();
        } else if (id == ViewIds2.btn_forward) {
            goForwardPage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }

    /**
     * Only errors whose description contains CLEARTEXT_NOT_PERMITTED get a dialog; all other load
     * errors are ignored here.
     */
    private void showCleartextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            String msg = getResources().getString(StringRes.cleartext_error_message);
            builder.setTitle(StringRes.cleartext_error_title).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> QuickLinkBrowser.ignoreDialogClick(dialog, which));
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before updateOrientation and the findViewById calls, and
        // configureWebView must run before anything is loaded.
        super.setContentView(LayoutRes.activity_quick_link_browser);
        updateOrientation();
        permissionHelper = PermissionHelper.create(this);
        browserHelper = new WebFileChooserImpl(activityLauncher);
        rootLayout = findViewById(ViewIds2.root_layout);
        toolbar = findViewById(ViewIds2.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(DrawableIds.ic_navigation);
        toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        hostView = findViewById(ViewIds2.host_name);
        progressBar = findViewById(ViewIds2.progress_bar);
        clipContainer = findViewById(ViewIds2.clip_container);

        webView = findViewById(ViewIds2.web_view);
        configureWebView();

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getStringExtra("action");
            BinderFolderVO vo = ParcelUtil.unwrap(intent.getParcelableExtra("folder"));
            if (vo != null) {
                binderFolder = vo.toBinderFolder();
            }
            chatId = intent.getStringExtra("chatId");
            linkData = intent.getParcelableExtra("data");
            // When a "jwt" extra is present, the page is requested by POST with the body
            // "t=<token>" after clearing the cache, instead of a plain GET.
            String postData = intent.getStringExtra("jwt");
            Log.i(TAG, "onCreate: link={}", linkData);
            if (linkData != null) {
                if (!TextUtils.isEmpty(linkData.getUrl())) {
                    setTitle(linkData.getUrl());
                    if (!TextUtils.isEmpty(postData)) {
                        webView.clearCache(true);
                        postData = String.format("t=%s", postData);
                        webView.postUrl(linkData.getUrl(), postData.getBytes(StandardCharsets.UTF_8));
                    } else {
                        WebViewLoader.loadUrl(webView, getApplicationContext(), linkData.getUrl());
                    }
                } else {
                    String iframe = linkData.getIframeCode();
                    if (!TextUtils.isEmpty(iframe)) {
                        if (!TextUtils.isEmpty(linkData.getName())) {
                            setTitle(linkData.getName());
                        }
                        iframe = processIframes(iframe);
                        webView.loadData(iframe, "text/html", "utf-8");
                    }
                }
            }
        }

        // The presenter is created after the intent is read so it can be bound to the chat id; a
        // null chatId is passed through as is.
        presenter = new QuickLinkPresenterImpl();
        presenter.setBinderId(chatId);
        presenter.attachView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuRes.quick_link, menu);
        MenuItem clipMenu = menu.findItem(ViewIds2.menu_clip);
        // Clip visibility is only set when the ACL manager exists; otherwise the item keeps the
        // visibility given in the menu resource. It is shown only when clipping is enabled and the
        // link's screenshot flag is 0.
        if (MepCoreManager.getInstance().getAclManager() != null) {
            clipMenu.setVisible(FeatureFlags.isClipEnabled() && linkData != null && linkData.getShowScreenshot() == 0);
        }
        MenuItem item = menu.findItem(ViewIds2.menu_more);
        actionMenuView = item.getActionView();
        if (actionMenuView != null) {
            actionMenuView.setOnClickListener(v -> showOverflowMenu(v));
        }
        return true;
    }

    /**
     * Builds the overflow popup: a header with back and forward buttons that are tinted grey when
     * the page history cannot move, then open-in-browser, reload and, for links backed by an
     * object id, a pin or unpin entry.
     */
    private void showOverflowMenu(View v) {
        View actionView = getLayoutInflater().inflate(LayoutRes.menu_navigation_header, null);

        ImageButton backBtn = actionView.findViewById(ViewIds2.btn_back);
        backBtn.setOnClickListener(this);
        backBtn.setEnabled(webView.canGoBack());
        backBtn.setColorFilter(backBtn.isEnabled()
                ? null
                : ThemeManager.getInstance().getDisabledColorFilter());

        ImageButton forwardBtn = actionView.findViewById(ViewIds2.btn_forward);
        forwardBtn.setOnClickListener(this);
        forwardBtn.setEnabled(webView.canGoForward());
        forwardBtn.setColorFilter(forwardBtn.isEnabled()
                ? null
                : ThemeManager.getInstance().getDisabledColorFilter());

        actionMenu = new ListPopupWindow(this);
        actionMenu.setOnItemClickListener((parent, view, position, id) -> onMenuItemClicked(parent, view, position, id));
        actionMenu.setOnDismissListener(() -> removeMenuHeader(actionView));

        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry(StringRes.open_in_browser, 1000));
        entries.add(new MenuEntry(StringRes.reload, 1001));
        if (linkData != null && !TextUtils.isEmpty(linkData.getObjectId())) {
            Document2 d = new Document2();
            d.setSourceId(linkData.getSourceId());
            d.setObjectId(linkData.getObjectId());
            if (TextUtils.isEmpty(d.getPin())) {
                entries.add(new MenuEntry(StringRes.pin, 1002));
            } else {
                entries.add(new MenuEntry(StringRes.unpin, 1002));
            }
        }

        // setup the action menu
        actionMenu.setAnchorView(v);
        actionMenu.setWidth(FragmentNavigator.dpToPx(this, 164.0F));
        if (linkData != null && !TextUtils.isEmpty(linkData.getObjectId())) {
            // The taller popup fits the extra pin entry; the heights are fixed in dp rather than
            // measured.
            actionMenu.setHeight(FragmentNavigator.dpToPx(this, 244.0F));
        } else {
            actionMenu.setHeight(FragmentNavigator.dpToPx(this, 184.0F));
        }
        actionMenu.setDropDownGravity(Gravity.END);
        actionMenu.setModal(true);
        // ListPopupWindow creates its ListView only in show(), so the header must be added after
        // showing and before the adapter is set.
        actionMenu.show();
        actionMenu.getListView().addHeaderView(actionView, null, true);
        MenuAdapter adapter = new MenuAdapter(entries);
        actionMenu.setAdapter(adapter);
    }

    /**
     * The id is the MenuEntry id returned by MenuAdapter.getItemId, not a position, so entries can
     * be added or reordered without changing this dispatch. The pin path dismisses the popup here,
     * while the other paths dismiss it inside their own methods.
     */
    private void onMenuItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (id == 1000) {
            shareLink();
        } else if (id == 1001) {
            reloadPage();
        } else if (id == 1002) {
            shareFile();
            actionMenu.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the chooser helper first, then destroying the WebView and presenter and
        // removing pending handler messages, keeps a queued permission message or result from
        // running against a destroyed activity.
        browserHelper.clear();
        if (webView != null) {
            webView.destroy();
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (permissionHandler != null) {
            permissionHandler.removeCallbacksAndMessages(null);
        }

        ProgressHelper.release(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (selectionPopup != null && selectionPopup.isShowing()) {
            selectionPopup.dismiss();
        }

        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
        }

        if (this.presenter != null) {
            this.presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds2.menu_clip) {
            // do the clip
            toggleClipSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // callback
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // process next if any
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                dequeuePermission();
                break;
            }
        }
    }

    /**
     * Makes each iframe fill the view. An existing style attribute is normalized so that its width
     * and height become 100%, and an iframe without one gets width and height attributes of 100%.
     * Jsoup wraps the fragment in a full html document, and that whole document is returned.
     */
    private static String processIframes(String html) {
        Log.d(TAG, "processIframeAttrs: ");
        Document d = Jsoup.parse(html);
        for (Element i : d.select("iframe")) {
            if (i.hasAttr("style")) {
                String style = i.attr("style");
                style = normalizeStyle(style).toString().trim();
                i.attr("style", style);
            } else {
                i.attr("width", "100%");
                i.attr("height", "100%");
            }
        }
        return d.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        rotationObserver.register(getContentResolver());
    }

    @Override
    protected void onStop() {
        super.onStop();
        rotationObserver.unregister(getContentResolver());
    }

    /**
     * Locks orientation while clipping or when auto-rotate is off. Otherwise phones stay locked
     * and only larger devices follow the sensor.
     */
    private void updateOrientation() {
        boolean isRotationOn = AndroidUtils.isAutoRotateOn(this);

        Log.d(TAG, "setScreenOrientation(), isRotationOn={}, mIsClipping={}", isRotationOn, clipping);
        if (clipping || !isRotationOn) {
            // Avoids calling setRequestedOrientation again when already locked, which would
            // needlessly re-request the same orientation.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } else {
            if (AndroidUtils.isPhone(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    private void goBackPage() {
        dismissMenu();
        if (webView != null) {
            webView.goBack();
        }
    }

    private void goForwardPage() {
        dismissMenu();
        if (webView != null) {
            webView.goForward();
        }
    }

    private void reloadPage() {
        dismissMenu();
        if (webView != null) {
            webView.reload();
        }
    }

    private void dismissMenu() {
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.dismiss();
        }
    }

    /**
     * Only the URL and MIME type are used; the download starts after the permission helper grants
     * request code 20160.
     */
    private void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (permissionHelper != null) {
            permissionHelper.request(this, 20160,
                    requestCode -> startDownload(mimetype, url, requestCode));
        }
    }

    /**
     * The file name is FileUtils.getFileName(url), followed by the MIME type's extension when
     * MimeTypeMap knows one. For example, "application/pdf" appends ".pdf", and an unknown type
     * adds nothing.
     */
    private void startDownload(String mimetype, String url, int requestCode) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        StringBuffer fileName = new StringBuffer();
        fileName.append(FileUtils.getFileName(url));
        if (!TextUtils.isEmpty(extension)) {
            fileName.append('.');
            fileName.append(extension);
        }

        Log.d(TAG, "onDownloadStart: fileName={}", fileName);
        FileOpener.download(this, Uri.parse(url), fileName.toString());
    }

    /**
     * Chooses one permission request for the page's combined needs: video and audio together,
     * video only or audio only. A request that asks for neither is denied at once, and the queue
     * moves on to the next request.
     */
    private void handlePermissionRequest(PermissionRequest request) {
        final String[] resources = request.getResources();
        boolean isVideoRes = false;
        boolean isAudioRes = false;
        for (String str : resources) {
            switch (str) {
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    isVideoRes = true;
                    break;
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    isAudioRes = true;
                    break;
                default:
                    break;
            }
        }

        Log.d(TAG, "onPermissionRequest: isVideoRes={}, isAudioRes={}", isVideoRes, isAudioRes);
        if (isVideoRes && isAudioRes) {
            permissionHelper.request(this, 20140, requestCode -> grantVideoAndAudio(request, requestCode));
        } else if (isVideoRes) {
            permissionHelper.request(this, 20210, requestCode -> grantVideo(request, requestCode));
        } else if (isAudioRes) {
            permissionHelper.request(this, 20190, requestCode -> grantAudio(request, requestCode));
        } else {
            QuickLinkBrowser.this.dequeuePermission();
            request.deny();
        }
    }

    /**
     * Grants the page's location prompt without remembering the choice (retain is false), after
     * removing this request from the queue.
     */
    private void grantGeolocation(GeolocationPermissions.Callback callback, String origin, int requestCode) {
        QuickLinkBrowser.this.dequeuePermission();
        if (callback != null) {
            callback.invoke(origin, true, false);
        }
    }

    private void askGeolocation(GeolocationPermissions.Callback callback, String origin) {
        permissionHelper.request(QuickLinkBrowser.this, 20180,
                requestCode -> grantGeolocation(callback, origin, requestCode));
    }

    /**
     * Each grant path removes itself from the queue before answering the page, so the next queued
     * request starts right away.
     */
    private void grantVideoAndAudio(PermissionRequest request, int requestCode) {
        QuickLinkBrowser.this.dequeuePermission();
        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    }

    private void grantAudio(PermissionRequest request, int requestCode) {
        QuickLinkBrowser.this.dequeuePermission();
        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    }

    private void grantVideo(PermissionRequest request, int requestCode) {
        QuickLinkBrowser.this.dequeuePermission();
        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    }

    private void configureWebView() {
        // Enable javascript and media playback
        WebSettings settings = webView.getSettings();

        // accept cookies, including third-party ones
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are per WebView, so they are enabled on this instance in addition to
        // the global accept flag.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        boolean allowFileUrl = FeatureConfig.isFileAccessAllowed();
        settings.setAllowFileAccess(allowFileUrl);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(allowFileUrl);
        settings.setAllowUniversalAccessFromFileURLs(allowFileUrl);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A fixed 100 percent text zoom keeps page layout independent of the system font size.
        settings.setTextZoom(100);

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The host label is refreshed at start and at finish, because redirects can change
                // the URL between the two.
                updateHostName();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateHostName();
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null && !TextUtils.isEmpty(error.getDescription())) {
                    showCleartextError(error.getDescription().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // from M on the other overload reports the error
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showCleartextError(description);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers the auth challenge with stored proxy credentials only when the
                // challenging host equals the configured proxy host; other hosts get the default
                // handling.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null && TextUtils.equals(ProxyAuthManager.getInstance().getProxyInfo().proxy, host)) {
                    handler.proceed(ProxyAuthManager.getInstance().getProxyInfo().name, ProxyAuthManager.getInstance().getProxyInfo().pass);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                if (url == null) {
                    return false;
                }
                // A request for the page already shown clears the cache and lets the WebView
                // reload it itself.
                if (url.equalsIgnoreCase(view.getUrl())) {
                    QuickLinkBrowser.this.webView.clearCache(true);
                    return false;
                }
                // A good link, so open it with web view
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    // Web schemes are loaded into this same view and reported as handled, so
                    // navigation stays inside the app.
                    view.loadUrl(url, null);
                    return true;
                } else {
                    // external link
                    return handleExternalUrl(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar; any lower value shows it again, which covers
                // redirects that restart loading.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);

                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt: ");
                // Location prompts go through the same queue as camera and microphone requests, so
                // only one runtime permission dialog is open at a time.
                Runnable r = () -> askGeolocation(callback, origin);
                enqueuePermission(r);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true takes ownership of filePathCallback; the chooser opens only after
                // permission code 20270 is granted, and the result comes back through
                // deliverResult.
                permissionHelper.request(QuickLinkBrowser.this, 20270
                        , i -> browserHelper.showChooser(filePathCallback, fileChooserParams));
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: ");
                // Requests with no resources are neither queued nor answered.
                if (request.getResources().length > 0) {
                    Runnable r = () -> handlePermissionRequest(request);
                    enqueuePermission(r);
                }
            }
        });
    }

    /**
     * Shows only the host part of the current URL. When the URL cannot be parsed and the link is
     * iframe code, the link name is shown instead.
     */
    private void updateHostName() {
        if (webView != null) {
            String url = webView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    URL urlObj = new URL(url);
                    if (!TextUtils.isEmpty(urlObj.getHost())) {
                        hostView.setText(urlObj.getHost());
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "updateHostName: invalid URL!");
                    if (linkData != null && !TextUtils.isEmpty(linkData.getIframeCode())) {
                        hostView.setText(linkData.getName());
                    }
                }

            }
        }
    }

    /**
     * Saves the bitmap twice under timestamped temp names: a full-size JPEG and a scaled thumbnail
     * prefixed "Thumb_". The timestamp is formatted again for the thumbnail, so the two names can
     * differ if the clock moves on between calls.
     */
    private void saveClip(Bitmap bm) {
        int flags = AndroidUtils.getTimeFormatFlags(QuickLinkBrowser.this)
                | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME;
        String datetime = DateUtils.formatDateTime(QuickLinkBrowser.this,
                System.currentTimeMillis(), flags);

        // save the fullsize file
        clipFilePath = ImageUtils.saveBitmapToFile(bm, false,
                Bitmap.CompressFormat.JPEG, TempFiles.buildPath(datetime));

        // save the thumbnail file
        datetime = DateUtils.formatDateTime(QuickLinkBrowser.this,
                System.currentTimeMillis(), flags);
        String thumbName = "Thumb_" + datetime;
        thumbPath = ImageUtils.saveScaledImage(bm, 0, TempFiles.buildPath(thumbName));

        if (!TextUtils.isEmpty(clipFilePath) && !TextUtils.isEmpty(thumbPath)) {
            // need to recycle the bitmap object to release memory
            bm.recycle();
            // if we already have the chat Id we can save it directly
            if (!TextUtils.isEmpty(chatId)) {
                // For this action the clip is not uploaded; its path is returned to the caller as
                // "web_clip_path" and the browser closes.
                if ("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(action)) {
                    Intent intent = new Intent();
                    intent.putExtra("web_clip_path", clipFilePath);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (presenter != null) {
                    DialogInterface.OnClickListener listener = (dialog, which) -> saveClipToBinder(dialog, which);
                    // The upload runs in saveClipToBinder once the send is confirmed.
                    AndroidUtils.confirmSendIfNeeded(this, true, buildChatRequest(), binderFolder, listener);
                }
            } else {
                pickChat();
            }
        } else {
            Log.e(TAG, "Can't process the bitmap for web clip.");
            Toast.makeText(this, StringRes.clip_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes a null UserBinder, so the target chat is the one given to the presenter through
     * setBinderId in onCreate.
     */
    private void saveClipToBinder(DialogInterface dialog, int which) {
        Pair<Integer, Integer> size = TempFiles.getImageSize(clipFilePath);
        presenter.createQuickLink(null, binderFolder, clipFilePath, null, size.first, size.second, thumbPath, null);
    }

    @Override
    public void showToast(String info) {
        Toast.makeText(QuickLinkBrowser.this, info, Toast.LENGTH_LONG).show();
    }

    @Override
    public void dismissSelection() {
        if (selectionPopup != null && selectionPopup.isShowing()) {
            selectionPopup.dismiss();
        }
    }

    @Override
    public void showLoading() {
        ProgressHelper.show(this);
    }

    @Override
    public void hideLoading() {
        ProgressHelper.hide();
    }

    @Override
    public void onPinStatusUpdated(boolean success) {
        ToastUtil.showSnackbar(rootLayout, success ? StringRes.pin_updated : StringRes.pin_update_failed, 0);
    }

    @Override
    public void showPermissionDenied() {
        MXAlertDialog.showAlert(this, getString(StringRes.permission_denied), () -> QuickLinkBrowser.onDialogConfirmed());
    }

    @Override
    public void showSignInRequired() {
        String sizeInString = Formatter.formatShortFileSize(this, FeatureFlags.getUploadLimits().getMaxSize());
        MXAlertDialog.showAlert(this, getString(StringRes.file_too_large, sizeInString), () -> QuickLinkBrowser.doNothing());
    }

    private void removeMenuHeader(View headerView) {
        actionMenu.getListView().removeHeaderView(headerView);
    }

    @Override
    public void onImageUploaded(final Board b) {
        Snackbar snackbar = Snackbar.make(findViewById(ViewIds2.snackbar_container), StringRes.clip_uploaded, Snackbar.LENGTH_LONG);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
            }
        });
        if (TextUtils.isEmpty(chatId) && b != null) {
            snackbar.setActionTextColor(ThemeColors.getThemeColor(this, ColorRes.action_color, 0));
            snackbar.setAction(StringRes.snackbar_action, v -> shareAndFinish(b, v));
        }
        snackbar.show();
    }

    /**
     * Removes the finished head and, if requests are waiting, posts a message so the next one runs
     * on the main looper, not inside the current callback.
     */
    private void dequeuePermission() {
        permissionQueue.poll();
        Log.d(TAG, "checkNextPermission: size={}", permissionQueue.size());
        if (!permissionQueue.isEmpty()) {
            permissionHandler.sendEmptyMessage(REQ_TIMEOUT);
        }
    }

    /**
     * Only the first request in an empty queue starts processing; later ones wait until
     * dequeuePermission reaches them.
     */
    private void enqueuePermission(Runnable r) {
        permissionQueue.add(r);
        Log.d(TAG, "addPermissionToQueue: size={}", permissionQueue.size());
        if (permissionQueue.size() == 1) {
            permissionHandler.sendEmptyMessage(REQ_TIMEOUT);
        }
    }

    public class MenuEntry {
        /**
         * String resource id of the label; id is the action code returned by getItemId and
         * dispatched in onMenuItemClicked.
         */
        int title;
        int id;

        public MenuEntry(int title, int id) {
            this.title = title;
            this.id = id;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private List<MenuEntry> items;

        public MenuAdapter(List<MenuEntry> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(LayoutRes.menu_list_item, null);
                holder.text = convertView.findViewById(ViewIds2.menu_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder.text != null) {
                holder.text.setText(items.get(position).title);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text;
        }
    }
}
