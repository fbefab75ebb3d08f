/*
 * RecyclerView adapter for team members, with an optional add row at the end. setItems stores the
 * caller's list and, for admins, appends a shared marker object. getItemViewType tells the marker
 * apart by identity (1000) from real members (1001), and each type inflates its own layout. Member
 * rows show a name, a status line, an admin badge and a cover. Taps go to the MemberListener, and
 * the add row calls onAddClicked.
 */
package contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.call.util.SessionUtils;
import app.model2.GroupMember;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.DisplayNameUtils;

import core.AppContext;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.List;

public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.MemberViewHolder> {

    /**
     * Compared with ==, so only this exact object becomes the add row; one instance serves every
     * adapter.
     */
    private static final GroupMember addButtonMarker = new GroupMember();
    private List<GroupMember> items = new ArrayList<>();
    private Context context;
    private MemberListener listener;
    /**
     * When false, the admin badge is hidden on every row.
     */
    public boolean showInviteButton = true;

    public TeamMemberAdapter(Context context, MemberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void notifyAddClicked(View view) {
        if (listener != null) {
            listener.onAddClicked();
        }
    }

    private void notifyMemberClicked(GroupMember item, View view) {
        if (listener != null) {
            listener.onMemberClicked(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == addButtonMarker) {
            return 1000;
        } else {
            return 1001;
        }
    }

    public List<GroupMember> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // The add row binds only its click handler, so it needs no member data.
        if (getItemViewType(position) == 1000) {
            if (holder.container != null) {
                holder.container.setOnClickListener(view -> notifyAddClicked(view));
            }
        } else {
            GroupMember item = items.get(position);
            holder.nameView.setText(DisplayNameUtils.getContactName(item));

            // External members get a fixed string and others the label from SessionUtils. For a
            // disabled member, this text is overwritten further down.
            if (item.isExternal()) {
                holder.statusView.setText(AppContext.getString(StringRes.ay));
            } else {
                holder.statusView.setText(SessionUtils.getSessionLabel(item));
            }
            holder.statusView.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(SessionUtils.isUnsupportedSession(item) ? View.VISIBLE : View.GONE);

            //badge is shown for admins unless turned off by the flag
            holder.badgeView.setVisibility(showInviteButton && item.isAdmin() ? View.VISIBLE : View.GONE);

            // The self cover needs the enable flag on and the disable flag off, and is never used
            // for the current user's own row.
            boolean isEnableSelfCover = FeatureConfig.isSelfCoverEnabled() && !FeatureConfig.isSelfCoverDisabled();
            ParticipantViewBinder.showItemWithSelf(holder.coverView, item, isEnableSelfCover && !item.isCurrentUser());
            holder.container.setOnClickListener(view -> notifyMemberClicked(item, view));

            // Alpha is set in both branches because a recycled holder would otherwise keep the
            // previous row's value.
            if (item.isDisabled()) {
                holder.statusView.setText(AppContext.getString(StringRes.Wv));
                holder.container.setAlpha(0.5f);
            } else {
                holder.container.setAlpha(1);
            }
        }
    }


    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case 1000:
                itemView = LayoutInflater.from(context).inflate(LayoutRes.y9, parent, false);
                break;
            case 1001:
                itemView = LayoutInflater.from(context).inflate(LayoutRes.x9, parent, false);
                break;
            // Any unknown view type falls back to the member layout.
            default:
                itemView = LayoutInflater.from(context).inflate(LayoutRes.x9, parent, false);
                break;
        }
        return new MemberViewHolder(itemView);
    }

    /**
     * The list is kept, not copied, and the marker is appended to it, so for admins the caller's
     * list grows by one. Nothing is notified here; TeamDetailFragment calls notifyDataSetChanged
     * afterwards.
     */
    public void setItems(List<GroupMember> items, boolean isAdmin) {
        this.items = items;
        if (isAdmin) {
            items.add(addButtonMarker);
        }
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        MXCoverView coverView;
        TextView statusView;
        TextView nameView;
        TextView badgeView;
        ImageView avatar;
        ConstraintLayout container;

        /**
         * An id missing from the inflated layout leaves its field null. The add-row bind touches
         * only container.
         */
        public MemberViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(ViewIds2.yu);
            avatar = itemView.findViewById(ViewIds2.hc);
            nameView = itemView.findViewById(ViewIds2.bI);
            statusView = itemView.findViewById(ViewIds2.IH);
            coverView = itemView.findViewById(ViewIds2.LJ);
            badgeView = itemView.findViewById(ViewIds2.SE);
        }

    }

    public interface MemberListener {

        void onMemberClicked(GroupMember groupMember);

        void onAddClicked();
    }
}
