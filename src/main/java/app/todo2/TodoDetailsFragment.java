package app.todo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.res.AppRegistry;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.SignatureHelper;

import app.binder.select.ForwardBinderFragment;

import app.chat.ChatController;

import feature.FeatureToggles;

import contact.ContactInfo;
import contact.FeedRecord;

import app.core.ObjectCache;

import app.datetime.DateTimePickers;

import dialog.AlertDialogBuilder;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.BinderReference;
import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.User;

import parcel.ParcelUtil;

import app.workspace.MepCoreManager;

import app.util2.BinderActionUtil;
import app.util2.DisplayNameUtils;
import app.util2.TimeFormatter;
import app.util2.ToastUtil;
import app.util2.UserCapUtil;
import app.util2.WorkflowUtil;
import app.util2.CommentUtil;
import app.call.util.ClipboardUtil;

import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.util.Log;

import java.util.List;

public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoPresenter, TodoItem, TodoFlowViewHolder>
        implements TodoView, DateTimeDialogFragment.Listener {

    /**
     * Read from the "feed_sequence" argument in onCreate, default 0, and used only when menu 1023
     * opens the binder at that position.
     */
    private long feedSequence;
    /**
     * Comes from the "workflow_preview_type" argument, default 102; the options menu is built only
     * when it is 102, and it selects which pair of step titles the action bar uses.
     */
    private int workflowPreviewType;
    /**
     * A value of -1 means the to-do is not a known workflow step; onViewCreated tries WorkflowUtil
     * when the argument did not set it, and the toolbar profile clicks work only while it stays
     * -1.
     */
    private int workflowStepPosition = -1;

    /**
     * Finishes the host activity when the local broadcast "action_kill_activity" arrives; it is
     * registered in onCreate and unregistered in onDestroy so it lives exactly as long as the
     * fragment.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    /**
     * Registered in the field initializer because AndroidX requires registerForActivityResult
     * before the fragment is created; every result goes to onAttachmentResult.
     */
    private final ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAttachmentResult);

    /**
     * Positive-button handler of the copy dialog; it reopens the to-do as a copy, with move set to
     * false.
     */
    private void onCopyConfirmed(DialogInterface dialog, int which) {
        startCopyOrMove(false);
    }

    private void onMoveConfirmed(DialogInterface dialog, int which) {
        startCopyOrMove(true);
    }
    /**
     * For a channel binder the id comes from the to-do through getBinderId(); otherwise it is the
     * binder's own id, or "" when there is no binder.
     */
    private void startCopyOrMove(boolean move) {
        if(binder.isChannel()){
            startActivity(NewActionActivity.createTodoReopenIntent(requireContext(), getBinderId(), baseObject, move));
        }else{
            startActivity(NewActionActivity.createTodoReopenIntent(requireContext(), binder != null ? binder.getObjectId() : "", baseObject, move));
        }
    }

    /**
     * Builds and launches the assignee picker for this to-do, so its result comes back through
     * onAttachmentResult into AttachmentCallback.
     */
    final void openTodoDetail() {
        // A throwaway Board carrying only the to-do's binder id, so that isChannel can be asked
        // about it.
        Board channel = new Board();
        channel.setObjectId(baseObject.getBinderId());
        // Internal-only is set only for a channel whose step type is at most 10; for example, a
        // step of type 12 in a channel leaves the picker unrestricted.
        boolean isInternalOnly = channel.isChannel() && baseObject.getFlowStep().getType() <= 10;
        Intent intent = BinderActionUtil.createReassignIntentWithoutSignature(requireActivity(), baseObject.getBinderId(),
                baseObject.getAssignee(), isInternalOnly, true, true,
                null, false);
        // For assignee type 10 both flags are forced on; they go into the nested
        // "primary_fragment_args" bundle when the intent has one, else onto the intent itself, so
        // that the picker finds them where it looks.
        if (baseObject.getAssigneeType() == 10) {
            Bundle arg = intent.getBundleExtra("primary_fragment_args");
            if (arg != null) {
                arg.putBoolean("arg_is_internal_only", true);
                arg.putBoolean("is_todo", true);
            } else {
                intent.putExtra("arg_is_internal_only", true);
                intent.putExtra("is_todo", true);
            }
        }
        intentLauncher.launch(intent);
    }

    /**
     * Reached from menu 1030 and from 1034 when not read-only; Continue leads to
     * startCopyOrMove(false).
     */
    private void showCopyDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.dlg_title_warning)
                .setMessage(StringRes.copy_flow_description)
                .setNegativeButton(StringRes.button_Cancel, null)
                .setPositiveButton(StringRes.button_Continue,
                        this::onCopyConfirmed).show();
    }

    /**
     * Reached from menu 1029; confirming calls startCopyOrMove(true).
     */
    private void showMoveDialog() {
        new AlertDialogBuilder(requireActivity())
                .setTitle(StringRes.move_flow_title)
                .setMessage(StringRes.move_flow_description)
                .setPositiveButton(StringRes.button_Move,
                        this::onMoveConfirmed)
                .setNegativeButton(StringRes.button_Cancel, null).show();

    }


    /**
     * Copy is hidden when read-only, when the to-do is special-typed, or when it is completed and
     * the user cannot send feeds; an open to-do passes even when feeds are blocked.
     */
    private boolean canShowCopyOption() {
        if (isReadOnly()) return false;
        if (baseObject.isCompleted() && !canSendFeeds())
            return false;

        return !isSpecialTodoType();
    }
    /**
     * Handler for menu 1002; the presenter decides how the copy proceeds.
     */
    private void clickOnCopyTo() {
        Log.i("TodoDetailsFragment", "clickOnCopyTo");
        if (presenter != null) {
            presenter.copyOrMoveTo(false);
        }
    }

    /**
     * Rejects a missing or already-deleted to-do before asking, then shows a confirmation titled
     * with the to-do.
     */
    private void clickOnDelete() {
        if (baseObject == null || baseObject.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: invalid to-do object!");
            return;
        }
        BinderActionUtil.showNotifyAlert(requireContext(), baseObject.getTitle(), this::onDeleteConfirmed);
    }

    /**
     * Checks again because showTodo can replace or delete baseObject while the dialog is open.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (baseObject == null || baseObject.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: click positive button, invalid to-do object!");
            return;
        }
        if (presenter != null) {
            presenter.deleteTodo();
        }
    }
    private void clickOnMove() {
        Log.i("TodoDetailsFragment", "clickOnMove");
        if (presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    /**
     * True only when "arg_start_from_tag" is present and equals 4; onCreate treats both 1 and 4 as
     * coming from the to-do list, but only 4 counts here.
     */
    private boolean isStartedFromTag() {
        return getArguments().containsKey("arg_start_from_tag")
                && getArguments().getInt("arg_start_from_tag") == 4;
    }

    /**
     * With no to-do loaded there is no object id to match the result against, so the result is
     * dropped.
     */
    private void onAttachmentResult(ActivityResult result) {
        if (baseObject == null) {
            return;
        }
        BinderActionUtil.handleReassignResult(result, baseObject.getObjectId(),
                new AttachmentCallback(result));
    }

    private void enterEditMode() {
        setInputActive(true);
    }

    @Override
    protected boolean canInteract() {
        // Read-only (mocked step) views never allow interaction.
        if (isReadOnly()) {
            return false;
        }
        Log.d("TodoDetailsFragment", "canEdit() binderTodo={}, isCompleted={}", baseObject, baseObject != null && baseObject.isCompleted());
        // Parsed as (null || completed || no feeds || special) ? false : true, so a null to-do
        // yields false, and true needs an open, non-special to-do whose user can send feeds.
        return baseObject == null || ((baseObject.isCompleted()) || (!super.canSendFeeds() || isSpecialTodoType())) ? false : true;
    }

    protected boolean canEditRemind() {
        if (isReadOnly()) {
            return false;
        }
        Log.d("TodoDetailsFragment", "canEditRemind() binderTodo={}, isCompleted={}", baseObject, baseObject != null && baseObject.isCompleted());

        // Same test as canInteract minus the special-type check, so a special to-do that is still
        // open can still have its reminder edited.
        return baseObject == null || ((baseObject.isCompleted()) || (!super.canSendFeeds())) ? false : true;
    }

    /** Clearing the reminder picker removes the reminder (0 means none). */
    @Override
    public void onPickerCleared(String tag, View view) {
        // The tag matches the one passed to showDateTimePicker for menu 1031, so clearing any
        // other picker is ignored.
        if ("REMIND_DATE_PICKER".equals(tag)) {
            onReminderDateSet(0);
        }
    }

    /**
     * Both a picked time and a cleared picker (0) land here, and the value goes to the presenter's
     * onDueTimeChanged.
     */
    private void onReminderDateSet(long time) {
        if (presenter != null) {
            presenter.onDueTimeChanged(time);
        }
    }

    /**
     * The back arrow ends the flow.
     */
    private void onNavigationClick(View v) {
        closeFlow();
    }

    private void onToolbarItem1Click(View v) {
        // Only the non-step title shows the creator's name and time (see onViewCreated), so
        // tapping the title opens that creator's profile only when the position is -1.
        if (baseObject == null || workflowStepPosition != -1) {
            return;
        }
        openProfile(baseObject.getCreator());
    }

    /**
     * Same guard and action as the first toolbar child, so tapping either the title or the
     * subtitle opens the creator's profile.
     */
    private void onToolbarItem2Click(View v) {
        if (baseObject == null || workflowStepPosition != -1) {
            return;
        }
        openProfile(baseObject.getCreator());
    }

    /**
     * A channel never shares; a known binder of category 0 always does; every other case,
     * including a null binder, falls back to the organisation's full-access flag.
     */
    public boolean canShowShare() {
        if(null != binder && binder.isChannel())
            return false;
        if(null != binder && binder.getCategory() == 0)
            return true;
        return MyProfileInteractorImpl.getInstance().getOrganization().hasFullAccess();

    }

    /** The holder's start (complete) button: the to-do is completed. */
    @Override
    public void onStartClick(boolean start) {
        onCompleteTodo(start);
    }

    /**
     * The view can be gone by the time the presenter reports, so every view callback here checks
     * detailView first.
     */
    @Override
    public void setCompletedState(boolean isCompleted) {
        if (detailView != null) {
            detailView.showStartedFeedback(isCompleted);
        }
    }

    @Override
    public void showAttachments(List<BinderReference> attachments) {
        if (detailView != null) {
            detailView.bindItems(attachments);
        }
    }

    @Override
    public void showReminder(long remindDateMillis) {
        Log.i("TodoDetailsFragment", "setReminderDate: time={}", remindDateMillis);
        if (detailView != null) {
            detailView.bindReminder(remindDateMillis);
        }
        // Rebuilding the menu is needed because menu 1031 reads "edit date" or "set date"
        // depending on whether getRemindDate() is above 0.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Opens the binder chooser for a copy or move; the current binder is offered only for a copy,
     * and the source board id is passed only when a to-do is loaded.
     */
    @Override
    public void showMoveMode(boolean isMove) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isMove);
        args.putBoolean("show_flow_conversation", false);
        if (baseObject != null) {
            args.putString("sourceBoardId", baseObject.getBinderId());
        }
        FragmentNavigator.startWithFragment(getActivity(),
                Navigator.getActivityClass(8), ForwardBinderFragment.class, args);
    }

    @Override
    public void onDialogButtonClick(LoadingDialog fragment) {
        // For the attachment-delete dialog, the "objectId" and "itemId" arguments rebuild the
        // reference to remove; every other dialog goes to the parent class.
        if ("delete_todo_attachment_dlg".equals(fragment.getTag())) {
            if (presenter != null) {
                Bundle args = fragment.getArguments();
                String itemId = args.getString("objectId");
                String todoItemId = args.getString("itemId");
                BinderReference item = new BinderReference();
                item.setObjectId(itemId);
                item.setItemId(todoItemId);
                removeAttachment(item);
            }
        } else {
            super.onDialogButtonClick(fragment);
        }
    }

    public void removeAttachment(BinderReference item) {
        if (presenter != null) {
            presenter.deleteTodoAttachment(item);
        }
    }

    /**
     * Editable selections open the file for editing; read-only step views navigate with the
     * presenter's binder and to-do; otherwise the fragment's own binder and to-do are used, and
     * nothing happens if either is missing.
     */
    @Override
    public void onSelectionChanged(BaseObject object, boolean editable) {
        if (editable) {
            Navigator.openFileFromDDR(getContext(), object.getBoardId(), object, true, true, false, false);
        } else if (isReadOnly()) {
            if (presenter.getBinder() != null && presenter.getTodoObject() != null) {
                Navigator.navigateToAttachmentWithOptions(
                        getActivity(),
                        presenter.getBinder(),
                        presenter.getTodoObject(), object, true,
                        true, false, isStartedFromTag(), false, false);
            }
        } else if (binder != null && baseObject != null) {
            Navigator.navigateToAttachmentWithOptions(getActivity(), binder, baseObject, object, true, false, false, isStartedFromTag(), true, true);
        }
    }

    /**
     * Takes the presenter's to-do as the current object, creates a placeholder binder from its
     * binder id when none is set, rebinds the header and refreshes the list, menu and input state.
     */
    @Override
    public void showTodo(TodoItem todo) {
        baseObject = todo;
        if (binder == null) {
            binder = new Board();
            binder.setObjectId(todo.getBinderId());
        }

        if (detailView != null) {
            detailView.setBaseObject((TodoItem) baseObject);
            detailView.setEditable(canSendFeeds());
            detailView.setActivity(getActivity());
        }

        notifyAdapterChanged();
        updateInputState();

        // The 1000 ms delay puts edit mode after the refreshed views settle; it applies only when
        // feeds may be sent and the keyboard is wanted.
        if (canSendFeeds() && shouldShowKeyboard()) {
            handler.postDelayed(this::enterEditMode, 1000);
        }
    }

    /**
     * Despite the name, the whole to-do is rebound to the header, not only its attachments.
     */
    @Override
    public void refreshAttachments() {
        Log.i("TodoDetailsFragment", "updateUI");
        if (detailView != null) {
            detailView.bindTodo((TodoItem) baseObject);
        }
    }

    /**
     * The empty-state action opens the same assignee picker as openTodoDetail.
     */
    @Override
    public void onEmptyAction() {
        Board binderCopy = new Board();
        binderCopy.setObjectId(baseObject.getBinderId());
        openTodoDetail();
    }

    @Override
    public void onRefreshState() {
        // The presenter may call back after the fragment has detached, hence the null check.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Reads everything from the arguments, so it needs a non-null arguments bundle;
     * presenter.setTodo runs even when no to-do was supplied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_kill_activity");
        // Paired with the unregister in onDestroy; both use the same context lookup.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);
        if (getArguments().containsKey("BinderTodoVO")) {
            // The parcelable is a wrapped BinderTodoVO that is unwrapped and then converted to the
            // model to-do.
            baseObject = ((BinderTodoVO) ParcelUtil.unwrap(getArguments().getParcelable("BinderTodoVO"))).toBinderTodo();
        }

        if (getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }

        if (baseObject != null) {
            // Attachment handling, the binder and chat settings all need the to-do's binder id, so
            // they are set up only when a to-do was supplied.
            attachmentController = new SignatureHelper(this, permissionHelper, this, this, baseObject.getBinderId());
            setBinder(new Board(baseObject.getBinderId()));
            // Reuses a ChatController cached under the binder id with the "ChatController" key;
            // when none is cached the chat settings stay unset.
            chatController = (ChatController) ObjectCache.getInstance().get(baseObject.getBinderId(), "ChatController");
            if (chatController != null) {
                chatSettings = chatController.getSettings();
            }
        }

        if (getArguments() != null) {
            workflowPreviewType = getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);
        presenter.setTodo((TodoItem) baseObject);

        if (getArguments().containsKey("arg_start_from_tag")) {
            int org = getArguments().getInt("arg_start_from_tag");
            // Origin 1 or 4 both count as opened from the to-do list for the presenter.
            presenter.setFromMyTodoList(org == 1 || org == 4);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on the layout holding a toolbar with id toolbar, which becomes the support action
        // bar when the host is an AppCompatActivity.
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds2.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // When the argument gave no position, it is derived from the binder and the to-do;
                // -1 still means not a step.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepPosition(binder, baseObject);
                }
                // Title choice: not a step shows creator name and creation time; position 0 shows
                // the originator title; any other position, for example 3, fills 3 into the step
                // title, with the preview type picking between the two string pairs.
                if (workflowStepPosition == -1) {
                    if (baseObject != null) {
                        BoardUser boardUser = baseObject.getCreator();
                        long date = baseObject.getCreatedTime();
                        actionBar.setTitle(DisplayNameUtils.getDisplayName(boardUser));
                        actionBar.setSubtitle(TimeFormatter.formatTime(date));
                    }
                } else if (workflowPreviewType == 102) {
                    if (workflowStepPosition == 0) {
                        actionBar.setTitle(getString(StringRes.flow_originator_todo));
                    } else {
                        actionBar.setTitle(getString(StringRes.flow_step_todo, workflowStepPosition));
                    }
                } else {
                    if (workflowStepPosition == 0) {
                        actionBar.setTitle(getString(StringRes.flow_originator_steps_todo));
                    } else {
                        actionBar.setTitle(getString(StringRes.flow_step_steps_todo, workflowStepPosition));
                    }
                }
            }

            // The options menu is enabled only for an AppCompatActivity host.
            setHasOptionsMenu(true);
        }

        toolbar.setNavigationIcon(DrawableIds.ic_back);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // The toolbar children at indices 1 and 2, when present, get the creator-profile handlers,
        // which act only when not viewing a step.
        View item1 = toolbar.getChildAt(1);
        if (item1 != null) {
            item1.setOnClickListener(v -> onToolbarItem1Click(v));
        }
        View item2 = toolbar.getChildAt(2);
        if (item2 != null) {
            item2.setOnClickListener(v -> onToolbarItem2Click(v));
        }

        if (attachmentController != null) {
            attachmentController.initialize();
        }
        // In read-only mode the header gets the supplied to-do at once, and the real object is
        // then fetched with the step's temporary view token from the arguments.
        if (baseObject != null && detailView != null && isReadOnly()) {
            detailView.setBaseObject((TodoItem) baseObject);
        }
        if (isReadOnly()) {
            String todoBoardViewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.findTodoObject(todoBoardViewToken);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No menu for other preview types or before a to-do is loaded; after the early return, the
        // step branch covers workflow steps and the else branch covers plain to-dos.
        if (workflowPreviewType != 102 || baseObject == null) {
            return;
        }
        if (baseObject.getFlowStep() != null) {
            // Step menu: copy (1029) and update (1035) need the matching WorkflowUtil check plus
            // feed rights, and edit (1034) also needs the step not to match the search filter;
            // opening from a tag replaces the update item with open-in-binder (1023).
            if (WorkflowUtil.canCopyStep(baseObject) && super.canSendFeeds()) {
                menu.add(Menu.NONE, 1029, Menu.NONE, StringRes.menu_copy_to);
            }
            if (WorkflowUtil.canEditStep(baseObject) && super.canSendFeeds() && !BinderActionUtil.matchesSearchFilter(baseObject)) {
                menu.add(Menu.NONE, 1034, Menu.NONE, StringRes.menu_reassign);
            }
            if (!isStartedFromTag()) {
                if (WorkflowUtil.canUpdateFlow(baseObject.getFlowStep()) && super.canSendFeeds()) {
                    menu.add(Menu.NONE, 1035, Menu.NONE, StringRes.menu_update_stepper);
                }
            } else {
                menu.add(Menu.NONE, 1023, Menu.NONE, StringRes.menu_open_in_binder);
            }

        } else {
            boolean hasReassignMenu = false;
            // canInteract implies canEditRemind, so the date item below, which needs no reassign
            // item, appears only when the to-do is special-typed but otherwise editable.
            if (workflowPreviewType == 102 && canInteract()) {
                menu.add(Menu.NONE, 1030, Menu.NONE, StringRes.menu_reassign);
                hasReassignMenu = true;
            }

            if (workflowPreviewType == 102 && canEditRemind() && !hasReassignMenu) {
                // A reminder above 0 makes the label "edit date"; 0 means none is set, so it reads
                // "set date".
                if (baseObject.getRemindDate() > 0) {
                    menu.add(Menu.NONE, 1031, Menu.NONE, StringRes.menu_edit_date);
                } else {
                    menu.add(Menu.NONE, 1031, Menu.NONE, StringRes.menu_set_date);
                }
            }

            if (workflowPreviewType == 102 && baseObject != null && baseObject.isCompleted() && super.canSendFeeds() && !isSpecialTodoType()) {
                menu.add(Menu.NONE, 1029, Menu.NONE, StringRes.menu_copy_to);
            }

            // With no ACL manager the user is treated as multi-org, so delete (1004) is shown for
            // any open to-do.
            boolean multiOrg = MepCoreManager.getInstance().getAclManager() != null ? MepCoreManager.getInstance().getAclManager().isMultiOrg() : true;
            if (multiOrg && baseObject != null && !baseObject.isCompleted()) {
                menu.add(Menu.NONE, 1004, Menu.NONE, StringRes.delete_todo_title);
            }

            if (isStartedFromTag()) {
                if (canShowShare()) {
                    // The share label shows "share" when no link exists yet and "update share
                    // link" otherwise, the same test that menu 1026 uses to decide create versus
                    // update.
                    menu.add(Menu.NONE, 1026, Menu.NONE, getString(TextUtils.isEmpty(baseObject.getShareLink()) ? StringRes.menu_share : StringRes.menu_update_share_link));
                }
                menu.add(Menu.NONE, 1023, Menu.NONE, StringRes.menu_open_in_binder);
            } else {
                if (canShowShare()) {
                    menu.add(Menu.NONE, 1026, Menu.NONE, getString(TextUtils.isEmpty(baseObject.getShareLink()) ? StringRes.menu_share : StringRes.menu_update_share_link));
                }
            }

            // The red copy item (1002) needs copying to be allowed, not opened from a tag, and
            // either full access or a to-do of type 0.
            if (!isStartedFromTag() && canShowCopyOption()) {
                if (MyProfileInteractorImpl.getInstance().getOrganization().hasFullAccess() || (baseObject != null && baseObject.getTodoType() == 0)) {
                    MenuItem copyToItem = menu.add(Menu.NONE, 1002, Menu.NONE, StringRes.menu_copy_to_v2);
                    SpannableString ss = new SpannableString(copyToItem.getTitle());
                    // The span covers the whole title, coloured with the red colour resource.
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes2.red)), 0, ss.length(), 0);
                    copyToItem.setTitle(ss);
                }
            }
        }
        // If no item qualified, the overflow menu is closed so an empty menu never shows.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps menu ids to actions; super is always called and its result returned, whether or not
        // an id matched.
        switch (item.getItemId()) {
            case 1002:
                clickOnCopyTo();
                break;
            case 1004:
                clickOnDelete();
                break;
            case 1008:
                clickOnMove();
                break;
            case 1023:
                AppRegistry.openBinder(baseObject.getBinderId(), feedSequence, null);
                break;
            case 1031:
                // Date and due-date pickers open only while the to-do is open; the picker's tag
                // ties clearing back to onPickerCleared.
                if (!baseObject.isCompleted()) {
                    DateTimePickers.showDateTimePicker(getContext(), this, baseObject.getRemindDate(), "REMIND_DATE_PICKER", this, this::onReminderDateSet);
                }
                break;
            case 1030:
                showCopyDialog();
                break;
            case 1027:
                if (!baseObject.isCompleted()) {
                    showDueDatePicker(baseObject.getDueDate());
                }
                break;
            case 1026:
                // The presenter creates a new link when none exists and updates it otherwise.
                boolean create = TextUtils.isEmpty(baseObject.getShareLink());
                presenter.createShareLink("todo", baseObject.getId(), create);
                break;
            case 1034:
                // A read-only step is reopened for editing using the step's own object id as the
                // binder id; a live to-do gets the copy dialog instead.
                if (isReadOnly()) {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", baseObject);
                    startActivity(NewActionActivity.createTodoReopenIntent(requireContext(), baseObject.getFlowStep().getObjectId(), baseObject, false));
                } else {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showCopyDialog();
                }
                break;
            case 1035:
                showConfirmDialog(workflowStepPosition, baseObject.getFlowStep());
                break;
            case 1029:
                showMoveDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreateExtraContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * True only when the organisation restricts to-dos and the loaded to-do has type 10; with no
     * to-do it is false.
     */
    protected boolean isSpecialTodoType() {
        return MyProfileInteractorImpl.getInstance().getOrganization().hasRestrictedTodos()
                && baseObject != null && baseObject.getTodoType() == 10;
    }

    @Override
    protected boolean hasFileButton() {
        // Read-only views never show the file button; otherwise the parent's add-file control
        // decides.
        if (isReadOnly()) {
            return false;
        }
        return hasAddFileControl();
    }

    @Override
    protected TodoFlowViewHolder createView() {
        // the list's header; rootView stays the page (its views are looked up after this)
        View header = LayoutInflater.from(getActivity()).inflate(LayoutRes.layout_flow_todo_default,
                recyclerView, false);
        // The holder gets this fragment as its listener together with the fragment arguments.
        return new TodoFlowViewHolder(getContext(), header, this, getArguments());
    }

    @Override
    protected TodoPresenter createPresenter() {
        return new TodoPresenter();
    }

    @Override
    protected String getBinderId() {
        // Returns "" rather than null when no to-do is loaded, so callers such as startCopyOrMove
        // can pass it on.
        return ((baseObject != null) ? baseObject.getBinderId() : "");
    }

    @Override
    protected void sendTextMessage() {
        if (inputView == null) {
            return;
        }
        // The input view's current text is sent as a comment.
        String text = inputView.getText().toString();
        submitComment(text);
    }

    public void submitComment(String text) {
        // selectedFeed is the reply or edit target set by the context menu; it is cleared after
        // posting so the next comment is not tied to it.
        presenter.postComment(selectedFeed, text, null);
        selectedFeed = null;
    }

    /**
     * Handles long-press actions on a feed row, doing nothing when no record is given.
     */
    @Override
    protected void onExtraContextItem(MenuItem menuItem, FeedRecord record) {
        if (record == null) {
            return;
        }
        MediaItem comment = record.getFeed().getComment();
        switch (menuItem.getItemId()) {
            case 1013:
                // Removing an attachment goes through the to-do reference held by the feed, not
                // the comment.
                removeAttachment(record.getFeed().getTodoReference());
                break;
            case 1020:
                String txt = CommentUtil.getText(comment);
                ClipboardUtil.copy(getActivity(), txt);
                break;
            case 1021:
                // Editing stores both the feed and its comment so the next submit targets them,
                // and sets replyMode to 5 before showing the edit bar.
                selectedFeed = record.getFeed();
                editingComment = comment;
                replyMode = 5;
                showEditReply();
                break;
            case 1022:
                // With the confirm_delete_reply flag on, a dialog asks first; otherwise the reply
                // is deleted at once.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirm_delete_reply)) {
                    showDeleteReplyDialog(record.getFeed());
                } else {
                    deleteReply(record.getFeed());
                }
                break;
        }
    }

    @Override
    protected void deleteReply(Feed feed) {
        presenter.deleteFeed(feed);
    }

    @Override
    public void onAssignSuccess() {
        if (rootView != null) {
            ToastUtil.show(rootView, StringRes.success_to_assign, -1);
        }
    }

    @Override
    public void onCopyCompleted() {
        Toast.makeText(getActivity(), StringRes.copied_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMoveCompleted() {
        Toast.makeText(getActivity(), StringRes.move_todo_succeeded, Toast.LENGTH_LONG).show();
    }

    @Override
    public void refreshRegularObject() {
        if (rootView != null) {
            ToastUtil.show(rootView, StringRes.update_current_item, -1);
        }
    }

    @Override
    public void onDataUpdated() {
        Log.i("TodoDetailsFragment", "closeView");
        super.closeFlow();
    }

    @Override
    public void onFlowStepEdited() {
        if (rootView != null) {
            ToastUtil.show(rootView, StringRes.success_to_save_flow_step, -1);
        }
    }

    @Override
    public void onFlowStepAdded() {
        if (rootView != null) {
            ToastUtil.show(rootView, StringRes.success_to_add_flow_step, -1);
        }
    }

    @Override
    public void onFeedChangedNoop() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.dialog_subscription_expired_title)
                .setMessage(StringRes.dialog_subscription_expired_free_message)
                .setCancelable(false);

        builder.setNegativeButton(StringRes.okay, null);
        builder.show();

    }

    @Override
    public void notifyAdapterChanged() {
        Log.d("TodoDetailsFragment", "notifyBaseObjectUpdate mBaseObject = ", baseObject);
        super.notifyAdapterChanged();
        requireActivity().invalidateOptionsMenu();
        if (isReadOnly()) {
            presenter.findTodoObject(baseObject.getFlowStep().getTmpBoardViewToken());
        }
    }

    /**
     * Turns the picker result into an assignment; it keeps the ActivityResult because the chosen
     * contact is read from its data intent.
     */
    private class AttachmentCallback implements ResultCallback<User> {
        final ActivityResult activityResult;

        AttachmentCallback(ActivityResult result) {
            activityResult = result;
        }

        private void onOpenTodoConfirmed(DialogInterface dialog, int which) {
            openTodoDetail();
        }

        void showErrorDialog(boolean isTodoObjectDeleted) {
            // The yes/no dialog receives the deleted flag, and confirming it reopens the picker
            // through openTodoDetail.
            AndroidUtils.showYesNoDialog(requireActivity(), isTodoObjectDeleted,
                    TodoDetailsFragment.AttachmentCallback.this::onOpenTodoConfirmed, null);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Error 120 gets the user-capacity dialog; any other code gets the retry dialog,
            // flagged when the code is 3000.
            if (errorCode == 120) {
                UserCapUtil.showErrorDialog(requireActivity());
            } else {
                showErrorDialog(errorCode == 3000);
            }
        }

        @Override
        public void onSuccess(User result) {
            // For workflow steps the presenter reassigns directly: the team id is passed for a
            // group BoardUser and "" otherwise, and the outcome goes to ReassignCallback.
            if (baseObject.getFlowStep() != null) {
                String todoId = result instanceof BoardUser && ((BoardUser) result).isGroupType() ? result.getTeamId() : "";
                presenter.reassignTo(result.getUserId(), todoId, new ReassignCallback());
                return;
            }
            // The id tested is the team id for groups and the user id otherwise; when it is empty
            // the to-do is unassigned with assignTo(null), otherwise the user comes from the
            // "contact" extra of the result.
            if (TextUtils.isEmpty(result instanceof BoardUser && ((BoardUser) result).isGroupType() ? result.getTeamId() : result.getUserId())) {
                presenter.assignTo(null);
            } else {
                ContactInfo info = activityResult.getData().getParcelableExtra("contact");
                User user = (User) info.getObject();
                // A contact with no user object leaves the assignment unchanged.
                if (user != null) {
                    presenter.assignTo(user);
                }
            }
        }

        /**
         * Reports the outcome of a step reassignment: a toast on success, the same retry dialog as
         * onError on failure.
         */
        class ReassignCallback implements ResultCallback<Void> {

            @Override
            public void onSuccess(Void ro) {
                if (rootView != null) {
                    ToastUtil.show(rootView, StringRes.success_to_assign, -1);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showErrorDialog(errorCode == 3000);
            }
        }
    }
}
