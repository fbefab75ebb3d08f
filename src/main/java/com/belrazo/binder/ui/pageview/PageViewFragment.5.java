package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.parceler.Parcels;
import annotation.tools.AnnotationToolsFragment;
import core.AppContext;
import base.BinderEvents;
import app.interactor.ResultCallback;
import chat.ChatListener;
import app.workspace.MepCoreManager;
import d5.b_2;
import detail.PageDetailFragment;
import app.attachment.SignFieldView;
import esign.SignFragment;
import app.attachment.ThumbnailAdapter;
import helper.ParcelWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import mention.LayerHolder;
import app.model2.BaseObject;
import model.Binder2;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.FlowItem;
import app.model2.PositionComment;
import app.model2.Submission;
import app.model2.User;
import app.model2.UserBinder;
import mvp.ObjectPresenter;
import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;
import app.util.progress.ProgressListener;
import app.camera.CameraController;
import res.R;
import session.SessionCache;
import tracking.Analytics;
import app.util2.BinderUtil;
import app.util2.DownloadTracker;
import app.util2.FileOpener;
import app.util2.FilePermissions;
import app.util2.MemberListUtils;
import utils.StringUtils;

import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PreferenceUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraProvider;
import com.belrazo.util.Log;

import java.util.List;

public class PageViewFragment extends PageViewBase implements MeetUiCallbacks, FlagListener, BinderActionsView, LoadingDialog.Listener, ThumbnailAdapter.OnItemSelectedListener, CameraController.CameraListener, FloatingWindowService.Listener, ProgressListener, AnnotationLayer.Listener {

    private final Handler handler = new Handler();
    protected String[] fieldNames;
    protected PageDetailActionPanel actionPanel;
    protected RecyclerView pageList;
    protected ThumbnailAdapter pageAdapter;
    protected MenuItem signMenuItem;
    BinderActionsController pageController;
    private ParcelWrapper loadingHelper;
    private AlertDialog alertDialog;
    private LayerHolder layerHolder;
    private TextView statusText;
    private View bottomPanel;
    private ChatListener chatHandle;
    private View commentInputPanel;
    private EmojiconAutoMentionedTextView commentInput;
    private boolean autoStartPending = false;
    private String[] fieldValues;
    private boolean isSelectionMode = false;
    private boolean dragInProgress;
    private int recordingState = 0;
    private CameraController cameraController;
    private boolean useFullScreenCamera = false;
    private int cameraId;
    private boolean isRecording;
    private SignFieldView checkboxDragView;
    private SignFieldView initialsDragView;
    private SignFieldView pageSelectorHelper;
    private SignFieldView dateDragView;
    private SignFieldView pageNumberDragView;
    private SignFieldView pageSignPanel;
    private SignFieldView pageInfoPanel;
    private boolean isTransactionTc = false;
    /**
     * Stays -1 until setFilePageFeedSequence is called.
     */
    private long filePageFeedSequence = -1;
    private TextView counterText;

