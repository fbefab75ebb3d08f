/*
 * Binds one meet (a UserBinder) into a card view and routes the card's taps to a
 * MeetActionListener. The constructor looks up every child view once, and bindItem creates a
 * MeetComponent on the first bind and then calls bindMeet, which runs the per-section bind helpers
 * in a fixed order. updateButtons decides which action buttons show and stores an integer tag on
 * each one; onClick reads that tag back to pick the listener call. The holder's selected state and
 * the startPending flag decide the buttons, so both must be set before the next bind or
 * setSelected call for a change to show. A status label opens a small popup menu whose item ids
 * (10 and 20) go to the listener in the same way.
 */
package app.members;

import app.workspace.GroupManager;
import app.workspace.MepCoreManager;

import core.AppContext;
import core.AppState;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import app.res.AppRegistry;
import app.res.ColorRes;
import base.DimenRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.StyleRes;
import base.ViewIds;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import app.actionobject.BaseFlowViewHolder;
import app.call.util.DateTimeUtils;
import app.call.util.MeetUtil;
import app.color.ThemeColors;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BoardUser;
import app.model2.Document3;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.call.util.ClipboardUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.ToastUtil;
import meet.component.MeetComponent;
import meet.component.MeetComponentFactoryKt;

public class MeetDetailHolder extends BaseFlowViewHolder<UserBinder> implements View.OnClickListener {

    private static final String TAG = "z";

    private View rootView;
    private View placeholderView;

    private TextView monthView;
    private TextView dateView;

    private TextView nameView;
    private TextView titleHintView;
    private TextView creatorView;
    private TextView dayView;
    private TextView timeRangeView;

    private TextView statusView;
    private TextView repeatView;
    private TextView lengthView;
    private RelativeLayout agendaContainer;
    private ExpandableTextView agendaView;
    private View repeatContainer;

    private View actionRow;
    private View statusRow;
    private View cardBackground;
    private MXCoverView coverView;
    private TextView countView;
    private RelativeLayout clickRow;

    /**
     * Two slots for the join area: bindItem puts the component's join button into one and hides
     * the other, depending on the vendor service type.
     */
    private final ViewGroup mainContainer;
    private final ViewGroup altContainer;
    private final RelativeLayout recordContainer;
    private final LinearLayout recordList;
    private View hostRow;
    private TextView hostText;
    private ImageView hostIcon;

    private Button secondaryButton;
    private Button primaryButton;
    private Button footerButton;

    private final MeetActionListener listener;
    /**
     * Created lazily on the first bindItem with a non-null model and then reused for later binds;
     * it stays null until then, so bindMeet checks it before use.
     */
    private MeetComponent renderer;
    /**
     * Read only by updateButtons; setting it has no visible effect until updateButtons runs again
     * through bindItem or setSelected.
     */
    private boolean startPending;

