/*
 * Shows one scheduled meet on a detail screen and turns its button taps into presenter calls,
 * dialogs, navigation, or results returned to the calling activity. onCreate reads the arguments
 * written by newInstance into the meet, the join data and the flags. onViewCreated then pushes the
 * meet into the holder and presenter and starts observing the join view model. Any choice that
 * needs confirmation opens a LoadingDialog under a string tag, and both onCreateDialogView and
 * onDialogButtonClick branch on that tag, so each tag shown must match one handled there.
 * Recurring choices become modes 10, 20 or 30 through getSelectedRecurringOption, and a start,
 * join or edit listener supplied by the host client delegate replaces the built-in flow.
 */
package app.members;

import parcel.ParcelUtil;


import meeting.JoinMeetingData;
import meeting.join.JoinMeetingViewModel;

import app.meet.MeetRunner;
import core.AppContext;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AppRegistry;
import app.res.ColorRes2;
import app.res.FeatureFlags;
import app.res.MepError;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import web.UrlOpener;

import app.actionobject.AbsFlowDetailsFragment;

import app.model2.UserBinder;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document3;
import app.model2.Reference;
import app.model2.User;

import app.util2.BinderUtil;
import app.util2.BinderNavigator;
import app.util2.ViewModelFactory;

import app.interactor.MyProfileInteractorImpl;

import app.call4.CallLauncher;
import app.call4.ScheduledMeetStarter;

import app.call.util.MeetUtil;

import app.binder.select.BinderListFragment;

import livechat.MepClientDelegate;

import feature.FeatureToggles;

import resource.Resource;

import app.interactor.Callback;

import call.CallConnection;
import app.meet.MeetInfo;

import meet.MeetLinkBuilder;

