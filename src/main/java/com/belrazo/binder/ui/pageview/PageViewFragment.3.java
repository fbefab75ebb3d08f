package com.belrazo.binder.ui.pageview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import adapter.MemberAdapter;
import adapter.PagePreviewAdapter;
import api.ApiCallback;
import appres.AppAttrs;
import appres.AppDelegate;
import appres.AppDimens;
import appres.AppDrawables;
import appres.AppFeatures;
import appres.AppLayouts;
import appres.AppStrings;
import binder.BinderPresenter;
import callbacks.ChoiceCallback;
import callbacks.StampCallback;
import capture.CaptureListener;
import app.color.ThemeColors;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PageLayer;
import app.chat.ChatController;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.ActionDialog;
import com.belrazo.binder.ui.common.ContainerActivities;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.ConnectivityUtils;
import com.belrazo.binder.ui.util.NavigationUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import config.AppConfig;
import dialog.AlertBuilder;
import feature.FeatureManager;
import folder.SelectFolderFragment;
import java.util.List;
import meet.MeetSession;
import model.BinderEntity;
import model.BinderFile;
import model.BinderFolder;
import model.BinderMember;
import app.model2.BinderPage;
import model.SignData;
import model.SignatureFile;
import organization.OrgManager;
import pagemode.PageModeManager;
import parcel.ParcelUtils;
import presenter.PageBaseView;
import presenter.PageDetailPresenter;
import presenter.PageDetailView;
import presenter.PageListView;
import recorder.PageRecorder;
import recorder.SimplePageRecorder;
import resutil.ResourceUtils;
import result.ResultData;
import screenrecorder.ScreenPageRecorder;
import sharing.SharingController;
import signer.SignerUtils;
import signing.SignProvider;
import signrequest.SignRequestFragment;
import users.UserRepository;
import util.BinderUtils;
import util.FileActionPermissions;
import util.MentionUtils;
import util.SignAlerts;
import util.SignFileUtils;
import util.TaskUtils;
import util.UploadLimits;