    public MeetDetailHolder(Context context, View view, ActionListener itemListener, MeetActionListener meetListener) {
        super(context, view, itemListener);
        this.startPending = false;
        this.rootView = view;
        this.placeholderView = view.findViewById(ViewIds.placeholder);
        this.nameView = view.findViewById(ViewIds.meet_name);
        this.titleHintView = view.findViewById(ViewIds.title_hint);
        this.creatorView = view.findViewById(ViewIds.creator);
        this.agendaContainer = view.findViewById(ViewIds.agenda_container);
        this.agendaView = view.findViewById(ViewIds.agenda);
        this.agendaContainer.setLongClickable(false);
        this.dayView = view.findViewById(ViewIds.day);
        this.timeRangeView = view.findViewById(ViewIds.time_range);
        this.repeatContainer = view.findViewById(ViewIds.repeat_container);
        this.repeatView = view.findViewById(ViewIds.repeat);
        this.altContainer = view.findViewById(ViewIds.alt_container);
        this.mainContainer = view.findViewById(ViewIds.main_container);

        // Sets the first visibility from the group's meet setting; bindItem later sets this
        // container's visibility again from the vendor service type, so this value lasts only
        // until the first bind.
        GroupManager groupManager = MepCoreManager.getInstance().getGroupManager();
        if (groupManager != null) {
            mainContainer.setVisibility(groupManager.getGroup().isMeetEnabled() ? View.VISIBLE : View.GONE);
        }

        this.recordContainer = view.findViewById(ViewIds.record_container);
        this.recordList = view.findViewById(ViewIds.record_list);
        this.hostRow = view.findViewById(ViewIds.host_row);
        this.hostText = view.findViewById(ViewIds.host_text);
        this.hostIcon = view.findViewById(ViewIds.host_icon);
        this.hostIcon.setOnClickListener(this);
        this.statusView = view.findViewById(ViewIds.status);
        this.statusView.setOnClickListener(this);

        this.secondaryButton = view.findViewById(ViewIds.secondary_button);
        this.secondaryButton.setOnClickListener(this);
        this.primaryButton = view.findViewById(ViewIds.primary_button);
        this.primaryButton.setOnClickListener(this);
        this.footerButton = view.findViewById(ViewIds.footer_button);
        this.footerButton.setOnClickListener(this);
        this.cardBackground = view.findViewById(ViewIds.card_background);
        this.clickRow = view.findViewById(ViewIds.click_row);
        this.countView = view.findViewById(ViewIds.count);
        this.listener = meetListener;
        // A ViewStub can be inflated only once, so the date views are inflated here in the
        // constructor rather than on each bind; monthView and dateView keep the inflated children.
        ViewStub stub = view.findViewById(ViewIds.date_stub);
        stub.setLayoutResource(LayoutRes.item_meet_date);
        View dateView = stub.inflate();
        this.monthView = dateView.findViewById(ViewIds.month);
        this.dateView = dateView.findViewById(ViewIds.date);
        this.lengthView = view.findViewById(ViewIds.length);
        this.actionRow = view.findViewById(ViewIds.action_row);
        this.actionRow.setOnClickListener(this);
        this.statusRow = view.findViewById(ViewIds.status_row);
        ((ImageView)this.statusRow.findViewById(ViewIds.status_icon)).setImageResource(DrawableIds.ic_meet_status);
        this.coverView = view.findViewById(ViewIds.cover);
    }

    /**
     * Shows the binder's creation time as a day of the month and a short month name in the default
     * locale; for example, a creation time on March 5 gives "05" and "Mar".
     */
    private void bindCreatedDate(UserBinder binder) {
        Log.i(TAG, "setCreatedTime");
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(binder.getCreatedTime());
        this.dateView.setText(String.format("%td", startTime));
        this.monthView.setText(String.format("%tb", startTime));
    }

