/*
 * Binds a list of BoardUser members into RecyclerView rows, each inflated from memberListItem and
 * held by a MemberViewHolder. setItems replaces the adapter's own list and redraws every row.
 * onBindViewHolder then takes one of two paths, individual users or group-type entries, and sets
 * the title, subtitle, icon, alpha, info visibility and cover for each. The optional UserBinder
 * given at construction matters only through isInbox, which makes user rows show the organization
 * name and an owner label. Click and long-click callbacks go to an ItemListener, and it must be
 * set through setListener before rows are bound for them to be wired.
 */
package com.belrazo.mepsdk.calendar;

import app.workspace.MepCoreManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import app.call.util.SessionUtils;

import app.interactor.AppSession;

import core.AppContext;

import app.model2.BoardUser;
import app.model2.UserBinder;

import app.util2.DisplayNameUtils;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.MemberViewHolder> {
    /**
     * The adapter's own list of rows. setItems copies the caller's elements into it, so later
     * changes to the caller's list are not seen until setItems is called again.
     */
    private List<BoardUser> items = new ArrayList<>(0);
    private final Context context;
    /**
     * May be null; every use checks for null before calling isInbox.
     */
    private final UserBinder calendar;
    private ItemListener listener;

    public EventListAdapter(Context context, UserBinder calendar) {
        this.context = context;
        this.calendar = calendar;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        BoardUser member = items.get(position);
        // Group-type entries take the else branch further down.
        if (!member.isGroupType()) {
            holder.icon.setVisibility(SessionUtils.isUnsupportedSession(member) ? View.VISIBLE : View.GONE);
            // A row counts as an inbox row when the calendar is present, it is an inbox, and the
            // member has transactions enabled. Such rows show the organization name, the
            // inbox-owner label and the current user's own avatar instead of the member's.
            boolean isInbox = calendar != null && calendar.isInbox() && member.isTransactionEnabled();
            if (isInbox) {
                holder.titleText.setText(MepCoreManager.getInstance().getGroupManager().getOrgInfo().getName());
            } else {
                holder.titleText.setText(DisplayNameUtils.getUserShortName(member));
            }
            // The role text is chosen in this order: the current-user label first, then the
            // inbox-owner label, then the session label from SessionUtils.
            String role = member.isCurrentUser() ? AppContext.getString(StringRes.currentUserLabel) : isInbox ? AppContext.getString(StringRes.inboxOwnerLabel) : SessionUtils.getSessionLabel(member);
            holder.subtitleText.setText(role);
            // Worked cases: deactivated only gives deactivatedLabel; pending and deactivated gives
            // deactivatedPendingLabel; pending only keeps the role text set above. All three dim
            // the row to half alpha, and the else branch resets alpha because a recycled view
            // keeps its old value.
            if (member.isDeactivated() || member.isPendingInvite()) {
                if (!member.isPendingInvite()) {
                    holder.subtitleText.setText(StringRes.deactivatedLabel);
                } else if (member.isDeactivated()) {
                    holder.subtitleText.setText(StringRes.deactivatedPendingLabel);
                }
                holder.itemView.setAlpha(0.5f);
            } else {
                holder.itemView.setAlpha(1.0f);
            }
            boolean isPrivate = calendar != null && calendar.isInbox() && AppSession.getInstance().getUserProfile().isRestricted();
            // The info view is hidden when the member is a pending invite that is not deactivated,
            // is not accessible, or the calendar is an inbox and the current user's profile is
            // restricted. For example, an accessible deactivated pending invite still shows it.
            boolean showBadge = !(member.isPendingInvite() && !member.isDeactivated() || !member.isAccessible() || isPrivate);
            holder.infoText.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            holder.badgeText.setVisibility(View.GONE);
            if (isInbox) {
                ParticipantViewBinder.showUserAvatar(holder.cover, true);
            } else {
                ParticipantViewBinder.showItemWithSelf(holder.cover, member, true);
            }
        } else {
            holder.icon.setVisibility(SessionUtils.isNotifiableItem(member.getStatistics()) ? View.VISIBLE : View.GONE);
            holder.titleText.setText(member.getTeamName());
            // Kind 20 selects the groupMembers plural and any other kind selects teamMembers. The
            // member count serves as both the quantity and the format argument, so a count of 1
            // picks the singular form.
            holder.subtitleText.setText(context.getResources().getQuantityString(member.getStatistics().getKind() == 20 ? PluralsRes.groupMembers : PluralsRes.teamMembers, member.getMemberCount(), member.getMemberCount()));
            ParticipantViewBinder.showItemCover(holder.cover, member);
            holder.itemView.setAlpha(1.0f);
            holder.infoText.setVisibility(View.GONE);
            holder.badgeText.setVisibility(View.GONE);
        }

        // Listeners are attached only when one is set. Each closure captures this row's member, so
        // a click reports the item bound at that time. The long click returns true to consume the
        // event, so no ordinary click follows it.
        if (listener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(v, member);
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(member);
                }
            });
        }
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.memberListItem, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Passing null just empties the list. The full-set notification rebinds every visible row.
     */
    public void setItems(List<BoardUser> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private ImageView icon;
        private TextView titleText;
        private TextView subtitleText;
        private TextView badgeText;
        private TextView infoText;

        public MemberViewHolder(View view) {
            super(view);
            this.cover = view.findViewById(ViewIds2.memberCover);
            this.icon = view.findViewById(ViewIds2.memberIcon);
            this.titleText = view.findViewById(ViewIds2.memberTitle);
            this.subtitleText = view.findViewById(ViewIds2.memberSubtitle);
            this.badgeText = view.findViewById(ViewIds2.memberBadge);
            this.infoText = view.findViewById(ViewIds2.memberInfo);
        }

    }

    public interface ItemListener {
        void onItemLongClick(View view, BoardUser user);

        void onItemClick(BoardUser user);
    }
}
