/*
 * Lets the user build, order and submit a list of signers for a signature file, then hands off to
 * the e-sign screens. onCreate reads the board id, optional preset signees, the edit flag and the
 * file from the arguments, and creates the presenter. onViewCreated binds the recycler, the header
 * views and the add button before it calls attachView, so presenter callbacks find views ready.
 * Picked users return through reassignLauncher and pass duplicate and membership checks in
 * addSignerFromResult before reaching the adapter; swipe removes rows and drag reorders them. The
 * next action runs submitSigners, and openBinder either pushes an ESignPrepareFragment or starts
 * ESignActivity, depending on isEdit.
 */
package app.attachment;

import org.parceler.Parcels;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import app.callback.SwipeMenu;
import swipe.SwipeMenuItem;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.Submission;
import app.model2.User;
import app.model2.WorkflowStep;
import app.model2.Workflow;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.interactor.ResultCallback;
import contact.ContactInfo;
import analytics.Analytics;
import core.AppContext;
import app.util.StringUtils;
import base.BaseFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignPrepareFragment;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectSignersFragment extends BaseFragment implements BinderView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Tag for the layout-manager error log and the next-menu debug log.
     */
    private final String TAG = "SelectSignersFragment";

    private TextView leftHint;
    private TextView rightHint;
    /**
     * The sign-in-order switch. Its checked state toggles index display and drag reorder, and
     * decides whether submitSigners calls presenter.confirmAction before showErrors.
     */
    private SwitchCompat allCheckBox;
    private DragableRecyclerView signersRecycler;
    private AppCompatTextView placeholderView;
    private TextView emptyHint;
    private PageListView presenter;
    private SelectedSignerAdapter adapter;
    private Board binderModel;
    /**
     * Bound to the add_signer view; clicking it opens the member picker, not the next step.
     */
    private MaterialButton nextButton;
    private String binderId;
    private List<Submission> esignSignees;
    /**
     * Set only in onCreateOptionsMenu and null before the menu exists, which is why
     * setListContentVisible checks it.
     */
    private MenuItem nextMenuItem;
    /**
     * Stays null when the arguments carry no BinderFileVO; openBinder calls getId on it in both
     * branches.
     */
    private Binder2 signatureFile;
    private boolean isEdit = false;

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; picker results go to onReassignResult.
     */
    private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onReassignResult
    );

    public SelectSignersFragment() {
        // Required empty public constructor
    }

    /**
     * Copies the caller's mappings into a new Bundle, so keys the caller adds to its own bundle
     * afterwards do not reach this fragment.
     */
    public static SelectSignersFragment newInstance(Bundle args) {
        Bundle bundle = new Bundle();
        bundle.putAll(args);
        SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // When workflow_binder_id is present it wins over binderId, and only then are preset
        // signees read. esignSignees stays null if the wrapped list is null or empty.
        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> list = Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (list != null && !list.isEmpty()) {
                esignSignees = new ArrayList<>(list.size());
                for (final BinderSigneeVO item : list) {
                    Submission submission = item.toBinderSignee();
                    esignSignees.add(submission);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        isEdit = getArguments().getBoolean("e_sign_is_edit", false);

        final BinderFileVO signFile = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));

        if (null != signFile) {
            signatureFile = signFile.toSignatureFile();
        }

        // A board built from the id alone; the adapter shares it through setSession and the picker
        // intent builds its own Board from the same id.
        binderModel = new Board();
        binderModel.setObjectId(binderId);

        presenter = new BinderPresenter();
        presenter.init(binderModel);

        // Preset signees reach the presenter before any view is attached.
        if (esignSignees != null) {
            presenter.showItems(esignSignees);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_select_signers, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bind Toolbar
        final Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        // The cast requires the host to be an AppCompatActivity. getSupportActionBar is read right
        // after setSupportActionBar sets it.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateUp);

        // create the adapter
        setupRecycler();

        bindHeaderViews();

        placeholderView = rootView.findViewById(ViewIds2.empty_placeholder);

        nextButton = rootView.findViewById(ViewIds2.add_signer);
        nextButton.setOnClickListener(this);

        emptyHint = rootView.findViewById(ViewIds2.error_hint);

        // Refreshing is requested only outside edit mode. Edit mode passes the file to showDetail,
        // create mode to showItem; both may receive null.
        presenter.setRefreshing(!isEdit);
        if (isEdit) {
            presenter.showDetail(signatureFile);
        } else {
            presenter.showItem(signatureFile);
        }

        // Attached last, so every field the view callbacks touch is already bound.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the presenter here is why later callbacks check it for null.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only detaches in onDestroyView; cleanup waits for onDestroy because the fragment can
        // outlive its view.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void finishView() {
        requireActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the host or an earlier pass from being duplicated.
        menu.clear();
        inflater.inflate(MenuRes.select_signers, menu);
        nextMenuItem = menu.findItem(ViewIds2.menu_next);
        // A custom action view shows next as text. Its click goes through onNextClicked to
        // onOptionsItemSelected, so the menu and the view share one path.
        ActionTextView textView = new ActionTextView(requireContext());
        textView.setText(getString(StringRes.next));
        textView.setOnClickListener(this::onNextClicked);
        nextMenuItem.setActionView(textView);
        // Starts disabled. setListContentVisible enables it once signers are present.
        updateNextMenu(Boolean.FALSE);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onNextClicked(View v) {
        this.onOptionsItemSelected(nextMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When the adapter is null or hasSelection is false, submission goes ahead: in edit mode
        // with an adapter, showErrors gets the current items directly with no progress; otherwise
        // progress is shown and submitSigners runs. When hasSelection is true, only emptyHint is
        // shown.
        if (item.getItemId() == ViewIds2.menu_next) {
            if (adapter == null || !adapter.hasSelection()) {
                if (presenter != null) {
                    if (isEdit) {
                        if (adapter != null)
                            presenter.showErrors(adapter.getItems());
                        else {
                            showProgress();
                            submitSigners();
                        }
                    } else {
                        showProgress();
                        submitSigners();
                    }
                }
            } else {
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
        // The superclass result is returned on every path, including after the next item is
        // handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a single remove item per row; its clicks reach onSwipeMenuItemClick, and
     * removeSignerAt acts only when direction is 0.
     */
    private void createSwipeMenu(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
        deleteItem.setBackground(ColorRes2.swipe_delete_background);
        deleteItem.setImage(AppContext.getDrawable(Placeholders.ic_delete));
        deleteItem.setText(AppContext.getString(StringRes.remove));
        deleteItem.setTextSize(18);
        deleteItem.setTextColor(MaterialColors.getColor(requireContext(), ColorRes.swipeMenuTextColor, 0));
        menu.addMenuItem(deleteItem);
    }

    /**
     * Up navigation never leaves directly; it asks through the leave dialog.
     */
    private void onNavigateUp(View v) {
        showSubmitDialog();
    }

    /**
     * ************************************************
     * View interfaces
     * *************************************************
     */
    @Override
    public void showSaveError() {

    }

    /**
     * Edit mode pushes ESignPrepareFragment onto the back stack under tag edit_esign, passing the
     * new binder as a BinderFileVO plus the workflow ids and the reopen and prepare flags. Create
     * mode starts ESignActivity. Both pass this fragment's binder id and signature id under the
     * edit_org keys.
     */
    @Override
    public void openBinder(String binderId, Binder2 binder) {
        if (isEdit) {
            final Bundle args = new Bundle();
            // workflow_binder_id is copied only when present; the two step ids are always copied
            // and become null when absent.
            if (getArguments().containsKey("workflow_binder_id")) {
                args.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            }
            args.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            args.putString("workflow_not_started_step_item_id", getArguments().getString("workflow_not_started_step_item_id"));

            args.putString("binderId", binderId);
            final BinderFileVO signatureFile = new BinderFileVO();
            signatureFile.copyFrom(binder);
            args.putParcelable("BinderFileVO", Parcels.wrap(signatureFile));
            args.putString("edit_org_binder_id", this.binderId);
            // this.signatureFile is the field, not the local BinderFileVO of the same name
            // declared above.
            args.putString("edit_org_signature_id", this.signatureFile.getId());
            args.putBoolean("e_sign_is_edit", true);
            args.putBoolean("esign_action_reopen", getArguments().getBoolean("esign_action_reopen", false));
            args.putBoolean("esign_action_prepare", getArguments().getBoolean("esign_action_prepare", false));
            final ESignPrepareFragment fragment = ESignPrepareFragment.newInstance(args);
            getParentFragmentManager().beginTransaction().add(ViewIds2.fragment_container, fragment, "edit_esign").addToBackStack(null).commit();
        } else {
            // The fields are placed on the copy in the home folder; the original (this chat's sign file) is what is sent.
            final Bundle args = new Bundle();
            args.putString("edit_org_binder_id", this.binderId);
            args.putString("edit_org_signature_id", this.signatureFile.getId());
            Intent intent = ESignActivity.newIntentWithArgs(requireActivity(), binderId, binder, 1, args);
            startActivity(intent);
        }
    }

    @Override
    public void setNotificationsEnabled(boolean enable) {

    }

    /**
     * Finishes the host activity, the same as finishView.
     */
    @Override
    public void refreshContent() {
        requireActivity().finish();
    }

    /**
     * One flag drives three things: index numbers in the adapter, long-press drag, and
     * presenter.showLoading. notifyDataSetChanged rebinds every row so the index labels appear or
     * disappear.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter != null) {
            adapter.setShowIndex(isChecked);
            adapter.notifyDataSetChanged();
        }
        if (signersRecycler != null)
            signersRecycler.setLongPressDragEnabled(isChecked);
        if (presenter != null)
            presenter.showLoading(isChecked);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the add_signer view is handled; other clicks are ignored.
        if (viewId == ViewIds2.add_signer) {
            reassignLauncher.launch(createReassignIntent());
        }
    }

    @Override
    public void showItems(List<User> users) {
        if (null != adapter) {
            adapter.setItems(users);
        }
    }

    /**
     * Shows the list content, sets the switch to canEdit, which fires onCheckedChanged, and
     * enables the add button whatever canEdit is.
     */
    @Override
    public void setCanEdit(boolean canEdit) {
        setListContentVisible(true);
        if (null != allCheckBox)
            allCheckBox.setChecked(canEdit);
        if (null != nextButton)
            nextButton.setEnabled(true);
    }

    /**
     * required true selects the auth-required title and message, false the generic error pair. OK
     * calls presenter.dismiss; not now only closes the dialog.
     */
    @Override
    public void setAuthRequired(boolean required) {
        final String title = AppContext.getString(required ? StringRes.auth_required_title : StringRes.error_title);
        final String message = AppContext.getString(required ? StringRes.auth_required_message : StringRes.error_message);
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.not_now, null)
                .setPositiveButton(StringRes.ok, this::onDialogConfirm)
                .show();
    }

    private void onDialogConfirm(final DialogInterface dialog, int which) {
        presenter.dismiss();
    }

    /**
     * ************************************************
     * Implementation
     * *************************************************
     */

    private void onReassignResult(ActivityResult result) {
        // Canceled or data-less results are ignored. The team is cleared before adding. Workflow
        // boards, and users with an email, are added at once; any other user first goes through
        // checkAssigneeEligibility, and SignerCallback adds them on success.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            final ContactInfo info = intent.getParcelableExtra("contact");
            final User user = (User) info.getObject();
            user.setTeam(null);
            if (binderModel.isWorkflow() || !StringUtils.isEmpty(user.getEmail())) {
                addSignerFromResult(result, user);
            } else {
                BinderActionUtil.checkAssigneeEligibility(requireActivity(), user, new SignerCallback(this, result, user));
            }
        }
    }

    /**
     * Package-private so SignerCallback can call it. The change flag is set even when the user
     * turns out to be a duplicate.
     */
    final void addSignerFromResult(ActivityResult result, final User user) {
        Analytics.getInstance().setChanged(true);
        Intent data = result.getData();
        // Membership flags come from the picker result and default to false when missing.
        boolean isBoardMember = data.getBooleanExtra("is_board_member", false);
        boolean isBoardMemberTeam = data.getBooleanExtra("is_team_board_member", false);
        List<User> items = adapter.getItems();
        // A user whose user id is already listed is not added again and skips the membership
        // dialogs.
        if (items != null) {
            for (User u : items) {
                // Duplicates are matched only by a non-empty user id, so users without an id are
                // never treated as already listed.
                if (!StringUtils.isEmpty(user.getUserId()) && user.getUserId().equals(u.getUserId())) {
                    setListContentVisible(true);
                    return;
                }
            }
        }

        // Self is added directly. A board member is added directly, and a team board member also
        // sees the not-supported dialog yet is still added. A non-member is added only from the
        // leave dialog's confirm callback, so the list stays unchanged until then.
        if (!user.isMyself()) {
            if (!isBoardMember) {
                AndroidUtils.showLeaveDialog(requireActivity(), (dialog, which) -> addMemberConfirmed(user, dialog, which));
            } else {
                if (isBoardMemberTeam) {
                    AndroidUtils.showNotSupportedDialog(requireContext(), user.getName(), BinderUtil.isAttachmentsReady(user));
                }
                adapter.addItem(user);
                setListContentVisible(true);
            }
        } else {
            adapter.addItem(user);
            setListContentVisible(true);
        }
    }

    // adds the signer once the dialog is confirmed
    private void addMemberConfirmed(final User user, DialogInterface dialog, int which) {
        adapter.addItem(user);
        setListContentVisible(true);
    }

    /**
     * Expects the caller to have shown progress. With the switch off, confirmAction(false) runs
     * first and showErrors follows on success; on error the progress hides and code 3000 selects
     * the auth-required dialog. With the switch on, showErrors runs at once.
     */
    private void submitSigners() {
        if (!allCheckBox.isChecked()) {
            presenter.confirmAction(false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void val) {
                    presenter.showErrors(adapter.getItems());
                }

                @Override
                public void onError(int code, String message) {
                    hideProgress();
                    setAuthRequired(code == 3000);
                }
            });
        } else {
            presenter.showErrors(adapter.getItems());
        }
    }

    /**
     * Confirming goes to onSubmitConfirmed; cancel leaves the screen as it is.
     */
    private void showSubmitDialog() {
        new MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.leave_title)
                .setMessage(StringRes.leave_message)
                .setPositiveButton(StringRes.leave, this::onSubmitConfirmed)
                .setNegativeButton(StringRes.cancel, null).show();
    }

    /**
     * Edit mode closes through showEmpty, create mode through showFailure.
     */
    private void onSubmitConfirmed(DialogInterface dialog, int which) {
        if (isEdit) {
            presenter.showEmpty();
        } else {
            presenter.showFailure();
        }
    }

    /**
     * Acts only for direction 0. Example: with one signer, removing position 0 leaves size 0, so
     * setListContentVisible(false) shows the placeholder and disables next.
     */
    private void removeSignerAt(int position, int direction) {
        if (direction == 0 && adapter != null) {
            Analytics.getInstance().setChanged(true);
            adapter.removeItem(position);
            if (!adapter.hasSelection()) {
                emptyHint.setVisibility(View.GONE);
            }
            if (adapter.getItems().size() == 0) {
                setListContentVisible(false);
            }
        }
    }

    /**
     * The placeholder shows when the hints and switch hide. INVISIBLE keeps their layout space, so
     * the header does not shift.
     */
    private void setListContentVisible(boolean visible) {
        if (null != placeholderView) {
            placeholderView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (null != leftHint) {
            leftHint.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (null != rightHint) {
            rightHint.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (null != allCheckBox) {
            allCheckBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextMenuItem != null) {
            updateNextMenu(visible);
        }
    }

    /**
     * The view argument is unused; the signature only fits the click-listener lambda.
     */
    private static void markDirty(final View v) {
        Analytics.getInstance().setChanged(true);
    }

    /**
     * Both positions are overwritten on each move and reset to 0 when a drag ends.
     */
    int dragFromPosition;
    private int dragToPosition;

    /**
     * The picker gets the board as a BinderObjectVO, invite_type 28, the create/edit flag, role
     * support from isRoleSupported, and role enabling set to true.
     */
    private Intent createReassignIntent() {
        Intent intent = new Intent(requireActivity(), ReassignMemberActivity.class);
        Board board = new Board(binderId);
        final Bundle args = new Bundle();
        args.putInt("invite_type", 28);
        args.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(board)));
        args.putBoolean("is_create_edit", true);
        args.putBoolean("is_role_support", isRoleSupported());
        args.putBoolean("is_role_enable", true);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Two listeners on the switch: setChecked from setCanEdit fires onCheckedChanged but not the
     * click listener, so only a user tap calls markDirty.
     */
    private void bindHeaderViews() {
        leftHint = rootView.findViewById(ViewIds2.hint_left);
        rightHint = rootView.findViewById(ViewIds2.hint_right);
        allCheckBox = rootView.findViewById(ViewIds2.sign_in_order);
        allCheckBox.setOnCheckedChangeListener(this);
        allCheckBox.setOnClickListener(v -> markDirty(v));
    }

    /**
     * No item animator. The layout manager catches any exception from onLayoutChildren and logs it
     * instead of crashing the layout pass.
     */
    private void setupRecycler() {
        signersRecycler = rootView.findViewById(ViewIds2.signers_list);
        signersRecycler.setItemAnimator(null);
        signersRecycler.setLayoutManager(new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });

        signersRecycler.setMenuCreator(this::createSwipeMenu);
        signersRecycler.setSwipeEnable(true);
        signersRecycler.setLongPressDragEnabled(true);

        adapter = new SelectedSignerAdapter();
        adapter.setSession(binderModel);
        // The workflow document goes to the adapter only in edit mode on a workflow board, and
        // only when it is non-null.
        if (isEdit && binderModel.isWorkflow()) {
            Workflow document = binderModel.getWorkflow();
            if (document != null)
                adapter.setDocument(document);
        }
        signersRecycler.setAdapter(adapter);

        signersRecycler.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(DrawableIds.drag_item_background);
                }
            }

            @Override
            public boolean shouldInterceptDrag() {
                return false;
            }

            @Override
            public void onItemMoved(RecyclerView fromView, RecyclerView.ViewHolder fromHolder,
                          int fromPos, RecyclerView.ViewHolder toHolder, int toPos,
                          int dragPoint, int offset) {
                // Each move step is applied to the adapter at once, so its order follows the drag
                // live.
                dragFromPosition = fromPos;
                dragToPosition = toPos;
                adapter.moveItem(dragFromPosition, dragToPosition);
            }

            @Override
            public void onItemDragEnd(RecyclerView recyclerView, RecyclerView.ViewHolder target) {
                // At drag end the row highlight is cleared with color 0, the change flag is set,
                // and every row is rebound so the index numbers match the new order.
                dragFromPosition = 0;
                dragToPosition = 0;
                if (target != null) {
                    target.itemView.setBackgroundColor(0);
                }
                Analytics.getInstance().setChanged(true);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });

        signersRecycler.setOnSwipedMenuItemClickListener(this::onSwipeMenuItemClick);
    }

    private void onSwipeMenuItemClick(int position, RecyclerView.ViewHolder viewHolder, SwipeMenu menuCreator, int direction) {
        removeSignerAt(position, direction);
    }

    /**
     * True only on a workflow board with a non-empty workflow_step_id whose WorkflowStep, built
     * from the board id and that step id, reports status at most 10; false in every other case.
     */
    private boolean isRoleSupported() {
        boolean roleSupported = false;
        if (binderModel != null && binderModel.isWorkflow()) {
            String workflowStepId = getArguments().getString("workflow_step_id");
            if (!StringUtils.isEmpty(workflowStepId)) {
                WorkflowStep step = new WorkflowStep();
                step.setObjectId(binderModel.getObjectId());
                step.setItemId(workflowStepId);
                roleSupported = step.getStatus() <= 10;
            }
        }
        return roleSupported;
    }

    /**
     * Enabled needs both the flag and at least one adapter item: visible true with zero items
     * still disables. A null action view skips the update.
     */
    private void updateNextMenu(Boolean enable) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled");
        if (nextMenuItem.getActionView() != null) {
            nextMenuItem.getActionView().setEnabled(enable && adapter.getItemCount() > 0);
        }
    }

}
