package com.belrazo.binder.ui.pageview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.MepClientInternal;
import app.R;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.annotation.pageview.layer.LayerListener;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.util.Log;

import core.AppContext;
import app.attachment.SignFieldView;
import app.attachment.ThumbnailAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.ObjectCache;
import app.camera.CameraController;
import app.chat.ChatController;
import app.decline.DeclineFragment;
import app.event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import app.interactor.MyProfileInteractorImpl;
import layer.LayerHolder;
import loading.ParcelWrapper;
import loading.ParcelWrapperImpl;
import members.ChatListener;
import app.workspace.MepCoreManager;
import app.model2.BaseObject;
import app.model2.Binder2;
import model.BinderObject;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Submission;
import binder.filepreview.FlagListener;
import pagedetail.PageDetailPresenter;
import pagedetail.PageDetailPresenterImpl;
import pagedetail.PageDetailView;
import pagedetail.SignatureView;
import parcel.ParcelUtil;
import app.util.progress.ProgressListener;
import session.SessionCache;
import sheet.ActionSheetListener;
import sign.Analytics;
import source.AttachmentSource;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.FileActionRules;
import app.util2.FilePermissions;
import app.util2.FileRules;
import app.util2.ViewModelFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment to show the page view
 */
public class PageViewFragment extends BasePageViewFragment implements PageDetailView, FlagListener,
        SignatureView,
        LoadingDialog.Listener, ThumbnailAdapter.OnItemSelectedListener, CameraController.CameraListener,
        FloatingWindowService.Listener, ProgressListener, LayerListener.Listener  {

    private SignFieldView pageSelectorHelper;

    private MaterialButton actionButton;

    protected RecyclerView pageList;

    private View bottomPanel;

    private LinearLayout bottomLayout;

    protected LinearLayout contentLayout;

    private Button closeButton;

    private View bottomBarView;

    // Popup menu window
    private PopupWindow actionPopup;

    private TextView titleView;

    private TextView statusText;

    private ConstraintLayout constraintRoot;

    private View emptyView;

    protected String[] fieldNames;

    private String[] fieldValues;

    private boolean doneMenuVisible = true;

    private boolean isTransactionTc = false;

    private boolean isFromTransactionOverview = false;

    // To store the file page feed sequence
    private long filePageFeedSequence = -1L;

    private ChatController chatController;
    private ChatListener chatHandle;

    // Page detail action bar panel.
    protected PageDetailActionPanel actionPanel;

    protected ThumbnailAdapter pageAdapter;

    protected MenuItem signMenuItem;

    protected MenuItem deleteMenuItem;

    private LayerHolder layerHolder;

    private AttachmentSource mandatoryReadVO;

    private CameraController cameraController;

    private BinderViewModel chatController2;

    protected ActionBar actionBar;

    private boolean cameraReady = false;

    private String binderId;

    private final Handler handler = new Handler();

    private RecordService recordService;

    private FloatingWindowService floatingWindowService;

    PageDetailPresenter pageController;

    private boolean autoStartPending = false;

    private boolean annotationRunning = false;

    private boolean isFirstLoad;

    private int lastPosition = -1;

    private ParcelWrapper loadingHelper;

    // Finishes the hosting activity when the kill broadcast arrives.
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                PageViewFragment.this.m2().finish();
            }
        }
    };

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

            // Request code 125 tags the result coming back from the decline screen. The arguments
            // are a copy, so the fragment's own bundle is not changed.
            FragmentNavigator.startForResult(m2(), this, 125, Navigator.getActivityClass(8), DeclineFragment.class.getName(), args);

            if (actionPopup != null && actionPopup.isShowing()) {
                actionPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (actionPopup != null && actionPopup.isShowing()) {
                actionPopup.dismiss();
            }
        } else if (v.getId() == R.id.btn_request_sign) {

            dismissPopups();

            // The branch is chosen by comparing the button label with the sign feature string. A
            // change to either text changes which path runs.
            boolean isSignFeature = getString(R.string.sign_feature_name).equals(actionButton.getText());

            if (isSignFeature) {
                startPrepareSign(actionButton);
            } else {
                finishSign();
            }

        } else if (v.getId() == R.id.btnClose) {
            if (mandatoryReadVO != null) {
                // The mandatory-read object is announced with event code 209 before the activity
                // finishes, and only when one was set.
                EventBus.getDefault().post(new BusEvent(mandatoryReadVO, 209));
            }
            m2().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate and passed to the action panel's video clip switch in onViewCreated. The
        // assignment has to happen before the view is created.
        autoStartPending = true;

        IntentFilter filter = new IntentFilter("action_kill_activity");
        // Registered with the local broadcast manager here; the matching unregister is in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);

        pageController = new PageDetailPresenterImpl();
        pageController.initialize(binderObject);

        layerHolder = new LayerHolder<>(m2(), new ArrayList<>());
        layerHolder.setBinderObject(binderObject);

        // The cache may hold no controller for this binder. chatHandle then stays null, and later
        // users of it have to allow for that.
        chatController = (ChatController) ObjectCache.getInstance().get(binderObject.getBinder().getObjectKey(), "ChatController");
        if (null != chatController) {
            chatHandle = chatController.getMemberList();
        }

        // These two arrays are handed to the presenter together in onViewCreated.
        fieldNames = AppContext.getContext().getResources().getStringArray(R.array.page_field_names);
        fieldValues = AppContext.getContext().getResources().getStringArray(R.array.page_field_values);

        // The saved sign stage is put back into Analytics before the check below reads it.
        // Swapping these two blocks would test a stale stage.
        if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
            Analytics.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
        }

        // Restored while still inside a sign stage: leave it once the view is ready
        if (savedInstanceState != null && null != pageViewer && Analytics.getInstance().getSignStage() != 0) {
            // Posting runs exitSignMode after onCreate returns rather than while the fragment is
            // still being created.
            handler.post(this::exitSignMode);
        }

        loadingHelper = new ParcelWrapperImpl(requireContext());

        chatController2 = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getAccountManager().getCurrentUser())).get(BinderViewModel.class);
        chatController2.observeBinder(binderObject.getObjectId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // isFirstLoad comes from the "show_options_menu" argument, default true. When false no
        // menu is inflated and signMenuItem and deleteMenuItem stay unset.
        Log.d("PageView", "onCreateOptionsMenu: mShowOptionsMenu={}", isFirstLoad);
        if (isFirstLoad) {
            inflater.inflate(R.menu.menu_page_view, menu);
            signMenuItem = menu.findItem(R.id.action_sign);
            deleteMenuItem = menu.findItem(R.id.action_more);
            // A content library file outside attachment preview shows the sign action instead of
            // the more menu. Otherwise the more menu is hidden only when the
            // "extra_is_show_more_button" argument was false.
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

        if (pageController != null) {
            // Signing mode is switched off before cleanup, and the reference is dropped so later
            // null checks skip the presenter.
            pageController.setSigningMode(false);
            pageController.cleanup();
            pageController = null;
        }

        if (recordService != null) {
            getContext().unbindService(recordConnection);
            recordConnection = null;
        }

        cancelPendingTasks();

        showDeclineProgress(false);

        // Sign state is cleared only for files that are not in the content library.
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

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);

        if (null != actionPopup && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }

        // onDestroyView runs before onDestroy, so the presenter is normally still set here. Only
        // the view is detached; cleanup happens in onDestroy.
        if (null != this.pageController) {
            pageController.detachView();
        }

        // Drops the listener set in onViewCreated so a late ready callback does not reach a
        // destroyed view.
        pageLayout.setOnReadyListener(null);

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_more) {
            final View v = m2().findViewById(R.id.action_more);
            // Stages 3 and 2 are the signing stages
            if (Analytics.getInstance().getSignStage() == 3
                || Analytics.getInstance().getSignStage() == 2) {
                actionPanel.closeToolBox();
                showPopupMenu(v, filePageFeedSequence != -1L);
            } else {
                // The panel is disabled while the popup is built and shown; the dismiss listener
                // below is called when it closes.
                setPanelEnabled(false);
                BaseObject bizObj = getCurrentObject();
                if (bizObj == null) {
                    return false;
                }

                FileActionRules menuInflated = new FileActionRules(binderObject, pageController.isLoading());
                PopupMenu popup = new PopupMenu(m2(), v);
                Menu menu = popup.getMenu();
                // -1 is the default read from the arguments in onViewCreated and means no feed
                // sequence was given. Most editing actions below are left out when a sequence is
                // present.
                boolean hasFeedSequence = filePageFeedSequence != -1L;
                // annotationRunning is loaded from the "extra_is_view_only" argument, so Flatten
                // and Sign are offered only when that flag is off and no feed sequence is set.
                boolean canCreateAction = !annotationRunning && !hasFeedSequence;
                Log.d("PageView", "onOptionsItemSelected: canCreateAction={}", canCreateAction);
                // chatHandle may be null when no ChatController was cached for this binder.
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

                    // With Menu.NONE as order, items appear in insertion order. With a feed
                    // sequence Preview goes before Add to Binder; without one it goes after it, at
                    // the later check below.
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

                    // This Pin entry and the one in the block below have mutually exclusive
                    // conditions, so Pin appears at most once. With a feed sequence or from the
                    // transaction overview it moves to the end, next to Restore.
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

                        // Restore is offered only with a feed sequence, never when opened from the
                        // transaction overview.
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

                    // Here and in the feed-sequence block below Pin is split on hasFeedSequence,
                    // so it is added exactly once when canPin holds.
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

                // The numeric ids added above (-10, 0, 1, 2, 4, 5, 10, 11, 13, 15 to 18, 21, 22)
                // are what onPageMenuItem receives. Changing one here means changing it there too.
                popup.setOnMenuItemClickListener(this::onPageMenuItem);
                popup.setOnDismissListener(this::onPanelHidden);
                popup.show();
            }

            return true;
        }
        if (itemId == android.R.id.home) {

            if (pageController.getSignFile() != null) {
                // The back arrow maps the sign stage to its exit: 1 and 4 cancel signing, 2
                // cancels the request, 3 leaves preview, and any other stage closes the view.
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
                    // A content library file that already has a sign file opens the sign screen
                    // and then closes this view.
                    Intent newIntent = CreateSignActivity.createIntent(requireContext(), binderObject.getObjectId(), getContentLibraryBinderId(), pageController.getSignFile().getId(), getArguments());
                    startActivity(newIntent);

                    dismissView(null);

                } else {
                    setSignMenuEnabled(false);
                    BaseObject obj = getCurrentObject();
                    // document2 stays null when the current object is neither a page nor a
                    // document.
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
                // Only stages 1, 2 and 4 start an action. Any other stage consumes the click
                // without doing anything.
                switch (Analytics.getInstance().getSignStage()) {
                    case 1:
                        startMyDocumentSign();
                        break;
                    case 2:
                        startPrepareSign(m2().findViewById(R.id.action_sign));
                        break;
                    case 4: {
                        startSign(m2().findViewById(R.id.action_sign));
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
        // actionPanel is created in onViewCreated and set to null only in onDestroy, so it is
        // present between view creation and destruction.
        actionPanel.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PageView", "onResume...");
        actionPanel.resume();
        // Stages 1 and 4 keep the panel hidden and view-only after every resume.
        // onSingleTapConfirmed skips its toggling in the same stages.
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
        // Both observers are tied to this fragment's lifecycle.
        chatController2.getBinderEvent().observe(this, this::onBinderEvent);
        chatController2.getMembers().observe(this, this::onMembersChanged);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        contentLayout.setOnDragListener(this);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        pageList = (RecyclerView) view.findViewById(R.id.page_list);
        LinearLayoutManager manager = new LinearLayoutManager(AppContext.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pageList.setLayoutManager(manager);
        pageList.setItemAnimator(null);
        pageAdapter = new ThumbnailAdapter();
        pageAdapter.setOnItemSelectedListener(this);
        BinderObject resolved = resolveBinderObject();
        if (resolved != null && resolved.isWorkflowEnabled()) {
            pageAdapter.setOwner(resolved.getOwner());
            pageAdapter.setWorkflowStatus(resolved.getLatestWorkflow().getStatus());
        }
        pageList.setAdapter(pageAdapter);
        initViews(view);

        ViewStub stub = (ViewStub) view.findViewById(R.id.action_panel_stub);
        stub.setLayoutResource(R.layout.page_detail_action_panel);
        PageDetailActionPanel panel = (PageDetailActionPanel) stub.inflate().findViewById(R.id.page_detail_action_panel);
        actionPanel = panel;
        panel.setOnActionPanelEventListener(this);
        // Annotation stays disabled in preview mode even when it is otherwise allowed.
        panel.setAnnotationEnabled(isAnnotationAllowed() && !isPreviewMode, false);
        panel.setCommentEnabled(isCommentAllowed());
        panel.setPageActionEnabled(isPageActionAllowed());
        actionPanel.setCallback(this);
        actionPanel.setDefaultPenSize(4);
        // Indices 3 and 6 are read, so COLORS must hold at least seven entries.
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

        // Without the key lastPosition keeps its initial -1.
        if (super.getArguments().containsKey("workflow_step_position")) {
            lastPosition = getArguments().getInt("workflow_step_position", -1);
        }
        cameraReady = getArguments().getBoolean("extra_can_do_position_comments", false);
        annotationRunning = getArguments().getBoolean("extra_is_view_only", false);
        doneMenuVisible = getArguments().getBoolean("extra_is_show_more_button", true);
        filePageFeedSequence = getArguments().getLong("file_page_feed_sequence", -1L);
        // Read before setHasOptionsMenu below so that onCreateOptionsMenu sees the value from the
        // arguments.
        isFirstLoad = getArguments().getBoolean("show_options_menu", true);
        isTransactionTc = getArguments().getBoolean("extra_is_transaction_tc", false);
        // && binds tighter than ||: view-only is isTransactionTc || (annotationRunning &&
        // !canEditFile && !canAnnotate). A transaction TC is always view-only. Otherwise the
        // view-only argument alone is not enough while the user can still edit or annotate.
        actionPanel.setViewOnly(isTransactionTc || annotationRunning && !canEditFile && !canAnnotate);
        isFromTransactionOverview = getArguments().getBoolean("extra_is_from_transaction_overview", false);
        Log.i("PageView", "onCreate: isViewOnly={} mTransactionTC={}", annotationRunning, isTransactionTc);

        // Pages are set up before the presenter attaches to this view.
        super.setupPages();

        if (pageController != null) {
            // The presenter can be null here only if onDestroy already ran.
            pageController.setFieldNames(fieldNames, fieldValues);
            pageController.attachView(this);
        }

        Fragment fragment = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (fragment instanceof ActionSheetListener) {
            ((ActionSheetListener) fragment).dismissSheet();
        }

        // The ready listener is removed again in onDestroyView.
        pageLayout.setOnReadyListener(this::onPagesLoaded);

        FragmentActivity activity = m2();
        Toolbar toolbar = actionPanel.getToolbar();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            compatActivity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = compatActivity.getSupportActionBar();
            actionBar = supportActionBar;
            if (supportActionBar != null) {
                supportActionBar.s(true);
                setActionBarTitle(" ");
            }
            setHasOptionsMenu(true);
        }

        // The toolbar's title view sits at index 1
        View childAt = toolbar.getChildAt(1);
        // The title setup is skipped when index 1 does not hold a TextView.
        if (childAt instanceof TextView) {
            ((TextView) childAt).setEllipsize(TextUtils.TruncateAt.MIDDLE);
            childAt.setOnClickListener(this::onTitleClicked);
            childAt.setContentDescription("title");
        }
    }

    @Override
    public void showSaving() {

        // The list stored in the arguments is refilled below and written back under the same key.
        List<BinderSigneeVO> signees =
                (List<BinderSigneeVO>) ParcelUtil.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (signees != null && !signees.isEmpty()) {
            List<BaseObject> nameList = new ArrayList<>(signees.size());
            String firstId = "";
            for (BinderSigneeVO value : signees) {
                BaseObject signee = value.toBinderSignee();
                nameList.add(signee);
                // firstId becomes the first signee object id that is not empty. If every id is
                // empty it stays empty.
                if (TextUtils.isEmpty(firstId)) {
                    firstId = signee.getObjectId();
                }
            }
            String stepItemId = getArguments().getString("workflow_not_started_step_item_id");

            Binder2 file = new Binder2();
            file.setStepItemId(stepItemId);
            file.setSigneeId(firstId);

            // The list now holds the submissions of the new Binder2 instead of the original
            // signees.
            signees.clear();
            for (Submission submission : file.getSubmissions()) {
                BinderSigneeVO submissionVO = new BinderSigneeVO();
                submissionVO.copyFrom(submission);
                signees.add(submissionVO);
            }

            getArguments().putParcelable("workflow_esign_real_signees", ParcelUtil.wrap(signees));
        }
    }

}