/**
 * Acts as the view for MeetDetailPresenter and as the action listener of the MeetDetailHolder it
 * creates, so holder taps arrive in the on-methods below and presenter results arrive in the
 * show-methods.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<MeetDetailPresenter, UserBinder, MeetDetailHolder>
        implements MeetDetailView, MeetDetailHolder.MeetActionListener {
    /**
     * The holder made in createAdapter; it stays null until then, which is why most show-methods
     * check it first.
     */
    private MeetDetailHolder meetAdapter;
    /** The meet shown here (the base class's binder is the Board of a flow). */
    private UserBinder binder;
    /**
     * Set in onCreate when the base class has no flow, so onViewCreated must push the argument
     * meet through setBinder itself.
     */
    private boolean needsInitialBinder = false;
    /**
     * When true, starting or joining runs inside this screen; when false, the meet is handed back
     * to the calling activity as an activity result.
     */
    private boolean needHandlerJoin = false;
    /**
     * Present only when newInstance was given join data; when it is null, joinMoxoMeet falls back
     * to CallLauncher.
     */
    private JoinMeetingData joinMeetingData;
    private JoinMeetingViewModel joinViewModel;

    /**
     * Record id from the last onRemoveRecord, used by both context menu items.
     */
    private String selectedRecordId = null;
    /**
     * One-shot flag: onRemoveRecord sets it, and onCreateContextMenu2 clears it while adding the
     * copy item.
     */
    private boolean recurrentEnable = false;
    /**
     * Chooses which presenter call the update-recurring dialog makes: true, set by onAccept,
     * cancels by scope; false, set by onReschedule, deletes by scope.
     */
    private boolean isRecurringUpdateSingle = true;
    /**
     * Rebuilt each time a recurring-choice dialog view is created; getSelectedRecurringOption
     * reads whichever adapter was built last.
     */
    private SingleChoiceAdapter recurringOptionsAdapter;
    /**
     * Whether a start should be a restart; it is read from the arguments, updated by
     * showJoinStatus, and passed on to the holder and to MembersFragment.
     */
    private boolean restartFlag = false;

    /**
     * The meet is copied into a UserBinderVO and wrapped, so the fragment gets its own snapshot
     * rather than the caller's object. Join data is stored only when non-null, and no restart flag
     * is written, so restartFlag starts false for fragments made here.
     */
    public static Fragment newInstance(UserBinder b, JoinMeetingData data, boolean needHandlerJoin) {
        Fragment fragment = new MeetDetailsFragment();
        Bundle bundle = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(b);
        bundle.putBoolean("arg_handler", needHandlerJoin);
        bundle.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
        if (data != null) {
            bundle.putParcelable("join_meeting_data", data);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (flow == null) {
            needsInitialBinder = true;
        }
        // Each argument is read only if its key exists, so a fragment built without newInstance
        // keeps the field defaults.
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            binder = ((UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("arg_meet_from_calendar"))).toUserBinder();
        }
        if (super.getArguments().containsKey("arg_handler")) {
            needHandlerJoin = getArguments().getBoolean("arg_handler");
        }
        if (super.getArguments().containsKey("start_meet_is_restart_flag")) {
            restartFlag = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        if (getArguments().containsKey("join_meeting_data")) {
            joinMeetingData = (JoinMeetingData) getArguments().getParcelable("join_meeting_data");
        }
        // The view model is scoped to this fragment and must exist before onViewCreated calls
        // observeViewModel.
        joinViewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(JoinMeetingViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateDialogView(LoadingDialog dialog) {
        // Only the three recurring-choice tags get a custom view; any other tag returns null.
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getBaseActivity().getLayoutInflater().inflate(LayoutRes.layout_recurring_single_choice, null);
            List<String> items = new ArrayList<>();
            items.add(getString(StringRes.select_vs_single));
            // The all-future option is left out when the last occurrence is within the series end,
            // so the list then has two rows instead of three.
            if (!MeetUtil.isLastOccurrenceWithinEnd(binder)) {
                items.add(getString(StringRes.select_vs_all_future));
            }
            items.add(getString(StringRes.select_vs_remaining_recurring));

            RecyclerView rv = view.findViewById(ViewIds2.rv_recurring_option);
            rv.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            recurringOptionsAdapter = new SingleChoiceAdapter();
            recurringOptionsAdapter.setItems(items);
            // Preselecting row 0 means confirming without touching the list yields the
            // single-occurrence mode 10.
            recurringOptionsAdapter.setSelectedPosition(0);
            // Any selection enables the dialog buttons.
            recurringOptionsAdapter.setSelectionListener(() -> dialog.setButtonsEnabled(true));
            rv.setAdapter(recurringOptionsAdapter);
            return view;
        }
        // The edit and delete dialogs always offer just two scopes: single (10) and remaining
        // (30).
        if ("edit_recurring_meet_confirm_dlg".equals(tag) || "delete_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getBaseActivity().getLayoutInflater().inflate(LayoutRes.layout_recurring_single_choice, null);
            List<String> items = new ArrayList<>();
            items.add(getString(StringRes.select_vs_single));
            items.add(getString(StringRes.select_vs_remaining_recurring));

            RecyclerView rv = view.findViewById(ViewIds2.rv_recurring_option);
            rv.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            recurringOptionsAdapter = new SingleChoiceAdapter();
            recurringOptionsAdapter.setItems(items);
            recurringOptionsAdapter.setSelectedPosition(0);
            recurringOptionsAdapter.setSelectionListener(() -> dialog.setButtonsEnabled(true));
            rv.setAdapter(recurringOptionsAdapter);
            return view;
        }
        return null;
    }

    @Override
    public void onDialogButtonClick(LoadingDialog dialog) {
        // Dispatches on the dialog tag, then always passes the click to the base class. The
        // start-temp-meet tag has no branch here, so only the base class sees it.
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag))            {
            if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).onActionSelected(this.getSelectedRecurringOption());
            }
        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).editMeetByRecurrence();
            }
        } else if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            // This is true after onAccept and false after onReschedule.
            if (isRecurringUpdateSingle) {
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).cancelMeetByScope(binder, this.getSelectedRecurringOption());
                }
            } else {
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).deleteMeetByScope(binder, this.getSelectedRecurringOption());
                }
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            // Proceeding past the external edit warning goes to editMeet in mode 10, skipping the
            // recurring scope choice.
            this.editMeet();
        } else if ("delete_external_meet_confirm_dlg".equals(tag)) {
            // Proceeding past the external delete warning opens the usual delete choice.
            this.showDeleteDialog();
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            this.editMeet(this.getSelectedRecurringOption());
        }
        super.onDialogButtonClick(dialog);
    }

    @Override
    public void onJoin(boolean restart) {
        // Temporariness is judged from a Board that holds only the meet's board id; a temporary
        // one shows a notice and never starts.
        if (binder != null) {
            Board board = new Board();
            board.setId(binder.getBoardId());
            if (board.isTemporary()) {
                showStartTempMeetConfirm();
                return;
            }
        }
        // A start listener from the host delegate takes over the start entirely: the meet is
        // wrapped in MeetInfo and no local flow runs.
        Callback<CallConnection> callback = ((MepClientDelegate) AppRegistry.getClientDelegate()).getMeetStartListener();
        if (callback != null) {
            Log.i("MeetDetails", "Click start button: notify callback");
            MeetInfo meetInfo = new MeetInfo(binder);
            callback.onCallback(null, meetInfo);
        } else {
            // While any meeting is running, only the status dialog is shown.
            if (MeetManager.isInMeeting()) {
                this.startMeetWithPermission(false);
            } else if (!restart && MeetUtil.confirmEarlyJoin(binder, getContext(), (dialog, which) -> this.onStartConfirmed(restart, dialog, which))) {
            } else {
                // Reached for a restart, or when confirmEarlyJoin returns false. When it returns
                // true, nothing more happens here, and its dialog listener later reaches
                // handleStartMeet through onStartConfirmed.
                this.handleStartMeet(restart);
            }
        }
    }

    @Override
    public void onReschedule() {
        // Recorded before any branch, so the update dialog, if shown, later deletes rather than
        // cancels.
        isRecurringUpdateSingle = false;
        if (binder != null) {
            if (binder.isRecurringMeet()) {
                // With RSVP status 0, a recurring meet skips the dialog and uses scope 30
                // directly, the same mode as the remaining-recurring choice.
                if (binder.getRsvpStatus() == 0) {
                    if (this.presenter != null) {
                        ((MeetDetailPresenter) this.presenter).deleteMeetByScope(binder, 30);
                    }
                } else {
                    this.showUpdateRecurringConfirm();
                }
            } else {
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).deleteSingleMeet(binder);
                }
            }
        }
    }

    @Override
    public void onAccept() {
        // The cancel counterpart of onReschedule: same branching, but it cancels by scope or
        // cancels the single meet.
        isRecurringUpdateSingle = true;
        if (binder != null) {
            if (binder.isRecurringMeet()) {
                if (binder.getRsvpStatus() == 0) {
                    if (this.presenter != null) {
                        ((MeetDetailPresenter) this.presenter).cancelMeetByScope(binder, 30);
                    }
                } else {
                    this.showUpdateRecurringConfirm();
                }
            } else {
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).cancelSingleMeet(binder);
                }
            }
        }
    }

    @Override
    public void onRejoin() {
        // Same host-listener takeover as onJoin, but using the join listener.
        Callback<CallConnection> callback = ((MepClientDelegate) AppRegistry.getClientDelegate()).getMeetJoinListener();
        if (callback != null) {
            Log.i("MeetDetails", "Click join button: notify callback");
            MeetInfo meetInfo = new MeetInfo(binder);
            callback.onCallback(null, meetInfo);
        } else if (MeetManager.isInMeeting() && !MeetManager.isSameMeeting(binder.getMeetKey())) {
            // Being in a different meeting shows the status dialog with restart true; being in
            // this same meeting falls through to the join paths below.
            this.startMeetWithPermission(true);
        } else if (binder.getVendorServiceType() == 1) {
            // Vendor service type 1 opens the vendor's join URL instead of the built-in join. The
            // meet must be non-null on every path past the listener.
            Log.d("MeetDetails", "joinMeet: join zoom meeting");
            FragmentNavigator.openVendorUrl(this.requireContext(), binder.getVendorJoinMeetUrl(), true);
        } else {
            joinMoxoMeet();
        }
    }

    @Override
    public void onInvite() {
        // A locked meet that is not a single occurrence only gets the unavailable message.
        if (binder.isLocked() && !MeetUtil.hasSingleOccurrence(binder)) {
            showMeetUnavailable();
        } else {
            // External meets first show a warning whose proceed button reaches showDeleteDialog
            // via onDialogButtonClick.
            if (binder.isExternalMeet()) {
                showExternalMeetConfirm("delete_external_meet_confirm_dlg");
            } else {
                showDeleteDialog();
            }
        }
    }

    @Override
    public void onDelete() {
        // Every path leads to editing. External meets pass through a warning first; one-off meets
        // without a series id edit directly in mode 10; anything recurring or in a series asks for
        // a scope first.
        if (binder.isExternalMeet()) {
            showExternalMeetConfirm("edit_external_meet_confirm_dlg");
        } else if (!binder.isRecurringMeet() && TextUtils.isEmpty(binder.getSeriesId())) {
            editMeet();
        } else {
            showEditRecurringConfirm();
        }
    }

    public void showDeleteDialog() {
        // Three outcomes. A plain confirm (null meet, non-recurring, or single occurrence) calls
        // deleteMeet; an expired-series confirm calls editMeetByRecurrence; otherwise a scope
        // choice is passed to onActionSelected.
        if (binder == null || !binder.isRecurringMeet() || MeetUtil.hasSingleOccurrence(binder)) {
            showDeleteConfirm();
        } else {
            if (BinderUtil.isRecurringExpired(binder)) {
                showDeleteExpiredRecurringConfirm();
            } else {
                showDeleteRecurringConfirm();
            }
        }
    }

    @Override
    public void onMoreClick(View v) {
        // A non-empty String tag on the tapped view is opened as a URL; otherwise the presenter is
        // asked for the dial-in list of this meet key. The cast expects the tag to be a String or
        // null.
        if (!TextUtils.isEmpty((String) v.getTag())) {
            this.openUrl2((String) v.getTag());
        } else {
            if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).loadTelConfList(binder.getMeetKey());
            }
        }
    }

    @Override
    public void onRecordEdit(View v, Document3 recording) {
        // Recording taps play the recording; nothing is edited here.
        playRecording(recording);
    }

    @Override
    public void onRemoveRecord(View v, String recordId) {
        // Only arms the next context menu; nothing is removed here.
        recurrentEnable = true;
        selectedRecordId = recordId;
    }

    @Override
    protected boolean canSendFeeds() {
        // newInstance always writes this key, so fragments made there can always send feeds
        // regardless of the base class rule.
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }
        return super.canSendFeeds();
    }

    @Override
    public void showMembers(List<Document3> recordings, boolean showTitle) {
        if (meetAdapter != null) {
            meetAdapter.bindRecords(recordings, showTitle);
        }
    }

    @Override
    public void showJoinStatus(boolean restart) {
        Log.d("MeetDetails", "updateRestart = {}", restart);
        // Stored so that a later createAdapter and MembersFragment get the same state. The holder
        // must already exist, and position 0 is refreshed to redraw it.
        this.restartFlag = restart;
        this.meetAdapter.setStartPending(restart);
        this.adapter.notifyItemChanged(0);
    }

    @Override
    public void showTelConfList(List<Reference> refs) {
        // Builds share text from the meet link plus dial-in details and opens it; meets that are
        // not shareable stop here.
        if (binder != null) {
            if (!binder.isShareable()) {
                return;
            }
            // The link depends on whether the current user is internal.
            boolean isInternalParticipant = MyProfileInteractorImpl.getInstance().getCurrentUser().isInternal();
            String moxoUrl = MeetLinkBuilder.build(binder.getMeetKey(), isInternalParticipant);
            Reference telRef = null;
            Iterator<Reference> iter;
            // Takes the first selected reference; a null list, or one with nothing selected,
            // leaves telRef null.
            if (refs != null) {
                iter = refs.iterator();
                while (iter.hasNext()) {
                    Reference ref = iter.next();
                    if (ref.isSelected()) {
                        telRef = ref;
                        break;
                    }
                }
            }

            // Call-in detail counts only when MeetUtil reports call-in and the call-in info text
            // is non-empty.
            boolean hasCallInDetail = false;
            if (binder != null && MeetUtil.hasCallIn((UserBinder) binder)) {
                if (!TextUtils.isEmpty(binder.getCallInInfo())) {
                    hasCallInDetail = true;
                }
            }

            // Four cases pick the template. Both sources use the English dial-in message with the
            // link, call-in info, meet key, reference line and app name; only call-in info uses
            // the meet-id template; only a reference uses the HTML template; neither leaves the
            // bare link. For example, a selected reference titled Main with URL tel-x gives the
            // reference line "Main tel-x".
            if (telRef != null && hasCallInDetail) {
                String callIn = telRef.getTitle() + " " + telRef.getUrl();
                moxoUrl = String.format(AppContext.getString(StringRes.calendar_dialin_meet_msg_eng), moxoUrl, binder.getCallInInfo(), binder.getMeetKey(), callIn, AppContext.getConfig().getAppName());
            } else if (telRef == null && hasCallInDetail) {
                moxoUrl = String.format(AppContext.getString(StringRes.meet_id_with_call_in_eng), binder.getCallInInfo(), moxoUrl);
            } else if (telRef != null && !hasCallInDetail) {
                String callIn = telRef.getTitle() + " " + telRef.getUrl();
                moxoUrl = String.format(AppContext.getString(StringRes.calendar_dialin_meet_msg_html), moxoUrl, binder.getMeetKey(), callIn, AppContext.getConfig().getAppName());
            }

            openUrl2(moxoUrl);
        }
    }

    @Override
    public void showBinderInfo(BoardUser user) {
        if (this.meetAdapter != null) {
            this.meetAdapter.setCreator(user);
        }
    }

    @Override
    public void clearMembers() {
        this.adapter.notifyItemChanged(0);
    }

    @Override
    public void showUploading() {
        // Skipped once detached, since the progress overlay needs the activity.
        if (!super.isDetached()) {
            ProgressHelper.show(this.getBaseActivity(), AppContext.getString(StringRes.binder_file_uploading));
        }
    }

    @Override
    public void showEditError(int errorCode, String msg) {
        // Error code 110 shows the name-exists toast; every other code shows the generic
        // edit-failed toast, and msg is not displayed.
        if (errorCode == 110) {
            FragmentNavigator.showToast(AppContext.getAppContext(), StringRes.space_name_is_existed);
        } else {
            FragmentNavigator.showToast(AppContext.getAppContext(), StringRes.meet_edit_failed);
        }
    }

    @Override
    public void showEditSuccess() {
        FragmentNavigator.showToast(AppContext.getAppContext(), StringRes.meet_edit_success);
    }

    @Override
    public void showMemberError() {
        // Hides the progress overlay before the toast, as showMemberProfile does before opening
        // the profile, so both outcomes of a member lookup clear it.
        ProgressHelper.hide();
        FragmentNavigator.showToast(AppContext.getAppContext(), StringRes.member_profile_error);
    }

    @Override
    public void showMemberProfile(String email) {
        ProgressHelper.hide();
        FragmentNavigator.openUserProfile(AppContext.getAppContext(), null, email);
    }

    @Override
    protected MeetDetailPresenter createPresenter() {
        return new MeetDetailPresenter();
    }

    @Override
    protected MeetDetailHolder createAdapter() {
        // Inflated with no parent, and this fragment is passed as both listeners the holder takes.
        View view = LayoutInflater.from(this.getBaseActivity()).inflate(LayoutRes.view_meet_detail_header, null, false);
        this.meetAdapter = new MeetDetailHolder(this.getContext(), view, this, this);
        // restartFlag is applied at creation, so the start state matches the arguments or a prior
        // showJoinStatus.
        this.meetAdapter.setStartPending(restartFlag);
        // With a flow present, the holder starts as a placeholder until data is bound.
        if (this.flow != null) {
            this.meetAdapter.showPlaceholder();
        }

        return this.meetAdapter;
    }

    @Override
    public void showMeetMembers(List<User> users) {
        if (this.meetAdapter != null) {
            this.meetAdapter.bindParticipants(users);
        }
    }

    @Override
    public void onMeetDeleted() {
        View view = LayoutInflater.from(this.getBaseActivity()).inflate(LayoutRes.fragment_update_dialog, null);
        TextView textView = view.findViewById(ViewIds2.text);
        // The text width is the screen width minus 48 dp, so a 1080-pixel screen where 48 dp is
        // 144 px gives 936 px.
        textView.getLayoutParams().width = (int) FragmentNavigator.getScreenSize(this.getBaseActivity()).width
                - FragmentNavigator.dpToPx(this.getBaseActivity(), 48.0F);
        textView.setText(this.getString(StringRes.meet_without_exist_vip));
        FragmentNavigator.showCustomDialog(this.getBaseActivity(), view);
    }

    public void showMeetUnavailable() {
        FragmentNavigator.showMessage(this.getBaseActivity(), this.getString(StringRes.meet_not_available_for_vip));
    }

    /**
     * Only shows the meet status dialog; restart is true when called from onRejoin and false from
     * onJoin.
     */
    private void startMeetWithPermission(boolean restart) {
        MeetUtil.showMeetStatusDialog(restart);
    }

    private void joinMoxoMeet() {
        Log.d("MeetDetails", "joinMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        if (needHandlerJoin) {
            // With join data, chat sharing runs first when chat is enabled, then
            // openChatIfEligible may handle the join. Only when it returns false is the view model
            // asked to join with the data's meeting id, name, email and password, in that order.
            if (joinMeetingData != null) {
                String windowToken = joinMeetingData.getMeetingId();
                String value = joinMeetingData.getPassword();
                String labourId = joinMeetingData.getEmail();
                String binderId = joinMeetingData.getName();
                if (AppRegistry.isChatEnabled()) {
                    MeetUtil.shareMeetToChat(this.binder);
                }
                if (BinderNavigator.openChatIfEligible(binder, requireContext(), binderId, labourId, value, windowToken)) {
                } else {
                    joinViewModel.joinMeeting(windowToken, binderId, labourId, value);
                }
            } else {
                // Without join data, the join goes through CallLauncher.
                new CallLauncher(getBaseActivity(), this.binder).startOrJoinCall();
            }
        } else {
            // Without handler join, joining the meeting already running returns to it and closes
            // the screen. Any other meeting is handed back to the calling activity as a result.
            if (MeetManager.isInMeeting() && MeetManager.isSameMeeting(this.binder.getMeetKey())) {
                MeetRunner.getInstance().returnToMeet();
                // The presenter is released before the activity finishes.
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).release();
                }
                this.getBaseActivity().finish();
            } else {
                Intent data = new Intent();
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(binder);
                Bundle bundle = new Bundle();
                bundle.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
                // join_meer_flag true tells the caller this result is a join; startMoxoMeet sends
                // false for a start.
                data.putExtra("join_meer_flag", true);
                data.putExtras(bundle);
                if (this.presenter != null) {
                    ((MeetDetailPresenter) this.presenter).release();
                }
                this.getBaseActivity().setResult(Activity.RESULT_OK, data);
                this.getBaseActivity().finish();
            }
        }
    }

    private void startMoxoMeet(boolean restart) {
        Log.d("MeetDetails", "startMoxoMeet: mNeedHandlerJoin={}", this.needHandlerJoin);
        // With handler join, a ScheduledMeetStarter starts the meet here. Otherwise the result
        // carries the meet, join_meer_flag false and the restart flag, and the presenter is
        // released before finishing.
        if (this.needHandlerJoin) {
            new ScheduledMeetStarter(getBaseActivity(), binder, restart).startScheduledMeet4();
        } else {
            Intent data = new Intent();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
            data.putExtra("join_meer_flag", false);
            data.putExtra("start_meet_is_restart_flag", restart);
            data.putExtras(bundle);
            if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).release();
            }
            this.getBaseActivity().setResult(Activity.RESULT_OK, data);
            this.getBaseActivity().finish();
        }
    }

    @Override
    public void onDataRefreshed() {
        // whether the current user is a member of the meet or of its board
        boolean checkEntered = false;
        // Membership is tested only when chat is enabled, against the meet's board members and the
        // base class's members. Each loop stops at the first match, and a match in either opens
        // the reminder picker.
        if (AppRegistry.isChatEnabled()) {
            if (this.binder != null) {
                List<BoardUser> userList = ((UserBinder) this.binder).getBoard().getMembers();
                for (BoardUser user : userList) {
                    String myUserId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
                    if (user.getUserId().equals(myUserId)) {
                        checkEntered = true;
                        break;
                    }
                }
            }
        }

        boolean checkEnteredRestore = false;
        if (AppRegistry.isChatEnabled()) {
            if (super.binder != null) {
                List<BoardUser> userListRestore = super.binder.getMembers();
                for (BoardUser user : userListRestore) {
                    String myUserId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
                    if (user.getUserId().equals(myUserId)) {
                        checkEnteredRestore = true;
                        break;
                    }
                }
            }
        }

        if (checkEntered || checkEnteredRestore) {
            Bundle bundle = new Bundle();
            // The current reminder interval seeds the picker, and request code 1003 routes its
            // result to onActivityResult, which creates the reminder.
            bundle.putLong("remind_me_offset", binder.getReminderInterval());
            FragmentNavigator.openFragmentForResult(getBaseActivity(), this, 1003,
                    Navigator.getActivityClass(8), RemindMeFragment.class.getName(), bundle);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 11 is handled here. Item 2 opens the folder picker to copy the selected
        // record; item 1 loads the member by the same stored id. Every item still reaches the base
        // class.
        if (item.getGroupId() == 11) {
            int itemId = item.getItemId();
            if (itemId != 1) {
                if (itemId == 2) {
                    Bundle bundle = new Bundle();
                    // Copy action for the binder list: folders only, without the current binder,
                    // carrying the record id to copy.
                    bundle.putInt("action_id", 107);
                    bundle.putBoolean("only_show_folders", true);
                    bundle.putBoolean("show_current_binder", false);
                    bundle.putString("action_type", "action_copy");
                    bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                    bundle.putString("record_id", this.selectedRecordId);
                    FragmentNavigator.showFragment(
                            this.getBaseActivity(),
                            Navigator.getActivityClass(8),
                            BinderListFragment.class.getName(),
                            bundle,
                            "select_binder_fragment"
                    );
                }
            } else if (this.presenter != null) {
                ((MeetDetailPresenter) this.presenter).loadMemberById(this.selectedRecordId);
            }
        }
        return super.onContextItemSelected(item);
    }

    /** The holder's action row opens the same as a tap on the meet row. */
    @Override
    public void onActionRowClick() {
        onRowTapped();
    }

    @Override
    public void onRowTapped() {
        // whether the current user is a member of the meet or of its board
        boolean checkMeetEntered = false;
        // Uses the same membership test as onDataRefreshed. Members open MembersFragment with a
        // snapshot of the meet and the current restart flag; for anyone else nothing happens.
        if (AppRegistry.isChatEnabled()) {
            if (this.binder != null) {
                List<BoardUser> userList = ((UserBinder) this.binder).getBoard().getMembers();
                for (BoardUser user : userList) {
                    String myUserId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
                    if (user.getUserId().equals(myUserId)) {
                        checkMeetEntered = true;
                        break;
                    }
                }
            }
        }

        boolean checkMeetEnteredRestore = false;
        if (AppRegistry.isChatEnabled()) {
            if (super.binder != null) {
                List<BoardUser> userListRestore = super.binder.getMembers();
                for (BoardUser user : userListRestore) {
                    String myUserId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
                    if (user.getUserId().equals(myUserId)) {
                        checkMeetEnteredRestore = true;
                        break;
                    }
                }
            }
        }

        if (checkMeetEntered || checkMeetEnteredRestore) {
            Bundle bundle = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(vo));
            bundle.putBoolean("start_meet_is_restart_flag", restartFlag);
            FragmentNavigator.openFragment(getBaseActivity(), MembersFragment.class, bundle, true, MembersFragment.TAG);
        }
    }

    @Override
    protected String getBinderId() {
        // Prefers the flow's board id, then the meet's; with neither, it returns an empty string.
        return flow != null ? flow.getBoardId() : (binder != null ? binder.getBoardId() : "");
    }

    @Override
    protected void onCreateContextMenu2(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The flag is cleared as it is read, so the copy item appears in only one menu per
        // onRemoveRecord.
        if (recurrentEnable) {
            recurrentEnable = false;
            menu.add(11, 2, 0, StringRes.context_menu_copy);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds2.toolBar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(MXKtxKt.capitalizeWords(this.getString(StringRes.meet_details)));
        // The back arrow acts like the system back press, but only while attached to an activity.
        toolbar.setNavigationOnClickListener(v -> {
            if (this.getBaseActivity() != null) {
                this.getBaseActivity().onBackPressed();
            }
        });
        // Speech-to-text is hidden on this screen.
        if (this.inputController != null) {
            this.inputController.setSttVisible(false);
        }
        // Runs after super.onViewCreated, so the holder and presenter exist to receive the meet.
        if (this.needsInitialBinder && binder != null) {
            setBinder((UserBinder) binder);
        }
        // Needs the view lifecycle owner, so it cannot move into onCreate.
        observeViewModel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MeetDetails", "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
        // Any other result or request code is ignored before data is touched.
        if (resultCode != Activity.RESULT_OK || requestCode != 1003) {
            return;
        }
        // Reached only with RESULT_OK and code 1003, where the reminder screen returns an intent;
        // the offset comes from its extras and goes to the presenter.
        Bundle bundle = data.getExtras();
        long remindMeOffset = bundle.getLong("remind_me_offset");
        Log.i("MeetDetails", "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", remindMeOffset);
        if (this.presenter != null) {
            ((MeetDetailPresenter) this.presenter).createMeetReminder(remindMeOffset);
        }
    }

    @Override
    protected void updateInputState() {
        // With voice input disabled, the voice layout is hidden instead of running the base
        // update.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.VOICE_INPUT)) {
            super.updateInputState();
        } else if (this.voiceLayout != null) {
            this.voiceLayout.setVisibility(View.GONE);
        }
    }

    private void playRecording(Document3 recording) {
        // A null recording or a null playback URL is only logged.
        if (recording != null) {
            String uri = recording.getPlaybackUrl();
            if (uri != null) {
                FragmentNavigator.playUrl(this.getBaseActivity(), uri);
            } else {
                Log.e("MeetDetails", "PLAY_MEET_RECORDING, uri is null");
            }
        } else {
            Log.e("MeetDetails", "PLAY_MEET_RECORDING, recording is null");
        }
    }

    private void openUrl2(String url) {
        // Null or empty text is ignored.
        if (!TextUtils.isEmpty(url)) {
            UrlOpener.open(url);
        }
    }

    private void editMeet() {
        // Mode 10 is the single-occurrence mode in getSelectedRecurringOption.
        this.editMeet(10);
    }

    private void editMeet(int recurringEditMode) {
        // The host's edit listener, if set, replaces the editor, and the mode is then not passed
        // on.
        Callback<CallConnection> callback = ((MepClientDelegate) AppRegistry.getClientDelegate()).getEditMeetListener();
        if (callback != null) {
            Log.i("MeetDetails", "Click edit button: notify callback");
            MeetInfo meetInfo = new MeetInfo(binder);
            callback.onCallback(null, meetInfo);
        } else {
            this.openRecurringEditor(recurringEditMode);
        }
    }

    private void showExternalMeetConfirm(String dialog) {
        // The caller's tag decides what proceeding does: the edit tag leads to editMeet and the
        // delete tag to showDeleteDialog.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setMessage(AppContext.getString(StringRes.msg_external_meet));
        builder.setTitle(AppContext.getString(StringRes.meet_warning));
        builder.setListener(this);
        builder.setNeutralButton(AppContext.getString(StringRes.general_proceed), this);
        builder.setNegativeButtonText(AppContext.getString(StringRes.general_cancel), this);
        super.showDialog(builder.build(), dialog);
    }

    private void showDeleteExpiredRecurringConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setTitle(AppContext.getString(StringRes.confirm_delete_this_meeting));
        // The red delete button of the expired-series confirm leads to editMeetByRecurrence.
        builder.setPositiveButtonWithIcon(StringRes.general_delete, this, AppContext.getColor(ColorRes2.dingdone_item_red));
        builder.setNegativeButton(StringRes.general_cancel, this);
        super.showDialog(builder.build(), "delete_expired_recurring_confirm_dlg");
    }

    private void showDeleteConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setTitle(AppContext.getString(StringRes.confirm_delete_this_meeting));
        // Its positive button calls the presenter's deleteMeet.
        builder.setPositiveButtonWithIcon(StringRes.general_delete, this, AppContext.getColor(ColorRes2.dingdone_item_red));
        builder.setNegativeButton(StringRes.general_cancel, this);
        super.showDialog(builder.build(), "delete_confirm_dlg");
    }

    private void showStartTempMeetConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setTitle(AppContext.getString(StringRes.start_temp_meet_confirm));
        builder.setListener(this);
        // Only an OK button is offered, and no tag branch here follows it.
        builder.setNegativeButton(StringRes.general_ok, this);
        super.showDialog(builder.build(), "start_temp_meet_confirm_dlg");
    }

    private void showDeleteRecurringConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setMessage(AppContext.getString(StringRes.confirm_delete_meet_info));
        builder.setListener(this);
        // The select button submits the mode chosen in the view built by onCreateDialogView.
        builder.setNeutralButtonRes(StringRes.general_select, this);
        builder.setNegativeButton(StringRes.general_cancel, this);
        super.showDialog(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    private void showUpdateRecurringConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setMessage(AppContext.getString(StringRes.update_fail_for_recurrent));
        builder.setListener(this);
        // Scope choice for accept or reschedule; its view may include the all-future option.
        builder.setNeutralButton(AppContext.getString(StringRes.general_select), this);
        builder.setNegativeButtonText(AppContext.getString(StringRes.general_cancel), this);
        super.showDialog(builder.build(), "update_recurring_meet_confirm_dlg");
    }

    private void showEditRecurringConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getBaseActivity());
        builder.setMessage(AppContext.getString(StringRes.edit_recurring_meet_info_warning));
        builder.setListener(this);
        // Scope choice before editing; only single and remaining are offered.
        builder.setNeutralButton(AppContext.getString(StringRes.general_select), this);
        builder.setNegativeButtonText(AppContext.getString(StringRes.general_cancel), this);
        super.showDialog(builder.build(), "edit_recurring_meet_confirm_dlg");
    }

    private int getSelectedRecurringOption() {
        // Maps the selected label back to a mode by comparing text, not position: single is 10,
        // all future is 20, remaining is 30. With no adapter, or a label that matches none, the
        // default 10 stays. For example, in the two-row edit dialog, picking row 1 selects the
        // remaining label and returns 30.
        int updateMode = 10;
        if (recurringOptionsAdapter == null) {
            updateMode = 10;
        } else {
            String selected = recurringOptionsAdapter.getSelectedItem();
            if (TextUtils.equals(selected, this.getString(StringRes.select_vs_single))) {
                updateMode = 10;
            } else if (TextUtils.equals(selected, this.getString(StringRes.select_vs_all_future))) {
                updateMode = 20;
            } else if (TextUtils.equals(selected, this.getString(StringRes.select_vs_remaining_recurring))) {
                updateMode = 30;
            }
        }
        return updateMode;
    }

    public void setBinder(UserBinder b) {
        // The field is set first so the holder, presenter and list all see the new meet. The list
        // data is then cleared, and participants are rebuilt from the board's members, which
        // requires getBoard() to be non-null whenever a holder exists.
        binder = b;
        if (meetAdapter != null) {
            meetAdapter.bindItem(b);
        }
        if (presenter != null) {
            ((MeetDetailPresenter) presenter).setMeet(b);
        }
        if (adapter != null) {
            adapter.setData(null);
            adapter.notifyDataSetChanged();
        }
        if (meetAdapter != null) {
            List<User> meetMembers = new ArrayList<>();
            for (BoardUser boardUser : binder.getBoard().getMembers()) {
                meetMembers.add(boardUser);
            }
            meetAdapter.bindParticipants(meetMembers);
        }
    }

    private void handleStartMeet(boolean restart) {
        // Vendor type 1 sends the join URL as an invitation to the meet's original board, then
        // opens the vendor start URL; all other meets go to startMoxoMeet.
        if (binder.getVendorServiceType() == 1) {
            Log.d("MeetDetails", "handleStartMeet: start zoom meeting");
            // send invitation
            MeetUtil.sendZoomInvitationToWorkspace(this.requireContext(), binder.getMeetOriginalBoardId(),
                    binder.getVendorJoinMeetUrl(), null);

            // open url
            FragmentNavigator.openVendorUrl(this.requireContext(), binder.getVendorStartMeetUrl(), false);
        } else {
            startMoxoMeet(restart);
        }
    }

    private void onStartConfirmed(boolean restart, DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; confirming always proceeds with the same
        // restart value.
        this.handleStartMeet(restart);
    }

    private void openRecurringEditor(int recurringEditMode) {
        // Opens the meet editor with the chosen recurring mode.
        Navigator.navigateToMeetEditForBinder(getBaseActivity(), binder, recurringEditMode);
    }

    private void observeViewModel() {
        // Create state drives onEditStatusChanged and join state drives onDeleteStatusChanged.
        // Both observers follow the view lifecycle, so they stop with the view.
        joinViewModel.getCreateState().observe(getViewLifecycleOwner(), resource -> this.onEditStatusChanged(resource));
        joinViewModel.getJoinState().observe(getViewLifecycleOwner(), resource -> this.onDeleteStatusChanged(resource));
    }

    private void onEditStatusChanged(Resource resource) {
        // Progress shows while requesting; completion opens the waiting room, and every other
        // status only hides progress.
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            openWaitingRoom();
        } else {
            hideProgress();
        }
    }

    private void onDeleteStatusChanged(Resource resource) {
        // Completion finishes the activity when attached, and failure shows the error dialog for
        // the code; other statuses only hide progress.
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            if (getBaseActivity() != null) getBaseActivity().finish();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            showErrorDialog(getContext(), resource.getErrorCode());
        } else {
            hideProgress();
        }
    }

    private void showErrorDialog(@NonNull Context context, int code) {
        // Maps the code to a message: the incorrect-password error, 4 and 106 each have their own
        // text, and all other codes get the generic failure text.
        String msg;
        if (code == MepError.MEPIncorrectMeetPasswordError.getErrorCode()) {
            msg = getString(StringRes.invalid_meet_password_error);
        } else if (code == 4) {
            msg = getString(StringRes.meet_end_or_not_started);
        } else if (code == 106) {
            msg = getString(StringRes.init_password_error);
        } else {
            msg = getString(StringRes.operation_failed);
        }
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(context);
        // The dialog cannot be cancelled, so its OK button is the only way out, and that closes
        // the activity.
        dialogBuilder.setMessage(msg)
                .setPositiveButton(StringRes.general_ok, (dlg, which) -> this.onErrorDialogOk(dlg, which))
                .setCancelable(false);
        dialogBuilder.show();
    }

    private void openWaitingRoom() {
        // Builds a new JoinMeetingData from the meet key, using the user's display name as the
        // name plus the user's email; the joinMeetingData field is left untouched.
        String orgAlias = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
        String memberAlias = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
        JoinMeetingData joinMeetingData = new JoinMeetingData(binder.getMeetKey());
        joinMeetingData.setName(orgAlias);
        joinMeetingData.setEmail(memberAlias);

        WaitingRoomActivity.start(requireContext(), joinMeetingData, binder);
    }

    private void onErrorDialogOk(DialogInterface dlg, int which) {
        // The activity is closed only while the fragment is still attached.
        if (getBaseActivity() != null) getBaseActivity().finish();
    }
}