    /**
     * A null or empty agenda clears the text and hides the whole agenda container, so no empty box
     * remains on the card.
     */
    private void bindAgenda(UserBinder binder) {
        Log.i(TAG, "setMeetAgenda");
        String agenda = binder.getMeetAgenda();
        if (agendaView != null) {
            agendaView.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            agendaContainer.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindName(UserBinder binder) {
        Log.i(TAG, "setMeetName");
        if (nameView != null) {
            nameView.setTextAppearance(context, StyleRes.meet_name_text);
            this.nameView.setText(binder.getDisplayName());
        }
        if (titleHintView != null) {
            titleHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three host rows: a user who can delete the meet sees the host hint with no
     * icon; a user who can only edit sees the password, plus a copy icon that onClick handles, but
     * only when the password is non-empty; anyone else gets no row. If hostRow or hostText is
     * missing, nothing changes.
     */
    private void bindHost(UserBinder binder) {
        if (hostRow != null && hostText != null) {
            if (MeetUtil.canDeleteMeet(binder)) {
                hostRow.setVisibility(View.VISIBLE);
                hostText.setText(AppContext.getString(StringRes.host_hint));
                hostIcon.setVisibility(View.GONE);
            } else if (MeetUtil.canEditMeet(binder) && !TextUtils.isEmpty(binder.getPassword())) {
                hostRow.setVisibility(View.VISIBLE);
                hostIcon.setVisibility(View.VISIBLE);
                hostText.setText(AppContext.formatString(StringRes.meet_password_format, binder.getPassword()));
            } else {
                hostRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the day, the start–end time range and the repeat summary. The times come from
     * BinderUtil, and the 24-hour flag follows the device setting.
     */
    private void bindTimes(UserBinder binder) {
        Log.i(TAG, "setMeetTimes");
        long startTime = BinderUtil.getMeetStartTime(binder);
        long endTime = BinderUtil.getMeetEndTime(binder);

        if (dayView != null) {
            dayView.setText(DateFormatter.formatDate(startTime));
        }
        if (timeRangeView != null) {
            String startTimeString = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(context));
            String endTimeString = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(context));
            timeRangeView.setText(AppContext.formatString(StringRes.time_range_format, startTimeString, endTimeString));
        }
        AppState state = AppContext.getInstance().getState();
        if (state != null) {
            // If the parser returns null, or repeatView is missing, repeatContainer is left as it
            // was, so it can keep the visibility from an earlier bind.
            RepeatEntity rrule = state.getRepeatRuleParser().parse(binder.getRrule());
            if (rrule != null && repeatView != null) {
                // A frequency type of 0 hides the repeat row. Any other type shows the summary and
                // an ending line, where end type 4 uses the Never string and every other end type
                // formats rrule.getEndDate().
                if (rrule.getFreqType() != 0) {
                    String rule = BinderUtil.getRepeatSummary(rrule);
                    String endDate = rrule.getEndType() != 4 ? DateUtils.formatDateTime(context, rrule.getEndDate().getTime(), 65556) : context.getString(StringRes.Never);
                    String description = rule + " \n" + context.getString(StringRes.Ending_hint, endDate);
                    this.repeatView.setText(description);
                    repeatContainer.setVisibility(View.VISIBLE);
                } else {
                    repeatContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the status row only for a scheduled meet hosted by the signed-in user that has not
     * started, has no participants and has not expired. The card background's corner radii change
     * with it: GradientDrawable takes four x/y pairs in the order top-left, top-right,
     * bottom-right, bottom-left.
     */
    private void bindCorners(UserBinder binder) {
        if (this.statusRow != null) {
            BoardUser host = binder.getHost();
            float radius = context.getResources().getDimension(DimenRes.corner_radius_7);
            if (host.isSignedInUser() && binder.getScheduledStartTime() > 0 && binder.getMeetStartTime() <= 0 && !binder.hasParticipants() && !BinderUtil.isExpired(binder)) {
                statusRow.setVisibility(View.VISIBLE);
                if (cardBackground != null && cardBackground.getBackground() != null) {
                    GradientDrawable background = ((GradientDrawable) cardBackground.getBackground());
                    // Only the first four values are the radius, so the top corners are rounded
                    // and the bottom corners are square while the status row is visible.
                    background.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
                }
            } else {
                statusRow.setVisibility(View.GONE);
                if (cardBackground != null && cardBackground.getBackground() != null) {
                    GradientDrawable background = ((GradientDrawable) cardBackground.getBackground());
                    // All eight values are the radius, so every corner is rounded again when the
                    // status row is hidden.
                    background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                }
            }
        }
    }

    /**
     * Opened by a tap on statusView; anchors a modal popup to the tapped view and sizes it to the
     * adapter's widest measured item instead of the anchor's width.
     */
    private void showMenu(View view) {
        final ListPopupWindow menu = new ListPopupWindow(this.context);
        menu.setOnItemClickListener((parent, view1, position, id) -> {
            onMenuItemSelected(menu, parent, view1, position, id);
        });
        menu.setAnchorView(view);
        MenuAdapter adapter = new MenuAdapter(this.context);
        menu.setAdapter(adapter);
        menu.setContentWidth(adapter.measureContentWidth());
        menu.setModal(true);
        menu.show();
    }

    /**
     * Item ids come from MenuAdapter.getItemId, so 10 maps to onAccept and 20 to onReschedule; any
     * other id only closes the menu, and the menu is dismissed in every case.
     */
    private void onMenuItemSelected(ListPopupWindow menu, AdapterView<?> parent, View view, int position, long id) {
        if (id == 10L) {
            if (listener != null) {
                listener.onAccept();
            }
        } else if (id == 20L) {
            if (listener != null) {
                listener.onReschedule();
            }
        }
        menu.dismiss();
    }

    /**
     * Order matters: bindLength enables actionRow and updateStatusView can then disable it for
     * RSVP status 20, so swapping them would undo the disable. A null binder leaves every view as
     * it was.
     */
    private void bindMeet(UserBinder binder) {
        if (binder == null) {
            return;
        }
        bindName(binder);
        bindCreatedDate(binder);
        bindAgenda(binder);
        bindTimes(binder);
        if (Objects.nonNull(renderer)) {
            renderer.updateDetailView(binder);
        }
        bindHost(binder);
        updateButtons(binder);
        bindLength(binder);
        updateStatusView(binder);
        bindCorners(binder);
    }

    private void onEditClick(View v) {
        if (listener != null) {
            listener.onRecordEdit(v, (Document3) v.getTag());
        }
    }

    /**
     * Passes the record's id to the listener and then fires a long click on the whole item view,
     * so the item's own long-click handling runs as well.
     */
    private void onRecordMore(Document3 record, View v) {
        if (listener != null) {
            listener.onRemoveRecord(v, record.getId());
        }
        itemView.performLongClick();
    }

    private void onRowClick(View v) {
        if (listener != null) {
            listener.onRowTapped();
        }
    }

    /**
     * Rebuilds the buttons from the current model, since their visibility depends on the selected
     * state.
     */
    private void refreshButtons() {
        updateButtons(model);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshButtons();
    }

    /**
     * Each branch stores a tag that onClick maps back to a listener call: primary 1 join, 2
     * rejoin, 3 accept, 6 join with secured=true; secondary 4 reschedule, 5 delete. Nothing is
     * done if any button or the binder is null, and an unselected card hides all three buttons.
     */
    public void updateButtons(UserBinder binder) {
        if (secondaryButton != null && primaryButton != null && footerButton != null && binder != null) {
            secondaryButton.setEnabled(true);
            primaryButton.setEnabled(true);
            if (selected) {
                boolean shouldShowFooterButton = true;
                // A pending start shows only the primary button, tagged 6, while the scheduled end
                // time is still in the future; for example, an end time one minute ahead still
                // takes this branch. The footer flag stays true here.
                if (startPending && model.getScheduledEndTime() > System.currentTimeMillis()) {
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText(StringRes.action_join_pending);
                    primaryButton.setTag(6);
                    secondaryButton.setVisibility(View.GONE);
                } else {
                    // A reopenable meet keeps its own secondary button and the footer button.
                    boolean reopenable = false;
                    // The checks run in priority order: a meet that should show is offered rejoin,
                    // otherwise a joinable meet is offered join, otherwise a reopenable meet is
                    // offered start and reschedule; if none apply, the primary button is hidden.
                    if (BinderUtil.shouldShowMeet(binder, BinderUtil.isUnscheduled(binder), true)) {
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setText(StringRes.action_rejoin);
                        primaryButton.setTag(2);
                        // The rejoin label changes when MeetManager reports the user is already in
                        // this meet's session.
                        if(MeetManager.isInMeet(binder.getMeetSessionKey())) {
                            primaryButton.setText(StringRes.action_rejoin_in_meet);
                        } else {
                            primaryButton.setText(StringRes.action_rejoin);
                        }
                    } else if (BinderUtil.isJoinable(binder)) {
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setText(StringRes.action_join);
                        primaryButton.setTag(1);
                    } else if (BinderUtil.canReopenMeet(binder)) {
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setText(StringRes.action_start);
                        primaryButton.setTag(3);
                        secondaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setText(StringRes.action_reschedule);
                        secondaryButton.setTag(4);
                        reopenable = true;
                    } else {
                        primaryButton.setVisibility(View.GONE);
                    }
                    // Outside the reopenable case, the secondary button becomes delete only when
                    // the meet is inviteable and the group allows meet editing; a null
                    // GroupManager counts as no edit rights. The footer is then always hidden.
                    if (!reopenable) {
                        GroupManager groupManager = MepCoreManager.getInstance().getGroupManager();
                        boolean canEdit = groupManager != null && groupManager.getGroup().isMeetEditEnabled();
                        Log.d(TAG, "setButtons: canEdit={}", canEdit);
                        if (BinderUtil.isInviteable(binder) && canEdit) {
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setText(StringRes.action_delete);
                            secondaryButton.setTag(5);

                        } else {
                            secondaryButton.setVisibility(View.GONE);
                        }
                        shouldShowFooterButton = false;
                    }
                }
                // The footer shows only when the flag is still true, that is in the pending-start
                // or reopenable case, and the model is a live meet.
                footerButton.setVisibility(!shouldShowFooterButton || !BinderUtil.isLiveMeet(model) ? View.GONE : View.VISIBLE);
            } else {
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.GONE);
                footerButton.setVisibility(View.GONE);
            }
        }
    }

    public void setStartPending(boolean startPending) {
        this.startPending = startPending;
    }

    /**
     * A null creator clears the label rather than leaving a name from an earlier bind.
     */
    public void setCreator(BoardUser creator) {
        Log.i(TAG, "setCreatorName");
        if (creator == null) {
            if (creatorView != null) {
                creatorView.setText("");
            }
        } else if (creatorView != null) {
            String creatorName = DisplayNameUtils.getDisplayName(creator);
            creatorView.setText(AppContext.formatString(StringRes.creator_format, creatorName));
        }
    }

    /**
     * Shows an RSVP status label only for a scheduled, unexpired meet the user does not own whose
     * board includes a member with the organization's display name. That member check runs only
     * when RSVP is enabled and a model is bound.
     */
    public void updateStatusView(UserBinder binder) {
        boolean isOrganizationMeet = false;
        if (AppRegistry.isRsvpEnabled() &&
                model != null) {
            for (BoardUser member : model.getInnerBoard().getMembers()) {
                if (member.getDisplayName().equals(MyProfileInteractorImpl.getInstance().getOrganization().getDisplayName())) {
                    isOrganizationMeet = true;
                    break;
                }
            }
        }

        if (!BinderUtil.isExpired(binder) && !binder.isOwner() && isOrganizationMeet && !BinderUtil.isUnscheduled(binder)) {
            int status = binder.getRsvpStatusIgnoreDismiss(true);
            // && binds tighter than ||, so this reads as status 10, or status 0 with the binder's
            // own status also 0; both show the start label.
            if (status == 10 || status == 0 && binder.getStatus() == 0) {
                if (statusView != null) {
                    statusView.setText(StringRes.rsvp_start);
                    statusView.setVisibility(View.VISIBLE);
                }
            } else if (status == 20) {
                if (statusView != null) {
                    statusView.setText(StringRes.rsvp_reschedule);
                    statusView.setVisibility(View.VISIBLE);
                }
                if (actionRow != null) {
                    // Status 20 also disables the action row, so taps on it stop reaching
                    // onActionRowClick until bindLength enables it again.
                    actionRow.setEnabled(false);
                }
            } else {
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
            }
        } else {
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the recording list each time. The whole section is skipped when the model's vendor
     * service type is 2, when the model is null or when the container is missing. With three
     * records, the list is cleared and three rows are added, one per record.
     */
    public void bindRecords(List<Document3> records, boolean isAutoRecording) {
        if (recordContainer != null && model != null && model.getVendorServiceType() != 2) {
            if (!records.isEmpty()) {
                recordList.removeAllViews();
                recordContainer.setVisibility(View.VISIBLE);
                for (Document3 item : records) {
                    // Each row is inflated without a parent and then added to recordList, so the
                    // layout parameters come from addView and not from the row layout.
                    View view = LayoutInflater.from(context).inflate(LayoutRes.item_meet_record, null);
                    TextView name = view.findViewById(ViewIds.record_name);
                    name.setTextColor(ThemeColors.getColor(name, ColorRes.record_name_color));
                    MaterialButton editButton = view.findViewById(ViewIds.record_edit);
                    MaterialButton moreButton = view.findViewById(ViewIds.record_more);
                    // The more button shows only when canManageMembers() returns true.
                    moreButton.setVisibility(MepCoreManager.getInstance().getAclManager().canManageMembers() ? View.VISIBLE : View.GONE);
                    name.setText(item.getDisplayName());
                    // The row's Document3 is stored in the edit button's tag so that onEditClick
                    // can read it back from the tapped view.
                    editButton.setTag(item);
                    editButton.setOnClickListener(v -> onEditClick(v));
                    moreButton.setOnClickListener(v -> onRecordMore(item, v));
                    // On Android Q and later in dark mode, force dark is turned off for the name,
                    // so the themed record color set above is used as it is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(AppContext.getAppContext())) {
                        name.setForceDarkAllowed(false);
                    }
                    recordList.addView(view);
                }
            } else {
                Log.d(TAG, "setMeetRecord: isAutoRecording={}", isAutoRecording);
                // With no records, a placeholder row with both buttons hidden is shown only while
                // auto recording is on and the meet has not ended recently; otherwise the section
                // is hidden.
                if (isAutoRecording && !BinderUtil.isEndedRecently(model)) {
                    recordList.removeAllViews();
                    View view = LayoutInflater.from(context).inflate(LayoutRes.item_meet_record, null);
                    TextView name = view.findViewById(ViewIds.record_name);
                    MaterialButton editButton = view.findViewById(ViewIds.record_edit);
                    MaterialButton moreButton = view.findViewById(ViewIds.record_more);
                    editButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    name.setTextColor(ThemeColors.getColor(name, ColorRes.record_placeholder_color));
                    recordList.addView(view);
                    recordContainer.setVisibility(View.VISIBLE);
                } else {
                    recordContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When the organization hides spent time, only the action row is hidden and lengthView keeps
     * its old text. Otherwise the row is enabled and shown only for an unexpired, scheduled meet
     * in which the current user is a participant.
     */
    public void bindLength(UserBinder binder) {
        if (MyProfileInteractorImpl.getInstance().getOrganization().isSpentTimeHidden()) {
            if (actionRow != null) {
                actionRow.setVisibility(View.GONE);
            }
        } else {
            if (actionRow != null) {
                actionRow.setEnabled(true);
                boolean hideActionRowView = BinderUtil.isExpired(binder) || BinderUtil.isUnscheduled(binder) || !MeetUtil.isCurrentUserParticipant(binder);
                actionRow.setVisibility((hideActionRowView ? View.GONE : View.VISIBLE));
            }
            if (lengthView != null) {
                long intervalSeconds = binder.getReminderInterval();
                // A reminder interval of -1 or an RSVP status of 20 shows the zero-attended text,
                // 0 shows the no-time-set text, and any other value is formatted by
                // formatDurationParts into the spent-time sentence.
                if (intervalSeconds != -1L && binder.getRsvpStatus() != 20) {
                    if (intervalSeconds == 0L) {
                        lengthView.setText(context.getResources().getString(StringRes.No_time_spent_set));
                    } else {
                        String spentTime = DateTimeUtils.formatDurationParts(context.getResources(), intervalSeconds);
                        lengthView.setText(context.getResources().getString(StringRes.Your_spent_time_is, spentTime));
                    }
                } else {
                    lengthView.setText(context.getResources().getString(StringRes.Total_attended_time_is_zero));
                }
            }
        }
    }

    /**
     * Nothing in this class hides the placeholder again once it is shown.
     */
    public void showPlaceholder() {
        this.placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty list changes nothing, including the row's click listener, so a holder bound
     * with participants keeps its listener and covers.
     */
    protected void bindParticipants(List<User> participants) {
        if (participants != null && !participants.isEmpty()) {
            if (clickRow != null) {
                clickRow.setOnClickListener(v -> onRowClick(v));
            }
            setCovers(participants);
        }
    }

    private void setCovers(List<User> participants) {
        if (participants != null && !participants.isEmpty()) {
            if (countView != null) {
                // The plural form is chosen by the participant count, which is also the format
                // argument; for example, 3 participants selects the plural quantity for 3.
                countView.setText(AppContext.getQuantityString(PluralsRes.group_name_list_count, participants.size(), participants.size()));
            }
            ParticipantViewBinder.showItemsGrid(coverView, participants);
        }
    }

    /**
     * Runs super.bindItem first, since the model used below is read after it. The component and
     * its join button are created only once per holder; the holder is passed as the click
     * listener, so the component's buttons arrive in onClick.
     */
    @Override
    public void bindItem(int pos) {
        super.bindItem(pos);
        if (renderer == null && model != null) {
            renderer = MeetComponentFactoryKt.create(context, model.getVendorServiceType());
            if (model.getVendorServiceType() == 2) {
                this.mainContainer.setVisibility(View.GONE);
                this.altContainer.setVisibility(View.VISIBLE);
                renderer.addJoinButton(altContainer, this);
            } else {
                this.mainContainer.setVisibility(View.VISIBLE);
                this.altContainer.setVisibility(View.GONE);
                renderer.addJoinButton(mainContainer, this);
            }

        }
        bindMeet(model);
    }

    @Override
    public void onItemClick(View v, int pos) {
    }

    /**
     * The primary and secondary buttons are handled by the tag that updateButtons stored on them,
     * and a tag with no matching branch does nothing. Unmatched view ids go to the superclass.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.primary_button) {
            int action = (int) v.getTag();
            if (action == 2) {
                if (listener != null) {
                    listener.onRejoin();
                }
            } else if (action == 1) {
                if (listener != null) {
                    listener.onJoin(false);
                }
            } else if (action == 3) {
                if (listener != null) {
                    listener.onAccept();
                }
            } else if (action == 6) {
                if (listener != null) {
                    listener.onJoin(true);
                }
            }
        } else if (id == ViewIds.secondary_button) {
            int action = (int) v.getTag();
            if (action == 5) {
                if (listener != null) {
                    listener.onDelete();
                }
            } else if(action == 4) {
                if (listener != null) {
                    listener.onReschedule();
                }
            }
        } else if (id == ViewIds.footer_button) {
            if (listener != null) {
                listener.onInvite();
            }
        } else if (id == ViewIds.more_button) {
            if (listener != null) {
                listener.onMoreClick(v);
            }
        } else if (id == ViewIds.action_row) {
            if (listener != null) {
                listener.onActionRowClick();
            }
        } else if(id == ViewIds.status) {
            showMenu(v);
        } else if(id == ViewIds.host_icon) {
            // Copies the model's password, which bindHost showed next to this icon, and confirms
            // with a toast.
            ClipboardUtil.copy(context, model.getPassword());
            ToastUtil.show(rootView, StringRes.password_copied, 0);
        } else if (id == app.res.ViewIds2.iv_copy_link) {
            // the meet component gives the link's copy button to this holder: copy the link shown
            TextView link = rootView.findViewById(app.res.ViewIds2.tv_meet_link);
            ClipboardUtil.copy(context, link.getText());
            ToastUtil.show(rootView, StringRes.copied_successfully, 0);
        } else {
            // Ids not handled here, including clicks from the component's views, fall through to
            // the base holder.
            super.onClick(v);
        }
    }


    /**
     * Callbacks for every action the card raises; the holder checks for a null listener before
     * each call.
     */
    public interface MeetActionListener {
        void onAccept();

        /**
         * Receives true only from the pending-start primary button (tag 6) and false from the
         * ordinary join button.
         */
        void onJoin(boolean secured);

        void onInvite();

        void onRemoveRecord(View v, String recordId);

        void onRecordEdit(View v, Document3 item);

        void onDelete();

        void onReschedule();

        void onMoreClick(View v);

        void onRowTapped();

        void onRejoin();

        void onActionRowClick();
    }

    /**
     * Backs the status popup with the item values 10 and 20, which serve both as list items and as
     * the ids onMenuItemSelected checks.
     */
    private class MenuAdapter extends ArrayAdapter<Integer> {

        // Item values double as item ids: 10 starts, 20 reschedules.
        MenuAdapter(Context context) {
            super(context, LayoutRes.item_menu_check, android.R.id.text1, new Integer[] {10, 20});
        }

        @Override
        public long getItemId(int position) {
            // Returning the value itself makes the popup's click id 10 or 20 instead of the row
            // position.
            return getItem(position).intValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Replaces the base text with the menu label and shows the check icon only when the
            // model's RSVP status equals this item's value, for example status 20 checks the
            // reschedule row.
            long id = getItemId(position);
            View view = super.getView(position, convertView, parent);
            TextView label = view.findViewById(android.R.id.text1);
            ImageView checkIcon = view.findViewById(android.R.id.icon1);
            if (id == 10L) {
                label.setText(StringRes.menu_start);
                if (model.getRsvpStatus() == 10) {
                    checkIcon.setVisibility(View.VISIBLE);
                } else {
                    checkIcon.setVisibility(View.GONE);
                }
            } else if (id == 20L) {
                label.setText(StringRes.menu_reschedule);
                if (model.getRsvpStatus() == 20) {
                    checkIcon.setVisibility(View.VISIBLE);
                } else {
                    checkIcon.setVisibility(View.GONE);
                }
            }
            return view;
        }

        // Width of the widest item, used as the popup's content width.
        int measureContentWidth() {
            // Measures each row with an unspecified size inside a temporary parent, reusing one
            // view while the item view type stays the same, and returns the largest measured
            // width.
            FrameLayout parent = new FrameLayout(getContext());
            int width = View.MeasureSpec.makeMeasureSpec(0, 0);
            int height = View.MeasureSpec.makeMeasureSpec(0, 0);
            int maxWidth = 0;
            View view = null;
            int oldType = 0;
            for (int i = 0; i < getCount(); i++) {
                final int newType = super.getItemViewType(i);
                if (newType != oldType) {
                    view = null;
                    oldType = newType;
                }

                // super.getView is used so the measured rows come from the base ArrayAdapter view
                // for each item.
                view = super.getView(i, view, parent);
                view.measure(width, height);
                int m = view.getMeasuredWidth();
                if (m > maxWidth) {
                    maxWidth = m;
                }
            }
            return maxWidth;
        }
    }
}
