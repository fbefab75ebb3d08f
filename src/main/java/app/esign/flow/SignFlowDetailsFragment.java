package app.esign.flow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.BaseFlowViewHolder;
import app.actionobject.SignatureHelper;
import app.chat.ChatController;
import app.color.ThemeColors;
import contact.FeedRecord;
import app.core.ObjectCache;
import dialog.AlertDialogBuilder;
import app.event.BusEvent;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Submission;
import app.model2.User;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import parcel.ParcelUtil;
import app.res.AppRegistry;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.sign.SignStatusHelper.SignStatusState;
import app.util3.ListUtils;
import app.util2.BinderActionUtil;
import app.util2.DisplayNameUtils;
import app.util2.FileActionRules;
import app.util2.FilePermissions;
import app.util2.TimeFormatter;
import app.util2.ToastHelper;
import app.util2.WorkflowUtil;
import app.workspace.MepCoreManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SignFlowDetailsFragment
    extends AbsFlowDetailsFragment<ESignPresenter, Binder2, TodoFlowViewHolder>
    implements ESignView, BaseFlowViewHolder.Listener {

    private static final String TAG            = "SignFlowDetailsFragment";
    /**
     * Step index from the arguments, where -1 means unknown until onViewCreated asks WorkflowUtil.
     * If it is still -1 after that, the file is treated as standalone: the toolbar shows its
     * creator and date, and the creator-profile clicks are enabled.
     */
    private              int    stepPosition   = -1;
    /**
     * Feed sequence from the arguments, defaulting to 0. The open-in-chat item passes it to
     * AppRegistry.openFeed.
     */
    private              long   feedSequence;
    /**
     * Real signee list that initFromArguments restores from the workflow_esign_real_signees
     * argument. In read-only mode findMatchingSignee prefers these entries, and buildSigneeList
     * copies them back out for the next screen.
     */
    private List<Submission> signees;
    /**
     * Latest file pushed by the presenter through showSignatureObject. When set, it wins over
     * baseObject for the page check in hasNoSignatures and for the signature id in buildESignArgs.
     */
    private Binder2          editedSignatureFile;
    /**
     * Read from workflow_preview_type with a default of 102. onCreateOptionsMenu adds items only
     * for 102, and onViewCreated uses it to pick between the two step-title styles.
     */
    private int previewType;
    /** The header view (the sign file's card), the anchor of this page's snackbars. */
    View contentView;
    /**
     * Reassign context shared with SignatureUpdateCallback and UpdateResultCallback. binderId and
     * stepItemId come from the arguments or baseObject, while signee and signer come from
     * onAttachmentItem. A null signee makes onSignResult drop the result.
     */
    SignStatusState signingState = new SignStatusState();
    /**
     * Both launchers are registered as field initializers, so registration happens while the
     * fragment is constructed, before it is created, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> signLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onSignResult(result)
    );
    private ActivityResultLauncher<Intent> repeatOptionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onRepeatOptionResult(result)
    );

    @Override
    public void showErrorMessage() {
        Log.i(TAG, "showGenericError");
        Toast.makeText(getContext(), StringRes.generic_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSignatureObject(Binder2 binder2) {
        // The file is stored even when there is no view, so later prepare and edit decisions still
        // see the newest file.
        editedSignatureFile = binder2;
        if (detailView != null) {
            detailView.setBinder(binder2);
            detailView.refreshAll();
        }
    }

    /**
     * Only a result for a pending signee is handled. handleReassignResult reports to
     * SignatureUpdateCallback, whose success path reassigns signingState.signee to the chosen
     * user.
     */
    private void onSignResult(ActivityResult result) {
        if (signingState.signee == null) {
            return;
        }
        BinderActionUtil.handleReassignResult(
            result,
            signingState.binderId,
            new SignatureUpdateCallback(this)
        );
    }

    /**
     * Handles the result of the screen that launchSigningActivity opens. Only RESULT_OK is passed
     * on, and PrepareCallback then submits the chosen user as the file's new preparer.
     */
    private void onRepeatOptionResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            PrepareCallback callback = new PrepareCallback(this);
            BinderActionUtil.handleReassignResult(result, baseObject.getBinderId(), callback);
        }
    }

    @Override
    public void showSignError(int error, Binder2 binder2) {
        // Yes/no dialog flagged when the error is 3000. Its positive button asks the presenter to
        // review the given file through onSignatureChosen.
        AndroidUtils.showYesNoDialog(
            requireContext(),
            error == 3000,
            (dialog, which) -> onSignatureChosen(binder2, dialog, which),
            null
        );
    }

    private void showPrepareOptions() {
        // Runs one second after onSignatureFileChanged, and only when feeds can be sent and the
        // keyboard should show.
        setInputActive(true);
    }

    @Override
    public void onRefreshState() {
        super.onRefreshState();
        // Hides the toolbar again after every state refresh, because onViewCreated makes it
        // visible. onResume repeats the same check.
        if (toolbar != null && !shouldShowBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !shouldShowBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachmentItem(final Submission submission) {
        // Binder and step item ids are filled only while still empty, so values that
        // initFromArguments set from the arguments or the real signees take priority over
        // baseObject.
        if (TextUtils.isEmpty(signingState.binderId)) {
            signingState.binderId = baseObject.getBinderId();
        }
        if (TextUtils.isEmpty(signingState.stepItemId)) {
            signingState.stepItemId = baseObject.getId();
        }
        // In read-only mode the tapped signee is swapped for the stored real signee with the same
        // sequence, when one exists.
        signingState.signee = findMatchingSignee(submission);
        // Resolve the signer behind the signee's actor.
        User actor = signingState.signee.getActor();
        if (actor != null) {
            // Role actors and board users become the signer as they are. Other actors are matched
            // below by exact display-name equality, so the first board user with that name wins,
            // and an unmatched name leaves signer null.
            if (actor.isRole()) {
                signingState.signer = actor;
            } else if (actor instanceof BoardUser) {
                signingState.signer = (BoardUser) actor;
            } else {
                // Look the actor up among the board's users, then among its deleted users.
                signingState.signer = null;
                Board board = new Board(signingState.binderId);
                for (BoardUser u : board.getUsers()) {
                    if (u.getDisplayName().equals(actor.getDisplayName())) {
                        signingState.signer = u;
                        break;
                    }
                }
                if (signingState.signer == null) {
                    for (BoardUser u : board.getDeletedUsers()) {
                        if (u.getDisplayName().equals(actor.getDisplayName())) {
                            signingState.signer = u;
                            break;
                        }
                    }
                }
            }
        } else {
            signingState.signer = null;
        }

        final Board binder = new Board(signingState.binderId);
        // Short-circuiting means the step status is read only on type-one boards. A status of 10
        // or less gives true, and the argument passed just before it is the board's not-type-one
        // flag.
        boolean hasTemplate = binder.isTypeOne() && baseObject.getWorkflowStep().getStatus() <= 10;
        // The chosen user comes back through signLauncher to onSignResult.
        signLauncher.launch(
            BinderActionUtil.createReassignIntent(
                requireActivity(),
                signingState.binderId,
                signingState.signer,
                !binder.isTypeOne(),
                hasTemplate,
                true,
                true,
                null,
                false
            )
        );
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so events arrive for the whole
     * fragment lifetime. Event 217 finishes the hosting activity. Events 246, 228, 230 and 229
     * show a short message on the toolbar's root view, and only when a toolbar exists.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getEventId()) {
        case 217:
            requireActivity().finish();
            break;
        case 246:
            Log.d(TAG, "onSubscribeEvent: ACTION_EVENT_STEP_PREPARE_COMMITTED");
            if (toolbar != null) {
                ToastHelper.show(toolbar.getRootView(), StringRes.prepare_committed, BaseTransientBottomBar.LENGTH_SHORT);
            }
            break;
        case 228:
            Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED");
            if (toolbar != null) {
                ToastHelper.show(toolbar.getRootView(), StringRes.flow_step_added, BaseTransientBottomBar.LENGTH_SHORT);
            }
            break;
        case 230:
            Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED");
            if (toolbar != null) {
                ToastHelper.show(toolbar.getRootView(), StringRes.flow_step_edited, BaseTransientBottomBar.LENGTH_SHORT);
            }
            break;
        case 229:
            Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED");
            if (toolbar != null) {
                ToastHelper.show(toolbar.getRootView(), StringRes.object_edited, BaseTransientBottomBar.LENGTH_SHORT);
            }
            break;
        case 221:
            // Event 221 runs only when real signees were already loaded. It builds a Binder2 from
            // the stored step item and binder ids, reloads the e-sign by view token when that
            // object has a step, then replaces signees and refreshes the header and signee count.
            if (signees != null && signees.size() > 0) {
                Binder2 binder2 = new Binder2();
                binder2.setId(signingState.stepItemId);
                binder2.setBinderId(signingState.binderId);
                if (binder2.getWorkflowStep() != null) {
                    String viewToken = binder2.getWorkflowStep().getTmpBoardViewToken();
                    presenter.loadESign(viewToken);
                }
                signees = binder2.getSignees();
                ((TodoFlowViewHolder) detailView).setRealSignees(signees);
                detailView.updateHeader();
                detailView.updateSigneeCount();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onSelectionChanged(BaseObject baseObject, boolean fromRelatedItems) {
        // Copies the arguments, so removing binderId and storing the signees leave the fragment's
        // own bundle, which onCreate reads again on recreation, unchanged.
        Bundle args = new Bundle(getArguments());
        args.remove("binderId");
        // Puts the current signees, possibly an empty list, under the same key that
        // initFromArguments reads.
        args.putParcelable("workflow_esign_real_signees", ParcelUtil.wrap(buildSigneeList()));
        // Read-only pages open the presenter's e-sign object and signature file, adding the step's
        // temporary view token, and open nothing until both have loaded. Other pages open the
        // fragment's own binder and file, and do nothing if either is null.
        if (isReadOnly()) {
            if (presenter.getESign() == null || presenter.getSignatureFile() == null) {
                Log.e(TAG, "temp binder object is null or temp signature file is null");
                return;
            }
            args.putString("key_view_token", this.baseObject.getWorkflowStep().getTmpBoardViewToken());
            Navigator.navigateToSignAtFileWithComment(
                requireContext(),
                presenter.getESign(),
                presenter.getSignatureFile(),
                false,
                false,
                args
            );
        } else {
            if (binder == null || this.baseObject == null) {
                return;
            }
            Navigator.navigateToSignAtFileWithComment(
                requireContext(),
                binder,
                this.baseObject,
                false,
                false,
                args
            );
        }
    }

    @Override
    public void onSignatureFileChanged(Binder2 binder2) {
        this.baseObject = binder2;
        // A missing binder is created from the new file's binder id, so the menu, submitPreparer
        // and launchESign code that dereferences binder has one.
        if (binder == null) {
            binder = new Board();
            binder.setBinderId(this.baseObject.getBinderId());
        }
        if (detailView != null) {
            detailView.setBinder(this.baseObject);
            detailView.setEditable(canSendFeeds());
            detailView.setActivity(getActivity());
        }
        notifyBaseObjectUpdate();
        updateInputState();
        // Input activation is posted one second later through the shared handler, and only when
        // feeds can be sent and the keyboard should show.
        if (canSendFeeds() && shouldShowKeyboard()) {
            handler.postDelayed(this::showPrepareOptions, 1000L);
        }
        // Runs last, because initFromArguments reads the id and binder id of the baseObject
        // assigned above.
        initFromArguments();
    }

    @Override
    public void onSignatureItemNotFound() {
        Log.i(TAG, "showFileWasDeletedError");
        // The message names the file's creator by short name. Its single OK button calls
        // doNothing, so tapping it only closes the dialog.
        String userName = DisplayNameUtils.getUserShortName(baseObject.getCreator());
        MXAlertDialog.showWithCallback(
            getContext(),
            getString(StringRes.file_deleted_by, userName),
            StringRes.ok,
            SignFlowDetailsFragment::doNothing
        );
    }

    @Override
    protected void buildContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
    }

    @Override
    protected void onExtraContextItem(MenuItem menuItem, FeedRecord feed) {
        if (feed == null) {
            return;
        }
        // Menu id 1033 asks the presenter to delete the attachment that the feed refers to. A null
        // feed or a missing presenter skips it.
        if (menuItem.getItemId() == 1033 && presenter != null) {
            presenter.deleteESignAttachment(feed.getFeed().getReference());
        }
    }

    @Override
    public void launchSigningActivity() {
        // isStarted is true only when the file has binder info and its step status is 10 or less.
        // The step is read only if binder info exists. The chosen user returns through
        // onRepeatOptionResult, and showErrorAlert's positive button reopens this screen.
        boolean isStarted = baseObject.getBinderInfo() != null && baseObject.getWorkflowStep().getStatus() <= 10;
        repeatOptionLauncher.launch(
            BinderActionUtil.createReassignIntentWithoutSignature(
                requireActivity(),
                baseObject.getBinderId(),
                baseObject.getEditor(),
                isStarted,
                true,
                true,
                null,
                true
            )
        );
    }

    @Override
    public void notifyBaseObjectUpdate() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = ", baseObject);
        super.notifyBaseObjectUpdate();
        if (canInvalidateMenu()) {
            requireActivity().invalidateOptionsMenu();
        }
        // In read-only mode every update also reloads the e-sign object through the presenter,
        // using the step's temporary view token.
        if (isReadOnly()) {
            presenter.loadESign(baseObject.getWorkflowStep().getTmpBoardViewToken());
        }
    }

    @Override
    protected ESignPresenter createPresenter() {
        return new ESignPresenter();
    }

    @Override
    protected TodoFlowViewHolder createPresenterView() {
        // The header is inflated with recyclerView as parent but not attached, so it gets that
        // parent's layout params.
        contentView = LayoutInflater.from(getActivity()).inflate(LayoutRes.sign_flow_details_header, recyclerView, false);
        TodoFlowViewHolder holder = new TodoFlowViewHolder(getContext(), contentView, this, this, getArguments());
        // The holder refreshes itself only when base info is shown, which is the same condition
        // that keeps the toolbar visible.
        holder.setAutoRefresh(shouldShowBaseInfo());
        return holder;
    }

    @Override
    protected boolean hasFileButton() {
        // Read-only pages never show the file button, whatever hasAddFileControl says.
        if (isReadOnly()) {
            return false;
        }
        return hasAddFileControl();
    }

    @Override
    protected void initExtraViews() {
    }

    protected boolean usesToolbar() {
        return true;
    }

    @Override
    public void showAlreadySigned() {
        AndroidUtils.showErrorDialog(requireContext(), getString(StringRes.esign_not_editable));
    }

    @Override
    public void refreshSignatureFile() {
        if (detailView != null) {
            detailView.refreshViews();
        }
        if (canInvalidateMenu()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public boolean canInvalidateMenu() {
        return true;
    }

    public boolean canAddRepeatOption() {
        // Type-one binders never get the option. Otherwise a binder with pin editor type 0 always
        // gets it. Failing that, including when there is no binder, only an org admin gets it.
        if (binder != null && binder.isTypeOne()) {
            return false;
        }

        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        User currentUser = MyProfileInteractorImpl.getInstance().getOrganization();
        return currentUser.isOrgAdmin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 125 carries a decline reason back. Only RESULT_OK with a presenter present
        // declines, and every other request code goes to the superclass.
        switch (requestCode) {
        case 125: {
            if (resultCode == Activity.RESULT_OK) {
                String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.declineSign2(declineReason);
                }
            }
            break;
        }
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so events also arrive while
        // the view is destroyed.
        EventBus.getDefault().register(this);
        // A BinderFileVO argument replaces baseObject with the signature file converted from it.
        if (getArguments().containsKey("BinderFileVO")) {
            BinderFileVO binderFileVO = ParcelUtil.unwrap(getArguments().getParcelable("BinderFileVO"));
            baseObject = binderFileVO.toSignatureFile();
        }
        if (getArguments().containsKey("workflow_step_position")) {
            stepPosition = getArguments().getInt("workflow_step_position", -1);
        }
        String binderId = null;
        if (getArguments().containsKey("binderId")) {
            binderId = getArguments().getString("binderId");
        }
        // Binder-dependent setup runs only with a non-empty binderId. It creates the attachment
        // helper, looks up a cached ChatController by binder id, takes that controller's member
        // list when one is cached, and sets the presenter's binder id.
        if (!TextUtils.isEmpty(binderId)) {
            attachmentController = new SignatureHelper(this, permissionHelper, this, this, binderId);
            chatController = (ChatController) ObjectCache.getInstance().get(binderId, "ChatController");
            if (chatController != null) {
                chatSettings = chatController.getMemberList();
            }
            presenter.setBinderId(binderId);
        }
        if (getArguments() != null) {
            // Falls back to 102 when the key is missing, which enables the full options menu.
            previewType = getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);
        presenter.setBaseObject((Binder2) this.baseObject);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No items are added unless previewType is 102 and the binder, if any, reports isAcd
        // false.
        if (previewType != 102 || (binder != null && binder.isAcd())) {
            return;
        }
        // For a workflow step, reopen and edit need only the content checks and canSendFeeds. A
        // standalone file also needs meetings enabled in the ACL manager.
        boolean isStep = (this.baseObject != null && this.baseObject.getWorkflowStep() != null);
        if (WorkflowUtil.canReopenContent(this.baseObject) && super.canSendFeeds() && (MepCoreManager.getInstance().getAclManager().isMeetingEnabled() || isStep)) {
            menu.add(0, 1037, 0, StringRes.menu_reopen);
        }
        if (WorkflowUtil.canEditContent(this.baseObject) && !BinderActionUtil.matchesSearchFilter(this.baseObject) &&
                super.canSendFeeds() && (MepCoreManager.getInstance().getAclManager().isMeetingEnabled() || isStep)) {
            menu.add(0, 1034, 0, StringRes.menu_edit);
        }
        // A step adds review, plus either open-in-chat when the page was started from tag 6, or
        // remove-step when WorkflowUtil allows it.
        if (isStep) {
            if (WorkflowUtil.canCompleteContent(this.baseObject)) {
                menu.add(0, 1038, 0, StringRes.menu_review);
            }
            if (startedFromTag()) {
                menu.add(0, 1023, 0, StringRes.menu_open_in_chat);
            } else if (WorkflowUtil.canRemoveStep(this.baseObject.getWorkflowStep())) {
                menu.add(0, 1035, 0, StringRes.menu_remove_step);
            }
        } else {
            // A file opened from tag 6 gets only the repeat option and open-in-chat, then returns
            // early and skips the empty-menu check.
            if (startedFromTag()) {
                if (canAddRepeatOption()) {
                    // The label reads add when the file has no pin and edit when it has one. Item
                    // 1026 toggles on the same test in onOptionsItemSelected.
                    int labelId = TextUtils.isEmpty(this.baseObject.getPin()) ? StringRes.menu_add_repeat_option : StringRes.menu_edit_repeat_option;
                    menu.add(0, 1026, 0, getString(labelId));
                }
                menu.add(0, 1023, 0, StringRes.menu_open_in_chat);
                return;
            } else {
                if (canAddRepeatOption()) {
                    int labelId = TextUtils.isEmpty(this.baseObject.getPin()) ? StringRes.menu_add_repeat_option : StringRes.menu_edit_repeat_option;
                    menu.add(0, 1026, 0, getString(labelId));
                }

                // Item 1002 needs status 20 or canSendFeeds, plus a signable file, plus the
                // current user's FileActionRules when a binder is known. Its title is tinted with
                // the delete text color.
                boolean canSign = (this.baseObject.getStatus() == 20 || this.canSendFeeds()) &&
                        FilePermissions.isSignable(this.baseObject);
                if (this.binder != null) {
                    FileActionRules rules = new FileActionRules(this.binder, MyProfileInteractorImpl.getInstance().getCurrentUser());
                    canSign = canSign && rules.canSign();
                }
                if (canSign) {
                    MenuItem miSign = menu.add(0, 1002, 0, StringRes.menu_delete);
                    SpannableString string = new SpannableString(miSign.getTitle());
                    string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes2.delete_text)), 0, string.length(), 0);
                    miSign.setTitle(string);
                }
            }
        }

        // A menu that ended up empty is closed instead of shown.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1023:
            AppRegistry.openFeed(baseObject.getBinderId(), feedSequence, null);
            break;
        case 1034: {
            // In read-only mode edit goes straight to doPrepareOrEdit. Otherwise the user confirms
            // first in showPrepareConfirm.
            if (isReadOnly()) {
                doPrepareOrEdit(false);
            } else {
                showPrepareConfirm();
            }
            break;
        }
        case 1038:
            presenter.reviewSignatureFile(baseObject);
            break;
        case 1035: {
            showConfirmDialog(stepPosition, baseObject.getWorkflowStep());
            break;
        }
        case 1037: {
            showRepeatConfirm();
            break;
        }
        case 1002:
            deleteFile();
            break;
        // 1027 opens the due-date picker for the current due date, unless the file is closed.
        case 1027: {
            if (baseObject.isClosed()) {
                break;
            }
            showDatePicker(baseObject.getDueDate());
            break;
        }
        case 1026: {
            // Adds the pin when the file has none and removes it otherwise, matching the menu
            // label.
            boolean addOption = TextUtils.isEmpty(baseObject.getPin());
            presenter.updatePinStatus("signature", baseObject.getId(), addOption);
            break;
        }
        }
        // Every id, whether handled above or not, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void onNavigationClick(View v) {
        closeFlow();
    }

    /**
     * Both title children open the creator's profile, and only for a standalone file. A null file
     * or a known step position ignores the click.
     */
    private void onFirstToolbarChildClick(View v) {
        if (baseObject == null || stepPosition != -1) {
            return;
        }
        openProfile(((Binder2) baseObject).getCreator());
    }

    private void onSecondToolbarChildClick(View v) {
        if (baseObject == null || stepPosition != -1) {
            return;
        }
        openProfile(((Binder2) baseObject).getCreator());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (usesToolbar()) {
            // When the toolbar is in use it becomes the support action bar and is titled from
            // stepPosition. That position is looked up through WorkflowUtil if the arguments did
            // not give one.
            toolbar = view.findViewById(ViewIds2.toolbar);
            final int defaultColor = ColorRes.toolbar_text_color;
            toolbar.setTitleTextColor(ThemeColors.getViewColor(toolbar, defaultColor));
            toolbar.setSubtitleTextColor(ThemeColors.getViewColor(toolbar, defaultColor));
            toolbar.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar(toolbar);
                ActionBar actionBar = appCompatActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    if (stepPosition == -1) {
                        stepPosition = WorkflowUtil.getStepNumber(binder, baseObject);
                    }
                    // Worked cases: -1 gives the creator's short name plus the creation date, and
                    // 0 gives the first-step title. A value of 3 formats the step title with 3,
                    // and its words are capitalized only when previewType is not 102.
                    if (stepPosition == -1) {
                        if (baseObject != null) {
                            BoardUser user = ((Binder2) baseObject).getCreator();
                            long time = baseObject.getCreatedTime();
                            actionBar.setTitle(DisplayNameUtils.getUserShortName(user));
                            actionBar.setSubtitle(TimeFormatter.formatDate(time));
                        }
                    } else if (previewType == 102) {
                        if (stepPosition == 0) {
                            actionBar.setTitle(getString(StringRes.first_step_title));
                        } else {
                            actionBar.setTitle(getString(StringRes.step_title, stepPosition));
                        }
                    } else {
                        if (stepPosition == 0) {
                            actionBar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.first_flow_step_title)));
                        } else {
                            actionBar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.flow_step_title, stepPosition)));
                        }
                    }
                }
                // The options menu is requested only when the activity is an AppCompatActivity.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationIcon(DrawableIds.ic_back);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            // Children 1 and 2 are taken by index, so this relies on the toolbar's child order.
            // Either child may be absent.
            View navigationView = toolbar.getChildAt(1);
            if (navigationView != null) {
                navigationView.setOnClickListener(this::onFirstToolbarChildClick);
            }
            View v2 = toolbar.getChildAt(2);
            if (v2 != null) {
                v2.setOnClickListener(this::onSecondToolbarChildClick);
            }
        }

        if (attachmentController != null) {
            attachmentController.refresh();
        }
        // Read-only pages bind the header to baseObject first. The e-sign object is then fetched
        // by the view token stored under workflow_step_temp_binder_view_token.
        if (baseObject != null && detailView != null) {
            if (isReadOnly()) {
                detailView.setBinder((Binder2) baseObject);
            }
        }
        refreshSignatureFile();
        if (isReadOnly()) {
            String viewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.loadESign(viewToken);
        }
    }

    @Override
    public void onPrepareClick() {
        // A file matching the search filter gets the reassign alert instead of the prepare path.
        if (BinderActionUtil.matchesSearchFilter(baseObject)) {
            BinderActionUtil.showReassignAlert(requireContext(), null);
            return;
        }
        doPrepareOrEdit(true);
    }

    private static void doNothing() {

    }

    private void initFromArguments() {
        // In read-only mode the step item id comes from the workflow_not_started_step_item_id
        // argument. Otherwise it comes from the file itself.
        if (isReadOnly()) {
            signingState.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
        } else {
            signingState.stepItemId = baseObject.getId();
        }
        // Real signees rebuild the signees list, and the first non-empty signee binder id fills an
        // empty binderId. Example: signees in binders B1 then B2 leave binderId as B1.
        List<BinderSigneeVO> voSignees = ParcelUtil.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (voSignees != null && !voSignees.isEmpty()) {
            Log.d(TAG, "onCreate: init with real signees");
            signees = new ArrayList<>(voSignees.size());
            for (BinderSigneeVO vo : voSignees) {
                Submission signee = vo.toBinderSignee();
                signees.add(signee);
                if (TextUtils.isEmpty(signingState.binderId)) {
                    signingState.binderId = signee.getBinderId();
                }
            }
        }
        // Without real signees or their binder ids, binderId falls back to the file's binder id.
        if (TextUtils.isEmpty(signingState.binderId)) {
            signingState.binderId = baseObject.getBinderId();
        }
    }

    private Submission findMatchingSignee(Submission signee) {
        // Outside read-only mode, or with no stored signees, the tapped signee is used as it is.
        // It is also returned unchanged when no stored sequence matches.
        if (!isReadOnly()) {
            return signee;
        }

        if (ListUtils.isEmpty(signees)) {
            return signee;
        }

        // Prefer the entry with the same sequence from the real signee list.
        for (Submission tmpSignee : signees) {
            if (tmpSignee.getSequence() == signee.getSequence()) {
                return tmpSignee;
            }
        }

        return signee;
    }

    private void showPrepareConfirm() {
        new AlertDialogBuilder(requireContext())
            .setTitle(StringRes.prepare_confirm_title)
            .setMessage(StringRes.prepare_confirm_message)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.prepare_confirm_button, (dialog, which) -> onPrepareDialogPositive(dialog, which))
            .show();
    }

    private void onPrepareDialogPositive(DialogInterface dialog, int which) {
        // A file with no pages goes through doPrepareOrEdit as an edit. A file with pages opens
        // the editor directly, with reopen and prepare both off.
        if (hasNoSignatures()) {
            doPrepareOrEdit(false);
        } else {
            launchESign(false, false);
        }
    }

    private boolean hasNoSignatures() {
        // Checks editedSignatureFile first and falls back to baseObject. An empty page list counts
        // as no signatures.
        Binder2 file = editedSignatureFile == null ? ((Binder2) baseObject) : editedSignatureFile;
        return file.getPages().isEmpty();
    }

    private void showRepeatConfirm() {
        new AlertDialogBuilder(requireContext())
            .setTitle(StringRes.reopen_confirm_title)
            .setMessage(StringRes.reopen_confirm_message)
            .setPositiveButton(StringRes.reopen_confirm_button, (dialog, which) -> onRepeatDialogNegative(dialog, which))
            .setNegativeButton(StringRes.cancel, null)
            .show();
    }

    private void onRepeatDialogNegative(DialogInterface dialog, int which) {
        // The confirm button of the reopen dialog opens the editor in reopen mode, with prepare
        // off.
        launchESign(true, false);
    }

    private boolean startedFromTag() {
        // True only when arg_start_from_tag is present and equals 6.
        return getArguments().containsKey("arg_start_from_tag") &&
            getArguments().getInt("arg_start_from_tag") == 6;
    }

    private void launchESign(final boolean repeatEsign, final boolean prepare) {
        Bundle args = new Bundle();
        // Needs binder to be set. Type-one binders also pass the binder id and a step id, taken
        // from the arguments or else found by matching this file's id against the latest
        // workflow's filtered steps. The step id stays null when nothing matches.
        if (binder.isTypeOne()) {
            args.putString("workflow_binder_id", binder.getBoardId());
            String stepId = getArguments().getString("workflow_step_id");
            if (TextUtils.isEmpty(stepId)) {
                Workflow flow = binder.getLatestWorkflow();
                if (flow != null) {
                    List<WorkflowStep> steps = flow.getFilteredSteps();
                    if (steps != null) {
                        for (WorkflowStep step : steps) {
                            BaseObject obj = step.getBaseObject();
                            if (obj != null && obj.getId().equals(baseObject.getId())) {
                                stepId = step.getId();
                                break;
                            }
                        }
                    }
                }
            }
            args.putString("workflow_step_id", stepId);
        }
        args.putBoolean("esign_action_reopen", repeatEsign);
        args.putBoolean("esign_action_prepare", prepare);

        // The editor is started as a plain activity, so no result comes back to this fragment.
        Intent intent = ESignActivity.newEditIntent(
            requireContext(),
            this.baseObject.getBinderId(),
            this.baseObject,
            null,
            null,
            4,
            true,
            args
        );
        requireContext().startActivity(intent);
    }

    private void onSignatureChosen(Binder2 binder2, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.reviewSignatureFile(binder2);
        }
    }

    private void startESign(final boolean prepare) {
        // Used in read-only mode. Starting from a copy of the arguments, it adds this file's id as
        // the not-started step item id, adds the real signees when there are any, and opens the
        // presenter's signature file under the workflow_binder_id argument.
        Bundle args = new Bundle(getArguments());
        args.putString("workflow_not_started_step_item_id", this.baseObject.getId());
        List<BinderSigneeVO> voSignees = buildSigneeList();
        if (!voSignees.isEmpty()) {
            args.putParcelable("workflow_esign_real_signees", ParcelUtil.wrap(voSignees));
        }
        args.putBoolean("esign_action_prepare", prepare);
        Intent intent = ESignActivity.newIntent(
            requireContext(),
            args.getString("workflow_binder_id"),
            presenter.getSignatureFile(),
            4,
            args
        );
        requireContext().startActivity(intent);
    }

    private List<BinderSigneeVO> buildSigneeList() {
        // Copies each stored signee into a parcelable value object. With no signees it returns an
        // empty list, never null.
        List<BinderSigneeVO> voSignees = new ArrayList<>();
        if (signees != null && !signees.isEmpty()) {
            for (Submission signee : signees) {
                BinderSigneeVO vo = new BinderSigneeVO();
                vo.copyFrom(signee);
                voSignees.add(vo);
            }
        }
        return voSignees;
    }

    private Bundle buildESignArgs(boolean preparing) {
        // Copies the arguments, then marks either prepare or edit, drops binderId, and names the
        // original binder and signature. The signature id comes from editedSignatureFile when the
        // presenter has pushed one.
        Bundle args = new Bundle(getArguments());
        if (preparing) {
            args.putBoolean("esign_action_prepare", true);
        } else {
            args.putBoolean("e_sign_is_edit", true);
        }
        args.remove("binderId");
        args.putString("edit_org_binder_id", baseObject.getBinderId());
        BaseObject target = editedSignatureFile == null ? ((Binder2) baseObject) : editedSignatureFile;
        args.putString("edit_org_signature_id", target.getId());
        return args;
    }

    private void doPrepareOrEdit(final boolean preparing) {
        Log.d(TAG, "doPrepareOrEdit isPreParing = {}", preparing);
        WorkflowStep step = this.baseObject.getWorkflowStep();
        // A page-less file that belongs to a workflow step goes to prepareNextStep. When
        // preparing, it also passes afterPrepareDone, which reassigns the preparer before running
        // the action it receives.
        if (hasNoSignatures() && step != null) {
            Bundle args = buildESignArgs(preparing);
            BinderActionUtil.prepareNextStep(
                requireContext(),
                args,
                step,
                50,
                preparing,
                preparing ? this::afterPrepareDone : null
            );
            return;
        }
        // Otherwise, preparing first reassigns the preparer and then opens the editor through
        // continueAfterReassign. Editing opens the editor at once, through startESign in read-only
        // mode and launchESign otherwise.
        if (preparing) {
            reassignPreparerToMyself(this::continueAfterReassign);
        } else {
            if (isReadOnly()) {
                startESign(false);
            } else {
                launchESign(false, true);
            }
        }
    }

    private Unit afterPrepareDone(Function0<Unit> action) {
        // The Unit return exists only to fit the Kotlin function type, and null is returned in its
        // place.
        reassignPreparerToMyself(() -> finishAction(action));
        return null;
    }

    private static Unit finishAction(Function0<Unit> action) {
        action.invoke();
        return null;
    }

    private Unit continueAfterReassign() {
        if (isReadOnly()) {
            startESign(true);
        } else {
            launchESign(false, true);
        }
        return null;
    }

    private void reassignPreparerToMyself(Function0<Unit> action) {
        Log.d(TAG, "reassignPreparerToMyself");
        BoardUser editor = this.baseObject.getEditor();
        // Only a group-type editor is replaced. With no editor, or a single-user editor, the
        // action runs at once.
        if (editor == null || !editor.isGroupType()) {
            action.invoke();
            return;
        }
        // The current organization user is invited to the binder if needed and then submitted as
        // preparer. The action runs only on success, and failure runs nothing further.
        final User preparer = MyProfileInteractorImpl.getInstance().getOrganization();
        BinderActionUtil.inviteUserIfNeeded(binder, preparer.getDisplayName());
        submitPreparer(preparer, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                action.invoke();
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    final void submitPreparer(final User user, Boolean asPreparer, final ResultCallback<Void> callback) {
        // A group-type board user is sent by group id with an empty name. Any other user is sent
        // by display name with an empty group id. With no editor nothing is sent and the callback
        // is never called.
        String name = null;
        String groupId = null;
        if (user instanceof BoardUser && ((BoardUser) user).isGroupType()) {
            groupId = user.getGroupId();
            name = "";
        } else {
            name = user.getDisplayName();
            groupId = "";
        }
        BoardUser editor = this.baseObject.getEditor();
        if (editor == null) {
            return;
        }
        presenter.signDocumentWithOptions(
            binder.getBinderId(),
            this.baseObject.getId(),
            editor,
            name,
            groupId,
            asPreparer,
            callback
        );
    }

    private void deleteFile() {
        // The same checks run here and again in onDeleteConfirmed, so a file that became deleted
        // or completed while the dialog was open is still caught. A completed file gets the
        // not-editable alert instead.
        if (baseObject == null || ((Binder2) baseObject).isDeleted()) {
            Log.w(TAG, "deleteFile: invalid e-sign object!");
            return;
        }
        if (!baseObject.isNotCompleted()) {
            BinderActionUtil.showUnableToRemoveAlert(requireContext(), getString(StringRes.esign_not_editable));
        } else {
            BinderActionUtil.showNotifyAlert(requireContext(), baseObject.getName(), this::onDeleteConfirmed);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (baseObject == null || ((Binder2) baseObject).isDeleted()) {
            Log.w(TAG, "deleteFile: click positive button, invalid e-sign object!");
            return;
        }
        if (!baseObject.isNotCompleted()) {
            BinderActionUtil.showUnableToRemoveAlert(requireContext(), getString(StringRes.esign_not_editable));
        } else {
            presenter.deleteSignatureFile(baseObject);
        }
    }

    final void showErrorAlert(boolean quotaExceeded) {
        // Shared by PrepareCallback and PrepareResultCallback. The flag says whether their error
        // code was 3000, and the positive button reopens the reassign screen through
        // launchSigningActivity.
        AndroidUtils.showYesNoDialog(requireActivity(), quotaExceeded, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchSigningActivity();
            }
        }, null);
    }
}
