/*
 * Builds one e-signature item from a Binder2: a header prompt, the title and description, the due
 * date, attachment rows, a preparer row, one row per signee with a status badge, a progress label
 * and a submit button. Settings come from the constructor Bundle: a signee-sequence-to-pattern
 * map, role labels, assigned roles, real signees, several ids and a preview type that defaults to
 * 102. refreshViews drives a full bind and must call loadPreparer first, because the header,
 * button, badges and preparer row all read hasPreparer and preparer. getBinder prefers a binder
 * given through setBinder, but many methods read the inherited binder field directly. For
 * multiple-signer binders, resolveSignee swaps each placeholder signee for the real signee with
 * the same sequence.
 */
package app.esign.flow;

import app.evreza.StepViews;

import parcel.ParcelUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.res.R;

import com.belrazo.binder.ui.action.AttachmentListUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import app.call.util.SessionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.actionobject.BaseFlowViewHolder;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.Folder;
import app.model2.User;
import app.model2.UserTeam;
import app.model2.Submission;
import app.model2.Workflow;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;

import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.TimeFormatter;
import app.util2.WorkflowUtil;

import app.interactor.AttachmentManagerImpl;
import app.interactor.MyProfileInteractorImpl;

import app.workspace.MepCoreManager;
import app.color.ThemeColors;
import app.chat.transaction.TransactionStepHelper;
import app.util3.ListUtils;
import app.step.ActionStep;
import contact.ContactInfo;
import ddr.DdrUtil;
import files.FileUtil;
import core.AppContext;

public class TodoFlowViewHolder extends BaseFlowViewHolder<Binder2> implements View.OnClickListener {
    private static final String logTag = "y";

    //for binder invite
    private Binder2 customBinder = null;
    private TextView headerText;
    private TextView titleView;
    private ImageView iconView;
    private TextView subtitleView;
    private FlexibleRichTextView richText;
    private TextView signeeCountView;
    private TextView dueDateView;
    private Button submitButton;
    private View submitArea;
    /**
     * When false, onBind hides the container and skips refreshViews, so the views keep whatever an
     * earlier bind put in them; setAutoRefresh changes it.
     */
    private boolean refreshEnabled = true;
    /**
     * Public flag read at bind time: it forces status 2 for unordered or first signees, blocks the
     * signee options menu and shows a disabled View button.
     */
    public boolean readOnly = false;
    /**
     * Together with collapsed and hidden, this flag changes header visibility, due-date format,
     * row layout, badge text and how the preparer row is drawn.
     */
    public boolean embedded = false;
    public boolean collapsed = false;
    public boolean hidden = false;
    /**
     * Holds the object id of the first real signee that has a non-empty one. While it stays empty,
     * canShowSignAction uses the current binder's id.
     */
    private String binderId = "";
    private ViewGroup container;
    private TextView footerView;
    private ViewGroup actionContainer;
    private FlowCallback listener;
    /**
     * Keys are signee sequence numbers and values are pattern strings. Only preview types 100 and
     * 101 read it, and both check it for null first.
     */
    private SparseArray<String> signeeNames;
    /**
     * bindSignee searches each key as a substring of a signee's pattern, and the matching value
     * becomes the displayed row name.
     */
    private Map<String, String> roleLabels;
    /**
     * resolveSignee reads this list only for multiple-signer binders. setRealSignees can replace
     * it after construction without changing binderId.
     */
    private List<Submission> realSignees;
    /**
     * Never null after construction, so the getString and getBoolean calls elsewhere skip null
     * checks.
     */
    private Bundle arguments;
    private LinearLayout preparerRow;
    private LinearLayout infoContainer;
    private LinearLayout signeesContainer;
    /**
     * loadPreparer fills this and hasPreparer on each refresh. Both must be set before the
     * preparer row appears or the preparer counts as pending.
     */
    private User preparer;
    private boolean hasPreparer;

    /**
     * Convenience constructor that passes false for the binder-invite flag to the full
     * constructor.
     */
    public TodoFlowViewHolder(@NonNull Context context, @NonNull View itemView, @NonNull ActionListener aListener, @NonNull FlowCallback listener,
                              Bundle bundle) {
        this(context, itemView, aListener, listener, false, bundle);
    }

