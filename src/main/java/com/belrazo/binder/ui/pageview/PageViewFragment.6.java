package com.belrazo.binder.ui.pageview;

import activityresult.ResultLauncher;

import analytics.Analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import core.AppContext;
import attachment.ChoiceListFragment;
import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;
import app.camera.CameraController;
import com.belrazo.binder.ui.annotation.pageview.layer.MeetFile;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;

import app.settings.ConfigManager;
import dialog.AlertDialogBuilder;
import feature.FeatureToggles;
import file.FileUtil;
import app.interactor.ResultCallback;
import item.BinderItem;
import java.util.List;
import layer.LayerHolder;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.PositionComment;
import parcel.ParcelUtil;
import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;
import app.util.progress.ProgressListener;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.StringRes;
import app.res.ViewIds2;
import sign.SignHelper;
import signfield.ChoiceSet;
import signfield.StampItem;
import source.AttachmentSource;
import app.color.ThemeColors;
import app.util2.BinderActionUtil;
import utils.BitmapUtils;
import utils.ImageUtils;
import app.util2.MemberListUtils;
import app.util2.ToastUtil;
import app.util2.UriHelper;

/**
 * Page viewer for a binder. It drives signing, annotation, meet sharing, camera and recording, and
 * dispatches dialog and activity results by tag and request code.
 */
