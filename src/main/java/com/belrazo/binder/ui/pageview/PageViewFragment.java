/*
 * Shows a binder's pages and files in a pager and drives what the user does on the page shown:
 * annotation tools, comments, sign-field placement and e-signing, sharing, download, camera and
 * recording, and many dialogs. The presenter pageController is created in onCreate and attached in
 * onViewCreated; it performs the file actions and answers through the BinderActionsView callbacks
 * implemented here. onPageSelected refreshes the subtitle, action panel buttons and page indicator
 * for each page, and posts afterPageSelected and folder expansion. Sign state lives in the
 * Analytics singleton: the menus, checkButtons, updateSignState and the sign flows read its mode
 * (0 to 4) and sign stage, and clearSignState resets it when the screen closes. LoadingDialog
 * dialogs are told apart by tag: onCreateContentView builds their input views and
 * handleDialogResult acts on their answers, while work posted to handler is dropped in onDestroy.
 */
package com.belrazo.binder.ui.pageview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import annotation.tools.AnnotationToolsFragment;
import com.belrazo.meetsdk.ApiCallback;
import app.R;
import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;
import app.binder.select.BinderListFragment;
import app.camera.CameraController;
import app.chat.ChatController;
import app.chat.ChatImpl;
import app.color.ThemeColors;
import app.core.ObjectCache;
import app.decline.DeclineFragment;
import app.event.BusEvent;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media.VideoSaveFragment;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.PositionComment;
import app.model2.SignatureElement;
import app.model2.PageElement;
import app.model2.SigneeElements;
import app.interactor.SignatureInteractorImpl;
import app.model2.Submission;
import app.model2.User;
import app.model2.UserBinder;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.Placeholders;
import app.res.PluralsRes;
import app.res.ResIds;
import app.res.StringRes;
import app.res.ViewIds2;
import app.settings.ConfigManager;
import app.util.progress.ProgressListener;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.UserCapUtil;
import app.util2.DisplayNameUtils;
import app.util2.DownloadTracker;
import app.util2.FileActionRules;
import app.util2.FileOpener;
import app.util2.FilePermissions;
import app.util2.FileRules;
import app.util2.MemberListUtils;
import app.util2.SignAction;
import app.util2.ToastUtil;
import app.util2.UriHelper;
import app.util2.ViewModelFactory;
import app.util2.WorkflowUtil;
import app.workspace.AclManager;
import app.workspace.MepCoreManager;
import appres.AppAttrs;
import appres.AppDelegate;
import appres.AppDimens;
import appres.AppDrawables;
import appres.AppFeatures;
import appres.AppLayouts;
import appres.AppStrings;
import attachment.ChoiceListFragment;
import core.BinderEvents;
import base.PdfViewerFragment;
import binder.filepreview.BinderActionsController;
import binder.filepreview.BinderActionsView;
import binder.filepreview.FilePreviewFragment;
import binder.filepreview.FlagListener;
import binder.filepreview.MeetUiCallbacks;
import chat.Chat;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.MemberProfileDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import app.util2.Preferences;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageView;
import com.belrazo.binder.ui.page.image.PageImageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.WebNoteEditor;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.binder.ui.widget.ComposerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import config.AppConfig;
import core.AppContext;
import dialog.AlertDialogBuilder;
import drawing.DrawEvent;
import drawing.DrawTool;
import entity.PageAccess;
import com.belrazo.binder.ui.pageview.sign.ESignViewFragment;
import feature.FeatureToggles;
import feed.FeedInfo;
import files.FileUtil;
import file.browser.AttachmentCallbacks;
import file.browser.FileInfoFragment;
import fileupload.UploadingFileManager;
import folder.SelectFolderFragment;
import form.ChoiceSet;
import form.StampItem;
import helper.ActionBuilder;
import item.BinderItem;
import layer.LayerHolder;
import listener.ChatListener;
import loading.ParcelWrapper;
import loading.ParcelWrapperImpl;
import com.belrazo.meetsdk.MeetSession;
import mention.Member;
import binder.filepreview.PagerPresenter;
import app.model2.Document3;
import model.SignStatus;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import mvp.ObjectPresenter;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;
import parcel.ParcelUtil;
import recorder.PageRecorder;
import recorder.SimplePageRecorder;
import androidx.activity.result.ActivityResult;
import screenrecorder.ScreenPageRecorder;
import session.SessionCache;
import sharing.SharingController;
import sheet.ActionSheetListener;
import sign.SignHelper;
import signing.SignProvider;
import app.attachment.SelectSignersFragment;
import attachment.AttachmentSource;
import resource.Resource;
import text.NameFormatter;
import users.UserRepository;
import util.BinderUtils;
import util.MentionUtils;
import util.SignAlerts;
import util.SignFileUtils;
import util.TaskUtils;
import util.UploadLimits;
import app.util2.BitmapUtils;
import app.util2.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.List;

/**
 * Display the selected file
 *
 */
