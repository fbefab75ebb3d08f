package com.belrazo.binder.ui.pageview;

import app.workspace.MepCoreManager;

import core.AppContext;
import base.BinderEvents;
import base.PdfViewerFragment;

import loading.LoadingHelper;

import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.FeatureFlags;
import app.res.MepClientInternal;
import app.res.PluralsRes;
import app.res.StringRes;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.layer.LayerHolder;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.PageImageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;
import java.util.ArrayList;
import java.util.List;

import broadcast.LocalBroadcaster;
import bus.EventDispatcher;
import app.core.ObjectCache;
import app.camera.CameraController;
import chat.Chat;
import dialog.AlertBuilder;
import drawing.Analytics;
import drawing.DrawEvent;
import drawing.DrawTool;
import entity.AttachmentSource;
import entity.PageAccess;
import app.event.BusEvent;
import feature.FeatureToggles;
import file.browser.AttachmentCallbacks;
import file.browser.FileInfoFragment;
import mention.Member;
import app.model2.BaseObject;
import model.Binder2;
import model.BinderMember;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import model.SignStatus;
import app.model2.UserBinder;
import parcel.ParcelUtil;
import app.util.progress.ProgressListener;
import session.SessionCache;
import app.decline.DeclineFragment;
import fileupload.UploadingFileManager;
import helper.ActionBuilder;
import app.util2.BinderUtil;
import app.util2.FileRules;
import app.util2.SignAction;

