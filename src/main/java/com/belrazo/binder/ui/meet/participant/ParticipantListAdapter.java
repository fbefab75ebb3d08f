/*
 * Shows a meeting's participants as a sectioned list. A flat roster list is sorted and split into
 * waiting, in-meeting and not-joined sections, and each section's rows are bound according to its
 * row type. Each mutator (add, remove, selection update, refresh) runs the same steps in order:
 * take the shared lock, edit the participants list, rebuild the sections through setParticipants,
 * drop pending handler callbacks, then notify the base adapter. The section type picks the header
 * layout and the row type (1 to 4, 2 to 5, 3 to 6), and the row type picks the layout and which
 * labels, buttons and status icon are bound. Row buttons and the waiting header's action report
 * back through ParticipantListener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.StringRes;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;

import app.call.util.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.callbacks.WaitingStatus;

import app.model2.SessionRoster;

import app.util2.AvatarUtil;

import app.interactor.MyProfileInteractorImpl;

import app.color.ThemeColors;

import contact.ContactInfo;

import feature.FeatureToggles;

import core.AppContext;

public class ParticipantListAdapter extends SectionedAdapter
{
    /**
     * Shared by all instances and applied by setParticipants on every rebuild. It only delegates
     * to compareParticipants.
     */
    private static Comparator<SessionRoster> SORT_ORDER = (o1, o2) -> compareParticipants(o1, o2);
    private ParticipantListener listener;
    /**
     * Holds the last non-null list given to updateSelection; rows are matched to it by getId.
     */
    private List<SessionRoster> selectedParticipants;
    /**
     * Guards participants during the mutators. sortParticipants takes it again from inside them,
     * which Java's reentrant monitors allow.
     */
    protected final Object lock = new Object();

    /**
     * Rebuilt by setParticipants. It is either empty or holds exactly three sections in the order
     * waiting (type 1), in meeting (type 2), not joined (type 3), so a group's position is its
     * type minus one.
     */
    private List<ParticipantSection> sections = new ArrayList<>();
    /**
     * The flat list every section is cut from. setParticipants adopts the caller's list object
     * itself, so sorting reorders that list in place.
     */
    private List<SessionRoster> participants = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter. It only carries the delayed icon resets posted from bindChild.
     */
    private Handler handler = new Handler();

    public ParticipantListAdapter(Context mContext)
    {
        super(mContext);
    }

    /**
     * True when the participant has an open, unmuted line on either channel: in VoIP and not
     * audio-muted, or in a telephone session and not phone-muted. For example, VoIP joined but
     * muted, plus phone joined and unmuted, still gives true through the second check.
     */
    public static boolean isAudioOrVideoLive(SessionRoster participant)
    {
        if (participant.isInVoipChannel() && !participant.isAudioMuted()) {
            return true;
        }

        if (participant.isInTelephonySession() && !participant.isTelephoneMuted()) {
            return true;
        }

        return false;
    }

    /**
     * Forwards a waiting row's accept click to the listener. The default onParticipantAction wraps
     * the participant in a one-item list for onApproveClicked. Without a listener the click does
     * nothing.
     */
    private void onAcceptClicked(SessionRoster participant, View v) {
        if (listener != null) {
            listener.onParticipantAction(participant);
        }
    }

    /**
     * Hands the single clicked participant to the listener's onRemoveClicked. The one-item list
     * only carries it to that call.
     */
    private void onRemoveClicked(SessionRoster participant, View v) {
        if (listener != null) {
            List<SessionRoster> participants = new ArrayList<>(0);
            participants.add(participant);
            listener.onRemoveClicked(participants.get(0));
        }
    }

    /**
     * Ends a speaking animation. Clearing the video flag makes later getStatusIcon calls return
     * the unmuted icon instead of the speaking one, since speaking needs both flags. Does nothing
     * if the audio flag was cleared in the meantime.
     */
    private void clearAnimation(SessionRoster participant, ImageView imgStatus) {
        if (participant.isAudioEnabled()) {
            participant.setVideoEnabled(false);
            if (imgStatus.getTag() == participant) {
                imgStatus.setImageResource(getStateIcon(participant));
                // Multiplying by black zeroes the drawable's own color, and adding the tint leaves
                // a solid tint-colored icon that keeps its alpha shape.
                imgStatus.getDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getViewColor(imgStatus, ColorRes.icon_tint)));
            }
        }
    }

    /**
     * Sends every participant in the section to onParticipantsAction, which by default approves
     * them all.
     */
    private void onSectionActionClicked(ParticipantSection section, View v) {
        if (listener != null) {
            listener.onParticipantsAction(section.getParticipants());
        }
    }

    @Override
    public int getGroupLayout(int groupType)
    {
        // Only the waiting section (type 1) gets the header with an action button; other section
        // types use the plain header.
        return groupType == 1 ? LayoutRes.header_with_action : LayoutRes.header;
    }

    @Override
    public int getFooterLayout(int childType) {
        // Row layout by child type: 5 is in meeting, 4 is waiting, 6 is not joined. Any other type
        // gets 0.
        if (childType == 5) {
            return LayoutRes.item_participant_in_meet;
        } else if (childType == 4) {
            return LayoutRes.item_participant_waiting;
        } else if (childType == 6) {
            return LayoutRes.item_participant_offline;
        }

        return 0;
    }

    @Override
    public int getGroupType(int groupPosition)
    {
        // Requires a valid position; sections is empty after an empty participant list.
        return sections.get(groupPosition).getType();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition)
    {
        // Maps section type to row type: 1 (waiting) to 4, 2 (in meeting) to 5, 3 (not joined) to
        // 6, and anything else to 0. The child position plays no part, so every row in a section
        // shares one type.
        int groupType = getGroupType(groupPosition);
        if (groupType == 1) {
            return 4;
        } else if (groupType == 2) {
            return 5;
        } else if (groupType == 3) {
            return 6;
        }
        return 0;
    }

    @Override
    public int getChildCount(int groupPosition)
    {
        List<SessionRoster> data = sections.get(groupPosition).getParticipants();
        // Null-safe, though setParticipants always supplies a list.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getFooterCount(int groupPosition) {
        // No section has footer rows.
        return 0;
    }

    @Override
    public int getGroupCount()
    {
        // Zero after an empty or null participant list, because setParticipants clears sections
        // and returns before adding any.
        return sections == null ? 0 : sections.size();
    }

    @Override
    public boolean isGroupSelectable(int groupPosition)
    {
        return false;
    }

    @Override
    public boolean hasChildren(int groupPosition)
    {
        // Sections are added even when empty, so an empty waiting or not-joined section still
        // exists as a group; this reports that it has no rows.
        return !sections.get(groupPosition).getParticipants().isEmpty();
    }

    @Override
    public void bindChild(ParticipantViewHolder holder, int positionGroup, int childPosition)
    {
        // The participant is read before the null check, so a bad position throws instead of
        // returning.
        SessionRoster participant = sections.get(positionGroup).getParticipants().get(childPosition);
        int type = getChildType(positionGroup, childPosition);
        if (participant == null) {
            return;
        }
        MXRosterAvatarView imgAvatar = holder.getView(ViewIds2.roster_avatar);
        // A row layout without the avatar view is left unbound.
        if (imgAvatar == null) {
            return;
        }
        // A participant counts as a guest when the user id is empty. The flag is reused below for
        // the Guest name and subtitle.
        boolean noName = TextUtils.isEmpty(participant.getUserId());
        TextView tvName = holder.getView(ViewIds2.tv_name);
        TextView tvJobTitle = holder.getView(ViewIds2.tv_job_title);

        // Teams show only their sort key (or the default name), the team avatar and no subtitle.
        // The type-specific blocks below can still change these.
        if (participant.isTeam()) {
            String name = participant.getSortKey();
            tvName.setText(TextUtils.isEmpty(name) ? AppContext.getString( StringRes.default_name) : name);
            imgAvatar.setAvatarPictureResource( DrawableIds.team_avatar);
            tvJobTitle.setVisibility(View.GONE);
        } else {
            tvJobTitle.setVisibility(View.VISIBLE);
            String imageUrl;
            // Without a user id the avatar comes from an initials URI, which is null when none can
            // be made; otherwise it comes from the avatar label.
            if (TextUtils.isEmpty(participant.getUserId())) {
                Uri uri = AvatarUtil.getInitialsUri( participant);
                imageUrl = uri != null ? uri.toString() : null;
            } else {
                imageUrl = AvatarUtil.getAvatarLabel( participant);
            }
            imgAvatar.setAvatarPicture(imageUrl, ContactInfo.formatDisplayName(participant));

            String name = participant.getSortKey();
            ImageView guestCanEdit = holder.getView(ViewIds2.iv_guest_can_edit);
            if (guestCanEdit != null) {
                // The badge shows only when the feature flag is on, the current user is internal
                // and the participant belongs to another org. For example, an internal user in org
                // A sees it on a participant from org B but not on one from org A.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.show_guest_badge) && MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser() && !participant.getOrgId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getOrgId())) {
                    guestCanEdit.setVisibility(View.VISIBLE);
                } else {
                    guestCanEdit.setVisibility(View.GONE);
                }
            }
            // The user's own row gets the name through the name_with_me format string. An empty
            // sort key falls back to the default name, even on the user's own row.
            if (TextUtils.isEmpty(name)) {
                tvName.setText(StringRes.default_name);
            } else if (participant.isMyRoster()) {
                tvName.setText(AppContext.formatString( StringRes.name_with_me, name));
            } else {
                tvName.setText(name);
            }
        }

        // Not-joined rows draw the avatar, name and subtitle at half opacity and hide both the
        // status and action areas.
        if (type == 6) {
            imgAvatar.setAlpha(0.5f);
            tvName.setAlpha(0.5f);
            tvJobTitle.setAlpha(0.5f);

            // Replaces whatever name was set above with Guest when there is no user id.
            if (noName) {
                tvName.setText(AppContext.getString( StringRes.guest));
            }
            // An order value of 20 shows the invited label instead of the session label.
            if (participant.getOrder() == 20) {
                tvJobTitle.setText(StringRes.invited_label);
            } else {
                tvJobTitle.setText(SessionUtils.getSessionLabel( participant));
            }
            holder.getView(ViewIds2.status_container).setVisibility(View.GONE);
            holder.getView(ViewIds2.action_container).setVisibility(View.GONE);
        } else if (type == 4) {
            // Waiting guests (no user id and not the user) get Guest, plus the detail text after a
            // comma when there is one; everyone else gets the session label.
            if (noName && !participant.isMyRoster()) {
                if (!TextUtils.isEmpty(participant.getDetailText())) {
                    tvJobTitle.setText(String.format("%s, %s", AppContext.getString( StringRes.guest), participant.getDetailText()));
                } else {
                    tvJobTitle.setText(StringRes.guest);
                }
            } else {
                tvJobTitle.setText(SessionUtils.getSessionLabel( participant));
            }

            MaterialButton btnAccept = holder.getView(ViewIds2.btn_accept);
            MaterialButton btnRemove = holder.getView(ViewIds2.btn_remove);
            // The lambdas capture this row's participant, so a recycled view is rebound to its
            // current participant on every bind.
            btnAccept.setOnClickListener(v -> onAcceptClicked(participant, v));
            btnRemove.setOnClickListener(v -> onRemoveClicked(participant, v));

            View divider = holder.getView(ViewIds2.divider);
            View lastDivider = holder.getView(ViewIds2.last_divider);
            // Only the last waiting row shows last_divider instead of divider; with three waiting
            // rows, position 2 is the last.
            if (childPosition == getChildCount(positionGroup) - 1) {
                lastDivider.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            } else {
                lastDivider.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
        } else {
            // True for a guest row: no user id and not the user's own row.
            boolean hasName = noName && !participant.isMyRoster();
            // The subtitle joins Guest, Host and Presenter in that order, keeping only those that
            // apply. A guest host who presents reads "Guest, Host, Presenter", and a non-guest
            // presenter reads just "Presenter". Rows with neither role fall back to the guest text
            // or the session label.
            if (participant.isHost()) {
                tvJobTitle.setVisibility(View.VISIBLE);
                if (!participant.isPresenter()) {
                    if (hasName) {
                        tvJobTitle.setText(String.format("%s, %s",
                                AppContext.getString( StringRes.guest), AppContext.getString( StringRes.host)));
                    } else {
                        tvJobTitle.setText(String.format("%s",
                                AppContext.getString( StringRes.host)));
                    }
                } else {
                    if (hasName) {
                        tvJobTitle.setText(String.format("%s, %s, %s",
                                AppContext.getString( StringRes.guest), AppContext.getString( StringRes.host),
                                    AppContext.getString( StringRes.presenter)));
                    } else {
                        tvJobTitle.setText(String.format("%s, %s",
                                AppContext.getString( StringRes.host), AppContext.getString( StringRes.presenter)));
                    }
                }
            } else if (participant.isPresenter()) {
                tvJobTitle.setVisibility(View.VISIBLE);
                if (hasName) {
                    tvJobTitle.setText(String.format("%s, %s",
                            AppContext.getString( StringRes.guest), AppContext.getString( StringRes.presenter)));
                } else {
                    tvJobTitle.setText(String.format("%s", AppContext.getString( StringRes.presenter)));
                }
            } else {
                if (hasName) {
                    if (!TextUtils.isEmpty(participant.getDetailText())) {
                        tvJobTitle.setText(String.format("%s, %s", AppContext.getString( StringRes.guest), participant.getDetailText()));
                    } else {
                        tvJobTitle.setText(StringRes.guest);
                    }
                } else {
                    tvJobTitle.setText(SessionUtils.getSessionLabel( participant));
                }
            }

            // The tag marks which participant this recycled view currently shows; the delayed
            // reset checks it before touching the view.
            ImageView imgStateIcon = holder.getView(ViewIds2.iv_state_icon);
            imgStateIcon.setVisibility(View.VISIBLE);
            imgStateIcon.setTag(participant);

            // Online means in a telephone session or in a VoIP channel. The state icon is only
            // filled in for online participants.
            boolean isOnline = false;
            if (participant.isInTelephonySession() || participant.isInVoipChannel()) {
                isOnline = true;
            }

            // INVISIBLE rather than GONE keeps the icon's space in the layout. A return of -1 from
            // getStatusIcon means no icon applies.
            if (!isOnline || getStatusIcon(participant, false) == -1) {
                ((ImageView) holder.getView(ViewIds2.iv_state_icon)).setVisibility(View.INVISIBLE);
            } else {
                ImageView imgStatus = holder.getView(ViewIds2.iv_state_icon);
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(getStatusIcon(participant, false));
                Drawable statusIcon = imgStatus.getDrawable();
                // The tint is applied only when the video flag is off. Speaking icons need that
                // flag on, so they keep their own colors.
                if (!participant.isVideoEnabled()) {
                    statusIcon.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getViewColor(imgStatus, ColorRes.icon_tint)));
                }
                // A speaking icon that is an AnimationDrawable runs for 1010 ms, then
                // clearAnimation swaps in the static state icon. Every data change removes all
                // pending callbacks on this handler, and a reset only touches the icon while it
                // still shows the same participant.
                if (statusIcon instanceof AnimationDrawable) {
                    if (participant.isAudioEnabled()) {
                        ((AnimationDrawable) statusIcon).start();
                        handler.postDelayed(() -> clearAnimation(participant, imgStatus), 1010);
                    } else {
                        ((AnimationDrawable) statusIcon).stop();
                    }
                }
            }
        }

    }

    /**
     * Group rows bind nothing; the section labels are set in bindHeader.
     */
    @Override
    public void bindGroup(ParticipantViewHolder holder, int groupPosition) {

    }

    @Override
    public void bindHeader(ParticipantViewHolder holder, final int groupPosition) {
        ParticipantSection binder = sections.get(groupPosition);
        int type = getGroupType(groupPosition);
        // The waiting header's action button appears only when there is more than one pending
        // participant. With one it is hidden; with two it shows and approves both.
        if (type == 1) {
            TextView tvLabel = holder.getView(ViewIds2.tv_header);
            tvLabel.setText(binder.getTitle());
            Button btnAction = holder.getView(ViewIds2.btn_header_action);
            btnAction.setText(StringRes.header_action);
            btnAction.setVisibility(binder.getParticipants().size() > 1 ? View.VISIBLE : View.GONE);
            btnAction.setOnClickListener(view -> onSectionActionClicked(binder, view));
        } else {
            TextView tvHeader = holder.getView(ViewIds2.tv_header);
            // Guards against header layouts that lack the label view.
            if (tvHeader != null) {
                holder.setText(ViewIds2.tv_header, binder.getTitle());
            }
        }

    }

    /**
     * Compare between two SessionRoster, and order them by:
     * - myself
     * - host
     * - presenter
     * - live audio
     * - alphabetical order
     */
    static int compareParticipants(SessionRoster o1, SessionRoster o2)
    {
        // Each flag is checked in turn and the first one that differs decides. So, when neither
        // participant is the user, a host sorts above a presenter who is live.
        String title1, title2;

        if (o1.isMyRoster() && !o2.isMyRoster()) {
            return -1;
        } else if (!o1.isMyRoster() && o2.isMyRoster()) {
            return 1;
        }

        if (o1.isHost() && !o2.isHost()) {
            return -1;
        } else if (!o1.isHost() && o2.isHost()) {
            return 1;
        }

        if (o1.isPresenter() && !o2.isPresenter()) {
            return -1;
        } else if (!o1.isPresenter() && o2.isPresenter()) {
            return 1;
        }

        // Between two participants who are neither host nor presenter, the one in VoIP and unmuted
        // sorts first, giving -1 when it is o1.
        if (isAudioOrVideoLive(o1) && !isAudioOrVideoLive(o2)) {
            return -1;
        } else if (!isAudioOrVideoLive(o1) && isAudioOrVideoLive(o2)) {
            return 1;
        }

        // Ties after the flag checks are broken by sort key, ignoring case, so "bob" comes before
        // "Carol". Entries with a null key come after those with a key.
        title1 = o1.getSortKey();
        title2 = o2.getSortKey();

        if ((title1 != null) && (title2 != null)) {
            return title1.toLowerCase().compareTo(title2.toLowerCase());
        }
        return title1 != null ? -1 : title2 != null ? 1 : 0;
    }

    /**
     * Takes the lock, moves the participant to the end in place of any equal entry, rebuilds the
     * sorted sections, cancels pending icon resets and notifies the adapter.
     */
    public void addParticipant(SessionRoster participant) {
        synchronized (lock) {
            this.participants.remove(participant); // one row a roster (the meet's list and the waiting room's both bring it)
            this.participants.add(participant);
            setParticipants(this.participants);
            // Cancels every pending icon reset. Rows rebound after the notify post new resets if
            // their flags still call for a speaking icon.
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Batch form of addParticipant. removeAll drops each existing entry equal to any incoming one
     * before all the incoming entries are appended, so duplicates within the incoming list itself
     * are kept.
     */
    public void addParticipants(List<SessionRoster> participants) {
        synchronized (lock) {
            this.participants.removeAll(participants);
            this.participants.addAll(participants);
            setParticipants(this.participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Static icon used after a speaking animation ends: the unmuted VoIP or phone icon by channel,
     * with VoIP checked first, or -1 when the participant is in neither.
     */
    protected int getStateIcon(SessionRoster binder) {
        if (binder.isInVoipChannel()) {
            return DrawableIds.voip_unmuted;
        } else if (binder.isInTelephonySession()) {
            return DrawableIds.phone_unmuted;
        }
        return -1;
    }

    /**
     * Linear search over the flat list by ssrc, skipping null entries. Returns the first match, or
     * null when none matches or the list is empty.
     */
    public SessionRoster findById(long ssrc) {
        int count = participants.size();
        for (int i = 0; i < count; i++) {
            SessionRoster participant = participants.get(i);
            if (participant == null)
                continue;
            if (ssrc == participant.getSsrc()) {
                return participant;
            }
        }

        return null;
    }

    /**
     * Only positions whose item view type is 2 resolve to a participant; any other position gives
     * null.
     */
    public SessionRoster getParticipantAt(int position) {
        if (getItemViewType(position) == 2) {
            int groupPos = getGroupForPosition(position);
            int childPos = getChildForPosition(groupPos, position);
            return sections.get(groupPos).getParticipants().get(childPos);
        }

        return null;
    }

    /**
     * VoIP is checked before telephone. In VoIP, Mute gives the muted icon, and Unmute gives the
     * speaking icon when both the audio and video flags are set, otherwise unmuted; any other
     * audio status falls through to -1. On the phone, the phone-muted flag decides muted, then the
     * same two flags choose speaking. Example: VoIP, Unmute, audio on, video off gives
     * voip_unmuted.
     */
    protected int getStatusIcon(SessionRoster binder, boolean isQuickMeet) {
        if (binder.isInVoipChannel()) {
            if (binder.getAudioStatus() == com.belrazo.meetsdk.Participant.MuteState.Mute) {
                return DrawableIds.voip_muted;
            } else if (binder.getAudioStatus() == com.belrazo.meetsdk.Participant.MuteState.Unmute) {
                if (binder.isAudioEnabled() && binder.isVideoEnabled()) {
                    return DrawableIds.voip_speaking;
                } else {
                    return DrawableIds.voip_unmuted;
                }
            }
        } else if (binder.isInTelephonySession()) {
            if (binder.isTelephoneMuted()) {
                return DrawableIds.phone_muted;
            } else {
                if (binder.isAudioEnabled() && binder.isVideoEnabled()) {
                    return DrawableIds.phone_speaking;
                }
                return DrawableIds.phone_unmuted;
            }
        }
        return -1;
    }

    /**
     * Sorts the list with SORT_ORDER before splitting it, so each section keeps that order. An
     * empty or null list leaves no sections at all.
     */
    public void setParticipants(List<SessionRoster> data) {
        participants = data;
        sortParticipants(SORT_ORDER);
        sections.clear();

        List<SessionRoster> invitedSection = new ArrayList<>();
        List<SessionRoster> inMeetSection = new ArrayList<>();
        List<SessionRoster> offlineSection = new ArrayList<>();

        if (participants == null || participants.isEmpty()) {
            return;
        }

        // Each participant lands in at most one section, and the first match wins. The order is:
        // pending in the waiting room (only while it is enabled); then waiting for a response, no
        // response, or left, as not joined; then joined with no waiting status, as in meeting.
        // Anyone else appears in no section, for example a joined participant whose waiting status
        // is set but not pending.
        for (SessionRoster participant : participants) {
            if (MeetManager.getInstance().isWaitingRoomEnabled()
                    && participant.getWaitingUserStatus() == WaitingStatus.pending) {
                invitedSection.add(participant);
            } else if (participant.getInviteState() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE
                    || participant.getInviteState() == SessionRoster.InviteResponse.NO_RESPONSE
                    || participant.getInviteState() == SessionRoster.InviteResponse.LEFT) {
                offlineSection.add(participant);
            } else if (participant.getInviteState() == SessionRoster.InviteResponse.JOINED
                    && participant.getWaitingUserStatus() == null) {
                inMeetSection.add(participant);
            }
        }

        // All three sections are added even when empty, in the order that the type constants
        // follow.
        sections.add(new ParticipantSection(1, AppContext.getString( StringRes.section_waiting), invitedSection));
        sections.add(new ParticipantSection(2,
                AppContext.getString( StringRes.section_in_meet), inMeetSection));
        sections.add(new ParticipantSection(3,
                AppContext.getString( StringRes.section_not_joined), offlineSection));
    }

    /**
     * Matches on roster id rather than equals, so any entry sharing the id is removed, even a
     * different object.
     */
    public void removeParticipant(SessionRoster participant) {
        synchronized (lock) {
            for (Iterator<SessionRoster> iter = this.participants.iterator(); iter.hasNext(); ) {
                SessionRoster next = iter.next();
                if (next.getRosterId().equals(participant.getRosterId())) {
                    iter.remove();
                }
            }
            setParticipants(this.participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Matches on getId, unlike removeParticipant, which uses the roster id. Each incoming
     * participant removes all entries with its id.
     */
    public void removeParticipants(List<SessionRoster> participants) {
        synchronized (lock) {
            for (SessionRoster p : participants) {
                for (Iterator<SessionRoster> iter = this.participants.iterator(); iter.hasNext(); ) {
                    SessionRoster next = iter.next();
                    if (next.getId().equals(p.getId())) {
                        iter.remove();
                    }
                }
            }
            setParticipants(this.participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Marks each listed participant, matched by getId, by setting both the audio and video flags,
     * and clears both on everyone else; getStatusIcon reads that pair as speaking. A null list
     * changes nothing. Example: a list holding only B makes B, if in VoIP and unmuted, show the
     * animated speaking icon, which clearAnimation later reverts.
     */
    public void updateSelection(List<SessionRoster> data) {
        synchronized (lock) {
            if (data == null) {
                return;
            }
            selectedParticipants = data;
            for (SessionRoster participant : participants) {
                boolean isSelected = false;
                for (SessionRoster sp : selectedParticipants) {
                    if (participant.getId().equals(sp.getId())) {
                        isSelected = true;
                    }
                }
                participant.setAudioEnabled(isSelected);
                participant.setVideoEnabled(isSelected);
            }
            setParticipants(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    public void setListener(ParticipantListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a raw Comparator, so callers must pass one that accepts SessionRoster. Sorts the list
     * in place.
     */
    public void sortParticipants(Comparator comparator) {
        synchronized (lock) {
            if (this.participants != null) {
                Collections.sort(participants, comparator);
            }
        }
    }

    /**
     * Rebuilds sections from the current list without changing it. This picks up changes to
     * participant flags or to the waiting-room setting made outside the adapter.
     */
    public void refresh() {
        synchronized (lock) {
            setParticipants(this.participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataChanged();
        }
    }

    /**
     * Callbacks from the row and header buttons. Both approve paths default to onApproveClicked,
     * so implementers only need to provide onRemoveClicked and onApproveClicked.
     */
    public interface ParticipantListener {
        /** A participant's accept button: that one is let in. */
        default void onParticipantAction(SessionRoster participant) {
            onApproveClicked(Collections.singletonList(participant));
        }

        /** The waiting section's header action: all of them are let in. */
        default void onParticipantsAction(List<SessionRoster> participants) {
            onApproveClicked(participants);
        }

        /**
         * Called with one participant from a waiting row's remove button.
         */
        void onRemoveClicked(SessionRoster participant);

        /**
         * Receives one participant from an accept button, or a whole waiting section from the
         * header action.
         */
        void onApproveClicked(List<SessionRoster> participants);
    }
}
