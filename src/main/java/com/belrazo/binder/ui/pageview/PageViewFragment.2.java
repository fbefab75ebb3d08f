package com.belrazo.binder.ui.pageview;

import app.workspace.AclManager;
import app.workspace.MepCoreManager;

import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.StringRes;
import app.res.MepClientInternal;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ComposerView;
import com.belrazo.util.Log;

import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;

import java.io.File;

import feed.FeedInfo;
import model.Workflow;
import model.WorkflowStep;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Board;
import app.model2.Submission;
import app.util2.WorkflowUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.interactor.MyProfileInteractorImpl;
import app.event.BusEvent;
import app.util.progress.ProgressListener;
import app.camera.CameraController;
import feature.FeatureToggles;
import core.AppContext;
import sign.Analytics;
import parcel.ParcelUtil;
import chat.ChatListener;
import bus.EventDispatcher;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;

/**
 * Display the selected file
 *
 */
public class PageViewFragment extends BasePageViewFragment implements MeetUiCallbacks,
    FlagListener,
    BinderActionsView,
    LoadingDialog.Callback,
    ThumbnailAdapter.OnItemSelectedListener,
    CameraController.CameraListener,
    FloatingWindowService.Callback,
    ProgressListener,
    PageLayer.Listener {
    private static final String TAG = "PageView";
    private static final int REQUEST_CAMERA = 20210;

    /**
     * Created with no Looper argument, so delayed posts run on the thread that built the fragment.
     */
    private final Handler handler = new Handler();
    private TextView counterText;
    private TextView titleView;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton;

    private boolean useFullScreenCamera = false;
    private int cameraId;
    private FloatingWindowService floatingService;
    private ServiceConnection floatingConnection;

    private boolean annotationRunning = false;
    private boolean cameraReady = false;

    private ChatListener chatHandle;

    private androidx.appcompat.app.c_2 alertDialog;
    protected RecyclerView pageList;
    protected ThumbnailAdapter pageAdapter;
    protected LinearLayout contentLayout;
    private SignFieldView pageSelectorHelper;
    private SignFieldView initialsDragView;
    private SignFieldView pageSignPanel;
    private SignFieldView dateDragView;
    private SignFieldView checkboxDragView;
    private SignFieldView dataModel;
    private SignFieldView pageInfoPanel;
    private TextView statusText;
    private BaseObject currentItem;
    protected PageDetailActionPanel actionPanel;
    protected MenuItem signMenuItem;
    protected MenuItem deleteMenuItem;

    BinderActionsController pageController;
    protected androidx.appcompat.app.a_2 actionBar;
    protected String[] fieldNames;
    private String[] fieldValues;
    private boolean doneMenuVisible = true;

    private ConstraintLayout constraintRoot;

    /**
     * -1 means the step position has not been resolved yet.
     */
    private int lastPosition = -1;

    private boolean dragInProgress;

    private String binderId;

    private void setSubtitleText(String action) {
        if(actionBar == null)
            return;

        // In mode 2 the action text is always shown, and lastPosition is left unresolved.
        if(Analytics.getInstance().getMode() == 2) {
            actionBar.C(action);
            return;
        }

        // lastPosition is resolved from the sign file's step number only while it is still -1.
        // Once resolved, later calls show the sign file's title instead of the passed action text.
        // A -1 result is looked up again on the next call.
        if (pageController.getSignFile() != null && lastPosition == -1) {
            lastPosition = WorkflowUtil.getStepNumber(mBoard, pageController.getSignFile());
        }
        if (lastPosition == -1)
            actionBar.C(action);
        else if(pageController.getSignFile() != null) {
            actionBar.C(pageController.getSignFile().getTitle());
        }
    }

    private boolean isSignableFile(BinderPage file) {
        if (file == null) {
            return false;
        }

        // Page type 10 is signable only when the organization enables image signing. Every other
        // non-null page is signable.
        if(file.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getOrganization().isImageSignEnabled();
        }

        return true;
    }

    private static void animateProgress(ProgressBar progressBar, ValueAnimator valueAnimator) {
        // The animator must produce Integer values, as ValueAnimator.ofInt does. A float animator
        // makes this cast throw ClassCastException.
        int val = (int)valueAnimator.getAnimatedValue();
        progressBar.setProgress(val);
    }

    private void openDocument(BaseObject object) {
        if(pageController!=null) {
            if(object instanceof BinderPage) {
                BinderPage page = (BinderPage) object;
                // A page that has a file removes that file. A page without one is selected
                // instead. Objects other than BinderPage and Document2 are ignored.
                if (page.getFile() != null) {
                    pageController.removeFile(page.getFile());
                } else
                    pageController.selectItem(page);
            }
            else if(object instanceof Document2)
                pageController.removeFile((Document2) object);
        }
    }

    private void onErrorDialogClosed(DialogInterface dialog, int which) {
        // Posts event 222 before closing, as the retry and permission handlers do.
        EventDispatcher.getInstance().post(new BusEvent(222));
        closePage();
    }

    private void showErrorDialog(String action) {
        // The dialog is not cancelable, so the Close button is the only way out.
        new AlertDialogBuilder(requireContext())
            .setTitle(getString(StringRes.errorDialogTitle, action))
            .cancelable(false)
            .message(StringRes.errorDialogMessage)
            .setNegativeButton(StringRes.close, (dialog, which) -> onErrorDialogClosed(dialog, which))
            .showDialog();
    }

    private void initSignatureTools(Binder2 object) {

        // With no current board, the workflow flags and step from any earlier call are left in
        // place on the shared Analytics instance.
        Board board = getCurrentBoard();
        if (board != null) {
            Workflow workflow = board.getWorkflow();
            if (workflow != null) {
                Analytics.getInstance().setWorkflowActive(!workflow.isCompleted());
                // A non-empty "workflow_step_id" argument takes precedence over the step on the
                // binder object. The step built from it carries only the step id and the board id.
                String workflowStepId = getArguments().getString("workflow_step_id", "");
                if (!TextUtils.isEmpty(workflowStepId)) {
                    WorkflowStep workflowStep = new WorkflowStep();
                    workflowStep.setStepId(workflowStepId);
                    workflowStep.setBoardId(board.getBoardId());
                    Analytics.getInstance().setWorkflowStep(workflowStep); //set a mock workflow step.
                } else

                Analytics.getInstance().setWorkflowStep(object.getWorkflowStep());
            } else {
                Analytics.getInstance().setWorkflowActive(false);
                Analytics.getInstance().setWorkflowStep(null);
            }
        }
        // Labels are read from resources on every call, so they follow the current locale.
        Analytics.getInstance().setSignatureLabel(getContext().getString(StringRes.signatureLabel));
        Analytics.getInstance().setInitialsLabel(getContext().getString(StringRes.initialsLabel));
        Analytics.getInstance().setDateLabel(getContext().getString(StringRes.dateLabel));
        Analytics.getInstance().setTextLabel(getContext().getString(StringRes.textLabel));
        Analytics.getInstance().setCheckboxLabel(getContext().getString(StringRes.checkboxLabel));
        Analytics.getInstance().setFullNameLabel(getContext().getString(StringRes.fullNameLabel));
        Analytics.getInstance().setStampLabel(getContext().getString(StringRes.stampLabel));

        // The font size is fixed at 12, while density comes from the display.
        Analytics.getInstance().setFontSize(12);
        Analytics.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        Analytics.getInstance().setResources(getContext().getResources());

        String checkboxPathPrefix = AppContext.getDataDir() + "/";
        String checkBoxEmptyPath = checkboxPathPrefix + "signature_checkbox_empty.png";
        String checkBoxCheckedPath = checkboxPathPrefix + "signature_checkbox_checked.png";
        String radioButtonEmptyPath = checkboxPathPrefix + "signature_radio_button_empty.png";
        String radioButtonCheckedPath = checkboxPathPrefix + "signature_radio_button_checked.png";
        File emptyCheckBoxFile = new File(checkBoxEmptyPath);
        File checkedCheckBoxFile = new File(checkBoxCheckedPath);
        // Each PNG is written only when no regular file exists at its path. An existing file is
        // kept as is, so changing the drawable does not refresh a PNG already on disk.
        if (!emptyCheckBoxFile.isFile() || !emptyCheckBoxFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.checkboxEmpty), emptyCheckBoxFile);
        }

        if (!checkedCheckBoxFile.isFile() || !checkedCheckBoxFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.checkboxChecked), checkedCheckBoxFile);
        }
        // All labels, sizes and image paths are set before loadDefaults is called below. Keep new
        // settings above that call to preserve this order.
        Analytics.getInstance().setCheckboxEmptyPath(checkBoxEmptyPath);
        Analytics.getInstance().setCheckboxCheckedPath(checkBoxCheckedPath);

        File radioButtonEmptyFile = new File(radioButtonEmptyPath);
        File radioButtonCheckedFile = new File(radioButtonCheckedPath);
        if (!radioButtonEmptyFile.isFile() || !radioButtonEmptyFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.radioButtonEmpty), radioButtonEmptyFile);
        }
        if (!radioButtonCheckedFile.isFile() || !radioButtonCheckedFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.radioButtonChecked), radioButtonCheckedFile);
        }
        Analytics.getInstance().setRadioButtonCheckedPath(radioButtonCheckedPath);
        Analytics.getInstance().setRadioButtonEmptyPath(radioButtonEmptyPath);
        Analytics.getInstance().loadDefaults();

        // The signature dir is set only when local signing is enabled. Otherwise Analytics,
        // reached through getInstance, keeps whatever value it already held.
        if (mBoard != null && mBoard.isLocalSignEnabled()) {
            Analytics.getInstance().setSignatureDir(AppContext.getDataDir());
        }
    }

    private void finishActivityOnClick(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void showSignaturePages(boolean isSignPagesSelected, Binder2 object) {
        // A null object or an empty page list leaves the layout and adapter as they were.
        if (pageAdapter != null && object != null && !object.getPages().isEmpty()) {
            if (contentLayout != null) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            pageAdapter.setItems(object.getPages());
            pageAdapter.notifyDataSetChanged();
            // The list is hidden only when sign pages are selected. Otherwise its visibility is
            // not changed here.
            if (isSignPagesSelected) {
                if (pageList != null) {
                    pageList.setVisibility(View.GONE);
                }
            }

            reselectFirstPage(isSignPagesSelected);
        }
    }

    private void bindViews(View container) {
        constraintRoot = container.findViewById(ViewIds2.constraintRoot);
        counterText = container.findViewById(ViewIds2.counterText);
        titleView = container.findViewById(ViewIds2.titleText);
        progressIndicator = container.findViewById(ViewIds2.progressIndicator);
        actionButton = container.findViewById(ViewIds2.actionButton);
        // The fragment itself handles clicks on the action button.
        actionButton.setOnClickListener(this);
    }

    private void reloadPages() {
        loadPages(true);
    }

    private boolean isSignerOfFile() {
        Binder2 object = pageController.getSignFile();
        if (object != null) {
            BaseObject submitter = object.getCurrentSignee();
            Submission submission = object.getMySignee();
            // True only when both signees exist, they are equal, and the current signee's status
            // is 2.
            if (submitter != null && submission != null && submitter.equals(submission) && object.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }

        return false;
    }

    private void onDialogDismiss(DialogInterface dialog, int which) {
        // The dialog reference is cleared before the page closes.
        alertDialog = null;
        closePage();
    }

    private void showCameraChooser() {
        ComposerView composerView = new ComposerView(getActivity());
        composerView.setListener(new ComposerView.FileListItem() {
            @Override
            public void onFirstItemClicked() {
                requestImageCapture(false);
            }

            @Override
            public void onSecondItemClicked() {
                requestImageCapture(true);
            }
        });
        composerView.show();
    }

    private boolean isClipMode() {
        Bundle args = getArguments();
        // Missing arguments mean clip mode is off.
        return (args != null && args.getBoolean("binder-clip", false));
    }

    private void showInvalidPassword(Document2 file) {
        if (getActivity() == null) {
            Log.w(TAG, "showInvalidPassword: activity destroyed!");
            return;
        }

        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            fragment.onInvalidPassword(file);
        }

        showPasswordDialog(file, AppContext.getString(StringRes.invalidPasswordTitle), AppContext.getString(StringRes.invalidPasswordMessage));
    }

    private void showPasswordDialog(Document2 file, String title, String message) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The fragment handles both buttons and the dialog callback.
        builder.setPositiveButton(StringRes.ok, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setCallback(this);

        Bundle data = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        // The file travels to the dialog as a copied value object under "entity".
        data.putParcelable("entity", ParcelUtil.wrap(fileVO));
        builder.setExtras(data);

        super.showDialogFragment(builder.create(), "enter_password_dlg");
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        closePage();
    }

    private void updateMenuItems() {
        if (deleteMenuItem != null) {
            // The delete item follows doneMenuVisible. The sign item is always hidden here.
            deleteMenuItem.setVisible(doneMenuVisible);
        }
        if (signMenuItem != null) {
            signMenuItem.setVisible(false);
        }
    }

    private boolean isSignatureAvailable() {
        // Templates and preview mode never offer signing, whatever the controller says.
        boolean canBeSigned = mBoard.isTemplate();

        if (canBeSigned || previewMode) {
            return false;
        }

        boolean hasSignOn = pageController.canSign(getCurrentObject());
        if (chatHandle != null) {
            hasSignOn = hasSignOn && chatHandle.isReady();
        }

        // A missing session manager counts as permission to view reports.
        boolean canViewReport =
            MepCoreManager.getInstance().getSessionManager() == null || MepCoreManager.getInstance().getSessionManager().canViewReports();
        return hasSignOn && canViewReport;
    }

    private void onDialogRetry(DialogInterface dialog, int which) {
        EventDispatcher.getInstance().post(new BusEvent(222));
        closePage();
    }

    private void resetPrimaryFragment() {
        PageFragment frag = getPrimaryFragment();
        if (frag != null) {
            frag.reset();
        }
    }

    private boolean isFromClientResources() {
        if (getArguments() != null) {
            return getArguments().getBoolean("extra_is_from_client_resources", false);
        }
        return false;
    }

    private void onSignFinished() {
        updateProgressUi();
        refreshActionState();
    }

    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    private void showSignPrompt2() {
        if (getActivity() == null) {
            Log.w(TAG, "showSign: activity destroyed!");
            return;
        }

        PageFragment frag = getPrimaryFragment();
        if (frag == null) {
            Log.i(TAG, "showSign: cannot get primary fragment!");
        } else {
            frag.enterSignMode(false);
        }
        updatePageIndicator();
        setSubtitleText(AppContext.getString(StringRes.signingSubtitle));
        actionPanel.resetPanel();
        // The refresh runs 50 ms later on the handler, after sign mode has been entered above.
        handler.postDelayed(this::onSignFinished, 50);
    }

    private void performRearrange() {
        // In mode 3 the sign file is rearranged, not the page on screen.
        BaseObject object = Analytics.getInstance().getMode() == 3
            ? pageController.getSignFile() : getCurrentObject();
        if (object != null) {
            Bundle args = new Bundle();
            // Only a Document2, or a BinderPage with a file, opens the rearrange screen. Any other
            // object is ignored without a log.
            Document2 file = object instanceof Document2 ? (Document2) object :
                object instanceof BinderPage ? ((BinderPage) object).getFile() : null;
            if (file != null) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setSignFile(object instanceof Binder2);
                fileVO.copyFrom(file);
                args.putParcelable("vo", ParcelUtil.wrap(fileVO));
                FragmentNavigator.launch(
                    getContext(),
                    MXStackActivity.class,
                    FeedInfo.class,
                    args);
            }
        } else {
            Log.w(TAG, "performRearrange: invalid file!");
        }
    }

    private boolean isOfficeClosed(Board board) {
        boolean isOfficeClosed = false;
        if (board != null && board.hasOfficeHours()) {
            // Office status is consulted only when the board has office hours and its office type
            // is not always open. Status 60 means closed here.
            if (!MepClientInternal.isAlwaysOpen((int) board.getOfficeType())) {
                Integer status = (Integer) AppContext.getUserPresence().getOfficeStatus().getValue();
                Log.d(TAG, "isOfficeClosed: office status={}", status);
                isOfficeClosed = (status == 60);
            }
        }

        return isOfficeClosed;
    }

    private void onPermissionDialogClick(DialogInterface dialog, int which) {
        EventDispatcher.getInstance().post(new BusEvent(222));
        closePage();
    }

    private void startSigning(Binder2 file) {
        // binderId receives the owner's short display name.
        binderId = DisplayNameUtils.getUserShortName(file.getOwner());
        Submission submission = file.getCurrentSignee();

        if (submission != null) {
            submission.setDirty(submission.getDirty());
            Analytics.getInstance().setSignee(submission);
            // Prompting is deferred by 100 ms. showSignPrompt2 rechecks the activity because the
            // fragment may be gone by then.
            handler.postDelayed(this::showSignPrompt2, 100);
        } else {
            // Without a current signee, nothing is prompted and only an error is logged.
            Log.e(TAG, "showSign: no signee!");
        }
    }

    private boolean canStartCamera() {
        MepCoreManager molib = MepCoreManager.getInstance();
        AclManager session = molib.getSessionManager();

        // The camera needs both view and print rights from the session.
        boolean hasCamera = session.canView() && session.canPrint();

        return isPageReady()
            && FeatureToggles.getInstance().isEnabled(FeatureFlags.camera) && (chatHandle == null || chatHandle.isCameraAllowed())
            && hasCamera
            && !BinderUtil.isChannelBound(mBoard)
            && !mBoard.isSr()
            && (!annotationRunning || cameraReady);
    }

    private void applySignature(Binder2 object) {
        // Field names and values are passed as they stand at this moment.
        pageController.updateSignFile(object, fieldNames, fieldValues);
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().exitSignMode();
        }

        setSubtitleText(AppContext.getString(StringRes.preparingSubtitle));
        actionPanel.resetPanel();

        // Sign mode is exited on the page first, and only then is sign mode set here. After that,
        // pages are shown with sign pages unselected.
        setSignMode(true);
        showSignaturePages(false, object);
        updatePageIndicator();
    }

    private void onCameraPermissionGranted(int requestCode) {
        Log.i(TAG, "startFullscreenCamera: CAMERA permission is granted.");
        // Both camera paths use the cameraId field, and the request code is ignored.
        if (useFullScreenCamera) {
            startFullScreenCamera(cameraId);
        } else {
            startFloatingCamera(cameraId);
        }
    }

    private void showCameraPermissionDialog() {
        new AlertDialogBuilder(requireContext())
            .title(StringRes.cameraPermissionTitle)
            .cancelable(false)
            .message(StringRes.cameraPermissionMessage)
            .setNegativeButton(StringRes.close,
                (dialog, which) -> onPermissionDialogClick(dialog, which))
            .showDialog();
    }

    private boolean isSignatureTemplate() {
        if (mBoard.isTemplate()) {
            Workflow mockWorkflow = mBoard.getWorkflow();
            // A template counts only when its workflow exists and has status 30.
            return mockWorkflow != null && mockWorkflow.getStatus() == 30;
        }
        return false;
    }

    private void saveSignature(Binder2 performedFlow) {
        updateActionPanel(performedFlow);
    }

    private boolean startSignatureDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        // The content height is captured when each drag starts and handed to the shadow.
        dragAreaHeight = contentLayout.getHeight();
        // Each field type has its own clip text: "signature", "ab", "date", "text", "checkbox",
        // "fullName" and "stamp". Keep them distinct when adding a type.
        ClipData data = ClipData.newPlainText("signature", "signature");
        // startDragAndDrop exists from API 24. Older devices use startDrag with the same
        // arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pageSelectorHelper.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                pageSelectorHelper, View.DRAG_FLAG_OPAQUE);
        } else {
            pageSelectorHelper.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()),
                pageSelectorHelper, View.DRAG_FLAG_OPAQUE);
        }
        // The source view stays disabled until the drag ends, so a second drag cannot start from
        // it.
        dragInProgress = true;
        pageSelectorHelper.setEnabled(false);
        // Returns true so the caller treats the event as consumed.
        return true;
    }

    private void refreshPages() {
        loadPages(true);
    }

    private void requestCameraPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.requestPermission(activity, REQUEST_CAMERA,
            (requestCode) -> {
                onCameraPermissionGranted(requestCode);
            });
    }

    private boolean startInitialsDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("ab", "ab");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            initialsDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                initialsDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            initialsDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()),
                initialsDragView, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        initialsDragView.setEnabled(false);
        return true;
    }

    private void updateSignState() {
        // Only modes 1, 2 and 4 change sign mode. Any other mode leaves the page as it is.
        if (Analytics.getInstance().getMode() == 1) {
            getPrimaryFragment().exitSignMode();
        } else if (Analytics.getInstance().getMode() == 2) {
            getPrimaryFragment().enterSignMode(false);
        } else if (Analytics.getInstance().getMode() == 4) {
            getPrimaryFragment().enterSignMode(true);
        }
    }

    private boolean startDateDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("date", "date");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                dateDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            dateDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), dateDragView,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        dateDragView.setEnabled(false);
        return true;
    }

    private void onDoneClick(View view) {
        onOptionsItemSelected(signMenuItem);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFloatingCamera(int cameraId) {
        Log.i(TAG, "startFloatingCamera: cameraId={}", cameraId);
        // Floating camera needs the overlay permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            super.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getContext().getPackageName())), 109);
            return;
        }

        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(getContext(), FloatingWindowService.class);
            // One connection object is created and reused, so repeated calls bind with the same
            // connection.
            if (floatingConnection == null) {
                floatingConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.i(TAG, "onServiceConnected");
                        // The service may connect after the fragment has left its activity. In
                        // that case the binder is ignored.
                        if (PageViewFragment.this.getActivity() == null) {
                            Log.w(TAG, "onServiceConnected: activity is destroyed!");
                            return;
                        }
                        FloatingWindowService.LocalBinder localBinder = (FloatingWindowService.LocalBinder) binder;
                        floatingService = localBinder.getService();
                        floatingService.setCallback(PageViewFragment.this);
                        setCameraView(floatingService.getCameraView());
                        actionPanel.onFloatingCameraStarted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, "onServiceDisconnected");
                        // This runs only when the connection is lost unexpectedly, as when the
                        // service process dies. It is not called by a normal unbind.
                        floatingService.setCallback(null);
                        floatingService = null;
                        setCameraView(null);
                        actionPanel.onFloatingCameraStopped();
                    }
                };
            }
            intent.putExtra("cameraId", cameraId);
            intent.putExtra("statusBarHeight", FragmentNavigator.getStatusBarHeight(getActivity()));
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(intent, floatingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean startTextDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("text", "text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pageSignPanel.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                pageSignPanel, View.DRAG_FLAG_OPAQUE);
        } else {
            pageSignPanel.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), pageSignPanel,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        pageSignPanel.setEnabled(false);
        return true;
    }

    private void updateSigner() {
        if (getActivity() == null) {
            Log.w(TAG, "updateSigner: activity destoryed!");
            return;
        }

        String name = DisplayNameUtils.getContactName(Analytics.getInstance().getSignee().getUser());
        // An empty contact name falls back to the signee name kept in Analytics.
        if (TextUtils.isEmpty(name)) {
            name = Analytics.getInstance().getSigneeName();
        }
        Log.i(TAG, "signeeName==" + name);

        setSubtitleText(name);
        updatePageIndicator();
        getPrimaryFragment().refreshSigner();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFullScreenCamera(int cameraId) {
        Log.i(TAG, "startFullScreenCamera");
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            // Any failure to start the camera is swallowed. In clip mode the whole activity
            // finishes instead.
            try {
                panel.startCamera(cameraId);
                setCameraView(actionPanel.getCameraView());
                // The panel is collapsed once the camera view is attached.
                if (actionPanel.isPanelShown()) {
                    actionPanel.togglePanel();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    getActivity().finish();
                }
            }
        }
    }

    private boolean startCheckboxDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("checkbox", "checkbox");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            checkboxDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                checkboxDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            checkboxDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()),
                checkboxDragView, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        checkboxDragView.setEnabled(false);
        return true;
    }

    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("fullName", "fullName");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataModel.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                dataModel, View.DRAG_FLAG_OPAQUE);
        } else {
            dataModel.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), dataModel,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        dataModel.setEnabled(false);
        return true;
    }

    private boolean startStampDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("stamp", "stamp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pageInfoPanel.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                pageInfoPanel, View.DRAG_FLAG_OPAQUE);
        } else {
            pageInfoPanel.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), pageInfoPanel,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        pageInfoPanel.setEnabled(false);
        return true;
    }
}