public class PageViewFragment extends BasePageViewFragment implements MeetUiCallbacks, FlagListener, BinderActionsView,
        LoadingDialog.OnButtonClickListener,
        LoadingDialog.ContentViewProvider,
        ThumbnailAdapter.OnItemSelectedListener,
        CameraController.CameraListener,
        FloatingWindowService.Listener,
        ProgressListener,
        PositionCommentLayer.DragListener,
        PageRecorder.Listener,
        View.OnDragListener {

    private static final String TAG = "PageView";
    /**
     * Request code passed to permissionHelper by requestImageCapture; onRecordRequested passes the
     * same value, 20160, written as a literal, so both permission requests share one code.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 20160;
    /**
     * Request code of the recording permission request in setRecordingEnabled; REQUEST_CODE_FILE,
     * used by onStopSharing, holds the same value 20190.
     */
    private static final int REQUEST_CODE_PICK_VIDEO = 20190;

    /**
     * Holds a person's name rather than an id: updateTitleFor and the decline button store the
     * sign file creator's display or short name, startSigning the owner's short name.
     * onSignFileSaved only tests whether it is empty.
     */
    private String binderId;
    // The UI components
    private View emptyView;
    /**
     * Horizontal thumbnail strip set up in onViewCreated; showSignaturePages hides it when the
     * signature pages are selected.
     */
    protected RecyclerView pageList;
    /**
     * Lists signees while signing: showSignaturePages and refreshSignees fill it with the sign
     * file's ordered signees, and a selection in it comes back through onSelected. resolveBinder
     * sets a binder filter on it, so it must exist before that runs.
     */
    protected ThumbnailAdapter pageAdapter;
    protected LinearLayout actionButtonsLayout;
    private LinearLayout bottomButtonsLayout;
    /**
     * The sign bar button bound in bindViews. updateSignProgress labels it Done or Next, and
     * onClick compares its label with the sign feature name to choose between starting preparation
     * and finishing signing.
     */
    private MaterialButton actionButton;
    /**
     * Shows the sign progress text that updateSignProgress builds from the user's signed count and
     * the signatures left.
     */
    private TextView titleView;

    /**
     * The presenter for the file actions, created and initialised with binderObject in onCreate,
     * attached to this view in onViewCreated, detached in onDestroyView and set to null in
     * onDestroy. Several callers cast it to AttachmentCallbacks or ObjectPresenter, so the
     * instance must implement those types.
     */
    BinderActionsController pageController;
    /**
     * Inflated from the action panel stub in onViewCreated and set to null in onDestroy; many
     * methods call it without a null check, so they rely on running in between.
     */
    protected PageDetailActionPanel actionPanel;
    /**
     * Hint line of the mandatory-read bar, set by updateMandatoryReadBar.
     */
    private TextView statusText;
    /**
     * Shows how many signatures are still to come, as a plural string from updateSignProgress.
     */
    private TextView counterText;
    // Record
    private RecordService recordService;
    /**
     * Exit confirmation built by confirmExit on its first call and reused afterwards, so its texts
     * stay those of that first call.
     */
    private AlertDialog confirmDialog;

    // State variables.
    private boolean annotationRunning = false;
    /**
     * Read from the extra_can_do_position_comments argument in onViewCreated. getCurrentMode gives
     * the recorder "video" while it is set, and canStartCamera lets the camera start while
     * annotationRunning is set only when it is.
     */
    private boolean cameraReady;
    /**
     * Read from extra_is_show_more_button; refreshToolbar and onCreateOptionsMenu show or hide the
     * action_more item held in deleteMenuItem by it.
     */
    private boolean doneMenuVisible = true;
    /**
     * Set true in onCreate. setRecordingEnabled does nothing while it is false; it also decides
     * whether disableView binds the record service, whether cameras stop on reset and whether the
     * panel offers video clips.
     */
    private boolean autoStartPending = false;
    /**
     * Read from show_options_menu; onCreateOptionsMenu inflates the page menu only when it is set,
     * so signMenuItem and deleteMenuItem stay null otherwise.
     */
    private boolean isFirstLoad = false;
    /**
     * Read from extra_is_from_transaction_overview; the more menu then adds its pin entry through
     * the later block and leaves out Restore.
     */
    private boolean isFromTransactionOverview = false;
    /**
     * Read from extra_is_transaction_tc for a mandatory-read view: the bottom bar with its close
     * button shows (updateMandatoryReadBar), the panel becomes view only, Back behaves differently
     * and every onPageAdded shows the document-changed notice.
     */
    private boolean isTransactionTc = false;

    /**
     * Page or file shown when the camera last closed (onCameraClosed); onVideoSaved attaches it to
     * the video save screen.
     */
    private BaseObject currentItem;
    /**
     * Member list of the cached chat controller, taken in onCreate; null when no controller is
     * cached, and canStartCamera, isSignatureAvailable and setFocusView then apply no chat
     * restriction.
     */
    private ChatListener chatHandle;
    /**
     * A member profile dialog; onItemsRemoved dismisses it when its user is among the removed
     * members.
     */
    private MemberProfileDialog primaryFragment;
    /**
     * The close-file confirmation from onBackPressed; while it is non-null Back builds no new one,
     * and onDialogDismiss clears it before the screen closes.
     */
    private AlertDialog alertDialog;
    private LoadingDialog clipPresenter;
    private SignFieldView stampDragView;
    /**
     * Panel holding the comment input; showCommentInput shows it, while hideCommentInput and
     * hideControls hide it.
     */
    private View commentInputPanel;
    private boolean trayBeforeComment; // the tools tray was open when the comment button was tapped
    /**
     * Its tag carries a Bundle with binderId, pageId, x and y set by showCommentInput;
     * onNoteEditorAction reads the point from it and updateCommentPosition moves it.
     */
    private EmojiconAutoMentionedTextView commentInput;


    /**
     * Its visibility is what isBottomPanelVisible reports, which onPageSelected checks before
     * enabling the view for a page and onSingleTapConfirmed before showing workflow actions.
     */
    private View bottomPanel;
    private SignFieldView checkboxDragView;
    private SignFieldView textDragView;
    /**
     * Stamp field waiting for the StampActivity result; onStampResult hands it the chosen stamp
     * path and leaves it set.
     */
    private StampItem pageInfoHolder;
    /**
     * True from a long press that starts a field drag until onFieldDropped; while set,
     * addSignFieldButtons keeps the current buttons and onDrag accepts the drag.
     */
    private boolean dragInProgress;
    /**
     * Filled in onCreate from page_field_names and passed with fieldValues to the presenter
     * (applyFilters, updateSignFile, finishSigning). applySelection parses its entries as colours
     * by signee index and loads signer_colors only while it is still null.
     */
    protected String[] fieldNames;
    /**
     * Counterpart of fieldNames from page_field_values; applySelection reads a signee's light
     * colour from it and loads signer_light_colors only while it is null.
     */
    private String[] fieldValues;

    /**
     * Choice field waiting for ChoiceListFragment's answer; onChoiceResult passes the choice on,
     * and the field stays set until openChoiceList replaces it.
     */
    private ChoiceSet dataModel;
    /**
     * Chat controller cached under the binder's object key in onCreate; checkUploadLimit opens
     * folders through it.
     */
    private ChatController chatController;
    /**
     * Root of the sign progress bar: updateSignProgress shows it, finishSigning and
     * hideSignatureHint hide it, and getSignBarHeight reports its height only while it is visible.
     */
    private ConstraintLayout constraintRoot;
    /**
     * Mandatory-read bar; updateMandatoryReadBar shows it only while isTransactionTc is set.
     */
    private View bottomBarView;
    private Button closeButton;
    /**
     * Support action bar of the panel's toolbar, set in onViewCreated only when the activity is an
     * AppCompatActivity; setSubtitleText, showPageSubtitle and setActionBarTitle skip their work
     * while it is null.
     */
    protected ActionBar actionBar;
    private SignFieldView dateDragView;
    private SignFieldView signatureDragView;
    private SignFieldView initialsDragView;

    /**
     * Current camera preview, kept in step with cameraController by setCameraView;
     * startPageRecorder hands it to the recorder.
     */
    private CameraView cameraView = null;
    private CameraController cameraController;
    /**
     * Camera chosen in onParticipantJoined; the camera permission grant and the overlay permission
     * result start the camera with it.
     */
    private int cameraId;

    /**
     * Mandatory-read settings read on first use from the MandatoryReadAttachmentVO.KEY argument;
     * the close button posts them with event 209 before the screen finishes.
     */
    private AttachmentSource mandatoryReadVO;
    /**
     * Set by showWhiteboardAnnotationTray; while set, hideView and showView drop the pending
     * upload of the shown page's file before the screen finishes.
     */
    private boolean isRecording;
    /**
     * Becomes 1 when onProgress stops a clip at its size limit and 0 again in unpinView.
     */
    private int recordingState = 0;
    /**
     * Sign progress bar; updateSignProgress sets its maximum to the remaining signature count
     * times 100.
     */
    private LinearProgressIndicator progressIndicator;
    private FloatingWindowService floatingService;
    /**
     * Created once by startFloatingCamera and reused; stopFloatingCamera unbinds it and sets it to
     * null so the next start builds a new one.
     */
    private ServiceConnection floatingServiceConnection;
    /**
     * Decides which camera the permission grant starts: full screen when set, floating otherwise.
     * onParticipantJoined sets it and setFullScreenCamera sets it from whether a view is given.
     */
    private boolean useFullScreenCamera = false;

    /**
     * Member adapter behind @-mentions in the comment and to-do inputs, filtered while a mention
     * is typed and refreshed by onBotsLoaded and onUsersUpdated.
     */
    private LayerHolder layerHolder;
    /**
     * View model observing this binder; its events drive the progress of the backup-user invite
     * and its member list can close the away alert.
     */
    private BinderViewModel binderViewModel;
    /**
     * Checks PDF passwords in validatePdfPassword; created in onCreate.
     */
    private ParcelWrapper loadingHelper;

    /**
     * Launches ChoiceListFragment for a choice field; the answer goes to onChoiceResult.
     */
    ActivityResultLauncher<Intent> captureLauncher;
    /**
     * Launches StampActivity; the answer goes to onStampResult.
     */
    private ActivityResultLauncher<Intent> pickLauncher;
    /**
     * Checked first by onBackPressed, where Back only clears it, and by onFilesUpdated, which
     * shows the thumbnails while it is set.
     */
    private boolean isSelectionMode = false;

    /**
     * Created with the looper of the thread that constructs the fragment; posted and delayed work
     * runs after the current pass, and cancelPendingTasks drops all of it in onDestroy.
     */
    private final Handler handler = new Handler();
    /**
     * Popup from showPageMenu or confirmDiscard; dismissPopups, the decline and cancel buttons and
     * onDestroyView close it.
     */
    private PopupWindow actionPopup;
    /**
     * The action_sign item found in onCreateOptionsMenu; refreshToolbar hides it, while
     * setDoneMenuEnabled and updateActionMenu change its state, title and action view.
     */
    protected MenuItem signMenuItem;
    /**
     * Holds the action_more item, the one that opens the page popup; refreshToolbar,
     * onCreateOptionsMenu, updateSignProgress and updateActionMenu control its visibility.
     */
    protected MenuItem deleteMenuItem;
    /**
     * Feed sequence of the page, -1 when none, from file_page_feed_sequence or the setter. When
     * set, the more menu leaves out create, delete, lock and similar entries and adds Restore, and
     * onMuteAll passes it to SignAction.
     */
    private long filePageFeedSequence = -1L;
    /**
     * Workflow step number, -1 while unknown: taken from workflow_step_position in onViewCreated
     * or computed once by setSubtitleText from the sign file.
     */
    private int lastPosition = -1;
    private SignFieldView fullNameDragView;

    /**
     * Bound in disableView while autoStartPending is set; onDestroy unbinds it when a service was
     * received and then drops the reference.
     */
    private ServiceConnection recordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            // The connection can complete after the activity died; the service is then not kept,
            // recordService stays null and a later screen-capture result starts nothing.
            if (PageViewFragment.this.getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            // The cast expects the binder handed out by RecordService.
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
     * Registered on the local broadcast manager in onCreate for action_kill_activity and
     * unregistered in onDestroy; a matching broadcast finishes the host activity.
     */
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    /**
     * Registering both launchers in the constructor meets the activity-result API's rule that
     * registration happen before the fragment passes its created state; the answers go to
     * onChoiceResult and onStampResult.
     */
    public PageViewFragment() {
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onChoiceResult(result));
        pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onStampResult(result));
    }

    /**
     * The checks run in order and the first match decides: archived, office closed or a completed
     * signature template forbid editing, a meet binder allows it, and otherwise the ACL decides.
     * Example: an archived meet binder is not editable, since the archive check comes first.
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

        return MepCoreManager.getInstance().getAclManager().canEdit();
    }


    private void openFile(String url, String mimeTypeOrName, int action) {
        FileOpener.open(getContext(), url, mimeTypeOrName);
    }

    /**
     * Open the Note Auto-Save settings activity
     */
    private void openNoteAutoSaveSettings() {
        // Only a BinderPage has auto-save settings; a file or an empty slot is only logged.
        BaseObject page = getCurrentPageItem();
        if (page instanceof BinderPage) {
            startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), (BinderPage) page));
        } else {
            Log.w(TAG, "openNoteAutoSaveSettings: invalid page type!");
        }
    }

    /**
     * Returns the controller's canWrite flag, or false when there is no controller.
     */
    private boolean isPageReady() {
        // canStartCamera, canSignNow, refreshPageDisplay (which hides the comment input when this
        // is false) and the annotation-dependent entries of the more menu rely on it; before
        // onCreate and after onDestroy the answer is false.
        if (pageController != null) {
            return pageController.canWrite();
        } else {
            return false;
        }
    }

    /**
     * The first signee's selection arrives here 50 ms late from onSelected and applies that
     * signee's colours and field buttons.
     */
    private void handleItemClick(Submission item, int position) {
        onItemClicked(item, position);
    }

    /**
     * In mode 0 a page opens its own file, in any other mode its sign file (getBinder) with the
     * sign flag; a Document2 item opens itself. The binder VO is added to the bundle only when the
     * preview actually opens.
     */
    private void openFileInBinder() {
        BaseObject file = getCurrentPageItem();
        BinderFileVO vo = new BinderFileVO();
        Document2 document = null;
        Bundle bundle = null;
        if (file instanceof BinderPage) {
            bundle = new Bundle();
            if (Analytics.getInstance().getMode() == 0) {
                document = ((BinderPage) file).getFile();
                vo.setSignFile(false);
            } else {
                document = ((BinderPage) file).getBinder();
                vo.setSignFile(true);
            }
            vo.setItemId(document.getId());
            vo.setObjectId(document.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(vo));
        } else if (file instanceof Document2) {
            document = (Document2) file;
            bundle = new Bundle();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            bundle.putParcelable("vo", Parcels.wrap(vo));
        }

        // Only files with more than one page are opened in the file preview
        if (bundle != null && document != null && document.getPageCount() > 1) {
            BinderObjectVO binderVO = new BinderObjectVO();
            binderVO.copyFrom(binderObject);
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
            FragmentNavigator.showFragment(getContext(), MXStackActivity.class, FilePreviewFragment.class, bundle);
        }
    }

    private boolean onPageMenuItem(MenuItem item) {
        // The popup's ids (onOptionsItemSelected) are not onMoreActionItemClick's: only the items
        // it has the action for are passed on (the popup's Delete, 5, is its 4; Download, 6, its 5); others do nothing.
        int id = item.getItemId();
        // Ids -10, 18 and 3 pass unchanged to showAllComments, the pin toggle and shareEntity; the
        // false return leaves the click unhandled as far as PopupMenu is concerned, after the
        // action has already run.
        if (id == -10 || id == 18 || id == 5 || id == 3 || id == 6) {
            onMoreActionItemClick(id == 5 ? 4 : id == 6 ? 5 : id);
        }
        return false;
    }

    /**
     * Nothing happens before the presenter exists. The presenter must report offline mode,
     * otherwise a not-supported alert shows, and it must grant permission, otherwise a
     * no-permission alert shows.
     */
    private void onEditableByClick(View v) {
        BinderActionsController ctrl = pageController;
        if (ctrl == null) {
            return;
        }

        if (!ctrl.isOffline()) {
            hideProgress();
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(StringRes.notSupportedTitle)
                    .setMessage(StringRes.notSupportedMessage)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.ok, null)
                    .show();
            return;
        }

        // A null permission name is passed to the presenter; when it answers true the self-sign
        // path of onSignConfirmAction runs with no anchor position.
        if (ctrl.hasPermission(null)) {
            onSignConfirmAction(v, false, true, null);
        } else {
            hideProgress();
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(StringRes.noPermissionTitle)
                    .setMessage(StringRes.noPermissionMessage)
                    .setCancelable(false)
                    .setPositiveButton(StringRes.ok, null)
                    .show();
        }
    }

    /**
     * Closing the more popup re-enables the action panel that onOptionsItemSelected disabled when
     * it opened the popup.
     */
    private void onPanelHidden(PopupMenu action) {
        setPanelEnabled(true);
    }

    /**
     * Only a BinderPage can open EditableByActivity; other items are logged and ignored.
     */
    private void openEditableBy() {
        Log.d(TAG, "performEditableBy: ");
        BaseObject page = getCurrentPageItem();
        if (page instanceof BinderPage) {
            startActivity(EditableByActivity.createIntent(getContext(), (BinderPage) page));
        } else {
            Log.w(TAG, "performEditableBy: invalid page type!");
        }
    }


    /**
     * The cached ChatController is looked up by the binder id of this binder's user binder, not by
     * the binder argument; the chat post happens only when a chat is open and sendChatContent is
     * true.
     */
    private void sendChatPageEvent(UserBinder binder, boolean sendChatContent) {
        ChatController chatController = (ChatController) ObjectCache.getInstance().get(binderObject.getUserBinder().getBinderId(), "ChatController");
        if (chatController != null) {
            if (chatController.getOpenedChat() != null && sendChatContent) {
                chatController.getOpenedChat().post(new ChatImpl(binder));
            }
        }
    }

    /**
     * Sign-file popup ids go unchanged to onSignFileMenuItemClick; false leaves the click
     * unhandled for the popup.
     */
    private boolean onPanelMenuItem(MenuItem item) {
        onSignFileMenuItemClick(item.getItemId());
        return false;
    }

    // Rearrange page feature.

    private void showRearrangePagesDialog() {
        // The dialog has no content view, as onCreateContentView returns null for its tag; its
        // positive answer reaches handleDialogResult, which calls performRearrange.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setPositiveButton(StringRes.rearrangeAction, this);
        builder.setNegativeButton(StringRes.cancel);
        builder.setTitle(StringRes.rearrangePagesTitle);
        builder.setMessage(StringRes.rearrangePagesMessage);
        LoadingDialog dialog = builder.build();
        super.showDialogFragment(dialog, "rearrange_pages_dlg");
    }

    // Copy/move page to other binder feature.

    private void copyToBinder(Document2 artifact) {
        // Without a file nothing opens. The copy uses action id 124 with the action_copy type and
        // lists only folders; while the presenter is saving the user picks a binder first,
        // otherwise a folder of this binder is picked directly.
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
        if (pageController != null && pageController.isSaving()) {
            // select binder first
            FragmentNavigator.showFragmentByName(getActivity(), Navigator.getActivityClass(8),
                    BinderListFragment.class.getName(), args, "select_binder_fragment");
        } else {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binderObject.getUserBinder());
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            FragmentNavigator.showFragmentByName(getActivity(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    /**
     * Posted from onPageSelected, so it can run after the activity is gone, hence the check. Image
     * pages enter annotation mode unless the panel is already open, and every call then consumes a
     * pending autoEnableComment argument.
     */
    private void afterPageSelected() {
        if (getActivity() == null) {
            Log.w(TAG, "onPageSelected: activity destroyed!");
            return;
        }

        PageFragment cur = getPrimaryFragment();
        if (cur == null) {
            Log.w(TAG, "onPageSelected: cannot get primary fragment!");
        } else if (cur.getContentView() instanceof ImagePageView) {
            // enter image editing mode for images
            if (!actionPanel.isPanelOpened()) {
                enterAnnotationMode();
            }
            refreshPageDisplay();
        }

        openFlowFromArguments();
    }

    /**
     * Stores the creator's display name in binderId and reloads the pager with the sign file's
     * pages; the sign flows call it before they change the subtitle.
     */
    private void updateTitleFor(Binder2 signFile) {
        binderId = DisplayNameUtils.getDisplayName(signFile.getCreator());

        if (pageController != null) {
            pageController.reloadPages(signFile);
        }
    }

    /**
     * Builds record/note<millis>.mp4 under the app data dir, creating the parent folders and an
     * empty file when it does not exist yet. A failed creation is only printed: the path is
     * returned either way.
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
     * Replaces a Document2 next to pos by its pages in the adapter's list. Example on the previous
     * side: items [D, X], pos 1, D with pages p1, p2: addAll(1) gives [D, p1, p2, X], remove(0)
     * gives [p1, p2, X], and dragPosition 1 + 2 - 1 = 2 keeps X shown. Both checks use indices
     * computed from pos before any change.
     */
    private void expandFolderPages(int pos) {
        int previous = pos - 1;
        int next = pos + 1;
        int dragPosition = pos;
        boolean shouldRemove = false;
        if (previous >= 0 && previous < pagerAdapter.getCount()) {
            BaseObject obj = pagerAdapter.getEntity(previous);
            if (obj instanceof Document2) {
                List<BinderPage> pages = ((Document2) obj).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Move pages to parent list, and update the ViewPager.
                    pagerAdapter.getItems().addAll(pos, pages);
                    pagerAdapter.getItems().remove(previous);
                    dragPosition = pos + pages.size() - 1;
                    shouldRemove = true;
                }
            }
        }
        if (next >= 0 && next < pagerAdapter.getCount()) {
            BaseObject obj = pagerAdapter.getEntity(next);
            if (obj instanceof Document2) {
                List<BinderPage> pages = ((Document2) obj).getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Next side example: items [X, D], pos 0, D with pages p1, p2: inserting at
                    // pos + 2 puts them after D, giving [X, D, p1, p2], and removing index 1
                    // leaves [X, p1, p2], so X stays at pos.
                    pagerAdapter.getItems().addAll(pos + 2, pages);
                    pagerAdapter.getItems().remove(next);
                    shouldRemove = true;
                }
            }
        }
        // The adapter refreshes and the pager jumps without animation only when a document was
        // expanded; otherwise the pager is left alone.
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
        // Builds a rename LoadingDialog tagged rename_dlg. A page with a file, or a file, is
        // renamed as that file, flagged as a sign file for a Binder2; a page without a file is
        // renamed as the page. onCreateContentView shows the default text and handleDialogResult
        // applies the new name.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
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

        // With no item name the default is the page number: position 2 gives the pageNumberFormat
        // text for 3, and an item not found (NO_POSITION) gets no default at all.
        String defaultName = FileRules.getItemName(o);
        if (!TextUtils.isEmpty(defaultName)) {
            args.putString("defaultText", NameFormatter.format(defaultName));
        } else {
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


    /**
     * Sign files (Binder2) get their own message; the positive answer goes to
     * onDeleteFileConfirmed with the same object.
     */
    private void showDeleteDialog(BaseObject o) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(getString(StringRes.deleteTitle));
        if (o instanceof Binder2) {
            builder.setMessage(getString(StringRes.deleteSignFileMessage));
        } else {
            builder.setMessage(getString(StringRes.deleteFileMessage));
        }
        builder.setPositiveButton(getString(StringRes.deleteAction), (dialogInterface, i) -> onDeleteFileConfirmed(o, dialogInterface, i));
        builder.setNegativeButton(getString(StringRes.cancel), null);
        builder.show();
    }

    /**
     * Items come from highlightView: id 115 calls startSignWithAnnotation with false as the last
     * argument, any other id (116) with true.
     */
    private boolean onToggleMenuItem(MenuItem item) {
        if (item.getItemId() == 115) {
            pageController.startSignWithAnnotation(getCurrentPageItem(), pageController.isPageLoaded(getCurrentPageItem()), false);
        } else {
            pageController.startSignWithAnnotation(getCurrentPageItem(), pageController.isPageLoaded(getCurrentPageItem()), true);
        }
        return false;
    }

    /**
     * Drops the signed elements, finishes the activity through dismissView, which also resets the
     * sign state, and then leaves edit mode on the closing screen.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        pageController.resetSignedElements();
        dismissView(null);
        setEditMode(false);
    }

    /**
     * Nothing happens before the presenter exists or after onDestroy.
     */
    private void editPage(BinderPage p) {
        if (pageController != null) {
            pageController.openItem(p);
        }
    }

    /**
     * Does nothing while autoStartPending is false. Enabling asks for the permission and then
     * builds the recorder (startPageRecorder); disabling resets the panel, shows progress, turns
     * local mode off, stops both cameras and stops the camera recording.
     */
    @TargetApi(21)
    private void setRecordingEnabled(boolean enabled) {
        if (!autoStartPending) {
            Log.w(TAG, "doRecord: clip disabled for 4.x!");
            return;
        }

        if (enabled) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            permissionHelper.request(activity, REQUEST_CODE_PICK_VIDEO, this::startPageRecorder);
        } else {
            if (actionPanel != null) {
                actionPanel.resetPanel();
            }

            showProgress();
            if (pageController != null) {
                pageController.setLocalMode(false);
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

    /**
     * Static so sendPageText can post it to the handler as a method reference.
     */
    private static void requestStoragePermission() {
        AndroidUtils.checkStoragePermission(AppContext.getContext());
    }

    /**
     * The cache is reset first so that nothing from an earlier page remains. It is started only
     * after presenter, activity and item are set. pageController must be an AttachmentCallbacks or the
     * cast throws.
     */
    private void openPageInViewer(BaseObject page) {
        // Put the page to be open into session cache.
        SessionCache.getInstance().reset();
        SessionCache.getInstance().setPresenter((AttachmentCallbacks) pageController);
        SessionCache.getInstance().setActivity(getActivity());
        SessionCache.getInstance().setItem(page);
        SessionCache.getInstance().start();
    }

    /**
     * Without storage permission the check is posted again and nothing is sent in this call. With
     * permission a page sends its sign file (getBinder) and a file sends itself to onSignConfirm;
     * finishSign calls this with the sign file's name.
     */
    private void sendPageText(String text) {
        // permission request
        if (!AndroidUtils.checkStoragePermission(AppContext.getContext())) {
            handler.post(PageViewFragment::requestStoragePermission);
            return;
        }

        if (pageController != null) {
            BaseObject page = getPrimaryFragment().getPage();
            if (page instanceof BinderPage) {
                pageController.onSignConfirm(((BinderPage) page).getBinder(), text);
            } else if (page instanceof Document2) {
                pageController.onSignConfirm((Document2) page, text);
            }
        }
    }

    /**
     * Start switching current displayed page for previewing/locating.
     *
     * @param element The signature element on destination page.
     */
    private void switchToPage(SignatureElement element) {
        // resolveItem gives the page that holds the element. When that page is not the one shown,
        // the selection is posted (onPageSwitched) so it runs after moveTo; on the same page the
        // element is selected at once.
        BaseObject page = pageController.resolveItem(element);
        if (!page.equals(getCurrentPageItem())) {
            getPrimaryFragment().clearSelection();
            // Load the destination page.
            viewPager.moveTo(page);

            // Set the signature to destination page after switching.
            handler.post(() -> onPageSwitched(element));
        } else {
            getPrimaryFragment().clearSelection();
            getPrimaryFragment().selectElement(element.getId());
        }
    }

    /**
     * Returns quietly without an activity; once REQUEST_CODE_TAKE_PHOTO is granted, showFileDialog
     * decides whether to ask for the camera permission first.
     */
    private void requestImageCapture(boolean shouldRequestPermission) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        permissionHelper.request(activity, REQUEST_CODE_TAKE_PHOTO, requestCode -> showFileDialog(shouldRequestPermission, requestCode));
    }

    /**
     * Adapts a Runnable to the dialog click signature; the dialog and the button index play no
     * part.
     */
    private static void runOnConfirm(Runnable runnable, DialogInterface di, int which) {
        runnable.run();
    }


    /**
     * The bar works in hundredths: value 3 targets 300. The animation runs for 1 s from the bar's
     * current progress and feeds each frame to the static overload; nothing animates when the bar
     * already shows the target.
     */
    private void animateProgress(ProgressBar progressBar, int value) {
        int pvalue = progressBar.getProgress();
        if (pvalue != value * 100) {
            int finalValue = value * 100;
            ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), finalValue)
                    .setDuration(1000);
            animator.addUpdateListener(animation -> animateProgress(progressBar, animation));
            animator.start();
        }
    }

    /**
     * Return current page or source file for further actions
     *
     * @return BinderPage or Document2 object.
     */
    private BaseObject getCurrentPage() {
        // Mode 3 answers the presenter's sign file, or null without a presenter. Otherwise the
        // current page, else the item the screen opened with; a file whose original resource has
        // status 20 and no first page yet answers null, so callers have nothing to act on.
        BaseObject p;
        if (Analytics.getInstance().getMode() == 3) {
            p = pageController != null ? pageController.getSignFile() : null;
        } else {
            p = getCurrentPageItem();
            if (p == null) {
                p = initialItem;
            }
            if (p instanceof Document2) {
                Document3 resource = ((Document2) p).getOriginalResource();
                if (resource != null && resource.getStatus() == 20 &&
                        ((Document2) p).getFirstPage() == null) {
                    return null;
                }
            }
        }

        return p;
    }

    /**
     * REQUESTING shows the progress, COMPLETED and FAILED call hideProgress, and FAILED adds an OK
     * alert with no message.
     */
    private void onUploadStateChanged(Resource res) {
        Resource.ResourceStatus status = res.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            AndroidUtils.showOkAlert(getActivity(), null);
        }
    }

    /**
     * The folder argument is forwarded to the video save screen by onVideoSaved.
     */
    private Parcelable getFolderArgument() {
        Bundle args = this.getArguments();
        if (args != null) {
            return args.getParcelable("folder");
        }
        return null;
    }

    /**
     * Only the member profile dialog is affected; it closes when its user is in the removed list.
     */
    private void onItemsRemoved(List items) {
        if (primaryFragment != null) {
            User u = primaryFragment.getUser();
            if (u != null && BinderUtil.containsMember(items, u)) {
                primaryFragment.dismiss();
            }
        }
    }

    /**
     * Called with false when the more popup opens and with true when it closes or signing
     * finishes.
     */
    private void setPanelEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setActionsEnabled(enabled);
        }
    }


    /**
     * Indicator first, then the sign state, which needs a primary fragment, then the camera and
     * comment state of the page.
     */
    private void refreshPageView() {
        updatePageIndicator();
        updateSignState();
        refreshPageDisplay();
    }

    /**
     * Keeps the camera controller pointed at the same preview; null clears both.
     */
    private void setCameraView(CameraView view) {
        this.cameraView = view;
        if (cameraController != null) {
            cameraController.setCameraView(view);
        }
    }

    /**
     * Empty when the argument is absent; getTargetName then falls back to this binder.
     */
    private String getContentLibraryBinderId() {
        String contentLibraryBinderId = "";
        if (getArguments() != null && getArguments().containsKey("extra_args_content_library_dst_binder_id")) {
            contentLibraryBinderId = getArguments().getString("extra_args_content_library_dst_binder_id", "");
        }
        return contentLibraryBinderId;
    }

    /**
     * Click handler of the toolbar title: it opens the file info screen.
     */
    private void onRenameClick(View v) {
        openCurrentFileInfo();
    }

    /**
     * Null without a BinderFolderVO argument or when that argument unwraps to null.
     */
    private Folder getTargetFolder() {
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
     * Event 222 goes out before the activity finishes; onDialogRetry, onErrorDialogClosed and
     * onPermissionDialogClick do the same.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        getActivity().finish();
    }

    /**
     * Returns without a subtitle while the presenter has a sign file. Client resources show their
     * display name, other files their name, and a page without a file gives a null subtitle.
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
        if (actionBar == null) {
            return;
        }

        setSubtitleText(fileName);
    }

    /**
     * Runs after the posted switch: the page reloads first so the element exists before it is
     * selected.
     */
    private void onPageSwitched(SignatureElement element) {
        getPrimaryFragment().reload();
        getPrimaryFragment().selectElement(element.getId());
    }

    /**
     * The primary page gets the camera only when canStartCamera passes, and an image page starts
     * reporting position comment drags to this screen. When the page is not ready (isPageReady)
     * the comment input closes.
     */
    private void refreshPageDisplay() {
        if (pagerAdapter != null && pagerAdapter.getPrimaryItem() != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).setCameraEnabled(canStartCamera());
            if (getPrimaryFragment().getContentView() instanceof ImagePageView) {
                ((ImagePageView) getPrimaryFragment().getContentView()).setPositionCommentDragListener(this);
            }
        }
        if (!isPageReady()) {
            hideCommentInput();
        }
    }


    /**
     * Request code of requestCameraPermission.
     */
    private static final int REQUEST_CAMERA = 20210;
    /**
     * Drop target of the sign field drags (onDrag); its height sizes the drag shadow's area, and
     * it hides when the sign file is locked or the signature hint closes.
     */
    protected LinearLayout contentLayout;

    /**
     * Mode 2 shows the given text directly. Otherwise lastPosition is computed once from the
     * workflow when a sign file exists; while it stays -1 the given text shows, else the sign
     * file's title replaces it, so a file titled Lease at step 2 shows Lease whatever text is
     * passed. Outside mode 2 pageController must exist.
     */
    private void setSubtitleText(String action) {
        if(actionBar == null)
            return;

        if(Analytics.getInstance().getMode() == 2) {
            actionBar.setSubtitle(action);
            return;
        }

        if (pageController.getSignFile() != null && lastPosition == -1) {
            lastPosition = WorkflowUtil.getStepNumber(binderObject, pageController.getSignFile());
        }
        if (lastPosition == -1)
            actionBar.setSubtitle(action);
        else if(pageController.getSignFile() != null) {
            actionBar.setSubtitle(pageController.getSignFile().getTitle());
        }
    }

    /**
     * A null page is not signable, page type 10 depends on the organisation's image-sign setting,
     * and every other type is signable.
     */
    private boolean isSignableFile(BinderPage file) {
        if (file == null) {
            return false;
        }

        if(file.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getOrganization().isImageSignEnabled();
        }

        return true;
    }

    /**
     * Frame listener that copies the animated value straight into the bar.
     */
    private static void animateProgress(ProgressBar progressBar, ValueAnimator valueAnimator) {
        int val = (int)valueAnimator.getAnimatedValue();
        progressBar.setProgress(val);
    }

    /**
     * Reached from onPageRemoved: a page with a file, or a file, has that file removed through the
     * presenter, and a page without a file is selected instead.
     */
    private void openDocument(BaseObject object) {
        if(pageController!=null) {
            if(object instanceof BinderPage) {
                BinderPage page = (BinderPage) object;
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
        EventBus.getDefault().post(new BusEvent(222));
        closePage();
    }

    /**
     * The title is the errorDialogTitle format filled with action; the dialog cannot be cancelled
     * and its only button closes the screen through onErrorDialogClosed.
     */
    private void showErrorDialog(String action) {
        new AlertDialogBuilder(requireContext())
            .setTitle(getString(StringRes.errorDialogTitle, action))
            .cancelable(false)
            .message(StringRes.errorDialogMessage)
            .setNegativeButton(StringRes.close, (dialog, which) -> onErrorDialogClosed(dialog, which))
            .showDialog();
    }

    /**
     * Fills the Analytics singleton before signing: workflow state and step, field labels, font
     * size 12, density, resources, checkbox and radio images, defaults and, for local sign, the
     * signature folder. startSignNow, signAndNotify, startMySignature, startSignWithSigners and
     * finishSigning all call it before they touch the sign file.
     */
    private void prepareSignFile(Binder2 object) {

        Board board = binderObject;
        if (board != null) {
            Workflow workflow = board.getWorkflow();
            if (workflow != null) {
                Analytics.getInstance().setWorkflowActive(!workflow.isCompleted());
                // getArguments() must be non-null when the binder has a workflow. A
                // workflow_step_id argument yields a step carrying only ids; without one the sign
                // file's own step is used by the else branch below.
                String workflowStepId = getArguments().getString("workflow_step_id", "");
                if (!TextUtils.isEmpty(workflowStepId)) {
                    WorkflowStep workflowStep = new WorkflowStep();
                    workflowStep.setStepId(workflowStepId);
                    workflowStep.setBoardId(board.getBoardId());
                    Analytics.getInstance().setWorkflowStep(workflowStep); //set a mock workflow step.
                } else

                Analytics.getInstance().setWorkflowStep(object.getWorkflowStep());
            } else {
                // No workflow: not active and no step.
                Analytics.getInstance().setWorkflowActive(false);
                Analytics.getInstance().setWorkflowStep(null);
            }
        }
        Analytics.getInstance().setSignatureLabel(getContext().getString(StringRes.signatureLabel));
        Analytics.getInstance().setInitialsLabel(getContext().getString(StringRes.initialsLabel));
        Analytics.getInstance().setDateLabel(getContext().getString(StringRes.dateLabel));
        Analytics.getInstance().setTextLabel(getContext().getString(StringRes.textLabel));
        Analytics.getInstance().setCheckboxLabel(getContext().getString(StringRes.checkboxLabel));
        Analytics.getInstance().setFullNameLabel(getContext().getString(StringRes.fullNameLabel));
        Analytics.getInstance().setStampLabel(getContext().getString(StringRes.stampLabel));

        Analytics.getInstance().setFontSize(12);
        Analytics.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        Analytics.getInstance().setResources(getContext().getResources());

        // Each image is written as a PNG into the data dir only when its path is not already a
        // regular file, so later calls reuse it; Analytics gets the paths either way.
        String checkboxPathPrefix = AppContext.getDataDir() + "/";
        String checkBoxEmptyPath = checkboxPathPrefix + "signature_checkbox_empty.png";
        String checkBoxCheckedPath = checkboxPathPrefix + "signature_checkbox_checked.png";
        String radioButtonEmptyPath = checkboxPathPrefix + "signature_radio_button_empty.png";
        String radioButtonCheckedPath = checkboxPathPrefix + "signature_radio_button_checked.png";
        File emptyCheckBoxFile = new File(checkBoxEmptyPath);
        File checkedCheckBoxFile = new File(checkBoxCheckedPath);
        if (!emptyCheckBoxFile.isFile() || !emptyCheckBoxFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.checkboxEmpty), emptyCheckBoxFile);
        }

        if (!checkedCheckBoxFile.isFile() || !checkedCheckBoxFile.exists()) {
            AndroidUtils.saveBitmapToPng(BitmapFactory.decodeResource(getResources(), DrawableIds.checkboxChecked), checkedCheckBoxFile);
        }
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

        // Only boards with local sign get the data dir as signature folder; otherwise the earlier
        // setting stays.
        if (binderObject != null && binderObject.isLocalSignEnabled()) {
            Analytics.getInstance().setSignatureDir(AppContext.getDataDir());
        }
    }

    /**
     * Dialog click adapter that finishes the activity; confirmExit uses it.
     */
    private void finishActivityOnClick(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /** Leaves the page view: its activity finishes. */
    private void closePage() {
        // Without an activity there is nothing to finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Puts the current page in or out of sign mode; in mode 4 (signing one's own fields) only the
     * user's fields take input, as updateSignState does.
     */
    private void setSignMode(boolean on) {
        if (on && Analytics.getInstance().getMode() == 0) {
            Analytics.getInstance().setMode(2); // placing the fields (prepare) until signing starts (4)
        }
        // Without a primary page the mode change above still stands; only the page's own sign mode
        // is skipped.
        PageFragment page = getPrimaryFragment();
        if (page == null) {
            return;
        }
        if (on) {
            page.enterSignMode(Analytics.getInstance().getMode() == 4);
        } else {
            page.exitSignMode();
        }
    }

    /** The action panel's buttons follow the sign file. */
    private void updateActionPanel(Binder2 signFile) {
        checkButtons(signFile);
    }

    /** Closes the action popup when it shows. */
    private void dismissPopups() {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
    }

    /**
     * Nothing changes when the sign file has no pages. The thumbnails switch to the ordered
     * signees; with isSignPagesSelected the strip hides and the first signee is selected.
     */
    private void showSignaturePages(boolean isSignPagesSelected, Binder2 object) {
        if (pageAdapter != null && object != null && !object.getPages().isEmpty()) {
            if (contentLayout != null) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            pageAdapter.setItems(object.getOrderedSignees());
            pageAdapter.notifyDataSetChanged();
            if (isSignPagesSelected) {
                if (pageList != null) {
                    pageList.setVisibility(View.GONE);
                }
            }

            reselectFirstPage(isSignPagesSelected);
        }
    }

    /**
     * actionButton clicks go to onClick, which reads the button's label; these views must be bound
     * before updateSignProgress can fill them.
     */
    private void bindViews(View container) {
        constraintRoot = container.findViewById(ViewIds2.constraintRoot);
        counterText = container.findViewById(ViewIds2.counterText);
        titleView = container.findViewById(ViewIds2.titleText);
        progressIndicator = container.findViewById(ViewIds2.progressIndicator);
        actionButton = container.findViewById(ViewIds2.actionButton);
        actionButton.setOnClickListener(this);
    }

    /**
     * Same as refreshPages: a reload that keeps the position.
     */
    private void reloadPages() {
        loadPages(true);
    }

    /**
     * True only when the file's current signee is the user's own submission and that signee's
     * status is 2.
     */
    private boolean isSignerOfFile() {
        Binder2 object = pageController.getSignFile();
        if (object != null) {
            BaseObject submitter = object.getCurrentSignee();
            Submission submission = object.getMySignee();
            if (submitter != null && submission != null && submitter.equals(submission) && object.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * The sign file shown is out for signing (status 20) and waits for my signature (signed in order: my turn, the first
     * signee not submitted is mine): sign now or decline.
     */
    private boolean awaitsMySignature() {
        Binder2 signFile = pageController != null ? pageController.getSignFile() : null;
        Submission mine = signFile != null ? signFile.getMySignee() : null;
        // Example: status 20, signing in order, current signee s1 and the user's own s1 not
        // submitted gives true; if the user's is s2 the answer is false until s1 is done. Without
        // order, any unsubmitted own signee gives true.
        return mine != null && signFile.getStatus() == 20 && !mine.isSubmitted()
                && (!signFile.isSignByOrder() || mine.getId().equals(signFile.getCurrentSignee().getId()));
    }

    /**
     * Clearing the field first lets a later Back build a new dialog; then the screen closes.
     */
    private void onDialogDismiss(DialogInterface dialog, int which) {
        alertDialog = null;
        closePage();
    }

    /**
     * The chooser's first item opens the camera directly, the second asks for the camera
     * permission first (requestImageCapture's flag).
     */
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

    /**
     * False without arguments. In clip mode the screen finishes after a saved video or a failed
     * full-screen camera.
     */
    private boolean isClipMode() {
        Bundle args = getArguments();
        return (args != null && args.getBoolean("binder-clip", false));
    }

    /**
     * Posted from onFileRefreshed; the page is told of the wrong password, then the password
     * dialog asks again.
     */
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

    /**
     * Tag enter_password_dlg: onCreateContentView gives its input, and handleDialogResult opens
     * the file with the typed password or, when it is empty, shows the file without one. The file
     * travels as a BinderFileVO.
     */
    private void showPasswordDialog(Document2 file, String title, String message) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.ok, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setCallback(this);

        Bundle data = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        data.putParcelable("entity", ParcelUtil.wrap(fileVO));
        builder.setExtras(data);

        super.showDialogFragment(builder.create(), "enter_password_dlg");
    }

    /**
     * Closes the screen after the sign-file-changed notice.
     */
    private void onDialogCancel(DialogInterface dialog, int which) {
        closePage();
    }

    /**
     * The sign item is hidden here in every case, while action_more follows doneMenuVisible; both
     * are null before the menu is inflated.
     */
    private void refreshToolbar() {
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(doneMenuVisible);
        }
        if (signMenuItem != null) {
            signMenuItem.setVisible(false);
        }
    }

    /**
     * Templates and preview mode never offer a signature. Otherwise the presenter must allow
     * signing the page, the chat member list, if any, must be ready and the ACL must allow
     * reports; an absent ACL counts as allowed.
     */
    private boolean isSignatureAvailable() {
        boolean canBeSigned = binderObject.isTemplate();

        if (canBeSigned || previewMode) {
            return false;
        }

        boolean hasSignOn = pageController.canSign(getCurrentPageItem());
        if (chatHandle != null) {
            hasSignOn = hasSignOn && chatHandle.isReady();
        }

        boolean canViewReport =
            MepCoreManager.getInstance().getAclManager() == null || MepCoreManager.getInstance().getAclManager().canViewReports();
        return hasSignOn && canViewReport;
    }

    /**
     * Same exit as onExitConfirmed, used by the document-changed notice of hideLoading.
     */
    private void onDialogRetry(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        closePage();
    }

    private void resetPrimaryFragment() {
        PageFragment frag = getPrimaryFragment();
        if (frag != null) {
            frag.reset();
        }
    }

    /**
     * When set, onRequestSent opens the new chat and finishes instead of posting to the current
     * chat.
     */
    private boolean isFromClientResources() {
        if (getArguments() != null) {
            return getArguments().getBoolean("extra_is_from_client_resources", false);
        }
        return false;
    }

    /**
     * Runs 50 ms after startSignMode: progress first, then indicator, sign state and page display.
     */
    private void onSignFinished() {
        updateSignProgress();
        refreshPageView();
    }

    /**
     * On workflow mock screens checkButtons hides every panel button and finishSigning skips the
     * workflow actions; getArguments() must be non-null.
     */
    private boolean isWorkflowMock() {
        return getArguments().getBoolean("workflow_step_object_mock", false);
    }

    /**
     * Posted 100 ms after startSigning, so the activity check guards a fragment that left
     * meanwhile. The page enters sign mode not limited to the user's fields, the subtitle says
     * signing, and the finishing refresh follows 50 ms later.
     */
    private void startSignMode() {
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
        handler.postDelayed(this::onSignFinished, 50);
    }

    /**
     * Mode 3 uses the sign file, other modes the current page's file; FeedInfo opens with it. An
     * object that is neither file nor page, or a page without a file, opens nothing.
     */
    private void performRearrange() {
        BaseObject object = Analytics.getInstance().getMode() == 3
            ? pageController.getSignFile() : getCurrentPageItem();
        if (object != null) {
            Bundle args = new Bundle();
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

    /**
     * Closed only when the board has office hours, its office type is not always open and the user
     * presence reports status 60; every other case counts as open.
     */
    private boolean isOfficeClosed(Board board) {
        boolean isOfficeClosed = false;
        if (board != null && board.hasOfficeHours()) {
            if (!MepClientInternal.isAlwaysOpen((int) board.getOfficeType())) {
                Integer status = (Integer) AppContext.getUserPresence().getOfficeStatus().getValue();
                Log.d(TAG, "isOfficeClosed: office status={}", status);
                isOfficeClosed = (status == 60);
            }
        }

        return isOfficeClosed;
    }

    /**
     * Close button of the camera permission dialog: event 222, then the screen closes.
     */
    private void onPermissionDialogClick(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        closePage();
    }

    /**
     * The owner's short name goes into binderId and the file's current signee becomes the signee
     * in Analytics before sign mode starts.
     */
    private void startSigning(Binder2 file) {
        binderId = DisplayNameUtils.getUserShortName(file.getOwner());
        Submission submission = file.getCurrentSignee();

        if (submission != null) {
            submission.setDirty(submission.getDirty());
            Analytics.getInstance().setSignee(submission);
            // Prompting is deferred by 100 ms. startSignMode rechecks the activity because the
            // fragment may be gone by then.
            handler.postDelayed(this::startSignMode, 100);
        } else {
            // Without a current signee sign mode does not start.
            Log.e(TAG, "showSign: no signee!");
        }
    }

    /**
     * Every condition must hold: page ready, camera feature on, a chat that allows the camera or
     * none, an ACL that allows view and print, a binder neither channel-bound nor isSr, and
     * annotationRunning off unless cameraReady is set. The ACL must be present here.
     */
    private boolean canStartCamera() {
        MepCoreManager molib = MepCoreManager.getInstance();
        AclManager session = molib.getAclManager();

        boolean hasCamera = session.canView() && session.canPrint();

        return isPageReady()
            && FeatureToggles.getInstance().isEnabled(FeatureFlags.camera) && (chatHandle == null || chatHandle.isCameraAllowed())
            && hasCamera
            && !BinderUtil.isChannelBound(binderObject)
            && !binderObject.isSr()
            && (!annotationRunning || cameraReady);
    }

    /**
     * Posted from signAndNotify. The field arrays go to the presenter with the file; the page
     * leaves sign mode and setSignMode(true) enters it again, turning mode 0 into 2, and the
     * signee thumbnails show with the strip visible.
     */
    private void applySignature(Binder2 object) {
        pageController.updateSignFile(object, fieldNames, fieldValues);
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().exitSignMode();
        }

        setSubtitleText(AppContext.getString(StringRes.preparingSubtitle));
        actionPanel.resetPanel();

        setSignMode(true);
        showSignaturePages(false, object);
        updatePageIndicator();
    }

    /**
     * Grant callback of requestCameraPermission: useFullScreenCamera picks the full-screen or the
     * floating camera, both started with cameraId.
     */
    private void onCameraPermissionGranted(int requestCode) {
        Log.i(TAG, "startFullscreenCamera: CAMERA permission is granted.");
        if (useFullScreenCamera) {
            startFullScreenCamera(cameraId);
        } else {
            startFloatingCamera(cameraId);
        }
    }

    /**
     * The dialog cannot be cancelled; its close button posts event 222 and closes the screen.
     */
    private void showCameraPermissionDialog() {
        new AlertDialogBuilder(requireContext())
            .title(StringRes.cameraPermissionTitle)
            .cancelable(false)
            .message(StringRes.cameraPermissionMessage)
            .setNegativeButton(StringRes.close,
                (dialog, which) -> onPermissionDialogClick(dialog, which))
            .showDialog();
    }

    /**
     * A template counts only while its workflow has status 30; isEditAllowed then refuses editing.
     */
    private boolean isSignatureTemplate() {
        if (binderObject.isTemplate()) {
            Workflow mockWorkflow = binderObject.getWorkflow();
            return mockWorkflow != null && mockWorkflow.getStatus() == 30;
        }
        return false;
    }

    /**
     * Posted 100 ms after finishSigning; only the panel buttons are refreshed for the file.
     */
    private void saveSignature(Binder2 performedFlow) {
        updateActionPanel(performedFlow);
    }

    /**
     * Long-press handler of the signature button. The shadow is sized from contentLayout's height,
     * the button is the drag's local state, and the clip text "signature" becomes type 60 in
     * placeSignField. Android 7 and later use startDragAndDrop, older versions startDrag. The
     * button stays disabled and dragInProgress set until onFieldDropped; true consumes the long
     * press.
     */
    private boolean startSignatureDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("signature", "signature");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            signatureDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                signatureDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            signatureDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()),
                signatureDragView, View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        signatureDragView.setEnabled(false);
        return true;
    }

    private void refreshPages() {
        loadPages(true);
    }

    /**
     * No activity, no request; the grant goes to onCameraPermissionGranted.
     */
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

    /**
     * Same as startSignatureDrag for the initials button; its clip text "ab" becomes type 90 in
     * placeSignField.
     */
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

    /**
     * Mode 1 leaves sign mode, mode 2 enters it for all fields, mode 4 for the user's own; modes 0
     * and 3 leave the page as it is. A primary fragment must exist.
     */
    private void updateSignState() {
        if (Analytics.getInstance().getMode() == 1) {
            getPrimaryFragment().exitSignMode();
        } else if (Analytics.getInstance().getMode() == 2) {
            getPrimaryFragment().enterSignMode(false);
        } else if (Analytics.getInstance().getMode() == 4) {
            getPrimaryFragment().enterSignMode(true);
        }
    }

    /**
     * Same pattern for the date button; its clip text "date" becomes type 70 in placeSignField.
     */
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

    /**
     * The Done action view of updateActionMenu routes here, so it behaves like tapping the sign
     * menu item.
     */
    private void onDoneClick(View view) {
        onOptionsItemSelected(signMenuItem);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFloatingCamera(int cameraId) {
        Log.i(TAG, "startFloatingCamera: cameraId={}", cameraId);
        // Floating camera needs the overlay permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            // Request 109 returns to onActivityResult, which starts the floating camera again when
            // the permission was granted.
            super.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getContext().getPackageName())), 109);
            return;
        }

        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(getContext(), FloatingWindowService.class);
            // The connection is created once; later starts reuse it until stopFloatingCamera
            // clears it.
            if (floatingServiceConnection == null) {
                floatingServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.i(TAG, "onServiceConnected");
                        // A connection that completes after the activity died is ignored, and the
                        // service stays unused.
                        if (PageViewFragment.this.getActivity() == null) {
                            Log.w(TAG, "onServiceConnected: activity is destroyed!");
                            return;
                        }
                        FloatingWindowService.LocalBinder localBinder = (FloatingWindowService.LocalBinder) binder;
                        floatingService = localBinder.getService();
                        floatingService.setCallback(PageViewFragment.this);
                        setCameraView(floatingService.getCameraView());
                        // The service's camera view becomes this screen's preview.
                        actionPanel.onFloatingCameraStarted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.i(TAG, "onServiceDisconnected");
                        // Callback, service and preview are cleared and the panel learns the
                        // camera stopped.
                        floatingService.setCallback(null);
                        floatingService = null;
                        setCameraView(null);
                        actionPanel.onFloatingCameraStopped();
                    }
                };
            }
            // The service gets the camera id and the status bar height as intent extras.
            intent.putExtra("cameraId", cameraId);
            intent.putExtra("statusBarHeight", FragmentNavigator.getStatusBarHeight(getActivity()));
            context.bindService(intent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Same pattern for the text button; its clip text "text" becomes type 120 in placeSignField.
     */
    private boolean startTextDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("text", "text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                textDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            textDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), textDragView,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        textDragView.setEnabled(false);
        return true;
    }

    /**
     * The name comes from the signee's user as a contact name, else from the signee name stored in
     * Analytics; subtitle, indicator and the page's signer display follow. onGroupClosed posts it.
     */
    private void updateSigner() {
        if (getActivity() == null) {
            Log.w(TAG, "updateSigner: activity destoryed!");
            return;
        }

        String name = DisplayNameUtils.getContactName(Analytics.getInstance().getSignee().getUser());
        if (TextUtils.isEmpty(name)) {
            name = Analytics.getInstance().getSigneeName();
        }
        Log.i(TAG, "signeeName==" + name);

        setSubtitleText(name);
        updatePageIndicator();
        getPrimaryFragment().refreshSigner();
    }

    /**
     * Any exception from starting the camera is swallowed, and in clip mode the screen finishes.
     * On success the panel's camera view becomes the preview and an open panel collapses.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startFullScreenCamera(int cameraId) {
        Log.i(TAG, "startFullScreenCamera");
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            try {
                panel.startCamera(cameraId);
                setCameraView(actionPanel.getCameraView());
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

    /**
     * Same pattern for the checkbox button; its clip text "checkbox" becomes type 100 in
     * placeSignField.
     */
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

    /**
     * Same pattern for the full name button; its clip text "fullName" becomes type 80 in
     * placeSignField.
     */
    private boolean startFullNameDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("fullName", "fullName");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fullNameDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                fullNameDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            fullNameDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), fullNameDragView,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        fullNameDragView.setEnabled(false);
        return true;
    }

    /**
     * Same pattern for the stamp button; its clip text "stamp" becomes type 110 in placeSignField.
     */
    private boolean startStampDrag(View view) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().onDragStarted();
        }

        dragAreaHeight = contentLayout.getHeight();
        ClipData data = ClipData.newPlainText("stamp", "stamp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stampDragView.startDragAndDrop(data, new DragShadow(view, dragAreaHeight, requireContext()),
                stampDragView, View.DRAG_FLAG_OPAQUE);
        } else {
            stampDragView.startDrag(data, new DragShadow(view, dragAreaHeight, requireContext()), stampDragView,
                View.DRAG_FLAG_OPAQUE);
        }
        dragInProgress = true;
        stampDragView.setEnabled(false);
        return true;
    }


    /**
     * Action id of moveFileToFolder's request to the folder picker.
     */
    private static final int ACT_MOVE_FILE = 126;
    /**
     * Built by startPageRecorder with this fragment as its listener.
     */
    private PageRecorder recorder;
    /**
     * Supplies the current user to mention parsing in onNoteEditorAction.
     */
    private UserRepository userRepository = new UserRepository();
    private View footerView;
    /**
     * Chooses the screen-capture path in startCapture and startPageRecorder; false sends both to
     * the simple page recorder.
     */
    private boolean recordingSupported = false;

    /**
     * Set when a file is moved or deleted from this screen.
     */
    private boolean fileChanged = false;


    private SharingController sharingController;
    /**
     * A null session counts as host in isVideoRecordAllowed.
     */
    private MeetSession meetSession;

    /**
     * Sequence handed to the transcript screen, -1 when none.
     */
    private long transcriptSequence = -1;

    /**
     * With recording supported and the screen capture feature on, Android's screen capture consent
     * opens for result 129, handled in onActivityResult; otherwise recording starts directly with
     * the page recorder.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void startCapture() {
        if (recordingSupported) {
            if (FeatureToggles.getInstance().isEnabled(AppFeatures.SCREEN_CAPTURE)) {
                startActivityForResult(((MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                        .createScreenCaptureIntent(), 129);
            } else {
                setRecordingEnabled(true);
            }
        } else {
            setRecordingEnabled(true);
        }
    }

    /**
     * When UploadLimits rejects the count, the chat opens the target folder instead.
     */
    private void checkUploadLimit(List list, Folder folder) {
        if (!UploadLimits.check(getContext(), list.size())) {
            chatController.openFolder(folder.getFolderPath());
        }
    }

    /**
     * Opens the create sign screen if signing is possible, otherwise shows an alert.
     */
    private void openCreateSign() {
        // Without a presenter nothing happens. Once canSign passes the sign file must exist, since
        // its id is read.
        if (pageController != null) {
            if (pageController.canSign()) {
                Intent intent = CreateSignActivity.createIntent(0, requireContext(), binderObject.getBinderId(),
                        pageController.getSignFile().getId(), getArguments());
                startActivity(intent);
            } else {
                new MaterialAlertDialogBuilder(requireActivity()).setTitle(AppStrings.cannot_sign_title).setMessage(AppStrings.cannot_sign_message)
                        .setCancelable(false).setPositiveButton(AppStrings.ok, null).show();
            }
        }
    }

    /**
     * The done item turns into a progress view until onSignatureResult re-enables it; name, folder
     * and file are the ones the result dialog was built with.
     */
    private void confirmMove(String text, Folder image, Document2 result, DialogInterface dialog, int which) {
        setDoneMenuEnabled(false);
        pageController.submitSignature(text, image, result);
    }

    /**
     * Marks fileChanged and opens the folder picker of this binder
     * (arg_jump_to_select_folder_fragment) for a move with ACT_MOVE_FILE, listing only folders.
     */
    private void moveFileToFolder(Document2 originFile) {
        if (originFile == null)
            return;
        fileChanged = true;
        Bundle bundle = new Bundle();
        // source binder id
        bundle.putString("sourceBoardId", binderObject.getObjectId());
        bundle.putBoolean("only_show_folders", true);
        bundle.putString("action_type", "action_move_files");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binderObject.getUserBinder());
        bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(vo));
        EntityVO entityVo = new BinderFileVO();
        entityVo.setItemId(originFile.getId());
        entityVo.setObjectId(originFile.getObjectId());
        bundle.putParcelable("entity", ParcelUtil.wrap(entityVo));
        bundle.putInt("action_id", ACT_MOVE_FILE);
        bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
        FragmentNavigator.showFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle,
                "SelectFolderFragment");
    }

    /**
     * Without a bound service nothing happens. The service detaches and is unbound, the connection
     * is dropped so the next start builds one, and stopService runs whether or not a connection
     * existed.
     */
    private void stopFloatingCamera() {
        if (floatingService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
            return;
        }

        Context context = getContext();
        if (context != null) {
            if (floatingServiceConnection != null) {
                floatingService.detach();
                context.unbindService(floatingServiceConnection);
                floatingServiceConnection = null;
            }
            context.stopService(new Intent(context, FloatingWindowService.class));
        }
    }

    /**
     * Posted from showSignatureHint after it navigates to the view-sign screen; the pager's
     * adapter is set again.
     */
    private void reattachPagerAdapter() {
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Actions of the page more menu, reached through onPageMenuItem, which maps the popup ids
     * first; ids without a case do nothing. Page and file items resolve to their file where the
     * action needs one.
     */
    private void onMoreActionItemClick(int id) {
        switch (id) {
            case -10:
                showAllComments();
                break;
            case 0:
                showRenameDialog(getCurrentPageItem());
                break;
            case 1:
                BaseObject fileItem = getCurrentPageItem();
                Document2 file = null;
                if (fileItem instanceof BinderPage) {
                    file = ((BinderPage) fileItem).getFile();
                } else if (fileItem instanceof Document2) {
                    file = (Document2) fileItem;
                }
                openFileDetails(file);
                break;
            case 2:
                BaseObject pageItem = getCurrentPageItem();
                if (pageItem instanceof BinderPage) {
                    editPage((BinderPage) pageItem);
                }
                break;
            case 3:
                shareEntity(getCurrentPageItem());
                break;
            case 4:
                showDeleteDialog(getCurrentPageItem());
                break;
            case 5:
                downloadEntity(getCurrentPageItem());
                break;
            case 8:
                startMeeting();
                break;
            case 9:
                showAddToDoDialog(getCurrentPageItem());
                break;
            case 10:
                // The cast means the current item must be a page here.
                TaskUtils.createTaskFromPage((BinderPage) getCurrentPageItem());
                break;
            case 11:
                copyToCloud(false);
                break;
            case 13:
                showOcr();
                break;
            case 15:
                BaseObject item = getCurrentPageItem();
                Document2 originFile = null;
                if (item instanceof BinderPage) {
                    // The selected item is a page, get its file
                    originFile = ((BinderPage) item).getFile();
                } else if (item instanceof Document2) {
                    originFile = (Document2) item;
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
                // Toggles the pin: the third argument is true when the file has no pin yet. Any
                // item that is not a page is cast to Document2.
                BaseObject unarchiveItem = getCurrentPageItem();
                Document2 unarchiveFile;
                if (unarchiveItem instanceof BinderPage) {
                    unarchiveFile = ((BinderPage) unarchiveItem).getFile();
                } else {
                    unarchiveFile = (Document2) unarchiveItem;
                }
                boolean empty = TextUtils.isEmpty(unarchiveFile.getPin());
                pageController.toggleArchive("file", unarchiveFile.getId(), empty);
                break;
            case 19:
                BaseObject taskPage = getCurrentPageItem();
                Document2 taskFile = null;
                if (taskPage instanceof Document2) {
                    taskFile = (Document2) taskPage;
                } else if (taskPage instanceof BinderPage) {
                    taskFile = ((BinderPage) taskPage).getFile();
                }
                if (taskFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                // A new action is created from the file; this case passes 10 and the next 20 as
                // the type to NewActionActivity.
                Intent intent = NewActionActivity.createFromFileIntent(requireContext(), binderObject.getObjectId(), 10, taskFile);
                startActivity(intent);
                break;
            case 20:
                BaseObject notePage = getCurrentPageItem();
                Document2 noteFile = null;
                if (notePage instanceof Document2) {
                    noteFile = (Document2) notePage;
                } else if (notePage instanceof BinderPage) {
                    noteFile = ((BinderPage) notePage).getFile();
                }
                if (noteFile == null) {
                    Log.w("PageView", "onMoreActionItemClick: new action, unknown file!");
                    break;
                }
                Intent tIntent = NewActionActivity.createFromFileIntent(requireContext(), binderObject.getObjectId(), 20, noteFile);
                startActivity(tIntent);
                break;
            case 21:
                BaseObject entity = getCurrentPageItem();
                if (entity instanceof BinderPage) {
                    // The page's source link opens only when some activity can handle it.
                    String sourceLink = ((BinderPage) entity).getSourceUrl();
                    if (sourceLink != null) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceLink));
                        if (getActivity() != null && link.resolveActivity(getActivity().getPackageManager()) != null) {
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

    /**
     * Errors from stopping the panel camera are printed and ignored; the full-screen preview is
     * cleared in every case.
     */
    private void stopFullScreenCamera(boolean stopVideo) {
        Log.i("PageView", "stopFullScreenCamera");
        PageDetailActionPanel panel = actionPanel;
        if (panel != null) {
            try {
                panel.stopCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFullScreenCamera(null);
    }

    /**
     * Marks fileChanged and asks the presenter to delete the file; a page without a file passes
     * null.
     */
    private void onDeleteFileConfirmed(BaseObject entity, DialogInterface dialog, int which) {
        Document2 fileObj = null;
        if (entity instanceof BinderPage) {
            fileObj = ((BinderPage) entity).getFile();
        } else if (entity instanceof Document2) {
            fileObj = (Document2) entity;
        }
        if (pageController != null) {
            fileChanged = true;
            pageController.deleteFile(fileObj);
        }
    }

    /**
     * Sign-file popup actions, all on the presenter's sign file, which must exist.
     */
    private void onSignFileMenuItemClick(int id) {
        switch (id) {
            case -10:
                showAllComments();
                break;
            case 0:
                showRenameDialog(pageController.getSignFile());
                break;
            case 4:
                showDeleteDialog(pageController.getSignFile());
                break;
            case 5:
                downloadEntity(pageController.getSignFile());
                break;
            case 11:
                // An unsigned copy of a file of unknown origin first picks a binder
                // (chooseCopyDestination); the other cases copy straight to a folder.
                if (TextUtils.isEmpty(pageController.getSignFile().getSignedFileId())) {
                    if (SignFileUtils.hasUnknownOrigin(pageController.getSignFile()))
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
                bfVO.copyFrom(pageController.getSignFile());
                bfVO.setSignFile(true);
                // The request screen gets a copy of this screen's arguments plus the sign file,
                // the user binder and the binder id.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", ParcelUtil.wrap(bfVO));
                UserBinderVO ubVO = new UserBinderVO();
                ubVO.copyFrom(binderObject.getUserBinder());
                bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(ubVO));
                bundle.putString("binderId", binderObject.getObjectId());
                FragmentNavigator.startFragment(getContext(), Navigator.getActivityClass(8), SelectSignersFragment.class, bundle);
                break;
            case 17:
                AppDelegate.openTranscript(binderObject.getObjectId(), transcriptSequence, null);
                break;
            case 18:
                Binder2 signFile = pageController.getSignFile();
                boolean empty = TextUtils.isEmpty(signFile.getPin());
                // Same toggle as the page menu, on the "signature" kind.
                pageController.toggleArchive("signature", signFile.getId(), empty);
                break;
        }
    }

    /**
     * With screen capture supported and enabled, a ScreenPageRecorder at the display density gets
     * the record service, null when it has not connected yet; otherwise a SimplePageRecorder. The
     * presenter enters local mode and the recorder follows the pager, mode and camera view; it is
     * not started here.
     */
    private void startPageRecorder(final int requestCode) {
        if (recordingSupported) {
            if (FeatureToggles.getInstance().isEnabled(AppFeatures.SCREEN_CAPTURE)) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                recorder = new ScreenPageRecorder(getContext(), metrics.densityDpi);
                ((ScreenPageRecorder) recorder).setRecordService(recordService);
            } else {
                recorder = new SimplePageRecorder(getContext());
            }
        } else {
            recorder = new SimplePageRecorder(getContext());
        }
        recorder.setListener(this);

        BinderActionsController controller = pageController;
        if (controller != null)
            controller.setLocalMode(true);

        recorder.attachViewPager(viewPager);

        String currentMode = getCurrentMode();
        recorder.setMode(currentMode);
        recorder.setCameraView(cameraView);
    }

    /**
     * Posted, so updateSignState runs after the current pass.
     */
    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        handler.post(() -> updateSignState());
    }

    /**
     * Shows the sign alert for the current page or file.
     */
    private void showSignAlert(boolean isUnSignedFile, final int actionId) {
        BaseObject entity = getCurrentPageItem();
        if (Analytics.getInstance().getMode() == 3) {
            // in sign mode, use the sign file or the file it was signed into
            Binder2 signFile = pageController.getSignFile();
            entity = signFile;
            // In mode 3 a signed copy exists when the sign file has a signed file id: a Document2
            // carrying only that id and the binder's object id stands for it.
            String signFileId = signFile.getSignedFileId();
            if (!TextUtils.isEmpty(signFileId)) {
                BaseObject signFileVO = new Document2();
                signFileVO.setId(signFileId);
                signFileVO.setObjectId(entity.getObjectId());
                entity = signFileVO;
            }
        }

        if (entity != null) {
            // Two separate checks, so the type alone decides. A Binder2 passes the Document2
            // check: unsigned sign files get the unsigned alert, other files the signed one.
            if (entity instanceof BinderPage) {
                SignAlerts.showPageSignAlert(getActivity(), (AttachmentCallbacks) pageController, (BinderPage) entity,
                        new PageSignCallback(this, entity));
            }

            if (entity instanceof Document2) {
                if (isUnSignedFile) {
                    SignAlerts.showUnsignedFileAlert(getActivity(), (AttachmentCallbacks) pageController, (Binder2) entity,
                            new UnsignedFileSignCallback(this, entity));
                } else {
                    SignAlerts.showSignedFileAlert(getActivity(), (AttachmentCallbacks) pageController, (Document2) entity,
                            new SignedFileCallback(this, entity));
                }
            }
        }
    }

    /**
     * Shows the "sign" menu items
     */
    private void showSignFileMenu(View parent, boolean myPage) {
        // Comments and signature requests are always listed; rename and copy only when both the
        // file and the user's rules allow them. Clicks go to onSignFileMenuItemClick.
        Binder2 file = pageController.getSignFile();
        FileActionRules validator = new FileActionRules(binderObject, MyProfileInteractorImpl.getInstance().getCurrentUser());
        PopupMenu popup = new PopupMenu(getActivity(), parent);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, -10, Menu.NONE, AppStrings.comments);
        menu.add(Menu.NONE, 12, Menu.NONE, AppStrings.request_signatures);
        if (SignFileUtils.isRenamable(file) && validator.canRename()) {
            menu.add(Menu.NONE, 0, Menu.NONE, AppStrings.rename);
        }

        if (SignFileUtils.isCopyable(file) && validator.canCopy()) {
            menu.add(Menu.NONE, 11, Menu.NONE, AppStrings.copy);
        }
        popup.setOnMenuItemClickListener(item -> onPanelMenuItem(item));
        popup.show();
    }

    /**
     * Changes the pager's layout params in place.
     */
    private void updatePagerTopMargin() {
        ((LinearLayout.LayoutParams) viewPager.getLayoutParams()).topMargin = (int) getResources().getDimension(AppDimens.page_top_margin);
    }

    /**
     * Acts only with editable set and a first signee; onSelected then posts the selection of
     * position 0.
     */
    private void reselectFirstPage(boolean editable) {
        if (pageAdapter != null) {
            Submission attendee = pageAdapter.getItem(0);
            if ((attendee != null) && editable) {
                onSelected(attendee, 0, false);
            }
        }
    }

    /**
     * While the comment input has focus the window resizes for the keyboard, otherwise it pans.
     */
    private void onNoteFocusChanged(View v, boolean visiable) {
        if (getActivity() != null) {
            if (visiable)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            else
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Without network nothing happens. Unsaved annotations are saved first and the sign options
     * open only after a successful save; a failure closes the progress and shows a toast.
     */
    private void startSign(final View a) {
        if (!AndroidUtils.checkNetwork(getContext()))
            return;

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
                    hideProgressDialog();
                    onSaveFailed();
                }
            });
        }

    }

    /**
     * Only the IME send action acts. The point comes from the tag Bundle and is truncated to int,
     * and an empty note leaves the input open. A minimal page with this binder's and the current
     * page's ids carries the note, with mentions parsed for the current user and this binder;
     * false lets the IME handle the action too.
     */
    private boolean onNoteEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (pageController != null) {
                Bundle noteData = (Bundle) v.getTag();
                BinderPage p = new BinderPage();
                p.setObjectId(binderObject.getObjectId());
                p.setId(getCurrentPageItem().getId());
                String note = ((android.widget.EditText) v).getText().toString();
                if (!TextUtils.isEmpty(note)) {
                    pageController.addTextNote(p, (int) noteData.getFloat("x"), (int) noteData.getFloat("y"), note, null, 0L,
                            MentionUtils.parse(note, userRepository.getCurrentUser(), binderObject.getUserBinder()));
                    hideCommentInput();
                }
            }
        }
        return false;
    }

    /**
     * actionBar must exist once signMenuItem does. -16777216 is 0xFF000000, whose colour channels
     * are zero, so the LightingColorFilter drops the icon's own colour and adds the theme's
     * enabled or disabled colour. Disabling also fades the icon to alpha 26 of 255, disables home
     * and puts a progress view in the item.
     */
    protected void setDoneMenuEnabled(boolean enabled) {
        if (enabled) {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                Drawable icon = AppContext.getDrawable(AppDrawables.ic_home_indicator);
                icon.setColorFilter(new LightingColorFilter(-16777216,
                        ThemeColors.getColor(requireContext(), AppAttrs.icon_color_enabled, 0)));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(null);
            }
        } else {
            if (signMenuItem != null) {
                signMenuItem.setEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                Drawable icon = AppContext.getDrawable(AppDrawables.ic_home_indicator);
                icon.setAlpha(26);
                icon.setColorFilter(new LightingColorFilter(-16777216,
                        ThemeColors.getColor(requireContext(), AppAttrs.icon_color_disabled, 0)));
                actionBar.setHomeAsUpIndicator(icon);
                signMenuItem.setActionView(AppLayouts.menu_progress);
            }
        }
    }

    /**
     * Tag add_to_do_dlg, not cancelable: onCreateContentView wires mentions and enables Add only
     * for non-blank text, and handleDialogResult creates a page or file to-do.
     */
    private void showAddToDoDialog(BaseObject entity) {
        LoadingDialog.Builder iab = new LoadingDialog.Builder(getActivity());
        iab.setTitle(AppContext.getString(AppStrings.add_to_do));
        iab.setListener(this);
        iab.setPositiveButton(AppContext.getString(AppStrings.add), this);
        iab.setNegativeButton(AppContext.getString(AppStrings.cancel), this);
        iab.setCancelable(false);

        Bundle data = new Bundle();
        if (entity instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setItemId(entity.getId());
            page.setObjectId(entity.getObjectId());
            data.putParcelable("entity", ParcelUtil.wrap(page));
        } else if (entity instanceof Document2) {
            EntityVO binderFile = new BinderFileVO();
            binderFile.setItemId(entity.getId());
            binderFile.setObjectId(entity.getObjectId());
            data.putParcelable("entity", ParcelUtil.wrap(binderFile));
        }

        iab.setExtras(data);
        super.showDialogFragment(iab.build(), "add_to_do_dlg");
    }

    /**
     * Posted from setSignFileLocked after the sign file opens.
     */
    private void restorePagerAdapter() {
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Comment-only binders get only comments. Otherwise recording is offered only when the file's
     * signer exists, is not removed, is the user and the status is 20, and then only when
     * isVideoRecordAllowed passes.
     */
    private void updateSignFileActions(final Binder2 file) {
        if (binderObject.isCommentOnly()) {
            setCommentOnlyMode(true);
        } else {
            int status = file.getSignStatus();
            Submission binderMember = file.getSigner();
            if (binderMember != null && !binderMember.isRemoved()
                    && binderMember.getActor() != null && binderMember.getActor().isMyself() && status == 20) {
                actionPanel.setRecordEnabled(isVideoRecordAllowed());
            } else {
                actionPanel.setRecordEnabled(false);
            }
            refreshPageView();
        }
    }

    /**
     * Host or no meeting, a binder without recording restrictions, Android 5 or later and the
     * organisation's video-record setting must all agree.
     */
    private boolean isVideoRecordAllowed() {
        MeetSession hostSession = meetSession;
        if ((hostSession == null) || hostSession.isHost()) {
            if (!BinderUtils.isRecordingRestricted(binderObject)) {
                if (isRecordingAvailable()) {
                    boolean attendeeVideoRecordAllowed = ConfigManager.getInstance().getOrgConfig().isVideoRecordAllowed();
                    return attendeeVideoRecordAllowed;
                }
            }
        }

        return false;
    }

    /**
     * Processes user's choice from the "select to do" dialog.
     */
    private void onChoiceResult(ActivityResult result) {
        // The ChoiceSet stays set after use.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (dataModel != null) {
                dataModel.onChoice(result.getData().getStringExtra("arg_key_new_select_choice"));
            }
        }
    }

    private void onSignConfirmAction(final View parent, final boolean handled, final boolean checked, final String position) {
        ((SignProvider) AppDelegate.getSignProvider()).onSignConfirmed();
        // checked means self sign: the annotation target's file, a page's owner file, is signed at
        // position. Otherwise the sign editor opens, at once when handled is set, else after a
        // confirm dialog.
        Log.d("PageView", "onSignConfirmAction: handled={}, selfSign={}", Boolean.valueOf(handled), Boolean.valueOf(checked));
        if (checked) {
            // self sign
            if (pageController != null) {
                // A primary fragment must exist; a target that is neither page nor file signs
                // nothing.
                BaseObject entity = getAnnotationController().getSignTarget();
                if (entity instanceof BinderPage) {
                    pageController.signFile(((BinderPage) entity).getOwnerFile(), position);
                } else if (entity instanceof Document2) {
                    pageController.signFile((Document2) entity, position);
                }
            }
        } else {
            // navigate to sign editor
            Runnable navigator = () -> openSignEditor(position);
            if (handled) {
                navigator.run();
            } else {
                new MaterialAlertDialogBuilder(requireActivity()).setMessage(AppStrings.sign_confirm_message)
                        .setCancelable(false).setNegativeButton(AppStrings.cancel, null)
                        .setPositiveButton(AppStrings.sign, (dialog, which) -> runOnConfirm(navigator, dialog, which)).show();
            }
        }
    }

    /**
     * Updates the page indicator of the bottom panel.
     */
    private void updatePageIndicator() {
        // Within a file the indicator counts the file's pages, not the pager's: pager item 5 that
        // is the second page of a 4-page file shows page 2 of 4. A page absent from its file's
        // list gives indexOf -1 and shows page 0. Page navigation is enabled only for pages.
        int pageNum = this.viewPager.getCurrentItem();
        int pageCount = this.pagerAdapter.getCount();

        BaseObject entity = this.pagerAdapter.getEntity(pageNum);
        if (entity instanceof BinderPage) {
            Document2 file = ((BinderPage) entity).getFile();

            if ((file != null) && file.getPageCount() > 0) {
                pageNum = file.getPages().indexOf(entity);
                pageCount = file.getPageCount();
            }
            actionPanel.setPageNavigationEnabled(true);
        } else {
            actionPanel.setPageNavigationEnabled(false);
        }

        // The indicator sits higher in mode 2, a little higher in mode 1, and otherwise above a
        // visible footer.
        int heightOffset = 0;
        if (Analytics.getInstance().getMode() == 2) {
            heightOffset = AppContext.getDimensionPixelSize(AppDimens.page_indicator_offset);
        } else if (Analytics.getInstance().getMode() == 1) {
            heightOffset = AppContext.getDimensionPixelSize(AppDimens.page_indicator_offset_small);
        } else {
            if ((footerView != null) && footerView.isShown()) {
                heightOffset = footerView.getMeasuredHeight();
            }
        }

        String pageInfo = getString(AppStrings.page_indicator, pageNum + 1, pageCount);
        actionPanel.setPageInfo(pageInfo, pageCount != 1, heightOffset);

        // Sign files also give the panel the page position for its navigation.
        if (pageController.getSignFile() != null) {
            actionPanel.setPagePosition(pageNum, pageCount);
        }
    }

    /**
     * Annotation needs Android 5 or later; then the presenter's lock decides, or the app config
     * when there is no presenter.
     */
    private boolean isAnnotationAllowed() {
        if (isRecordingAvailable()) {
            if (pageController != null) {
                return !pageController.isAnnotationLocked();
            } else {
                return !AppConfig.isAnnotationLocked();
            }
        }
        return false;
    }

    /**
     * The stamp field stays set after the answer.
     */
    private void onStampResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (pageInfoHolder != null) {
                pageInfoHolder.onStampSelected(result.getData().getStringExtra("extra_arg_stamp_path"));
            }
        }
    }


    private PingUserAlertsManager pingUserAlertsManager;

    /**
     * Example: total 5 and completed 2 give left 3, so the bar's maximum becomes 300 and one
     * signed page animates it to 100. With nothing left and nothing signed the bar is set full at
     * 100 of 100. A negative completed count is treated as 0.
     */
    private void updateSignProgress() {
        if (pageController == null || pageController.getSignFile() == null) {
            return;
        }
        SignStatus submission = SignStatus.of(pageController.getSignFile());
        if (submission == null) {
            return;
        }

        // The more item hides while the sign progress shows.
        if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
        if (constraintRoot != null && constraintRoot.getVisibility() == View.GONE) {
            constraintRoot.setVisibility(View.VISIBLE);
        }
        int signed = submission.getCompletedCount();
        if (signed < 0) {
            signed = 0;
        }
        int total = submission.getTotalCount();
        int left = total - signed;

        if (counterText != null)
            counterText.setText(getResources().getQuantityString(PluralsRes.remaining_signatures, left, left));

        int signedPages = pageController.getMySignedCount();
        if (titleView != null) {
            titleView.setText(AppContext.formatString(StringRes.sign_progress_format, signedPages, left));
        }

        if (progressIndicator != null) {
            progressIndicator.setMax(left * 100);
            if (signedPages == 0) {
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

        // Done shows when the user's signed count equals the signatures left, for example 2 and 2;
        // otherwise Next.
        if (actionButton != null) {
            if (signedPages == left)
                actionButton.setText(AppContext.getString(StringRes.done));
            else
                actionButton.setText(AppContext.getString(StringRes.next));
        }
    }

    /**
     * Uses isChannel, while canStartCamera uses isChannelBound.
     */
    private boolean isNotChannelBound() {
        return !BinderUtil.isChannel(binderObject);
    }

    /**
     * Permission grant of onStopSharing: the clip button is disabled.
     */
    private void prepareClip(int requestCode) {
        Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
        actionPanel.setClipEnabled(false);
    }

    /**
     * Mode 3 uses the sign file, other modes the current item; a page without a file, or another
     * item type, opens nothing.
     */
    private void openCurrentFileInfo() {
        BaseObject object;
        if (Analytics.getInstance().getMode() == 3) {
            object = pageController.getSignFile();
        } else {
            object = getCurrentPageItem();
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
            if (file != null) {
                BinderFileVO vo = new BinderFileVO();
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
     * All three views must exist, and the bar shows only in transaction mode. onPageSelected
     * passes the count of pages after the current one: 5 pages at position 2 give 2, so with a
     * minimum read time the close button stays disabled until the last page. mandatoryReadVO must
     * be in the arguments.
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
     * Channels never sign; otherwise the page must be ready and the organisation must allow
     * signing.
     */
    private boolean canSignNow() {
        if (BinderUtil.isChannel(binderObject)) {
            return false;
        }
        if (!isPageReady()) {
            return false;
        }
        return MepCoreManager.getInstance().getOrgConfig().isSignEnabled();
    }

    /**
     * initialItem must be a BinderPage, which onPagesLoaded checks; without a sign file nothing
     * happens. Mode 3 adds the signer actions when the file is out for signing at an active
     * workflow step, and mode 4 shows the sign file for the user's fields.
     */
    private void onSignFileLoaded() {
        Binder2 signFile = ((BinderPage) initialItem).getSignFile();
        if (signFile == null) {
            return;
        }
        pageController.reloadPages(signFile);
        viewPager.setSelectedObject(initialItem);
        updatePageIndicator();
        actionPanel.refreshSignState();
        if (Analytics.getInstance().getMode() == 3) {
            if (signFile.getStatus() == 20 && signFile.getWorkflow() != null
                    && signFile.getWorkflow().getStep().isActive()) {
                actionPanel.setSignerActionVisible(isSignerOfFile());
                updateSigner();
            }
            updateActionPanel(signFile);
            setSubtitleText(signFile.getDisplayName());
        } else if (Analytics.getInstance().getMode() == 4) {
            showSignFile(pageController.getSignFile());
        }
    }

    /**
     * One-shot: the autoEnableComment key is removed, so later page selections do not reopen the
     * flow. The flow opens for the opened page only while it is still shown, and for the sign file
     * when there is no opened page.
     */
    private void openFlowFromArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("autoEnableComment")) {
            boolean needEnable = arguments.getBoolean("autoEnableComment", false);
            arguments.remove("autoEnableComment");
            BaseObject openedPage = initialItem;
            BaseObject selectedPage = getCurrentPageItem();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (needEnable) {
                if (openedPage != null && openedPage.equals(selectedPage)) {
                    pageController.fetchFlow(openedPage, arguments, true);
                } else if (openedPage == null) {
                    pageController.fetchFlow(pageController.getSignFile(), arguments, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    /**
     * Shows the camera controller; onProgress also calls it when a clip reaches its limit.
     */
    @Override
    public void showChatPanel() {
        cameraController.show();
    }

    /**
     * Stops the floating and the full-screen camera.
     */
    @Override
    public void hideChatPanel() {
        Log.i("PageView", "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    /**
     * Needs network and a sign file; SignAction signs it with the feed sequence. startPrepareSign
     * routes here when the user is the file's current signee.
     */
    @Override
    public void onMuteAll() {
        if (!AndroidUtils.checkNetwork(getContext()) || pageController.getSignFile() == null) {
            return; // (a page with no sign file has nothing to sign)
        }
        SignAction.doSign(binderObject, pageController.getSignFile(), filePageFeedSequence, getActivity(), true);
    }

    /**
     * Enabling selects the tool whose index is the view's id (setMode). Disabling while the page
     * uses the laser pointer shows the unable-to-edit dialog through scrollToTop.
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

    /**
     * The full-screen camera stops and the floating one starts with the given facing.
     */
    @Override
    public void setViewHeight(View viewId, int facing) {
        Log.i("PageView", "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        startFloatingCamera(facing);
    }

    /**
     * While recording, the upload of the page's file is removed; the action builder resets and the
     * screen finishes.
     */
    @Override
    public void hideView(View viewId) {
        if (isRecording) {
            BaseObject page = getCurrentPageItem();
            if (page instanceof BinderPage) {
                BaseObject file = ((BinderPage) page).getFile();
                if (file != null) {
                    UploadingFileManager.INSTANCE.removeByFileId(file.getId());
                }
            }
        }
        ActionBuilder.reset();
        getActivity().finish();
    }

    @Override
    public void onDismiss() {
        dismissView(null);
    }

    /**
     * Moves the pager to the removed page's index while it is still listed.
     */
    @Override
    public void onItemRemoved(BinderPage removedPage) {
        if (pagerAdapter != null) {
            int index = pagerAdapter.indexOf(removedPage);
            if (index != -1) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * Shows the web editor error in a LoadingDialog tagged open_webeditor_confirm with one OK
     * button.
     */
    @Override
    public void showError(int errorTitleResId, String errorMessage) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        int positiveRes = StringRes.ok;
        builder.setMessage(getResources().getString(StringRes.web_editor_error));
        builder.setPositiveButton(positiveRes, this);
        builder.show(getParentFragmentManager(), "open_webeditor_confirm");
    }

    /**
     * Empty URLs are ignored.
     */
    @Override
    public void onPlayVideo(String videoUrl, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", videoUrl, fileName);
        if (!TextUtils.isEmpty(videoUrl)) {
            Uri uri;
            uri = Uri.parse(videoUrl);
            FragmentNavigator.openUri(AppContext.getContext(), uri);
        }
    }

    /**
     * Decides the action panel's buttons for file. Early exits: no panel; view-only binder (all
     * hidden, view only); workflow mock (all hidden); archived binder (annotate, comment, edit,
     * sign and signature hidden); null file (sign, comment and edit hidden). Mode 3 with a sign
     * file keeps only the optional comment; later steps set sign, annotate, edit and comment from
     * the page and the rules.
     */
    protected void checkButtons(BaseObject file) {
        if (actionPanel == null) {
            return;
        }

        if (binderObject.isViewOnly()) {
            actionPanel.hideAllButtons();
            actionPanel.setViewOnly(true);
            return;
        }

        if (isWorkflowMock()) {
            actionPanel.hideAllButtons();
            return;
        }

        if (binderObject.isArchived()) {
            actionPanel.setAnnotateVisible(false);
            actionPanel.setCommentVisible(false);
            actionPanel.setEditVisible(false);
            actionPanel.setSignVisible(false, false);
            actionPanel.setSignatureVisible(false);
            return;
        }

        if (binderObject.isTempBoard()) {
            actionPanel.setTempBoardMode(true);
        }

        PageAccess access = null;
        if (pageController != null) {
            access = pageController.getPageAccess();
        }

        boolean signEnabled = canSignFile();
        if (file == null) {
            actionPanel.setSignVisible(false, false);
            actionPanel.setCommentVisible(false);
            actionPanel.setEditVisible(false);
            return;
        }

        // The presenter learns the current page (getCurrentPage) before the remaining checks.
        if (pageController != null) {
            pageController.setCurrentPage(getCurrentPage());
        }

        // Plain pages or files without a sign file may show the signature button; a Binder2 or a
        // present sign file goes through the mode checks instead.
        if (!(file instanceof Binder2) && pageController.getSignFile() == null) {
            if (Analytics.getInstance().getMode() != 3) {
                actionPanel.setSignatureVisible(signEnabled && isSignatureAvailable());
            }
        } else {
            if (Analytics.getInstance().getMode() == 3) {
                actionPanel.setSignVisible(false, false);
                actionPanel.setCommentVisible(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_comment_in_clip)
                        && isNotChannelBound());
                actionPanel.setEditVisible(false);
                actionPanel.setSignatureVisible(false);
                actionPanel.setAnnotateVisible(false);
                actionPanel.hideAnnotationPanel();
                return;
            }
            if (Analytics.getInstance().getMode() == 2) {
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
            // Page type 20 uses canSignNow and other pages isSignatureAvailable; once page access
            // is known, the page must also be signable and its access must allow signing.
            if (binderPage.getPageType() == 20) {
                canSign = canSignNow();
            } else {
                canSign = isSignatureAvailable();
            }

            if (access != null) {
                if (FileRules.isSignable(binderPage) && access.isSignAllowed() && canSign) {
                    canSign = true;
                } else {
                    canSign = false;
                }
            }

            canMute = FileRules.canMute(binderPage);
            canAnnotate = FileRules.canAnnotate(binderPage);
        }

        actionPanel.setSignVisible(canSign && !isLoadingState, signEnabled && canMute && awaitsMySignature());
        actionPanel.setAnnotateVisible(signEnabled && canAnnotate);

        if (!actionPanel.isEditing()) {
            actionPanel.setEditVisible(isEditAllowed());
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

        if (Analytics.getInstance().getMode() != 2
                && Analytics.getInstance().getMode() != 4
                && Analytics.getInstance().getMode() != 1) {
            if (annotationRunning) {
                actionPanel.showAnnotationPanel();
            } else {
                actionPanel.hideAnnotationPanel();
            }
        }
    }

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

    /** The presenter's progress dialog closes here: this screen's hideProgress tells of an invalid request. */
    @Override
    public void hideProgressDialog() {
        super.hideProgress();
    }

    @Override
    public void onSignFileSaved(Binder2 signFile) {
        if (!TextUtils.isEmpty(binderId) && !binderObject.isViewOnly()) {
            if (new Board(signFile.getBinderId()).isAvailable()) {
                showCameraPermissionDialog();
            } else {
                showErrorDialog(getString(StringRes.binder_unavailable));
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onRequestSent(UserBinder userBinder) {
        if (isFromClientResources()) {
            MepClientInternal.openChat(userBinder.getBinderId(), 0L,
                    null, null);
            EventBus.getDefault().post(new BusEvent(213));
            getActivity().finish();
        } else {
            sendChatPageEvent(userBinder, true);
            FragmentNavigator.showToast(AppContext.getContext(), StringRes.request_sent);
        }
    }

    @Override
    public void onFileOpened(Document2 document) {
        EventBus.getDefault().post(new BusEvent(document, 213));
        getActivity().finish();
    }

    @Override
    public boolean isSpeakerMode() {
        BaseObject page = getCurrentPageItem();
        if (page instanceof BinderPage) {
            return ((BinderPage) page).getPageType() != 1;
        }
        return false;
    }

    @Override
    public void onPanelRestore() {
        actionPanel.showAnnotationPanel();
    }

    @Override
    public void onScreenShareStart() {
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("KEY_SIGN_FILE", pageController.getSignFile());
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(binderObject);
        bundle.putParcelable("BinderObjectVO", ParcelUtil.wrap(vo));
        FragmentNavigator.startFragmentForResult(getActivity(), this, 125, Navigator.getActivityClass(8),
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

        if (binderObject.isTempBoard()) {
            BusEvent event = new BusEvent(217);
            EventBus.getDefault().post(event);
            dismissView(null);
        } else if (binderObject.isSignRequestBoard()) {
            Intent intent = new Intent(BinderEvents.ACTION_REQUEST_SIGN_DONE_TO_OPEN_BOARD_AFTER_LOCK_FILE);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            dismissView(null);
        } else {
            Navigator.openSignFile(getContext(), binderObject, signFile, false);
            handler.post(() -> restorePagerAdapter());
        }
    }

    @Override
    public boolean isMuted() {
        return FileRules.isMuted(getCurrentPageItem());
    }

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
            SessionCache.getInstance().setActivity(getActivity());
            SessionCache.getInstance().setPage(sender);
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

    protected void clearSignState() {
        if (Analytics.getInstance().getMode() != 0)
            Analytics.getInstance().setMode(0);
        Analytics.getInstance().setStamp(null);
        Analytics.getInstance().setAttachment(null);
        Analytics.getInstance().setTargetPage(null);
        Analytics.getInstance().setTargetFile(null);
        Analytics.getInstance().setAutoSign(false);
        Analytics.getInstance().setFromChat(false);
        Analytics.getInstance().setReadOnly(false);
    }

    @Override
    public void onMembersUpdated(List<String> list, List<BoardUser> members) {
        if (pingUserAlertsManager == null) {
            pingUserAlertsManager = new PingUserAlertsManager(getActivity(), emptyView);
        }
        Board currentBoard = binderObject;
        if (currentBoard != null) {
            pingUserAlertsManager.checkIfNeedShowAlert(currentBoard.getUserBinder(), list, members,
                    result -> checkFileLimit(members, result), false);
        }
    }

    @Override
    public void showMenu() {
        if (pageController != null) {
            BaseObject page = getCurrentPageItem();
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
    public void onSignProgressUpdated(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        updateSignProgress();
    }

    @Override
    public void showView(View viewId) {
        if (isRecording) {
            BaseObject page = getCurrentPageItem();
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
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCameraClosed() {
        AndroidUtils.setFullScreen(true, getActivity());
        if (actionPanel != null) {
            actionPanel.onCameraClosed();
        }
        currentItem = getCurrentPageItem();
    }

    protected void saveFileTo(Document2 file) {
        pageController.submitSignature(getTargetName(), getTargetFolder(), file);
    }

    @Override
    public void bringToFront(View viewId) {
    }

    @Override
    public void onFileSelected(BaseObject file) {
        if (pageController != null && file != null) {
            pageController.fetchFlow(file, null, false);
        }
    }

    @Override
    public void onSignColorsUpdated() {
        refreshPageDisplay();
    }

    @Override
    public void onSignSubmitted() {
        checkButtons(getCurrentPage());
        refreshPageDisplay();
        finishSigning(pageController.getSignFile());
    }

    @Override
    public void showOfflineError(Binder2 signFile) {
        showErrorDialog(getString(StringRes.no_connection));
    }

    /** Shares the link through the system share sheet. */
    @Override
    public void onShareUrlReady(String url, String name, Document2 file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, name));
    }

    @Override
    public void onFileConverted(Document2 file) {
        if (pageController != null) {
            pageController.fetchFlow(file, null, true);
        }
    }

    @Override
    public void animateIn(View view) {
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onReconnect() {
    }

    @Override
    public void onFilesUpdated(List<Document2> files) {
        Log.d("PageView", "showFile, count={}", files.size());
        List<BaseObject> pages = new ArrayList<>();
        for (Document2 file : files) {
            pages.addAll(file.getPages());
        }
        viewPager.clearPages();
        pagerAdapter.setItems(pages);
        viewPager.setCurrentItem(0);
        onPageSelected(0);
        if (isSelectionMode) {
            actionPanel.showThumbnails();
        }
    }

    @Override
    public void onSignatureResult(String destName, Folder destFolder, Document2 doc, boolean isMove) {
        setDoneMenuEnabled(true);
        String title = isMove ? AppContext.getString(StringRes.move_file_title) : AppContext.getString(StringRes.copy_file_title);
        String message = isMove ? AppContext.getString(StringRes.move_file_message) : AppContext.getString(StringRes.copy_file_message);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(title).setMessage(message).setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.confirm, (dialog, which) -> confirmMove(destName, destFolder, doc, dialog, which));
        builder.show();
    }

    @Override
    public void setBookmarked(boolean bookmarked) {
    }

    @Override
    public void onPrevPage() {
        if (viewPager.getCurrentItem() > 0) {
            getPrimaryFragment().onLeave();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    @Override
    public void removeView(View viewId) {
    }

    public void hideCommentInput() {
        if (commentInputPanel != null && commentInputPanel.getVisibility() == View.VISIBLE) {
            actionPanel.setActionBarVisible(true);
            commentInput.setText("");
            AndroidUtils.hideKeyboard(getActivity(), commentInput);
            commentInputPanel.setVisibility(View.GONE);
            if (getPrimaryFragment().getContentFragment() instanceof PageImageFragment) {
                ((PageImageFragment) getPrimaryFragment().getContentFragment()).clearSelection();
            }
            if (trayBeforeComment) {
                trayBeforeComment = false;
                onPanelRestore();
                getPrimaryFragment().setDrawingEnabled(true);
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


    private SignFieldView pageNumberDragView;

    @Override
    public void onFieldDropped(int mode) {
        super.onFieldDropped(mode);
        dragInProgress = false;
        // 0 re-enables every field button, other values only the matching one
        switch (mode) {
            // Mode 0 re-enables all seven field views. A mode with no case leaves every view as
            // it is.
            case 0:
                if (initialsDragView != null) {
                    initialsDragView.setEnabled(true);
                }
                if (signatureDragView != null) {
                    signatureDragView.setEnabled(true);
                }
                if (dateDragView != null) {
                    dateDragView.setEnabled(true);
                }
                if (fullNameDragView != null) {
                    fullNameDragView.setEnabled(true);
                }
                if (textDragView != null) {
                    textDragView.setEnabled(true);
                }
                if (checkboxDragView != null) {
                    checkboxDragView.setEnabled(true);
                }
                if (stampDragView != null) {
                    stampDragView.setEnabled(true);
                }
                break;
            case 60:
                if (signatureDragView != null) {
                    signatureDragView.setEnabled(true);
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
                if (stampDragView != null) {
                    stampDragView.setEnabled(true);
                }
                break;
            case 120:
                if (textDragView != null) {
                    textDragView.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    protected void applySelection(Submission field, int subId) {
        Resources res = AppContext.getContext().getResources();

        if (fieldNames == null) {
            fieldNames = res.getStringArray(R.array.signer_colors);
        }

        if (fieldValues == null) {
            fieldValues = res.getStringArray(R.array.signer_light_colors);
        }

        int primaryColor = Color.parseColor(fieldNames[subId % fieldNames.length]);
        int secondaryColor = Color.parseColor((fieldValues[subId % fieldValues.length]));

        User user = field.getActor();

        field.setPosition(primaryColor);
        field.setCurrentIndex(secondaryColor);
        field.setNote(DisplayNameUtils.getInitials(user));

        field.setDirty(field.isAnonymous());

        Analytics.getInstance().setCurrentSubmission(field);
        Analytics.getInstance().setCurrentColor(primaryColor);
        addSignFieldButtons(field, subId); // the selected signee's field buttons, in the same colour slot
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        super.handleTouchEvent(event);
    }

    @Override
    public void onMediaResult(FlowItem flowItem, Bundle result, boolean showInHalfFlow) {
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
        if (binderObject.isTemporary()) {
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

        FragmentNavigator.showFragmentWithTag(requireActivity(), Navigator.getActivityClass(8),
                ESignViewFragment.class.getName(), args, ESignViewFragment.class.getSimpleName());
        dismissView(null);
    }

    @Override
    public void onLeave() {
        pageController.finishPage();
    }

    public String getMeetTitleText() {
        return BinderUtil.getMeetTitle(binderObject.getUserBinder());
    }

    @Override
    public void onFileDeleted(final Document2 file) {
        PageFragment curr = getPrimaryFragment();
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
        clearSignState();

        getActivity().finish();
    }

    @Override
    public boolean onBackPressed() {
        if(isSelectionMode){
            isSelectionMode=false;
            return false;
        }
        if (isTransactionTc) {
            if(binderObject!=null&&binderObject.isTypeOne()){
                showCameraPermissionDialog();
            }else {
                showErrorDialog(getString(R.string.e_sign_open_orginal_download_failed));
            }
        } else if (alertDialog == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
            builder.setMessage(getString(R.string.close_file_tip));
            builder.setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> onDialogDismiss(dialog, which));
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
        if (pagerAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", pagerAdapter.getCount());
            item = pagerAdapter.getEntity(position);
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
            if (Analytics.getInstance().getViewMode() != 3) {
                actionPanel.setSignVisible(!binderObject.isReadOnly() && isSignatureAvailable());
            }

            if (binderObject.isMeetBinder()) {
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
                            pageNum = document.getPages().indexOf(item) + 1;
                        }
                        actionPanel.setPageCountVisible(true);
                    }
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

                if (pageCount != 0) {
                    actionPanel.setPageIndicator(getString(R.string.bottom_action_page_count, pageNum, pageCount),
                            pageCount != 1, 0);
                }
            } else {
                updatePageIndicator();
            }
        }
        handler.post(() -> afterPageSelected());
        handler.postDelayed(() -> {
            this.expandFolderPages(position);
        }, 300);
        if (pagerAdapter != null) {
            updateMandatoryReadBar(pagerAdapter.getCount() - 1 - position);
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
        if (pageController != null && !pageController.handleDownload(url, fileName, logoUrl)) {
            SessionCache.getInstance().reset();
            SessionCache.getInstance().setPresenter((ObjectPresenter) pageController);
            SessionCache.getInstance().setActivity(getActivity());
            SessionCache.getInstance().setTarget(object);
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
            pageController.fetchFlow(pc, null, false);
        }
    }

    @Override
    public void onPlayAudio(String url) {
        Log.i("PageView", "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            FragmentNavigator.playAudio(AppContext.getContext(), Uri.parse(url));
        }
    }

    protected Board resolveBinder() {
        Board board = binderObject;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("workflow_binder_id")) {
            String binderId = arguments.getString("workflow_binder_id", "");
            board = new Board(binderId);
        }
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
        if (actionPanel.isExpanded()) {
            return;
        }
        super.onSingleTapped();
    }

    @Override
    public void highlightView(View view) {
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenu().add(0, 115, 0, getString(R.string.e_sign_ts_emphasis));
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
        if (activity == null) {
            return;
        }

        permissionHelper.request(activity, 20160, result -> onRecordPermissionResult(taskId, avchatId, result));
    }

    @Override
    public void onSelected(Submission field, int position, boolean isFop) {
        if (getPrimaryFragment() != null) {
            if (getPrimaryFragment().hasUnsavedChanges() && isFop) {
                getPrimaryFragment().save(new ResultCallback<Void>() {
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
            pageController.fetchFlow(obj, getArguments(), true);
        }
    }

    public void setupCommentInput() {
        commentInputPanel = rootView.findViewById(R.id.content_comment_input_panel);
        commentInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.content_comment_input);
        commentInput.setOnFocusChangeListener((v, hasFocus) -> onNoteFocusChanged(v, hasFocus));
        commentInput.setOnEditorActionListener((v, actionId, event) -> onNoteEditorAction(v, actionId, event));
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
    public void onShareError(int errorCode, String msg) {
        FragmentNavigator.showErrorToast(AppContext.getContext(), R.string.cannot_share_to_binder);
    }

    @Override
    public void onPageAdded(BaseObject item) {
        Binder2 signdoc = pageController.getSignFile();
        if (isTransactionTc || signdoc != null && signdoc == item) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.sign_doc_changed_title)
                    .setMessage(R.string.sign_doc_changed_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.got_it, (dialog, which) -> {
                        onExitConfirmed(dialog, which);
                    })
                    .show();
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
        if (autoStartPending) {
            Intent intent = new Intent(getContext(), RecordService.class);
            getContext().bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startCapture();
    }

    @Override
    public void onSignFileRenamed(Binder2 file, String newName) {
        getPrimaryFragment().dismissEditing();
        Intent intent = ESignActivity.newIntentWithArgs(requireContext(), binderObject.getObjectId(), pageController.getSignFile(), 4, null);
        startActivity(intent);
    }

    public void showWhiteboardAnnotationTray() {
        Log.d("PageView", "showCreateWhiteBoardAnnotationTray()");
        if (actionPanel == null) {
            return;
        }
        isRecording = true;
        PageFragment fragment = getPrimaryFragment();
        if (fragment != null) {
            ((PageFragment) pagerAdapter.getPrimaryItem()).showAnnotationTray();
            actionPanel.hideActions();
            actionPanel.showWhiteboardTray();
        } else {
            Log.i("PageView", "Primary item is null");
            handler.post(() -> {
                reloadPages();
            });
        }
        actionPanel.updateState();
    }

    @Override
    public void onProgress(int position) {
        if (actionPanel != null && actionPanel.isRecordingClip()) {
            long seconds = cameraController.getDuration();
            // warn when the clip nears the size limit, stop it at the limit
            if (seconds >= 471859200L) {
                int min = (int) (seconds / 1024 / 512);
                min = min / 2 + min % 2;
                actionPanel.showWarning(AppContext.formatString(
                        R.string.clip_exceeds_warning,
                        String.format("%dMB", min),
                        String.format("%dMB", 500L)));
                Log.d("PageView", "current size = " + seconds);
            }
            if (seconds >= 519045120L) {
                showChatPanel();
                checkButtons(getCurrentPageItem());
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
    public void onParticipantJoined(MeetSession.Participant cameraInfo) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", cameraInfo);
        cameraId = cameraInfo.getCameraId();
        useFullScreenCamera = true;
        requestCameraPermission();
    }

    @Override
    public void onFileRefreshed(Document2 file) {
        handler.post(() -> showInvalidPassword(file));
    }

    @Override
    public void resetLayout() {
        if (actionPanel != null)
            actionPanel.reset();
        if (pageController != null) {
            pageController.setLocalMode(false);
        }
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
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.sign_doc_changed_title)
                .setMessage(R.string.sign_doc_changed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.got_it, (dialog, which) -> {
                    onDialogRetry(dialog, which);
                })
                .show();
    }

    @Override
    public <T> void onDownloadFailed(T object, int errorCode, String message) {
        if (pageController != null && !pageController.handleError(errorCode, message)) {
            FragmentNavigator.showToast(AppContext.getContext(), R.string.download_failed);
        }
    }

    public void showPositionTipsIfNeeded() {
        boolean shown = Preferences.getBoolean(AppContext.getContext(), "ever_show_position_tips", false);
        if (shown) {
            return;
        }
        if (pageController != null && pageController.getSignFile() == null && canStartCamera()) {
            Toast.makeText(getContext(), R.string.tip_sign_position, Toast.LENGTH_LONG).show();
            Preferences.putBoolean(AppContext.getContext(), "ever_show_position_tips", true);
        }
    }

    @Override
    public void onRecordStarted() {
        actionPanel.showRecordingState();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        FragmentNavigator.showFragmentWithTag(getActivity(), Navigator.getActivityClass(8), PageViewFragment.class.getName(), savedInstanceState, PageViewFragment.class.getSimpleName());
    }

    @Override
    public void dismissDialog() {
        Toast.makeText(getContext(), R.string.A_recording_is_already_in_progress, Toast.LENGTH_LONG).show();
    }

    @Override
    public void unpinView(View view) {
        recordingState = 0;
        checkButtons(getCurrentPageItem());
        setRecordingEnabled(false);
    }

    @Override
    public void onPageRemoved(BaseObject obj) {
        openDocument(obj);
    }

    @Override
    public void onWebNoteLoaded(BinderPage file, String itemSequence, String itemName) {
        if (pageController != null) {
            pageController.lockWebEditor(file, itemSequence, true, itemName);
        }
    }


    private static final int REQUEST_CODE_HOCN_WEB_NOTE = 102;
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 109;
    private static final int REQUEST_CODE_DECLINE_SIGN = 125;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
    private static final int REQUEST_CODE_FILE = 20190;
    private SignHelper signHelper;
    private SignFieldView firstFieldView;
    private SignFieldView secondFieldView;
    private SignFieldView thirdFieldView;
    private TextView headerTextView;

    private LoadingDialog loadingDialog;
    private View anchorView;
    private int selectedIndex = -1;

    //To trigger the sign transaction.
    protected void startSignNow(Binder2 signFile) {
        dismissPopups();
        setSignMode(true);
        prepareSignFile(signFile);
        pageController.saveSignFile(signFile, new ResultCallback<Void>() {
            private void onSignStarted(Binder2 binder) {
                if (getActivity() == null) {
                    return;
                }
                updateSignState(true, binder);
                getPrimaryFragment().setSigning(true);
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
                updateTitleFor(signFile);
                handler.post(() -> onSignStarted(signFile));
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
        stopFloatingCamera();
        startFullScreenCamera(position);
    }

    protected boolean hasSignBar() {
        return null != cameraController && cameraController.isRecording();
    }

    @Override
    public void showLoading() {
        if (null != getPrimaryFragment()) {
            getPrimaryFragment().setLoading(true);
        }
    }

    /** Closes the page's progress (the counterpart of showLoading). */
    private void dismissLoading() {
        if (null != getPrimaryFragment()) {
            getPrimaryFragment().setLoading(false);
        }
    }

    @Override
    public void launchStampPicker(StampItem action) {
        pageInfoHolder = action;
        Intent intent = new Intent(requireContext(), StampActivity.class);
        pickLauncher.launch(intent);
    }

    @Override
    public void confirmExit() {
        // Display confirmation dialog
        if (null == confirmDialog) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
            String title = getString(StringRes.exit_sign_message);
            String msg = getString(StringRes.exit_sign_title, getString(StringRes.sign_feature_name));
            if (binderObject.isConversation()) {
                title = getString(StringRes.exit_sign_message_alt);
            }
            if (BinderActionUtil.isActionRequired(pageController.getSignFile())) {
                title = getString(StringRes.exit_form_message);
                msg = getString(StringRes.exit_form_title, getString(StringRes.sign_feature_name));
            }
            builder.setTitle(msg).setCancelable(false).setMessage(title)
                .setNegativeButton(StringRes.ok, (dialog, which) -> this.finishActivityOnClick(dialog, which));
            confirmDialog = builder.create();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Prepare and start signature transaction flow
     */
    public void signAndNotify(Binder2 binder) {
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
        if (null != actionPanel.getToolbar() && actionPanel.getToolbar().getVisibility() == View.VISIBLE) {
            return actionPanel.getToolbar().getHeight();
        }
        return 0;
    }

    @Override
    public void onPageGroupOpen() {
        if (!isSpeakerMode()) {
            Log.w(TAG, "onPageGroupOpen: pagination disabled");
            return;
        }
        if (getPrimaryFragment().hasUnsavedChanges()) {
            getPrimaryFragment().saveChanges(new ResultCallback<Void>() {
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
        if (!FileUtil.isImageType(item.getType())) {
            return;
        }
        if (pageAdapter != null) {
            pageAdapter.updateItem(item);
        }
    }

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
        getPrimaryFragment().goToPage(index);
    }

    @Override
    public void sendAnnotationPosition(PositionComment cmd, float dispWidth, float dispHeight) {
        if (this.pageController == null) {
            return;
        }
        BinderPage binderPage = new BinderPage();
        binderPage.setObjectId(binderObject.getObjectId());
        binderPage.setItemId(getCurrentPageItem().getId());

        this.pageController.placeAnnotation(binderPage, cmd, dispWidth, dispHeight);
    }

    @Override
    public void openChoiceList(ChoiceSet fieldInfoHolder, String currentChoice, String label, String choices) {
        this.dataModel = fieldInfoHolder;
        Intent intent = new Intent(requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz",
                       ChoiceListFragment.class.getName());
        Bundle fragInfo = new Bundle();
        fragInfo.putString("arg_key_label", label);
        fragInfo.putString("arg_key_current_selected_choice", currentChoice);
        fragInfo.putString("arg_key_choices", choices);
        intent.putExtra("primary_fragment_args", fragInfo);
        captureLauncher.launch(intent);
    }

    @Override
    public void showWarning(int event, String errorMsg) {
    }

    @Override
    public void setMode(int mode) {
        PageFragment firstFragment = getPrimaryFragment();
        if (firstFragment == null) {
            Log.w(TAG, "onAnnotationStarted: cannot get primary fragment!");
            return;
        }
        firstFragment.resetTool();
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
        showPageSubtitle(getCurrentPageItem());
    }

    public void exitSignMode() {
        dismissView(null);
        setSignMode(false);
    }

    public void startMySignature(BinderPage page) {
        dismissPopups();
        setSignMode(true);
        updateSignFields();
        prepareSignFile(page.getBinder());
        pageController.saveSignFile(page.getBinder(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startMySign: success");
                if (getActivity() == null) {
                    return;
                }
                updateTitleFor(page.getBinder());
                selectPage(page);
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
        super.showDialogFragment(loadingDialog, "unable_to_edit_alert_dlg");
    }

    @Override
    public void onVideoStart() {
        checkButtons(getCurrentPageItem());
        cameraController.stopCamera();
    }

    public void startPagination() {
        if (!AndroidUtils.checkConnectionAndBiz(this.getContext())) {
            return;
        }
        if (getPrimaryFragment().hasUnsavedChanges()) {
            showProgress();
            getPrimaryFragment().saveChanges(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgressDialog();
                    openCreateSign();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgressDialog();
                    dismissDialog();
                }
            });
        } else {
            openCreateSign();
        }
    }

    public void showPageMenu() {
        if (binderObject.isWorkflow() && isSignerOfFile()) {
            actionPopup = AndroidUtils.showActionPopup(getActivity(), this);
            if (null != actionPopup) {
                actionPopup.showAtLocation((View) this.rootView.findViewById(ViewIds2.popup_anchor),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            dismissView(null);
            PageFragment pageFragment = getPrimaryFragment();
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
        if (null != pageController) {
            pageController.updateSignFile(binder, fieldNames, fieldValues);
            pageController.saveSignFile(binder, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "startMySign: success");
                    Analytics.getInstance().setSignStep(2);
                    if (getActivity() == null) {
                        return;
                    }
                    if (pageController != null) {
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
            pageAdapter.markPending();
        }
    }

    /**
     * Shows a warning and returns false while a meet is in progress.
     */
    @Override
    public boolean isHost() {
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
    public Bitmap onBitmapProcessed(Bitmap bitmap) {
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.disable_video_watermark)) {
            return null;
        }
        Bitmap watermark;
        try {
            if (!ConfigManager.getInstance().isWatermarkEnabled()) {
                return null;
            }
            if (!ConfigManager.getInstance().hasCustomWatermark()) {
                watermark = ImageUtils.decodeResource(getResources(), DrawableIds.video_watermark, 320, 520);
            } else {
                String path = ConfigManager.getInstance().getWatermarkPath();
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
        BitmapUtils.recycle(watermark);
        return result;
    }

    /**
     * Handle alert dialog callback of LoadingDialog
     */
    @Override
    public void handleDialogResult(LoadingDialog dlg) {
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
            if (name.trim().length() > 0) {
                Bundle args = dlg.getArguments();
                if (args != null) {
                    Object entity = ParcelUtil.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderPageVO) {
                        BinderPage page = new BinderPage();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (pageController != null) {
                            pageController.renameItem(page, name);
                        }
                    } else if (entity instanceof BinderFileVO) {
                        Document2 file = new Document2();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        if (((BinderFileVO) entity).isSignFile()) {
                            file = file.createSignature();
                        }
                        if (pageController != null) {
                            pageController.exportFile(file, name); // the file's rename (onSelfSignSubmit submits a sign file)
                        }
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            EditText editText = (EditText) dlg.getContentView().findViewById(ViewIds2.text_input);
            FragmentNavigator.hideKeyboard(getActivity(), editText);
            String desc = editText.getText().toString();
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
            Document2 file = null;
            if (entity instanceof BinderFileVO) {
                file = ((BinderFileVO) entity).toBinderFile();
            }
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
        Analytics.getInstance().setSignStep(3);
        if (binder != null && binder.getStatus() == 40) {
            Analytics.getInstance().setCompleted(true);
        }
        if (BinderActionUtil.isActionRequired(binder)) {
            Analytics.getInstance().setSignFile(true);
        }
        dismissPopups();

        if (null != binderObject && binderObject.isWorkflow()) {
            Analytics.getInstance().setWorkflow(true);
        }

        prepareSignFile(binder);
        if (null != pageController) {
            pageController.updateSignFile(binder, fieldNames, fieldValues);
        }
        if (binder != null) {
            updateTitleFor(binder);
            setSubtitleText(binder.getTitle());
        }
        refreshToolbar();
        if (null != binderObject && binderObject.isWorkflow() && !isWorkflowMock()) {
            actionPanel.showWorkflowActions();
        } else {
            setPanelEnabled(true);
            checkButtons(binder);
        }
        handler.postDelayed(() -> saveSignature(binder), 100);
        if (null != constraintRoot) {
            constraintRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBotsLoaded(List<Bot> memberList) {

        MemberListUtils.updateMembers(this.layerHolder, memberList);
    }

    @Override
    public void onStopSharing() {
        if (MeetManager.isInMeet() && MeetManager.getInstance().isPresenting()) {
            MXAlertDialog.showAlert(AppContext.getContext(),
                             AppContext.getString(StringRes.unavailable_in_meet), null);

            return;
        }

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        permissionHelper.requestPermission(activity, REQUEST_CODE_FILE,
              resultCode -> prepareClip(resultCode));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
                pageController.lockWebEditor(page, "", false, "");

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
                recordService.start(context, resultCode, data);
                setRecordingEnabled(true);
            }
        }
    }



    private LinearLayout bottomLayout;;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.close_page_btn) {
            dismissView(null);
            updateFullScreen(false);
            return;
        } else if (v.getId() == R.id.btn_decline) {
            Binder2 binderFile = pageController.getSignFile();

            binderId = DisplayNameUtils.getUserShortName(binderFile.getCreator());

            Bundle args = new Bundle(getArguments());
            args.putParcelable("KEY_SIGN_FILE", binderFile);

            BinderObjectVO vo = new BinderObjectVO();
            vo.copyFrom(binderObject);
            args.putParcelable("BinderObjectVO", ParcelUtil.wrap(vo));

            FragmentNavigator.startForResult(getActivity(), this, 125, Navigator.getActivityClass(8), DeclineFragment.class.getName(), args);

            if (actionPopup != null && actionPopup.isShowing()) {
                actionPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (actionPopup != null && actionPopup.isShowing()) {
                actionPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_request_sign || v == actionButton) { // the sign bar's button reads its own label

            dismissPopups();

            boolean isSignFeature = getString(R.string.sign_feature_name).equals(actionButton.getText());

            if (isSignFeature) {
                startPrepareSign(actionButton);
            } else {
                finishSign();
            }

        } else if ("comment".equals(v.getTag()) && getPrimaryFragment() != null) {
            // the action panel's comment: annotating ends (the tray comes back when the input closes), the comment input opens for the middle of the page
            trayBeforeComment = actionPanel.isAnnotating();
            setAnnotationMode(false);
            View page = getPrimaryFragment().getPageView();
            showCommentInput(page.getWidth() / 2f, page.getHeight() / 2f);
        } else if (v.getId() == R.id.btnClose) {
            if (mandatoryReadVO != null) {
                EventBus.getDefault().post(new BusEvent(mandatoryReadVO, 209));
            }
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoStartPending = true;

        IntentFilter filter = new IntentFilter("action_kill_activity");
        // Registered with the local broadcast manager here; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killActivityReceiver, filter);

        pageController = new PagerPresenter();
        pageController.initialize(binderObject);

        layerHolder = new LayerHolder<>(getActivity(), new ArrayList<>());
        layerHolder.setBinderObject(binderObject);

        chatController = (ChatController) ObjectCache.getInstance().get(binderObject.getBinder().getObjectKey(), "ChatController");
        if (null != chatController) {
            chatHandle = chatController.getMemberList();
        }

        fieldNames = AppContext.getContext().getResources().getStringArray(R.array.page_field_names);
        fieldValues = AppContext.getContext().getResources().getStringArray(R.array.page_field_values);

        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            Analytics.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }

        // Restored while still inside a sign stage: leave it once the view is ready
        if (savedInstanceState != null && null != pageController && Analytics.getInstance().getSignStage() != 0) {
            handler.post(this::exitSignMode);
        }

        loadingHelper = new ParcelWrapperImpl(requireContext());

        binderViewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getAccountManager().getCurrentUser())).get(BinderViewModel.class);
        binderViewModel.observeBinder(binderObject.getObjectId());
        binderViewModel.getBinderEvent().observe(this, this::onBinderEvent);
        binderViewModel.getMembers().observe(this, this::onMembersChanged);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("PageView", "onCreateOptionsMenu: mShowOptionsMenu={}", isFirstLoad);
        if (isFirstLoad) {
            inflater.inflate(R.menu.menu_page_view, menu);
            signMenuItem = menu.findItem(R.id.action_sign);
            deleteMenuItem = menu.findItem(R.id.action_more);
            if (binderObject.isContentLibrary() && !isAttachmentPreview()) {
                signMenuItem.setVisible(true);
                deleteMenuItem.setVisible(false);
                updateSignAction(true);
            } else if (!doneMenuVisible) {
                deleteMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killActivityReceiver);
        stopFloatingCamera();

        if (pageController != null) {
            pageController.setSigningMode(false);
            pageController.cleanup();
            pageController = null;
        }

        if (recordService != null) {
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }

        cancelPendingTasks();

        showDeclineProgress(false);

        if (null != binderObject && !binderObject.isContentLibrary()) {
            clearSignState();
        }

        // Clear action cache.
        SessionCache.getInstance().clear();
        if (cameraController != null) {
            cameraController.setListener(null);
            cameraController = null;
        }

        if (null != actionPanel) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        if (null != actionPopup && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }

        if (null != this.pageController) {
            pageController.detachView();
        }

        viewPager.setOnReadyListener(null);

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_more) {
            final View v = getActivity().findViewById(R.id.action_more);
            // Stages 3 and 2 are the signing stages
            if (Analytics.getInstance().getSignStage() == 3
                || Analytics.getInstance().getSignStage() == 2) {
                actionPanel.closeToolBox();
                showSignFileMenu(v, filePageFeedSequence != -1L);
            } else {
                setPanelEnabled(false);
                BaseObject bizObj = getCurrentPageItem();
                if (bizObj == null) {
                    return false;
                }

                FileActionRules menuInflated = new FileActionRules(binderObject, pageController.isLoading());
                PopupMenu popup = new PopupMenu(getActivity(), v);
                Menu menu = popup.getMenu();
                boolean hasFeedSequence = filePageFeedSequence != -1L;
                boolean canCreateAction = !annotationRunning && !hasFeedSequence;
                Log.d("PageView", "onOptionsItemSelected: canCreateAction={}", canCreateAction);
                long eopTime = BinderUtil.getEarliestEndTime(this.chatHandle);
                boolean mAnnotationEnabled = isPageReady();
                if (isAttachmentPreview()) {
                    menu.add(Menu.NONE, -10, Menu.NONE, R.string.Add_Annotation);

                    if (MepCoreManager.getInstance().getConfig().isAddToCommentEnabled()) {
                        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Add_To_Comment);
                    }

                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.B_ADD_TO_BINDER);
                } else if (bizObj instanceof BinderPage) {
                    BinderPage page = (BinderPage) bizObj;
                    Document2 document = page.getFile();
                    menu.add(Menu.NONE, -10, Menu.NONE, R.string.Annotations_and_comments);

                    if (mAnnotationEnabled && isMuted() && canEditImage(page)) {
                        menu.add(Menu.NONE, 22, Menu.NONE, R.string.Edit_Image);
                    }

                    if (mAnnotationEnabled && MyProfileInteractorImpl.getInstance().getCurrentUser().isInMeet() && isMuted() && !hasFeedSequence && !annotationRunning) {
                        menu.add(Menu.NONE, 16, Menu.NONE, R.string.Comment_To_Meet);
                    }

                    if (menuInflated.canAddComment() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Add_To_Comment);
                    }

                    if (FileRules.canFlatten(page) && menuInflated.canFlatten() && canCreateAction) {
                        menu.add(Menu.NONE, 10, Menu.NONE, R.string.Flatten_Annotations);
                    }

                    if (menuInflated.canSign() && canCreateAction) {
                        menu.add(Menu.NONE, 15, Menu.NONE, R.string.Sign);
                    }

                    if (menuInflated.canPreview() && hasFeedSequence) {
                        menu.add(Menu.NONE, 11, Menu.NONE, R.string.Preview);
                    }

                    if (menuInflated.canAddToBinder()) {
                        menu.add(Menu.NONE, 1, Menu.NONE, R.string.X_Add_To_Binder);
                    }

                    if (menuInflated.canPreview() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 11, Menu.NONE, R.string.Preview);
                    }

                    if (FileRules.canLock(page)
                        && menuInflated.canLock() && (!annotationRunning || canEditFile) && !hasFeedSequence) {
                        menu.add(Menu.NONE, 2, Menu.NONE, R.string.File_Lock);
                    }

                    if (FileRules.canRequestLatest(page) && menuInflated.canRequestLatest() && (!annotationRunning || canEditFile) && !hasFeedSequence) {
                        menu.add(Menu.NONE, 13, Menu.NONE, R.string.Latest_Request);
                    }

                    if (page.getPageType() == 60) {
                        menu.add(Menu.NONE, 21, Menu.NONE, R.string.Take_Photo);
                    }

                    if (MepClientInternal.isFeatureEnabled(2) && menuInflated.canDelete() && (!annotationRunning || canEditFile) && !hasFeedSequence) {
                        menu.add(Menu.NONE, 5, Menu.NONE, R.string.Delete_Binder);
                    }

                    if (menuInflated.canPin() && !hasFeedSequence && !isFromTransactionOverview && !isDocSaveRequest()) {
                        menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(page.getFile().getPin()) ? R.string.Unpin_Binder : R.string.Pin_Binder));
                    }

                    if (FilePermissions.canConvert(document, FilePermissions.isOverdue(document, eopTime), binderObject.getLatestWorkflow(), annotationRunning)
                        && menuInflated.canConvert() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 4, Menu.NONE, R.string.Convert_to_PDF);
                    }

                    if (hasFeedSequence || isFromTransactionOverview) {
                        if (menuInflated.canPin()) {
                            menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(page.getFile().getPin()) ? R.string.Unpin_Binder : R.string.Pin_Binder));
                        }

                        if (!isFromTransactionOverview) {
                            menu.add(Menu.NONE, 17, Menu.NONE, R.string.Restore_Binder);
                        }
                    }
                } else if (bizObj instanceof Document2) {
                    Document2 documentObj = (Document2) bizObj;

                    menu.add(Menu.NONE, -10, Menu.NONE, R.string.Annotations_and_comments);
                    if (menuInflated.canSign() && canCreateAction) {
                        menu.add(Menu.NONE, 15, Menu.NONE, R.string.Sign);
                    }

                    if (menuInflated.canAddToBinder()) {
                        menu.add(Menu.NONE, 1, Menu.NONE, R.string.X_Add_To_Binder);
                    }

                    if (menuInflated.canPreview()) {
                        menu.add(Menu.NONE, 11, Menu.NONE, R.string.Preview);
                    }

                    if (menuInflated.canAddComment() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Add_To_Comment);
                    }

                    if (menuInflated.canDelete() && (!annotationRunning || canEditFile) && !hasFeedSequence) {
                        menu.add(Menu.NONE, 5, Menu.NONE, R.string.Delete_Binder);
                    }

                    if (menuInflated.canPin() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(documentObj.getPin()) ? R.string.Unpin_Binder : R.string.Pin_Binder));
                    }

                    if (FilePermissions.canConvert(documentObj, FilePermissions.isOverdue(documentObj, eopTime), binderObject.getLatestWorkflow(), annotationRunning)
                        && menuInflated.canConvert() && !hasFeedSequence) {
                        menu.add(Menu.NONE, 4, Menu.NONE, R.string.Convert_to_PDF);
                    }

                    if (hasFeedSequence) {
                        if (menuInflated.canPin()) {
                            menu.add(Menu.NONE, 18, Menu.NONE, getString(!TextUtils.isEmpty(documentObj.getPin()) ? R.string.Unpin_Binder : R.string.Pin_Binder));
                        }

                        menu.add(Menu.NONE, 17, Menu.NONE, R.string.Restore_Binder);
                    }
                }

                // onMoreActionItemClick's share (3) and download (5) cases: the file's link and the file
                // (download is popup id 6: the popup's 5 is Delete).
                if (fileOf(bizObj) != null && menuInflated.canShare()) {
                    menu.add(Menu.NONE, 3, Menu.NONE, R.string.share);
                }
                if (fileOf(bizObj) != null && menuInflated.canDownload()) {
                    menu.add(Menu.NONE, 6, Menu.NONE, R.string.download);
                }

                popup.setOnMenuItemClickListener(this::onPageMenuItem);
                popup.setOnDismissListener(this::onPanelHidden);
                popup.show();
            }

            return true;
        }
        if (itemId == android.R.id.home) {

            if (pageController.getSignFile() != null) {
                switch (Analytics.getInstance().getSignStage()) {
                    case 1:
                    case 4:
                        cancelSign();
                        break;
                    case 2: {
                        cancelSignRequest();
                        break;
                    }
                    case 3: {
                        exitPreview();
                        break;
                    }
                    default:
                        dismissView(null);
                        break;
                }
            } else {
                dismissView(null);
            }

            return true;
        }
        if (itemId == R.id.action_sign) {
            if (binderObject.isContentLibrary()) {
                if (pageController.getSignFile() != null) {
                    Intent newIntent = CreateSignActivity.createTemplateIntent(requireContext(), binderObject.getObjectId(), getContentLibraryBinderId(), pageController.getSignFile().getId(), getArguments());
                    startActivity(newIntent);

                    dismissView(null);

                } else {
                    setDoneMenuEnabled(false);
                    BaseObject obj = getCurrentPageItem();
                    Document2 document2 = null;
                    if (obj instanceof BinderPage) {
                        BinderPage binderPage = ((BinderPage) obj);
                        document2 = binderPage.getFile();
                    } else if (obj instanceof Document2) {
                        document2 = (Document2) obj;
                    }
                    sendFileInfo(document2);
                }
            } else {
                switch (Analytics.getInstance().getSignStage()) {
                    case 1:
                        startMyDocumentSign();
                        break;
                    case 2:
                        startPrepareSign(getActivity().findViewById(R.id.action_sign));
                        break;
                    case 4: {
                        startSign(getActivity().findViewById(R.id.action_sign));
                        break;
                    }
                }
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PageView", "onResume...");
        actionPanel.resume();
        if (Analytics.getInstance().getSignStage() == 1
            || Analytics.getInstance().getSignStage() == 4) {
            actionPanel.hideToolbar();
            actionPanel.hideSubPanel();
            actionPanel.setViewOnly(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the sign stage so it can be restored in onCreate
        outState.putInt("signStage", Analytics.getInstance().getSignStage());
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        super.onSingleTapConfirmed(event);
        if (Analytics.getInstance().getSignStage() != 1
            && Analytics.getInstance().getSignStage() != 4) {
            hideControls();

            if (bottomPanel.getVisibility() == View.VISIBLE) {
                showWorkflowPanel();
            }

            if (null != actionPanel) {
                actionPanel.toggle();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        contentLayout.setOnDragListener(this);
        buttonPanel = view.findViewById(R.id.sign_field_panel); // the sign field buttons (addSignFieldButtons), dropped on contentLayout
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        pageList = (RecyclerView) view.findViewById(R.id.page_list);
        LinearLayoutManager manager = new LinearLayoutManager(AppContext.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pageList.setLayoutManager(manager);
        pageList.setItemAnimator(null);
        pageAdapter = new ThumbnailAdapter();
        pageAdapter.setListener(this);
        Board resolved = binderObject;
        if (resolved != null && resolved.isWorkflowEnabled()) {
            pageAdapter.setOwner(resolved.getOwner());
            pageAdapter.setWorkflowStatus(resolved.getLatestWorkflow().getStatus());
        }
        pageList.setAdapter(pageAdapter);
        bindViews(view);
        setupCommentInput();

        ViewStub stub = (ViewStub) view.findViewById(R.id.action_panel_stub);
        stub.setLayoutResource(R.layout.page_detail_action_panel);
        PageDetailActionPanel panel = (PageDetailActionPanel) stub.inflate().findViewById(R.id.page_detail_action_panel);
        actionPanel = panel;
        panel.setOnActionPanelEventListener(this);
        panel.setAnnotationEnabled(isAnnotationAllowed() && !previewMode, false);
        panel.setCommentEnabled(isCommentAllowed());
        panel.setPageActionEnabled(isPageActionAllowed());
        actionPanel.setCallback(this);
        actionPanel.setDefaultPenSize(4);
        int[] colors = Analytics.COLORS;
        actionPanel.setDefaultPenColor(colors[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(colors[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(colors[6]);
        actionPanel.setOnRecordStatusListener(this);
        initActionPanel();
        actionPanel.setVideoClipEnabled(autoStartPending);
        if (chatHandle != null) {
            actionPanel.setMembers(chatHandle.getMembers());
        }

        bottomBarView = view.findViewById(R.id.bottom_bar);
        closeButton = (Button) view.findViewById(R.id.btnClose);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        closeButton.setOnClickListener(this);

        if (super.getArguments().containsKey("workflow_step_position")) {
            lastPosition = getArguments().getInt("workflow_step_position", -1);
        }
        cameraReady = getArguments().getBoolean("extra_can_do_position_comments", false);
        annotationRunning = getArguments().getBoolean("extra_is_view_only", false);
        doneMenuVisible = getArguments().getBoolean("extra_is_show_more_button", true);
        filePageFeedSequence = getArguments().getLong("file_page_feed_sequence", -1L);
        isFirstLoad = getArguments().getBoolean("show_options_menu", true);
        isTransactionTc = getArguments().getBoolean("extra_is_transaction_tc", false);
        actionPanel.setViewOnly(isTransactionTc || annotationRunning && !canEditFile && !canAnnotate);
        isFromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);
        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", annotationRunning, isTransactionTc);

        super.setupPages();

        if (pageController != null) {
            pageController.applyFilters(fieldNames, fieldValues);
            pageController.attachView(this);
        }

        Fragment fragment = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (fragment instanceof ActionSheetListener) {
            ((ActionSheetListener) fragment).dismissSheet();
        }

        viewPager.setOnReadyListener(this::onPagesLoaded);

        FragmentActivity activity = getActivity();
        Toolbar toolbar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            compatActivity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = compatActivity.getSupportActionBar();
            actionBar = supportActionBar;
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setActionBarTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // The toolbar's title view sits at index 1
        View childAt = toolbar.getChildAt(1);
        if (childAt instanceof TextView) {
            ((TextView) childAt).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            childAt.setOnClickListener(this::onRenameClick);
            childAt.setContentDescription("title");
        }
    }

    @Override
    public void showSaving() {

        List<BinderSigneeVO> signees =
                (List<BinderSigneeVO>) ParcelUtil.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (signees != null && !signees.isEmpty()) {
            List<BaseObject> nameList = new ArrayList<>(signees.size());
            String firstId = "";
            for (BinderSigneeVO value : signees) {
                BaseObject signee = value.toBinderSignee();
                nameList.add(signee);
                if (TextUtils.isEmpty(firstId)) {
                    firstId = signee.getObjectId();
                }
            }
            String stepItemId = getArguments().getString("workflow_not_started_step_item_id");

            Binder2 file = new Binder2();
            file.setStepItemId(stepItemId);
            file.setSigneeId(firstId);

            signees.clear();
            for (Submission submission : file.getSubmissions()) {
                BinderSigneeVO submissionVO = new BinderSigneeVO();
                submissionVO.copyFrom(submission);
                signees.add(submissionVO);
            }

            getArguments().putParcelable("workflow_esign_real_signees", ParcelUtil.wrap(signees));
        }
    }


    private static final long MAX_RECORD_SIZE = 500L;
    private int curCamera;
    private LinearLayout buttonPanel;
    private View bottomControlPanel;
    private View shadowView;
    protected String[] floatingActionLabels;
    private String[] floatingActionClickActions;
    private int recordingMode = 0;
    private boolean useHalfCamera = false;
    private int currentOrientation = -1;;

    ActivityResultLauncher<Intent> activityLauncher;

    public void doneSelectedElement(View view) {
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }
        if (getPrimaryFragment().hasSelectedElement()) {
            showProgress();
            getPrimaryFragment().commitSelectedElement(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    hideProgressDialog();
                    onSignConfirmAction(view, false, false, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "doneSelectedElement - onError() called with: errorCode = {}, " +
                            "message = {}", errorCode, errorMessage);
                    hideProgressDialog();
                    dismissDialog();
                }
            });
        } else {
            onSignConfirmAction(view, false, false, null);
        }
    }

    public void switchToCurrentElement() {
        PageFragment page = getPrimaryFragment();
        if (page != null) {
            String elementId = page.getElementId();
            SignatureElement element = pageController.getPageByUid(elementId);
            if (element == null) {
                return;
            }
            switchToPage(element);
        }
    }

    // Go to next page
    @Override
    public void rightClick() {
        if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
            getPrimaryFragment().onLeavePage();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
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
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.x5, null);
            EditText editText = view.findViewById(ViewIds2.G9);
            editText.setSingleLine();
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(128);
            editText.setFilters(fArray);
            Bundle args = d.getArguments();
            if (args != null) {
                editText.setText(args.getString("defaultText", ""));
            }
            editText.selectAll();
            return view;
        } else if ("add_to_do_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.L0, null);
            EmojiconAutoMentionedTextView editText = (EmojiconAutoMentionedTextView)
                    view.findViewById(ViewIds2.A9);
            editText.setAdapter(layerHolder);
            editText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionTextChanged(CharSequence text) {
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
                    if (s.toString().trim().length() > 0) {
                        d.setPositiveButtonEnabled(true);
                    } else {
                        d.setPositiveButtonEnabled(false);
                    }
                }
            });
            return view;
        } else if ("enter_password_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(LayoutRes.O0, null);
            EditText editText = view.findViewById(ViewIds2.A9);
            editText.setHint(StringRes.yd);
            return view;
        } else {
            return null;
        }
    }

    @Override
    public void hideSaving() {
        checkButtons(getCurrentPage());
    }

    public void confirmDiscard() {
        if (binderObject.isEditable()) {
            actionPopup = AndroidUtils.createActionPopup(getActivity(), this);
            if (actionPopup != null) {
                actionPopup.showAtLocation((View) rootView.findViewById(ViewIds2.Oc),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.m4).setMessage(StringRes.j2)
                    .setCancelable(false).setNegativeButton(StringRes.Wq, null)
                    .setPositiveButton(StringRes.cg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDiscardConfirmed(dialog, which);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showCommentInput(float x, float y) {
        if (actionPanel != null && actionPanel.isAnnotating()) {
            PageFragment item = getPrimaryFragment();
            if (item.getPageView() instanceof ImagePageView) {
                ((ImagePageView) item.getPageView()).toggleControls();
            }
        } else {
            Bundle bundle = new Bundle();
            if (binderObject != null) {
                bundle.putString("binderId", binderObject.getObjectId());
                bundle.putString("pageId", getCurrentPage().getId());
                bundle.putFloat("x", x);
                bundle.putFloat("y", y);
            }
            if (commentInput != null && commentInputPanel != null) {
                commentInputPanel.setVisibility(View.VISIBLE);
                commentInput.requestFocus();
                commentInput.setTag(bundle);
                FragmentNavigator.showSoftKeyboard(getActivity(), commentInput);
            }
        }
    }

    @Override
    public void updateCommentPosition(float x, float y) {
        if (commentInput != null) {
            Bundle tag = (Bundle) commentInput.getTag();
            tag.putFloat("x", x);
            tag.putFloat("y", y);
            commentInput.setTag(tag);
        }
    }

    @Override
    public void onParticipantUpdated(MeetSession.Participant camera) {
        Log.i(TAG, "onStartCamera: cameraId={}", camera);
        curCamera = camera.getId();
        useHalfCamera = false;
        requestCameraPermission();
    }

    @Override
    public void onParticipantLeft(MeetSession.Participant camera) {
        Log.i(TAG, "onSwitchCamera: cameraId={}", camera);
        if (floatingService != null) {
            floatingService.switchCamera(camera.getId());
        }
    }

    @Override
    public void onVideoSaved(String path, long size) {
        AndroidUtils.lockOrientation(false, getActivity());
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
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Values that fail to parse, and the ones after them, stay 0
                try {
                    duration = Long.parseLong(time);
                    width = Integer.parseInt(videoWidth);
                    height = Integer.parseInt(videoHeight);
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
            out.putString("recordName", AppContext.getFormattedString(StringRes.a5, DateFormatUtils.format(System.currentTimeMillis(),
                    "MM-dd-yyyy")) + ".mp4");
            out.putString("path", path);
            out.putInt("video_width", width);
            out.putInt("video_height", height);

            EntityVO entityVO = new EntityVO();
            entityVO.setObjectId(binderObject.getObjectId());
            out.putParcelable("entity", Parcels.wrap(entityVO));
            Context context = getActivity();
            if (context == null) {
                context = AppContext.getContext();
                Log.d(TAG, "onRecordStopped activity is destroyed!");
            }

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
            if (recordingMode == 1) {
                out.putString("message", AppContext.getFormattedString(StringRes.e5,
                        String.format("%dMB", MAX_RECORD_SIZE)));
            }
            if (getFolderArgument() != null) {
                out.putParcelable("folder", getFolderArgument());
            }
            out.putBoolean("Show_Share", pageController != null && pageController.isEditable());

            FragmentNavigator.navigateTo(context, Navigator.getActivityClass(8), VideoSaveFragment.class,
                    out);
        }
        hideProgressDialog();
        if (isClipMode()) {
            getActivity().finish();
        }
    }

    protected void updateActionMenu(boolean enabled) {
        if (binderObject.isCompletable()) {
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
                        color = enabled ? MaterialColors.getColor(requireContext(), ColorRes.p, 0) :
                                MaterialColors.getColor(requireContext(), ColorRes.e, 0);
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
                    color = enabled ? MaterialColors.getColor(requireContext(), ColorRes.p, 0) :
                            MaterialColors.getColor(requireContext(), ColorRes.e, 0);
                    ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
                    if (signMenuItem != null) {
                        signMenuItem.setTitle(ss);
                    }
                    break;
            }
        }
    }

    protected void addSignFieldButtons(Submission submission, int currentPage) {
        if (dragInProgress) {
            return;
        }
        buttonPanel.removeAllViews();

        // Get color list
        if (floatingActionLabels == null) {
            floatingActionLabels = AppContext.getContext().getResources().getStringArray(ResIds.resIdB);
        }
        if (floatingActionClickActions == null) {
            floatingActionClickActions = AppContext.getContext().getResources().getStringArray(ResIds.resIdC);
        }
        int startColor = Color.parseColor(floatingActionLabels[currentPage % floatingActionLabels.length]);
        int endColor = Color.parseColor(floatingActionClickActions[currentPage % floatingActionClickActions.length]);

        // Add signature button
        LinearLayout.LayoutParams dragButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dragButtonParams.leftMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        signatureDragView = new SignFieldView(AppContext.getContext());
        signatureDragView.setLayoutParams(dragButtonParams);
        signatureDragView.setSignInfo(AppContext.getString(StringRes.kq), DrawableIds.iconO6, startColor,
               endColor, true);
        SignFieldView current = signatureDragView;
        signatureDragView.setOnLongClickListener(view -> startSignatureDrag(view));
        buttonPanel.addView(current);

        // Initials button
        initialsDragView = new SignFieldView(AppContext.getContext());
        initialsDragView.setLayoutParams(dragButtonParams);
        initialsDragView.setSignInfo(AppContext.getString(StringRes.re), DrawableIds.iconN6, startColor,
               endColor, true);
        current = initialsDragView;
        initialsDragView.setOnLongClickListener(view -> startInitialsDrag(view));
        buttonPanel.addView(current);
        current = dateDragView = new SignFieldView(AppContext.getContext());
        dateDragView.setLayoutParams(dragButtonParams);
        dateDragView.setSignInfo(AppContext.getString(StringRes.x6), DrawableIds.iconP6, startColor, endColor,
                true);
        dateDragView.setOnLongClickListener(view -> startDateDrag(view));
        buttonPanel.addView(current);
        current = textDragView = new SignFieldView(AppContext.getContext());
        textDragView.setLayoutParams(dragButtonParams);
        textDragView.setSignInfo(AppContext.getString(StringRes.Or), DrawableIds.iconQ6, startColor, endColor,
                true);
        textDragView.setOnLongClickListener(view -> startTextDrag(view));
        buttonPanel.addView(current);
        current = checkboxDragView = new SignFieldView(AppContext.getContext());
        // All seven buttons share the dragButtonParams object. Setting rightMargin here changes it
        // for the buttons added earlier as well, once layout runs.
        dragButtonParams.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        checkboxDragView.setLayoutParams(dragButtonParams);
        checkboxDragView.setSignInfo(AppContext.getString(StringRes.C4), DrawableIds.iconL6, startColor, endColor,
                true);
        checkboxDragView.setOnLongClickListener(view -> startCheckboxDrag(view));
        buttonPanel.addView(current);
        current = fullNameDragView = new SignFieldView(AppContext.getContext());
        dragButtonParams.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        fullNameDragView.setLayoutParams(dragButtonParams);
        fullNameDragView.setSignInfo(AppContext.getString(StringRes.cd), DrawableIds.drawableP3, startColor,
                endColor, true);
        fullNameDragView.setOnLongClickListener(view -> startFullNameDrag(view));
        buttonPanel.addView(current);
        current = stampDragView = new SignFieldView(AppContext.getContext());
        dragButtonParams.rightMargin = AppContext.getDimensionPixelSize(Placeholders.D);
        stampDragView.setLayoutParams(dragButtonParams);
        stampDragView.setSignInfo(AppContext.getString(StringRes.Jq), DrawableIds.iconE2, startColor, endColor,
                true);
        stampDragView.setOnLongClickListener(view -> startStampDrag(view));
        buttonPanel.addView(current);
        buttonPanel.setVisibility(View.VISIBLE);
        updateSignFieldButtons(submission, currentPage);
    }

    @Override
    public void setCommentsCount(int progress) {
        if (getActivity() == null || getActivity().isFinishing() || actionPanel == null) {
            return;
        }

        actionPanel.setCommentsCount(progress);
    }

    @Override
    public void setBrightness(int progress) {
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().setBrightness(actionPanel.brightnessLevels.get(progress));
        }
    }

    @Override
    public void onElementChanged(boolean enable) {
        int mode = Analytics.getInstance().getMode();
        if (mode == 1) {
            updateActionMenu(true);
        } else if (mode == 2) {
            updateActionMenu(enable); // preparing: Next follows whether fields are placed
        } else if (binderObject.isCompletable()) {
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
        if (getPrimaryFragment() != null) {
            getPrimaryFragment().resetState();
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        actionPanel.reset();
    }

    @Override
    public void refreshUi() {
        actionPanel.setToolbarVisible(true);
        if (bottomControlPanel != null) {
            bottomControlPanel.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity(), bottomControlPanel);
        }
    }

    public boolean switchToAnnotationTray(boolean showDialogFragment) {
        Log.d(TAG, "switchToAnnotationTray(), force={}", showDialogFragment);
        if (actionPanel == null) {
            return false;
        }
        if (!showDialogFragment && !actionPanel.isAnnotationEnabled()) {
            return false;
        }
        PageFragment currentPage = getPrimaryFragment();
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

    public void onFileDeleting(Document2 file) {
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
    public void validatePdfPassword(Document2 file, String path, String pwd) {
        int res;
        Log.v(TAG, "validatePdfPwd(), path = {}", path);
        if (!TextUtils.isEmpty(path)) {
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
        Navigator.navigateToViewSignAtFile(getContext(), binderObject, pageController.getSignFile(),
                false, filePageFeedSequence);
        handler.post(() -> reattachPagerAdapter());
    }

    @Override
    public void hideSignatureHint() {
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        if (constraintRoot != null) {
            constraintRoot.setVisibility(View.GONE);
        }

        getPrimaryFragment().hideSignatureHint();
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
    public void setShapeDrawTool(DrawTool tool) {
        actionPanel.setShapeDrawTool(tool);
    }

    @Override
    public void onCameraError() {
        if (pageController != null) {
            pageController.setLocalMode(false);
        }
        AndroidUtils.lockOrientation(false, getActivity());
        Toast.makeText(getContext(), StringRes.fn, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSyncDone() {
        EventBus.getDefault().post(new BusEvent(233));
        dismissView(null);
    }

    @Override
    public void onUsersUpdated(List<BoardUser> users) {
        MemberListUtils.reloadBinderMembers(layerHolder, users);
    }

    @Override
    public boolean isMicEnabled() {
        BaseObject page = getCurrentPage();
        return page instanceof BinderPage && ((BinderPage) page).getPageType() == 60;
    }

    /** The pager's ready listener (and the presenter's loaded sign-file pages): then the opened page's sign file goes to the controller. */
    @Override
    public void onPagesLoaded(ArrayList<BinderPage> pages) {
        onPagesUpdated(new ArrayList<BaseObject>(pages));
        if (initialItem instanceof BinderPage && pageController != null && pageController.getSignFile() == null) {
            onSignFileLoaded();
        }
    }

    @Override
    public void onPagesUpdated(List<BaseObject> pages) {
        viewPager.clearPages();
        pagerAdapter.setItems(pages);
        setCurrentPage(0);
        onPageSelected(0);
    }

    @Override
    public void showWebNoteEditor(BinderPage page, String name, String content) {
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.setItemId(page.getId());
        binderPageVO.setObjectId(page.getObjectId());
        // Request code 102 identifies the web note editor result
        WebNoteEditor.show(getActivity(), this, 102, FileRules.getDisplayName(getCurrentPage()), content, binderPageVO);
    }

    public void selectPage(BinderPage page) {
        if (pageController != null && page != null) {
            pageController.selectItem(page);
        }
    }

    // ---- Members the merged parts call (bodies from their callers and neighbours) ----

    private boolean signingActive;
    private boolean editMode;
    private boolean commentOnlyMode;

    /** Images are edited with the annotation tools: the panel opens and the page takes drawing. */
    private void enterAnnotationMode() {
        setAnnotationMode(true);
    }

    private void setAnnotationMode(boolean on) {
        PageFragment page = getPrimaryFragment();
        if (page != null) {
            page.setDrawingEnabled(on);
        }
        if (actionPanel != null) {
            if (on) {
                actionPanel.showAnnotationPanel();
            } else {
                actionPanel.hideAnnotationPanel();
            }
        }
    }

    /** Enters or leaves page editing; leaving drops the page's unsaved edits. */
    private void setEditMode(boolean on) {
        editMode = on;
        PageFragment page = getPrimaryFragment();
        if (!on && page != null) {
            page.clearEditing();
        }
        checkButtons(getCurrentPageItem());
    }

    /** Fills the pager again with the file's pages; keepPosition: the page shown stays. */
    /** This fragment as the view of the file's actions (the page's sign fields and signees). */
    protected BinderActionsView getBinderActionsView() {
        return this;
    }

    @Override
    public void refreshList(boolean reload) {
        loadPages(reload);
    }

    @Override
    public void refreshSignees() {
        Binder2 signFile = pageController.getSignFile();
        if (pageAdapter != null && signFile != null) {
            pageAdapter.setItems(signFile.getOrderedSignees());
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The elements selected together as a group. A page selects one element at a time
     * (getSelectedSigneeId), so there is no group: null.
     */
    @Override
    public List<SignatureElement> getSigneeList() {
        return null;
    }

    @Override
    public String getSelectedSigneeId() {
        PageFragment page = getPrimaryFragment();
        return page == null ? null : page.getElementId();
    }

    private void loadPages(boolean keepPosition) {
        int position = viewPager.getCurrentItem();
        setupPages();
        if (keepPosition && position < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(position);
        }
    }

    private void setCurrentPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /** Opens the file's info screen (a sign file's when the file is one). */
    private void openFileDetails(Document2 file) {
        if (file == null) {
            Log.w("PageView", "openFileDetails: invalid file!");
            return;
        }
        Bundle bundle = new Bundle();
        BinderFileVO vo = new BinderFileVO();
        vo.setSignFile(file instanceof Binder2);
        vo.copyFrom(file);
        bundle.putParcelable("vo", ParcelUtil.wrap(vo));
        FragmentNavigator.startFragment(getContext(), MXStackActivity.class, FileInfoFragment.class, bundle);
    }

    /** The file a page or file item stands for (a page: its file). */
    private static Document2 fileOf(BaseObject item) {
        if (item instanceof Document2) {
            return (Document2) item;
        }
        if (item instanceof BinderPage) {
            return ((BinderPage) item).getFile();
        }
        return null;
    }

    /** Copies the current file (the sign file in mode 3) to a folder the user picks. */
    private void copyToCloud(boolean chooseBinder) {
        Document2 file = Analytics.getInstance().getMode() == 3 ? pageController.getSignFile() : fileOf(getCurrentPageItem());
        if (chooseBinder && file != null) {
            Bundle args = new Bundle();
            args.putString("sourceBoardId", binderObject.getObjectId());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_copy");
            args.putInt("action_id", 124);
            args.putInt("action_module", 0);
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
            FragmentNavigator.showFragmentByName(getActivity(), Navigator.getActivityClass(8),
                    BinderListFragment.class.getName(), args, "select_binder_fragment");
        } else {
            copyToBinder(file);
        }
    }

    /** The copy goes to a binder the user picks first (a sign file of unknown origin). */
    private void chooseCopyDestination() {
        copyToCloud(true);
    }

    /** The binder a copy goes to: the content library's destination binder, else this binder. */
    private String getTargetName() {
        String target = getContentLibraryBinderId();
        return TextUtils.isEmpty(target) ? binderObject.getObjectId() : target;
    }

    /** Shares the page or file: its share links are fetched, then the share sheet shows. */
    private void shareEntity(BaseObject entity) {
        Document2 file = fileOf(entity);
        if (file != null && pageController != null) {
            pageController.fetchPublicViewUrlForShare("", file.getOriginalResource(), entity);
        }
    }

    /** Saves the page's file (or the sign file) to the device, through the download of its resource. */
    private void downloadEntity(BaseObject entity) {
        Document2 file = fileOf(entity);
        if (file == null || pageController == null) {
            return;
        }
        Document3 resource = file.getOriginalResource();
        if (resource != null) {
            onDownloadRequested(file, resource.getUrl(), file.getName(), null);
        }
    }

    private void showAllComments() {
        BaseObject item = Analytics.getInstance().getMode() == 3 ? pageController.getSignFile() : getCurrentPageItem();
        if (item != null && pageController != null) {
            pageController.fetchFlow(item, null, true);
        }
    }

    /** Whether the screen can be recorded on this device (screen capture needs Android 5). */
    private boolean isRecordingAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Opened from an attachment preview (a chat's attachment, not the binder's files). */
    private boolean isAttachmentPreview() {
        return getArguments() != null && getArguments().getBoolean("extra_is_attachment_preview", false);
    }

    /** Opened to pick a document to save (the done action sends it back). */
    private boolean isDocSaveRequest() {
        return getArguments() != null && getArguments().getBoolean("extra_is_doc_save_request", false);
    }

    /** The recorder's mode: a video clip when the camera shows, else the pages only. */
    private String getCurrentMode() {
        return cameraReady ? "video" : "page";
    }

    private void setCommentOnlyMode(boolean on) {
        commentOnlyMode = on;
        if (actionPanel != null) {
            actionPanel.setCommentVisible(on || isNotChannelBound());
            if (on) {
                actionPanel.setSignVisible(false, false);
                actionPanel.setEditVisible(false);
                actionPanel.setAnnotateVisible(false);
                actionPanel.setSignatureVisible(false);
            }
        }
    }

    /** Whether the user may sign the file shown: sign mode off, the binder allows signing. */
    private boolean canSignFile() {
        return pageController != null && pageController.canWrite() && !binderObject.isArchived()
                && !binderObject.isTemplate();
    }

    private boolean isSignAllowed() {
        return canSignFile();
    }

    private boolean isSaving() {
        return pageController != null && pageController.isSaving();
    }

    /** The page is not part of a signable file: the user is told so. */
    private void onPageNotSignable() {
        FragmentNavigator.showMessage(getActivity(), AppContext.getString(AppStrings.cannot_sign_message));
    }

    /** Saving the annotations failed: the user is told and the sign options stay closed. */
    private void onSaveFailed() {
        FragmentNavigator.showToast(AppContext.getContext(), StringRes.unable_to_edit_message);
    }

    private void setSigningActive(boolean active) {
        signingActive = active;
        setDoneMenuEnabled(!active);
    }

    /** The sign state follows the signing flag: signing shows the file's fields for the signer. */
    private void updateSignState(boolean signing, Binder2 file) {
        Analytics.getInstance().setMode(signing ? 4 : 0);
        updateSignState();
        if (signing && file != null) {
            updateActionPanel(file);
        }
    }

    /** Sign fields follow the current signer's submission. */
    private void updateSignFields() {
        Submission submission = Analytics.getInstance().getSignee();
        if (submission != null) {
            addSignFieldButtons(submission, viewPager.getCurrentItem());
        }
    }

    /** A file of the binder is shown as the page viewer's current file. */
    private void setCurrentFile(Document2 file) {
        if (file == null) {
            return;
        }
        initialItem = file;
        loadPages(false);
    }

    private void updateFullScreen(boolean fullScreen) {
        if (getActivity() == null) {
            return;
        }
        if (fullScreen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Prepares a sign request of the current file (the signers are picked next); its signer signs it (the signing screen). */
    private void startPrepareSign(View anchor) {
        if (isSignerOfFile()) {
            onMuteAll();
            return;
        }
        startPagination();
    }

    /** Signing is done: the sign file is submitted. */
    private void finishSign() {
        Binder2 signFile = pageController.getSignFile();
        if (signFile != null) {
            sendPageText(signFile.getName()); // the controller's onSignConfirm submits it; onSignSubmitted finishes signing
        }
    }

    /** The sign action shows in the menu only while signing is possible. */
    private void updateSignAction(boolean visible) {
        if (signMenuItem != null) {
            signMenuItem.setVisible(visible && canSignFile());
        }
    }

    /** Drops the posted work (prompts, page switches) when the page view goes away. */
    private void cancelPendingTasks() {
        handler.removeCallbacksAndMessages(null);
    }

    private void showDeclineProgress(boolean show) {
        if (show) {
            showProgress();
        } else {
            hideProgressDialog(); // closes it (this screen's hideProgress tells of an invalid request)
        }
    }

    /** An image page may be edited when the page allows editing and the binder is not read only. */
    private boolean canEditImage(BinderPage page) {
        return canEditFile && page != null && pageController != null && pageController.isEditable(page);
    }

    /** Leaves signing without submitting (stages 1 and 4). */
    private void cancelSign() {
        exitSignMode();
        clearSignState();
        refreshToolbar();
    }

    /** Leaves the sign request being prepared (stage 2). */
    private void cancelSignRequest() {
        Analytics.getInstance().setSignStage(0);
        exitSignMode();
        dismissView(null);
    }

    /** Leaves the preview of the signed file (stage 3). */
    private void exitPreview() {
        previewMode = false;
        Analytics.getInstance().setSignStage(0);
        dismissView(null);
    }

    /** A content library file without a sign file: a sign file is made from it. */
    private void sendFileInfo(Document2 file) {
        if (file != null && pageController != null) {
            pageController.startSignWithAnnotation(file, pageController.isPageLoaded(file), false);
        }
    }

    /** Signs one's own document (stage 1): sign mode for the user's fields. */
    private void startMyDocumentSign() {
        Binder2 signFile = pageController.getSignFile();
        if (signFile != null) {
            startSignNow(signFile);
        }
    }

    private void hideControls() {
        dismissPopups();
        if (commentInputPanel != null) {
            commentInputPanel.setVisibility(View.GONE);
        }
    }

    private void showWorkflowPanel() {
        if (actionPanel != null) {
            actionPanel.showWorkflowActions();
        }
    }

    private boolean isCommentAllowed() {
        return isNotChannelBound() && !binderObject.isArchived();
    }

    private boolean isPageActionAllowed() {
        return !previewMode && !binderObject.isArchived() && isEditAllowed();
    }

    /** The action panel's buttons follow the page shown. */
    private void initActionPanel() {
        checkButtons(getCurrentPageItem());
    }

    /** The page being annotated: its unsaved edits and the object a signature goes to. */
    private PageFragment getAnnotationController() {
        return getPrimaryFragment();
    }

    private void setActionBarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** The sign options (sign now, request signatures...) of the current file or page. */
    private void showSignOptions(View anchor) {
        super.hideProgress(); // the progress of onSignButtonClick closes (this screen's hideProgress tells of an invalid request)
        Binder2 signFile = pageController.getSignFile();
        showSignAlert(signFile != null && TextUtils.isEmpty(signFile.getSignedFileId()), anchor != null ? anchor.getId() : 0);
    }

    /** Opens the sign editor (the create sign screen) for the current file. */
    private void openSignEditor(String position) {
        openCreateSign();
    }

    /** Mode 4: the sign file is shown for the user's own fields. */
    private void showSignFile(Binder2 signFile) {
        if (signFile == null) {
            return;
        }
        updateTitleFor(signFile);
        updateActionPanel(signFile);
        setSubtitleText(signFile.getDisplayName());
        setSignMode(true);
    }

    /** The sign field buttons take input only while it is the signer's turn. */
    private void updateSignFieldButtons(Submission submission, int currentPage) {
        boolean enabled = submission != null && (submission.hasTurn() || Analytics.getInstance().getMode() == 2); // or placing fields
        for (int i = 0; i < buttonPanel.getChildCount(); i++) {
            buttonPanel.getChildAt(i).setEnabled(enabled);
        }
    }

    /** The full-screen camera's view (null: the full-screen camera stopped). */
    private void setFullScreenCamera(CameraView view) {
        useFullScreenCamera = view != null;
        setCameraView(view);
    }

    /** The image page is edited with the annotation tools (menu "edit image"). */
    private void showPageNotes() {
        enterAnnotationMode();
    }

    /**
     * A sign field dragged from the field buttons over the page: a drop puts it on the page shown
     * (placeSignField saves it); when the drag ends, the buttons take input again.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return dragInProgress;
            case DragEvent.ACTION_DROP:
                placeSignField(event);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                if (dragInProgress) {
                    onFieldDropped(0);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The dropped field (its clip text names the kind; the kinds' element types are onFieldDropped's modes) becomes a field of
     * the sign file on the page shown, bound to the selected signee (as SignatureFieldFragment.saveSigneeElements binds them);
     * then the screen hears that the fields changed.
     */
    private void placeSignField(DragEvent event) {
        int type = 60 + 10 * Arrays.asList("signature", "date", "fullName", "ab", "checkbox", "stamp", "text")
                .indexOf(event.getClipData() == null ? "" : String.valueOf(event.getClipData().getItemAt(0).getText()));
        Object signee = Analytics.getInstance().getCurrentSubmission();
        Binder2 signFile = pageController == null ? null : pageController.getSignFile();
        if (type < 60 || !(signee instanceof Submission) || signFile == null || getCurrentPageItem() == null) {
            return;
        }
        PageElement field = new PageElement();
        field.setPageId(getCurrentPageItem().getId());
        field.setType(type);
        field.setSvgTag("<image x=\"" + (int) event.getX() + "\" y=\"" + (int) event.getY() + "\" width=\"120\" height=\"40\"/>");
        field.setClientUuid(UUID.randomUUID().toString());
        SignatureInteractorImpl signatures = new SignatureInteractorImpl();
        signatures.updatePageElements(signFile, Collections.singletonList(field), null, null, new ResultCallback<List<PageElement>>() {
            @Override
            public void onCompleted(List<PageElement> made) {
                Submission s = (Submission) signee;
                List<String> ids = new ArrayList<>();
                for (SignatureElement e : s.getElements()) {
                    ids.add(e.getId());
                }
                for (PageElement e : made) {
                    if (field.getClientUuid().equals(e.getClientUuid())) { // the answer lists the file's fields: this one is new
                        ids.add(e.getItemId());
                    }
                }
                signatures.updateSigneeElements(signFile, null, Collections.singletonList(new SigneeElements(s.getActor() == null ? null
                        : s.getActor().getUserId(), null, s.getId(), ids, s.getOrderNumber())), null, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        onElementChanged(true);
                    }
                });
            }
        });
    }

    /**
     * Invites the backup user the away alert offers, when the board has room for one more member
     * (the limit dialog shows otherwise).
     */
    private void checkFileLimit(List<BoardUser> members, User user) {
        if (user == null || binderViewModel == null) {
            return;
        }
        if (!UserCapUtil.checkAttendeeLimit(getContext(), members == null ? 0 : members.size())) {
            binderViewModel.inviteBackupUser(user.getUserId());
        }
    }

    /** The backup user's invite request: the progress shows while it runs, a failure says so. */
    private void onBinderEvent(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            super.showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            super.hideProgress();
        } else if (status == Resource.ResourceStatus.FAILED) {
            super.hideProgress();
            AndroidUtils.showOkAlert(getActivity(), null);
        }
    }

    /** Once the backup user is among the members, the away alert offering them goes. */
    private void onMembersChanged(List<? extends User> members) {
        if (pingUserAlertsManager != null) {
            User backupUser = pingUserAlertsManager.getBackupUser();
            if (backupUser != null && BinderUtil.containsMember(members, backupUser)) {
                pingUserAlertsManager.dismiss();
            }
        }
    }

    /**
     * The camera may be used (REQUEST_CODE_TAKE_PHOTO granted): the full-screen camera opens, after
     * the camera permission itself when the chooser's second choice asked for it.
     */
    private void showFileDialog(boolean shouldRequestPermission, int requestCode) {
        Log.d(TAG, "showFileDialog: requestCode={}, requestPermission={}", requestCode, shouldRequestPermission);
        if (shouldRequestPermission) {
            requestCameraPermission();
        } else {
            startFullScreenCamera(curCamera);
        }
    }

    /** Starts (or joins) the meeting of this binder and opens its screen. */
    private void startMeeting() {
        if (binderObject == null || getContext() == null) {
            return;
        }
        MeetManager.startCall(getContext(), binderObject.getUserBinder(), getArguments());
    }

    /** The page asks for the file's latest version: its pages are loaded again, on the same page. */
    private void showOcr() {
        loadPages(true);
    }

    /** The file of the page on screen is presented in the meeting the user is in. */
    private void requestTranscript() {
        BaseObject item = getCurrentPageItem();
        Document2 file = item instanceof BinderPage ? ((BinderPage) item).getFile()
                : item instanceof Document2 ? (Document2) item : null;
        if (file == null || !MeetManager.isInMeet()) {
            return;
        }
        MeetManager.getInstance().shareDocument(file, null);
    }

    /** The meeting asked for a recording and the permissions are granted: the page recorder starts. */
    private void onRecordPermissionResult(String taskId, String avchatId, int requestCode) {
        Log.i(TAG, "onRecordPermissionResult: taskId={}, avchatId={}", taskId, avchatId);
        startPageRecorder(requestCode);
    }

    /** A signer picked in the signer list: its fields are shown selected. */
    private void onItemClicked(Submission item, int position) {
        applySelection(item, position);
    }

    /**
     * showSignAlert's answers: signing the page, the sign file or the signed file the alert asked
     * about goes to the sign editor (the alert was the confirmation).
     */
    private static class SignAlertCallback implements SignAlerts.Callback {
        protected final PageViewFragment fragment;
        protected final BaseObject entity;

        SignAlertCallback(PageViewFragment fragment, BaseObject entity) {
            this.fragment = fragment;
            this.entity = entity;
        }

        @Override
        public void onSign() {
            if (fragment.isAdded()) {
                fragment.onSignConfirmAction(null, true, false, null);
            }
        }
    }

    private static class PageSignCallback extends SignAlertCallback {
        PageSignCallback(PageViewFragment fragment, BaseObject entity) {
            super(fragment, entity);
        }
    }

    private static class UnsignedFileSignCallback extends SignAlertCallback {
        UnsignedFileSignCallback(PageViewFragment fragment, BaseObject entity) {
            super(fragment, entity);
        }
    }

    private static class SignedFileCallback extends SignAlertCallback {
        SignedFileCallback(PageViewFragment fragment, BaseObject entity) {
            super(fragment, entity);
        }
    }
}