public class PageViewFragment extends BaseViewPageFragment implements MeetUiCallbacks,
                                                                      FlagListener, BinderActionsView, LoadingDialog.DialogCallback,
                                                                      ThumbnailAdapter.OnItemSelectedListener,
                                                                      CameraController.CameraListener,
                                                                      FloatingWindowService.Listener,
                                                                      ProgressListener, MeetFile.Listener {
    private static final String TAG = "PageView";
    /**
     * Each request code must stay distinct, because onActivityResult dispatches by exact match.
     */
    private static final int REQUEST_CODE_HOCN_WEB_NOTE = 102;
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_DECLINE_SIGN = 125;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    private static final int REQUEST_CODE_FILE = 20190;
    private final Handler handler = new Handler();

    private ChoiceSet pageInfoHolder;
    private StampItem actionHandler;
    private int cameraId;
    private LayerHolder layerHolder;
    private SignHelper signHelper;
    protected ThumbnailAdapter pageAdapter;
    private SignFieldView firstFieldView;
    private SignFieldView secondFieldView;
    private SignFieldView thirdFieldView;
    private View bottomBarView;
    private TextView headerTextView;
    private BaseObject currentObject;
    protected PageDetailActionPanel actionPanel;
    private AttachmentSource attachmentSource;

    BinderActionsController pageController;

    private LoadingDialog loadingDialog;
    private CameraController cameraController;
    private RecordService recordService;
    private BinderViewModel chatController2;
    private PopupWindow actionPopup;
    private View anchorView;
    protected String[] fieldNames;
    private String[] fieldValues;
    private ConstraintLayout constraintRoot;
    private AlertDialog confirmDialog;
    private boolean autoStartPending = false;
    private boolean annotationRunning = false;
    private boolean isTransactionTc = false;
    private int selectedIndex = -1;

    ResultLauncher<Intent> captrueLauncher;
    private ResultLauncher<Intent> pickStampLauncher;

    //To trigger the sign transaction.
    protected void startSignNow(Binder2 binder2) {
        dismissPopups();
        // Popups are dismissed and sign mode is set before the file is prepared and the
        // transaction starts.
        setSignMode(true);
        prepareSignFile(binder2);
        pageController.startSign(binder2, new ResultCallback<Void>() {
            private void onSignStarted(Binder2 binder) {
                if (getActivity() == null) {
                    return;
                }
                updateSignState(true, binder);
                getPageFragment().setSigning(true);
                setSigningActive(true);
                refreshToolbar();
                setSubtitleText(AppContext.getString(StringRes.signing_started));
                actionPanel.enterSignMode();
            }

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startSignNow: success");
                if (getActivity() == null) {
                    return;
                }
                updateTitleFor(binder2);
                // The sign-mode UI changes are posted to the handler rather than run inside the
                // callback. Handler() binds to the looper of the thread that built this fragment,
                // so they run there, and onSignStarted checks getActivity() again because the
                // fragment can detach between post and run.
                handler.post(() -> onSignStarted(binder2));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startSignNow: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void showSignPrompt() {
        FragmentNavigator.showMessage(getActivity(), StringRes.sign_prompt);
    }

    @Override
    public void onItemSelected(View v, int position) {
        // The floating camera is stopped before the full-screen camera starts at the tapped
        // position.
        stopFloatingCamera();
        startFullScreenCamera(position);
    }

    protected boolean hasSignBar() {
        // True only while a camera controller exists and is recording.
        return null != cameraController && cameraController.isRecording();
    }

    @Override
    public void showLoading() {
        if (null != getPageFragment()) {
            getPageFragment().setLoading(true);
        }
    }

    @Override
    public void launchStampPicker(StampItem action) {
        actionHandler = action;
        Intent intent = new Intent(requireContext(), StampActivity.class);
        pickStampLauncher.launch(intent);
    }

    @Override
    public void onBackPressed() {
        // Display confirmation dialog
        if (null == confirmDialog) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
            String title = getString(StringRes.exit_sign_message);
            String msg = getString(StringRes.exit_sign_title, getString(StringRes.sign_feature_name));
            if (binderObject.isConversation()) {
                title = getString(StringRes.exit_sign_message_alt);
            }
            // A sign-file form overrides the conversation wording chosen just above. Both checks
            // set the message text, and only this one changes the title too.
            if (BinderActionUtil.isSignFile(pageController.getSignFile())) {
                title = getString(StringRes.exit_form_message);
                msg = getString(StringRes.exit_form_title, getString(StringRes.sign_feature_name));
            }
            builder.setTitle(msg).setCancelable(false).setMessage(title)
                .setNegativeButton(StringRes.ok, (dialog, which) -> this.finishActivityOnClick(dialog, which));
            confirmDialog = builder.create();
        }

        // Only show the cached dialog when it is not already up, so repeated back presses never
        // stack a second copy.
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Prepare and start signature transaction flow
     */
    public void signAndNotify(Binder2 binder) {
        // The connection check runs before any sign-mode state is touched. A failed check leaves
        // popups, sign mode and the sign file unchanged.
        if (!AndroidUtils.checkConnectionAndBiz(this.getContext())) {
            return;
        }
        dismissPopups();
        setSignMode(true);
        prepareSignFile(binder);
        updateTitleFor(binder);
        handler.post(() -> applySignature(binder));
    }

    /**
     * The group have been closed.
     */
    @Override
    public void onGroupClosed() {
        handler.post(this::updateSigner);
    }

    /**
     * The color for sign page conduct panel.
     */
    @Override
    public int getBrandingColor() {
        int color = ThemeColors.getThemeColor(requireContext(), ColorRes.branding_color, 0);
        return color;
    }

    /**
     * The user full name.
     */
    @Override
    public String getFullName() {
        return pageController.getFullName();
    }

    /**
     * Path of the user's initials picture.
     *
     * @return the initials path
     */
    @Override
    public String getInitialsPath() {
        return pageController.getInitialsPath();
    }

    /**
     * Get the visible height to calculate the location of sign frame.
     *
     * @return height of sign control bar.
     */
    @Override
    public float getSignBarHeight() {
        // Returns 0 while the sign bar is hidden or not yet set, so sign-frame placement ignores
        // it.
        if (null != constraintRoot && constraintRoot.getVisibility() == View.VISIBLE) {
            return constraintRoot.getHeight();
        }
        return 0;
    }

    /**
     * Path of the user's signature picture.
     */
    @Override
    public String getSignaturePath() {
        return pageController.getSignaturePath();
    }

    /**
     * tool bar height
     */
    @Override
    public float getToolBarHeight() {
        // actionPanel must already be set; only its toolbar may be null or hidden, which yields 0.
        if (null != actionPanel.getToolbar() && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            return actionPanel.getToolbar().getHeight();
        }
        return 0;
    }

    @Override
    public void hideLoading2() {
        // Outside speaker mode nothing happens. Inside it, pending edits are saved first, and the
        // file opens whether the save succeeds or fails.
        if (!isSpeakerMode()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }
        if (getPageFragment().hasUnsavedChanges()) {
            getPageFragment().saveChanges(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    openFileInBinder();
                }

                @Override
                public void onError(int errorCode, String message) {
                    openFileInBinder();
                }
            });
        } else {
            openFileInBinder();
        }
    }

    @Override
    public void updateOverlayItem(BinderItem item) {
        // Only image items change the thumbnail list. Other types are ignored.
        if (!FileUtil.isImageType(item.getType())) {
            return;
        }
        if (pageAdapter != null) {
            pageAdapter.updateItem(item);
        }
    }

    /**
     * signAndNotify returns early when there is no connection, so the title is updated here first.
     * It refreshes even when signing does not start.
     */
    public void prepareAndSign(Binder2 binder) {
        updateTitleFor(binder);
        signAndNotify(binder);
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        ToastUtil.show(anchorView, visible ? StringRes.state_enabled : StringRes.state_disabled, 0);
    }

    @Override
    public void setPageIndex(int index) {
        getPageFragment().goToPage(index);
    }

    @Override
    public void sendAnnotationPosition(PositionComment cmd, float dispWidth, float dispHeight) {
        if (this.pageController == null) {
            return;
        }
        // A fresh BinderPage carries only the binder object id and the current item id, which
        // identify the page for the controller.
        BinderPage binderPage = new BinderPage();
        binderPage.setObjectId(binderObject.getObjectId());
        binderPage.setItemId(getCurrentObject().getId());

        this.pageController.sendAnnotationPosition(binderPage, cmd, dispWidth, dispHeight);
    }

    @Override
    public void openChoiceList(ChoiceSet fieldInfoHolder, String currentChoice, String label, String choices) {
        // The holder is kept so the choice returned through captrueLauncher can be applied to the
        // field that opened the list.
        this.pageInfoHolder = fieldInfoHolder;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz",
                       ChoiceListFragment.class.getName());
        Bundle fragInfo = new Bundle();
        fragInfo.putString("arg_key_label", label);
        fragInfo.putString("arg_key_current_selected_choice", currentChoice);
        fragInfo.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", fragInfo);
        captrueLauncher.launch(intent);
    }

    @Override
    public void showWarning(int event, String errorMsg) {
    }

    @Override
    public void setMode(int mode) {
        PageFragment firstFragment = getPageFragment();
        if (firstFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
            return;
        }
        firstFragment.resetTool();
        // mode is used directly as an index into actionPanel.tools, so it must lie within that
        // list. The current tool is reset before the new one is selected.
        firstFragment.selectTool(actionPanel.tools.get(mode));
    }

    @Override
    public void onSignFileChanged(Binder2 binderFile) {
        new AlertDialogBuilder(requireActivity()).setCancelable(false).setTitleRes(StringRes.sign_file_changed_title)
            .setMessageRes(StringRes.sign_file_changed_message)
            .setPositiveButton(StringRes.sign_file_changed_action, (dialog, which) -> this.onDialogCancel(dialog, which)).show();
    }

    @Override
    public void onToggle(boolean audioOnly) {
    }

    @Override
    public void clearSelection() {
        showPageSubtitle(getCurrentObject());
    }

    public void exitSignMode() {
        dismissView(null);
        setSignMode(false);
    }

    public void startMySignature(BinderPage page) {
        // Sign fields are refreshed before the transaction starts. The page is selected and
        // signing begins only after the controller reports success.
        dismissPopups();
        setSignMode(true);
        updateSignFields();
        prepareSignFile(page.getBinder());
        pageController.startSign(page.getBinder(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() == null) {
                    return;
                }
                updateTitleFor(page.getBinder());
                // pageSelectedListener must be set by this point; it is not null-checked.
                pageSelectedListener.onPageSelected(page);
                startSigning(page.getBinder());
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void scrollToTop() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getActivity());
        builder.setTitle(AppContext.getString(StringRes.unable_to_edit_title));
        builder.setMessageRes(StringRes.unable_to_edit_message);
        builder.setPositiveButton(AppContext.getString(StringRes.ok).toUpperCase(), this);
        builder.setListener(this);
        builder.setCancelable(false);
        loadingDialog = builder.build();
        super.showDialog(loadingDialog, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onVideoStart() {
        checkButtons(getCurrentObject());
        // Buttons are refreshed for the current object before the camera stops.
        cameraController.stopCamera();
    }

    public void startPagination() {
        if (!AndroidUtils.checkConnectionAndBiz(this.getContext())) {
            return;
        }
        // Unsaved edits are saved before the sign flow opens. If the save fails, the progress and
        // dialog are dismissed and the flow is not opened.
        if (getPageFragment().hasUnsavedChanges()) {
            showProgress();
            getPageFragment().saveChanges(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                    openCreateSign();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    dismissDialog();
                }
            });
        } else {
            openCreateSign();
        }
    }

    public void showPageMenu() {
        // Only a workflow signer gets the action popup. Anyone else leaves sign mode and has
        // in-progress page edits cleared.
        if (binderObject.isWorkflow() && isSignerOfFile()) {
            actionPopup = AndroidUtils.showActionPopup(getActivity(), this);
            if (null != actionPopup) {
                // The popup may be null, in which case nothing is shown.
                actionPopup.showAtLocation(this.rootView.findViewById(ViewIds2.popup_anchor),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            dismissView(null);
            PageFragment pageFragment = getPageFragment();
            if (pageFragment != null) {
                pageFragment.clearEditing();
            }
            setSignMode(false);
        }

    }

    public void startSignWithSigners(Binder2 binder) {
        dismissPopups();
        setSignMode(true);
        prepareSignFile(binder);
        // If pageController is null, the fragment stays in sign mode with the file prepared, but
        // no sign transaction is started.
        if (null != pageController) {
            pageController.setSignFields(binder, fieldNames, fieldValues);
            pageController.startSign(binder, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "startMySign: success");
                    // Sign step 2 is recorded before the detach check, so it counts even if the
                    // activity is already gone.
                    Analytics.getInstance().setSignStep(2);
                    if (getActivity() == null) {
                        return;
                    }
                    if (pageController != null) {
                        // Signers are refreshed before the field and title updates so those
                        // updates see the current signer list.
                        pageController.refreshSigners();
                    }
                    updateSignFields();
                    updateTitleFor(binder);
                    startSigning(binder);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "startMySign: errorCode={}, message={}", errorCode, message);
                }
            });
        }

    }

    @Override
    public void clearOverlay(BinderElement item) {
        if (pageAdapter != null) {
            // Any element clears by marking the adapter pending, whatever the element is.
            pageAdapter.markPending();
        }
    }

    /**
     * Shows a warning and returns false while a meet is in progress.
     */
    @Override
    public boolean isHost() {
        // Outside a meet this returns true silently. In a meet it alerts with the application
        // context and returns false.
        if (!MeetManager.isInMeet()) {
            return true;
        }
        MXAlertDialog.showAlert(AppContext.getContext(),
                         AppContext.getString(StringRes.unavailable_in_meet), null);
        return false;
    }

    @Override
    public void onResult(int statusCode, String statusString) {
    }

    public void onRefresh() {
    }

    @Override
    public Bitmap onCreateVideoWatermark(Bitmap bitmap) {
        // Returns null when the feature toggle or the config turns watermarks off. No watermarked
        // frame is produced then.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.disable_video_watermark)) {
            return null;
        }
        Bitmap watermark;
        try {
            if (!ConfigManager.getInstance().isWatermarkEnabled()) {
                return null;
            }
            if (!ConfigManager.getInstance().hasCustomWatermark()) {
                // Decoding is bounded to 320 by 520 to limit memory use for the overlay.
                watermark = ImageUtils.decodeResource(getResources(), DrawableIds.video_watermark, 320, 520);
            } else {
                String path = ConfigManager.getInstance().getWatermarkPath();
                // A custom watermark with an empty path leaves watermark null. addWatermark is
                // still called with it.
                if (!TextUtils.isEmpty(path)) {
                    watermark = ImageUtils.decodeFile(path, 320, 520);
                } else {
                    watermark = null;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
            watermark = null;
        }
        Bitmap result = null;
        try {
            result = ImageUtils.addWatermark(bitmap, watermark);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreateVideoWatermark()", e);
        }
        // Only the decoded watermark is recycled here, and it may be null. The input frame and the
        // result are left to the caller.
        BitmapUtils.recycle(watermark);
        return result;
    }

    /**
     * Handle alert dialog callback of LoadingDialog
     */
    @Override
    public void handleDialogResult(LoadingDialog dlg) {
        // The base class handles the dialog first. Tags below must match the tags used when each
        // dialog was shown.
        super.handleDialogResult(dlg);

        String tag = dlg.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            Bundle args = dlg.getArguments();
            if (args != null) {
                Object entity = ParcelUtil.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderPageVO) {
                    BinderPage page = new BinderPage();
                    page.setItemId(((BinderPageVO) entity).getItemId());
                    page.setObjectId(((BinderPageVO) entity).getObjectId());
                    if (pageController != null) {
                        pageController.rotatePage(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            EditText editText = (EditText) dlg.getContentView().findViewById(ViewIds2.rename_input);
            FragmentNavigator.hideKeyboard(getActivity(), editText);
            String name = editText.getText().toString();
            // Names that are empty or only whitespace are ignored without feedback.
            if (name.trim().length() > 0) {
                Bundle args = dlg.getArguments();
                if (args != null) {
                    Object entity = ParcelUtil.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderPageVO) {
                        BinderPage page = new BinderPage();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.renamePage(page, name);
                        }
                    } else if (entity instanceof BinderFileVO) {
                        Document2 file = new Document2();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // A sign file is renamed through its signature object rather than the
                        // plain file.
                        if (((BinderFileVO) entity).isSignFile()) {
                            file = file.createSignature();
                        }
                        if (pageController != null) {
                            pageController.renameFile(file, name);
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText editText = (EditText) dlg.getContentView().findViewById(ViewIds2.text_input);
            FragmentNavigator.hideKeyboard(getActivity(), editText);
            String desc = editText.getText().toString();
            // Descriptions that are empty or only whitespace create no to-do.
            if (desc.trim().length() > 0) {
                Bundle args = dlg.getArguments();
                if (args != null) {
                    Object entity = ParcelUtil.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        Document2 file = new Document2();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.createFileTodo(desc, null, file);
                        }
                    } else if (entity instanceof BinderPageVO) {
                        BinderPage page = new BinderPage();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.createPageTodo(desc, null, page);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            EditText editText = (EditText) dlg.getContentView().findViewById(ViewIds2.text_input);
            FragmentNavigator.hideKeyboard(getActivity(), editText);
            String password = editText.getText().toString();
            Bundle args = dlg.getArguments();
            Object entity = ParcelUtil.unwrap(args.getParcelable("entity"));
            // file stays null unless the entity is a BinderFileVO.
            Document2 file = null;
            if (entity instanceof BinderFileVO) {
                file = ((BinderFileVO) entity).toBinderFile();
            }
            // An empty password does not try to open the file. It only sets that file, possibly
            // null, as the current one.
            if (!TextUtils.isEmpty(password)) {
                if (pageController != null) {
                    pageController.openWithPassword(file, password);
                }
            } else {
                setCurrentFile(file);
            }
        } else if ("rearrange_pages_dlg".equals(tag)) {
            performRearrange();
        }
    }

    /**
     * According transaction status to set page view panel visibility and open related file
     */
    public void finishSigning(Binder2 binder) {
        // Step 3 is recorded for every call, even with a null binder. Only a status of exactly 40
        // flags the run as completed.
        Analytics.getInstance().setSignStep(3);
        if (binder != null && binder.getStatus() == 40) {
            Analytics.getInstance().setCompleted(true);
        }
        if (BinderActionUtil.isSignFile(binder)) {
            Analytics.getInstance().setSignFile(true);
        }
        dismissPopups();

        if (null != binderObject && binderObject.isWorkflow()) {
            Analytics.getInstance().setWorkflow(true);
        }

        prepareSignFile(binder);
        if (null != pageController) {
            pageController.setSignFields(binder, fieldNames, fieldValues);
        }
        if (binder != null) {
            updateTitleFor(binder);
            setSubtitleText(binder.getTitle());
        }
        refreshToolbar();
        // A mocked workflow falls through to the regular enabled panel instead of workflow
        // actions.
        if (null != binderObject && binderObject.isWorkflow() && !isWorkflowMock()) {
            actionPanel.showWorkflowActions();
        } else {
            setPanelEnabled(true);
            checkButtons(binder);
        }
        // saveSignature is delayed 100 ms so it runs after the title, toolbar and panel updates
        // above. binder may be null here, because only the title update is guarded.
        handler.postDelayed(() -> saveSignature(binder), 100);
        if (null != constraintRoot) {
            // Hiding the sign bar makes getSignBarHeight() return 0 from now on.
            constraintRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListUpdated(List<Bot> memberList) {

        MemberListUtils.updateMembers(this.layerHolder, memberList);
    }

    @Override
    public void onStopSharing() {
        // While presenting in a meet, an alert is shown and no permission is requested.
        if (MeetManager.isInMeet() && MeetManager.getInstance().isPresenting()) {
            MXAlertDialog.showAlert(AppContext.getContext(),
                             AppContext.getString(StringRes.unavailable_in_meet), null);

            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The outcome of the permission request, granted or not, is passed on to prepareClip as a
        // result code.
        permissionHelper.requestPermission(activity, REQUEST_CODE_FILE,
              resultCode -> prepareClip(resultCode));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The clip control is enabled only when an auto start is pending and clip mode is on.
        if (autoStartPending) {
            if (isClipMode()) {
                actionPanel.setClipEnabled(true);
            }
        }
    }

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode
                   == REQUEST_CODE_HOCN_WEB_NOTE) {
            if (pageController != null && data != null) {
                Object entity = ParcelUtil.unwrap(
                    data.getParcelableExtra("BinderPageVO"));
                BinderPage page = null;
                if (entity instanceof BinderPageVO) {
                    page = new BinderPage();
                    page.setItemId(((BinderPageVO) entity).getItemId());
                    page.setObjectId(((BinderPageVO) entity).getObjectId());
                }
                // The web note is updated whenever data came back, whatever the result code. page
                // is null if the extra was not a BinderPageVO.
                pageController.updateWebNote(page, "", false, "");

                if (resultCode == Activity.RESULT_OK
                    && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String path = UriHelper.getPath(getActivity(), uri);

                        pageController.uploadWebNote(page, path);
                    }
                }
            }
        } else if (requestCode
                   == REQUEST_CODE_OVERLAY_PERMISSION) {
            // Returned from the overlay permission screen.
            if (AndroidUtils.isAtLeastM()) {
                if (Settings.canDrawOverlays(getContext())) {
                    Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    actionPanel.setFloatingCameraEnabled(true);
                    // The floating camera is restarted with the camera id stored before the
                    // permission screen was opened.
                    startFloatingCamera(cameraId);
                } else {
                    Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    actionPanel.setFloatingCameraEnabled(false);
                }
            }
        } else if (requestCode
                   == REQUEST_CODE_DECLINE_SIGN) {
            if (resultCode == Activity.RESULT_OK) {
                String reason =
                    data.getStringExtra("KEY_DECLINE_REASON");
                if (null != pageController) {
                    // The decline reason is applied to the controller's current sign file.
                    pageController.declineSign(pageController.getSignFile(), reason);
                }
            }
        } else if (requestCode
                   == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode != Activity.RESULT_OK) {
                Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
            } else if (recordService != null) {
                // Start record service.
                Context context = getContext();
                // The granted result code and intent are handed to the record service unchanged.
                // Recording is marked enabled only when a service exists.
                recordService.start(context, resultCode, data);
                setRecordingEnabled(true);
            }
        }
    }
}