    @Override
    public void onFieldDropped(int mode) {
        super.onFieldDropped(mode);
        // Cleared before the switch, so the drag ends even for a mode that matches no case.
        dragInProgress = false;
        // 0 re-enables every field button, other values only the matching one
        switch (mode) {
            // Mode 0 re-enables six field views but not pageSignPanel; only mode 120 turns that
            // one back on. A mode with no case leaves every view as it is.
            case 0:
                if (initialsDragView != null) {
                    initialsDragView.setEnabled(true);
                }
                if (pageSelectorHelper != null) {
                    pageSelectorHelper.setEnabled(true);
                }
                if (dateDragView != null) {
                    dateDragView.setEnabled(true);
                }
                if (pageNumberDragView != null) {
                    pageNumberDragView.setEnabled(true);
                }
                if (checkboxDragView != null) {
                    checkboxDragView.setEnabled(true);
                }
                if (pageInfoPanel != null) {
                    pageInfoPanel.setEnabled(true);
                }
                break;
            case 60:
                if (pageSelectorHelper != null) {
                    pageSelectorHelper.setEnabled(true);
                }
                break;
            case 70:
                if (dateDragView != null) {
                    dateDragView.setEnabled(true);
                }
                break;
            case 80:
                if (pageNumberDragView != null) {
                    pageNumberDragView.setEnabled(true);
                }
                break;
            case 90:
                if (initialsDragView != null) {
                    initialsDragView.setEnabled(true);
                }
                break;
            case 100:
                if (checkboxDragView != null) {
                    checkboxDragView.setEnabled(true);
                }
                break;
            case 110:
                if (pageInfoPanel != null) {
                    pageInfoPanel.setEnabled(true);
                }
                break;
            case 120:
                if (pageSignPanel != null) {
                    pageSignPanel.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    protected void assignColors(Submission field, int subId) {
        Resources res = AppContext.getContext().getResources();

        // Both color arrays are read once and cached on the fragment; later calls reuse them.
        if (fieldNames == null) {
            fieldNames = res.getStringArray(R.array.signer_colors);
        }

        if (fieldValues == null) {
            fieldValues = res.getStringArray(R.array.signer_light_colors);
        }

        // The same subId picks from both arrays and wraps by each array's length. For example,
        // subId 7 with 5 colors uses index 2. subId must not be negative and neither array may be
        // empty, or the index or the modulo throws.
        int primaryColor = Color.parseColor(fieldNames[subId % fieldNames.length]);
        int secondaryColor = Color.parseColor((fieldValues[subId % fieldValues.length]));

        User user = field.getActor();

        field.setPosition(primaryColor);
        field.setCurrentIndex(secondaryColor);
        field.setNote(StringUtils.getInitials(user));

        // The dirty flag is made to mirror whether the submission is anonymous.
        field.setDirty(field.isAnonymous());

        // Analytics records the same primary color that was stored on the field.
        Analytics.getInstance().setCurrentSubmission(field);
        Analytics.getInstance().setCurrentColor(primaryColor);
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        super.handleTouchEvent(event);
    }

    @Override
    public void onMediaResult(FlowItem flowItem, Bundle result, boolean showInHalfFlow) {
        // A null result is replaced, so both navigation paths always receive a Bundle.
        if (result == null) {
            result = new Bundle();
        }
        if (showInHalfFlow) {
            Navigator.navigateToHalfFlow(getActivity(), flowItem, result);
        } else {
            Navigator.navigateToFlowAsync(getActivity(), flowItem, result);
        }
    }

    @Override
    protected void onPagesReady() {
    }

    @Override
    public void showEmptyState() {
        // A temporary binder broadcasts the close action before the activity is finished below.
        if (binder.isTemporary()) {
            Intent intent = new Intent(BinderEvents.ACTION_CLOSE);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        dismissView(null);
    }

    @Override
    public void onSignFileOpened(Binder2 document) {
        BinderObjectVO binderVO = new BinderObjectVO();
        Board board = new Board(document.getObjectId());
        binderVO.copyFrom(board);

        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(document);

        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));

        args.putBoolean("key_sign_now", true);

        // The sign fragment is shown before this view is dismissed, and dismissView finishes the
        // hosting activity.
        FragmentNavigator.showFragmentWithTag(requireActivity(), Navigator.getActivityClass(8),
                SignFragment.class.getName(), args, SignFragment.class.getSimpleName());
        dismissView(null);
    }

    @Override
    public void onLeave() {
        pageController.finishPage();
    }

    public String getMeetTitleText() {
        return BinderUtil.getMeetTitle(binder.getName());
    }

    @Override
    public void onFileDeleted(final Document2 file) {
        PageFragment curr = getCurrentPageFragment();
        if (curr != null) {
            curr.onFileDeleted(file);
        }
        if (pageController != null) {
            pageController.closeFile(file);
        }
    }

    @Override
    public boolean isPreviewOnly() {
        return false;
    }

    @Override
    public void dismissView(View view) {
        // Sign state is cleared before finishing. getActivity() is used directly, so this must run
        // while the fragment is attached.
        clearSignState();

        getActivity().finish();
    }

    @Override
    public boolean onBackPressed() {
        // Only leaving selection mode returns false. Every other path returns true and so consumes
        // the back press.
        if(isSelectionMode){
            isSelectionMode=false;
            return false;
        }
        if (isTransactionTc) {
            if(binder!=null&&binder.isTypeOne()){
                showCameraPermissionDialog();
            }else {
                showErrorDialog(getString(R.string.e_sign_open_orginal_download_failed));
            }
        } else if (alertDialog == null) {
            b_2 builder = new b_2(requireActivity());
            builder.D(getString(R.string.close_file_tip));
            builder.o(getString(R.string.btn_ok), (dialog, which) -> onDialogDismiss(dialog, which));
            alertDialog = builder.create();
            alertDialog.show();
        }

        return true;
    }

    @Override
    public void onPageSelected(int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        hideCommentInput();
        refreshToolbar();

        BaseObject item = null;
        if (pager != null) {
            Log.i("PageView", "onPageSelected: count={}", pager.getCount());
            item = pager.getItem(position);
            // A document or a missing item gets a full refresh. Any other item is reopened only
            // while the bottom panel is showing.
            if (item instanceof Document2 || item == null) {
                refreshUi();
            } else {
                if (isBottomPanelVisible()) {
                    enableView(null);
                }
            }

            showPageSubtitle(item);
            checkButtons(item);
        }

        if (actionPanel != null) {
            // In view mode 3 the sign button keeps whatever visibility it had.
            if (Analytics.getInstance().getViewMode() != 3) {
                actionPanel.setSignVisible(!binder.isReadOnly() && isSignatureAvailable());
            }

            if (binder.isMeetBinder()) {
                actionPanel.setImportVisible(true);
            }
        }
        if (actionPanel != null) {
            if (!actionPanel.isEditMode()) {
                int pageCount = 1;
                int pageNum = 1;
                if (item instanceof BinderPage) {
                    BinderPage page = (BinderPage) item;
                    // page type 1 is a whiteboard, which has no page count
                    if (page.getPageType() == 1) {
                        actionPanel.setPageCountVisible(false);
                        pageCount = 1;
                        pageNum = 1;
                    } else {
                        Document2 document = page.getFile();
                        if (document != null) {
                            pageCount = document.getPageCount();
                            pageNum = pager.indexOf(item);
                        }
                        actionPanel.setPageCountVisible(true);
                    }
                    // When a sign file exists, it is removed in place of the current page.
                    if (pageController != null && pageController.getSignFile() != null) {
                        pageController.removePage(pageController.getSignFile());
                    } else {
                        if (pageController != null) {
                            pageController.removePage(item);
                        }
                    }

                } else {
                    pageNum = 1;
                    pageCount = 1;
                    actionPanel.setPageCountVisible(false);
                    if (pageController != null) {
                        pageController.removePage(item);
                    }
                }

                // A document reporting zero pages leaves the indicator untouched. The flag passed
                // next is true only when there is more than one page.
                if (pageCount != 0) {
                    actionPanel.setPageIndicator(getString(R.string.bottom_action_page_count, pageNum, pageCount),
                            pageCount != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        // Posting lets the rest of this selection finish first. The folder expansion waits 300 ms
        // and uses the position captured now.
        handler.post(() -> onPageSelectedDeferred());
        mainHandler.postDelayed(() -> {
            this.expandFolderPages(position);
        }, 300);
        if (pager != null) {
            // Passes how many pages follow the current one. For example, 5 pages at position 1
            // gives 3.
            updateMandatoryRead(pager.getCount() - 1 - position);
        }

    }

    @Override
    public void onRequestFailed(int code, String message) {

    }

    public void setFilePageFeedSequence(long filePageFeedSequence) {
        this.filePageFeedSequence = filePageFeedSequence;
    }

    @Override
    public void onElementsUpdated(List<BinderElement> items) {

    }

    @Override
    public void onFileDownloaded(final String url, String mimeType, Document2 document) {
        FileOpener.open(getActivity(), Uri.parse(url.toString()), mimeType);
        DownloadTracker.track(document);
    }

    @Override
    public <T> void onDownloadRequested(T object, String url, String fileName, String logoUrl) {
        // Nothing happens when pageController is null or when it handles the download itself.
        if (pageController != null && !pageController.handleDownload(url, fileName, logoUrl)) {
            // The shared cache is reset first, so no presenter, activity or target from an earlier
            // download carries over.
            SessionCache.getInstance().reset();
            SessionCache.getInstance().setPresenter((ObjectPresenter) pageController);
            SessionCache.getInstance().setActivity(getActivity());
            SessionCache.getInstance().setTarget(object);
            // A Binder2 starts with downloadable false and mode 2. Any other object is cast to
            // Document2 and must be one, or the cast throws.
            if (object instanceof Binder2) {
                SessionCache.getInstance().start(true, false, url, 2);
                return;
            }
            SessionCache.getInstance().start(true, FilePermissions.isDownloadable((ObjectPresenter) pageController,
                    (Document2) object), url, 3);
        }
    }

    @Override
    public void showMessage(int errCode, String dlgId) {
        FragmentNavigator.showErrorToast(AppContext.getContext(), R.string.cannot_share_file);
    }

    @Override
    public void onPositionCommentClicked(PositionComment pc) {
        if (pageController != null) {
            pageController.openPage(pc, null, false);
        }
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i("PageView", "onPlayAudio(), url={}", url);
        // Null or empty URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            FragmentNavigator.playAudio(AppContext.getContext(), Uri.parse(url));
        }
    }

    protected Board resolveBinder() {
        Board board = binder;
        Bundle arguments = getArguments();
        // A workflow binder id in the arguments replaces the current binder.
        if (arguments != null && arguments.containsKey("workflow_binder_id")) {
            String binderId = arguments.getString("workflow_binder_id", "");
            board = new Board(binderId);
        }
        // In edit mode for a board that is not type one, the adapter filter is set even when the
        // original id is empty. The board is replaced only for a non-empty id. pageAdapter must
        // already exist here.
        if (!board.isTypeOne() && arguments != null && arguments.getBoolean("e_sign_is_edit", false)) {
            final String orgBinderId = arguments.getString("edit_org_binder_id");
            pageAdapter.setFilter(orgBinderId);
            if (!TextUtils.isEmpty(orgBinderId)) {
                board = new Board(orgBinderId);
            }
        }

        return board;
    }

    @Override
    public void setRecording(boolean isRecording) {}

    @Override
    public void setFocusView(View view) {
        Bundle args = new Bundle();
        if (chatHandle != null) {
            args.putInt("extra_annotation_config",
                    chatHandle.getAnnotationConfig());
        }
        FragmentNavigator.showFragment(getActivity(), Navigator.getActivityClass(8),
                AnnotationToolsFragment.class.getName(), args);
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onSingleTapped() {
        // Taps are swallowed while the action panel is expanded. actionPanel must be non-null
        // here.
        if (actionPanel.isExpanded()) {
            return;
        }
        super.onSingleTapped();
    }

    @Override
    public void highlightView(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenu().add(0, 115, 0, getString(R.string.e_sign_ts_emphasis));
        // The click listener receives menu ids 115 and 116. The draw entry appears only when local
        // drawing is enabled.
        if (MepCoreManager.getInstance().getSettings().isLocalDrawEnabled())
            popup.getMenu().add(0, 116, 0, getString(R.string.whiteboard_action_draw));

        popup.setOnMenuItemClickListener(item -> onToggleMenuItem(item));

        popup.show();
    }

    @Override
    public void onRecordRequested(
            String taskId, String avchatId, String binderId, long since, String from,
            String server) {
        FragmentActivity activity = getActivity();
        // The fragment may already be detached; without an activity, no permission request is
        // made.
        if (activity == null) {
            return;
        }

        permissionHelper.request(activity, 20160, result -> onRecordPermissionResult(taskId, avchatId, result));
    }

    @Override
    public void onSelected(Submission field, int position, boolean isFop) {
        // Nothing happens when no page fragment is current.
        if (getCurrentPageFragment() != null) {
            // With unsaved changes and isFop set, the page is saved first and the selection is
            // applied only if the save succeeds. A failed save only logs, and the selection is
            // dropped.
            if (getCurrentPageFragment().hasUnsavedChanges() && isFop) {
                getCurrentPageFragment().save(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        applySelection(field, position);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("PageView", "errorCode={},message={}", errorCode, errorMessage);
                    }
                });
            } else {
                // Position 0 goes through handleItemClick after a 50 ms delay instead of applying
                // the selection directly.
                if (position == 0) {
                    handler.postDelayed(() -> {
                        handleItemClick(field, position);
                    }, 50);
                } else {
                    applySelection(field, position);
                }
            }
        }
    }

    @Override
    public void onDialogCancelled(LoadingDialog dialog) {
    }

    @Override
    public void enableView(View view) {
        BaseObject obj = getCurrentPage();
        if (pageController != null && obj != null) {
            pageController.openPage(obj, getArguments(), true);
        }
    }

    public void setupCommentInput() {
        // Must run after rootView is inflated, since both views are looked up from it.
        commentInputPanel = rootView.findViewById(R.id.content_comment_input_panel);
        commentInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.content_comment_input);
        commentInput.setOnFocusChangeListener((v, hasFocus) -> toggleSoftInputMode(v, hasFocus));
        commentInput.setOnEditorActionListener((v, actionId, event) -> onAnnotationTextSubmit(v, actionId, event));
        // The mention adapter is attached only when there is no controller or the controller is
        // not visible.
        if (pageController == null || !pageController.isVisible()) {
            commentInput.setAdapter(layerHolder);
        }
        commentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionQuery(CharSequence constraint) {
                if (layerHolder != null) {
                    layerHolder.filter(constraint.toString());
                }
            }

            @Override
            public void onMentionEnd() {
                if (layerHolder != null) {
                    MemberListUtils.refreshMemberStatus(layerHolder);
                }
            }
        });
    }

    @Override
    public void onShareToBinderFailed(UserBinder userBinder) {
        FragmentNavigator.showErrorToast(AppContext.getContext(), R.string.cannot_share_to_binder);
    }

    @Override
    public void onPageAdded(BaseObject item) {
        Binder2 signdoc = pageController.getSignFile();
        // && binds tighter than ||. The dialog shows for any transaction TC, or when the added
        // item is the very same sign file object. pageController is used without a null check, so
        // it must be set.
        if (isTransactionTc || signdoc != null && signdoc == item) {
            // The dialog cannot be cancelled, so the positive button is the only way out.
            new b_2(requireContext())
                    .r(R.string.sign_doc_changed_title)
                    .g(R.string.sign_doc_changed_message)
                    .b(false)
                    .setPositiveButton(R.string.got_it, (dialog, which) -> {
                        onExitConfirmed(dialog, which);
                    })
                    .s();
        }
    }

    @Override
    public void onItemAdded(final BinderPage file) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setTitle(AppContext.getString(R.string.Rotating_and_Exporting));
        builder.setPositiveButton(AppContext.getString(android.R.string.ok), this);
        builder.setNegativeButton(AppContext.getString(R.string.whiteboard_exity_tip));
        Bundle data = new Bundle();
        EntityVO entityVO = new BinderPageVO();
        entityVO.setItemId(file.getId());
        entityVO.setObjectId(file.getObjectId());
        data.putParcelable("entity", Parcels.wrap(entityVO));
        builder.setExtras(data);
        super.showDialogFragment(builder.build(), "rotate_page_dlg");
    }