public class PageViewFragment extends BasePageViewFragment
        implements PageBaseView, PageListView, PageDetailView, ActionDialog.ActionListener,
        MemberAdapter.OnMemberClickListener, PageRecorder.Listener, FloatingWindowService.Listener,
        CaptureListener, PageLayer.OnLayerListener {
    private static final int ACT_MOVE_FILE = 126;
    protected MemberAdapter memberAdapter;
    PageDetailPresenter presenter;
    private PageRecorder recorder; // the video recorder
    protected PageDetailActionPanel actionPanel;
    protected MenuItem doneMenuItem;
    private PagePreviewAdapter pagePreviewAdapter;
    private UserRepository userRepository;
    protected androidx.appcompat.app.a_2 actionBarHelper;
    private View footerView;
    private TextView titleView;
    private ChatController chatController;
    private final Handler handler = new Handler();
    /**
     * Until this is true, the screen recorder is never created and capture permission is not
     * requested.
     */
    private boolean recordingSupported = false;

    /**
     * Set after a move or delete is started on the current file.
     */
    private boolean fileChanged = false;

    private StampCallback stampCallback;
    private ChoiceCallback choiceCallback;

    private SharingController sharingController;
    private MeetSession meetSession;

    private RecordService recordService;

    private FloatingWindowService floatingWindowService;
    private ServiceConnection floatingServiceConnection;

    private CameraView cameraView = null;

    /**
     * This stays -1 until a transcript sequence is known. It is passed as is to openTranscript.
     */
    private long transcriptSequence = -1;

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        if (recordingSupported) {
            if (FeatureManager.getInstance().isEnabled(AppFeatures.SCREEN_CAPTURE)) {
                // The capture-permission result comes back to onActivityResult with request code
                // 129. The other two branches start recording at once, with no projection
                // permission.
                startActivityForResult(((MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                        .createScreenCaptureIntent(), 129);
            } else {
                startRecording(true);
            }
        } else {
            startRecording(true);
        }
    }

    private void checkUploadLimit(List list, BinderFolder folder) {
        // When the selection exceeds the upload limit, the target folder is opened in the chat
        // instead.
        if (!UploadLimits.check(getContext(), list.size())) {
            chatController.openFolder(folder.getFolderPath());
        }
    }

    /**
     * Opens the create sign screen if signing is possible, otherwise shows an alert.
     */
    private void openCreateSign() {
        if (presenter != null) {
            if (presenter.canSign()) {
                // The sign file id comes from the presenter, and the fragment's arguments are
                // passed through to the create sign screen.
                Intent intent = CreateSignActivity.createIntent(0, requireContext(), binderObject.getBinderId(),
                        presenter.getSignFile().getId(), getArguments());
                startActivity(intent);
            } else {
                new AlertBuilder(requireActivity()).setTitle(AppStrings.cannot_sign_title).setMessage(AppStrings.cannot_sign_message)
                        .setCancelable(false).setPositiveButton(AppStrings.ok, null).show();
            }
        }
    }

    private void onSaveSignatureConfirmed(String text, SignData image, BinderFile result, DialogInterface dialog, int which) {
        // The done item is disabled before the save starts, so it cannot be tapped again while the
        // signature is being saved.
        setDoneMenuEnabled(false);
        presenter.saveSignature(text, image, result);
    }

    private void moveFileToFolder(BinderFile originFile) {
        if (originFile == null)
            return;
        // The file is marked changed before the folder picker opens, even if the move is later
        // cancelled.
        fileChanged = true;
        Bundle bundle = new Bundle();
        // source binder id
        bundle.putString("sourceBoardId", binderObject.getObjectId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binderObject.getUserBinder());
        bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        EntityVO entityVo = new BinderFileVO();
        entityVo.setItemId(originFile.getId());
        entityVo.setObjectId(originFile.getObjectId());
        bundle.putParcelable("entity", ParcelUtils.wrap(entityVo));
        // The picker gets ACT_MOVE_FILE as the action id and opens straight on folder selection,
        // showing folders only.
        bundle.putInt("action_id", ACT_MOVE_FILE);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        NavigationUtils.showFragment(m2(), ContainerActivities.get(8), SelectFolderFragment.class.getName(), bundle,
                "SelectFolderFragment");
    }

    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            if (floatingServiceConnection != null) {
                // Detach before unbinding. The connection is then cleared so a second call does
                // not unbind again, since unbindService throws for a connection that is not bound.
                floatingWindowService.detach();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            // The service is stopped even when no connection was held.
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    private void reattachPagerAdapter() {
        // Setting the same adapter again makes the pager drop and re-create its page views.
        viewPager.setAdapter(pagerAdapter);
    }

    private void onMoreActionItemClick(int id) {
        switch (id) {
            case -10:
                showAllComments();
                break;
            case 0:
                renameEntity(getCurrentEntity());
                break;
            case 1:
                BinderEntity fileItem = getCurrentEntity();
                BinderFile file = null;
                // Page and file actions act on the file. A page resolves to its owning file, and
                // any other entity passes null.
                if (fileItem instanceof BinderPage) {
                    file = ((BinderPage) fileItem).getFile();
                } else if (fileItem instanceof BinderFile) {
                    file = (BinderFile) fileItem;
                }
                openFileDetails(file);
                break;
            case 2:
                BinderEntity pageItem = getCurrentEntity();
                if (pageItem instanceof BinderPage) {
                    editPage((BinderPage) pageItem);
                }
                break;
            case 3:
                shareEntity(getCurrentEntity());
                break;
            case 4:
                deleteEntity(getCurrentEntity());
                break;
            case 5:
                downloadEntity(getCurrentEntity());
                break;
            case 8:
                startMeeting();
                break;
            case 9:
                showAddToDoDialog(getCurrentEntity());
                break;
            case 10:
                TaskUtils.createTaskFromPage((BinderPage) getCurrentEntity());
                break;
            case 11:
                copyToCloud(false);
                break;
            case 13:
                showOcr();
                break;
            case 15:
                BinderEntity item = getCurrentEntity();
                BinderFile originFile = null;
                if (item instanceof BinderPage) {
                    // The selected item is a page, get its file
                    originFile = ((BinderPage) item).getFile();
                } else if (item instanceof BinderFile) {
                    originFile = (BinderFile) item;
                }
                moveFileToFolder(originFile);
                break;
            case 16:
                requestTranscript();
                break;
            case 17:
                AppDelegate.openTranscript(binderObject.getObjectId(), transcriptSequence, null);
                break;
            case 18:
                BinderEntity unarchiveItem = getCurrentEntity();
                BinderFile unarchiveFile;
                if (unarchiveItem instanceof BinderPage) {
                    unarchiveFile = ((BinderPage) unarchiveItem).getFile();
                } else {
                    unarchiveFile = (BinderFile) unarchiveItem;
                }
                // The flag is true when the file has no archive id. A page is resolved to its file
                // first.
                boolean empty = TextUtils.isEmpty(unarchiveFile.getArchiveId());
                presenter.toggleArchive("file", unarchiveFile.getId(), empty);
                break;
            case 19:
                BinderEntity taskPage = getCurrentEntity();
                BinderFile taskFile = null;
                if (taskPage instanceof BinderFile) {
                    taskFile = (BinderFile) taskPage;
                } else if (taskPage instanceof BinderPage) {
                    taskFile = ((BinderPage) taskPage).getFile();
                }
                // Without a resolvable file, the new action screen is not opened. Case 20 follows
                // the same rule with type 20 instead of 10.
                if (taskFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                Intent intent = NewActionActivity.createIntent(requireContext(), binderObject.getObjectId(), 10, taskFile);
                startActivity(intent);
                break;
            case 20:
                BinderEntity notePage = getCurrentEntity();
                BinderFile noteFile = null;
                if (notePage instanceof BinderFile) {
                    noteFile = (BinderFile) notePage;
                } else if (notePage instanceof BinderPage) {
                    noteFile = ((BinderPage) notePage).getFile();
                }
                if (noteFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                Intent tIntent = NewActionActivity.createIntent(requireContext(), binderObject.getObjectId(), 20, noteFile);
                startActivity(tIntent);
                break;
            case 21:
                BinderEntity entity = getCurrentEntity();
                if (entity instanceof BinderPage) {
                    String sourceLink = ((BinderPage) entity).getSourceUrl();
                    if (sourceLink != null) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceLink));
                        // The link opens only if some activity can handle it, which avoids an
                        // ActivityNotFoundException.
                        if (m2() != null && link.resolveActivity(m2().getPackageManager()) != null) {
                            startActivity(link);
                        }
                    }
                }
                break;
            case 22:
                showPageNotes();
                break;
            default:
                break;
        }
    }

    private void stopFullScreenCamera(boolean stopVideo) {
        Log.i("PageView", "stopFullScreenCamera");
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            // Camera stop errors are only logged, so setFullScreenCamera(null) always runs.
            try {
                panel.stopCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFullScreenCamera(null);
    }

    private void onDeleteFileConfirmed(BinderEntity entity, DialogInterface dialog, int which) {
        BinderFile fileObj = null;
        // Only pages and files resolve to a file. Anything else reaches deleteFile as null.
        if (entity instanceof BinderPage) {
            fileObj = ((BinderPage) entity).getFile();
        } else if (entity instanceof BinderFile) {
            fileObj = (BinderFile) entity;
        }
        // The file is marked changed only when a presenter exists to run the delete.
        if (presenter != null) {
            fileChanged = true;
            presenter.deleteFile(fileObj);
        }
    }

    private void onSignFileMenuItemClick(int id) {
        switch (id) {
            case -10:
                showAllComments();
                break;
            case 0:
                renameEntity(presenter.getSignFile());
                break;
            case 4:
                deleteEntity(presenter.getSignFile());
                break;
            case 5:
                downloadEntity(presenter.getSignFile());
                break;
            case 11:
                // A file not yet signed into another one, and of unknown origin, needs the user to
                // pick a destination. Any other file is copied directly.
                if (TextUtils.isEmpty(presenter.getSignFile().getSignedFileId())) {
                    if (SignFileUtils.hasUnknownOrigin(presenter.getSignFile()))
                        chooseCopyDestination();
                    else
                        copyToCloud(false);
                } else {
                    copyToCloud(false);
                }
                break;
            case 12:
                // Signing request.
                BinderFileVO bfVO = new BinderFileVO();
                bfVO.copyFrom(presenter.getSignFile());
                bfVO.setSignFile(true);
                // The fragment's arguments are copied, then the sign file and binder are added as
                // parcelable VOs for the signing request screen.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(bfVO));
                UserBinderVO ubVO = new UserBinderVO();
                ubVO.copyFrom(binderObject.getUserBinder());
                bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(ubVO));
                NavigationUtils.startFragment(getContext(), ContainerActivities.get(8), SignRequestFragment.class, bundle);
                break;
            case 17:
                AppDelegate.openTranscript(binderObject.getObjectId(), transcriptSequence, null);
                break;
            case 18:
                SignatureFile signFile = presenter.getSignFile();
                // The flag is true when the sign file has no archive id.
                boolean empty = TextUtils.isEmpty(signFile.getArchiveId());
                presenter.toggleArchive("signature", signFile.getId(), empty);
                break;
        }
    }

    private void startPageRecorder(final int requestCode) {
        if (recordingSupported) {
            if (FeatureManager.getInstance().isEnabled(AppFeatures.SCREEN_CAPTURE)) {
                // The screen recorder needs the display density. Without screen capture, a
                // SimplePageRecorder is used instead.
                DisplayMetrics metrics = new DisplayMetrics();
                m2().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                recorder = new ScreenPageRecorder(getContext(), metrics.densityDpi);
                ((ScreenPageRecorder) recorder).setRecordService(recordService);
            } else {
                recorder = new SimplePageRecorder(getContext());
            }
        }
        // The listener is set before recording is flagged on the presenter. The recorder is then
        // bound to the pager and given the current mode and camera view.
        recorder.setListener(this);

        PageDetailPresenter controller = presenter;
        if (controller != null)
            controller.setRecording(true);

        recorder.attachViewPager(viewPager);

        String currentMode = getCurrentMode();
        recorder.setMode(currentMode);
        recorder.setCameraView(cameraView);
    }

    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        // Posted to the handler so the sign status is applied after the current callback returns,
        // on the handler's thread.
        handler.post(() -> applySignStatus());
    }

    /**
     * Shows the sign alert for the current page or file.
     */
    private void showSignAlert(boolean isUnSignedFile, final int actionId) {
        BinderEntity entity = getCurrentEntity();
        if (PageModeManager.getInstance().getMode() == 3) {
            // in sign mode, use the sign file or the file it was signed into
            SignatureFile signFile = presenter.getSignFile();
            entity = signFile;
            String signFileId = signFile.getSignedFileId();
            if (!TextUtils.isEmpty(signFileId)) {
                // When the sign file was already signed into another file, that file is addressed
                // by a new BinderFile that carries only the signed file id and the sign file's
                // object id.
                BinderEntity signFileVO = new BinderFile();
                signFileVO.setId(signFileId);
                signFileVO.setObjectId(entity.getObjectId());
                entity = signFileVO;
            }
        }

        if (entity != null) {
            // These are separate checks, not else-if. An entity matching both types would show
            // both alerts.
            if (entity instanceof BinderPage) {
                SignAlerts.showPageSignAlert(m2(), (BinderPresenter) presenter, (BinderPage) entity,
                        new PageSignCallback(this, entity));
            }

            if (entity instanceof BinderFile) {
                if (isUnSignedFile) {
                    SignAlerts.showUnsignedFileAlert(m2(), (BinderPresenter) presenter, (SignatureFile) entity,
                            new UnsignedFileSignCallback(this, entity));
                } else {
                    SignAlerts.showSignedFileAlert(m2(), (BinderPresenter) presenter, (BinderFile) entity,
                            new SignedFileCallback(this, entity));
                }
            }
        }
    }

    /**
     * Shows the "sign" menu items
     */
    private void showSignFileMenu(View parent, boolean myPage) {
        SignatureFile file = presenter.getSignFile();
        FileActionPermissions validator = new FileActionPermissions(binderObject, presenter.getUserRole());
        PopupMenu popup = new PopupMenu(m2(), parent);
        Menu menu = popup.a();
        menu.add(Menu.NONE, -10, Menu.NONE, AppStrings.comments);
        menu.add(Menu.NONE, 12, Menu.NONE, AppStrings.request_signatures);
        // Comments and signature requests are always listed. Rename and copy appear only when both
        // the file and the user's role permit them. These ids match the cases of
        // onSignFileMenuItemClick.
        if (SignFileUtils.isRenamable(file) && validator.canRename()) {
            menu.add(Menu.NONE, 0, Menu.NONE, AppStrings.rename);
        }

        if (SignFileUtils.isCopyable(file) && validator.canCopy()) {
            menu.add(Menu.NONE, 11, Menu.NONE, AppStrings.copy);
        }
        popup.setOnMenuItemClickListener(item -> onSignMenuItemClick(item));
        popup.g();
    }

    private void updatePagerTopMargin() {
        ((LinearLayout.LayoutParams) viewPager.getLayoutParams()).topMargin = (int) getResources().getDimension(AppDimens.page_top_margin);
    }

    private void selectFirstMember(boolean editable) {
        if (memberAdapter != null) {
            BinderMember attendee = memberAdapter.getMember(0);
            // The first member is auto-selected only in editable mode and only if the adapter has
            // one.
            if ((attendee != null) && editable) {
                onMemberClick(attendee, 0, false);
            }
        }
    }

    private void onNoteFocusChanged(View v, boolean visiable) {
        if (m2() != null) {
            // While the note editor is visible, the window resizes so the editor stays above the
            // keyboard. Otherwise it pans.
            if (visiable)
                m2().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            else
                m2().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void onSignButtonClick(final View a) {
        // Nothing happens without a network connection.
        if (!ConnectivityUtils.checkNetwork(getContext()))
            return;

        // Unsaved annotations are saved before the sign options open, so signing starts from the
        // saved state. On failure the progress is hidden and the options are not shown.
        if (!getAnnotationController().hasUnsavedChanges()) {
            showSignOptions(a);
        } else {
            showProgress();
            getAnnotationController().saveChanges(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    showSignOptions(a);
                }

                @Override
                public void onError(int i, String s) {
                    hideProgress();
                    onSaveFailed();
                }
            });
        }

    }

    private boolean onNoteEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (presenter != null) {
                // The editor's tag holds the tap position as floats "x" and "y". The cast
                // truncates, so 12.7 becomes 12.
                Bundle noteData = (Bundle) v.getTag();
                BinderPage p = new BinderPage();
                p.setObjectId(binderObject.getObjectId());
                p.setId(getCurrentEntity().getId());
                String note = ((android.widget.EditText) v).getText().toString();
                // An empty note sends nothing and leaves the editor open.
                if (!TextUtils.isEmpty(note)) {
                    presenter.addTextNote(p, (int) noteData.getFloat("x"), (int) noteData.getFloat("y"), note, null, 0L,
                            MentionUtils.parse(note, userRepository.getCurrentUser(), binderObject.getUserBinder()));
                    hideNoteEditor();
                }
            }
        }
        // Returning false leaves the action unconsumed, even after a send.
        return false;
    }

    private void setDoneMenuEnabled(boolean enabled) {
        if (enabled) {
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                actionBarHelper.y(true);
                Drawable icon = ResourceUtils.getDrawable(AppDrawables.ic_home_indicator);
                // The multiply color keeps only the alpha channel, so the icon's own RGB is
                // dropped and replaced by the enabled theme color.
                icon.setColorFilter(new LightingColorFilter(-16777216,
                        ThemeColors.getColor(requireContext(), AppAttrs.icon_color_enabled, 0)));
                actionBarHelper.x(icon);
                doneMenuItem.setActionView(null);
            }
        } else {
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(false);
                actionBarHelper.y(false);
                Drawable icon = ResourceUtils.getDrawable(AppDrawables.ic_home_indicator);
                // 26 of 255 is about 10% opacity. This dims the home indicator while the done item
                // shows progress.
                icon.setAlpha(26);
                icon.setColorFilter(new LightingColorFilter(-16777216,
                        ThemeColors.getColor(requireContext(), AppAttrs.icon_color_disabled, 0)));
                actionBarHelper.x(icon);
                // While disabled, the done item shows a progress view. Enabling it passes null to
                // remove the view again.
                doneMenuItem.setActionView(AppLayouts.menu_progress);
            }
        }
    }

    private void showAddToDoDialog(BinderEntity entity) {
        ActionDialog.Builder iab = new ActionDialog.Builder(m2());
        iab.setTitle(ResourceUtils.getString(AppStrings.add_to_do));
        iab.setListener(this);
        iab.setPositiveButton(ResourceUtils.getString(AppStrings.add), this);
        iab.setNegativeButton(ResourceUtils.getString(AppStrings.cancel), this);
        iab.setCancelable(false);

        Bundle data = new Bundle();
        // Only a page or a file is put in the extras. For any other entity the dialog gets an
        // empty bundle. This fragment listens to both buttons.
        if (entity instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setItemId(entity.getId());
            page.setObjectId(entity.getObjectId());
            data.putParcelable("entity", ParcelUtils.wrap(page));
        } else if (entity instanceof BinderFile) {
            EntityVO binderFile = new BinderFileVO();
            binderFile.setItemId(entity.getId());
            binderFile.setObjectId(entity.getObjectId());
            data.putParcelable("entity", ParcelUtils.wrap(binderFile));
        }

        iab.setExtras(data);
        super.showDialog(iab.build(), "add_to_do_dlg");
    }

    private void restorePagerAdapter() {
        viewPager.setAdapter(pagerAdapter);
    }

    private void updateSignFileActions(final SignatureFile file) {
        // Comment-only mode takes precedence over every other sign action update.
        if (binderObject.isCommentOnly()) {
            setCommentOnlyMode(true);
        } else {
            int status = file.getSignStatus();
            BinderMember binderMember = file.getSigner();
            // Recording is offered only when the signer is still a member, is the current user,
            // and the status is 20. canRecord() then has the final say.
            if (binderMember != null && !binderMember.isRemoved()
                    && SignerUtils.isMyself(binderMember) && status == 20) {
                actionPanel.setRecordEnabled(canRecord());
            } else {
                actionPanel.setRecordEnabled(false);
            }
            refreshActionPanel();
        }
    }

    private boolean isVideoRecordAllowed() {
        MeetSession hostSession = meetSession;
        // Recording needs all of these: no meeting or being its host, no binder restriction,
        // recording available, and the organization setting.
        if ((hostSession == null) || hostSession.isHost()) {
            if (!BinderUtils.isRecordingRestricted(binderObject)) {
                if (isRecordingAvailable()) {
                    boolean attendeeVideoRecordAllowed = OrgManager.getInstance().getOrgConfig().isVideoRecordAllowed();
                    return attendeeVideoRecordAllowed;
                }
            }
        }

        return false;
    }

    /**
     * Processes user's choice from the "select to do" dialog.
     */
    private void onChoiceResult(ResultData result) {
        // Results that are not OK, or that arrive with no callback registered, are ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (choiceCallback != null) {
                choiceCallback.onChoice(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    private void onSignConfirmAction(final View parent, final boolean handled, final boolean checked, final String position) {
        ((SignProvider) AppDelegate.getSignProvider()).onSignConfirmed();
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", Boolean.valueOf(handled), Boolean.valueOf(checked));
        // checked means self-sign. A page is signed through its owner file, and any other target
        // is ignored.
        if (checked) {
            // self sign
            if (presenter != null) {
                BinderEntity entity = getAnnotationController().getSignTarget();
                if (entity instanceof BinderPage) {
                    presenter.signFile(((BinderPage) entity).getOwnerFile(), position);
                } else if (entity instanceof BinderFile) {
                    presenter.signFile((BinderFile) entity, position);
                }
            }
        } else {
            // navigate to sign editor
            Runnable navigator = () -> openSignEditor(position);
            // If the caller already handled the confirmation, go to the sign editor directly.
            // Otherwise ask first, and navigate only on the positive button.
            if (handled) {
                navigator.run();
            } else {
                new AlertBuilder(requireActivity()).setMessage(AppStrings.sign_confirm_message)
                        .setCancelable(false).setNegativeButton(AppStrings.cancel, null)
                        .setPositiveButton(AppStrings.sign, (dialog, which) -> runOnConfirm(navigator, dialog, which)).show();
            }
        }
    }

    /**
     * Updates the page indicator of the bottom panel.
     */
    private void updatePageIndicator() {
        int pageNum = this.viewPager.getCurrentItem();
        int pageCount = this.pagerAdapter.getCount();

        BinderEntity entity = this.pagerAdapter.getEntity(pageNum);
        if (entity instanceof BinderPage) {
            BinderFile f = ((BinderPage) entity).getFile();

            if ((f != null) && f.getPageCount() > 0) {
                // For a page, the indicator counts within its file rather than across the pager.
                // For a file of 5 pages with this page third, indexOf gives 2 and the text reads
                // "3" of 5. If the page is missing from getPages(), indexOf gives -1 and the text
                // shows 0.
                pageNum = f.getPages().indexOf(entity);
                pageCount = f.getPageCount();
            }
            actionPanel.setPageNavigationEnabled(true);
        } else {
            actionPanel.setPageNavigationEnabled(false);
        }

        // The offset depends on the page mode. Modes 2 and 1 use fixed dimensions. Otherwise it
        // uses the footer height, but only when the footer is shown.
        int heightOffset = 0;
        if (PageModeManager.getInstance().getMode() == 2) {
            heightOffset = ResourceUtils.getDimensionPixelSize(AppDimens.page_indicator_offset);
        } else if (PageModeManager.getInstance().getMode() == 1) {
            heightOffset = ResourceUtils.getDimensionPixelSize(AppDimens.page_indicator_offset_small);
        } else {
            if ((footerView != null) && footerView.isShown()) {
                heightOffset = footerView.getMeasuredHeight();
            }
        }

        // pageNum is zero-based, hence the +1. Passing pageCount != 1 lets the panel treat a
        // single page differently.
        String pageInfo = getString(AppStrings.page_indicator, pageNum + 1, pageCount);
        actionPanel.setPageInfo(pageInfo, pageCount != 1, heightOffset);

        if (presenter.getSignFile() != null) {
            actionPanel.setPagePosition(pageNum, pageCount);
        }
    }

    private boolean isAnnotationAllowed() {
        // When recording is not available, annotation is never allowed, whatever the lock state.
        if (isRecordingAvailable()) {
            if (presenter != null) {
                return !presenter.isAnnotationLocked();
            } else {
                // Without a presenter, the app-wide lock setting decides.
                return !AppConfig.isAnnotationLocked();
            }
        }
        return false;
    }

    private void onStampResult(ResultData result) {
        // Results that are not OK, or that arrive with no callback registered, are ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (stampCallback != null) {
                stampCallback.onStampSelected(result.getData().getStringExtra("extra_arg_stamp_path"));
            }
        }
    }
}