    /**
     * Looks up every child view once and reads the Bundle. The layout must contain submit_button,
     * because its click listener is set without a null check. The other lookups are guarded only
     * where the code checks for null.
     */
    public TodoFlowViewHolder(@NonNull Context context, @NonNull View itemView, @NonNull ActionListener aListener, @NonNull FlowCallback listener,
                              boolean isBinderInvite, Bundle bundle) {
        super(context, itemView, aListener, isBinderInvite);
        this.listener = listener;
        container = itemView.findViewById(R.id.container);
        headerText = itemView.findViewById(R.id.header);
        titleView = itemView.findViewById(R.id.title);
        iconView = itemView.findViewById(R.id.icon);
        subtitleView = itemView.findViewById(R.id.subtitle);
        richText = itemView.findViewById(R.id.rich_text);
        if (richText != null) {
            richText.setImgClickable(true);
            richText.setTextColor(ThemeColors.getViewColor(richText, R.attr.textNormal));
            // Gives the rich text a fixed content width: the display width minus the pixel value
            // dpToPx returns for 32.
            richText.setContentWidth((int) FragmentNavigator.getDisplaySize(this.context).width - FragmentNavigator.dpToPx(context, 32));
            richText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public boolean onViewLongClick(View view) {
                    // Forwards a long press on the rich text to the item view, so the row's
                    // long-click handling still fires when the user presses on the text.
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onImageClick(ImageView imageView) {

                }
            });
            // This second listener covers long presses on the view itself, while the callback
            // above covers those the rich-text widget reports.
            richText.setOnLongClickListener(v -> {
                itemView.performLongClick();
                return true;
            });
        }
        dueDateView = itemView.findViewById(R.id.due_date);
        actionContainer = itemView.findViewById(R.id.attachments_container);
        infoContainer = itemView.findViewById(R.id.info_container);
        preparerRow = itemView.findViewById(R.id.layout_preparer);
        signeesContainer = itemView.findViewById(R.id.layout_signees);
        signeeCountView = itemView.findViewById(R.id.signees_count);
        submitButton = itemView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        submitArea = itemView.findViewById(R.id.buttons_container);
        footerView = itemView.findViewById(R.id.footer);
        // A null bundle becomes an empty one, so every later bundle read has a non-null receiver.
        arguments = bundle != null ? bundle : new Bundle();
        if (arguments != null) {
            // get signee name mapping
            Parcelable signeeNameParcelable = arguments.getParcelable("workflow_esign_signees");
            // The cast result can be null. bindSignee checks signeeNames for null before it loops.
            signeeNames = (SparseArray<String>) ParcelUtil.unwrap(signeeNameParcelable);
            // When the key is absent the preview type is 102, the branch of bindSignee that reads
            // live binder and workflow data.
            mPreviewType = arguments.getInt("workflow_preview_type", 102);
            Parcelable roleLabelParcelable = arguments.getParcelable("workflow_role_labels");
            roleLabels = (Map<String, String>) ParcelUtil.unwrap(roleLabelParcelable);

            Parcelable realSigneeParcelable = arguments.getParcelable("workflow_esign_real_signees");
            List<BinderSigneeVO> realSigneeVOs = (List<BinderSigneeVO>) ParcelUtil.unwrap(realSigneeParcelable);
            // A null or empty list leaves realSignees unset, so resolveSignee returns its input
            // unchanged.
            if (realSigneeVOs != null && !realSigneeVOs.isEmpty()) {
                Log.d(logTag, "onCreate: init with real signees");
                realSignees = new ArrayList<>(realSigneeVOs.size());
                for (BinderSigneeVO realSigneeVO : realSigneeVOs) {
                    Submission signee = realSigneeVO.toBinderSignee();
                    realSignees.add(signee);
                    // Only the first non-empty object id is kept, so later signees with other ids
                    // do not overwrite binderId.
                    if (TextUtils.isEmpty(binderId)) {
                        binderId = signee.getObjectId();
                    }
                }
            }
        }
        Log.d(logTag, "TodoFlowViewHolder: mPreviewType={}", mPreviewType);
    }

    @Override
    public void onBind(int position) {
        // Calls the base bind first, then either refreshes everything or only hides the container.
        super.onBind(position);

        if (refreshEnabled) {
            refreshViews();
        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindItem(View holder, int position) {
    }

    /**
     * Runs the full refresh and then repeats the section updates. The preparer row is drawn after
     * refreshViews has reloaded the preparer state.
     */
    public void refreshAll() {
        refreshViews();
        updateTitle();
        updateDueDate();
        updateActions();
        bindPreparerRow();
        updateSigneeCount();
    }

    /**
     * Checks its cases in order. First, a pending preparer in preview 102 with item status 10
     * shows the select-a-signer prompt and returns. Next, multiple signers in preview 102 at
     * status 10 always show a header. Otherwise a header appears only when the step is editable,
     * the preview type is 102 and needsPreparer is true. For example, a single-signer item at step
     * status 10 that is not collapsed, not embedded, not a prepare action and has no role-type
     * signee hides the header.
     */
    public void updateHeader() {
        boolean needsPreparer = needsPreparer();
        if (isPreparerPending() && mPreviewType == 102
                && getStatus() == 10) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(context.getString(R.string.e_signature_select_a_signer_to_sign));
            return;
        }
        // Uses the step's status when a workflow step exists, with a limit below 20, and otherwise
        // the binder's status, with a limit below 30.
        boolean isInProgressStep = getBinder().getWorkflowStep() != null ? getBinder().getWorkflowStep().getStatus() < 20 : getBinder().getStatus() < 30;
        // Editing also requires the row to be neither collapsed nor embedded and the bundle not to
        // mark this as a prepare action.
        boolean editable = isInProgressStep && !collapsed && !embedded && !isPrepareAction();

        if (binder.isMultipleSigner() && mPreviewType == 102
                && getStatus() == 10) {
            headerText.setVisibility(View.VISIBLE);
            if (needsPreparer) {
                headerText.setText(context.getString(R.string.assign_a_team_to_collect_signatures_from));
            } else {
                headerText.setText(context.getString(R.string.signature_collection_group));
            }
        } else {
            if (editable && mPreviewType == 102) {
                if (needsPreparer) {
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setText(context.getString(R.string.assign_a_team_to_collect_signatures_from));
                } else {
                    headerText.setVisibility(View.GONE);
                }
            } else {
                headerText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The binder name goes into subtitleView. titleView gets a fixed label in refreshViews. An
     * empty description hides the rich text instead of showing blank space.
     */
    public void updateTitle() {
        String title = getBinder().getName();
        subtitleView.setText(title);
        String description = getBinder().getDescription2();
        if (!TextUtils.isEmpty(description)) {
            // Reads the variable-highlight setting from the organization on every call, so a
            // change takes effect on the next bind.
            final boolean studioName = MyProfileInteractorImpl.getInstance().getOrganization().isVariableHighlightEnabled();
            // Substitutes step variables into the description using three theme colours taken from
            // the rich text view.
            description = DdrUtil.replaceVariablesInStep(description, studioName, binder.getWorkflowStep()
                    , ThemeColors.getViewColor(richText, R.attr.textLightest)
                    , ThemeColors.getViewColor(richText, R.attr.textNormal)
                    , ThemeColors.getViewColor(richText, R.attr.linkColor)
                    , true);

            richText.setText(description);
            richText.setVisibility(View.VISIBLE);
        } else {
            richText.setVisibility(View.GONE);
        }
    }

    /**
     * A due date of zero or less hides the view. Single-signer items that are neither hidden nor
     * embedded show an absolute date. The colour is the due colour when the date is today or
     * already past, unless the binder is pending signature or completed. Every other case shows
     * the relative timeframe inside the DUE_DATE template in the primary colour. Example: a
     * single-signer binder due yesterday and not yet pending or completed fails isDueToday, passes
     * dueDate < currentTimeMillis and gets the due colour.
     */
    public void updateDueDate() {
        long dueDate = getBinder().getDueDate();
        if (dueDateView != null) {
            dueDateView.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                if (!binder.isMultipleSigner() && !hidden && !embedded) {
                    // The third argument tells the formatter whether the binder is pending
                    // signature or completed, the same condition that picks the neutral colour
                    // below.
                    dueDateView.setText(TimeFormatter.formatDueDate(context, dueDate, binder.isPendingSignature() || binder.isCompleted()));
                    if (binder.isPendingSignature() || binder.isCompleted()) {
                        dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, R.attr.textPrimary));
                    } else {
                        if (TimeFormatter.isDueToday(dueDate)) {
                            dueDateView.setTextColor(ContextCompat.getColor(context, R.color.due_date_text_color));
                        } else {
                            if (dueDate < System.currentTimeMillis()) {
                                dueDateView.setTextColor(ContextCompat.getColor(context, R.color.due_date_text_color));
                            } else {
                                dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, R.attr.textPrimary));
                            }
                        }
                    }
                } else {
                    dueDateView.setTextColor(ThemeColors.getViewColor(dueDateView, R.attr.textPrimary));
                    dueDateView.setText(context.getResources().getString(R.string.DUE_DATE, TimeFormatter.formatDueInTimeframe(context, dueDate, getBinder().getDueInTimeframe())));
                }
            }
        }
    }

    /**
     * Hides the attachment area when isSigneeListEmpty, which checks the binder's pages. Otherwise
     * it clears the info container and rebuilds it, so repeated refreshes do not stack duplicate
     * rows.
     */
    public void updateActions() {
        if (isSigneeListEmpty()) {
            actionContainer.setVisibility(View.GONE);
        } else {
            actionContainer.setVisibility(View.VISIBLE);
            if (infoContainer != null) {
                infoContainer.removeAllViews();
            }
            AttachmentListUtils.addAttachmentViews(getBinder(), context, infoContainer, actionListener, false);
            // The sign-invite row is added only for a pending binder that has a signed file with a
            // non-empty name.
            if (binder.hasSignedFile() && binder.isPendingSignature()) {
                if (!TextUtils.isEmpty(binder.getSignedFileName())) {
                    addSignInviteRow();
                }
            }
        }
    }

    /**
     * Rebuilds the signee list from scratch, with 1-based positions, and counts submitted signees.
     * The label then follows a fixed priority: pending signature, binder completed, item status
     * 30, step status 50 (canceled), and otherwise a submitted/total count. Example: three signees
     * with one submitted and none of the earlier states gives "1/3". An empty list shows the
     * placeholder row and, in the fallback, "0/0".
     */
    public void updateSigneeCount() {
        signeesContainer.removeAllViews();
        int i;
        int approveCount = 0;
        Binder2 binder2 = getBinder();
        List<Submission> signees = binder2.getSignees();
        if (signees.isEmpty()) {
            addEmptyPlaceholder();
        } else {
            for (i = 0; i < signees.size(); i++) {
                Submission signee = signees.get(i);
                bindSignee(signee, i + 1);
                if (signees.get(i).isSubmitted()) {
                    approveCount++;
                }
            }
        }

        if (binder2.isPendingSignature()) {
            signeeCountView.setText(context.getString(R.string.initial_review));
            signeeCountView.setTextColor(context.getResources().getColor(R.color.stateRed));
        } else if (binder2.isCompleted()) {
            signeeCountView.setText(context.getString(R.string.completed));
            signeeCountView.setTextColor(context.getResources().getColor(R.color.approved_text_color));
        } else if (getStatus() == 30) {
            signeeCountView.setText(context.getString(R.string.completed));
            signeeCountView.setTextColor(context.getResources().getColor(R.color.approved_text_color));
        } else if (binder2.getWorkflowStep() != null && binder2.getWorkflowStep().getStatus() == 50) {
            signeeCountView.setText(context.getString(R.string.canceled));
            signeeCountView.setTextColor(ThemeColors.getViewColor(signeeCountView, R.attr.textPrimary));
        } else {
            // The theme colour is looked up through dueDateView, not signeeCountView.
            signeeCountView.setTextColor(ThemeColors.getViewColor(dueDateView, R.attr.textPrimary));
            signeeCountView.setText(approveCount + "/" + signees.size());
        }
    }

    /**
     * Chooses the row name and assignee by preview type. Types 100 and 101 use the bundle's
     * mappings, 102 uses live binder and workflow data, and any other value shows the actor's
     * contact name. In 100 and 101 a signee whose sequence has no pattern, or whose pattern
     * contains no role-label key, gets no row, so the list can show fewer rows than the binder has
     * signees.
     */
    protected void bindSignee(@Nullable Submission signee, int position) {
        if (signee == null) {
            return;
        }
        switch (mPreviewType) {
            case 100: {    // Workflow preview show role names in binder
                Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeNames);
                String signeePattern = "";
                if (signeeNames != null) {
                    // SparseArray lookup by linear scan. The first key equal to the signee's
                    // sequence supplies the pattern.
                    for (int i = 0; i < signeeNames.size(); i++) {
                        if (signee.getSequence() == signeeNames.keyAt(i)) {
                            signeePattern = signeeNames.valueAt(i);
                            break;
                        }
                    }
                }

                Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null && !TextUtils.isEmpty(signeePattern)) {
                    // The first key found inside the pattern wins, so with overlapping keys the
                    // result depends on the map's iteration order. Example: pattern "x_role1" with
                    // keys "role1" and "role2" selects "role1" and shows its label value as the
                    // name.
                    Iterator<String> iRoleLabels = roleLabels.keySet().iterator();
                    while (iRoleLabels.hasNext()) {
                        String value = iRoleLabels.next();
                        if (signeePattern.contains(value)) {
                            Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            bindSigneeRow(signee, signee.getActor(), roleLabels.get(value), position, true);
                            break;
                        }
                    }
                }
            }
            break;

            case 101: {    // Workflow preview show assigned roles
                Log.d(logTag, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeNames);
                String signeePattern = "";
                if (signeeNames != null) {
                    for (int i = 0; i < signeeNames.size(); i++) {
                        if (signee.getSequence() == signeeNames.keyAt(i)) {
                            signeePattern = signeeNames.valueAt(i);
                            break;
                        }
                    }
                }

                // Unwrapped again for every signee in this preview type. The map uses the same
                // keys as roleLabels.
                Map<String, ContactInfo> assignedRoles = (Map<String, ContactInfo>) ParcelUtil.unwrap(arguments.getParcelable("workflow_assigned_roles"));
                Log.d(logTag, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (roleLabels != null && !TextUtils.isEmpty(signeePattern)) {
                    Iterator<String> iRoleLabels = roleLabels.keySet().iterator();
                    while (iRoleLabels.hasNext()) {
                        String value = iRoleLabels.next();
                        if (signeePattern.contains(value)) {
                            ContactInfo assignedRole = null;
                            if (assignedRoles != null) {
                                assignedRole = assignedRoles.containsKey(value) ? assignedRoles.get(value) : null;
                            }
                            // When someone is assigned, a User shows its contact name and a
                            // UserTeam its group name. Any other object keeps an empty name and is
                            // bound as a direct assignee, not by role.
                            if (assignedRole != null) {
                                BaseObject obj = (BaseObject) assignedRole.getObject();
                                Log.d(logTag, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                String name = "";
                                if (obj instanceof User) {
                                    name = DisplayNameUtils.getContactName((User) obj);
                                } else if (obj instanceof UserTeam) {
                                    name = ((UserTeam) obj).getGroupName();
                                }
                                bindSigneeRow(signee, obj, name, position, false);
                            } else {
                                Log.d(logTag, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, no assignee, show role name");
                                bindSigneeRow(signee, signee.getActor(), roleLabels.get(value), position, true);
                            }
                            break;
                        }
                    }
                }

            }
            break;

            case 102:
                // For multiple signers, the shown user is resolved from the real signee with the
                // same sequence. The role id comes from the last signee whose sequence matches,
                // because the loop does not break.
                if (binder.isMultipleSigner()) {

                    Binder2 assignee = binder;
                    User boardUser = FileUtil.resolveUser(binder.getObjectId(), resolveSignee(signee).getActor());

                    String name = "";
                    List<Submission> signees = assignee.getSignees();
                    if (signees != null) {
                        for (Submission s : signees) {
                            if (signee.getSequence() == s.getSequence()) {
                                name = s.getActor().getRoleId();
                            }
                        }
                    }

                    // This BinderInfo has only the binder's object id, and getLatestWorkflow
                    // decides whether the role path can be used.
                    BinderInfo binderInfo = new BinderInfo();
                    binderInfo.setObjectId(assignee.getObjectId());
                    if (binderInfo.getLatestWorkflow() != null && boardUser.isRoleType()) {
                        Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        // The role path binds the binder's own signee at index position-1, not the
                        // argument, and the break leaves the whole switch.
                        Submission sign = assignee.getSignees().get(position - 1);
                        bindSigneeRow(sign, sign.getActor(), WorkflowUtil.getVariableValue(context, binderInfo.getLatestWorkflow(), name), position, true);
                        break;
                    }

                    bindSigneeRow(signee, boardUser, DisplayNameUtils.getContactName(boardUser), position, false);
                } else {
                    // A role-type actor is named from the latest workflow of the bundle's binder
                    // id, or of the current binder when the bundle has none. It returns right
                    // after the first role whose id matches.
                    User user = signee.getActor();
                    if (user.isRoleType()) {
                        String binderId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(binderId)) {
                            binderId = binder.getObjectId();
                        }
                        if (!TextUtils.isEmpty(binderId)) {
                            BinderInfo binderInfo = new BinderInfo();
                            binderInfo.setObjectId(binderId);
                            if (binderInfo.getLatestWorkflow() != null) {
                                List<WorkflowRole> workflowRoles = binderInfo.getLatestWorkflow().getRoles();
                                Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                                if (workflowRoles != null) {
                                    for (WorkflowRole r : workflowRoles) {
                                        if (user.getRoleId().equals(r.getRoleId())) {
                                            Log.d(logTag, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                            bindSigneeRow(signee, user,
                                                    WorkflowUtil.getVariableValue(context, binderInfo.getLatestWorkflow(), r.getRoleId()),
                                                    position, true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // Reached when no workflow role matches. The row still draws as a role,
                        // with the actor's contact name.
                        bindSigneeRow(signee, user, DisplayNameUtils.getContactName(signee.getActor()), position, true);
                    } else {
                        // The id comes from the workflow_binder_id key, then edit_org_binder_id.
                        // Only a non-empty id causes the actor to be resolved through FileUtil.
                        String stepId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(stepId)) {
                            stepId = arguments.getString("edit_org_binder_id", "");
                        }
                        if (TextUtils.isEmpty(stepId)) {
                            bindSigneeRow(signee, user, DisplayNameUtils.getContactName(user), position, false);
                        } else {
                            User newUser = FileUtil.resolveUser(stepId, signee.getActor());
                            bindSigneeRow(signee, newUser, DisplayNameUtils.getContactName(newUser), position, false);
                        }
                    }
                }
                break;

            default:
                bindSigneeRow(signee, signee.getActor(), DisplayNameUtils.getContactName(signee.getActor()), position, false);
                break;
        }
    }

    /**
     * Builds one signee row and adds it to signeesContainer. A null signee or assignee adds
     * nothing. The effective status is 2 for read-only rows that are unordered or first, otherwise
     * the signee's own state, and 1 for any multiple-signer binder. The active layout is used only
     * for status 2 on an open binder when the item is not at status 30, skipped, hidden or
     * embedded. Example: an ordered read-only binder gives position 1 status 2 and the active
     * layout, while position 2 keeps its own state.
     */
    protected void bindSigneeRow(@Nullable Submission signee, BaseObject assignee, String name,
                                 final int position, boolean byRole) {
        if (signee == null || assignee == null) {
            return;
        }
        WorkflowStep wfStep = binder.getWorkflowStep();
        Binder2 binder2 = getBinder();
        // A row counts as skipped when either the workflow step or the signee itself has status
        // 50.
        boolean skipped = wfStep != null && wfStep.getStatus() == 50;
        if (signee.getStatus() == 50) {
            skipped = true;
        }
        int status;
        if (readOnly) {
            if (!binder2.isSignByOrder() || position == 1) {
                status = 2;
            } else {
                status = signee.getStateForUser();
            }
        } else {
            status = signee.getStateForUser();
        }

        if (binder.isMultipleSigner()) {
            status = 1;
        }

        View view;
        boolean active = false;
        if (getStatus() == 30
                || skipped
                || hidden
                || embedded) {
            view = LayoutInflater.from(context).inflate(R.layout.bi_sign_signee_item, null, false);
        } else if (status == 2 && !binder2.isClosed()) {
            view = LayoutInflater.from(context).inflate(R.layout.bi_sign_signee_item_active, null, false);
            active = true;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.bi_sign_signee_item, null, false);
        }
        // The row is attached before it is filled, so the order of the steps below does not change
        // where it appears.
        signeesContainer.addView(view);

        View dragHandle = view.findViewById(R.id.drag_handle);
        if (dragHandle != null) {
            // The drag handle stays only for sign-by-order binders with more than one signee.
            if (!binder2.isSignByOrder() || binder2.getSignees().size() == 1) {
                dragHandle.setVisibility(View.GONE);
            }
        }

        MXCoverView coverView = view.findViewById(R.id.cover_view);
        // Provisional alpha. It is set again at the end, once a deleted or disabled assignee has
        // been detected.
        coverView.setAlpha(active ? 1.0f : 0.6f);
        TextView nameView = view.findViewById(R.id.owner_name);
        TextView roleView = view.findViewById(R.id.role);
        TextView statusView = view.findViewById(R.id.status);
        TextView pendingTextView = view.findViewById(R.id.pending_status);
        ImageView optionsView = view.findViewById(R.id.options);
        ImageView warningView = view.findViewById(R.id.info_view);
        ImageView editView = view.findViewById(R.id.edit_view);
        // Warning, role tag and edit button start hidden, and only the assignee branches below
        // show them.
        warningView.setVisibility(View.GONE);
        roleView.setVisibility(View.GONE);
        editView.setVisibility(View.GONE);

        boolean isTeamDeletedFlag = false;
        nameView.setText(name);
        coverView.setVisibility(View.VISIBLE);
        boolean isAcdType = false;

        // Role rows draw a cover from a temporary WorkflowRole that carries only the name, and
        // they get no edit button or warning.
        if (byRole) {
            WorkflowRole workflowRole = new WorkflowRole("", name, null, false);
            ParticipantViewBinder.showPersonCover(coverView, workflowRole);
        } else if (assignee instanceof UserTeam) {
            final UserTeam team = (UserTeam) assignee;
            isAcdType = team.isAcdType();
            ParticipantViewBinder.showResourceCover(coverView, team);
            // Teams get an edit button that opens their member list, plus a warning icon when
            // SessionUtils marks the team as notifiable.
            warningView.setVisibility(SessionUtils.isNotifiableItem(team) ? View.VISIBLE : View.GONE);
            editView.setVisibility(View.VISIBLE);
            editView.setOnClickListener(v -> openTeamMemberForSignee(team, v));
        } else if (assignee instanceof User) {
            // Group-type BoardUsers read the ACD flag and the notifiable check from their
            // statistics, not from the user object.
            if (assignee instanceof BoardUser && ((BoardUser) assignee).isGroupType()) {
                final BoardUser boardUser = (BoardUser) assignee;
                isAcdType = boardUser.getStatistics().isAcdType();
                ParticipantViewBinder.showItemCover(coverView, boardUser);
                warningView.setVisibility(SessionUtils.isNotifiableItem(((BoardUser) assignee).getStatistics()) ? View.VISIBLE : View.GONE);
                editView.setVisibility(View.VISIBLE);
                editView.setOnClickListener(v -> openTeamMemberForUser(assignee, v));
            } else {
                final User u = (User) assignee;
                ParticipantViewBinder.showItemWithSelf(coverView, u, false);
                // The role tag is shown only on the current user's own row.
                roleView.setVisibility(u.isMyself() ? View.VISIBLE : View.GONE);
                warningView.setVisibility(SessionUtils.isUnsupportedSession(u) ? View.VISIBLE : View.GONE);
            }
        }
        TextView stepView = view.findViewById(R.id.tv_step_num);
        stepView.setText(String.valueOf(position));
        if (active) {
            stepView.setTextColor(ThemeColors.getViewColor(stepView, R.attr.textLighter));
        }

        // The options menu appears only when canShowSignAction allows it for this signee.
        if (canShowSignAction(signee)) {
            optionsView.setVisibility(View.VISIBLE);
            optionsView.setImageResource(R.drawable.ic_more_vert_black_24dp);
            // LightingColorFilter multiplies each RGB channel by the first colour and adds the
            // second. With black as the multiplier every pixel becomes the contact primary text
            // colour, and alpha is kept.
            optionsView.setColorFilter(new LightingColorFilter(Color.BLACK, context.getResources().getColor(R.color.contactPrimaryTextColor)));
            optionsView.setOnClickListener(v -> showSigneeMenu(optionsView, signee, v));
        } else {
            optionsView.setVisibility(View.GONE);
        }

        // Badge defaults: accent background and lighter text. Branches that set the text colour to
        // 0 switch to the filled style below.
        String status_txt = "";
        int status_bgColor = ThemeColors.getThemeColor(context, R.attr.accent, 0);
        int status_txtColor = context.getResources().getColor(R.color.textLighter);

        // Because && binds tighter than ||, this reads as an empty group BoardUser or an empty
        // UserTeam. An empty group shows a zero-count plural before any status text.
        if (assignee instanceof BoardUser && ((BoardUser) assignee).isGroupType()
                && ((BoardUser) assignee).getStatistics().getMemberCount() <= 0
                || assignee instanceof UserTeam && ((UserTeam) assignee).getMemberCount() <= 0) {
            status_txt = isAcdType ? context.getResources().getQuantityString(R.plurals.REQUESTED_USERS, 0, 0)
                    : context.getResources().getQuantityString(R.plurals.GROUP_MEMBERS, 0, 0);
        } else if (status <= 2 && getStatus() == 30) {
            status_txt = context.getString(R.string.completed);

        } else if (hidden || embedded) {
            status_txt = context.getString(R.string.needs_signature);
        } else if (skipped) {
            status_txt = context.getString(R.string.skipped);
        } else {
            switch (status) {
                case 0:
                    status_txt = context.getString(R.string.waiting);
                    break;

                case 1:
                    status_txt = context.getString(R.string.needs_signature);
                    status_bgColor = ThemeColors.getThemeColor(context, R.attr.accent, 0);
                    break;

                case 2:
                    // A current signee shows needs-signature instead of pending while the preparer
                    // step is still pending and this is not the prepare action.
                    if (isPreparerPending() && !isPrepareAction()) {
                        status_txt = context.getString(R.string.needs_signature);
                        status_bgColor = ThemeColors.getThemeColor(context, R.attr.accent, 0);
                    } else {
                        status_txt = context.getString(R.string.pending);
                        status_bgColor = ThemeColors.getViewColor(statusView, R.attr.textLighter);
                        status_txtColor = 0;
                    }
                    break;

                case 3:
                    status_txt = context.getString(R.string.approved);
                    status_bgColor = context.getResources().getColor(R.color.approved_text_color);
                    status_txtColor = 0;
                    break;

                case 4:
                    status_txt = context.getString(R.string.declined);
                    status_bgColor = context.getResources().getColor(R.color.stateRed);
                    status_txtColor = 0;
                    break;

                case 5:
                    status_txt = context.getString(R.string.completed);
                    break;

                // Unknown statuses leave an empty text with both colours at 0, which draws through
                // the filled style.
                default:
                    status_bgColor = 0;
                    status_txtColor = 0;
                    break;
            }
        }

        // A non-zero text colour selects the outlined badge style, and 0 selects the filled style.
        if (status_txtColor != 0) {
            TransactionStepHelper.styleTextAsBadge(statusView, status_txt, status_bgColor, status_txtColor);
        } else {
            TransactionStepHelper.styleTextAsFilled(statusView, status_txt, status_bgColor);
        }

        // Disabled or deleted users, and deleted group BoardUsers, replace the badge with a
        // message in the accent colour. The message starts as team-deleted, becomes user-deleted
        // when the user is deleted, or becomes the group-removed text when the group is removed.
        if (assignee instanceof User && (((User) assignee).isDisabled() || ((User) assignee).isDeleted())
                || (assignee instanceof BoardUser && ((BoardUser) assignee).isGroupType() && ((BoardUser) assignee).isGroupBoardUserDeleted())) {
            isTeamDeletedFlag = true;
            statusView.setVisibility(View.GONE);
            pendingTextView.setVisibility(View.VISIBLE);
            String msg = AppContext.getString(R.string.TEAM_IS_DELETED);

            if (((User) assignee).isDeleted()) {
                msg = AppContext.getString(R.string.USER_IS_DELETED);
            } else if (assignee instanceof BoardUser && ((BoardUser) assignee).isGroupType() && ((BoardUser) assignee).isGroupRemoved()) {
                msg = AppContext.getString(((BoardUser) assignee).getStatistics().isAcdType() ? R.string.INFO_GROUP_IS_DELETED_ACD : R.string.INFO_GROUP_IS_DELETED);
            }
            pendingTextView.setText(msg);
            pendingTextView.setTextColor(ThemeColors.getViewColor(pendingTextView, R.attr.accent));
            nameView.setTextColor(ThemeColors.getViewColor(pendingTextView, R.attr.accent));
        } else {
            statusView.setVisibility(View.VISIBLE);
            pendingTextView.setVisibility(View.GONE);
        }
        // Final alpha: only an active row whose assignee is not deleted is fully opaque. The edit
        // button and warning icon are dimmed or disabled to match.
        coverView.setAlpha((active && !isTeamDeletedFlag) ? 1.0f : 0.6f);
        editView.setEnabled(!isTeamDeletedFlag);
        warningView.setAlpha(!isTeamDeletedFlag ? 1.0f : 0.6f);
    }

    private void openTeamMemberForUser(BaseObject assignee, View v) {
        // Casts to BoardUser. Its only caller is the group-BoardUser branch of bindSigneeRow.
        context.startActivity(TeamMemberListActivity.createIntent(context, ((BoardUser) assignee).getStatistics()));
    }

    private void openTeamMemberForSignee(UserTeam team, View v) {
        context.startActivity(TeamMemberListActivity.createIntent(context, team));
    }

    /**
     * Builds a popup with a single change-signer item. Each click creates a new menu anchored on
     * the options icon.
     */
    private void showSigneeMenu(ImageView view, final Submission s, View v) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenu().add(0, 2022, 0, R.string.e_signature_change_signer_btn);
        menu.setOnMenuItemClickListener(item -> onSigneeMenuItem(s, item));
        menu.show();
    }

    private boolean onSigneeMenuItem(Submission s, MenuItem item) {
        // 2022: "change signer" menu item
        if (item.getItemId() == 2022) {
            // Every menu click is consumed. When no action listener is set, the click does
            // nothing.
            if (actionListener != null) {
                actionListener.onChangeSigner(s);
            }
        }
        return true;
    }

    /**
     * ACD binders get no invite row. Otherwise a row naming the signature folder is added to the
     * info container, and tapping it opens that folder's files.
     */
    private void addSignInviteRow() {
        BinderInfo binderInfo = binder.getBinderInfo();
        if (binderInfo.isAcd()) {
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.bi_sign_invite, null);
            if (infoContainer != null) {
                infoContainer.addView(view);
            }

            TextView tvFolder = view.findViewById(R.id.tv_folder);
            String folderName = binder.getFolderName() != null ? binder.getFolderName() : "";
            String text = context.getString(R.string.for_signature_invite, folderName);
            tvFolder.setOnClickListener(v -> openSigneeFiles(binderInfo, folderName, v));
            SpannableString spannableString = new SpannableString(text);
            int color = ThemeColors.getViewColor(tvFolder, R.attr.textLighter);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
            // Colours the last folderName.length() characters. Example: a 30-character text with
            // folder "Docs" spans 26 to 30, which is the folder name when the template ends with
            // it. An empty folder name gives an empty span.
            spannableString.setSpan(foregroundColorSpan, text.length() - folderName.length(), text.length(), 0);
            tvFolder.setText(spannableString);
        }
    }

    /**
     * Creates a new attachment manager per tap for the binder's board and loads its folders
     * asynchronously. It opens the first type-20 folder whose name equals folderName, and does
     * nothing when none matches.
     */
    private void openSigneeFiles(BinderInfo binderInfo, String folderName, View v) {
        AttachmentManagerImpl attachmentManager = new AttachmentManagerImpl();
        attachmentManager.init(new app.model2.Board(binderInfo.getBinderId()), null, null);
        attachmentManager.getFolders(null, new app.interactor.ResultCallback<List<Folder>>() {
            @Override
            public void onCompleted(List<Folder> folders) {
        for (Folder folder : folders) {
            // 20: signature folder type
            if (20 == folder.getFolderType() && folderName.equals(folder.getName())) {
                Intent intent = WorkFlowFilesActivity.createIntent(context, binderInfo.getUserBoard(), folder);
                context.startActivity(intent);
                break;
            }
        }
            }
        });
    }

    /**
     * Sets an override binder. Only code that goes through getBinder sees it; code reading the
     * binder field still uses the inherited one.
     */
    public void setBinder(Binder2 binder) {
        customBinder = binder;
    }

    /**
     * Replaces the real-signee list used by resolveSignee. binderId stays whatever the constructor
     * derived.
     */
    public void setRealSignees(List<Submission> realSignees) {
        this.realSignees = realSignees;
    }

    /**
     * Returns the override binder when one is set, otherwise the inherited binder.
     */
    public Binder2 getBinder() {
        return customBinder == null ? binder : customBinder;
    }

    /**
     * Despite its name, this tests the binder's pages, not its signees.
     */
    private boolean isSigneeListEmpty() {
        return getBinder().getPages().isEmpty();
    }

    /**
     * A chain of vetoes checked in order: preview types 100 and 101 or read-only, an ACD binder, a
     * missing reassign ACL on a binder that is not type one, signee status 50, a state other than
     * 1 or 2, and then BinderActionUtil.canReassign. Whatever passes takes its result from
     * isRequestedConversation.
     */
    private boolean canShowSignAction(Submission signee) {
        // Disable all kind of actions on Submission
        if (mPreviewType == 100 || mPreviewType == 101 || readOnly) {
            return false;
        } else {
            String infoBinderId = binderId;
            if (TextUtils.isEmpty(infoBinderId)) {
                // Without a real-signee binder id, the current binder's id is used on every call.
                infoBinderId = binder.getObjectId();
            }
            // The binder info comes from the real-signee binder id when there is one, so the ACD
            // and type checks apply to that binder.
            BinderInfo binderInfo = new BinderInfo(infoBinderId);

            if (binderInfo.isAcd()) {
                return false;
            }

            if (!MepCoreManager.getInstance().getAclManager().canReassignSigner() && !binderInfo.isTypeOne()) {
                return false;
            }

            int state = signee.getStateForUser();
            boolean isMultipleSigner = binder.isMultipleSigner();
            // Multiple-signer binders always get state 1, so the state test below never blocks
            // them.
            if (isMultipleSigner) {
                state = 1;
            }

            if (signee.getStatus() == 50) {
                return false;
            }

            if (state != 2 && state != 1) {
                return false;
            }

            BoardUser assigner = binderInfo.getOwner();
            // The reassign check uses the resolved real signee's actor, not the placeholder's.
            User signeeUser = resolveSignee(signee).getActor();
            if (!BinderActionUtil.canReassign(assigner, getBinder().getCreator(), signeeUser, true)) {
                return false;
            }

            return BinderUtil.isRequestedConversation(binderInfo.getUserBoard());
        }
    }

    /**
     * Single-signer binders, or a missing or empty real-signee list, return the input. Otherwise
     * it returns the first real signee with the same sequence, or the input when none matches.
     */
    private Submission resolveSignee(@NonNull Submission signee) {
        if (!binder.isMultipleSigner()) {
            return signee;
        }
        if (ListUtils.isEmpty(realSignees)) {
            return signee;
        }
        for (Submission s : realSignees) {
            if (s.getSequence() == signee.getSequence()) {
                return s;
            }
        }
        return signee;
    }

    /**
     * The submit button opens the prepare flow while the preparer is pending and a callback
     * exists. Otherwise a locked binder ignores the tap, and an unlocked one opens the signature
     * screen for its binder id. Clicks on other views go to the base class.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_button) {
            if (isPreparerPending() && listener != null) {
                listener.onPrepareClick();
                return;
            }
            Binder2 binder2 = binder;
            if (binder2.isLocked()) {
                return;
            }
            BinderInfo binderInfo = new BinderInfo();
            binderInfo.setObjectId(binder.getBinderId());
            Navigator.openSignature(context, binderInfo, binder2, false);
        } else {
            super.onClick(v);
        }
    }

    private void loadPreparer() {
        // The sources are tried in a fixed order: an explicit preparer user, then a preparer role
        // id, then the binder's own preparation flag and editor. A null constructor bundle is kept
        // as an empty one. With a role id, hasPreparer becomes true even when no workflow or variable is
        // found, which leaves preparer null.
        if (arguments.containsKey("extra_arg_e_sign_preparer_user")) {
            Parcelable parcelable = arguments.getParcelable("extra_arg_e_sign_preparer_user");
            UserObjectVO userVO = (UserObjectVO) ParcelUtil.unwrap(parcelable);
            if (userVO != null) {
                hasPreparer = true;
                preparer = userVO.toUserObject();
            }
        } else if (arguments.containsKey("extra_arg_e_sign_preparer_role_id")) {
            // With a role id, the preparer is looked up as a variable in the latest workflow of
            // the bundle's binder id. That id may be an empty string.
            String preparerId = arguments.getString("extra_arg_e_sign_preparer_role_id");
            if (preparerId != null) {
                hasPreparer = true;
                String binderId = arguments.getString("workflow_binder_id", "");
                Workflow workflow = new BinderInfo(binderId).getLatestWorkflow();
                if (workflow != null) {
                    preparer = WorkflowUtil.findVariable(workflow, preparerId);
                }
            }
        } else {
            // Without either bundle key, the binder's preparation flag and editor decide. Only
            // this branch can reset hasPreparer to false.
            hasPreparer = binder.isPreparationEnabled();
            preparer = binder.getEditor();
        }
    }

    /**
     * Prefers the binder's own step. Otherwise it builds a minimal step from the bundle, but only
     * when both the step id and the edit_org_binder_id are non-empty, and returns null when either
     * is missing.
     */
    @Nullable
    private WorkflowStep getWorkflowStep() {
        WorkflowStep wfStep = binder.getWorkflowStep();
        if (wfStep == null) {
            String stepId = arguments.getString("workflow_step_id");
            String binderId = arguments.getString("edit_org_binder_id", "");
            if (!TextUtils.isEmpty(stepId) && !TextUtils.isEmpty(binderId)) {
                wfStep = new WorkflowStep();
                wfStep.setId(stepId);
                wfStep.setObjectId(binderId);
            }
        }
        return wfStep;
    }

    /**
     * True only while a preparer is set and known, a step exists and WorkflowUtil reports that the
     * step has not started.
     */
    private boolean isPreparerPending() {
        WorkflowStep wfStep = getWorkflowStep();
        return hasPreparer && preparer != null && wfStep != null && !WorkflowUtil.isStepStarted(wfStep);
    }

    private boolean isPrepareAction() {
        return arguments.getBoolean("esign_action_prepare", false);
    }

    /**
     * True when a pending preparer step has a role-type editor on the binder, or when any resolved
     * signee's actor is a role type. It reads the binder's editor here, not the preparer field.
     */
    private boolean needsPreparer() {
        boolean isPreparerPending = isPreparerPending();
        if (isPreparerPending) {
            User preparer = binder.getEditor();
            if (preparer != null && preparer.isRoleType()) {
                return true;
            }
        }
        Binder2 binder2 = getBinder();
        List<Submission> signees = binder2.getSignees();
        for (Submission signee : signees) {
            Submission sign = resolveSignee(signee);
            if (sign.getActor().isRoleType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the preparer row only when hasPreparer and preparer are both set, and hides the
     * collapsed layout. The count shows the initial-review text in green once the step has started
     * or this is the prepare action, and "0/1" otherwise. Compact step items are used for prepare,
     * embedded or collapsed rows, and the assignee view for all others.
     */
    private void bindPreparerRow() {
        if (hasPreparer && preparer != null) {
            WorkflowStep wfStep = getWorkflowStep();
            boolean active = wfStep != null && WorkflowUtil.isStepStarted(wfStep);
            boolean isPrepareAction = isPrepareAction();
            itemView.findViewById(R.id.layout_collapsed).setVisibility(View.GONE);
            preparerRow.setVisibility(View.VISIBLE);
            TextView titleView = preparerRow.findViewById(R.id.bi_label);
            TextView countView = preparerRow.findViewById(R.id.n_of_n);
            LinearLayout containerView = preparerRow.findViewById(R.id.group_container);
            titleView.setText(context.getString(R.string.ESIGN_PREPARER));
            countView.setTextColor(active || isPrepareAction ? context.getResources().getColor(R.color.stateGreen) : ThemeColors.getViewColor(countView, R.attr.textPrimary));
            countView.setText(active || isPrepareAction ? context.getString(R.string.initial_review) : "0/1");
            containerView.removeAllViews();
            // The binder id falls back from workflow_binder_id to edit_org_binder_id, and then to
            // the binder's own id for the BinderInfo only.
            String binderId = arguments.getString("workflow_binder_id", "");
            if (TextUtils.isEmpty(binderId)) {
                binderId = arguments.getString("edit_org_binder_id", "");
            }
            BinderInfo binderInfo = new BinderInfo(TextUtils.isEmpty(binderId) ? binder.getObjectId() : binderId);
            User user = preparer;
            // WorkflowRole preparers are used as they are. Other preparers are resolved against
            // the bundle id, which may be empty.
            if (!(preparer instanceof WorkflowRole)) {
                user = FileUtil.resolveUser(binderId, preparer);
            }
            if (isPrepareAction || embedded || collapsed) {
                ActionStep item = new ActionStep();
                item.type = 1;
                item.assignee = preparer;
                StepViews.addStepItemView(context, containerView, item, 0, 1
                        , 1
                        , true
                        , wfStep != null && wfStep.getStatus() <= 6
                        , active || isPrepareAction
                        , false
                        , true);
            } else {
                StepViews.addAssigneeView(context, containerView, binderInfo.getBoard(), -1
                        , arguments
                        , user instanceof BoardUser ? (BoardUser) user : new BoardUser()
                        , active
                        , !active && wfStep != null && wfStep.getStatus() == 10
                        , mPreviewType
                        , listener);
            }
        } else {
            preparerRow.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when the binder has no signees: a full-width 15sp text line with the small horizontal
     * padding on both sides.
     */
    private void addEmptyPlaceholder() {
        TextView view = new TextView(context);
        view.setText(R.string.submission_no_signee);

        view.setTextColor(ThemeColors.getViewColor(view, R.attr.textPrimary));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        float padding = context.getResources().getDimension(R.dimen.normal_smallest);
        view.setPadding((int) padding, 0, (int) padding, 0);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(param);
        signeesContainer.addView(view);
    }

    public void setAutoRefresh(boolean autoRefresh) {
        refreshEnabled = autoRefresh;
    }

    /**
     * Does nothing while binder is null. loadPreparer must run first because the header and button
     * decisions read preparer state. The button is picked from the first matching case: item
     * status 30 hides it, a pending preparer shows Prepare, read-only shows a disabled View, and
     * multiple signers show a disabled View unless preview 102 has no actionable signee. Single
     * signers show an enabled View only with an actionable signee and either the view-signature
     * ACL or a workflow step. Example: multiple signers in preview 102 with no actionable signee
     * hide the button area.
     */
    public void refreshViews() {
        if (binder != null) {
            loadPreparer();

            updateHeader();
            updateTitle();
            titleView.setText(context.getString(R.string.ESIGNATURE));
            iconView.setImageResource(R.drawable.ic_e_signature_20_dp);
            if (getStatus() == 30) {
                submitArea.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
            } else if (isPreparerPending() && !isPrepareAction()) {
                submitArea.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.PREPARE);
                // Preview, read-only and embedded rows keep the Prepare button visible but
                // disabled. Elsewhere it shows only when the preparer is the current user or on
                // their team.
                if (readOnly || embedded || mPreviewType == 100 || mPreviewType == 101) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setVisibility(preparer.isMyself() || preparer.isMyTeamMember() ? View.VISIBLE : View.GONE);
                }
            } else if (readOnly) {
                submitArea.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.view);
                submitButton.setEnabled(false);
            } else if (binder.isMultipleSigner()) {
                if (mPreviewType == 102 && !hasActionableSignee()) {
                    submitArea.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                } else {
                    submitArea.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                    submitButton.setText(R.string.view);
                    submitButton.setEnabled(false);
                }
            } else if (hasActionableSignee() && (MepCoreManager.getInstance().getAclManager().canViewSignature() || binder.getWorkflowStep() != null)) {
                submitArea.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.view);
                submitButton.setEnabled(true);
            } else {
                submitArea.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
            }
            updateTitle();
            updateDueDate();
            updateActions();
            bindPreparerRow();
            updateSigneeCount();
        }
    }

    /**
     * For ordered multiple signers, the first unsubmitted signee alone decides. For unordered
     * ones, any unsubmitted actionable signee counts. When every signee has submitted, the result
     * is false. Example: ordered [submitted, unsubmitted not actionable, unsubmitted actionable]
     * gives false. Single-signer binders need an actionable signee on a binder that is not closed.
     */
    private boolean hasActionableSignee() {
        if (binder.isMultipleSigner()) {
            List<? extends Submission> signees = ((Binder2) binder).getSignees();
            if (getBinder().isSignByOrder()) {
                for (Submission signee : signees) {
                    if (!signee.isSubmitted()) {
                        return FileUtil.isActionable(signee);
                    }
                }
            } else {
                for (Submission signee : signees) {
                    if (!signee.isSubmitted() && FileUtil.isActionable(signee)) {
                        return true;
                    }
                }
            }
        } else {
            return FileUtil.isActionable(binder.getSignee())
                    && !binder.isClosed();
        }
        return false;
    }
}
