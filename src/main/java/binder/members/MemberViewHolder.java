package binder.members;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.Board;
import app.model2.BoardUser;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

/**
 * One member row of a workflow conversation: avatar, name, and the role, or "pending" while the
 * member has not yet accepted the invitation or waits for approval; the badge while a step waits for them.
 */
public class MemberViewHolder extends RecyclerView.ViewHolder {
    private final MXCoverView cover;
    private final TextView title;
    private final TextView subtitle;
    private final ImageView badge;
    private final TextView remove;

    public MemberViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_member, parent, false));
        cover = itemView.findViewById(ViewIds2.member_cover);
        title = itemView.findViewById(ViewIds2.member_title);
        subtitle = itemView.findViewById(ViewIds2.member_subtitle);
        badge = itemView.findViewById(ViewIds2.member_badge);
        remove = itemView.findViewById(ViewIds2.btn_remove);
    }

    /**
     * A guest sees the row but cannot act on it: the taps reach the listener only for others.
     */
    public void bind(Context context, BoardUser member, Board board, boolean isGuest, boolean pending,
                     MemberListener listener) {
        ParticipantViewBinder.bindUser(cover, member, FeatureConfig.isShowSelfOnline() && !FeatureConfig.isShowOffline());
        title.setText(member.getDisplayName());
        if (member.isPendingInvite() || member.getRequestingUserStatus() == 10) {
            subtitle.setText(context.getString(StringRes.pending));
        } else if (member.isAccessTypeThreeHundred()) {
            subtitle.setText(context.getString(StringRes.owner_label));
        } else {
            subtitle.setText(context.getString(StringRes.role_member));
        }
        if (badge != null) {
            badge.setVisibility(pending ? View.VISIBLE : View.GONE);
        }
        remove.setVisibility(View.GONE);
        if (listener == null || isGuest) {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
            cover.setOnClickListener(null);
            return;
        }
        itemView.setOnClickListener(v -> listener.onMemberClicked(member));
        cover.setOnClickListener(v -> listener.onAvatarClicked(member));
        // a long press: the member's options (the member-info screen)
        itemView.setOnLongClickListener(v -> {
            listener.onOptionsClicked(member);
            return true;
        });
        // one who manages the board's members (its owner) takes others out, the owner staying
        if (BinderUtil.canManageBoardMembers(board) && !member.isMyself() && !member.isAccessTypeThreeHundred()) {
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(v -> listener.onRemoveClicked(member));
        }
    }
}
