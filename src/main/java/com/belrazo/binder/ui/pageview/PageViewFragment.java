package com.belrazo.binder.ui.pageview;



import org.parceler.Parcels;
import org.greenrobot.eventbus.EventBus;
import core.CoreManager;

import form.ChoiceSet;
import form.StampItem;

import loading.LoadingHelper;

import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FilePreviewFragment;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.S_2;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import folder.SelectFolderFragment;
import app.res.StringRes;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.MemberProfileDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import presenter.BinderPresenter;

import app.model2.BaseObject;
import model.Binder2;
import app.model2.BinderPage;
import model.BinderResource;
import app.model2.Document2;
import app.model2.Folder;
import model.ListItem;
import app.model2.SignatureElement;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.FileOpener;
import app.util2.FileRules;

import attachment.AttachmentSource;

import config.Analytics;
import core.AppContext;
import layer.LayerHolder;
import listener.ChatListener;
import app.chat.ChatController;
import app.chat.ChatImpl;
import app.core.ObjectCache;
import app.camera.CameraController;
import app.binder.select.BinderListFragment;
import app.event.BusEvent;
import app.util.progress.ProgressListener;
import session.SessionCache;
import state.Resource;
import text.NameFormatter;

public class PageViewFragment extends BasePageViewFragment implements MeetUiCallbacks, FlagListener, BinderActionsView,
        LoadingDialog.OnButtonClickListener,
        ThumbnailAdapter.OnItemSelectedListener,
        CameraController.CameraListener,
        FloatingWindowService.Listener,
        ProgressListener,
        PositionCommentLayer.DragListener {
    private static final String TAG = "PageView";
    private static final int REQUEST_CODE_TAKE_PHOTO = 20160;
    private static final int REQUEST_CODE_PICK_VIDEO = 20190;

    private String binderId;
    // The UI components
    private View emptyView;
    protected RecyclerView pageList;
    protected ThumbnailAdapter thumbnailAdapter;
    protected LinearLayout actionButtonsLayout;
    private LinearLayout bottomButtonsLayout;
    private MaterialButton actionButton;
    private TextView titleView;

    BinderActionsController pageController;
    protected PageDetailActionPanel actionPanel;
    private TextView statusText;
    private TextView counterText;
    // Record
    private RecordService recordService;
    private androidx.appcompat.app.c_2 confirmDialog;

    // State variables.
    private boolean annotationRunning = false;
    private boolean cameraReady;
    private boolean doneMenuVisible = true;
    private boolean autoStartPending = false;
    private boolean isFirstLoad = false;
    private boolean isFromTransactionOverview = false;
    private boolean isTransactionTc = false;

    private BaseObject currentItem;
    private ChatListener chatHandle;
    private MemberProfileDialog primaryFragment;
    private androidx.appcompat.app.c_2 alertDialog;
    private LoadingDialog clipPresenter;
    private SignFieldView pageInfoPanel;
    private View commentInputPanel;
    private EmojiconAutoMentionedTextView commentInput;


    private View bottomPanel;
    private SignFieldView checkboxDragView;
    private SignFieldView pageSignPanel;
    private StampItem pageInfoHolder;
    private boolean dragInProgress;
    protected String[] fieldNames;
    private String[] fieldValues;

    private ChoiceSet dataModel;
    private ChatController chatController;
    private ConstraintLayout constraintRoot;
    private View bottomBarView;
    private Button closeButton;
    protected androidx.appcompat.app.a_2 actionBar;
    private SignFieldView dateDragView;
    private SignFieldView pageSelectorHelper;
    private SignFieldView initialsDragView;

    private CameraView cameraView = null;
    private CameraController cameraController;
    private int cameraId;

    private AttachmentSource mandatoryReadVO;
    private boolean isRecording;
    private int recordingState = 0;
    private LinearProgressIndicator progressIndicator;
    private FloatingWindowService floatingService;
    private ServiceConnection floatingServiceConnection;
    private boolean useFullScreenCamera = false;

    private LayerHolder layerHolder;
    private BinderViewModel chatController2;
    private LoadingHelper loadingHelper;

    ActivityResultLauncher<Intent> captureLauncher;
    private ActivityResultLauncher<Intent> pickLauncher;
    private boolean isSelectionMode = false;

    private final Handler handler = new Handler();
    private PopupWindow actionPopup;
    protected MenuItem signMenuItem;
    protected MenuItem deleteMenuItem;
    private long filePageFeedSequence = -1L;
    private int lastPosition = -1;
    private SignFieldView dataModel2;

    /**
     * recordService is set only while the activity exists, and is cleared on disconnect. Users of
     * it must check for null.
     */
    private ServiceConnection recordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            if (PageViewFragment.this.m2() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            RecordService.LocalBinder localBinder = (RecordService.LocalBinder) binder;
            recordService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            recordService = null;
        }
    };

    /**
     * Finishes the host activity when the "action_kill_activity" broadcast arrives. Other actions
     * are ignored.
     */
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                m2().finish();
            }
        }
    };

    /**
     * Result launchers must be registered before the fragment is created. Registering them in the
     * constructor meets that rule.
     */
    public PageViewFragment() {
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onCaptureResult(result));
        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onPickResult(result));
    }

    /**
     * The check order matters. Archived binders, closed offices and signature templates are
     * refused even for meet binders. Meet binders are then allowed without the session permission
     * check.
     */
    private boolean isEditAllowed() {
        if (binderObject.isArchived()) {
            return false;
        }

        if (isOfficeClosed(binderObject)) {
            return false;
        }

        if (isSignatureTemplate()) {
            return false;
        }

        if (binderObject.isMeetBinder()) {
            return true;
        }

        return CoreManager.getInstance().getSessionManager().canEdit();
    }


    private void showMessage(String msg1, String msg2, int action) {
        FileOpener.open(getContext(), msg1, msg2);
    }

    /**
     * Open the Note Auto-Save settings activity
     */
    private void openNoteAutoSaveSettings() {
        BaseObject page = getCurrentPageItem();
        if (page instanceof BinderPage) {
            startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), (BinderPage) page));
        } else {
            Log.w(TAG, "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * Returns the controller's read-only flag, or false when there is no controller.
     */
    private boolean isPageReady() {
        if (pageController != null) {
            return pageController.isReadOnly();
        } else {
            return false;
        }
    }

    private void handleItemClick(ListItem item, int position) {
        onItemClicked(item, position);
    }

    private void openFileInBinder() {
        BaseObject file = getCurrentPageItem();
        BinderFileVO vo = new BinderFileVO();
        Document2 obj = null;
        Bundle bundle = null;
        // In mode 0 the page's file is opened as a regular file. In any other mode the page's
        // binder is used and flagged as a sign file.
        if (file instanceof BinderPage) {
            bundle = new Bundle();
            if (Analytics.getInstance().getMode() == 0) {
                obj = ((BinderPage) file).getFile();
                vo.setSignFile(false);
            } else {
                obj = ((BinderPage) file).getBinder();
                vo.setSignFile(true);
            }
            vo.setItemId(obj.getId());
            vo.setObjectId(obj.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(vo));
        } else if (file instanceof Document2) {
            obj = (Document2) file;
            bundle = new Bundle();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(vo));
        }

        // Only files with more than one page are opened in the file preview
        if (bundle != null && obj != null && obj.getPageCount() > 1) {
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binderObject);
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
            FragmentNavigator.showFragment(getContext(), MXStackActivity.class, FilePreviewFragment.class, bundle);
        }
    }

    private boolean onPageMenuItem(MenuItem item) {
        handleMoreAction(item.getItemId());
        return false;
    }

    private void onEditableByClick(View v) {
        BinderActionsController ctrl = pageController;
        if (ctrl == null) {
            return;
        }

        // The flow goes on only when the controller reports offline. Otherwise a "not supported"
        // dialog is shown and progress is hidden.
        if (!ctrl.isOffline()) {
            hideProgress();
            new d5.b_2(requireActivity())
                    .r(StringRes.notSupportedTitle)
                    .g(StringRes.notSupportedMessage)
                    .b(false)
                    .setPositiveButton(StringRes.ok, null)
                    .s();
            return;
        }

        // Without permission a dialog is shown instead, and progress is hidden first.
        if (ctrl.hasPermission(null)) {
            onSignConfirmAction(v, false, true, null);
        } else {
            hideProgress();
            new d5.b_2(requireActivity())
                    .r(StringRes.noPermissionTitle)
                    .g(StringRes.noPermissionMessage)
                    .b(false)
                    .setPositiveButton(StringRes.ok, null)
                    .s();
        }
    }

    /**
     * Actions are enabled again once the panel is hidden.
     */
    private void onPanelHidden(S_2 action) {
        setPanelEnabled(true);
    }

    private void openEditableBy() {
        Log.d(TAG, "performEditableBy: ");
        BaseObject page = getCurrentPageItem();
        if (page instanceof BinderPage) {
            startActivity(EditableByActivity.createIntent(getContext(), (BinderPage) page));
        } else {
            Log.w(TAG, "performEditableBy: invalid page type!");
        }
    }


    private void sendChatPageEvent(UserBinder binder, boolean sendChatContent) {
        ChatController chatController = (ChatController) ObjectCache.getInstance().get(binderObject.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            if (chatController.getOpenedChat() != null && sendChatContent) {
                chatController.getOpenedChat().post(new ChatImpl(binder));
            }
        }
    }

    private boolean onPanelMenuItem(MenuItem item) {
        handleSignatureMenu(item.getItemId());
        return false;
    }

    // Rearrange page feature.

    private void showRearrangePagesDialog() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(m2());
        builder.setPositiveButton(StringRes.rearrangeAction, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setTitle(StringRes.rearrangePagesTitle);
        builder.setMessage(StringRes.rearrangePagesMessage);
        LoadingDialog dialog = builder.build();
        super.showDialogFragment(dialog, "rearrange_pages_dlg");
    }

    // Copy/move page to other binder feature.

    private void copyToBinder(Document2 artifact) {
        if (artifact == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binderObject.getObjectId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_copy");
        args.putInt("action_id", 124);
        args.putInt("action_module", 0);

        BinderFileVO vo = new BinderFileVO();
        vo.setItemId(artifact.getId());
        vo.setObjectId(artifact.getObjectId());
        args.putParcelable("entity", Parcels.wrap(vo));
        // While the controller is saving, the user picks a target binder first. Otherwise folder
        // selection opens directly inside the current binder.
        if (pageController != null && pageController.isSaving()) {
            // select binder first
            FragmentNavigator.showFragmentByName(m2(), Navigator.getActivityClass(8),
                    BinderListFragment.class.getName(), args, "select_binder_fragment");
        } else {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binderObject.getUserBinder());
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            FragmentNavigator.showFragmentByName(m2(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    private void onPageSelected2() {
        if (m2() == null) {
            Log.w(TAG, "onPageSelected: activity destroyed!");
            return;
        }

        // Annotation mode is entered for image pages only if the action panel is not already open.
        PageFragment cur = getPrimaryPageFragment();
        if (cur == null) {
            Log.w(TAG, "onPageSelected: cannot get primary fragment!");
        } else if (cur.getContentView() instanceof ImagePageView) {
            // enter image editing mode for images
            if (!actionPanel.isPanelOpened()) {
                enterAnnotationMode();
            }
            refreshPageDisplay();
        }

        // Flows requested in the arguments are opened even when no primary fragment was found.
        openFlowFromArguments();
    }

    private void updateTitleFor(Binder2 signFile) {
        binderId = DisplayNameUtils.getDisplayName(signFile.getCreator());

        if (pageController != null) {
            pageController.onSignFileLoaded(signFile);
        }
    }

    /**
     * The file name is unique per millisecond, under the "record" folder of the app data dir. The
     * parent dir is created if needed. The path is returned even when createNewFile fails or
     * throws.
     */
    private String createVideoFile() {

        File file = new File(AppContext.getInstance().getDataDir(), "record/note" + System.currentTimeMillis() + ".mp4");

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                boolean success = file.createNewFile();
                Log.d(TAG, "createVideoFile success ={}", success);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();

    }

    /**
     * Expands folder items that sit next to position pos into their pages, for example after a
     * drag. Pages are inserted before the folder is removed, so the indices below the insertion
     * point stay valid.
     */
    private void expandFolderPages(int pos) {
        int previous = pos - 1;
        int next = pos + 1;
        int dragPosition = pos;
        boolean shouldRemove = false;
        if (previous >= 0 && previous < pagerAdapter.getCount()) {
            BaseObject obj = pagerAdapter.getItem(previous);
            if (obj instanceof Document2) {
                List<BinderPage> pages = ((Document2) obj).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Move pages to parent list, and update the ViewPager.
                    pagerAdapter.getItems().addAll(pos, pages);
                    pagerAdapter.getItems().remove(previous);
                    // Example: pos 3 with a 4-page folder at 2. The pages are inserted at 3 to 6
                    // and the item at pos moves to 7. Removing the folder shifts it back to 6,
                    // which is 3 + 4 - 1.
                    dragPosition = pos + pages.size() - 1;
                    shouldRemove = true;
                }
            }
        }
        if (next >= 0 && next < pagerAdapter.getCount()) {
            BaseObject obj = pagerAdapter.getItem(next);
            if (obj instanceof Document2) {
                List<BinderPage> pages = ((Document2) obj).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // The pages go after the folder at next, and the folder is then removed. The
                    // item at pos keeps its index.
                    pagerAdapter.getItems().addAll(pos + 2, pages);
                    pagerAdapter.getItems().remove(next);
                    shouldRemove = true;
                }
            }
        }
        // The adapter is refreshed and the pager repositioned only if at least one folder was
        // expanded.
        if (shouldRemove) {
            pagerAdapter.refresh();
            viewPager.setCurrentItemImmediately(dragPosition);
        }
    }

    /**
     * Show dialog to rename folder or page.
     *
     * @param o Target folder or page.
     */
    private void showRenameDialog(BaseObject o) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(m2());
        builder.setPositiveButtonText(AppContext.getString(StringRes.renameAction), this);
        builder.setNegativeButtonText(AppContext.getString(StringRes.cancel));

        // Provide name as default value.
        Bundle args = new Bundle();
        BaseObject file = null;
        if (o instanceof BinderPage) {
            file = ((BinderPage) o).getFile();
        } else if (o instanceof Document2) {
            file = (Document2) o;
        }
        // Pages belonging to a file, and files themselves, are passed as a file entity. Anything
        // else is passed as a page entity.
        if (file != null) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            vo.setSignFile(file instanceof Binder2);
            args.putParcelable("entity", Parcels.wrap(vo));
        } else {
            BinderPageVO vo = new BinderPageVO();
            vo.setItemId(o.getId());
            vo.setObjectId(o.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        }

        String defaultName = FileRules.getItemName(o);
        if (!TextUtils.isEmpty(defaultName)) {
            args.putString("defaultText", NameFormatter.format(defaultName));
        } else {
            // With no stored name, the default becomes a 1-based page number, so position 0 shows
            // page 1. No default text is set if the item is not in the list.
            int position = super.getItemPosition(o);
            if (position != RecyclerView.NO_POSITION) {
                defaultName = AppContext.getFormattedString(StringRes.pageNumberFormat, position + 1);
                args.putString("defaultText", defaultName);
            }
        }

        builder.setExtras(args);
        builder.setTarget(this);
        builder.setTitleText(MXKtxKt.capitalizeSentence(getString(StringRes.renameTitle)));
        LoadingDialog dialog = builder.build();
        super.showDialogFragment(dialog, "rename_dlg");
    }


    private void showDeleteDialog(BaseObject o) {
        d5.b_2 builder = new d5.b_2(requireActivity());
        builder.setTitle(getString(StringRes.deleteTitle));
        if (o instanceof Binder2) {
            builder.D(getString(StringRes.deleteSignFileMessage));
        } else {
            builder.D(getString(StringRes.deleteFileMessage));
        }
        builder.o(getString(StringRes.deleteAction), (dialogInterface, i) -> onFileActionConfirmed(o, dialogInterface, i));
        builder.j(getString(StringRes.cancel), null);
        builder.s();
    }

    private boolean onToggleMenuItem(MenuItem item) {
        // Item 115 passes false as the last flag, and every other item passes true. The current
        // page's loaded state is forwarded both times.
        if (item.getItemId() == 115) {
            pageController.setPageSelected(getCurrentPageItem(), pageController.isPageLoaded(getCurrentPageItem()), false);
        } else {
            pageController.setPageSelected(getCurrentPageItem(), pageController.isPageLoaded(getCurrentPageItem()), true);
        }
        return false;
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        pageController.hideKeyboard();
        dismissView(null);
        setEditMode(false);
    }

    private void applyNoteChange(BinderPage p) {
        if (pageController != null) {
            pageController.openItem(p);
        }
    }

    @TargetApi(21)
    private void setRecordingEnabled(boolean enabled) {
        // When autoStartPending is false, both enabling and disabling return here without any
        // effect.
        if (!autoStartPending) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }

        // Enabling only asks for permission, and initSignPanel continues once it is granted.
        if (enabled) {
            androidx.fragment.app.j_2 activity = m2();
            if (activity == null) {
                return;
            }

            permissionHelper.request(activity, REQUEST_CODE_PICK_VIDEO, this::initSignPanel);
        } else {
            // Stop order: reset the panel, show progress, turn off clipping, stop the floating and
            // full-screen cameras, then stop the recorder.
            if (actionPanel != null) {
                actionPanel.resetPanel();
            }

            showProgress();
            if (pageController != null) {
                pageController.setClipping(false);
            }

            if (autoStartPending) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }

            if (cameraController != null) {
                cameraController.stopRecording();
            }
        }
    }

    private static void requestStoragePermission() {
        AndroidUtils.checkStoragePermission(AppContext.getContext());
    }

    /**
     * The cache is reset first so that nothing from an earlier page remains. It is started only
     * after presenter, activity and item are set. pageController must be a BinderPresenter or the
     * cast throws.
     */
    private void openPageInViewer(BaseObject page) {
        // Put the page to be open into session cache.
        SessionCache.getInstance().reset();
        SessionCache.getInstance().setPresenter((BinderPresenter) pageController);
        SessionCache.getInstance().setActivity(m2());
        SessionCache.getInstance().setItem(page);
        SessionCache.getInstance().start();
    }

    private void sendPageText(String text) {
        // permission request
        if (!AndroidUtils.checkStoragePermission(AppContext.getContext())) {
            handler.post(PageViewFragment::requestStoragePermission);
            return;
        }

        if (pageController != null) {
            // Page items send the text through their binder, while file items send it directly.
            // Other types are ignored.
            BaseObject page = getPrimaryPageFragment().getPage();
            if (page instanceof BinderPage) {
                pageController.deleteFile2(((BinderPage) page).getBinder(), text);
            } else if (page instanceof Document2) {
                pageController.deleteFile2((Document2) page, text);
            }
        }
    }

    /**
     * Start switching current displayed page for previewing/locating.
     *
     * @param element The signature element on destination page.
     */
    private void switchToPage(SignatureElement element) {
        // When the element is on another page, selection has to wait for the pager to move.
        // onPageSwitched is therefore posted to run after the switch.
        BaseObject page = pageController.resolveItem(element);
        if (!page.equals(getCurrentPageItem())) {
            getPrimaryPageFragment().clearSelection();
            // Load the destination page.
            viewPager.moveTo(page);

            // Set the signature to destination page after switching.
            handler.post(() -> onPageSwitched(element));
        } else {
            getPrimaryPageFragment().clearSelection();
            getPrimaryPageFragment().selectElement(element.getId());
        }
    }

    private void requestImageCapture(boolean shouldRequestPermission) {
        androidx.fragment.app.j_2 activity = m2();
        if (activity == null) {
            return;
        }

        permissionHelper.request(activity, REQUEST_CODE_TAKE_PHOTO, requestCode -> showFileDialog(shouldRequestPermission, requestCode));
    }

    private static void runOnConfirm(Runnable runnable, DialogInterface di, int which) {
        runnable.run();
    }


    /**
     * The target is value * 100, so a value of 3 animates the bar to 300. The animation starts
     * from the current progress and lasts 1000 ms. It is skipped if the bar already shows that
     * target.
     */
    private void animateProgress(ProgressBar progressBar, int value) {
        int pvalue = progressBar.getProgress();
        if (pvalue != value * 100) {
            int finalValue = value * 100;
            ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), finalValue)
                    .setDuration(1000);
            animator.addUpdateListener(animation -> onProgressAnimationUpdate(progressBar, animation));
            animator.start();
        }
    }

    /**
     * Return current page or source file for further actions
     *
     * @return BinderPage or Document2 object.
     */
    private BaseObject getCurrentPage() {
        // In mode 3 the sign file from the controller is used, which is null when there is no
        // controller. Otherwise the current page is used, falling back to initialItem.
        BaseObject p;
        if (Analytics.getInstance().getMode() == 3) {
            p = pageController != null ? pageController.getSignFile() : null;
        } else {
            p = getCurrentPageItem();
            if (p == null) {
                p = initialItem;
            }
            if (p instanceof Document2) {
                BinderResource resource = ((Document2) p).getOriginalResource();
                // A file whose original resource has status 20 and no first page yet gives null,
                // so callers must handle null.
                if (resource != null && resource.getStatus() == 20 &&
                        ((Document2) p).getFirstPage() == null) {
                    return null;
                }
            }
        }

        return p;
    }

    /**
     * Progress is shown while requesting and hidden on completion or failure. Failure also shows
     * an alert, and other statuses are ignored.
     */
    private void onUploadStateChanged(Resource res) {
        Resource.ResourceStatus status = res.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            AndroidUtils.showOkAlert(m2(), null);
        }
    }

    private Parcelable getFolderArgument() {
        Bundle args = this.getArguments();
        if (args != null) {
            return args.getParcelable("folder");
        }
        return null;
    }

    /**
     * The open member profile dialog is closed when its user is among the removed items.
     */
    private void onItemsRemoved(List items) {
        if (primaryFragment != null) {
            User u = primaryFragment.getUser();
            if (u != null && BinderUtil.containsMember(items, u)) {
                primaryFragment.dismiss();
            }
        }
    }

    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setActionsEnabled(enabled);
        }
    }


    private void refreshPageView() {
        updatePageIndicator();
        updateSignStatus();
        refreshPageDisplay();
    }

    private void setCameraView(CameraView view) {
        this.cameraView = view;
        if (cameraController != null) {
            cameraController.setCameraView(view);
        }
    }

    /**
     * Returns an empty string, never null, when the argument is missing.
     */
    private String getContentLibraryBinderId() {
        String contentLibraryBinderId = "";
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            contentLibraryBinderId = getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return contentLibraryBinderId;
    }

    private void onRenameClick(View v) {
        openCurrentFileInfo();
    }

    /**
     * Returns null when the argument is missing or cannot be converted.
     */
    private Folder getBinderFolderArgument() {
        Folder folder = null;
        if (getArguments() != null && getArguments().containsKey("BinderFolderVO")) {
            BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            }
        }
        return folder;
    }

    /**
     * The bus event is posted before the activity is finished.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        m2().finish();
    }

    /**
     * Sign binders keep their own subtitle and are skipped. Client resources show their display
     * name, and other files show their name.
     */
    private void showPageSubtitle(BaseObject page) {
        // If it is sign binder, no need do this.
        boolean isSgBoard = pageController.getSignFile() != null;
        if (isSgBoard) {
            return;
        }
        String fileName = null;

        if (page instanceof BinderPage) {
            BinderPage binderPage = (BinderPage) page;
            Document2 file = binderPage.getFile();
            if (file != null) {
                fileName = file.isClientResource() ? file.getDisplayName() : file.getName();
            }
        } else if (page instanceof Document2) {
            Document2 file = (Document2) page;
            fileName = file.isClientResource() ? file.getDisplayName() : file.getName();
        }
        // No subtitle is set when there is no action bar.
        if (actionBar == null) {
            return;
        }

        setSubtitleText(fileName);
    }

    /**
     * The page is reloaded before the element is selected on it.
     */
    private void onPageSwitched(SignatureElement element) {
        getPrimaryPageFragment().reload();
        getPrimaryPageFragment().selectElement(element.getId());
    }

    /**
     * The camera option follows the current primary page. Only image pages get the position
     * comment drag listener.
     */
    private void refreshPageDisplay() {
        if (pagerAdapter != null && pagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).setCameraEnabled(canStartCamera());
            if (getPrimaryPageFragment().getContentView() instanceof ImagePageView) {
                ((ImagePageView) getPrimaryPageFragment().getContentView()).setPositionCommentDragListener(this);
            }
        }
        // The comment input is hidden whenever isPageReady returns false, including when there is
        // no controller.
        if (!isPageReady()) {
            hideCommentInput();
        }
    }

}