public class PageViewFragment extends PageBaseFragment implements MeetUiCallbacks, FlagListener, BinderActionsView,
        LoadingDialog.Callback, ThumbnailAdapter.OnItemSelectedListener, CameraController.CameraListener,
        FloatingWindowService.Listener, ProgressListener, LayerHolder.Listener {
    private TextView titleView;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton actionButton;
    private boolean isRecording;
    protected MenuItem deleteMenuItem;
    private String binderId;
    private EmojiconAutoMentionedTextView commentInput;
    private View commentInputPanel;
    protected LinearLayout contentLayout;
    private SignFieldView pageInfoPanel;
    private View bottomBarView;
    private Button closeButton;
    private TextView statusText;
    private BaseObject currentItem;
    protected PageDetailActionPanel actionPanel;
    private AttachmentSource mandatoryReadVO;
    private PingUserAlertsManager pingUserAlertsManager;
    BinderActionsController pageController;
    private CameraController cameraController;
    private View emptyView;
    private LoadingHelper loadingHelper;
    private ConstraintLayout constraintRoot;
    private TextView counterText;
    /**
     * Bound to the looper of the thread that creates the fragment. Posted work runs there.
     */
    private final Handler handler = new Handler();
    private boolean isSelectionMode = false;
    private boolean annotationRunning = false;
    private boolean isTransactionTc = false;
    private long filePageFeedSequence = -1L;
    private int lastPosition = -1;

    /**
     * Does nothing until the controller has a sign file with a status. Once it runs, it hides the
     * delete item and shows the progress area before filling in the counts.
     */
    private void updateSignProgress() {
        if (pageController == null || pageController.getSignFile() == null) {
            return;
        }
        SignStatus submission = pageController.getSignFile().getSignStatus();
        if (submission == null) {
            return;
        }

        if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
        if (constraintRoot != null && constraintRoot.getVisibility() == View.GONE) {
            constraintRoot.setVisibility(View.VISIBLE);
        }
        int signed = submission.getCompletedCount();
        // A negative completed count is treated as 0, so left is never larger than total.
        if (signed < 0) {
            signed = 0;
        }
        int total = submission.getTotalCount();
        // Example: total 5 and completed 2 give 3 left. The counter text and the title both use
        // this value.
        int left = total - signed;

        if (counterText != null)
            counterText.setText(getResources().getQuantityString(PluralsRes.remaining_signatures, left, left));

        int signedPages = pageController.getMySignedCount();
        if (titleView != null) {
            titleView.setText(AppContext.formatString(StringRes.sign_progress_format, signedPages, left));
        }

        if (progressIndicator != null) {
            // The maximum is scaled by 100, so with 3 signatures left it becomes 300. The branches
            // below may override it.
            progressIndicator.setMax(left * 100);
            if (signedPages == 0) {
                // When nothing is signed and nothing is left, the maximum is reset to 100 and the
                // progress to 100, so the bar shows full instead of an empty 0-of-0 range.
                if (left == 0) {
                    progressIndicator.setMax(100);
                    progressIndicator.setProgress(100);
                } else {
                    progressIndicator.setProgress(left);
                }
            } else {
                animateProgress(progressIndicator, signedPages);
            }
        }

        if (actionButton != null) {
            // The button reads Done only when the user's signed page count equals the remaining
            // count. Any other combination reads Next.
            if (signedPages == left)
                actionButton.setText(AppContext.getString(StringRes.done));
            else
                actionButton.setText(AppContext.getString(StringRes.next));
        }
    }

    private boolean isNotChannelBound() {
        return !BinderUtil.isChannel(board);
    }

    private void onClipPermissionsGranted(int requestCode) {
        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
        actionPanel.setClipEnabled(false);
    }

    private void openCurrentFileInfo() {
        BaseObject object;
        // Mode 3 shows info for the sign file, while other modes use the selected page.
        if (Analytics.getState().getMode() == 3) {
            object = pageController.getSignFile();
        } else {
            object = getSelectedPage();
        }
        if (object != null) {
            Bundle bundle = new Bundle();
            Document2 file;
            if (object instanceof Document2) {
                file = (Document2) object;
            } else if (object instanceof BinderPage) {
                file = ((BinderPage) object).getFile();
            } else {
                file = null;
            }
            // An object that is neither a document nor a page, or a page without a file, opens
            // nothing and logs nothing. Only a null object logs a warning.
            if (file != null) {
                BinderFileVO vo = new BinderFileVO();
                // Marks the value object as a sign file only when the source object is a Binder2.
                vo.setSignFile(object instanceof Binder2);
                vo.copyFrom(file);
                bundle.putParcelable("vo", ParcelUtil.wrap(vo));
                FragmentNavigator.startFragment(getContext(), MXStackActivity.class, FileInfoFragment.class, bundle);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * Does nothing unless all three bar views exist. The bar is shown only for isTransactionTc,
     * and the attachment value is read from the arguments once, then kept.
     */
    private void updateMandatoryReadBar(int remainingSeconds) {
        if (bottomBarView != null && closeButton != null && statusText != null) {
            bottomBarView.setVisibility(isTransactionTc ? View.VISIBLE : View.GONE);
            if (isTransactionTc) {
                if (mandatoryReadVO == null) {
                    mandatoryReadVO = (AttachmentSource) getArguments().getParcelable("MandatoryReadAttachmentVO.KEY");
                }
                closeButton.setText(mandatoryReadVO.actionLabel);
                if (mandatoryReadVO.showHint) {
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                }
                // the button stays disabled until the minimum read time has passed
                if (mandatoryReadVO.hasMinimumReadTime && remainingSeconds != 0) {
                    closeButton.setEnabled(false);
                    String prefix = getString(StringRes.read_required_message) + "\n";
                    String message = prefix + getResources().getQuantityString(PluralsRes.seconds_remaining,
                            remainingSeconds, remainingSeconds);
                    statusText.setText(message);
                } else {
                    closeButton.setEnabled(true);
                    statusText.setText(mandatoryReadVO.hintText);
                }
            }
        }
    }

    /**
     * Channels never allow signing here, and a page that is not ready fails before the org
     * configuration is consulted.
     */
    private boolean canSignNow() {
        if (BinderUtil.isChannel(board)) {
            return false;
        }
        if (!isPageReady()) {
            return false;
        }
        return MepCoreManager.getInstance().getOrgConfig().isSignEnabled();
    }

    /**
     * The sign file is set on the controller before the pager selection and indicator update, so
     * both see it. A page without a sign file changes nothing.
     */
    private void onSignFileLoaded() {
        Binder2 signFile = ((BinderPage) pageObject).getSignFile();
        if (signFile == null) {
            return;
        }
        pageController.setSignFile(signFile);
        pager.setSelectedObject(pageObject);
        updatePageIndicator();
        actionPanel.refreshSignState();
        if (Analytics.getState().getMode() == 3) {
            // Signer actions are shown only for status 20 with an active workflow step. The action
            // panel and subtitle are updated in mode 3 either way.
            if (signFile.getStatus() == 20 && signFile.getWorkflow() != null
                    && signFile.getWorkflow().getStep().isActive()) {
                actionPanel.setSignerActionVisible(isSignerActionEnabled());
                updateSignerActions();
            }
            updateActionPanel(signFile);
            setSubtitleText(signFile.getDisplayName());
        } else if (Analytics.getState().getMode() == 4) {
            showSignFile(pageController.getSignFile());
        }
    }

    /**
     * The key is removed after it is read, so the flow opens at most once even if this runs again
     * with the same arguments.
     */
    private void openFlowFromArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("autoEnableComment")) {
            boolean needEnable = arguments.getBoolean("autoEnableComment", false);
            arguments.remove("autoEnableComment");
            BaseObject openedPage = getOpenedPage();
            BaseObject selectedPage = getSelectedPage();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (needEnable) {
                // The flow opens on the opened page only when it is also the selected page. With
                // no opened page it falls back to the sign file, and a mismatch only logs.
                if (openedPage != null && openedPage.equals(selectedPage)) {
                    pageController.openFlow(openedPage, arguments, true);
                } else if (openedPage == null) {
                    pageController.openFlow(pageController.getSignFile(), arguments, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    @Override
    public void showChatPanel() {
        cameraController.show();
    }

    @Override
    public void hideChatPanel() {
        Log.i("PageView", "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    @Override
    public void onMuteAll() {
        // Without a network the call is a silent no-op. The sign request carries
        // filePageFeedSequence, which starts at -1.
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        SignAction.doSign(board, pageController.getSignFile(), filePageFeedSequence, getHostActivity(), true);
    }

    /**
     * Enabling switches to the mode given by the view's id. Disabling only scrolls to the top, and
     * only while the laser pointer is the active tool.
     */
    @Override
    public void setViewEnabled(View viewId, boolean enabled) {
        if (enabled) {
            setMode(viewId.getId());
        } else {
            PageFragment fragment = getPrimaryFragment();
            if (fragment != null
                    && fragment.getDrawTool() == DrawTool.LaserPointer) {
                scrollToTop();
            }
        }
    }

    @Override
    public void setViewHeight(View viewId, int facing) {
        Log.i("PageView", "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        startFloatingCamera(facing);
    }

    /**
     * While recording, the pending upload for the current page's file is dropped before the host
     * activity finishes.
     */
    @Override
    public void hideView(View viewId) {
        if (isRecording) {
            BaseObject page = getSelectedPage();
            if (page instanceof BinderPage) {
                BaseObject file = ((BinderPage) page).getFile();
                if (file != null) {
                    UploadingFileManager.INSTANCE.removeByFileId(file.getId());
                }
            }
        }
        ActionBuilder.reset();
        getHostActivity().finish();
    }

    @Override
    public void onDismiss() {
        dismissView(null);
    }

    /**
     * Moves the pager to the removed page's index only while the adapter still holds that page. -1
     * means it is gone and nothing moves.
     */
    @Override
    public void onItemRemoved(BinderPage removedPage) {
        if (pageAdapter != null) {
            int index = pageAdapter.indexOf(removedPage);
            if (index != -1) {
                if (pager != null) {
                    pager.setCurrentItem(index);
                }
            }
        }
    }

    @Override
    public void showError(int errorTitleResId, String errorMessage) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getHostActivity());
        int positiveRes = StringRes.ok;
        builder.setMessage(getResources().getString(StringRes.web_editor_error));
        builder.setPositiveButton(positiveRes, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    @Override
    public void onPlayVideo(String videoUrl, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", videoUrl, fileName);
        if (!TextUtils.isEmpty(videoUrl)) {
            Uri uri;
            uri = Uri.parse(videoUrl);
            FragmentNavigator.openUri(AppContext.getContext(), uri);
        }
    }

    protected void checkButtons(BaseObject file) {
        if (actionPanel == null) {
            return;
        }

        // The checks run in a fixed order. View-only, workflow mock and archived each return
        // early, so everything after this point assumes an editable, live board.
        if (board.isViewOnly()) {
            actionPanel.hideAllButtons();
            actionPanel.setViewOnly(true);
            return;
        }

        if (isWorkflowMock()) {
            actionPanel.hideAllButtons();
            return;
        }

        if (board.isArchived()) {
            actionPanel.setAnnotateVisible(false);
            actionPanel.setCommentVisible(false);
            actionPanel.setEditVisible(false);
            actionPanel.setSignVisible(false, false);
            actionPanel.setSignatureVisible(false);
            return;
        }

        if (board.isTempBoard()) {
            actionPanel.setTempBoardMode(true);
        }

        PageAccess access = null;
        if (pageController != null) {
            access = pageController.getPageAccess();
        }

        boolean signEnabled = canSignFile();
        // With no file, sign, comment and edit are hidden. Annotate, signature and the annotation
        // panel keep whatever state they already had.
        if (file == null) {
            actionPanel.setSignVisible(false, false);
            actionPanel.setCommentVisible(false);
            actionPanel.setEditVisible(false);
            return;
        }

        if (pageController != null) {
            pageController.setCurrentPage(getCurrentPage());
        }

        // A plain page outside a sign flow only has its signature button updated, and only when
        // not in mode 3. A sign file or an existing sign flow goes to the else branch instead.
        if (!(file instanceof Binder2) && pageController.getSignFile() == null) {
            if (Analytics.getState().getMode() != 3) {
                actionPanel.setSignatureVisible(signEnabled && isSignatureAvailable());
            }
        } else {
            // In mode 3 only commenting can remain visible, and only when the clip-comment flag is
            // on and the board is not a channel. Every other action is hidden and the method stops
            // here.
            if (Analytics.getState().getMode() == 3) {
                actionPanel.setSignVisible(false, false);
                actionPanel.setCommentVisible(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_in_clip)
                        && isNotChannelBound());
                actionPanel.setEditVisible(false);
                actionPanel.setSignatureVisible(false);
                actionPanel.setAnnotateVisible(false);
                actionPanel.hideAnnotationPanel();
                return;
            }
            if (Analytics.getState().getMode() == 2) {
                actionPanel.hideAnnotationPanel();
                actionPanel.hideAllButtons();
            }
        }

        Document2 document = (file instanceof Document2 ? ((Document2) file) : null);
        if (document != null && document.isReadOnly()) {
            actionPanel.setCommentVisible(false);
        } else {
            actionPanel.setCommentVisible(isNotChannelBound());
        }

        BinderPage binderPage = file instanceof BinderPage ? ((BinderPage) file) : null;
        boolean canSign = false;
        boolean canMute = false;
        boolean canAnnotate = false;
        if (binderPage != null) {
            // Pages of type 20 use the stricter canSignNow check, which also needs a ready page
            // and org-level signing. Other pages use the general feature check.
            if (binderPage.getPageType() == 20) {
                canSign = canSignNow();
            } else {
                canSign = isSignFeatureAvailable();
            }

            if (access != null) {
                // When page access is known, it can only narrow canSign. Without access the value
                // computed above is used as is.
                if (FileRules.isSignable(binderPage) && access.isSignAllowed() && canSign) {
                    canSign = true;
                } else {
                    canSign = false;
                }
            }

            canMute = FileRules.canMute(binderPage);
            canAnnotate = FileRules.canAnnotate(binderPage);
        }

        // Signing stays hidden while loading. The mute option needs both signing enabled and a
        // mutable page.
        actionPanel.setSignVisible(canSign && !isLoadingState, signEnabled && canMute);
        actionPanel.setAnnotateVisible(signEnabled && canAnnotate);

        // Edit visibility is left alone while editing is in progress, so the button does not
        // disappear mid-edit.
        if (!actionPanel.isEditing()) {
            actionPanel.setEditVisible(canEditPage());
        }

        if (binderPage != null && !FileRules.isSignable(binderPage) && isSaving()) {
            actionPanel.hideSaveButton();
        }

        if (binderPage != null) {
            if (!pageController.isEditable(binderPage)) {
                actionPanel.setEditVisible(false);
            }
        } else if (document != null) {
            if (!pageController.isEditable(document.getFirstPage())) {
                actionPanel.setEditVisible(false);
            }

            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_on_non_preview_file)) {
                actionPanel.setCommentVisible(false);
                Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file>"
                        + " flag is disabled!");
            }
        }

        // The annotation panel follows annotationRunning only outside modes 1, 2 and 4. In those
        // modes its state is left as set elsewhere.
        if (Analytics.getState().getMode() != 2
                && Analytics.getState().getMode() != 4
                && Analytics.getState().getMode() != 1) {
            if (annotationRunning) {
                actionPanel.showAnnotationPanel();
            } else {
                actionPanel.hideAnnotationPanel();
            }
        }
    }

    /**
     * The path, password and optional name are passed as fragment arguments of the stack activity,
     * which is forced full screen. Name is set only for a non-null file.
     */
    public void openPdfViewer(Document2 file, String pdfPath, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("PDFPath", pdfPath);
        bundle.putString("PDFPwd", password);
        if (file != null) {
            bundle.putString("PDFName", file.getName());
        }
        Intent intent = new Intent(getContext(), MXStackActivity.class);
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("primary_fragment_clazz",
                PdfViewerFragment.class.getName());
        intent.putExtra("primary_fragment_args", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public void hideProgress() {
        Log.d("PageView", "showInvalidRequestDialog: ");
        AndroidUtils.showInvalidRequestDialog(requireContext(), null);
    }

    /**
     * Without a binder id, or on a view-only board, this goes back. Otherwise the camera dialog
     * opens only if the sign file's binder is available.
     */
    @Override
    public void onSignFileSaved(Binder2 signFile) {
        if (!TextUtils.isEmpty(binderId) && !board.isViewOnly()) {
            if (new Board(signFile.getBinderId()).isAvailable()) {
                showCameraPermissionDialog();
            } else {
                showErrorDialog(getString(StringRes.binder_unavailable));
            }
        } else {
            handleBackPressed();
        }
    }

    /**
     * Requests from client resources open the chat and close this screen. Other requests stay here
     * and only notify and toast.
     */
    @Override
    public void onRequestSent(UserBinder userBinder) {
        if (isFromClientResources()) {
            MepClientInternal.openChat(userBinder.getBinderId(), 0L,
                    null, null);
            EventDispatcher.getInstance().post(new BusEvent(213));
            getHostActivity().finish();
        } else {
            sendChatPageEvent(userBinder, true);
            FragmentNavigator.showToast(AppContext.getContext(), StringRes.request_sent);
        }
    }

    @Override
    public void onFileOpened(Document2 document) {
        EventDispatcher.getInstance().post(new BusEvent(document, 213));
        getHostActivity().finish();
    }

    /**
     * True only for pages whose type is not 1. Any non-page selection returns false.
     */
    @Override
    public boolean isSpeakerMode() {
        BaseObject page = getSelectedPage();
        if (page instanceof BinderPage) {
            return ((BinderPage) page).getPageType() != 1;
        }
        return false;
    }

    @Override
    public void onPanelRestore() {
        actionPanel.showAnnotationPanel();
    }

    /**
     * Copies the current arguments so the decline screen gets them plus the sign file and board.
     * Its result comes back with request code 125.
     */
    @Override
    public void onScreenShareStart() {
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", pageController.getSignFile());
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(board);
        bundle.putParcelable("BinderObjectVO", ParcelUtil.wrap(vo));
        FragmentNavigator.startFragmentForResult(getHostActivity(), this, 125, Navigator.getActivityClass(8),
                DeclineFragment.class.getName(), bundle);
    }

    @Override
    public void onEnterPage(Document2 doc) {
        if (doc == null) {
            Log.w("PageView", "onEnterP: no file object!");
            return;
        }

        Log.i("PageView", "onEnterP: file={}", doc);
        showPasswordDialog(doc,
                AppContext.getString(StringRes.enter_password),
                AppContext.getString(StringRes.password_hint));
    }

    @Override
    public void onSignFileClosed(Binder2 signFile) {
        if (actionPanel != null) {
            setSubtitleText(signFile.getName());
            updateActionPanel(signFile);
            updatePageIndicator();
        }
    }

    @Override
    public void setOffset(int xOffset, int yOffset) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setScrollOffset(yOffset);
        }
    }

    /**
     * Content is hidden and drawing is disabled first. Then exactly one route is taken: a temp
     * board posts event 217, a sign-request board broadcasts the lock-done action, and any other
     * board opens the sign file. Both of the first two routes close this view.
     */
    @Override
    public void setSignFileLocked(Binder2 signFile, boolean isLocked) {
        if (contentLayout != null)
            contentLayout.setVisibility(View.GONE);
        dismissLoading();

        PageFragment page = getPrimaryFragment();
        if (page == null) {
            Log.w("PageView", "navigateToViewSignFileAfterAssignField: "
                    + "cannot get primary fragment!");
        } else {
            // disable drawing tool now
            page.setDrawingEnabled(false);
        }

        if (board.isTempBoard()) {
            BusEvent event = new BusEvent(217);
            EventDispatcher.getInstance().post(event);
            dismissView(null);
        } else if (board.isSignRequestBoard()) {
            Intent intent = new Intent(BinderEvents.ACTION_REQUEST_SIGN_DONE_TO_OPEN_BOARD_AFTER_LOCK_FILE);
            LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
            dismissView(null);
        } else {
            Navigator.openSignFile(getContext(), board, signFile, false);
            // Posted to the handler so the adapter refresh runs on a later message-loop pass,
            // after openSignFile has been called and this callback has returned.
            handler.post(() -> refreshPageAdapter());
        }
    }

    @Override
    public boolean isMuted() {
        return FileRules.isMuted(getSelectedPage());
    }

    /**
     * A cached chat action handler takes precedence. Otherwise the session cache is reset before
     * being filled, so no value from an earlier session is reused.
     */
    @Override
    public void onActionSelected(BinderPage sender, String mentionId, String share, String type) {
        if (pageController != null) {
            Chat chat = (Chat) ObjectCache.getInstance().get(sender.getObjectId(), "ChatController");
            if (chat != null && chat.getActionHandler() != null) {
                chat.getActionHandler().handle(null, new Member(mentionId, type));
                return;
            }
            SessionCache.getInstance().reset();
            SessionCache.getInstance().setController((AttachmentCallbacks) pageController);
            SessionCache.getInstance().setActivity(getHostActivity());
            SessionCache.getInstance().setPage(sender);
            // Share-or-ignore is offered only when the page already has attachments.
            boolean isShareOrIgnore = !((AttachmentCallbacks) pageController).getAttachments(sender).isEmpty();
            SessionCache.getInstance().show(true, isShareOrIgnore, mentionId, 1);
        }
    }

    @Override
    public void onToolEvent(DrawEvent event, float x, float y) {
        super.onToolEvent(event, x, y);
        actionPanel.updateToolState();
    }

    @Override
    public void onCameraOpened() {
        actionPanel.onCameraOpened();
    }

    @Override
    public void setVideoEnabled(boolean enable) {
    }

    /**
     * Returns the shared sign state to mode 0 and clears every per-flow field, so the next flow
     * starts from defaults.
     */
    protected void clearSignState() {
        if (Analytics.getState().getMode() != 0)
            Analytics.getState().setMode(0);
        Analytics.getState().setStamp(null);
        Analytics.getState().setAttachment(null);
        Analytics.getState().setTargetPage(null);
        Analytics.getState().setTargetFile(null);
        Analytics.getState().setAutoSign(false);
        Analytics.getState().setFromChat(false);
        Analytics.getState().setReadOnly(false);
    }

    @Override
    public void onMembersUpdated(List<String> list, List<BinderMember> members) {
        // Created lazily on the first member update and then reused.
        if (pingUserAlertsManager == null) {
            pingUserAlertsManager = new PingUserAlertsManager(getHostActivity(), emptyView);
        }
        Board currentBoard = board;
        // With no board, the manager is still created, but no alert check runs.
        if (currentBoard != null) {
            pingUserAlertsManager.checkIfNeedShowAlert(currentBoard.getOwner(), list, members,
                    result -> checkFileLimit(members, result), false);
        }
    }

    @Override
    public void showMenu() {
        if (pageController != null) {
            BaseObject page = getSelectedPage();
            if (page instanceof BinderPage) {
                BinderPage binderPage = (BinderPage) page;
                if (!isSignableFile(binderPage)) {
                    onPageNotSignable();
                    return;
                }
                pageController.showPageMenu(binderPage);
            }
        }
    }

    @Override
    public void setSyncing(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateSignProgress();
    }

    /**
     * Only acts while recording on a page. The page is broadcast for the whiteboard and the
     * activity finishes.
     */
    @Override
    public void showView(View viewId) {
        if (isRecording) {
            BaseObject page = getSelectedPage();
            if (page instanceof BinderPage) {
                BinderPage binderPage = (BinderPage) page;
                BaseObject file = binderPage.getFile();
                if (file != null) {
                    UploadingFileManager.INSTANCE.removeByFileId(file.getId());
                }
                Intent intent = new Intent("com.example.temp.whiteboard");
                BinderPageVO vo = new BinderPageVO();
                vo.copyFrom(binderPage);
                intent.putExtra("pager", ParcelUtil.wrap(vo));
                LocalBroadcaster.getInstance(getContext())
                        .sendBroadcast(intent);
                getHostActivity().finish();
            }
        }
    }

    @Override
    public void onCameraClosed() {
        AndroidUtils.setFullScreen(true, getHostActivity());
        if (actionPanel != null) {
            actionPanel.onCameraClosed();
        }
        currentItem = getSelectedPage();
    }

    protected void saveFileTo(Document2 file) {
        pageController.saveFile(getTargetName(), getTargetFolder(), file);
    }

    @Override
    public void bringToFront(View viewId) {
    }

    /**
     * Pages are flattened in file order. The pager is cleared before the adapter gets the new
     * items, then position 0 is selected and announced explicitly.
     */
    @Override
    public void showFiles(List<Document2> files) {
        Log.d("PageView", "showFile, count={}", files.size());
        List<BaseObject> pages = new ArrayList<>();
        for (Document2 file : files) {
            pages.addAll(file.getPages());
        }
        pager.clearPages();
        pageAdapter.setItems(pages);
        setCurrentPosition(0);
        onPageChanged(0);
        if (isSelectMode()) {
            actionPanel.showThumbnails();
        }
    }

    @Override
    public void confirmMoveFile(String destName, Folder destFolder, Document2 doc, boolean isMove) {
        setSignMenuEnabled(true);
        String title = isMove ? AppContext.getString(StringRes.move_file_title) : AppContext.getString(StringRes.copy_file_title);
        String message = isMove ? AppContext.getString(StringRes.move_file_message) : AppContext.getString(StringRes.copy_file_message);
        AlertBuilder builder = new AlertBuilder(getContext());
        builder.setTitle(title).setMessage(message).setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.confirm, (dialog, which) -> confirmMove(destName, destFolder, doc, dialog, which));
        builder.show();
    }

    @Override
    public void setEditable(boolean editable) {
    }

    /**
     * The current page is told it is being left before the pager moves. On the first page nothing
     * moves and only a warning is logged.
     */
    @Override
    public void onPrevPage() {
        if (pager.getCurrentItem() > 0) {
            getPrimaryFragment().onLeave();
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    @Override
    public void removeView(View viewId) {
    }

    /**
     * Only acts while the input panel is visible. It restores the action bar, clears the text and
     * keyboard, and clears any image selection.
     */
    public void hideCommentInput() {
        if (commentInputPanel != null && commentInputPanel.getVisibility() == View.VISIBLE) {
            actionPanel.setActionBarVisible(true);
            commentInput.setText("");
            AndroidUtils.hideKeyboard(getHostActivity(), commentInput);
            commentInputPanel.setVisibility(View.GONE);
            if (getPrimaryFragment().getContentFragment() instanceof PageImageFragment) {
                ((PageImageFragment) getPrimaryFragment().getContentFragment()).clearSelection();
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return pageController.hasPermission(permission);
    }

    @Override
    public void releaseView(View viewId) {
    }
}