    @Override
    public void disableView(View view) {
        // The checks run in order: signing must be allowed, then no meeting presentation may be
        // running. Either failure returns before the orientation is locked.
        if (!isSignAllowed()) {
            FragmentNavigator.showMessage(getActivity(), AppContext.formatString(R.string.e_sign_Cant_e_sign_scheme, getMeetTitleText()));
            return;
        }
        if (MeetManager.isInMeet()
                && MeetManager.getInstance().isPresenting()) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.PS_You_cannot_start), null);
            return;
        }

        AndroidUtils.lockScreenOrientation(true, getActivity());
        // BIND_AUTO_CREATE creates the record service if it is not already running.
        if (autoStartPending) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, recordConnection, Context.BIND_AUTO_CREATE);
        }
        startCapture();
    }

    @Override
    public void onSignFileRenamed(Binder2 file, String newName) {
        // getCurrentPageFragment() and pageController are both used without a null check here.
        getCurrentPageFragment().dismissEditing();
        Intent intent = ESignActivity.createIntent(requireContext(), binder.getObjectId(), pageController.getSignFile(), 4, null);
        startActivity(intent);
    }

    public void showWhiteboardAnnotationTray() {
        Log.d("PageView", "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null) {
            return;
        }
        // The flag is set even when no page fragment is current and only a reload is posted.
        isRecording = true;
        PageFragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            ((PageFragment) pager.getPrimaryItem()).showAnnotationTray();
            actionPanel.hideActions();
            actionPanel.showWhiteboardTray();
        } else {
            Log.i("PageView", "Primary item is null");
            // With no current page fragment, the pages are reloaded on a later loop pass instead
            // of the tray being shown.
            handler.post(() -> {
                reloadPages();
            });
        }
        // Runs in both branches so the panel reflects the new state.
        actionPanel.updateState();
    }

    @Override
    public void onRecordProgress(int position) {
        if (actionPanel != null && actionPanel.isRecordingClip()) {
            long seconds = cameraController.getDuration();
            // warn when the clip nears the size limit, stop it at the limit
            if (seconds >= 471859200L) {
                // The thresholds and the warning text are in units of 1024*1024: 471859200 is 450
                // of them and 519045120 is 495. Dividing by 1024 and then by 512 counts half
                // units, so 471859200 gives 900.
                int min = (int) (seconds / 1024 / 512);
                // Rounds the half units up to whole units: 900 gives 450 and 901 gives 451, shown
                // as "451MB" against the fixed 500MB.
                min = min / 2 + min % 2;
                actionPanel.showWarning(AppContext.formatString(
                        R.string.clip_exceeds_warning,
                        String.format("%dMB", min),
                        String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + seconds);
            }
            // At the upper threshold the recording is stopped and the state is set to 1. The
            // warning above can show in the same call.
            if (seconds >= 519045120L) {
                showChatPanel();
                checkButtons(getCurrentItem());
                recordingState = 1;
                setRecordingEnabled(false);
            }
        }
    }

    @Override
    public void onPhotoTaken() {
        actionPanel.showPhotoPreview();
    }

    @Override
    public void onParticipantJoined(CameraProvider.CameraInfo cameraInfo) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", cameraInfo);
        // The camera id and the full-screen flag are set before the permission request starts.
        cameraId = cameraInfo.getCameraId();
        useFullScreenCamera = true;
        requestCameraPermission();
    }

    @Override
    public void onFileRefreshed(Document2 file) {
        // Posted so the password check runs after the current callback returns.
        handler.post(() -> showInvalidPassword(file));
    }

    @Override
    public void resetLayout() {
        if (actionPanel != null)
            actionPanel.reset();
        if (pageController != null) {
            pageController.setLoading(false);
        }
        // The cameras are stopped only while an auto start is pending; the full-screen stop gets
        // false.
        if (autoStartPending) {
            stopFloatingCamera();
            stopFullScreenCamera(false);
        }
        if (cameraController != null) {
            cameraController.startRecording();
        }
    }

    public boolean isBottomPanelVisible() {
        if (bottomPanel == null) {
            return false;
        }
        return bottomPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void pinView(View view) {
    }

    @Override
    public void hideLoading() {
        new b_2(requireContext())
                .r(R.string.sign_doc_changed_title)
                .g(R.string.sign_doc_changed_message)
                .b(false)
                .setPositiveButton(R.string.got_it, (dialog, which) -> {
                    onDialogRetry(dialog, which);
                })
                .s();
    }

    @Override
    public <T> void onDownloadFailed(T object, int errorCode, String message) {
        if (pageController != null && !pageController.handleError(errorCode, message)) {
            FragmentNavigator.showToast(AppContext.getContext(), R.string.download_failed);
        }
    }

    public void showPositionTipsIfNeeded() {
        boolean shown = PreferenceUtils.getBoolean("ever_show_position_tips", false);
        // Once the preference is stored, the tip is never shown again.
        if (shown) {
            return;
        }
        if (pageController != null && pageController.getSignFile() == null && canStartCamera()) {
            Toast.makeText(getContext(), R.string.tip_sign_position, Toast.LENGTH_LONG).show();
            // The flag is written only after the toast shows, so a call that fails the checks
            // tries again next time.
            PreferenceUtils.putBoolean("ever_show_position_tips", true);
        }
    }

    @Override
    public void onRecordStarted() {
        actionPanel.showRecordingState();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        FragmentNavigator.showFragmentWithTag(getActivity(), Navigator.getActivityClass(8), PageDetailFragment.class.getName(), savedInstanceState, PageDetailFragment.class.getSimpleName());
    }

    @Override
    public void dismissDialog() {
        Toast.makeText(getContext(), R.string.A_recording_is_already_in_progress, Toast.LENGTH_LONG).show();
    }

    @Override
    public void unpinView(View view) {
        // The state is reset before checkButtons so the buttons reflect it.
        recordingState = 0;
        checkButtons(getCurrentItem());
        setRecordingEnabled(false);
    }

    @Override
    public void onPageRemoved(BaseObject obj) {
        openDocument(obj);
    }

    @Override
    public void onItemShared(BinderPage file, String itemSequence, String itemName) {
        if (pageController != null) {
            pageController.commentOnItem(file, itemSequence, true, itemName);
        }
    }
}
