package com.belrazo.binder.ui.pageview;



import org.parceler.Parcels;
import org.greenrobot.eventbus.EventBus;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;
import app.camera.CameraController;
import core.AppContext;
import app.drawing.Analytics;
import app.drawing.ShapeDrawTool;
import app.event.BusEvent;
import app.interactor.ResultCallback;
import app.media.VideoSaveFragment;
import app.meet.MeetManager;
import app.mention.LayerHolder;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.Placeholders;
import app.res.ResIds;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util.progress.ProgressListener;
import app.util2.FileRules;
import app.util2.MemberListUtils;
import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.webnote.WebNoteEditor;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import pdf.ParcelWrapper;

public class PageViewFragment extends BasePageViewFragment implements MeetUiCallbacks, FlagListener,
        BinderActionsView, LoadingDialog.ContentViewProvider, ThumbnailAdapter.OnItemSelectedListener,
        CameraController.CameraListener, FloatingWindowService.Callback,
        ProgressListener, AnnotationLayer.Listener {
    private static final String TAG = "PageView";
    /**
     * The unit is megabytes; the value appears only in the recording-mode message.
     */
    private static final long MAX_RECORD_SIZE = 500L; // MB

    private boolean dragInProgress;
    protected MenuItem signMenuItem;
    protected MenuItem deleteMenuItem;
    private FloatingWindowService mService;
    private int curCamera;
    private EmojiconAutoMentionedTextView editText;
    private LayerHolder layerHolder;
    private View commentInputLayout;
    private LinearLayout buttonPanel;
    protected LinearLayout contentLayout;
    private SignFieldView buttonPtSign;
    private SignFieldView buttonPtInitials;
    private SignFieldView buttonPtTextBox;
    private SignFieldView buttonPtDate;
    private SignFieldView buttonPtCheckbox;
    private SignFieldView buttonPtFullName;
    private SignFieldView buttonPtStamp;
    private TextView statusTextView;
    private BaseObject currentItem;
    protected PageDetailActionPanel actionPanel;
    private View bottomControlPanel;
    private PingUserAlertsManager fragment;
    BinderActionsController pageController;
    private CameraController cameraCtrl;
    private PopupWindow popupMenu;
    private View shadowView;
    protected String[] floatingActionLabels;
    private ParcelWrapper loadingHelper;
    private String[] floatingActionClickActions;
    private ConstraintLayout constraintParent;
    /**
     * The Handler is tied to the looper of the thread that creates the fragment. Posted work runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    private int recordingMode = 0;
    private boolean useHalfCamera = false;
    private long filePageFeedSequence = -1;
    private int currentOrientation = -1;

    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the kill action finishes the host activity. Other broadcasts are ignored.
            if (intent.getAction().equals("action_kill_activity")) {
                m2().finish();
            }
        }
    };

    e.c_2<Intent> activityLauncher;

    public void doneSelectedElement(View view) {
        // Without a network nothing happens, so no partial commit starts.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        // A selected element is committed before confirming. Confirmation runs only after the
        // commit succeeds; on error the dialog is dismissed and confirmation is skipped.
        if (getCurrentPageFragment().hasSelectedElement()) {
            showProgress();
            getCurrentPageFragment().commitSelectedElement(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    hideProgress();
                    onSignConfirmAction(view, false, false, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, " +
                            "message = {}", errorCode, errorMessage);
                    hideProgress();
                    dismissDialog();
                }
            });
        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    public void switchToCurrentElement() {
        PageFragment page = getCurrentPageFragment();
        if (page != null) {
            String elementId = page.getElementId();
            SignatureElement element = pageController.findElement(elementId);
            // An id with no matching element leaves the current page in place.
            if (element == null) {
                return;
            }
            switchToPage(element);
        }
    }

    // Go to next page
    @Override
    public void rightClick() {
        // The last index is count - 1. With 5 pages, index 4 has no next page.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            // The current page is told it is being left before the pager moves, so the call
            // reaches the outgoing fragment.
            getCurrentPageFragment().onLeavePage();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            Log.e(TAG, "onNextPage: No next page available");
        }
    }

    @Override
    public void focusView(View v) {
        MeetManager.getInstance().focus();
    }

    @Override
    public void showOverlay(View v) {
        MeetManager.getInstance().showOverlay();
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.O2;
    }

    @Override
    public View onCreateContentView(LoadingDialog d) {
        final String tag = d.getTag();
        if ("rename_dlg".equals(tag)) {
            View view = m2().getLayoutInflater().inflate(LayoutRes.x5, null);
            EditText editText = view.findViewById(ViewIds2.G9);
            editText.setSingleLine();
            InputFilter[] fArray = new InputFilter[1];
            // Names are capped at 128 characters.
            fArray[0] = new InputFilter.LengthFilter(128);
            editText.setFilters(fArray);
            Bundle args = d.getArguments();
            if (args != null) {
                editText.setText(args.getString("defaultText", ""));
            }
            editText.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = m2().getLayoutInflater().inflate(LayoutRes.L0, null);
            AutoMentionedTextView editText = (AutoMentionedTextView)
                    view.findViewById(ViewIds2.A9);
            editText.setAdapter(layerHolder);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionTextChanged(CharSequence text) {
                    // layerHolder can be null here, so mention filtering is skipped rather than
                    // failing.
                    if (layerHolder != null) {
                        layerHolder.filter(text.toString());
                    }
                }

                @Override
                public void onMentionCleared() {
                    if (layerHolder != null) {
                        MemberListUtils.refreshMemberStatus(layerHolder);
                    }
                }
            });
            Bundle args = d.getArguments();
            if (args != null) {
                editText.setText(args.getString("defaultText", ""));
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only text counts as empty and keeps the positive button disabled.
                    if (s.toString().trim().length() > 0) {
                        d.setPositiveButtonEnabled(true);
                    } else {
                        d.setPositiveButtonEnabled(false);
                    }
                }
            });
            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = m2().getLayoutInflater().inflate(LayoutRes.O0, null);
            EditText editText = view.findViewById(ViewIds2.A9);
            editText.setHint(StringRes.yd);
            return view;
        } else {
            // Unknown dialog tags get no custom content view.
            return null;
        }
    }

    @Override
    public void hideSaving() {
        checkButtons(getCurrentPage());
    }

    public void confirmDiscard() {
        if (binder.isEditable()) {
            popupMenu = AndroidUtils.createActionPopup(m2(), this);
            if (popupMenu != null) {
                popupMenu.showAtLocation(rootView.findViewById(ViewIds2.Oc),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new d5.b_2(requireActivity()).r(StringRes.m4).g(StringRes.j2)
                    .b(false).setNegativeButton(StringRes.Wq, null)
                    .setPositiveButton(StringRes.cg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDiscardConfirmed(dialog, which);
                        }
                    })
                    .s();
        }
    }

    @Override
    public void showCommentInput(float x, float y) {
        // While annotating, a tap toggles the image controls instead of opening comment input.
        if (actionPanel != null && actionPanel.isAnnotating()) {
            PageFragment item = getCurrentPageFragment();
            if (item.getPageView() instanceof ImagePageView) {
                ((ImagePageView) item.getPageView()).toggleControls();
            }
        } else {
            // If binder is null the bundle stays empty, yet it is still attached as the tag.
            Bundle bundle = new Bundle();
            if (binder != null) {
                bundle.putString("binderId", binder.getObjectId());
                bundle.putString("pageId", getCurrentPage().getId());
                bundle.putFloat("x", x);
                bundle.putFloat("y", y);
            }
            if (editText != null && commentInputLayout != null) {
                commentInputLayout.setVisibility(View.VISIBLE);
                editText.requestFocus();
                editText.setTag(bundle);
                FragmentNavigator.showSoftKeyboard(m2(), editText);
            }
        }
    }

    @Override
    public void updateCommentPosition(float x, float y) {
        if (editText != null) {
            // Precondition: showCommentInput() has already set the Bundle tag. Before that,
            // getTag() returns null.
            Bundle tag = (Bundle) editText.getTag();
            tag.putFloat("x", x);
            tag.putFloat("y", y);
            editText.setTag(tag);
        }
    }

    @Override
    public void onParticipantUpdated(CameraManager.CameraInfo camera) {
        Log.i(TAG, "onStartCamera: cameraId={}", camera);
        // The camera id is stored before the permission request, so the later permission result
        // can use it. Half-camera mode is reset for each new participant camera.
        curCamera = camera.getId();
        useHalfCamera = false;
        requestCameraPermission();
    }

    @Override
    public void onParticipantLeft(CameraManager.CameraInfo camera) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", camera);
        if (mService != null) {
            mService.switchCamera(camera.getId());
        }
    }

    @Override
    public void onVideoSaved(String path, long size) {
        AndroidUtils.lockOrientation(false, m2());
        // An empty or null path skips saving entirely. Progress is still hidden below.
        if (!TextUtils.isEmpty(path)) {
            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int width = 0;
            int height = 0;
            try {
                try (FileInputStream inputStream = new FileInputStream(path)) {
                    retriever.setDataSource(inputStream.getFD());
                }
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String video_width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String video_height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Values that fail to parse, and the ones after them, stay 0
                try {
                    duration = Long.parseLong(time);
                    width = Integer.parseInt(video_width);
                    height = Integer.parseInt(video_height);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                Log.e(TAG, "onRecordStopped() - ", e);
                // show error
                FragmentNavigator.showError(AppContext.getContext(), StringRes.fn);
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final Bundle out = new Bundle();
            out.putLong("startTime", size);
            out.putLong("duration", duration);
            // Set file name based on current time
            out.putString("recordName", AppContext.getFormattedString(StringRes.a5, cc.a_2.a(System.currentTimeMillis(),
                    "MM-dd-yyyy")) + ".mp4");
            out.putString("path", path);
            out.putInt("video_width", width);
            out.putInt("video_height", height);

            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binder.getObjectId());
            out.putParcelable("entity", Parcels.wrap(entityVO));
            Context context = m2();
            // The activity may already be gone when recording stops. The application context is
            // then used so navigation can still happen.
            if (context == null) {
                context = AppContext.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

            // Only pages and files add a source object, each under its own key. Any other item
            // type, or null, adds neither.
            if (currentItem != null) {
                if (currentItem instanceof BinderPage) {
                    BinderPageVO binderPageVO = new BinderPageVO();
                    binderPageVO.copyFrom((BinderPage) currentItem);
                    out.putParcelable("BinderPageVO", Parcels.wrap(binderPageVO));
                } else if (currentItem instanceof Document2) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom((Document2) currentItem);
                    out.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                }
            }
            // In recording mode 1 the save screen gets a size message. With MAX_RECORD_SIZE at 500
            // the argument reads "500MB".
            if (recordingMode == 1) {
                out.putString("message", AppContext.getFormattedString(StringRes.e5,
                        String.format("%dMB", MAX_RECORD_SIZE)));
            }
            if (getFolderArgument() != null) {
                out.putParcelable("folder", getFolderArgument());
            }
            // Sharing is offered only when a controller exists and reports the binder as editable.
            out.putBoolean("Show_Share", pageController != null && pageController.isEditable());

            FragmentNavigator.navigateTo(context, Navigator.getActivityClass(8), VideoSaveFragment.class,
                    out);
        }
        hideProgress();
        if (isClipMode()) {
            m2().finish();
        }
    }

    protected void updateActionMenu(boolean enabled) {
        // A completable binder replaces the sign item with a Done action view. The enabled flag is
        // passed through to that view.
        if (binder.isCompletable()) {
            if (actionPanel != null) {
                actionPanel.hideTools();
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
            if (signMenuItem != null) {
                signMenuItem.setVisible(true);
                final Context ctx = requireContext();
                final ActionTextView done = new ActionTextView(ctx);
                done.setText(getString(StringRes.Sv));
                done.setOnClickListener(v -> onDoneClick(v));
                done.setEnabled(enabled);
                signMenuItem.setActionView(done);
            }
        } else {
            // Mode 2 enables or disables the sign item itself. Modes 1 and 4 change only the title
            // colour. Any other mode leaves the menu untouched.
            int signatureMode = Analytics.getInstance().getMode();
            String text;
            SpannableString ss;
            int color;
            switch (signatureMode) {
                case 2:
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setVisible(false);
                    }
                    if (signMenuItem != null) {
                        signMenuItem.setVisible(true);
                        signMenuItem.setEnabled(enabled);
                        text = AppContext.getString(StringRes.dc);
                        ss = new SpannableString(text);
                        color = enabled ? c5.a_2.b(requireContext(), ColorRes.p, 0) :
                                c5.a_2.b(requireContext(), ColorRes.e, 0);
                        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
                        signMenuItem.setTitle(ss);
                    }
                    break;
                case 1:
                case 4:
                    if (deleteMenuItem != null) {
                        deleteMenuItem.setVisible(false);
                    }
                    if (signMenuItem != null) {
                        signMenuItem.setVisible(true);
                    }

                    text = AppContext.getString(StringRes.Lj);
                    ss = new SpannableString(text);
                    color = enabled ? c5.a_2.b(requireContext(), ColorRes.p, 0) :
                            c5.a_2.b(requireContext(), ColorRes.e, 0);
                    ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
                    if (signMenuItem != null) {
                        signMenuItem.setTitle(ss);
                    }
                    break;
            }
        }
    }

    protected void addSignFieldButtons(Submission submission, int currentPage) {
        // The panel is not rebuilt while a drag is running. removeAllViews() would otherwise
        // detach the button being dragged.
        if (dragInProgress) {
            return;
        }
        // Clearing first means repeated calls replace the seven buttons instead of stacking
        // another set.
        buttonPanel.removeAllViews();

        // Get color list
        if (floatingActionLabels == null) {
            floatingActionLabels = AppContext.getContext().getResources().getStringArray(ResIds.resIdB);
        }
        if (floatingActionClickActions == null) {
            floatingActionClickActions = AppContext.getContext().getResources().getStringArray(ResIds.resIdC);
        }
        // The colour index wraps with the page number. With 5 entries, page 7 uses entry 2. Both
        // arrays must be non-empty, or the modulo throws ArithmeticException. Each entry must be a
        // colour string that Color.parseColor accepts.
        int startColor = Color.parseColor(floatingActionLabels[currentPage % floatingActionLabels.length]);
        int endColor = Color.parseColor(floatingActionClickActions[currentPage % floatingActionClickActions.length]);

        // Add signature button
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.leftMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        buttonPtSign = new SignFieldView(AppContext.getContext());
        buttonPtSign.setLayoutParams(layoutParams1);
        buttonPtSign.setSignInfo(AppContext.getString(StringRes.kq), DrawableIds.iconO6, startColor,
               endColor, true);
        SignFieldView current = buttonPtSign;
        buttonPtSign.setOnLongClickListener(view -> startSignatureDrag(view));
        buttonPanel.addView(current);

        // Initials button
        buttonPtInitials = new SignFieldView(AppContext.getContext());
        buttonPtInitials.setLayoutParams(layoutParams1);
        buttonPtInitials.setSignInfo(AppContext.getString(StringRes.re), DrawableIds.iconN6, startColor,
               endColor, true);
        current = buttonPtInitials;
        buttonPtInitials.setOnLongClickListener(view -> startInitialsDrag(view));
        buttonPanel.addView(current);
        current = buttonPtDate = new SignFieldView(AppContext.getContext());
        buttonPtDate.setLayoutParams(layoutParams1);
        buttonPtDate.setSignInfo(AppContext.getString(StringRes.x6), DrawableIds.iconP6, startColor, endColor,
                true);
        buttonPtDate.setOnLongClickListener(view -> startDateDrag(view));
        buttonPanel.addView(current);
        current = buttonPtTextBox = new SignFieldView(AppContext.getContext());
        buttonPtTextBox.setLayoutParams(layoutParams1);
        buttonPtTextBox.setSignInfo(AppContext.getString(StringRes.Or), DrawableIds.iconQ6, startColor, endColor,
                true);
        buttonPtTextBox.setOnLongClickListener(view -> startTextDrag(view));
        buttonPanel.addView(current);
        current = buttonPtCheckbox = new SignFieldView(AppContext.getContext());
        // All seven buttons share the layoutParams1 object. Setting rightMargin here changes it
        // for the buttons added earlier as well, once layout runs.
        layoutParams1.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        buttonPtCheckbox.setLayoutParams(layoutParams1);
        buttonPtCheckbox.setSignInfo(AppContext.getString(StringRes.C4), DrawableIds.iconL6, startColor, endColor,
                true);
        buttonPtCheckbox.setOnLongClickListener(view -> startCheckboxDrag(view));
        buttonPanel.addView(current);
        current = buttonPtFullName = new SignFieldView(AppContext.getContext());
        layoutParams1.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        buttonPtFullName.setLayoutParams(layoutParams1);
        buttonPtFullName.setSignInfo(AppContext.getString(StringRes.cd), DrawableIds.drawableP3, startColor,
                endColor, true);
        buttonPtFullName.setOnLongClickListener(view -> startFullNameDrag(view));
        buttonPanel.addView(current);
        current = buttonPtStamp = new SignFieldView(AppContext.getContext());
        layoutParams1.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        buttonPtStamp.setLayoutParams(layoutParams1);
        buttonPtStamp.setSignInfo(AppContext.getString(StringRes.Jq), DrawableIds.iconE2, startColor, endColor,
                true);
        buttonPtStamp.setOnLongClickListener(view -> startStampDrag(view));
        buttonPanel.addView(current);
        buttonPanel.setVisibility(View.VISIBLE);
        // Enabled state is applied only after all seven buttons exist, so the update sees the full
        // set.
        updateSignFieldButtons(submission, currentPage);
    }

    @Override
    public void setProgress(int progress) {
        // Updates are ignored once the activity is finishing or the panel has not been created.
        if (m2() == null || m2().isFinishing() || actionPanel == null) {
            return;
        }

        actionPanel.setCommentsCount(progress);
    }

    @Override
    public void setBrightness(int progress) {
        if (getCurrentPageFragment() != null) {
            // progress is used as an index into brightnessLevels and must lie inside that list.
            getCurrentPageFragment().setBrightness(actionPanel.brightnessLevels.get(progress));
        }
    }

    @Override
    public void onElementChanged(boolean enable) {
        // Mode 1 or a completable binder always re-enables the menu, whatever enable holds. In all
        // other cases nothing changes.
        int mode = Analytics.getInstance().getMode();
        if (mode == 1) {
            updateActionMenu(true);
        } else if (binder.isCompletable()) {
            updateActionMenu(true);
        }
    }

    @Override
    public void showErrorToast() {
        FragmentNavigator.showMessage(AppContext.getContext(), StringRes.fb);
    }

    @Override
    public void onSessionEnded() {
        checkButtons(getCurrentPage());
        refreshPageDisplay();
    }

    @Override
    public void resetState() {
        if (getCurrentPageFragment() != null) {
            getCurrentPageFragment().resetState();
        }
    }

    @Override
    public void onReset() {
        // The base reset runs first, then the action panel is reset to match.
        super.onReset();
        actionPanel.reset();
    }

    @Override
    public void refreshUi() {
        actionPanel.setToolbarVisible(true);
        if (bottomControlPanel != null) {
            bottomControlPanel.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard2(m2(), bottomControlPanel);
        }
    }

    public boolean switchToAnnotationTray(boolean showDialog) {
        Log.d(TAG, "switchToAnnotationTray(), force={}", showDialog);
        if (actionPanel == null) {
            return false;
        }
        // Passing showDialog true forces the tray even when annotation is disabled.
        if (!showDialog && !actionPanel.isAnnotationEnabled()) {
            return false;
        }
        PageFragment currentPage = getCurrentPageFragment();
        if (currentPage != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).showAnnotationTray();
            actionPanel.showAnnotationTray();
            actionPanel.refreshTools();
        } else {
            Log.i(TAG, "Primary item is null");
            handler.post(() -> refreshPages());
        }
        return true;
    }

    @Override
    public void onFileDeleted(Document2 file) {
        super.showProgress();
    }

    /**
     * Validate the password for encrypted PDF, and open the file.
     *
     * @param file - the {@link Document2} object.
     * @param path - the real path of target file.
     * @param pwd - the password of target file.
     */
    @Override
    public void onFileRenamed(Document2 file, String path, String pwd) {
        int res;
        Log.v(TAG, "validatePdfPwd(), path = {}", path);
        if (!TextUtils.isEmpty(path)) {
            // A result of 0 means the password opened the file. The helper is closed before the
            // viewer opens. Any other result refreshes the file instead. An empty path does
            // nothing.
            res = loadingHelper.checkPassword(path, pwd);
            Log.v(TAG, "validatePdfPwd(), ret = {}", res);
            if (res == 0) {
                loadingHelper.close();
                openPdfViewer(file, path, pwd);
            } else {
                onFileRefreshed(file);
            }
        }
    }

    @Override
    public void showSignatureHint() {
        Navigator.navigateToViewSignAtFile(getContext(), binder, pageController.getSignFile(),
                false, filePageFeedSequence);
        // Posted so the adapter reset runs after the navigation call has returned.
        handler.post(() -> resetPageAdapter());
    }

    @Override
    public void hideSignatureHint() {
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        if (constraintParent != null) {
            constraintParent.setVisibility(View.GONE);
        }

        // The layouts are hidden before the page drops its hint and annotation mode is turned off.
        getCurrentPageFragment().hideSignatureHint();
        setAnnotationMode(false);
    }

    @Override
    public void setUndoEnabled(boolean enable) {
        actionPanel.setUndoEnabled(enable);
    }

    @Override
    public void setRedoEnabled(boolean enable) {
        actionPanel.setRedoEnabled(enable);
    }

    @Override
    public void setShapeDrawTool(ShapeDrawTool tool) {
        actionPanel.setShapeDrawTool(tool);
    }

    @Override
    public void onCameraError() {
        if (pageController != null) {
            pageController.setLoading(false);
        }
        AndroidUtils.lockOrientation(false, m2());
        Toast.makeText(getContext(), StringRes.fn, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSyncDone() {
        EventBus.getDefault().post(new BusEvent(233));
        dismissView(null);
    }

    @Override
    public void onUsersUpdated(List<BoardUser> users) {
        MemberListUtils.reloadBinderMembers2(layerHolder, users);
    }

    @Override
    public boolean isMicEnabled() {
        BaseObject page = getCurrentPage();
        // Only BinderPage objects of type 60 enable the mic. Files and other objects return false.
        return page instanceof BinderPage && ((BinderPage) page).getPageType() == 60;
    }

    @Override
    public void onPagesUpdated(List<BaseObject> pages) {
        // Old pages are cleared before the new list is set. Then the first page is selected and
        // onPageChanged(0) is called explicitly so page-dependent state follows the new list.
        pager.clearPages();
        pagerAdapter.setItems(pages);
        setCurrentPage(0);
        onPageChanged(0);
    }

    @Override
    public void onEditWebNote(BinderPage page, String name, String content) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        // Request code 102 identifies the web note editor result
        WebNoteEditor.show(m2(), this, 102, FileRules.getDisplayName(getCurrentPage()), content, binderPageVO);
    }

    public void selectPage(BinderPage page) {
        if (pageController != null && page != null) {
            pageController.selectPage(page);
        }
    }
}
